/*
 * Wraps a log4j Logger so that each message first passes through a masking step, which replaces
 * passwords, tokens and similar values with asterisks, before it is written. The first instance in
 * the process to initialise writes a default properties file if none exists and configures log4j
 * from it. A static flag makes later instances skip that and only look up their named logger. The
 * level methods mask and log, and report an exception or OutOfMemoryError through err. Static
 * getInstance methods hand out one lazily created shared instance.
 */
package SelbeBex.logging;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class PalLog
{
    /**
     * Set once by the constructor from init; subclasses use it directly.
     */
    protected Logger logger = null;

    /**
     * Shared instance for getInstance; each subclass keeps its own separate field, so
     * PalLog.getInstance and a subclass getInstance return different objects.
     */
    private static PalLog log = null;
    /**
     * Process-wide flag: once true, init in any instance, subclasses included, neither writes a
     * default file nor reconfigures log4j. It is set only after PropertyConfigurator.configure
     * returns without throwing.
     */
    private static boolean configured = false;
    /**
     * Clears the flag so the next constructed instance writes the default file if it is missing
     * and configures log4j again.
     */
    public static void uninit() { configured = false; }

    /**
     * Reconfigures log4j from log4j.properties in the working directory, or from the sdcard path
     * when the VM vendor contains Android. It neither writes a default file nor changes the
     * configured flag, so it suits reloading an edited properties file.
     */
    public static void changeLogLevelOrTarget()
    {
        String fn = "log4j.properties";

        try {
            // Any exception while reading the property, such as a SecurityException, is swallowed
            // and the working-directory file name is kept.
            String vendor = System.getProperty("java.vm.vendor");
            if (vendor != null) {
                if (vendor.matches(".*[Aa]ndroid.*")) {
                    fn = "/sdcard/fmcc/log4j.properties";
                }
            }
        } catch (Exception e) { }

        PropertyConfigurator.configure(fn);
    }
    /**
     * Reconfigures from the given file; a null name is ignored and the current configuration
     * stays.
     */
    public static void changeLogLevelOrTarget(String config_fn)
    {
        if (config_fn != null) {
            PropertyConfigurator.configure(config_fn);
        }
    }

    /**
     * Uses the logger name pal, which the default configuration sends only to the pallog appender
     * at error level.
     */
    public PalLog() {
        logger = init("pal", null);
    }
    public PalLog(String name) {
        logger = init(name, null);
    }
    /**
     * dir overrides both the config file location and the log file directory; it is given without
     * a trailing slash, because one is appended.
     */
    public PalLog(String name, String dir) {
        logger = init(name, dir);
    }
    /**
     * Lazily creates the shared instance; name only counts on the first call, and later calls
     * return the existing instance whatever name they pass.
     */
    public static PalLog getInstance(String name) {
        if (log == null) {
            log = new PalLog(name);
        }
        return log;
    }
    /**
     * Returns the instance from either overload if one exists, otherwise creates one with the
     * default name pal.
     */
    public static PalLog getInstance() {
        if (log == null) {
            log = new PalLog();
        }
        return log;
    }

    public Logger getLogger() {
        return this.logger;
    }


    /**
     * Chooses the config file and the prefix used for log file paths, configures log4j once per
     * process, then looks up the named logger and logs a timestamp banner at info, which only
     * shows if info is enabled for that name. Errors are printed to stderr with at most eight
     * stack frames and do not propagate; the result is null only if the lookup or the banner
     * threw.
     */
    public Logger init(String name, String dir) {
        String fn = "log4j.properties"; // default config on cwd
        String prefix = "";

        try {
            String vendor = System.getProperty("java.vm.vendor");
            if (vendor != null) {
                if (vendor.matches(".*[Aa]ndroid.*")) {
                    fn = "/sdcard/fmcc/log4j.properties";
                    prefix = "/sdcard/fmcc/";
                }
            }
        } catch (Exception e) { }
        // dir wins over the Android path: for dir "logs" the config is logs/log4j.properties and
        // the log files become logs/pal.log and so on.
        if (dir != null) {
            prefix = dir + "/";
            fn = prefix + "log4j.properties";
        }

        try {
            if (!configured) {
                // The default file is written only when it is missing and its parent directory
                // exists; configure runs whether or not a file was written.
                write_default_configuration(fn, prefix);
                PropertyConfigurator.configure(fn);
                // Reached only if configure did not throw, so a failed configuration is tried
                // again by the next instance.
                configured = true;
            }
        } catch (Exception e) {
            System.err.println("Log.init: " + prefix + fn + ": " + e.toString());
            StackTraceElement[] trace = e.getStackTrace();
            for (int i=0; i<8 && i<trace.length; i++)
                System.err.println(" [" + i + "]: " + trace[i].toString());
        }

        Logger logger = null;
        try { 
            logger = Logger.getLogger(name);
            logger.info(head());
        } catch (Exception e) {
            System.err.println("Log.init: " + e.toString());
            StackTraceElement[] trace = e.getStackTrace();
            for (int i=0; i<8 && i<trace.length; i++)
                System.err.println(" [" + i + "]: " + trace[i].toString());
        }
        return logger;
    }


    /**
     * Logs at error level like err but without a try, so an exception from masking or log4j
     * reaches the caller.
     */
    public void crit(String s) {
        logger.error(checkAndReplacepasswd(s));
    }
    /**
     * Masks and logs at error level; if that throws, it logs a short notice with the exception
     * text instead.
     */
    public void err(String s) {
        try {
            logger.error(checkAndReplacepasswd(s));
        } catch (Exception e) {
            logger.error("Log.err: Exception: " + e.toString());
        }
    }
    /**
     * Logs the message, the throwable and the current thread on one line, then up to eight stack
     * frames as separate lines, each through err and so masked. A failure while building these
     * lines is logged as one more error line.
     */
    public void err(String s, Throwable e) {
        try {
            err(s + ": " + e.toString() + " [" + Thread.currentThread().toString() + "]");
            StackTraceElement[] trace = e.getStackTrace();
            for (int i=0; i<8 && i<trace.length; i++)
                err(" [" + i + "]: " + trace[i].toString());
        } catch (Exception z) {
            err("Log.err with exception: Another exception: " + z.toString());
        } catch (OutOfMemoryError e2) {
            err("Log.err with exception: Another exception: " + e2.toString());
        }
    }
    /**
     * Failures in masking or logging are reported through err with the throwable's stack frames.
     */
    public void warn(String s) {
        try {
            logger.warn(checkAndReplacepasswd(s));
        } catch (Exception e) {
            err("Log.warn", e);
        } catch (OutOfMemoryError e2) {
            err("Log.warn", e2);
        }
    }
    /**
     * Logs s and then o.toString() as two masked warn lines, the object text cut to its first 4000
     * characters, so a 10000-character dump logs as 4000. A null o throws after s was logged and
     * is reported through err.
     */
    public void warn(String s, Object o) {
        try {
            logger.warn(checkAndReplacepasswd(s));
            String o_str = o.toString();
            if (o_str.length()>4000) o_str = o_str.substring(0, 4000);
            logger.warn(checkAndReplacepasswd(o_str));
        } catch (Exception e) {
            err("Log.warn", e);
        } catch (OutOfMemoryError e2) {
            err("Log.warn", e2);
        }
    }
    public void info(String s) {
        // The level is checked first so that masking, which rescans the whole string several
        // times, is skipped when info is off.
        if (logger.isInfoEnabled()) {
            try {
                logger.info(checkAndReplacepasswd(s));
            } catch (Exception e) {
                err("Log.info", e);
            } catch (OutOfMemoryError e2) {
                err("Log.info", e2);
            }
        }
    }
    public void info(String s, Object o) {
        if (logger.isInfoEnabled()) {
            try {
                logger.info(checkAndReplacepasswd(s));
                String o_str = o.toString();
                // Truncation to 4000 characters applies only while debug is off; with debug on,
                // the full text is logged at info.
                if (o_str.length()>4000 && !logger.isDebugEnabled()) o_str = o_str.substring(0, 4000);
                logger.info(checkAndReplacepasswd(o_str));
            } catch (Exception e) {
                err("Log.info", e);
            } catch (OutOfMemoryError e2) {
                err("Log.info", e2);
            }
        }
    }
    public static void enableLogging(boolean enable) {
    }

    public boolean isDebugEnabled() { return logger.isDebugEnabled(); }

    public boolean isInfoEnabled() { return logger.isInfoEnabled(); }

    public void deb(String s) {
        if (logger.isDebugEnabled()) {
            try {
                logger.debug(checkAndReplacepasswd(s));
            } catch (Exception e) {
                err("Log.deb", e);
            } catch (OutOfMemoryError e2) {
                err("Log.deb", e2);
            }
        }
    }
    /**
     * Debug counterpart of info with an object; the object text is never truncated.
     */
    public void deb(String s, Object o) {
        if (logger.isDebugEnabled()) {
            try {
                logger.debug(checkAndReplacepasswd(s));
                logger.debug(checkAndReplacepasswd(o.toString()));
            } catch (Exception e) {
                err("Log.deb", e);
            } catch (OutOfMemoryError e2) {
                err("Log.deb", e2);
            }
        }
    }



    /**
     * Opening-tag prefixes for the XML pass, matched with startsWith, so a prefix also covers
     * longer tag names, such as <pass for <password>. Entry k pairs with the closing prefix at the
     * same index in passends, so both arrays must keep the same length and order.
     */
    private static final String[] passtags = { "<pass", "<loginPass", "<plain", "<auth", "<PWD", "<LDAP_PW", "<ClientPrivate", "<Picture", "<IM_TOKEN" };
    private static final String[] passends = { "</pass", "</loginPass", "</plain", "</auth", "</PWD", "</LDAP_PW", "</ClientPrivate", "</Picture", "</IM_TOKEN" };
    /**
     * Key prefixes for the JSON pass, matched at the opening quote of a key, so "pass also covers
     * "password".
     */
    private static final String[] passjson = { "\"pass", "\"loginPass", "\"plain", "\"pictureData" };

    /**
     * Returns s with each character in [from, tilll) replaced by an asterisk, keeping the length;
     * the regex . does not match line terminators, so newlines inside the range stay.
     */
    private String memset(String s, int from, int tilll, char by) {
        return( s.substring(0,from) +
                s.substring(from,tilll).replaceAll(".","*") +
                s.substring(tilll) );
    }
    /**
     * Masks secrets in six passes, each rescanning the current string: the Authorization header
     * value, XML tags from passtags, JSON keys from passjson, and free-standing PWD, LDAP_PW and
     * IM_TOKEN. Values become asterisks of equal length, except that a long value collapses to
     * exactly eight. The last three passes skip values already masked by looking for a leading
     * asterisk. s must not be null.
     */
    public String checkAndReplacepasswd(String s) {
        // 1. replace Authorization password
        int idx = s.indexOf("Authorization:");
        if (idx>=0) {
            // For "Authorization: Basic abc\n" index 21 is the a of abc, so only the credentials
            // up to the newline are masked; with no newline the rest of the string is masked. Only
            // the first such header is handled.
            idx += 21; // skip past the header name and the auth scheme
            if (idx<s.length()) {
                int eol = s.indexOf('\n', idx);
                s = memset(s, idx, (eol>idx && eol<s.length()) ? eol : s.length(), '*');
            }
        }
        // 2. replace plain text password
        int i = 0;
        // i is where the next < search starts; after a match it moves to the closing tag, or to
        // the string end if there is none.
        while (i<s.length()) {
            int j = s.indexOf('<', i);
            if (j<i || j>=s.length()) break;
            i = j+1;
            for (int k=0; k<passtags.length; k++) {
                if (s.startsWith(passtags[k], j)) {
                    // 2a. for <pass>, <auth> etc.
                    String endtag = passends[k];
                    // Searching starts at j+4 for both the closing tag and the > ending the
                    // opening tag; if no > comes before the closing tag, the value is taken to
                    // start at j+4.
                    int l = j+4;
                    i = s.indexOf(endtag, l);
                    // No closing tag: the value runs to the end of the string.
                    if (i<=j || i>=s.length()) i = s.length();
                    int v = s.indexOf('>', l);
                    if (v>j && v<i) l = v+1;
                    if (i>l) {
                        // XML <...>plain password</...>
                        int n = i-l;
                        int m = s.length()-i;
                        // n is the value length and m the length from the closing tag on. A
                        // 100-character <Picture> value with a 30-character tail has n=100>m=30
                        // and n>8, so it becomes eight asterisks. m>0 leaves the no-closing-tag
                        // case to be masked character by character.
                        if (n>m && n>8 && m>0) { // long values are collapsed to a fixed mask
                            s = s.substring(0, l) + "********" + s.substring(i);
                            i = l + 8;
                        }
                        else {
                            // For <pass>secret</pass>, l=6 and i=12, giving <pass>******</pass>.
                            s = memset(s, l, i, '*');
                        }
                    }
                }
            }
        }
        // 3. replace json plain password
        i = 0;
        // i stays one past each quote found, so both keys and values are checked against the
        // prefixes.
        while (i<s.length()) {
            int j = s.indexOf('"', i);
            if (j<i || j>=s.length()) break;
            i = j+1;
            for (int k=0; k<passjson.length; k++) {
                if (s.startsWith(passjson[k], j)) {
                    // Finds the colon and the value's opening quote, moving j to the first value
                    // character and v to the closing quote. v ends as -1 when the colon, the
                    // opening quote or the closing quote is missing.
                    int v = s.indexOf(':', j);
                    if (v>i && v<s.length()) {
                        v = s.indexOf('"', v);
                        if (v>i && v<s.length()) {
                            j = v+1;
                            v = s.indexOf('"', j);
                            if (v<=i || v>=s.length()) v = -1;
                        }
                    }
                    // For {"password":"abc"}, j=13 and v=16, so n=3 and m=2, giving
                    // {"password":"***"}; collapsing to eight asterisks needs the value longer
                    // than 8 and longer than the rest.
                    if (v>j && v<=s.length()) {
                        // replace in between " and "
                        int n = v-j;
                        int m = s.length()-v;
                        if (n>m && n>8 && m>0) { // long values are collapsed to a fixed mask
                            s = s.substring(0, j) + "********" + s.substring(v);
                        }
                        else {
                            s = memset(s, j, v, '*');
                        }
                    }
                    else if (v!=j) {
                        int l = j+80;
                        if (l<s.length()) { s = memset(s, j, l, '*'); }
                        else if (j<s.length()) { s = memset(s, j, s.length(), '*'); }
                    }
                }
            }
        }
        // 4. replace a generic <PWD>password</PWD>: not generic, but seldomly used
        i = 0;
        while (i<s.length()) {
            // Matches PWD anywhere, not only as a tag, as in PWD=secret; i moves past the three
            // letters so masking starts right after them.
            int j = s.indexOf("PWD", i);
            if (j<i || j>=s.length()) break;
            i = j+3;
            String preceeding = "";
            int endtag;
            if (j>=1) preceeding = s.substring(j-1); //check for preceding '<'
            // Skips closing tags, values already masked by the XML pass (<PWD>*), empty or nested
            // values (<PWD><) and the same cases for the TABLET and GRANDSTREAM variants.
            // preceeding starts at the character before PWD, which is why each pattern begins with
            // <.
            if ((j>=2 && s.charAt(j-2)=='<' && s.charAt(j-1)=='/') ||
                (preceeding.startsWith("<PWD>*")) ||
                (preceeding.startsWith("<PWD><")) ||
                (preceeding.startsWith("<PWD_TABLET>*")) ||
                (preceeding.startsWith("<PWD_TABLET><")) ||
                (preceeding.startsWith("<PWD_GRANDSTREAM>*")) ||
                (preceeding.startsWith("<PWD_GRANDSTREAM><"))) continue; // skip this one
            // The range runs to the next </result, else to the next }, {"name", else to 80
            // characters past j, capped at the string end; everything in between is masked, tags
            // included.
            endtag = s.indexOf("</result", j);
            if (endtag<j) endtag = s.indexOf("}, {\"name\"", j);
            if (endtag<=j || endtag>=s.length()) {
                endtag = j+80;
                if (endtag>=s.length()) endtag = s.length();
            }
            // PWD=secret with no end marker gives the range 3 to 10, so it becomes PWD followed by
            // seven asterisks.
            s = memset(s, i, endtag, '*');
            i = endtag; // assure position for next search token
        }
        // 6. replace a generic <LDAP_PW>password</LDAP_PW>: not generic, but seldomly used (copy of 4, see above)
        i = 0;
        // Same scan as the PWD pass for LDAP_PW, with only its own skip patterns.
        while (i<s.length()) {
            int j = s.indexOf("LDAP_PW", i);
            if (j<i || j>=s.length()) break;
            i = j+3;
            int endtag;
            String preceeding = "";
            if (j>=1) preceeding = s.substring(j-1); //check for preceding '<'
            if ((j>=2 && s.charAt(j-2)=='<' && s.charAt(j-1)=='/') ||
                (preceeding.startsWith("<LDAP_PW>*")) ||
                (preceeding.startsWith("<LDAP_PW><"))) continue; // skip this one
            endtag = s.indexOf("</result", j);
            if (endtag<j) endtag = s.indexOf("}, {\"name\"", j);
            if (endtag<=j || endtag>=s.length()) {
                endtag = j+80;
                if (endtag>=s.length()) endtag = s.length();
            }
            s = memset(s, i, endtag, '*');
            i = endtag; // assure position for next search token
        }
        // 7. replace a generic <IM_TOKEN>token</IM_TOKEN>: not generic, but seldomly used (copy of 6, see above)
        i = 0;
        while (i<s.length()) {
            // Same scan again for IM_TOKEN.
            int j = s.indexOf("IM_TOKEN", i);
            if (j<i || j>=s.length()) break;
            i = j+3;
            int endtag;
            String preceeding = "";
            if (j>=1) preceeding = s.substring(j-1); //check for preceding '<'
            if ((j>=2 && s.charAt(j-2)=='<' && s.charAt(j-1)=='/') ||
                (preceeding.startsWith("<IM_TOKEN>*")) ||
                (preceeding.startsWith("<IM_TOKEN><"))) continue; // skip this one
            endtag = s.indexOf("</result", j);
            if (endtag<j) endtag = s.indexOf("}, {\"name\"", j);
            if (endtag<=j || endtag>=s.length()) {
                endtag = j+80;
                if (endtag>=s.length()) endtag = s.length();
            }
            s = memset(s, i, endtag, '*');
            i = endtag; // assure position for next search token
        }

        return s;
    }


    public boolean isTraceEnabled() { return logger.isTraceEnabled(); }

    public void trc(String s) {
        if (logger.isTraceEnabled()) {
            try {
                logger.trace(checkAndReplacepasswd(s));
            } catch (Exception e) {
                err("Log.trc", e);
            } catch (OutOfMemoryError e2) {
                err("Log.trc", e2);
            }
        }
    }
    /**
     * Trace counterpart of deb with an object; the object text is not truncated.
     */
    public void trc(String s, Object o) {
        if (logger.isTraceEnabled()) {
            try {
                logger.trace(checkAndReplacepasswd(s));
                logger.trace(checkAndReplacepasswd(o.toString()));
            } catch (Exception e) {
                err("Log.trc", e);
            } catch (OutOfMemoryError e2) {
                err("Log.trc", e2);
            }
        }
    }


    /**
     * Banner with the current local time in milliseconds and zone offset, logged by init each time
     * a logger is obtained.
     */
    public static String head() {
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        return String.format("<===== Date %s =====>", myFormat.format(new Date()));
    }

    /**
     * getDefaultConfigLines places dir directly before each log file name, so dir must be empty or
     * end in a slash.
     */
    public int write_default_configuration(String fn, String dir) {
        String[] config = getDefaultConfigLines(dir);
        return write_default_configuration(fn, config);
    }
    /**
     * Returns 0 when the file already exists, when its parent directory is missing, or after
     * writing, and -1 when creating the stream throws. A name with no directory part has a null
     * parent and is written to the working directory. Exceptions from the checks are printed and
     * the method goes on.
     */
    public int write_default_configuration(String fn, String[] config) {
        PrintStream fp;
        File ff = new File(fn);

        // if file already exists, keep it, don't overwrite it
        try { if (ff.exists()) return 0; }
        catch (Exception e) { System.err.println("file check "+fn+": "+e.toString()); }

        try { File fs = ff.getParentFile();
              if (fs!=null) { if (!fs.exists() || !fs.isDirectory()) return 0; } // cannot write
        } catch (Exception e) { System.err.println("dir check "+fn+": "+e.toString()); }

        try {
            fp = new PrintStream(fn);
            for (int i=0; i<config.length; i++) { fp.println(config[i]); }
            fp.close();
            return 0;
        } catch (Exception e) { System.err.println("cannot write "+fn+": "+e.toString()); return -1; }
    }

    /**
     * Default setup: root and every named logger at error, except test at info. The pal tree goes
     * to pal.log, rotated at 2MB with nine backups. pal.voip goes to sip.log with three, test to
     * test.log and app to app.log. With additivity off, none of them also prints to the console.
     * init calls this from the constructor, so a subclass override takes effect during
     * construction.
     */
    String[] getDefaultConfigLines (String dir) { return new String[] {
        "log4j.rootLogger=error, stdout",
        "",
        "log4j.logger.pal=error, pallog",
        "log4j.additivity.pal=false",
        "",
        "log4j.logger.pal.api=error",
        "log4j.logger.pal.script=error",
        "log4j.logger.pal.csta=error",
        "log4j.logger.pal.csta.transport=error",
        "log4j.logger.pal.http=error",
        "log4j.logger.pal.http.data=error",
        "log4j.logger.pal.xml=error",
        "",
        "log4j.logger.pal.voip=error, siplog",
	"log4j.logger.pal.voip.hocis=error",
        "log4j.additivity.pal.voip=false",
        "",
        "log4j.logger.test=info, testlog",
        "log4j.additivity.test=false",
        "",
        "log4j.logger.app=error, applog",
        "log4j.additivity.app=false",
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
        "log4j.appender.applog=org.apache.log4j.RollingFileAppender",
        "log4j.appender.applog.File=" + dir + "app.log",
        "log4j.appender.applog.MaxFileSize=2MB",
        "log4j.appender.applog.MaxBackupIndex=9",
        "log4j.appender.applog.layout=org.apache.log4j.PatternLayout",
        "log4j.appender.applog.layout.ConversionPattern=%d{ABSOLUTE} %-5p> %m%n",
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
}
