/*
 * PalLog bound to the logger name pal.xml by default, with its own lazily created shared instance,
 * separate from PalLog's and the other subclasses'.
 */
package SelbeBex.logging;

public class PalXmlLog extends PalLog
{
    private static PalXmlLog log = null;

    public PalXmlLog() { super("pal.xml"); }
    public PalXmlLog(String name) { super(name); }
    public static PalXmlLog getInstance(String name) {
        if (log == null) {
            log = new PalXmlLog(name);
        }
        return log;
    }
    public static PalXmlLog getInstance() {
        if (log == null) {
            log = new PalXmlLog();
        }
        return log;
    }
}
