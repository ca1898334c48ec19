/*
 * Shows the help pages in a WebView under radio-button tabs. It opens on the tab stored in the
 * session settings and saves the current tab back there when the user leaves with Back or Escape.
 * onCreate configures the WebView through reflection, so calls missing on a platform are silently
 * skipped, then builds the tabs through showTab. showTab inflates a tab layout holding one or two
 * radio groups, and getTabGroup decides which group owns a tab index. When started from a running
 * game it reports pause and resume by broadcast; otherwise it may drive the application's music
 * player.
 */
package com.calnozo.kingsolo.info;

import app.anim.MusicController;
import app.compat.CompatHelper;
import app.compat.DeviceCompat;
import app.game.KeyDispatchListener;
import app.game.settings.Settings;
import app.radiogroup.OptionSelectListener;
import app.scoring.AchievManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.R;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;

public class InfoActivity extends Activity {
  /**
   * Index i here lines up with tabNames[i] and with the tab indices held in currentTab and the
   * limitItems setting.
   */
  public static final int[] tabIds = new int[] { R.id.infIntro, R.id.infRules, R.id.infConf, R.id.infPlrs, R.id.infPerf, R.id.infNet };
  public static final int tabCount = tabIds.length;
  public static final String[] tabNames = new String[] { "intro", "rules", "conf", "play", "perf", "net" };

  public Settings session;

  public String[] tabBaseUrls;
  public String[] tabPages;

  // The current selected tab index
  public int currentTab;

  // This variable is true if the InfoActivity is called during an ongoing game
  public boolean insideGame;
  // Music controller, only set outside a game
  public MusicController musicPlayer;

  public AchievManager achievements;

  public Resources resources;
  public WebView webView;

  // Orientation of the current layout, compared on configuration changes
  public boolean portrait;
  public RadioGroup primaryTabs, secondaryTabs;

  public final OptionSelectListener tabCheckListener = new OptionSelectListener(this, 0);

  /**
   * Wraps the base context with the application's locale before the superclass attaches it, so
   * resources resolve in that language.
   */
  @Override public final void attachBaseContext (Context base) {
    Locale locale = ((KingSolo) base.getApplicationContext()).locale;
    base = DeviceCompat.wrapLocale(base, locale);
    super.attachBaseContext(base);
  }

  public final KeyDispatchListener keyListener = new KeyDispatchListener(1, this);

  @Override public final void onCreate (Bundle savedState) {
    super.onCreate(savedState);

    Intent intent = getIntent();
    insideGame = intent.getBooleanExtra("com.calnozo.kingsolo.InsideGame", false);

    KingSolo mainApp = (KingSolo) getApplication();
    // An in-game launch while the application has no game inside closes at once, before any view
    // is set up.
    if (insideGame && !mainApp.hasInsideGame) { finish(); return; }

    resources = getResources();
    DeviceCompat.adjustDensity(resources);

    Settings settings = session = mainApp.settings;
    achievements = mainApp.achievements;

    portrait = DeviceCompat.isPortrait(resources);
    musicPlayer = null;
    // musicPlayer stays null inside a game or for any other music set index, and onResume and
    // onPause then leave the music alone.
    if (!insideGame && (settings.musicSetIndex() == 3)) {
      musicPlayer = mainApp.musicPlayer;
    }

    // This is the same setting handleKey writes when the activity is left, so the last viewed tab
    // reopens.
    int theTab = session.limitItems.getIntValue();

    setContentView(R.layout.info);
    mainApp.applyBackground(this, R.id.root, false);

    webView = (WebView) findViewById(R.id.page);
    try {
      // A software layer is requested by reflection; if the method is absent the exception is
      // swallowed and the default layer stays.
      WebView.class.getMethod("setLayerType", new Class[] { int.class, Paint.class })
        .invoke(webView, View.LAYER_TYPE_SOFTWARE, null);
    }
    catch (Exception anExc) {}

    // Set an alpha background for the WebView
    webView.setBackgroundColor(0x0);

    // Enable smooth transitions where supported
    try  {
      WebSettings wSet = webView.getSettings();
      WebSettings.class.getMethod("setEnableSmoothTransition", new Class[] { boolean.class }).invoke(wSet, Boolean.TRUE);
    } catch (Exception anExc) {}

    // Setup zoom/pinch
    boolean multitouch = false;
    // multitouch stays false if the method, the feature field or the call fails.
    try {
      // Get a reference to the method to check if the device supports multitouch
      Method hasMultiTouch = PackageManager.class.getMethod("hasSystemFeature", new Class[] { String.class });
      // Get the runtime value of the static feature string field
      String field = (String) PackageManager.class.getField("FEATURE_TOUCHSCREEN_MULTITOUCH").get(null);
      // Call the hasMultiTouch method with the runtime value to check if it exists
      multitouch = (Boolean) hasMultiTouch.invoke(getPackageManager(), field);
    }
    catch (Exception ex) {}

    // Display on screen zoom
    WebSettings webSettings;
    try {
      webSettings = webView.getSettings();
      // If built-in zoom cannot be enabled, the catch adds the view's own zoom controls along the
      // bottom and nulls webSettings, which skips the display-controls step below.
      WebSettings.class.getMethod("setBuiltInZoomControls", new Class[] { boolean.class }).invoke(webSettings, Boolean.TRUE);
    }
    catch (Exception anExc) {
      // Fall back to zoom controls added to the web view
      try {
        View zoom = (View) WebView.class.getMethod("getZoomControls").invoke(webView);
        ViewGroup.LayoutParams layParams = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
        );
        webView.addView(zoom, layParams);
      }
      catch (Exception lrr) {}
      webSettings = null;
    }

    // Hide the on screen zoom controls on multi touch devices (only with built-in zoom)
    if (webSettings != null) try {
      // With built-in zoom, the on-screen buttons show only when the device does not report
      // multitouch.
      WebSettings.class.getMethod("setDisplayZoomControls", new Class[] { boolean.class }).invoke(webSettings, !multitouch);
    }
    catch (Exception anExc) {}

    webView.setOnKeyListener(keyListener);

    int len = tabCount;
    tabBaseUrls = new String[len];
    tabPages = new String[len];
    // Every tab starts with an empty base URL and no stored page.
    Arrays.fill(tabBaseUrls, "");
    Arrays.fill(tabPages, null);

    // -1 matches no tab index, so the stored tab counts as a new selection when showTab checks it.
    currentTab = -1;
    showTab(theTab);
  }

  public final void showTab (int tab) {
    ViewGroup parent = (ViewGroup) findViewById(R.id.tabs);

    // The first child, left by an earlier call, is removed before a fresh copy of the tab layout
    // is inflated.
    if (parent.getChildCount() > 0) {
      parent.removeViewAt(0);
    }

    LayoutInflater inflater = getLayoutInflater();
    inflater.inflate(R.layout.info_tabs, parent, true);

    primaryTabs = (RadioGroup) parent.findViewById(R.id.tabs1);
    primaryTabs.setOnCheckedChangeListener(tabCheckListener);
    secondaryTabs = (RadioGroup) parent.findViewById(R.id.tabs2);
    // The layout may contain only one group; then secondaryTabs is null and every tab lives in
    // primaryTabs.
    if (secondaryTabs != null) secondaryTabs.setOnCheckedChangeListener(tabCheckListener);

    // The content frame and the tab drawables share the board colour scaled to 75% brightness.
    final int lineColor = CompatHelper.scaleBrightness(session.boardColour(), 0.75f);
    GradientDrawable lines = (GradientDrawable) CompatHelper.loadDrawable(resources, 2131034254);
    if (lines != null) {
      lines.setStroke(resources.getDimensionPixelSize(R.dimen.stnFrmStkWidth), lineColor);
      CompatHelper.setViewBackground(findViewById(R.id.content), lines);
    }

    int[] allTabIds = tabIds;
    int k = 0;
    for (int i = 0; i < tabCount; ++i) {
      int tabId = allTabIds[i];
      // k advances with i, so each button is looked up in the group that getTabGroup assigns to
      // its own index.
      RadioGroup tabsContainer = getTabGroup(k++);
      RadioButton tabButton = (RadioButton) tabsContainer.findViewById(tabId);

      int checkedId, uncheckedId;
      // With two groups, buttons in the primary group get one checked/unchecked drawable pair and
      // the secondary group gets another; a single group uses the second pair.
      if ((secondaryTabs != null) && (tabsContainer != secondaryTabs)) {
        checkedId = 2131034286;
        uncheckedId = 2131034287;
      }
      else {
        checkedId = 2131034284;
        uncheckedId = 2131034285;
      }
      CompatHelper.setCheckedDrawables(resources, tabButton, checkedId, uncheckedId, lineColor);
    }

    // Checking the button notifies tabCheckListener, which is registered on both groups above.
    getTabGroup(tab).check(allTabIds[tab]);
  }
  public final RadioGroup getTabGroup (int tabIndex) {
    // With two groups and six tabs, tabCount >> 1 is 3, so indices 0 to 2 belong to primaryTabs
    // and 3 to 5 to secondaryTabs.
    return ((secondaryTabs != null) && (tabIndex >= (tabCount >> 1)))
      ? secondaryTabs : primaryTabs;
  }

  @Override public final void onStart () {
    super.onStart();

    ((KingSolo) getApplication()).showStartingToast();
  }

  @Override public final void onResume () {
    super.onResume();
    if (musicPlayer != null) {
      musicPlayer.resume();
    }
    // Only in-game launches broadcast their lifecycle, here and in onPause.
    if (insideGame) DeviceCompat.sendActionBroadcast(this, "com.calnozo.kingsolo.action.GMENU_RESUMED");
  }

  @Override public final void onPause () {
    super.onPause();
    if (musicPlayer != null) {
      musicPlayer.pause();
    }
    if (insideGame) {
      // No pause broadcast is sent while the activity is finishing.
      if (!isFinishing()) {
        DeviceCompat.sendActionBroadcast(this, "com.calnozo.kingsolo.action.GMENU_PAUSED");
      }
    }
  }

  @Override public final void onDestroy () {
    WebView page = this.webView;
    // The cache is cleared and the WebView destroyed before the superclass teardown.
    if (page != null) {
      page.clearCache(true);
      page.destroy();
    }
    super.onDestroy();
  }
  
  public final boolean handleKey (int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_ESCAPE: {
        // Escape and Back do the same thing: store the current tab for the next launch, save the
        // session, close, and consume the key.
        session.limitItems.setIntValue(currentTab);
        session.save(this, false);
        finish(); return true;
      }
      case KeyEvent.KEYCODE_BACK: {
        session.limitItems.setIntValue(currentTab);
        session.save(this, false);
        finish(); return true;
      }
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
      case KeyEvent.KEYCODE_TAB: {
        // Left and shift-tab move backwards, right and tab forwards
        int step = ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
          || ((keyCode == KeyEvent.KEYCODE_TAB) && event.isShiftPressed())) ? -1 : 1;
        // Adding tabCount keeps the left operand non-negative before %, so stepping wraps around:
        // from tab 0 with step -1, (0 + 6 - 1) % 6 is 5, and from tab 5 with step 1 it is 0.
        int nextIndex = (currentTab + tabCount + step) % tabCount;
        // The button is checked in whichever group owns nextIndex, so moving between 2 and 3
        // crosses from one row to the other.
        getTabGroup(nextIndex).check(tabIds[nextIndex]);
        return true;
      }
    }
    // Unhandled keys return false, and onKeyDown then passes them to the superclass.
    return false;
  }
  @Override public final boolean onKeyDown (int keyCode, KeyEvent event) {
    if (handleKey(keyCode, event)) return true;
    return super.onKeyDown(keyCode, event);
  }

  @Override public final void onConfigurationChanged (Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    boolean newPortrait = DeviceCompat.isPortraitConfig(newConfig);

    KingSolo mainApp = (KingSolo) getApplication();
    DeviceCompat.adjustDensity(getResources());
    Locale languageId = mainApp.locale;
    // Resources are rebuilt for the application's locale on every configuration change, not only
    // when the orientation flips.
    resources = DeviceCompat.createLocalizedResources(this, languageId);

    // Background and tabs are rebuilt only when the orientation differs from the stored one.
    if (newPortrait != portrait) {
      mainApp.applyBackground(this, R.id.root, false);

      portrait = newPortrait;
      // The tabs are inflated anew, so the current one is checked as a new page to make it bold.
      int tab = currentTab;
      currentTab = -1;
      showTab(tab);
    }
  }
}
