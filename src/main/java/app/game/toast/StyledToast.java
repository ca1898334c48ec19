/*
 * Builds toasts whose content is one TextView styled from dimension, colour, drawable and fraction
 * resources, plus static helpers that show them from any thread. Each helper wraps its work in a
 * Runnable (ToastRunnable or UiTask) and either runs it at once when already on the main looper or
 * hands it to the main thread. textView is assigned only in create, so a toast must come from
 * create or makeText before setText is called.
 */
package app.game.toast;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.compat.CompatHelper;
import app.compat.DeviceCompat;
import app.game.UiTask;

import com.calnozo.kingsolo.R;

public final class StyledToast
        extends Toast {

    // The toast content and style are created programmatically here.
    // It can also be shown from non-UI threads.

    public TextView textView;

    /**
     * Sizes are read as pixels: getDimension already returns a pixel value, so the text size is
     * set with COMPLEX_UNIT_PX to avoid scaling it again, and the same padding goes on all four
     * sides.
     */
    public static StyledToast create(final Context context) {
        final TextView textView = new TextView(context);
        final Resources res = context.getResources();
        textView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimension(R.dimen.ttTxtSize));
        final int ttPadding = res.getDimensionPixelSize(R.dimen.ttPadding);
        textView.setPadding(ttPadding, ttPadding, ttPadding, ttPadding);
        textView.setTextColor(CompatHelper.resolveColor(res, R.color.ttTxt));
        CompatHelper.setViewBackground(textView, CompatHelper.loadDrawable(res, R.drawable.tt_bg_normal));
        textView.setShadowLayer(
                CompatHelper.getFloatValue(res, R.fraction.ttShadRadius),
                CompatHelper.getFloatValue(res, R.fraction.ttShadOffsetX),
                CompatHelper.getFloatValue(res, R.fraction.ttShadOffsetY),
                CompatHelper.resolveColor(res, R.color.ttShadow));
        final StyledToast toast = new StyledToast(context);
        toast.textView = textView;
        toast.setView(textView);
        return toast;
    }

    public static StyledToast makeText(final Context context, final int resId, final int duration) {
        final StyledToast toast = create(context);
        toast.setText(resId);
        toast.setDuration(duration);
        return toast;
    }

    /**
     * Runs the task directly when the caller is already on the main looper; otherwise an Activity
     * context uses Activity.runOnUiThread and any other context posts to a main-looper Handler.
     * Below API level 5 the main looper is not queried, so there only an Activity context gets the
     * task run.
     */
    public static void runOnUiThread(final Context context, final Runnable task) {
        final Looper uiLooper = DeviceCompat.API_LEVEL >= 5 ? Looper.getMainLooper() : null;
        if (uiLooper != null && uiLooper.equals(Looper.myLooper())) {
            task.run();
        } else if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(task);
        } else {
            if (uiLooper != null) {
                new Handler(uiLooper).post(task);
            }
        }
    }

    /**
     * When prefixId is not 0, the prefix becomes the first format argument and shifts the rest:
     * args ("x") become (prefix, "x"), so the format string reads the prefix as %1$s and "x" as
     * %2$s.
     */
    public static void showError(final Context context, final int formatId, final int prefixId, Object... formatArgs) {
        final Resources res = context.getResources();
        if (prefixId != 0) {
            String prefix = res.getString(prefixId);
            final int len = formatArgs.length;
            final Object[] substArgs = new Object[len + 1];
            substArgs[0] = prefix;
            System.arraycopy(formatArgs, 0, substArgs, 1, len);
            formatArgs = substArgs;
        }
        final String formatted = res.getString(formatId, formatArgs);
        // Mode 1 makes ToastRunnable show a long, centred toast in the error text colour passed as
        // its value.
        final Runnable task = new ToastRunnable(context, formatted,
                CompatHelper.resolveColor(res, R.color.ttErrTxt), 1);
        final Looper uiLooper = Looper.getMainLooper();
        // Unlike runOnUiThread this always uses the main looper and never goes through an
        // Activity.
        if (uiLooper == Looper.myLooper()) {
            task.run();
        } else {
            new Handler(uiLooper).post(task);
        }
    }

    /**
     * The message falls back from the localized message to the plain message to the class name,
     * and goes before the caller's arguments; with a prefix, showError then puts the prefix first,
     * giving (prefix, message, args...).
     */
    public static void showException(final Context context, final Exception exception, final int formatId, final int prefixId, Object... formatArgs) {
        String errMessage = exception.getLocalizedMessage();
        if (errMessage == null) errMessage = exception.getMessage();
        if (errMessage == null) errMessage = exception.getClass().getName();
        final int len = formatArgs.length;
        final Object[] substArgs = new Object[len + 1];
        substArgs[0] = errMessage;
        System.arraycopy(formatArgs, 0, substArgs, 1, len);
        showError(context, formatId, prefixId, substArgs);
    }

    /**
     * Runs a UiTask built with mode 2 on the main thread, directly or by posting, using the same
     * looper check as showError.
     */
    public static void showFromRes(final Context context, final int resId) {
        final Runnable uiTask = new UiTask(context, resId, 2);
        final Looper uiLooper = Looper.getMainLooper();
        if (uiLooper == Looper.myLooper()) {
            uiTask.run();
        } else {
            new Handler(uiLooper).post(uiTask);
        }
    }

    public static void showText(final Context context, final CharSequence text, final int duration) {
        final Runnable task = new ToastRunnable(context, text, duration, 0);
        runOnUiThread(context, task);
    }

    /**
     * Both setText overrides write into textView, the view create installs, instead of the base
     * Toast's own text lookup.
     */
    @Override
    public final void setText(final CharSequence text) {
        textView.setText(text);
    }

    @Override
    public final void setText(final int resId) {
        textView.setText(resId);
    }

    public StyledToast(final Context context) {
        super(context);
    }

}
