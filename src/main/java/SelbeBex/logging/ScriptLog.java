/*
 * PalLog bound to the logger name pal.script by default, with its own lazily created shared
 * instance, separate from PalLog's and the other subclasses'.
 */
package SelbeBex.logging;

public class ScriptLog extends PalLog
{
    private static ScriptLog log = null;

    public ScriptLog() { super("pal.script"); }
    public ScriptLog(String name) { super(name); }
    public static ScriptLog getInstance(String name) {
        if (log == null) {
            log = new ScriptLog(name);
        }
        return log;
    }
    public static ScriptLog getInstance() {
        if (log == null) {
            log = new ScriptLog();
        }
        return log;
    }
}
