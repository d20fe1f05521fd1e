import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends plain-text SMS through the wireless messaging API. isSupported always reports true.
 */
public final class SmsSender
{
    public static boolean isSupported()
    {
        return true;
    }

    /**
     * Returns false on any exception and true once send returns. The connection is closed in both
     * cases, and close errors are ignored.
     */
    public static boolean send(final String number, final String msgText)
    {
        Connection conn = null;
        try
        {
            conn = (MessageConnection) Connector.open(new StringBuffer("sms://").append(number).toString());
            final TextMessage tm = (TextMessage) ((MessageConnection) conn).newMessage(MessageConnection.TEXT_MESSAGE);
            tm.setPayloadText(msgText);
            ((MessageConnection) conn).send(tm);
        }
        catch (final Exception ex)
        {
            return false;
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (final Exception ignore)
                {
                }
            }
        }
        return true;
    }
}
