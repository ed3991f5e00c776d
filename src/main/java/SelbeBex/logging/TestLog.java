/*
 * PalLog for the test logger that brings its own default configuration with info levels and logs
 * messages unmasked. It keeps its own lazily created shared instance. Its defaults are written
 * only if it is the first instance in the process to configure log4j and no config file exists
 * yet.
 */
package SelbeBex.logging;

public class TestLog extends PalLog
{
    private static TestLog log = null;

    /**
     * The name test logs at info to test.log in both default configurations.
     */
    public TestLog() { super("test"); }
    public TestLog(String name) { super(name); }
    public static TestLog getInstance(String name) {
        if (log == null) {
            log = new TestLog(name);
        }
        return log;
    }
    public static TestLog getInstance() {
        if (log == null) {
            log = new TestLog();
        }
        return log;
    }

    /**
     * Differs from PalLog's defaults: the pal loggers log at info except pal.http.data and
     * pal.xml, and pal.voip.hocis, the app logger and the app.log appender are absent.
     */
    @Override
    String[] getDefaultConfigLines (String dir) { return new String[] {
        "log4j.rootLogger=error, stdout",
        "",
        "log4j.logger.pal=info, pallog",
        "log4j.additivity.pal=false",
        "",
        "log4j.logger.pal.api=info",
        "log4j.logger.pal.script=info",
        "log4j.logger.pal.csta=info",
        "log4j.logger.pal.csta.transport=info",
        "log4j.logger.pal.http=info",
        "log4j.logger.pal.http.data=error",
        "log4j.logger.pal.xml=error",
        "",
        "log4j.logger.pal.voip=info, siplog",
        "log4j.additivity.pal.voip=false",
        "",
        "log4j.logger.test=info, testlog",
        "log4j.additivity.test=false",
        "",
        "log4j.appender.stdout=org.apache.log4j.ConsoleAppender",
        "log4j.appender.stdout.layout=org.apache.log4j.PatternLayout",
        "log4j.appender.stdout.layout.ConversionPattern=%d{ABSOLUTE} %-5p> %m%n",
        "",
        "log4j.appender.pallog=org.apache.log4j.RollingFileAppender",
        "log4j.appender.pallog.File=" + dir + "pal.log",
        "log4j.appender.pallog.MaxFileSize=2MB",
        "log4j.appender.pallog.MaxBackupIndex=9",
        "log4j.appender.pallog.layout=org.apache.log4j.PatternLayout",
        "log4j.appender.pallog.layout.ConversionPattern=%d{ABSOLUTE} %-5p> %m%n",
        "",
        "log4j.appender.siplog=org.apache.log4j.RollingFileAppender",
        "log4j.appender.siplog.File=" + dir + "sip.log",
        "log4j.appender.siplog.MaxFileSize=2MB",
        "log4j.appender.siplog.MaxBackupIndex=3",
        "log4j.appender.siplog.layout=org.apache.log4j.PatternLayout",
        "log4j.appender.siplog.layout.ConversionPattern=%d{ABSOLUTE} %-5p> %m%n",
        "",
        "log4j.appender.testlog=org.apache.log4j.RollingFileAppender",
        "log4j.appender.testlog.File=" + dir + "test.log",
        "log4j.appender.testlog.MaxFileSize=2MB",
        "log4j.appender.testlog.MaxBackupIndex=9",
        "log4j.appender.testlog.layout=org.apache.log4j.PatternLayout",
        "log4j.appender.testlog.layout.ConversionPattern=%d{ABSOLUTE} %-5p> %m%n",
    }; }

    /**
     * Returns the message unchanged, so nothing logged through a TestLog, passwords and tokens
     * included, is masked.
     */
    @Override
    public String checkAndReplacepasswd(String s) { return s; }

}
