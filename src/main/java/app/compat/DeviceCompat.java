/*
 * Static helpers that keep the app working across Android API levels, mostly by calling newer
 * platform methods and fields through reflection and falling back when the lookup throws.
 * API_LEVEL is read once in the static initializer and then decides branches in the receiver,
 * menu-key and lock-screen helpers. getConfigLocale and setConfigLocale hide the difference
 * between a locale list and the single locale field. wrapLocale and createLocalizedResources build
 * on them to give a Context or Resources in a requested locale. setShowWhenLocked and
 * clearShowWhenLocked share the static keyguardLock and are used as a pair.
 */
package app.compat;

import app.anim.ApiCompat;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;

import java.util.Locale;

public abstract class DeviceCompat {
    public static final int API_LEVEL;

    static {
        // Stays 0 if the class lookup fails. Every API_LEVEL comparison below then takes its
        // old-platform branch.
        int apiLevel = 0;
        try {
            Class buildClass = Class.forName(CompatHelper.decode("`lamg\\_,hj.9lgaW\u001cQ8PDHOM"));
            try {
                // Tries an int field first. If that lookup throws, a second field is parsed as a
                // decimal string. A NumberFormatException there reaches the outer catch, so
                // API_LEVEL stays 0.
                apiLevel = buildClass.getField(CompatHelper.decode("RBHZAAO")).getInt(null);
            } catch (Exception sdkEx) {
                apiLevel = Integer.parseInt((String) buildClass.getField(CompatHelper.decode("RBH")).get(null));
            }
        } catch (Exception buildEx) {
        }
        API_LEVEL = apiLevel;
        String osName = System.getProperty("os.name");
        if (osName != null) {
            osName.startsWith("qnx");
        }
    }

    /**
     * Rewrites only scaledDensity, the factor applied to sp text sizes, from the screen's pixel
     * size; density is read but not changed.
     */
    public static void adjustDensity(Resources resources) {
        DisplayMetrics dm = resources.getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Swaps so that width is always the shorter side, which makes the result the same in
        // portrait and landscape.
        if (width > height) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        // Example: with a 1080-pixel short side, if target is 1080 then computedDensity is
        // sqrt(1080 / 160), about 2.60. With dm.density 3.0, the max branch keeps 3.0.
        int target = Math.min(width, CompatHelper.scaleRound(height, 0.75f));
        float computedDensity = (float) Math.sqrt(target / 160.0f);
        // When the 0.75-scaled height is what limits target, the text density can only move down
        // from dm.density; otherwise it can only move up.
        if (target < width) {
            computedDensity = Math.min(dm.density, computedDensity);
        } else {
            computedDensity = Math.max(dm.density, computedDensity);
        }
        if (computedDensity != dm.scaledDensity) {
            dm.scaledDensity = computedDensity;
        }
    }

    /**
     * Returns base itself when locale is null or already matches the resources' locale. Otherwise
     * it changes a copy of the configuration and asks for a new context through
     * createConfigurationContext.
     */
    public static Context wrapLocale(Context base, Locale locale) {
        Context context = base;
        if (locale != null) {
            Locale currentConfig = getResourcesLocale(base.getResources());
            if (!locale.equals(currentConfig)) {
                Configuration config = new Configuration(base.getResources().getConfiguration());
                setConfigLocale(config, locale);
                try {
                    context = (Context) Context.class.getMethod("createConfigurationContext", new Class[]{Configuration.class}).invoke(base, new Object[]{config});
                } catch (Exception ex) {
                    // If that method cannot be called, the live configuration of base is changed
                    // in place, and base is still returned.
                    setConfigLocale(base.getResources().getConfiguration(), locale);
                }
            }
        }
        return context;
    }

    /**
     * Reads hasPermanentMenuKey through reflection. If either lookup or call fails, it assumes a
     * menu key only below API 11.
     */
    public static boolean hasPermanentMenuKey(Context base) {
        try {
            ViewConfiguration config = (ViewConfiguration) ViewConfiguration.class.getMethod("get", new Class[]{Context.class}).invoke(null, new Object[]{base});
            return ((Boolean) ViewConfiguration.class.getMethod("hasPermanentMenuKey", new Class[0]).invoke(config, new Object[0])).booleanValue();
        } catch (Exception e) {
            return API_LEVEL < 11;
        }
    }

    public static boolean hasHardKeyboard(Configuration config) {
        // With a keyboard present it counts only when keyboardHidden is KEYBOARDHIDDEN_NO.
        boolean result = config.keyboard != Configuration.KEYBOARD_NOKEYS;
        // If the keyboardHidden field cannot be read, result stays true whenever a keyboard type
        // is reported.
        if (result) {
            try {
                result = Configuration.class.getField("keyboardHidden").getInt(config) == Configuration.KEYBOARDHIDDEN_NO;
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Tries, in order, the first entry of getLocales, then the single locale field, then the JVM
     * default locale.
     */
    public static Locale getConfigLocale(Configuration config) {
        try {
            Object locales = Configuration.class.getMethod("getLocales", new Class[0]).invoke(config, new Object[0]);
            return (Locale) locales.getClass().getMethod("get", new Class[]{Integer.TYPE}).invoke(locales, new Object[]{0});
        } catch (Exception ex) {
            try {
                return (Locale) Configuration.class.getField("locale").get(config);
            } catch (Exception ex2) {
                return Locale.getDefault();
            }
        }
    }

    public static Locale getResourcesLocale(Resources res) {
        return getConfigLocale(res.getConfiguration());
    }

    /**
     * Unlike wrapLocale, this changes the live Configuration from getResources and pushes it back
     * with updateConfiguration. The same resources object is returned when the locale is null or
     * unchanged.
     */
    public static Resources createLocalizedResources(Context base, Locale locale) {
        Resources resources = base.getResources();
        Configuration config = resources.getConfiguration();
        if (locale != null && !locale.equals(getConfigLocale(config))) {
            setConfigLocale(config, locale);
            DisplayMetrics metrics = resources.getDisplayMetrics();
            try {
                // Where updateConfiguration fails, the fallback builds new Resources.
                Resources.class.getMethod("updateConfiguration", new Class[]{Configuration.class, DisplayMetrics.class}).invoke(resources, new Object[]{config, metrics});
                return resources;
            } catch (Exception ex) {
                // The fallback Resources is built from base's assets with the already-changed
                // configuration and the current metrics.
                return new Resources(base.getAssets(), metrics, config);
            }
        }
        return resources;
    }

    /**
     * Uses setLocale where it exists, otherwise writes the locale field directly. If both fail,
     * the configuration is left as it was, with no error.
     */
    public static void setConfigLocale(Configuration config, Locale locale) {
        try {
            Configuration.class.getMethod("setLocale", new Class[]{Locale.class}).invoke(config, new Object[]{locale});
        } catch (Exception ex) {
            try {
                Configuration.class.getField("locale").set(config, locale);
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Calls a no-argument Display getter by name and unboxes its Integer result. Any Throwable,
     * including a lookup failure, is rethrown unchanged through sneakyThrow, so callers can see
     * checked exceptions that are not declared.
     */
    public static int invokeDisplayIntMethod(Display display, String methodName) {
        try {
            return ((Integer) Display.class.getMethod(methodName, new Class[0]).invoke(display, new Object[0])).intValue();
        } catch (Throwable rethrow) {
            throw sneakyThrow(rethrow);
        }
    }

    public static boolean isPortraitConfig(Configuration config) {
        return config.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isPortrait(Resources res) {
        return isPortraitConfig(res.getConfiguration());
    }

    /**
     * The sensor-based constants are looked up by name, so rotation between the two portrait or
     * the two landscape directions is requested where the platform offers it.
     */
    public static void setSensorOrientation(Activity activity, boolean portrait) {
        int requested;
        try {
            String constantName = portrait ? "SCREEN_ORIENTATION_SENSOR_PORTRAIT" : "SCREEN_ORIENTATION_SENSOR_LANDSCAPE";
            requested = ActivityInfo.class.getField(constantName).getInt(null);
        } catch (Exception ex) {
            // Fallback: plain portrait or landscape, without sensor rotation.
            requested = portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        activity.setRequestedOrientation(requested);
    }

    /**
     * On API 26 and up, registration goes through ApiCompat with RECEIVER_EXPORTED. Below that, it
     * uses the four-argument overload with a null scheduler, so onReceive runs on the main thread.
     */
    public static void registerReceiverExported(Context context, BroadcastReceiver receiver, IntentFilter filter, String permission) {
        if (API_LEVEL >= 26) {
            ApiCompat.registerReceiverCompat(context, receiver, filter, permission, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, permission, null);
        }
    }

    public static void registerReceiverWithFlags(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        try {
            // Old platforms without this overload register without flags.
            Context.class.getMethod("registerReceiver", new Class[]{BroadcastReceiver.class, IntentFilter.class, Integer.TYPE}).invoke(context, new Object[]{receiver, filter, Integer.valueOf(exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED)});
        } catch (Exception ex) {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Shared by setShowWhenLocked and clearShowWhenLocked. Created on the first set below API 5
     * and released and reset to null by clear.
     */
    public static KeyguardManager.KeyguardLock keyguardLock = null;

    /**
     * Below API 5, the keyguard is turned off through a KeyguardLock. Then
     * Activity.setShowWhenLocked(true) is preferred, with only the keep-screen-on window flag.
     * Without that method, the combined flag is used from API 5.
     */
    public static void setShowWhenLocked(Activity activity) {
        int flag;
        if (API_LEVEL < 5) {
            try {
                KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                // The lock is created once and reused, so clearShowWhenLocked re-enables the same
                // lock that was disabled.
                if (keyguardLock == null) {
                    keyguardLock = km.newKeyguardLock("KingSolo");
                }
                keyguardLock.disableKeyguard();
            } catch (Exception ex) {
            }
        }
        try {
            Activity.class.getMethod("setShowWhenLocked", new Class[]{Boolean.TYPE}).invoke(activity, new Object[]{Boolean.TRUE});
            // 128 is FLAG_KEEP_SCREEN_ON; the fallback 524416 adds FLAG_SHOW_WHEN_LOCKED
            // (0x80000) to it.
            flag = 128;
        } catch (Exception ex2) {
            flag = API_LEVEL >= 5 ? 524416 : 128;
        }
        activity.getWindow().addFlags(flag);
    }

    /**
     * Mirrors setShowWhenLocked: re-enables and drops the keyguard lock, calls
     * setShowWhenLocked(false), and clears the same flag value set would have chosen,
     * keep-screen-on included.
     */
    public static void clearShowWhenLocked(Activity activity) {
        int flag;
        if (API_LEVEL < 5) {
            try {
                if (keyguardLock != null) {
                    keyguardLock.reenableKeyguard();
                    keyguardLock = null;
                }
            } catch (Exception ex) {
            }
        }
        try {
            Activity.class.getMethod("setShowWhenLocked", new Class[]{Boolean.TYPE}).invoke(activity, new Object[]{Boolean.FALSE});
            flag = 128;
        } catch (Exception ex2) {
            flag = API_LEVEL >= 5 ? 524416 : 128;
        }
        activity.getWindow().clearFlags(flag);
    }

    /**
     * Limits the intent to this app's package through setPackage, so only this package's receivers
     * get it. If that call fails, the broadcast is sent without the limit. The caller's intent is
     * changed in place.
     */
    public static void sendPackageBroadcast(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        try {
            Intent.class.getMethod("setPackage", new Class[]{String.class}).invoke(intent, new Object[]{appContext.getPackageName()});
        } catch (Exception ex) {
        }
        appContext.sendBroadcast(intent);
    }

    /**
     * Wraps the action in a new Intent and sends it through the package-limited path above.
     */
    public static void sendActionBroadcast(Context context, String action) {
        sendPackageBroadcast(context, new Intent(action));
    }

    // Rethrows the original throwable unwrapped, even when it is a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
