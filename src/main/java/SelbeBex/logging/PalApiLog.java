/*
 * Keeps one lazily created shared PalLog for "pal.api" or a caller-chosen name. It also offers
 * uninit to drop that instance.
 */
package SelbeBex.logging;

public class PalApiLog extends PalLog {



    private static PalApiLog log = null;

    public PalApiLog (String logname) {

        super (logname);

    }

    public PalApiLog () {

        super ("pal.api");

    }

    public static PalApiLog getInstance (String logname) {
        if (log == null)
            log = new PalApiLog (logname);
        return log;
    }

    public static PalApiLog getInstance () {
        if (log == null)
            log = new PalApiLog ();
        return log;
    }

    /**
     * Clears the shared instance so the next getInstance builds a new one. This is the only way
     * here for a different name to take effect.
     */
    public static void uninit () {

        log = null;

    }

}
