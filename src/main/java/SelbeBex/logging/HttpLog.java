/*
 * PalLog that adds a second log4j logger named "<name>.data", used for payloads. The two-argument
 * info and deb write the message first and then the value's text. Both pass through
 * checkAndReplacepasswd, and both use the data logger when one exists, otherwise the base logger.
 * A single instance is shared, as in the other log classes.
 */
package SelbeBex.logging;

import org.apache.log4j.Logger;

public class HttpLog extends PalLog {



    private static HttpLog log = null;
    protected Logger datalogger = null;

    public HttpLog (String logname) {

        super (logname);

        // datalogger comes from the inherited init. If that returns null, info and deb fall back
        // to logger.
        datalogger = init (logname+".data", null);

    }

    public HttpLog () {

        super ("pal.http");
	     
        datalogger = init ("pal.http.data", null);
    }

    public static HttpLog getInstance (String logname) {
        if (log == null)
            log = new HttpLog (logname);
        return log;
    }

    public static HttpLog getInstance () {

        if (log == null)
            log = new HttpLog ();

        return log;
    }

    public void info (String message, Object value) {

        Logger thislogger = datalogger != null ? datalogger : logger;

        if (thislogger.isInfoEnabled ()) {

            try {

                thislogger.info (checkAndReplacepasswd (message));

                // A null value throws a NullPointerException here, which is caught below after the
                // message line has already been written.
                String t = value.toString ();

                // Text longer than 4000 characters is cut to its first 4000 unless debug is also
                // enabled on that logger. For example, a 10000-character body logged at INFO only
                // keeps 4000 characters.
                thislogger.info (checkAndReplacepasswd (t.length () > 4000 
				    && !thislogger.isDebugEnabled () ? t.substring (0, 4000) : t));

            } catch (Exception e) {

                err ("Log.info", e);

            } catch (OutOfMemoryError e) {

                err ("Log.info", e);

            }
        }
    }

    public void deb (String message, Object value) {

        Logger thislogger = datalogger != null ? datalogger : logger;

        if (thislogger.isDebugEnabled ()) {

            try {

                thislogger.debug (checkAndReplacepasswd (message));
                // Unlike info, no truncation is applied, because this line only runs when debug is
                // enabled.
                thislogger.debug (checkAndReplacepasswd (value.toString ()));

            } catch (Exception e) {

                err ("Log.deb", e);

            } catch (OutOfMemoryError e) {

                err ("Log.deb", e);

            }
        }
    }

}
