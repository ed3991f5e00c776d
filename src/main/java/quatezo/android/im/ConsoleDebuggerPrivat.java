/*
 * Routes Smack's console debugger output to ClientLog under the tag "Smack", hiding message text
 * first. The body regex keeps up to two characters and masks the rest, e.g. "<body>Hello</body>"
 * is logged as "<body>He*****</body>".
 */
package quatezo.android.im;

import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quatezo.android.app.ClientLog;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.ConsoleDebugger;

public  class ConsoleDebuggerPrivat extends ConsoleDebugger
{
    private static final String LOG_TAG = "Smack";
    // log the body content up to the first two characters
    Pattern pattern = Pattern.compile("<body>(.{0,2}).*</body>",Pattern.DOTALL);

    public ConsoleDebuggerPrivat(XMPPConnection connection, Writer writer, Reader reader) {
        super(connection, writer, reader);
    }

    // masks message bodies before logging
    @Override
    protected void log(String logMessage){
        Matcher match = pattern.matcher(logMessage);
        // DOTALL lets bodies span lines. Because .* is greedy, when one log message holds two
        // bodies, everything from the first <body> to the last </body> is masked as a single span.
        logMessage = match.replaceAll("<body>$1*****</body>");
        ClientLog.i(LOG_TAG, logMessage);
    }

    @Override
    protected void log(String logMessage, Throwable throwable){
        StringWriter exception = new StringWriter();
        // The stack trace is appended and sent through the masking overload, so a body quoted in
        // the trace is masked too.
        throwable.printStackTrace(new PrintWriter(exception));
        log(logMessage + exception);
    }
}
