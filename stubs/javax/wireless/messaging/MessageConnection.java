/*
 * Device stand-in for the SMS API (JSR-120, javax.wireless.messaging): the phone provides this
 * interface; it is compiled beside the program and never packed into the MIDlet.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
