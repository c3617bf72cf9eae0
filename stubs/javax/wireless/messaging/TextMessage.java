/*
 * Device stand-in for the SMS API (JSR-120, javax.wireless.messaging): the phone provides this
 * interface; it is compiled beside the program and never packed into the MIDlet.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String data);
}
