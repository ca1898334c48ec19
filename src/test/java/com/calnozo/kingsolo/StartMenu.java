/*
 * Starts the launcher activity of the app's launch intent and drives it through setup. It then
 * idles the main looper until the menu page shows, with a 10 second limit. Next it draws the decor
 * view into a bitmap, saves it as a PNG, and walks the view tree to print each visible text.
 * Native graphics mode lets draw produce real pixels. The qualifiers fix a 360x640 dp screen at
 * xhdpi, which is 720x1280 pixels.
 */
package com.calnozo.kingsolo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (mvn -B test -Dtest=StartMenu): the host's part, done by Robolectric. Android
 * has created the application named in the manifest; this starts the activity of the launcher
 * intent, lets the licence answer arrive, writes the screen to target/menu.png and prints the
 * texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartMenu {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent's component, so it is the activity the manifest
        // marks as launcher; asSubclass throws if that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View page = activity.findViewById(R.id.mmenu_page);
        // Each pass sleeps 10 ms and then idles the main looper so callbacks posted from other
        // threads run. The loop stops once the page is visible or the deadline passes, and the
        // assert below reports a timeout.
        for (long end = System.currentTimeMillis() + 10000; page.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("menu page shown", View.VISIBLE, page.getVisibility());
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/menu.png")) {
            // PNG is lossless, so the quality argument has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Application: " + app.getClass().getName() + ", activity: " + launcher.getName());
        printTexts(root);
        System.out.println("Screen: target/menu.png");
    }

    /** Prints each shown text view, with its id and whether it is enabled. */
    static void printTexts(View v) {
        // A view that is invisible or gone is skipped along with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
            View item = (View) v.getParent();
            // A text counts as disabled if either it or its parent is disabled.
            String state = v.isEnabled() && item.isEnabled() ? "" : "  (disabled)";
            // Menu items share the text id mmBtnTxt, so the parent item's id (for example, mmNew)
            // names the line instead.
            if (id.equals("mmBtnTxt") && item.getId() != View.NO_ID) id = v.getResources().getResourceEntryName(item.getId());
            // The id is left-aligned in 10 columns, and line breaks in the text print as " | ".
            System.out.println(String.format("  %-10s %s%s", id, ((TextView) v).getText().toString().replace("\n", " | "), state));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
}
