package SelbeBex.common;

import java.io.IOException;
import java.text.ParseException;

/**
 * Interface that defines methods to be implemented by the actual
 *   transport of data to the CSTA switch.
 */
public interface PalTransport
{
    /**
     * Closes the underlying transport.
     * @return nonzero if an error occurred.
     */
    public int close();

    /**
     * Sends a message to terminate the connection.
     */
    public void sendBye ();

    /**
     * Sends a SIP request.
     * @param transaction the transaction.
     * @param message the message to send.
     * @return the result of sending the request.
     * @throws ParseException error parsing this message
     * @throws IOException error sending this message
     */
    public int sendSipRequest (Transaction transaction, String message)
        throws ParseException, IOException;

    /**
     * Add this CSTA info listener to the connection associated with it
     * @param listener The PAL API transaction waiting for this response
     */
    public void setCstaInfoListener (Transaction listener);

    /**
     * Remove the CSTA INFO listener from the connection.
     * @param listener The PAL API transaction to remove
     */
    public void stopCstaInfoListener (Transaction listener);

    /**
     * Determines if the CSTA info listener is attached to this transport.
     * @param listener the listening transaction.
     * @return true if the listener is active, false otherwise.
     */
    public boolean isListenActive (Transaction listener);
}
