/*
 * Stand-in for the phone's SMS device (JSR 120) used to run the game in
 * MicroEmulator. This is NOT the real JSR 120 implementation.
 *
 * MicroEmulator 2.0.4 resolves Connector.open("sms://...") to the class
 * org.microemu.cldc.sms.Connection (ConnectorImpl builds "org.microemu.cldc."
 * + scheme + ".Connection", instantiates it with the no-arg constructor and,
 * as it implements ConnectionImplementation, calls openConnection(name, mode,
 * timeouts)).
 *
 * The phone is unpaid: send() throws IOException ("SMS not sent") unless a
 * test has called acceptSends(true). While sends are accepted, each sent
 * message is recorded in SENT (address + payload text).
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection
{
    private static final String SCHEME = "sms://";

    /** One message that was let through: its address (the "sms://..." URL it was sent to) and text. */
    public static final class Sent
    {
        public final String address;
        public final String text;

        Sent(final String address, final String text)
        {
            this.address = address;
            this.text = text;
        }

        public String toString()
        {
            return address + " <- " + text;
        }
    }

    /** Messages sent while sends were accepted, oldest first. Tests read (and may clear) this. */
    public static final List<Sent> SENT = Collections.synchronizedList(new ArrayList<Sent>());

    private static volatile boolean acceptSends = false;

    /** Test switch: true lets send() succeed and record into SENT; false (the default) makes send() throw. */
    public static void acceptSends(final boolean accept)
    {
        acceptSends = accept;
    }

    /** Back to the default: sends refused, SENT emptied. */
    public static void reset()
    {
        acceptSends = false;
        SENT.clear();
    }

    private final String address;
    private boolean closed;

    /** Used by MicroEmulator's ConnectorImpl (Class.newInstance) before openConnection. */
    public Connection()
    {
        this(null);
    }

    private Connection(final String address)
    {
        this.address = address;
    }

    public javax.microedition.io.Connection openConnection(final String name, final int mode, final boolean timeouts)
        throws IOException
    {
        if (name == null || !name.startsWith(SCHEME))
        {
            throw new IllegalArgumentException("not an sms:// address: " + name);
        }
        return new Connection(name);
    }

    public Message newMessage(final String type)
    {
        // Only TEXT_MESSAGE is made here; JSR 120 also makes binary messages, which this stub
        // rejects.
        if (!TEXT_MESSAGE.equals(type))
        {
            throw new IllegalArgumentException("unsupported message type: " + type);
        }
        return new Text(address);
    }

    public void send(final Message message) throws IOException
    {
        if (message == null)
        {
            throw new NullPointerException("message");
        }
        if (closed)
        {
            throw new IOException("connection closed");
        }
        if (!(message instanceof Text))
        {
            throw new IllegalArgumentException("not a message from this connection");
        }
        final Text text = (Text) message;
        // Nothing is sent over a network: sends throw until a test accepts them, and are then only
        // recorded in SENT.
        if (!acceptSends)
        {
            throw new IOException("SMS not sent to " + text.address);
        }
        SENT.add(new Sent(text.address, text.payload));
    }

    public void close()
    {
        closed = true;
    }

    private static final class Text implements TextMessage
    {
        final String address;
        String payload;

        Text(final String address)
        {
            this.address = address;
        }

        public void setPayloadText(final String text)
        {
            payload = text;
        }
    }
}
