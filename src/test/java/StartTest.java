/*
 * Tests start the emulator and wait up to 20 seconds for GameScreen's scene to become a
 * TableScreen, then check the version tag, or stop and restart the game screen and check that
 * exactly one thread is running GameScreen.run. A third test reads entry "b" through
 * ResourceStream over a stream buffered with only 16 bytes.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsThroughSplashAndLoadingToTheMainMenu() throws Exception
    {
        Emulator.start();
        Emulator.await(20000, () -> GameScreen.getInstance().scene instanceof TableScreen);
        assertEquals("v1.0.0", PokerGameScreen.getVersionTag().toString());
    }

    /** Threads whose stack holds the update/render loop. */
    private static long loops()
    {
        // Counts the threads whose stack, in the snapshot from getAllStackTraces, holds any frame
        // of GameScreen.run.
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().equals("GameScreen") && f.getMethodName().equals("run")))
                .count();
    }

    @Test
    public void aStopThenAStartLeavesOneLoopRunning() throws Exception
    {
        Emulator.start();
        Emulator.await(20000, () -> GameScreen.getInstance().scene instanceof TableScreen);
        GameScreen.getInstance().stop();
        GameScreen.getInstance().start();
        // Gives the stopped loop time to leave run, so that an old thread still unwinding is not
        // counted.
        Thread.sleep(500);
        assertEquals(1, loops());
    }

    @Test
    public void anEntryIsReadFromItsOffsetWhenOneSkipMovesLess() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two header ints, then two entries as a name and two longs: "a" with 0 and 40, and "b"
        // with 40 and 3. The data follows, with 40 'a' bytes and then "bcd" at position 40, which
        // matches the values given for b.
        out.writeInt(1);
        out.writeInt(2);
        out.writeUTF("a");
        out.writeLong(0);
        out.writeLong(40);
        out.writeUTF("b");
        out.writeLong(40);
        out.writeLong(3);
        for (int i = 0; i < 40; i++)
            out.writeByte('a');
        out.writeBytes("bcd");
        // a small buffer: one skip moves only the bytes it still holds
        DataInputStream in = new DataInputStream(new ResourceStream(
                new BufferedInputStream(new ByteArrayInputStream(bytes.toByteArray()), 16), "b"));
        byte[] entry = new byte[3];
        in.readFully(entry);
        assertEquals("bcd", new String(entry, "US-ASCII"));
        // The stream ends right after the entry's three bytes.
        assertEquals(-1, in.read());
    }
}
