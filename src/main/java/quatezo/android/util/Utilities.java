/*
 * Static helpers used across the app, most taking their Context from MobileClientApp.getInstance()
 * unless the caller passes one. They show toasts on the main thread, parse ISO 8601 text into a
 * Date and format times, durations and byte counts, link text and test for emoji-only text. Others
 * convert dp, adjust the activity window, keyboard and system-bar padding, animate a view's
 * visibility, height, position and rotation, scale, rotate and round bitmaps, and copy files,
 * including turning a content uri into a readable file path. Besides constants they keep no state,
 * so they can be called in any order.
 */
package quatezo.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;

/**
 * Helpers shared by the screens: toasts, dates and sizes, view animations, keyboard, window
 * paddings, bitmaps and files.
 */
public class Utilities {
    /**
     * Tag for every ClientLog.e call in this class.
     */
    private static final String LOG_TAG = Utilities.class.getSimpleName();

    /**
     * Milliseconds for all animations here; animateFlipHorizontally spends half of it on each of
     * its two steps.
     */
    private static final int ANIMATION_DURATION = 300;

    // yyyy-MM-dd[THH:mm[:ss[.fraction]]][Z|+hh:mm|+hhmm|+hh]
    private static final Pattern ISO8601 = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2})(?:[T ](\\d{2}:\\d{2})(:\\d{2})?(?:[.,](\\d+))?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    /** The result of an activity, kept to be handled later in the message loop. */
    public static class ActivityResult {
        /**
         * Immutable holder: the three fields are final and set only by the constructor.
         */
        public final int request;
        public final int result;
        public final Intent intent;

        public ActivityResult(int request, int result, Intent intent) {
            this.request = request;
            this.result = result;
            this.intent = intent;
        }
    }

    /**
     * Helpers without a Context parameter take it from here, so toasts, strings and resources come
     * from MobileClientApp.getInstance() rather than from a screen.
     */
    private static Context getContext() {
        return MobileClientApp.getInstance();
    }

    public static String getString(int resId) {
        return getContext().getString(resId);
    }

    //region toasts

    public static void showToast(int resId) {
        showToast(getString(resId));
    }

    public static void showToast(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void showToastLong(String text) {
        show(text, Toast.LENGTH_LONG);
    }

    /** Toasts may be asked for on any thread; they are shown on the main thread. */
    private static void show(final String text, final int duration) {
        // The Runnable is posted even from the main thread, so the toast always appears after the
        // current work on that thread finishes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), text, duration).show();
            }
        });
    }

    //endregion

    //region dates, durations and sizes

    /**
     * Parses an ISO 8601 date and time such as "2021-03-04T10:15:30.123Z" or
     * "2021-03-04T11:15:30+01:00"; without a zone the time is UTC, without a time it is midnight.
     * Returns null for text that is no such date.
     */
    public static Date getDateFromISO8601String(String iso) {
        // The trimmed text must match the pattern as a whole; its groups are the date, hh:mm, :ss,
        // the fraction digits and the zone, and a space may replace the T and a comma the dot. A
        // null argument throws at trim.
        Matcher m = ISO8601.matcher(iso.trim());
        if (!m.matches()) {
            ClientLog.e(LOG_TAG, "getDateFromISO8601String: not an ISO 8601 date: " + iso);
            return null;
        }
        // Missing parts get defaults, so the text handed to SimpleDateFormat always has the same
        // full layout; a date alone becomes 00:00:00.000 in UTC.
        String time = m.group(2) != null ? m.group(2) : "00:00";
        String seconds = m.group(3) != null ? m.group(3) : ":00";
        // Example fractions: "5" is padded to "500" milliseconds and "123456" is cut to "123"; no
        // fraction gives "000".
        String fraction = m.group(4) != null ? m.group(4) : "";
        // milliseconds: the first three digits of the fraction
        String millis = (fraction + "000").substring(0, 3);
        String zone = m.group(5);
        // Zones end up as a sign and four digits: "Z" and a missing zone become "+0000", "+01:00"
        // loses its colon to become "+0100", and "+01" is three characters after that step, so it
        // gets "00" appended.
        if (zone == null || zone.equals("Z")) {
            zone = "+0000";
        } else {
            zone = zone.replace(":", "");
            if (zone.length() == 3) {
                zone += "00";
            }
        }
        // A new formatter on each call, since SimpleDateFormat keeps mutable state; Locale.US
        // keeps parsing independent of the device language. The Z letter reads the +hhmm offset,
        // which then decides the instant over the UTC default.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Example: time "10:15", seconds ":30", millis "123" and zone "+0100" are appended to
            // the date as "T10:15:30.123+0100".
            return format.parse(m.group(1) + "T" + time + seconds + "." + millis + zone);
        } catch (ParseException e) {
            ClientLog.e(LOG_TAG, "getDateFromISO8601String: " + e.getMessage());
            return null;
        }
    }

    /** Date and time, e.g. "Mar 4, 10:15". */
    public static String formatDateTime(long timeMs) {
        // DateUtils formats in the device's locale and time zone.
        return DateUtils.formatDateTime(getContext(), timeMs,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /** The time for today's moments, the date for older ones. */
    public static String getShortTimeOrDate(long timeMs) {
        // DateUtils.isToday compares with the device's current local day.
        int flags = DateUtils.isToday(timeMs) ? DateUtils.FORMAT_SHOW_TIME
                : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        return DateUtils.formatDateTime(getContext(), timeMs, flags);
    }

    /** A duration as h:mm:ss or mm:ss. */
    public static String formatDuration(long durationMs) {
        // Whole seconds only, rounded down: 59999 ms is 59 s, shown as "00:59".
        return DateUtils.formatElapsedTime(durationMs / 1000);
    }

    /** A past moment relative to now, e.g. "5 minutes ago". */
    public static String getRelativeTimeString(long timeMs) {
        // The minimum resolution of a minute keeps differences in seconds from being shown.
        return DateUtils.getRelativeTimeSpanString(timeMs, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** A day relative to today, e.g. "Today", "Yesterday", or the date. */
    public static String getRelativeTimeStringDay(Date date) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.DAY_IN_MILLIS).toString();
    }

    public static String formatFileSize(long size) {
        // One decimal by default.
        return formatFileSize(size, 1);
    }

    /** A byte count in B, KB, MB or GB with the given number of decimals, e.g. "1.5 MB". */
    public static String formatFileSize(long size, int decimals) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the largest unit is reached. Example:
        // 1536 gives 1.5 in KB, while 1024 TB and more stay in TB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Plain bytes are printed as the exact integer with no decimals, e.g. "1023 B"; 1024
        // already gives "1.0 KB".
        if (unit == 0) {
            return size + " " + units[0];
        }
        // The default locale decides the decimal separator, so the same size may read "1,5 MB" on
        // some devices.
        return String.format(Locale.getDefault(), "%." + decimals + "f %s", value, units[unit]);
    }

    //endregion

    //region text

    /** The text as a Spannable with its web addresses, mail addresses and numbers linked. */
    public static Spannable makeStringSpannable(String text) {
        // Null becomes an empty text instead of failing.
        SpannableString spannable = new SpannableString(text != null ? text : "");
        // Linkify adds the link spans in place on the SpannableString.
        Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        return spannable;
    }

    /** True if the text is made of emoji only (with their joiners, selectors and modifiers). */
    public static boolean isEmoji(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        int i = 0;
        while (i < text.length()) {
            // Walks code points, not chars, so an emoji outside the basic plane counts as one unit
            // made of two chars.
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            // OTHER_SYMBOL covers the pictographs themselves; the listed code points are admitted
            // because emoji sequences are built from them.
            boolean emojiPart = Character.getType(cp) == Character.OTHER_SYMBOL
                    || cp == 0x200D                      // zero width joiner
                    || cp == 0x20E3                      // combining enclosing keycap
                    || (cp >= 0xFE00 && cp <= 0xFE0F)    // variation selectors
                    || (cp >= 0x1F1E6 && cp <= 0x1F1FF)  // regional indicators
                    || (cp >= 0x1F3FB && cp <= 0x1F3FF)  // skin tone modifiers
                    || (cp >= 0xE0020 && cp <= 0xE007F); // tags
            // The first code point that is neither ends the scan with false; since empty text was
            // rejected above, true needs at least one code point.
            if (!emojiPart) {
                return false;
            }
        }
        return true;
    }

    //endregion

    //region screen units

    public static float convertDpToPixel(float dp) {
        // Uses the system resources' density, so it needs no Context and gives the same result on
        // every screen. Example: 68 dp at density 2.75 gives 187 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static int convertPixelsToDp(float px) {
        // Rounded to the nearest whole dp.
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }

    //endregion

    //region activity, window and keyboard

    /** Phones are held upright; tablets turn with the device. */
    public static void setRequestedOrientation(Activity activity) {
        // Locked to portrait whenever AppUtility.isTablet() returns false; otherwise the system
        // chooses.
        activity.setRequestedOrientation(AppUtility.isTablet() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /** Lets the activity show over the lock screen and turn the screen on, or not. */
    public static void showActivityWhenLocked(Activity activity, boolean show) {
        // From O_MR1 on the activity has dedicated methods; older versions use the matching window
        // flags, added or cleared together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(show);
            activity.setTurnScreenOn(show);
        } else {
            int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            if (show) {
                activity.getWindow().addFlags(flags);
            } else {
                activity.getWindow().clearFlags(flags);
            }
        }
    }

    public static void setTitle(Activity activity, int resId) {
        if (activity != null) {
            activity.setTitle(resId);
        }
    }

    /** True while the system may stop the app in the background to save battery. */
    public static boolean isBatteryOptimizationOn() {
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as optimization off.
        return powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName());
    }

    public static void closeSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        // Without a focused view the decor view's window token is used, which still addresses the
        // activity's window.
        hideKeyboard(activity, focus != null ? focus : activity.getWindow().getDecorView());
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context) {
        if (context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Asks for the keyboard by toggling with SHOW_FORCED, which needs no focused view or
            // window token.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    private static int getSystemDimension(String name) {
        Resources resources = getContext().getResources();
        // Looks the dimension up by name among the platform's resources; an unknown name gives id
        // 0 and a size of 0.
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    private static boolean hasNavigationBar() {
        Resources resources = getContext().getResources();
        // Reads the platform's config_showNavigationBar flag; if it isn't found, the device counts
        // as having no navigation bar.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    /** Adds the status bar's height on top when the window draws under a translucent status bar. */
    public static void addStatusBarPaddingIfRequired(View view) {
        // Only views whose context is the Activity itself are handled; a view with a wrapped
        // context gets no padding.
        if (view == null || !(view.getContext() instanceof Activity)) {
            return;
        }
        int flags = ((Activity) view.getContext()).getWindow().getAttributes().flags;
        // The height is added to the current padding, so each call adds it again; call it once per
        // view.
        if ((flags & (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)) != 0) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + getSystemDimension("status_bar_height"),
                    view.getPaddingRight(), view.getPaddingBottom());
        }
    }

    /** Adds the navigation bar's height at the bottom. */
    public static void addNavigationBarPadding(View view) {
        if (view == null) {
            return;
        }
        // Also adds to the existing bottom padding on every call, without checking for a
        // navigation bar.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                view.getPaddingBottom() + getSystemDimension("navigation_bar_height"));
    }

    /** Adds the navigation bar's height at the bottom if the device shows a navigation bar. */
    public static void addNavigationBarPaddingIfRequired(View view) {
        if (hasNavigationBar()) {
            addNavigationBarPadding(view);
        }
    }

    //endregion

    //region view animations

    /** Shows or hides the view by scaling it in or out. */
    public static void setVisibilityWithAnimation(final View view, boolean visible) {
        // Clearing the listener first means an earlier hide's end action, which would set the view
        // GONE, no longer runs.
        if (view != null && visible && view.getVisibility() == View.VISIBLE) {
            // still shown, perhaps while scaling out: scale back in and keep it shown
            view.animate().setListener(null).setDuration(ANIMATION_DURATION).scaleX(1f).scaleY(1f);
            return;
        }
        // Nothing to do when the view is absent or already in the wanted state; INVISIBLE counts
        // as hidden, so showing it scales it in.
        if (view == null || (view.getVisibility() == View.VISIBLE) == visible) {
            return;
        }
        // Stops any running animation so the new one starts from a known value.
        view.animate().cancel();
        if (visible) {
            // Setting scale 0 before making the view visible avoids a frame at full size.
            view.setScaleX(0f);
            view.setScaleY(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().setDuration(ANIMATION_DURATION).scaleX(1f).scaleY(1f).setListener(null);
        } else {
            view.animate().setDuration(ANIMATION_DURATION).scaleX(0f).scaleY(0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Scale is reset after hiding, so a later plain setVisibility(VISIBLE) shows
                    // the view at full size.
                    view.setVisibility(View.GONE);
                    view.setScaleX(1f);
                    view.setScaleY(1f);
                }
            });
        }
    }

    /** Shows or hides the view by fading it in or out. */
    public static void setVisibilityWithAlphaAnimation(final View view, boolean visible) {
        // As with scaling, the null listener keeps a pending fade-out from hiding the view.
        if (view != null && visible && view.getVisibility() == View.VISIBLE) {
            // still shown, perhaps while fading out: fade back in and keep it shown
            view.animate().setListener(null).setDuration(ANIMATION_DURATION).alpha(1f);
            return;
        }
        if (view == null || (view.getVisibility() == View.VISIBLE) == visible) {
            return;
        }
        view.animate().cancel();
        if (visible) {
            // Alpha 0 is set before making the view visible, so it doesn't flash at full opacity.
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().setDuration(ANIMATION_DURATION).alpha(1f).setListener(null);
        } else {
            view.animate().setDuration(ANIMATION_DURATION).alpha(0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Alpha goes back to 1 so a later direct show isn't transparent.
                    view.setVisibility(View.GONE);
                    view.setAlpha(1f);
                }
            });
        }
    }

    /** Changes the view's height to the given pixels, step by step. */
    public static void animateHeight(final View view, int height) {
        if (view == null) {
            return;
        }
        // Starts at the current laid-out height, which is 0 before the first layout.
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), height);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the height into the layout params and sets them again, which
                // requests a new layout; the view must already have layout params.
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        animator.start();
    }

    /** Moves the view to the given offset in dp from its place in the layout. */
    public static void animateByXY(View view, int xDp, int yDp) {
        if (view == null) {
            return;
        }
        // Translations are absolute, not added: calling with 0, 0 moves the view back to its
        // layout position.
        view.animate().setDuration(ANIMATION_DURATION).translationX(convertDpToPixel(xDp)).translationY(convertDpToPixel(yDp));
    }

    /** Turns the view around its vertical axis once, e.g. when the camera changes. */
    public static void animateFlipHorizontally(final View view) {
        if (view == null) {
            return;
        }
        // The first half turns the view edge-on at 90 degrees; it then jumps to -90, where it is
        // still edge-on, and turns back to 0, so it ends as it started after seeming to turn once.
        view.animate().setDuration(ANIMATION_DURATION / 2).rotationY(90f).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setRotationY(-90f);
                view.animate().setDuration(ANIMATION_DURATION / 2).rotationY(0f);
            }
        });
    }

    //endregion

    //region bitmaps

    /** Scales the bitmap down, keeping its aspect ratio, so that no side exceeds maxSize. */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int maxSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Returns the very same bitmap when it already fits, so callers can't assume a new one.
        if (width <= maxSize && height <= maxSize) {
            return bitmap;
        }
        float ratio = (float) width / (float) height;
        // Example: 4000x3000 with maxSize 1000 has ratio 1.333 and gives 1000x750; square and
        // portrait images take the other branch and get height maxSize.
        if (ratio > 1) {
            width = maxSize;
            height = Math.round(maxSize / ratio);
        } else {
            height = maxSize;
            width = Math.round(maxSize * ratio);
        }
        // Math.max keeps an extreme aspect ratio from rounding a side down to 0, which
        // createScaledBitmap rejects.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
    }

    public static Bitmap getRotatedBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The new bitmap takes the rotated bounds, so 90 degrees swaps width and height; filtering
        // smooths angles that aren't right angles.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The bitmap cut to a circle (of its shorter side), transparent outside. */
    public static Bitmap getRoundedBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the shader so that the square is taken from the middle. Example: 300x200 gives
        // size 200 and a shift of -50 on x, so columns 50 to 249 are drawn.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // A circle of radius size / 2 centred in the square; outside it the ARGB_8888 output stays
        // transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    //endregion

    //region files

    public static boolean copyFile(String srcPath, String dstPath) {
        // Any failure in opening, reading or writing is logged and gives false; an existing
        // destination file is overwritten.
        try (InputStream in = new FileInputStream(srcPath)) {
            return copyStream(in, dstPath);
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "copyFile " + srcPath + " -> " + dstPath + " failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Opens the destination, truncating it, and copies in 8 KB chunks; errors propagate to the
     * caller, and the result is true whenever none occurs. The input stream stays open for the
     * caller to close.
     */
    private static boolean copyStream(InputStream in, String dstPath) throws java.io.IOException {
        try (OutputStream out = new FileOutputStream(dstPath)) {
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }
        return true;
    }

    /** True if the file starts with a TIFF header ("II*\0" or "MM\0*"). */
    public static boolean isTiffFormat(File file) {
        byte[] header = new byte[4];
        try (InputStream in = new FileInputStream(file)) {
            // Fewer than four bytes, or any failure in opening or reading, means not TIFF.
            if (in.read(header) != 4) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return (header[0] == 'I' && header[1] == 'I' && header[2] == 42 && header[3] == 0)
                || (header[0] == 'M' && header[1] == 'M' && header[2] == 0 && header[3] == 42);
    }

    /** The file path of a picture picked from the gallery. */
    public static String getPictureFilename(Uri uri) {
        return getPathFromUri(getContext(), uri);
    }

    /**
     * The file path behind a uri: the path of a file uri, the media store's file of a content uri,
     * or else a copy of the content in the cache directory. Null if the content can't be read.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // File uris already hold a path, so nothing is read.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        String name = null;
        // The try closes the cursor; a failing query is only logged, and the code falls through to
        // copying.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // The DATA column's path is returned only if that file can be read; otherwise the
                // display name, if any, names the copy.
                if (dataIndex >= 0 && cursor.getString(dataIndex) != null && new File(cursor.getString(dataIndex)).canRead()) {
                    return cursor.getString(dataIndex);
                }
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    name = cursor.getString(nameIndex);
                }
            }
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "getPathFromUri: query failed: " + e.getMessage());
        }
        if (name == null) {
            // Without a display name, the file name of the uri's last path segment is used, or
            // "file" when there is none.
            name = uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : "file";
        }
        // Only the last part of the name is kept, so the copy lands directly in the cache
        // directory; an earlier copy with the same name is overwritten.
        File copy = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = resolver.openInputStream(uri)) {
            // A provider that returns no stream gives null.
            if (in == null) {
                return null;
            }
            // copyStream failures throw into the catch below, which logs them and returns null.
            copyStream(in, copy.getAbsolutePath());
            return copy.getAbsolutePath();
        } catch (Exception e) {
            ClientLog.e(LOG_TAG, "getPathFromUri: " + uri + " can't be read: " + e.getMessage());
            return null;
        }
    }

    //endregion
}
