/*
 * Stand-in for the phone's SMS device (JSR 120, javax.wireless.messaging) used
 * to run the game in MicroEmulator. This is NOT the real JSR 120 API: it holds
 * only what the game's SmsSender uses, written from those callers.
 */
package javax.wireless.messaging;

import java.io.IOException;

/** A connection, opened with Connector.open("sms://..."), that makes and sends messages. */
public interface MessageConnection extends javax.microedition.io.Connection
{
    /** Message type for {@link #newMessage(String)}: a {@link TextMessage}. */
    String TEXT_MESSAGE = "text";

    /** A new, empty message of the given type, addressed to this connection's address. */
    Message newMessage(String type);

    /** Sends the message; throws IOException when it is not sent. */
    void send(Message message) throws IOException;
}
