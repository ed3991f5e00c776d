/*
 * Keeps one lazily created shared PalLog for the "pal.csta" logger, or for a logger name the
 * caller chooses.
 */
package SelbeBex.logging;

public class CstaLog extends PalLog {



    private static CstaLog log = null;

    public CstaLog (String logname) {

        super (logname);

    }

    public CstaLog () {

        super ("pal.csta");

    }

    /**
     * The name only matters on the first call. Once an instance exists, it is returned whatever
     * name is passed.
     */
    public static CstaLog getInstance (String logname) {
        if (log == null)
            log = new CstaLog (logname);
        return log;
    }

    public static CstaLog getInstance () {
        if (log == null)
            log = new CstaLog ();
        return log;
    }
    
}
