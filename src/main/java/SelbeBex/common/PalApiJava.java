package SelbeBex.common;

import SelbeBex.api.PalApi;
import SelbeBex.api.PalKeepAwakeListener;
import SelbeBex.api.PalResult;
import SelbeBex.logging.PalApiLog;
import SelbeBex.logging.PalLog;
import SelbeBex.voip.PjsipLibData;

/**
 * Implements the PAL API.
 */

public class PalApiJava implements PalApi
{
    /**
     * Public so other code can share this API logger.
     */
    public PalApiLog log = PalApiLog.getInstance ();

    /**
     * Registers an association between the application and the PAL.
     * @param userid A unique integer identifying the user.
     * @param parameters XML text holding the configuration parameters
     *   and the Lua script that dictates the behavior of the PAL.
     * @param resultHandler A result handler object that conforms to the PalResult interface. This is the listener to receive result and event callbacks. 
     */
    @Override
    public void attachUser (int userid, String parameters,
        PalResult resultHandler)
    {
        // Both fields come from the same parameters XML; either can be null when the element is
        // absent.
        String xmlParam = LuaXmlTable.retrieveXmlField (parameters, "parameters");
        String luaScript = LuaXmlTable.retrieveXmlField (parameters, "luaScript");
        log.info ("pal.attachUser(user "+userid+") <parameters>\n"+xmlParam+"\n<parameters>");
        if (luaScript != null)
        {
            // Strip a CDATA wrapper around the script.
            int luaStart = luaScript.indexOf ("<![CDATA[");
            // The 9 used below is the length of "<![CDATA[".
            if (luaStart >= 0)
            {
                int luaEnd = luaScript.lastIndexOf ("]]>");
                // When no "]]>" follows the opening marker, everything after the marker is kept.
                if (luaEnd > luaStart + 9)
                {
                    luaScript = luaScript.substring (luaStart + 9, luaEnd);
                }
                else
                {
                    luaScript = luaScript.substring (luaStart + 9);
                }
            }
        }
        // Create new association object and attach transaction (which
        // will actually attach user).
        Association association = new Association (userid, xmlParam, luaScript);
        // The attach transaction always uses transaction id 0.
        Transaction transaction = new Transaction (association, 0,
            "attach", xmlParam, resultHandler);
        try
        {
            transaction.start ();
        }
        catch (Exception ex)
        {
            log.err ("Transaction start", ex);
            // A start failure is reported through the attach callback with code 400 and empty
            // text.
            resultHandler.palAttachCallback (userid, 400, "");
        }
    }

    /**
     * Terminates an association between the application and the PAL.
     * <p>
     * Pending transactions of the association are cancelled and a
     * detach transaction is started.
     * @param userid The application identifier.
     * @param options Text with details on how to tear down.  Only logged.
     */
    @Override
    public void detachUser (int userid, String options)
    {
        log.info ("pal.detachUser(user "+userid+")");
        if (options != null)
        {
            log.info (options);
        }
        // Detaching an unknown user does nothing, and the logs are then left open.
        Association association = Association.findAssociation (userid);
        if (association != null)
        {
            // Create a transaction without result handler and let
            // the detach method take care of freeing anything
            // needed.
            Transaction transaction = new Transaction (association,
                1, "detach", "", null);
            // The detach transaction is passed in so that cancelling pending work does not cancel
            // detach itself.
            association.cancelAllTransactions (transaction);

            // Tell association that it is detached.
            association.mark_detached ();
            try
            {
                transaction.start ();
            }
            catch (Exception ex)
            {
                log.err ("Detach transaction start", ex);
            }
            // Free log file.
            PalLog.uninit ();
            PalApiLog.uninit ();
        }
    }

    /**
     * The main execution API.
     * @param userid The application identifier configured for this transaction.
     * @param transid  Provides the transaction identification.
     * @param command XML text holding the transaction method and parameters.
     * @param resultHandler Listening interface that has callbacks for ProgressResult Success and Failure.
     */
    @Override
    public void invokeCommand (int userid, long transid,
        String command, PalResult resultHandler)
    {
        log.info ("pal.invokeCommand(user "+userid+", trans "+transid+")"+command);
        // Find the association associated with the given userid.  A
        // user should be attached prior to sending a transaction so
        // if no user is found, give up.
        Association association = Association.findAssociation (userid);
        // Without a prior attachUser there is no association, and the handler gets a plain-text
        // error instead of XML.
        if (association == null)
        {
            resultHandler.palResultCallback (userid, transid,
                "User Id Not Found :Call AttachUser First");
            return;
        }

        // Extract method and parameters to be passed to the
        // transaction.
        String method = LuaXmlTable.retrieveXmlField (command,
            "transaction", "method");
        String parameters = LuaXmlTable.retrieveXmlField (command,
            "transaction", "parameters");
        log.info ("invokeCommand("+userid+", "+transid+"): "+method, command);

        // Create and execute the transaction.
        Transaction transaction = new Transaction (association, transid,
            method, parameters, resultHandler);
        try
        {
            transaction.start ();
        }
        catch (Exception ex)
        {
            // Start failures are reported to the caller as an InvokeException result that carries
            // the method name.
            log.err ("Transaction Exception: "+transaction.getMethod(), ex);
            resultHandler.palResultCallback (userid, transid,
                "<transactionResult>"+
                "<method>"+transaction.getMethod()+"</method>"+
                "<result>InvokeException</result>"+
                "</transactionResult>");
        }
    }

    /**
     * Enable dumping to log file.
     * @param enable true to enable logging
     */
    public static void enableLogging (boolean enable)
    {
        PalLog.enableLogging (enable);
    }

    /**
     * Change logging level and target.  Please note that this is a
     *   static method that affects all instances of the logger.
     */
    public static void changeLogLevelOrTarget ()
    {
        PalLog.changeLogLevelOrTarget ();
    }

    /**
     * Sets the listener for the keep-awake event on the listening
     * transaction with the given id.
     * <p>
     * @param userid the PAL user id.
     * @param transid the transaction id.
     * @param listener the callback.
     */
    public void setKeepAwakeListener (int userid, long transid,
        PalKeepAwakeListener listener)
    {
        // Find association based on userid passed by attachToUser
        Association association = Association.findAssociation (userid);
        if (association == null)
        {
            // Misses are only logged; the caller gets no indication that nothing was set.
            log.err ("setKeepAwakeListeber("+userid+", "+transid+"): no association");
            return;
        }
        // The listener only applies when the VoipLib is a PjsipLibData.
        Object voipLib = association.getVoipLib ();
        if (! (voipLib instanceof PjsipLibData))
        {
            log.err ("setKeepAwakeListeber("+userid+", "+transid+"): not a voip lib");
            return;
        }
        // The listener is registered with the transaction that
        // receives info events.
        for (Transaction trans : ((PjsipLibData)voipLib).getListeningTransactions ())
        {
            if (trans.getTransactionId () == transid)
            {
                trans.setKeepAwakeListener (listener);
                log.info ("setKeepAwakeListener("+transid+"): "+
                    (listener != null ? "set" : "unset"));
            }
        }
    }

    /**
     * Does nothing.
     * @param userid the userid for association.
     * @param transid the transaction id.
     * @param command the original command.
     * @param resultHandler Listening interface that has callbacks for ProgressResult Success and Failure.
     */
    @Override
    public void probeCommand (int userid, long transid, String command, PalResult resultHandler)
    {
    }

}
