/*
 * Device stand-in for the emulator's sms:// connection (the phone's SMS sender). MicroEmulator opens
 * a "<scheme>://" URL with the class org.microemu.cldc.<scheme>.Connection, so Connector.open("sms://+...")
 * lands here. Sending writes each message's address and text to the console and appends it to the
 * file named by the system property sms.log (default target/sms.log). Never packed into the MIDlet.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        address = name.substring(name.indexOf("//") + 2);
        return this;
    }

    public Message newMessage(String type) {
        if (!"text".equals(type)) {
            throw new IllegalArgumentException("message type " + type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (!address.matches("\\+[0-9]+")) {
            throw new IOException("not a phone number: " + address);
        }
        String line = address + ": " + ((TextMessage) msg).getPayloadText();
        System.out.println("SMS to " + line);
        File log = new File(System.getProperty("sms.log", "target/sms.log"));
        if (log.getAbsoluteFile().getParentFile() != null) {
            log.getAbsoluteFile().getParentFile().mkdirs();
        }
        Writer out = new OutputStreamWriter(new FileOutputStream(log, true), "UTF-8");
        try {
            out.write(line + "\n");
        } finally {
            out.close();
        }
    }

    public void close() {
    }

    static class Text implements TextMessage {

        private String text;

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
