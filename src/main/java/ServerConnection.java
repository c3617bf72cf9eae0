/*
 * Runs a client connection on its own worker thread. run polls every 40 ms and acts on a volatile
 * state that other threads change through connect, setCredentials and scheduleClose. The order
 * shown is start, then connect to open the socket, then setCredentials to send a login with a
 * random client nonce. The server's reply brings its own nonce and an IV, from which the cipher
 * key is derived and the password is sent ciphered; after a second reply all traffic goes through
 * stream ciphers. Once the session starts, this class is the OutputStream behind dataOut, so sends
 * are encrypted byte by byte into a buffer that flush sends, and incoming messages are dispatched
 * to the controller by their first byte.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class ServerConnection extends OutputStream implements Runnable
{
    /**
     * Receives every connection event; disconnect skips the report when this is null.
     */
    public PokerGameScreen controller;
    private boolean running;
    /**
     * Written by caller threads and read by the worker loop, hence volatile.
     */
    private volatile int state = STATE_CLOSED;
    private static final int STATE_CLOSED = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_BEGIN_SESSION = 3;
    private static final int STATE_BEGIN_ENCRYPTED_SESSION = 4;    
    private static final int STATE_INIT_SESSION = 5;
    private static final int STATE_STARTED = 7;
    private static final int STATE_CLOSING = 8;
    
    /**
     * Serialises whole messages, because each send writes several bytes through one shared cipher
     * whose state advances with every byte.
     */
    public Object lock = new Object();

    private SocketConnection socket;
    private InputStream input;
    private OutputStream output;
    private DataInputStream dataIn;
    private DataOutputStream dataOut;   
    /**
     * Created when the server's first reply arrives and then used for the ciphered password and
     * every later outgoing byte, so its state runs on across both.
     */
    private StreamCipher encoder;
    private Md5Hasher hasher = new Md5Hasher();
    
    /**
     * The connection is dropped after 45 s without incoming data in any state other than closed.
     */
    private long timeoutMillis = 45 * 1000;
    
    private String url;
    
    private String clientId;
    private int version;
    private int clientType;
    private String loginName;
    private String password;
    
    private Thread worker;
    /**
     * The amount of the last buy-in sent, reported back when the server confirms with 0xf0.
     */
    private long pendingBuyIn;
    
    /**
     * Ciphered outgoing bytes wait here until flush, at most 512 at a time.
     */
    private byte[] buffer = new byte[512];
    private int bufferLength = 0;    
    
    private byte[] serverNonce;
    private byte[] clientNonce;

    public final void flush() 
		throws IOException
	{ 		
		// The length is cleared only after a successful write; if the write fails, the connection
		// is dropped instead.
		if (bufferLength > 0)
		{
			try
			{
				output.write(buffer, 0, bufferLength);
				bufferLength = 0;
				output.flush();			
			}
			catch (IOException e)
			{
				disconnect(1);
			}									
		}
	}
	
	public final void write(int data)
		throws IOException
	{			
		// A message that would overflow the 512-byte buffer drops the connection with reason 5,
		// and the byte is not stored.
		if (bufferLength >= buffer.length)
		{
			disconnect(5);
			return;
		}
		
		// Each byte is enciphered as it is written, so bytes must arrive in send order, which lock
		// provides.
		buffer[bufferLength++] = encoder.process((byte)data);
	}
    
    public final void start()
    {
        // running is set inside run once the worker begins.
        if (running)
            return;
        
        worker = new Thread(this);		
        worker.start();           
    }

    public final void connect(String url)
    {        
        // Discards any unsent bytes from an earlier session before the worker opens the new
        // socket.
        bufferLength = 0;
        this.url = url;
        state = STATE_CONNECTING;
    }    
    
    /**
     * Stores the login data and moves the worker to the login step. That step writes straight to
     * output, so the socket should already be open from connect.
     */
    public final void setCredentials(String loginName, String password, int version, String clientId, int clientType)
    {
        this.loginName = loginName;
        this.password = password;
        this.version = version;
        this.clientId = clientId;
        this.clientType = clientType;
 
        //trigger
        state = STATE_BEGIN_SESSION;
    }

    /**
     * Like the other send methods, this writes through the field dataOut, which is set once the
     * session starts, and turns an I/O failure into disconnect reason 1.
     */
    public final void sendHeartbeat()
    {
        synchronized (lock)
        {
            try
            {
                dataOut.writeByte(0xdf);
                dataOut.flush();
            }
            catch (IOException e)
            {
                disconnect(1);
            }
        }
    }

    public final void sendJoinTable(int tableId, boolean real)
    {
        synchronized (lock)
        {
            try
            {
                dataOut.writeByte(0xf4);
                dataOut.writeInt(tableId);
                dataOut.writeBoolean(false);
                dataOut.writeBoolean(real);
                dataOut.flush();
            }
            catch (IOException e)
            {
                disconnect(1);
            }
        }
    }

    public final void sendSeatRequest(int seat)
    {
        synchronized (lock)
        {
            try
            {
                dataOut.writeByte(0x67);
                dataOut.writeByte(seat);
                dataOut.flush();
            }
            catch (IOException e)
            {
                disconnect(1);
            }
        }
    }   
    
    public final void sendBuyIn(long amount)
    {
        // pendingBuyIn is set before the bytes go out, so a confirmation arriving on the worker
        // thread reports this amount.
        pendingBuyIn = 0;
    
        synchronized (lock)
        {
            try
            {
                pendingBuyIn = amount;
                dataOut.writeByte(0xe0);
                dataOut.writeLong(amount);
                dataOut.flush();
            }
            catch (IOException e)
            {
                disconnect(1);
            }
        }
    }

    public final void sendChat(String message)
    {
        synchronized (lock)
        {
            try
            {
                dataOut.writeByte(0x9c);
                // writeUTF adds a two-byte length after the one-byte marker, so an encoded message
                // longer than 509 bytes overflows the 512-byte buffer and disconnects with reason
                // 5. Unlike the other sends, an I/O failure here is ignored.
                dataOut.writeUTF(message);
                dataOut.flush();
            }
            catch (IOException e)
            {

            }
        }
    }
    
    public final void sendFlag(boolean enabled)
    {
        synchronized (lock)
        {
            try
            {
                dataOut.writeByte(0xf1);
                dataOut.writeBoolean(enabled);
                dataOut.flush();
            }
            catch (IOException e)
            {
                disconnect(1);
            }
        }
    }   
    
    public final void sendTableSearch(int moneyType, int limitType, int seats, int smallBlind, int bigBlind)
    {
        synchronized (lock)
        {
            try
            {
                // The field order on the wire differs from the parameter order: limit type, seats,
                // both blinds, and money type last.
                dataOut.writeByte(0x65);
                dataOut.writeByte(limitType);
                dataOut.writeByte(seats);
                dataOut.writeInt(smallBlind);
                dataOut.writeInt(bigBlind);                
                dataOut.writeByte(moneyType);                
                dataOut.flush();
            }
            catch (IOException e)
            {
                disconnect(1);
            }
        }
    }    
	         
    /**
     * Closes and forgets the socket and its streams, returns to STATE_CLOSED and reports the
     * reason to the controller. Reason 666, which scheduleClose leads to, suppresses that report.
     */
    private final void disconnect(int reason)
    {             
        if (input != null) try { input.close(); } catch (Exception e) { }
		if (output != null) try { output.close(); } catch (Exception e) { }
		if (socket != null) try { socket.close(); } catch (Exception e) { }		
		
        input = null;
        output = null;
        socket = null;
        
        state = STATE_CLOSED;
        
        if (controller != null && reason != 666)
            controller.onDisconnect(reason);
    }
    
    /**
     * The worker performs the close on its next pass, without a controller report.
     */
    public final void scheduleClose()
    {
        state = STATE_CLOSING;
    }
    
    /**
     * Reads and discards amount bytes from the decrypting stream, so the input cipher stays
     * aligned.
     */
    private final void skipBytes(int amount) 
        throws IOException
    {
        for (int i = 0; i < amount; i++)
        {
            dataIn.readByte();
        }
    }

    public final void run()
    {
        running = true;

        // The time elapsed in each pass is added to timeIdle; the reading states reset it whenever
        // data is waiting.
        long now = System.currentTimeMillis();
        long lastUpdate = now;
        long timeIdle = 0; 
        
        // Kept across passes because the key and IV from the first reply are needed again to build
        // the input cipher after the second reply.
        byte[] keyBytes = null;
        byte[] ivBytes = null;

        try
        {
            while (running)
            {
                now = System.currentTimeMillis();
                long dt = now - lastUpdate;
                lastUpdate = now;                
                
                timeIdle += dt;
                
                switch (state)
                {
                    case STATE_CLOSED:  
                        // While closed, the idle timer is held at zero, so a closed connection
                        // never times out.
                        timeIdle = 0;        
                        break;
                        
                    case STATE_CONNECTING:
                        try
                        {
                            // Connector.open blocks this thread until the socket opens or fails.
                            socket = (SocketConnection)Connector.open(url);
                            input = socket.openInputStream();
                            output = socket.openOutputStream();
                            
                            // After opening, the worker rests in STATE_CLOSED until setCredentials
                            // moves it on, and the controller is told through onConnectionRetry.
                            state = STATE_CLOSED;                            
                            controller.onConnectionRetry();                            
                        }
                        catch (SecurityException e)
                        {
                            // Open failures map to separate reasons: 6 for a SecurityException, 7
                            // for a ConnectionNotFoundException and 1 for anything else.
                            disconnect(6);
                        }
                        catch (ConnectionNotFoundException e)
                        {
                            disconnect(7);
                        }
                        catch (Exception e)
                        {
                            disconnect(1);
                        }                        
                        break;                                                                
                        
                    case STATE_BEGIN_SESSION:
                    
                        try
                        {   
                            // This local stream writes in clear; the field dataOut is not touched
                            // until the session starts.
                            DataOutputStream dataOut = new DataOutputStream(output);                                                                                    
                            
                            serverNonce = new byte[16];
                            clientNonce = new byte[16];
                                               
                            // The generator is seeded with the current time, and only the low 8
                            // bits of each nextInt are kept per nonce byte.
                            Random r = new Random(System.currentTimeMillis());
                            
                            for (int i = 0; i < 16; i++)
                                clientNonce[i] = (byte)r.nextInt();
                                                                                   
                            // Login layout: marker byte, client id, client type byte, version int,
                            // login name, then the 16 nonce bytes.
                            dataOut.writeByte(0xfb);
                            dataOut.writeUTF(clientId);
                            dataOut.writeByte(clientType);
                            dataOut.writeInt(version);
                            dataOut.writeUTF(loginName);
                                                            
                            for (int i = 0; i < 16; i++)
                                dataOut.writeByte(clientNonce[i]);
                            
                            dataOut.flush();
                            
                            controller.addTickDelay(50);
                            // The next state only polls for the reply, so the loop is not blocked
                            // while waiting.
                            state = STATE_BEGIN_ENCRYPTED_SESSION;
                        }
                        catch (IOException e)
                        {
                            disconnect(1);
                        }
                        break;
                        
                    case STATE_BEGIN_ENCRYPTED_SESSION:                                                
                        try
                        {
						// The reply is handled only once bytes are waiting. The check covers the
						// first byte; the rest of the reply is read with blocking reads.
						if (input.available() > 0)
						{
                            timeIdle = 0;
                            
							DataInputStream dataIn = new DataInputStream(input);                
                            
							int signature = dataIn.readByte();
                            
                            // readByte returns a signed value, so the marker is compared as -95.
                            // Any other marker disconnects with reason 2.
                            if (signature == -95)
                            {                                
                                int responseCode = dataIn.readByte();
                                
                                if (responseCode == 0)
                                {                                       
                                    // The server nonce and the IV follow, 16 bytes each.
                                    for (int i = 0; i < 16; i++)
                                        serverNonce[i] = dataIn.readByte();
                                                                        
                                    ivBytes = new byte[16];
                                    
                                    for (int i = 0; i < ivBytes.length; i++)
                                        ivBytes[i] = dataIn.readByte();
                                                                        
                                    keyBytes = new byte[32];
                                    
                                    byte[] sessionKey = new byte[32];
                                    // Each password char is cut to its low 8 bits.
                                    byte[] intermediateKey = new byte[password.length()];
                                                                                                     
                                    for (int i = 0; i < intermediateKey.length; i++)
                                        intermediateKey[i] = (byte)password.charAt(i);                                                                                    
                                    
                                    // The password bytes are digested into sessionKey. hmacDigest
                                    // of sessionKey over the client nonce and over the server
                                    // nonce then fills keyBytes from offsets 0 and 16, so the key
                                    // depends on the password and on both nonces.
                                    hasher.digest(intermediateKey, sessionKey, 0);
                                    hasher.hmacDigest(sessionKey, clientNonce, keyBytes, 0);
                                    hasher.hmacDigest(sessionKey, serverNonce, keyBytes, 16);
                                               
                                    // The same encoder later backs write, so the password bytes
                                    // ciphered here come first in its stream.
                                    encoder = new StreamCipher(true, keyBytes, ivBytes);
                                                                        
                                    DataOutputStream dataOut = new DataOutputStream(output);
                                    
                                    synchronized (lock)
                                    {                                                
                                        // Password message: marker, length, then each password
                                        // byte ciphered.
                                        dataOut.writeByte(0xfa);
                                        dataOut.writeInt(intermediateKey.length);
                                        
                                        for (int i = 0; i < intermediateKey.length; i++)
                                            dataOut.writeByte(encoder.process(intermediateKey[i]));
                                                                                            
                                        dataOut.flush();
                                        
                                        state = STATE_INIT_SESSION;
                                    }
                                }
                                else
                                {
                                    // A non-zero code is shown to the user and the state is left
                                    // unchanged, so the loop keeps waiting for another reply.
                                    controller.addTickDelay(100);
                                    controller.showServerMessage(responseCode, null);
                                }
                            }
                            else
                            {
                                disconnect(2);
                            }
                        }                                                                                                
                        }
                        catch (IOException e)
                        {
                            disconnect(1);
                        }
                        break;    
                        
                    case STATE_INIT_SESSION:   
                        try
                        {                                               
    						if (input.available() > 0)
    						{
                                timeIdle = 0;
                                
    							DataInputStream dataIn = new DataInputStream(input);                
                                
    							int signature = dataIn.readByte();
                                
                                // Same pattern as the first reply, with -2 as the expected marker;
                                // any other marker disconnects with reason 2.
                                if (signature == -2)
                                {                                
                                    int responseCode = dataIn.readByte();
                                    String message = null;
                                    
                                    if (responseCode == 0)
                                    {               
                                        state = STATE_STARTED;         
                                        controller.addTickDelay(100);                                                                
                                        
                                        // switch to encrypted input / output streams
                                        this.dataIn = new DataInputStream(new DecryptingInputStream(input, new StreamCipher(false, keyBytes, ivBytes)));
                                        // From here the field dataOut writes into this object, so
                                        // every send goes through write and the encoder and waits
                                        // in buffer until flush. Input gets its own cipher built
                                        // from the same key and IV.
                                        dataOut = new DataOutputStream(this);                                                                                           
                                    }
                                    else
                                    {
                                        // Only code 14 carries a text message. Any non-zero code
                                        // closes the connection on the next pass, and the code is
                                        // shown in every case.
                                        if (responseCode == 14)
                                            message = dataIn.readUTF();
                                                                                
										scheduleClose();                                        
                                    }                                                                    
                                    
                                    controller.showServerMessage(responseCode, message);  
                                }
                                else
                                {
                                    disconnect(2);
                                }    
                            }
                        }
                        catch (IOException e)
                        {
                            disconnect(1);
                        }                                                                                                                                                 
                        break;
                        
                    case STATE_STARTED:                         
                        try
                        {                    
                            // available on the decrypting stream passes through the socket's
                            // count.
                            if (dataIn.available() > 0)
                            {
                                timeIdle = 0;                            
                                
                                byte signature = dataIn.readByte();                                
                                // (byte)0xf9 is -7 as a signed byte, so that message has no size
                                // field. Every other message has an int size after its marker,
                                // which is used to skip a body that a handler declines.
                                int size = signature == -7 ? 0 : dataIn.readInt();                                                               
                                
                                // Handlers read the body from dataIn; when one returns false, the
                                // loop skips size bytes instead.
                                switch (signature)
                                {
                                    case (byte)0xce:
                                        // A 0xce message carries an amount, which is passed on
                                        // with code -1.
                                        int amount = dataIn.readInt();                                        
                                        controller.onBuyInReply(-1, amount);                                        
                                        break;
                                        
                                    case 0x50:
                                        if (!controller.onLobbyUpdate(dataIn))
                                            skipBytes(size);                                                                                   
                                        break;
                                        
                                    case (byte)0xf7:
                                        if (!controller.onLobbyData(dataIn))
                                            skipBytes(size);                                        
                                        break;
                                                            
                                    case (byte)0xef:
                                        if (!controller.onTableJoined(dataIn))
                                            skipBytes(size);                                                                                   
                                        break;
                                        
                                    case 0x66:                                        
                                        byte mode = dataIn.readByte();
                                        
                                        // A mode byte of 0 is passed on as 0, and any other value
                                        // as -1.
                                        if (mode == 0)
                                        {
                                            if (!controller.onTableData(0, dataIn))
                                                skipBytes(size);
                                        }
                                        else
                                        {
                                            if (!controller.onTableData(-1, dataIn))
                                                skipBytes(size);
                                        }                                        
                                        break;
                                        
                                    case (byte)0xf1:      
                                    {                                  
                                        byte result = dataIn.readByte();                                                                                             
                                        long minBuyIn = dataIn.readLong();
                                        long maxBuyIn = dataIn.readLong();                                        
                                        controller.onSeatReply(result, minBuyIn, maxBuyIn);                                         
                                        break;
                                    }
                                    case (byte)0xf0:
                                        // Nothing further is read for 0xf0; it reports the amount
                                        // remembered by sendBuyIn.
                                        controller.onBuyInReply(0, pendingBuyIn);
                                        break;
                                    
                                    case (byte)0xf9:                                                                                
                                        // The server time is echoed back at once, under lock,
                                        // behind its own marker.
                                        long serverTime = dataIn.readLong();                                        
                                                                                
                                    	synchronized  (lock)
                                    	{
                                    		dataOut.writeByte(0xf8);
                                    		dataOut.writeLong(serverTime);
                                    		dataOut.flush();
                                    	}                                    
                                        break;
                                                                         
                                    default:
                                        // Any marker not listed here goes to onTournamentData.
                                        if (!controller.onTournamentData(signature, dataIn))
                                            skipBytes(size);    
                                        break;                                                                                        
                                }
                            }
                        }
                        catch (IOException e)
                        {                                                           
                            disconnect(1);                            
                        }                                                                                      
                        break;          
						
					case STATE_CLOSING:
						// Reason 666 closes the connection without a controller report.
						disconnect(666);
						break;
                }
                
                // Checked on every pass, including a pass that has just changed state.
                if (timeIdle > timeoutMillis)
                {
                    disconnect(3);
                }

                // The 40 ms sleep sets the polling rate and the step by which timeIdle grows.
                try { Thread.sleep(40); } catch (InterruptedException e) { }                                                                    
            }
        }
        catch (Exception e)
        {            
            // Any exception not handled inside a state ends the loop and, with it, the worker
            // thread.
            e.printStackTrace();
        }
    }
}
