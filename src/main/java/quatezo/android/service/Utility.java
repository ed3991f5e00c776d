/*
 * Loads a bundled Lua script as text and renders a TextView into a bitmap. getLuaScript opens a
 * classpath resource and hands its reader to readFile, which collects the whole text, and any
 * failure along the way yields an empty string. getBitmapFromTextView stands apart from the other
 * two and changes the padding of the view it is given.
 */
package quatezo.android.service;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import quatezo.android.app.ClientLog;

public class Utility {
    private static final String LOG_TAG = "Service.Utility";

    public static String getLuaScript(){
        InputStream in = null;
        InputStreamReader readfile = null;

        try {
            File div = new File(".");
            ClientLog.i(LOG_TAG,"Canonical Path:"+div.getCanonicalPath() + "Absolute Path :"+ div.getAbsolutePath());
            ClientLog.v(LOG_TAG,"getLuaScript()");

            in = PalService.class.getResourceAsStream("/lua/teles_c5.lua");
            // The leading slash makes the lookup relative to the classpath root; a missing
            // resource gives a null stream, the reader constructor then throws, and the general
            // catch returns an empty string.
            readfile = new InputStreamReader(in);

            return readFile(readfile);

        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "FILE ERR" + e.getMessage());
            e.printStackTrace();
            return "";
        } finally {
            // readFile has already closed the reader; these closes run on every exit path anyway,
            // and any exception they raise is only printed.
            try {
                if (in != null)
                    in.close();
                if (readfile != null)
                    readfile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the reader to its end in chunks of 65536 chars and closes it in all cases. A read
     * error is printed and whatever text was gathered so far is returned, so a partial read looks
     * the same as a full one to the caller.
     */
    private static String readFile(InputStreamReader readfile) throws IOException {

        StringBuilder contents = null;
        try {
            BufferedReader br = new BufferedReader(readfile);
            int line;
            contents = new StringBuilder();
            char[] b = new char[65536];
            // read returns -1 at end of stream, which ends the loop; on each pass only the first
            // line chars of the buffer are valid.
            while ((line = br.read(b)) > 0) {
                contents.append(b, 0, line);
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readfile.close();
        }
        return contents.toString();
    }


    public static Bitmap getBitmapFromTextView(TextView tv, int width, int height, int textSize)
    {
        Bitmap bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        tv.layout(0, 0, width, height);
        // Top padding grows with width: a 200-pixel-wide bitmap gets 50 pixels above the text and
        // 10 on the other sides.
        int padding = width / 4;
        tv.setPadding(10, padding, 10, 10);
        tv.setPaddingRelative(10, padding, 10, 10);
        tv.setTextSize(textSize);
        tv.draw(canvas);
        // Padding is reset to zero rather than to its earlier values, so the caller's view is left
        // unpadded after drawing.
        tv.setPadding(0,0,0,0);
        tv.setPaddingRelative(0, 0, 0, 0);
        return bitmap;
    }


}
