/*
 * Static helpers that reach Android APIs through reflection first and fall back to older calls
 * when a method, field or constructor is missing, plus small array, color, date and bitmap
 * utilities. Several helpers feed each other: decode turns stored strings into member names for
 * the reflective package-manager calls, queryPackageManager supplies the object that hasAppId and
 * getPackageNumber read, loadDrawable and setViewBackground back setCheckedDrawables, and
 * decodeBitmap backs loadScaledBitmap. scaleBrightness writes into the shared static hsvBuffer on
 * every call. Instances only carry a mode that createSoundPool switches on.
 */
package app.compat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.RadioButton;

import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public final class CompatHelper {

    /**
     * Status values that checkPackageAllowed accepts; a status found here by indexOfInt counts as
     * allowed.
     */
    public final static int[] OPTIONS = {
            0, 1
    };

    /**
     * Multiplies in float and rounds half up, e.g. 160 * 1.5F = 240.0 gives 240, and 3 * 0.5F =
     * 1.5 gives 2.
     */
    public static int scaleRound(int original, float scale) {

        return Math.round(original * scale);
    }

    /**
     * Scratch array reused by scaleBrightness; each call overwrites all three entries, so whatever
     * it holds reflects the last color converted.
     */
    public static final float[] hsvBuffer = new float[3];

    /**
     * Converts to HSV, multiplies only the value entry and converts back, so scale 0.5F halves
     * brightness and keeps hue and saturation; the one-argument HSVToColor returns an opaque
     * color, so the original alpha is not kept.
     */
    public static int scaleBrightness(int original, float scale) {

        float[] hsv = hsvBuffer;
        Color.colorToHSV(original, hsv);
        hsv[2] *= scale;
        return Color.HSVToColor(hsv);
    }

    /**
     * Chains reflective calls whose member names come from decode: queries the package manager
     * with flag 64 for the string the first call returns, takes element 0 of an array field on the
     * result, reads an int from it and reports whether list contains that int. Any exception,
     * including a null query result or an empty array, gives false.
     */
    public static boolean hasAppId(Context context, int[] list) {

        try {
            Object packageResult = queryPackageManager(context, 64, (String) Context.class.getMethod(decode("fcqKYVf_`\\NXdc")).invoke(context));
            Object firstEntry = Array.get(packageResult.getClass().getField(decode("rgdiYgpp^j")).get(packageResult), 0);
            int value = (Integer) firstEntry.getClass().getMethod(decode("g_pc;b_c")).invoke(firstEntry);
            int index = indexOfInt(list, value);

            return index >= 0;

        } catch (Exception ex) {

            return false;
        }
    }

    /**
     * Tries setBackground first and falls back to setBackgroundDrawable when that is absent or
     * throws; if both fail the trace is printed and the view keeps its old background.
     */
    public static void setViewBackground(View view, Drawable drawable) {

        try {
            View.class.getMethod("setBackground", Drawable.class).invoke(view, drawable);

        } catch (Exception ex) {

            try {
                View.class.getMethod("setBackgroundDrawable", Drawable.class).invoke(view, drawable);

            } catch (Exception ex2) {

                ex2.printStackTrace();
            }
        }
    }

    /**
     * The span covers the whole string; INCLUSIVE_EXCLUSIVE means text later inserted at the start
     * takes the color while text appended at the end does not.
     */
    @SuppressWarnings("deprecation")
    public static void setForegroundColor(SpannableString spannableString, int color) {

        spannableString.setSpan(new ForegroundColorSpan(color), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /**
     * Same whole-string range and flags as setForegroundColor, for any character style.
     */
    public static void applySpan(SpannableString spannableString, CharacterStyle characterStyle) {

        spannableString.setSpan(characterStyle, 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    /**
     * baseId must resolve to a GradientDrawable, otherwise the cast throws; mutate keeps the
     * recolor from changing other drawables loaded from the same resource.
     */
    public static void setCheckedDrawables(Resources res, RadioButton button, int baseId, int borderId, int color) {

        StateListDrawable stateListDrawable = new StateListDrawable();
        GradientDrawable checked = (GradientDrawable) loadDrawable(res, baseId).mutate();

        checked.setColor(color);
        // Order matters: StateListDrawable uses the first matching state, and the wildcard added
        // next matches every state, so the checked entry must come first.
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, checked);
        stateListDrawable.addState(StateSet.WILD_CARD, loadDrawable(res, borderId));

        setViewBackground(button, stateListDrawable);
    }

    public static boolean isNullOrEmpty(String s) {

        return s == null || s.length() <= 0;
    }

    /**
     * Three tiers: the locale-specific medium format, then the default-locale medium format, then
     * the default date style; any exception moves to the next tier.
     */
    public static String formatMediumDate(Locale locale, long time) {

        DateFormat dateFormat;

        try {
            dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);

        } catch (Exception ex) {

            try {
                dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

            } catch (Exception ex2) {

                dateFormat = DateFormat.getDateInstance();
            }
        }

        return dateFormat.format(new Date(time));
    }

    /**
     * Only two tiers here, so an exception from the default-locale call propagates to the caller.
     */
    public static String formatShortDate(Locale locale, long time) {

        DateFormat dateFormat;

        try {
            dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);

        } catch (Exception ex) {

            dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        }

        return dateFormat.format(new Date(time));
    }

    /**
     * Looks up the resources locale separately for the date and the time and joins them with one
     * space, giving "<short date> <short time>"; the time format falls back in the same three
     * tiers as formatMediumDate.
     */
    public static String formatDateTime(Context context, long time) {

        String dateStr = formatShortDate(DeviceCompat.getResourcesLocale(context.getResources()), time);
        String timeStr;
        Locale locale = DeviceCompat.getResourcesLocale(context.getResources());
        DateFormat timeFormat;

        try {
            timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);

        } catch (Exception ex) {

            try {
                timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

            } catch (Exception ex2) {

                timeFormat = DateFormat.getTimeInstance();
            }
        }

        timeStr = timeFormat.format(new Date(time));

        return dateStr + ' ' + timeStr;
    }

    /**
     * Starts from the identity matrix and adds each step only when its value is below 1, so
     * intensity and saturation both at 1F or above yield an unchanged filter. Saturation is
     * applied before intensity; intensity 0.5F halves red, green and blue while the alpha scale of
     * 1F keeps alpha.
     */
    @SuppressWarnings("deprecation")
    public static ColorMatrixColorFilter createColorFilter(float intensity, float saturation) {

        ColorMatrix colorMatrix = new ColorMatrix();
        ColorMatrix tmpColorMatrix;

        if (saturation < 1F) {

            tmpColorMatrix = new ColorMatrix();
            tmpColorMatrix.setSaturation(saturation);
            colorMatrix.postConcat(tmpColorMatrix);
        }

        if (intensity < 1F) {

            tmpColorMatrix = new ColorMatrix();
            tmpColorMatrix.setScale(intensity, intensity, intensity, 1F);
            colorMatrix.postConcat(tmpColorMatrix);
        }

        return new ColorMatrixColorFilter(colorMatrix);
    }

    /**
     * Synchronized on the class. Uses Context.checkSelfPermission when reflection finds it;
     * otherwise checkCallingOrSelfPermission, which also counts a permission held by the calling
     * process.
     */
    public static synchronized boolean hasPermission(Context context, String permission) {

        int result;

        try {
            result = (Integer) Context.class.getMethod("checkSelfPermission", String.class).invoke(context, permission);

        } catch (Exception ex) {

            result = context.checkCallingOrSelfPermission(permission);
        }

        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * inScaled is cleared so the decoder does not rescale pixels for screen density, and the
     * result is then stamped with dm.densityDpi. If decoding returns null, the reflective
     * setDensity call throws, that is caught, and null is returned. The stream is always closed
     * here, so the caller must not reuse it.
     */
    public static Bitmap decodeBitmap(InputStream inputStream, DisplayMetrics dm, Bitmap.Config config) {

        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        try {
            BitmapFactory.Options.class.getField("inScaled").setBoolean(options, false);

        } catch (Exception ex) {

            // ignore
        }

        // A null config keeps BitmapFactory's default pixel format.
        if (config != null) {

            options.inPreferredConfig = config;
        }

        try {
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);

            int densityDpi = DisplayMetrics.class.getField("densityDpi").getInt(dm);

            Bitmap.class.getMethod("setDensity", int.class).invoke(bitmap, densityDpi);

        } catch (Exception ex) {

            // ignore
        }

        // Closed even when decoding failed.
        if (inputStream != null) {

            try {
                inputStream.close();

            } catch (Exception ex) {

                // ignore
            }
        }

        return bitmap;
    }

    /**
     * Prefers the constructor taking Resources. Target density is 160 scaled by scaledDensity,
     * which includes the user's font scale, e.g. scaledDensity 2.0 gives 320. On any other
     * exception the trace is printed and whatever drawable was built, possibly null, is returned.
     */
    public static BitmapDrawable createBitmapDrawable(Resources res, Bitmap bitmap) {

        BitmapDrawable drawable = null;

        try {
            try {
                drawable = BitmapDrawable.class.getConstructor(Resources.class, Bitmap.class).newInstance(res, bitmap);

            } catch (NoSuchMethodException ex) {

                drawable = BitmapDrawable.class.getConstructor(Bitmap.class).newInstance(bitmap);
            }

            try {
                int targetDensity = scaleRound(DisplayMetrics.DENSITY_DEFAULT, res.getDisplayMetrics().scaledDensity);
                BitmapDrawable.class.getMethod("setTargetDensity", int.class).invoke(drawable, targetDensity);

            } catch (NoSuchMethodException ex) {

                // ignore
            }

        } catch (Exception ex) {

            ex.printStackTrace();
        }

        return drawable;
    }

    /**
     * Returns null when neither constructor can be used, so callers must check the result.
     */
    public static GestureDetector createGestureDetector(Context context, GestureDetector.SimpleOnGestureListener simpleOnGestureListener) {

        try {
            return GestureDetector.class.getConstructor(Context.class, GestureDetector.OnGestureListener.class).newInstance(context, simpleOnGestureListener);

        } catch (Exception ex) {

            try {
                return GestureDetector.class.getConstructor(GestureDetector.OnGestureListener.class).newInstance(simpleOnGestureListener);

            } catch (Exception ex2) {

                return null;
            }
        }
    }

    /**
     * A null decode makes createScaledBitmap throw. createScaledBitmap can return the same bitmap
     * when the size already matches, so the source is recycled only when a new bitmap was made,
     * and the returned bitmap is never recycled.
     */
    public static Bitmap loadScaledBitmap(Resources res, int id, Bitmap.Config config, int width, int height) {

        InputStream is = res.openRawResource(id);
        Bitmap decoded = decodeBitmap(is, res.getDisplayMetrics(), config);
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);

        if (scaled != decoded) {

            decoded.recycle();
        }

        return scaled;
    }

    /**
     * Picks AudioTextCompat mode 1 from API level M upward and mode 0 below, then passes every
     * argument through unchanged.
     */
    public static StaticLayout createStaticLayout(CharSequence source, TextPaint paint, int width, Layout.Alignment alignment, float spacingMult, boolean includePad) {

        AudioTextCompat compat;

        if (DeviceCompat.API_LEVEL >= Build.VERSION_CODES.M) {

            compat = new AudioTextCompat(1);

        } else {

            compat = new AudioTextCompat(0);
        }

        return compat.createLayout(source, paint, width, alignment, spacingMult, includePad);
    }

    // Adds a Fibonacci sequence modulo 16 to the ASCII bytes.
    @SuppressWarnings({"deprecation", "StringEquality"})
    public static String decode(String text) {

        try {
            byte[] key = text.getBytes("US-ASCII");

            // The added offsets run 1, 2, 3, 5, 8, 13, 5, 2 for the first eight bytes, each the
            // masked sum of the previous two; the byte addition wraps on overflow.
            for (int i = 0, sum = 1, n = 16, prev = 0, code; i < key.length; i++, prev = sum, sum = code) {

                code = (sum + prev) & (n - 1);
                key[i] += code;
            }

            return new String(key, "US-ASCII");

        } catch (UnsupportedEncodingException ex) {

            // US-ASCII is a charset every Java platform must support, so this null return is not
            // reached in practice.
            return null;
        }
    }

    /**
     * FROM_HTML_MODE_LEGACY is a compile-time constant and is inlined, so naming it does not fail
     * on older devices; there the two-argument lookup throws and the one-argument fromHtml is
     * used.
     */
    public static Spanned parseHtml(String s) {

        Spanned spanned;

        try {
            spanned = (Spanned) Html.class.getMethod("fromHtml", String.class, int.class).invoke(null, s, Html.FROM_HTML_MODE_LEGACY);

        } catch (Exception ex) {

            //noinspection deprecation
            spanned = Html.fromHtml(s);
        }

        return spanned;
    }

    /**
     * Euclid's algorithm, e.g. gcd(12, 18) goes to gcd(18, 12), gcd(12, 6), gcd(6, 0) = 6; gcd(0,
     * 0) is 0, and negative inputs follow the sign rules of Java's %.
     */
    public static int gcd(int m, int n) {

        if (n == 0) {

            return m;
        }

        return gcd(n, m % n);
    }

    /**
     * Passing a null Theme resolves the color without any theme attributes; the one-argument
     * getColor is used when the two-argument form is absent.
     */
    @SuppressWarnings("deprecation")
    public static int resolveColor(Resources res, int id) {

        int color;

        try {
            color = (Integer) Resources.class.getMethod("getColor", int.class, Resources.Theme.class).invoke(res, id, null);

        } catch (Exception ex) {

            color = res.getColor(id);
        }

        return color;
    }

    /**
     * Returns an empty string both for a null id and for any failure, so it never returns null.
     */
    @SuppressWarnings("TryWithIdenticalCatches")
    public static String getAndroidId(Context context) {

        try {
            Class<?> secureClass = Class.forName("android.provider.Settings$Secure");
            Method method = secureClass.getMethod("getString", ContentResolver.class, String.class);
            String key = (String) secureClass.getField("ANDROID_ID").get(null);
            String id = (String) method.invoke(null, context.getContentResolver(), key);

            return id == null ? "" : id;

        } catch (Exception ex) {

            return "";
        }
    }

    /**
     * Returns null when both lookups fail; setCheckedDrawables uses the result without a null
     * check.
     */
    public static Drawable loadDrawable(Resources res, int id) {

        Drawable drawable;

        try {
            drawable = (Drawable) Resources.class.getMethod("getDrawable", int.class, Resources.Theme.class).invoke(res, id, null);

        } catch (Exception ex) {

            try {
                drawable = (Drawable) Resources.class.getMethod("getDrawable", int.class).invoke(res, id);

            } catch (Exception ex2) {

                drawable = null;
            }
        }

        return drawable;
    }

    /**
     * resolveRefs is false, so a reference entry is not followed; getFloat reads the raw data as a
     * float, which fits resources stored as floats.
     */
    public static float getFloatValue(Resources res, int id) {

        TypedValue value = new TypedValue();

        res.getValue(id, value, false);

        return value.getFloat();
    }

    /**
     * Stays -1 when the query returns null or anything throws. Tries a method returning Long first
     * and then an int field widened to long, both named through decode.
     */
    public static long getPackageNumber(Context context, String name) {

        long result = -1L;

        try {
            Object packageResult = queryPackageManager(context, 0, name);

            if (packageResult != null) {

                Class<?> resultClass = packageResult.getClass();

                try {
                    result = (Long) resultClass.getMethod(decode("fcqGgabT^is`fl8b\\`")).invoke(packageResult);

                } catch (Exception ex) {

                    result = ((Integer) resultClass.getField(decode("uconabiAh[e")).get(packageResult)).longValue();
                }
            }

        } catch (Exception ex) {

            // ignore
        }

        return result;
    }

    /**
     * clazz is used only by the two-argument form; the fallback ignores it and returns whatever
     * object is stored under key.
     */
    @SuppressWarnings("unchecked")
    public static Serializable getSerializableExtra(Intent intent, String key, Class clazz) {

        Serializable object;

        try {
            object = (Serializable) Intent.class.getMethod("getSerializableExtra", String.class, Class.class).invoke(intent, key, clazz);

        } catch (Exception ex) {

            object = intent.getSerializableExtra(key);
        }

        return object;
    }

    /**
     * Fisher-Yates from the top: after filling 0..length-1, each pass picks index in [0, i) and
     * swaps it with slot i-1. For length 3: nextInt(3) may swap into slot 2, then nextInt(2) into
     * slot 1, and the loop stops at i = 1. Lengths 0 and 1 return the identity without touching
     * random.
     */
    public static int[] shuffledIndices(Random random, int length) {

        int[] shuffled = new int[length];
        int i;

        for (i = 0; i < length; i++) {

            shuffled[i] = i;
        }

        while (i >= 2) {

            int index = random.nextInt(i--);

            if (index < i) {

                int tmp = shuffled[index];
                shuffled[index] = shuffled[i];
                shuffled[i] = tmp;
            }
        }

        return shuffled;
    }

    /**
     * Returns the first matching position, or -1 when the value is absent or the array is empty.
     */
    public static int indexOfInt(int[] primitiveArray, int i) {

        int index = -1;
        int length = primitiveArray.length;

        for (int x = 0; x < length; x++) {

            if (primitiveArray[x] == i) {

                index = x;
                break;
            }
        }

        return index;
    }

    /**
     * A null target is matched by identity; otherwise the argument's equals is used, and the first
     * match wins.
     */
    public static int indexOfObject(Object[] objectArray, Object object) {

        if (object == null) {

            for (int i = 0, length = objectArray.length; i < length; i++) {

                if (objectArray[i] == null) {

                    return i;
                }
            }

        } else {

            for (int i = 0, length = objectArray.length; i < length; i++) {

                if (object.equals(objectArray[i])) {

                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Reads an int status for packageName through reflective calls named by decode and allows it
     * when the status is in OPTIONS. Any exception returns true, so a failed lookup counts as
     * allowed.
     */
    @SuppressWarnings("TryWithIdenticalCatches")
    public static boolean checkPackageAllowed(Context context, String packageName) {

        boolean ret;

        try {
            Object packageManager = Context.class.getMethod(decode("fcqKYVf_`\\MXe_\\Xj")).invoke(context);
            int status = (Integer) packageManager.getClass().getMethod(decode("fcq<hcgg\\Xt`fl:aY]_cURessgkb"), String.class).invoke(packageManager, packageName);

            ret = indexOfInt(OPTIONS, status) >= 0;

        } catch (Exception ex) {

            ret = true;
        }

        return ret;
    }

    /**
     * Three tiers: WindowInsetsController with the navigation-bars type, then decor-view system UI
     * flags, then FLAG_FULLSCREEN. A null insets controller throws and drops to the second tier.
     * Showing does not reset the swipe behavior set when hiding.
     */
    public static void setNavigationBarHidden(Window window, boolean hidden) {

        try {
            Object insetsController = Window.class.getMethod("getInsetsController").invoke(window);
            Class<?> insetsControllerClass = insetsController.getClass();

            Integer navigationTypeFlags = (Integer) Class.forName("android.view.WindowInsets$Type")
                    .getMethod("navigationBars").invoke(null);

            String methodName = hidden ? "hide" : "show";
            insetsControllerClass.getMethod(methodName, int.class).invoke(insetsController, navigationTypeFlags);

            if (hidden) {

                // show transient bars by swipe
                insetsControllerClass.getMethod("setSystemBarsBehavior", int.class).invoke(insetsController, WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }

        } catch (Exception e) {

            try {
                // Showing passes 0, which clears every system UI flag on the decor view, not only
                // the navigation ones.
                int flags = 0;

                if (hidden) {

                    flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }

                View decorView = window.getDecorView();

                View.class.getMethod("setSystemUiVisibility", int.class).invoke(decorView, flags);

            } catch (Exception ex) {

                // The mask limits the change to FLAG_FULLSCREEN, leaving other window flags as
                // they are.
                window.setFlags(
                        hidden ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
            }
        }
    }

    public static float hypot(float a, float b) {

        // Squares are taken in double so large floats do not overflow before the root, e.g. (3, 4)
        // gives 5.
        return (float) Math.sqrt((double) a * a + (double) b * b);
    }

    /**
     * Any failure yields null, which getPackageNumber checks and hasAppId turns into false through
     * its catch.
     */
    public static Object queryPackageManager(Context context, int flag, String name) {

        Object result;

        try {
            Object packageManager = Context.class.getMethod(decode("fcqKYVf_`\\MXe_\\Xj")).invoke(context);

            result = packageManager.getClass().getMethod(decode("fcqKYVf_`\\Ie]m"), String.class, int.class)
                    .invoke(packageManager, name, flag);

        } catch (Exception ex) {

            result = null;
        }

        return result;
    }

    /**
     * Reuses the bitmap only when it is at least the requested size in both dimensions. Otherwise
     * it is recycled and, if create is set, replaced at the larger size per side, e.g. 100x50
     * against a 80x60 request becomes 100x60. With create false a too-small bitmap is recycled and
     * null returned.
     */
    public static Bitmap ensureBitmap(Bitmap bitmap, int width, int height, Bitmap.Config config, boolean create) {

        Bitmap b = bitmap;

        if (b != null) {

            int w = b.getWidth();
            int h = b.getHeight();

            if (w < width || h < height) {

                b.recycle();

                width = Math.max(w, width);
                height = Math.max(h, height);
                b = null;
            }
        }

        if (b == null && create) {

            b = Bitmap.createBitmap(width, height, config);
        }

        return b;
    }

    /**
     * Calls one intent method with the package manager and, when it returns a non-null object,
     * passes that object to a second intent method and returns true; a null result or any
     * exception returns false.
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    public static boolean completeIntent(Context context, Intent intent) {

        try {
            Object packageManager = Context.class.getMethod(decode("fcqKYVf_`\\MXe_\\Xj")).invoke(context);
            Object result = Intent.class.getMethod(decode("qcpjdi`?\\kim`rn"), PackageManager.class).invoke(intent, packageManager);

            if (result != null) {

                Intent.class.getMethod(decode("rcq>g`kmg\\nk"), result.getClass()).invoke(intent, result);

                return true;
            }

        } catch (Exception ex) {

            // ignore
        }

        return false;
    }

    /**
     * Selects the createSoundPool branch: 0 uses the builder, any other value the three-int
     * constructor.
     */
    public final int mode;

    public CompatHelper(int mode) {

        this.mode = mode;
    }

    /**
     * Mode 0 builds a pool with game usage and the given legacy stream type; other modes call the
     * old constructor with source quality 0 and return null if that fails.
     */
    public final SoundPool createSoundPool(int maxStreams, int streamType) {

        switch (mode) {

            case 0: {
                AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
                attributesBuilder.setLegacyStreamType(streamType);
                attributesBuilder.setUsage(AudioAttributes.USAGE_GAME);

                SoundPool.Builder builder = new SoundPool.Builder();
                builder.setMaxStreams(maxStreams);
                builder.setAudioAttributes(attributesBuilder.build());

                return builder.build();
            }

            default: {
                SoundPool soundPool;

                try {
                    soundPool = SoundPool.class.getConstructor(
                            int.class,
                            int.class,
                            int.class
                    ).newInstance(
                            maxStreams,
                            streamType,
                            0
                    );

                } catch (Exception ex) {

                    ex.printStackTrace();

                    soundPool = null;
                }

                return soundPool;
            }
        }
    }
}
