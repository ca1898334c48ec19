/*
 * Runs the main menu screen. onCreate takes the shared settings, achievements and music player
 * from the application, creating any that are missing, then inflates the layout and shows the
 * splash through restoreState. onStart starts a license check once, and its result comes back
 * through updateLicenseStatus, which sets licenseType and lists the saved games. saveState and
 * restoreState carry the version text, the focused view and whether the menu page is shown across
 * layout rebuilds and language switches. Menu items fire from click listeners or digit keys into
 * handleMenuAction, and a ColorCycler thread animates the theme images between onResume and
 * onPause.
 */
package com.calnozo.kingsolo;

import app.anim.ButtonStyle;
import app.anim.MusicController;
import app.anim.NetLauncher;
import app.compat.CompatHelper;
import app.compat.CpuDirFilter;
import app.compat.CpuSpeed;
import app.compat.DeviceCompat;
import app.game.DeferredUiAction;
import app.game.KeyDispatchListener;
import app.game.MiscTask;
import app.game.TouchDispatchListener;
import app.game.config.LicenseChecker;
import app.game.settings.Settings;
import app.game.util.ColorCycler;
import app.game.util.GroupToggleListener;
import app.game.util.ImageHandler;
import app.game.util.MenuBroadcastReceiver;
import app.game.util.MenuClickListener;
import app.game.util.MenuLongClickListener;
import app.game.util.MenuUtils;
import app.restore.SaveManager;
import app.restore.SaveSummary;
import app.restore2.PlayerConfig;
import app.scoring.AchievManager;
import app.scoring.AchievRecord;
import app.scoring.Achiev;
import ai.CardOdds;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnozo.kingsolo.config.SettingsActivity;
import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.info.InfoActivity;
import com.calnozo.kingsolo.score.StatsActivity;
import com.calnozo.kingsolo.start.NewRubberActivity;
import com.calnozo.kingsolo.start.RestoreActivity;
import com.calnozo.kingsolo.start.RestoreNetActivity;
import com.calnozo.kingsolo.util.StartingToast;
import com.calnozo.kingsolo.xtra.ExtraActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class MMenuActivity extends Activity
{
  /**
   * Bundle keys made from the package name in the static block; saveState writes them and
   * restoreState reads them back.
   */
  public static final String EXTRA_SELECTION;
  public static final String EXTRA_VERSION;
  public static final String EXTRA_PAGE_VISIBLE;

  /**
   * The two view groups whose ImageView children updateIndicators fills with achievement icons, in
   * this order.
   */
  public static final int BUTTON_IDS[];
  /**
   * One receiver for the whole class, registered in onCreate for four actions under a permission
   * and unregistered in onDestroy.
   */
  public static final MenuBroadcastReceiver receiver;

  static {
    final String pkgName = MMenuActivity.class.getPackage().getName();
    EXTRA_SELECTION = pkgName + ".Selection";
    EXTRA_VERSION = pkgName + ".version";
    EXTRA_PAGE_VISIBLE = pkgName + ".pageVisible";
    BUTTON_IDS = new int[] {R.id.mmAchvLeft, R.id.mmAchvRight};
    receiver = new MenuBroadcastReceiver();
  }

  public KingSolo app;
  public Resources resources;

  /**
   * Set by the first onStart so the license checker is created and started only once per instance,
   * even though onStart runs again after each return from another screen.
   */
  public boolean started = false;
  /**
   * True means the theme bitmaps must be loaded again before the next animation start; a layout
   * rebuild sets it and startThemeAnimation clears it.
   */
  public boolean themeDirty = true;
  /**
   * Cleared by handleMenuAction before it launches anything, so a second tap can't start a second
   * screen; onResume sets it again, and so do the paths that open no new screen.
   */
  public boolean menuEnabled = true;
  /**
   * onResume sets this to the uptime clock, the same base as KeyEvent times, and onKeyDown ignores
   * a back press that comes within 500 ms of it.
   */
  public long lastBackPress = 0;
  /**
   * licensed is set only for licenseType 1 when an app can open the validator page, and it decides
   * whether menu item 7 is shown. nightMode holds DeviceCompat.hasHardKeyboard and decides whether
   * labels show their digit shortcut. wideScreen means the long side is more than 1.535 times the
   * short side.
   */
  public boolean licensed, licenseChecked, nightMode, wideScreen;
  /**
   * Both flags are consumed and reset in onResume: needsReload restyles the page and reapplies the
   * music settings, and needsMenuRefresh lists the saves again and rebuilds the buttons.
   */
  public boolean needsReload = false;
  public boolean needsMenuRefresh = false;
  public boolean narrowLayout;
  public float scale;
  /**
   * A digit key held down and the menu id it matched; onKeyUp acts only when the same key is
   * released while pressedButton is non-zero.
   */
  public int pressedKey = 0;
  public int pressedButton = 0;
  /**
   * Starts at 3 until updateLicenseStatus sets 1 or 2. Type 2 gives the licensed text color, and
   * type 1 is what lets Settings save games.
   */
  public int licenseType = 3;
  public int buttonPadding;
  /**
   * Label widths computed in onCreate from dimension resources; updateMenuButtons passes textWidth
   * for enabled items and textWidthDisabled for disabled ones.
   */
  public float textWidth, textWidthDisabled;
  public Settings settings;
  public MusicController audioPlayer;
  public NetLauncher store;
  public Thread animThread = null;
  public Handler handler = null;
  public String licenseText;
  // The resource of licenseText, 0 when it is formatted; restoreState takes it again after a language switch.
  public int licenseTextId;
  public LicenseChecker validator;
  /**
   * The SaveSummary list from SaveManager.listSaves. It stays null until the license result
   * arrives, and the label and enabled state of item 2 follow its size.
   */
  public ArrayList savedGames;
  public AchievManager statsRepo;
  /**
   * The runnable run by animThread; startThemeAnimation hands it the current theme views before
   * each new thread starts.
   */
  public ColorCycler backgroundTask;

  /**
   * The listeners are final and shared by all menu items; the int given with each selects the
   * behaviour inside that listener class.
   */
  public final KeyDispatchListener keyListener = new KeyDispatchListener(4, this);
  public final MenuClickListener buttonClickListener = new MenuClickListener(this, 0);
  public final GroupToggleListener footerClickListener = new GroupToggleListener();
  public final MenuLongClickListener longClickListener = new MenuLongClickListener(this, 0);
  public final MenuClickListener logoClickListener = new MenuClickListener(this, 1);
  public final TouchDispatchListener touchListener = new TouchDispatchListener(1, this);

  public final MenuLongClickListener itemLongClickListener;

  public MMenuActivity() {
    itemLongClickListener = new MenuLongClickListener(this, 1);
  }

  /**
   * Reads a public static String field by reflection and appends it, with a space before it if the
   * buffer already has text. Null values and the text "unknown" in any case are skipped, and a
   * missing field or any other exception just leaves the buffer unchanged.
   */
  public static void appendBuildInfo(StringBuffer buff, Class src, String fieldName) {
    try {
      final String fv = (String)src.getField(fieldName).get(null);
      if(fv != null && !fv.equalsIgnoreCase("unknown")) {
        if(buff.length() > 0) buff.append(' ');
        buff.append(fv);
      }
    } catch(Exception e) {}
  }

  /**
   * Swaps which of the two footer texts is shown: app details visible means system details are
   * shown instead, and any other state shows app details.
   */
  public static void toggleDetailsView(ViewGroup footerView) {
    final View appDetails = footerView.findViewById(R.id.app_dtls);
    final View sysDetails = footerView.findViewById(R.id.sys_dtls);
    if(appDetails.getVisibility() == View.VISIBLE) {
      appDetails.setVisibility(View.GONE);
      sysDetails.setVisibility(View.VISIBLE);
    } else {
      sysDetails.setVisibility(View.GONE);
      appDetails.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Loads the drawables once, then gives each visible menu item its own state list from
   * createStateList. Hidden items, such as item 7 when unlicensed, keep their old background.
   */
  public final void styleButtons(final ButtonStyle btnStyle) {
    final ViewGroup optionsMenu = (ViewGroup)findViewById(R.id.list);
    int[] menuIds = null;
    btnStyle.loadDrawables();
    menuIds = MenuUtils.copyIds(7);
    for(int id : menuIds) {
      MenuUtils.titleResId(id);
      final View itemView = optionsMenu.findViewById(MenuUtils.menuItemId(id));
      if(itemView.getVisibility() == View.VISIBLE) CompatHelper.setViewBackground(itemView, btnStyle.createStateList());
    }
  }

  /**
   * Rebuilds the page when the orientation class changes, only records the keyboard flag when that
   * alone changed on the menu page, and otherwise handles a locale change, returning early when
   * the locale is the same.
   */
  @Override
  public final void onConfigurationChanged(Configuration config) {
    // Read before anything changes, because setContentView below replaces these views with fresh
    // ones from the layout.
    final boolean footerIsOpen = (findViewById(R.id.sys_dtls).getVisibility() == View.VISIBLE);
    final boolean newLayoutNarrow = DeviceCompat.isPortraitConfig(config);
    super.onConfigurationChanged(config);
    final boolean newNightMode = DeviceCompat.hasHardKeyboard(config);
    final boolean isPageVisible = isMenuPageVisible();
    final ButtonStyle btnStyle = new ButtonStyle(resources, settings);
    DeviceCompat.adjustDensity(getResources());
    // Rebuilt for app.locale so strings keep the language picked in the menu instead of following
    // the new configuration.
    resources = DeviceCompat.createLocalizedResources(this, app.locale);
    scale = resources.getDisplayMetrics().scaledDensity;
    // Only a change between portrait and landscape rebuilds the layout, since setupLogo and
    // updateIndicators size and place views by narrowLayout.
    if(newLayoutNarrow != narrowLayout) {
      narrowLayout = newLayoutNarrow;
      // The old thread holds the old theme views from startThemeAnimation, so it is stopped before
      // they are discarded.
      if(animThread != null) {
        animThread.interrupt();
        animThread = null;
      }
      // Taken before setContentView because saveState reads the version text, focus and page
      // visibility from the current views.
      final Bundle state = saveState();
      setContentView(R.layout.mm_frme);
      app.applyBackground(this, R.id.root, false);
      styleButtons(btnStyle);
      // The new ImageViews are empty, so startThemeAnimation must load the theme bitmaps again.
      themeDirty = true;
      setupLogo((ViewGroup)findViewById(R.id.splash));
      restoreState(state);
      if(isPageVisible) startThemeAnimation();
    } else if(newNightMode != nightMode && isPageVisible) {
      nightMode = newNightMode;
    } else {
      final Locale locale = DeviceCompat.getConfigLocale(config);
      if(locale.equals(app.locale)) return;
      app.locale = locale;
      ((TextView)findViewById(R.id.version)).setText(buildVersionText());
    }
    // Checked again after the branches, because a rebuilt page needs its buttons set again and the
    // footer reopened if it was showing system details.
    if(isMenuPageVisible()) {
      updateMenuButtons(btnStyle);
      if(footerIsOpen) toggleDetailsView((ViewGroup)findViewById(R.id.mm_fter));
    }
  }

  /**
   * Finds the index of the current language among the language ids and steps by direction with
   * wrap-around. With four ids, index 3 and direction +1 gives (3+1+4)%4 = 0, and index 0 with -1
   * gives 3. A language not in the list leaves index equal to the length, so +1 lands on index 1.
   */
  public final void cycleLanguage(final int direction) {
    final int[] languagesIds = MenuUtils.copyIds(4);
    final Locale lastLocale = (app.locale != null ? app.locale : DeviceCompat.getResourcesLocale(resources));
    final String language = lastLocale.getLanguage();
    int index;
    for(index = 0; index < languagesIds.length && !MenuUtils.localeCode(languagesIds[index]).equals(language); index++) {}
    if(index < 0) index = 1;
    else index = (index + direction + languagesIds.length) % languagesIds.length;
    switchLanguage(languagesIds[index]);
  }

  /**
   * Switches app.locale and the menu resources, then rebuilds the texts: the saved bundle's
   * version text is replaced by one built with the new resources, and restoreState reloads the
   * license text from licenseTextId.
   */
  public final void switchLanguage(int selectedItem) {
    resources.getConfiguration();
    app.locale = new Locale(MenuUtils.localeCode(selectedItem));
    resources = DeviceCompat.createLocalizedResources(this, app.locale);
    Bundle state = saveState();
    state.putString(EXTRA_VERSION, buildVersionText());
    restoreState(state);
  }

  /**
   * Captures what a rebuild would lose. Focus is stored only when the focused view has an id, and
   * the page flag is false while the splash is shown.
   */
  public final Bundle saveState() {
    Bundle bundle = new Bundle();
    String text = ((TextView)findViewById(R.id.version)).getText().toString();
    if(text != null) bundle.putString(EXTRA_VERSION, text);
    View focusedView = getCurrentFocus();
    if(focusedView != null) {
      int id = focusedView.getId();
      if(id != View.NO_ID) bundle.putInt(EXTRA_SELECTION, id);
    }
    bundle.putBoolean(EXTRA_PAGE_VISIBLE, isMenuPageVisible());
    return bundle;
  }

  /**
   * Two lines: the version string, then the fixed time value formatted as a medium date in
   * app.locale. Any exception stops the building, so the result can be partial or empty, and
   * restoreState hides the version view when it is empty.
   */
  public final String buildVersionText() {
    StringBuilder sb = new StringBuilder();
    try {
      sb.append(resources.getString(R.string.appVersion, "4.3.1"));
      sb.append('\n').append(CompatHelper.formatMediumDate(app.locale, 1724300290768L));
    } catch(Exception e) {}
    return sb.toString();
  }

  /**
   * INVISIBLE and GONE both count as not visible; only VISIBLE counts.
   */
  public final boolean isMenuPageVisible() {
    View menuPage = findViewById(R.id.mmenu_page);
    return (menuPage.getVisibility() == View.VISIBLE);
  }

  /**
   * Applies a saved bundle to the current views: it styles the buttons, fills the achievement
   * icons, version and license texts, chooses splash or menu page, builds the footer's system
   * details and sets the flag images, then gives focus back.
   */
  public final void restoreState(Bundle savedState) {
    final ButtonStyle btnStyle = new ButtonStyle(resources, settings);
    styleButtons(btnStyle);
    updateIndicators();
    TextView v = (TextView)findViewById(R.id.version);
    String text = savedState.getString(EXTRA_VERSION);
    // An empty version text hides the view, and a non-empty one also gets the long-click listener.
    if(text.length() > 0) {
      v.setText(text);
      v.setOnLongClickListener(longClickListener);
    } else {
      v.setVisibility(View.GONE);
    }
    findViewById(R.id.mmenu_logo).setOnLongClickListener(longClickListener);
    TextView licenseView = (TextView)findViewById(R.id.lictype);
    // A non-zero id is looked up again so the license text follows a language switch; 0 means the
    // text was formatted and is kept as it is.
    if(licenseTextId != 0) licenseText = resources.getString(licenseTextId);
    licenseView.setText(licenseText != null ? licenseText : "");
    licenseView.setClickable(false);
    licenseView.setTextColor(CompatHelper.resolveColor(resources, licenseType == 2 ? R.color.mmLicnsd : R.color.pickPenlty));
    int focused = savedState.getInt(EXTRA_SELECTION, View.NO_ID);
    // The focused view is looked up now but focus is requested only at the end, after visibility
    // and listeners are set.
    final View focusedView = (focused != View.NO_ID ? findViewById(focused) : null);
    View rp = findViewById(R.id.splash);
    View pp = findViewById(R.id.mmenu_page);
    app.applyBackground(this, R.id.mmenu_page, true);
    // The menu page gets its buttons; the splash gets its logo sized by setupLogo and the menu
    // page stays INVISIBLE, so isMenuPageVisible is false.
    if(savedState.getBoolean(EXTRA_PAGE_VISIBLE)) {
      rp.setVisibility(View.INVISIBLE);
      pp.setVisibility(View.VISIBLE);
      updateMenuButtons(btnStyle);
    } else {
      setupLogo((ViewGroup)rp);
      rp.setVisibility(View.VISIBLE);
      pp.setVisibility(View.INVISIBLE);
    }
    final ViewGroup footerView = (ViewGroup)findViewById(R.id.mm_fter);
    footerView.setOnClickListener(footerClickListener);
    footerView.setOnLongClickListener(longClickListener);
    // Builds four lines for the system details: device name, CPU, OS build and locale with
    // display. Any exception leaves that text as it was and prints the stack trace.
    try {
      StringBuffer stb = new StringBuffer();
      StringBuffer tsb = new StringBuffer();
      appendBuildInfo(tsb, Build.class, "MANUFACTURER");
      if(tsb.length() > 0) tsb.append(' ');
      tsb.append(Build.MODEL);
      appendBuildInfo(tsb, Build.class, "SERIAL");
      stb.append(tsb).append('\n');
      tsb.setLength(0);
      appendBuildInfo(tsb, Build.class, "CPU_ABI");
      float clk = CpuSpeed.cpuSpeed;
      if(clk != 0f) {
        if(tsb.length() > 0) tsb.append(' ');
        // Counts the entries in the CPU directory that pass CpuDirFilter; on any failure the count
        // stays 1 and no multiplier is written.
        int cores = 1;
        try {
          File cpuDir = new File("/sys/devices/system/cpu");
          cores = cpuDir.listFiles(new CpuDirFilter()).length;
        } catch(Exception e) {}
        if(cores > 1) tsb.append(cores).append('x');
        // With 4 cores and a speed of 1795.6 the line reads "4x1796MHz", since %.0f rounds to
        // whole megahertz.
        tsb.append(String.format(app.locale, "%.0f", Float.valueOf(clk))).append("MHz");
      }
      stb.append(tsb);
      if(DeviceCompat.hasPermanentMenuKey(this)) stb.append(" MENU");
      stb = stb.append('\n');
      tsb.setLength(0);
      tsb.append('v').append(Build.VERSION.RELEASE);
      appendBuildInfo(tsb, Build.VERSION.class, "INCREMENTAL");
      // The build date uses the locale of getResources(), not of the menu's localized resources.
      stb.append(tsb.append(' ').append(CompatHelper.formatShortDate(DeviceCompat.getResourcesLocale(getResources()), Build.TIME)));
      stb = stb.append('\n');
      tsb.setLength(0);
      Locale locale = DeviceCompat.getResourcesLocale(resources);
      tsb.append(locale.getLanguage()).append(locale.getCountry()).append(' ');
      DisplayMetrics dm = resources.getDisplayMetrics();
      Display display = getWindowManager().getDefaultDisplay();
      int wth = 0;
      // Tries the raw size first and falls back to the plain size by reflection; if both fail the
      // side is 0.
      try { wth = DeviceCompat.invokeDisplayIntMethod(display, "getRawWidth"); }
      catch(Exception e1) { try { wth = DeviceCompat.invokeDisplayIntMethod(display, "getWidth"); } catch(Exception e2) { wth = 0; } }
      int hgt = 0;
      try { hgt = DeviceCompat.invokeDisplayIntMethod(display, "getRawHeight"); }
      catch(Exception e1) { try { hgt = DeviceCompat.invokeDisplayIntMethod(display, "getHeight"); } catch(Exception e2) { hgt = 0; } }
      // a is the long side and b the short side, so the text is the same in both orientations.
      int a = Math.max(wth, hgt), b = Math.min(wth, hgt);
      tsb.append(a).append('x').append(b);
      // Reduces the sides to a ratio: 1920 and 1080 have gcd 120, which gives [16:9].
      final int factor = CompatHelper.gcd(a, b);
      tsb.append(String.format(app.locale, " [%d:%d] ", a/factor, b/factor));
      // Density times the default 160 dpi, so a density of 2.0 prints 320dpi.
      tsb.append((int)(dm.density * DisplayMetrics.DENSITY_DEFAULT)).append("dpi");
      stb = stb.append(tsb);
      final TextView sysDetails = (TextView)footerView.findViewById(R.id.sys_dtls);
      sysDetails.setText(stb);
    } catch(Exception e) {
      e.printStackTrace();
    }
    final int[] flags = MenuUtils.copyIds(4);
    for(int flagId : flags) {
      // Layouts without a given flag view return null and that flag is skipped; each flag that is
      // shown switches the language through logoClickListener.
      final ImageView flag = (ImageView)findViewById(MenuUtils.flagId(flagId));
      if(flag == null) continue;
      final int imageId;
      switch(flagId) {
      case 1: imageId = R.drawable.flag_uk; break;
      case 2: imageId = R.drawable.flag_es; break;
      case 3: imageId = R.drawable.flag_fr; break;
      case 4: imageId = R.drawable.flag_ru; break;
      default: throw null;
      }
      flag.setImageResource(imageId);
      flag.setOnClickListener(logoClickListener);
    }
    if(focusedView != null) focusedView.requestFocus();
  }

  /**
   * Sizes the logo from the screen, minus twice the logo padding. In portrait the height is the
   * width minus that, so a 720 px width with a 16 px pad gives 688. In landscape it is the height
   * minus that; a wide screen gets a square logo with the full margin, otherwise the width is
   * weight-filled with a quarter of the margin.
   */
  public final void setupLogo(ViewGroup rp) {
    final ImageView logo = (ImageView)rp.findViewById(R.id.app_logo);
    final Bitmap logoBitmap = CardOdds.loadEncryptedBitmap(this, "mm_img1", Bitmap.Config.ARGB_8888);
    logo.setImageBitmap(logoBitmap);
    DisplayMetrics dm = resources.getDisplayMetrics();
    final int logoPad = resources.getDimensionPixelSize(R.dimen.mmBgLogoPad) << 1;
    final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)logo.getLayoutParams();
    if(narrowLayout) {
      params.height = dm.widthPixels - logoPad;
    } else {
      // Screen in landscape mode
      params.height = dm.heightPixels - logoPad;
      final int margin = resources.getDimensionPixelSize(R.dimen.mmBgLogoMar);
      if(wideScreen) {
        params.width = params.height;
        params.rightMargin = margin;
      } else {
        params.width = 0;
        params.weight = 1;
        params.rightMargin = margin >> 2;
      }
    }
  }

  /**
   * Fills the achievement icon views. maxViews is the total number of children in both groups, and
   * collection stops once that many icons are found.
   */
  public final void updateIndicators() {
    final ViewGroup[] achievGroups;
    int maxViews = 0;
    achievGroups = new ViewGroup[BUTTON_IDS.length];
    for(int bid = -1; ++bid < achievGroups.length; ) {
      final int bi = BUTTON_IDS[bid];
      final ViewGroup avg = (ViewGroup)findViewById(bi);
      achievGroups[bid] = avg;
      maxViews += avg.getChildCount();
    }
    // Icons of the achievements reached so far, at most one per available view
    final ArrayList<Integer> values = new ArrayList<>(maxViews);
    // Walks the achievements in enum order and keeps those with a non-zero nameRes whose recorded
    // progress reaches the goal; those nameRes values are then set as image resources.
    for(Achiev achievement : Achiev.values()) {
      if(achievement.nameRes != 0) {
        final AchievRecord record = statsRepo.getRecord(achievement);
        if(record != null && record.progress >= achievement.goal) {
          values.add(Integer.valueOf(achievement.nameRes));
          if(values.size() >= maxViews) break;
        }
      }
    }
    int gc = -1, n = 0, ct = 0;
    ViewGroup ov = null;
    for(int v : values) {
      final int child;
      // Portrait fills each group in turn and moves on when n reaches its child count, stopping
      // after the last group. Landscape alternates: n % groups picks the group and n / groups the
      // child, so with two groups n = 3 goes to group 1, child 1, and it stops at the first child
      // index a group lacks.
      if(narrowLayout) {
        if(n >= ct) {
          gc++;
          if(gc >= achievGroups.length) break;
          ov = achievGroups[gc];
          ct = ov.getChildCount();
          n = 0;
        }
        child = n;
      } else {
        child = n / achievGroups.length;
        ov = achievGroups[n % achievGroups.length];
        if(child >= ov.getChildCount()) break;
      }
      final ImageView v0 = (ImageView)ov.getChildAt(child);
      v0.setImageResource(v);
      n++;
    }
  }

  @Override
  public final void onActivityResult(int requestedState, int stateResult, Intent data) {
    // 901 is the request code handleMenuAction uses to open the validator page. On return the
    // splash is shown again and the check reruns with licenseChecked false, so updateLicenseStatus
    // handles the result as a first one.
    if(requestedState == 901) {
      findViewById(R.id.splash).setVisibility(View.VISIBLE);
      findViewById(R.id.mmenu_page).setVisibility(View.INVISIBLE);
      licenseChecked = false;
      validator.check();
    }
  }

  @Override
  public final boolean onKeyDown(int key, KeyEvent evt) {
    switch(key) {
    case KeyEvent.KEYCODE_BACK:
    {
      final long etime = evt.getEventTime();
      // A back press less than 500 ms after the last resume falls through to the checks below and
      // is not consumed, so a press carried over from the screen just closed doesn't also close
      // the menu.
      if(etime != 0L && etime - lastBackPress < 500) break;
      if(this.animThread != null) {
        this.animThread.interrupt();
        this.animThread = null;
      }
      finish();
      return true;
    }
    case KeyEvent.KEYCODE_E:
    case KeyEvent.KEYCODE_X:
    {
      app.dismissStartingToast(this, R.string.msgStrtExtra);
      final Intent intent = new Intent(this, ExtraActivity.class);
      startActivity(intent);
      return true;
    }
    }
    // Finds the menu item whose shortcut number equals the digit. The key is consumed and recorded
    // even when the item is disabled, but pressedButton is set only for an enabled item, so
    // onKeyUp acts only then.
    if(key >= KeyEvent.KEYCODE_0 && key <= KeyEvent.KEYCODE_9) {
      final int cnum = key - KeyEvent.KEYCODE_0;
      int pressed = 0;
      for(int bid : MenuUtils.copyIds(7)) {
        if(cnum == MenuUtils.validateIndex(bid)) {
          pressed = bid;
          break;
        }
      }
      if(pressed != 0) {
        final View menuItemView = findViewById(MenuUtils.menuItemId(pressed));
        if(menuItemView.isEnabled()) {
          pressedButton = pressed;
          menuItemView.setPressed(true);
          if(menuItemView instanceof ViewGroup) {
            final View textView = menuItemView.findViewById(R.id.mmBtnTxt);
            if(textView != null) textView.requestFocus();
          }
        }
        pressedKey = key;
        return true;
      }
    }
    // Left steps back through the language list; right or L steps forward.
    if(key == KeyEvent.KEYCODE_DPAD_LEFT) {
      cycleLanguage(-1);
      return true;
    }
    if(key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_L) {
      cycleLanguage(1);
      return true;
    }
    return false;
  }

  /**
   * Starts a new animation thread only when none is alive. Before starting, the handler gets the
   * current actor and side theme views, and the three theme bitmaps are decoded only when
   * themeDirty is set, so a resume without a rebuild reuses the loaded images. start() comes last
   * so the thread sees the views already assigned.
   */
  public final void startThemeAnimation() {
    if(this.animThread == null || !this.animThread.isAlive()) {
      this.animThread = new Thread(backgroundTask);
      final MMenuActivity host = backgroundTask.activity;
      final ImageView actorImageView = (ImageView)host.findViewById(R.id.mmImg);
      final ImageHandler imageHandler = backgroundTask.handler;
      imageHandler.imageView = actorImageView;
      final ImageView leftBgView = (ImageView)host.findViewById(R.id.mmThemeLeft);
      final ImageView rightBgView = (ImageView)host.findViewById(R.id.mmThemeRight);
      imageHandler.imageViews[0] = leftBgView;
      imageHandler.imageViews[1] = rightBgView;
      if(host.themeDirty) {
        {
          final Bitmap mainBitmap = CardOdds.loadEncryptedBitmap(host, "mm_theme", Bitmap.Config.ARGB_8888);
          final Bitmap leftBitmap = CardOdds.loadEncryptedBitmap(host, "mm_theme_lft", Bitmap.Config.ARGB_8888);
          final Bitmap rightBitmap = CardOdds.loadEncryptedBitmap(host, "mm_theme_rgt", Bitmap.Config.ARGB_8888);
          final ImageView themeView = (ImageView)host.findViewById(R.id.mmTheme);
          themeView.setImageBitmap(mainBitmap);
          final ImageView tv0 = (ImageView)host.findViewById(R.id.mmThemeLeft);
          tv0.setImageDrawable(CompatHelper.createBitmapDrawable(host.resources, leftBitmap));
          final ImageView tv1 = (ImageView)host.findViewById(R.id.mmThemeRight);
          tv1.setImageDrawable(CompatHelper.createBitmapDrawable(host.resources, rightBitmap));
          host.themeDirty = false;
        }
      }
      this.animThread.start();
    }
  }

  /**
   * Runs at most one menu action until onResume re-enables the menu, and returns false when the
   * menu is disabled or the item is unknown. The switch works on the zero-based form of the item.
   */
  public final boolean handleMenuAction(final int selected) {
    if(!menuEnabled) return false;
    final Intent intent;
    if(selected != 6) {
      MenuUtils.equalsChecked(licenseType, 1);
    }
    menuEnabled = false;
    switch(MenuUtils.toZeroBased(selected)) {
    case 0:
      app.dismissStartingToast(this, R.string.msgStrtNewGame);
      intent = new Intent(this, NewRubberActivity.class).putExtra("com.calnozo.kingsolo.common.LcsType", MenuUtils.toZeroBased(licenseType));
      startActivity(intent);
      return true;
    case 1:
    {
      // One save opens it directly, either RestoreNetActivity for a net game or GameActivity, with
      // its file name; several open RestoreActivity with the whole array; none starts nothing.
      // Every launched intent carries the zero-based license type.
      if(savedGames != null) {
        final int ns = savedGames.size();
        int sendSection = 0;
        if(ns == 1) {
          SaveSummary summary = (SaveSummary)savedGames.get(0);
          sendSection = R.string.msgStrtResume;
          if(summary.netGame) {
            sendSection = R.string.msgStrtResumeNet;
            intent = new Intent(this, RestoreNetActivity.class);
          } else {
            intent = new Intent(this, GameActivity.class);
          }
          intent.putExtra("com.calnozo.kingsolo.common.FileName", summary.fileName);
        } else if(ns > 1) {
          final SaveSummary[] sumarr = (SaveSummary[])savedGames.toArray(new SaveSummary[0]);
          intent = new Intent(this, RestoreActivity.class).putExtra("com.calnozo.kingsolo.SavedGames", sumarr);
          sendSection = R.string.msgStrtSaved;
        } else {
          intent = null;
          sendSection = 0;
        }
        if(intent != null) {
          intent.putExtra("com.calnozo.kingsolo.common.LcsType", MenuUtils.toZeroBased(licenseType));
          app.dismissStartingToast(this, sendSection);
          startActivity(intent);
        }
      }
      return true;
    }
    case 2:
    {
      final PlayerConfig user = PlayerConfig.load(this);
      intent = store.buildLaunchIntent(user, 0, MenuUtils.toZeroBased(licenseType));
      // No intent means the net game can't start here, so the menu is enabled again and the
      // upgrade dialog is shown instead of a new screen.
      if(intent == null) {
        menuEnabled = true;
        store.showNetUpgradeDialog(this, resources);
      } else {
        // The starting toast is disabled and its pending flag cleared before a DeferredUiAction is
        // posted with the net message, in place of dismissStartingToast.
        final StartingToast st = app.startingToast;
        st.setEnabled(false);
        st.pending = false;
        final DeferredUiAction toastShowTask = new DeferredUiAction(st, this, R.string.msgStrtNet, 1);
        runOnUiThread(toastShowTask);
        startActivity(intent);
      }
      return true;
    }
    case 3:
      app.dismissStartingToast(this, R.string.msgStrtStng);
      intent = new Intent(this, SettingsActivity.class);
      // Only license type 1 lets the Settings screen save games.
      final boolean canSave = (licenseType == 1);
      intent.putExtra("com.calnozo.kingsolo.CanSaveGame", canSave);
      startActivity(intent);
      return true;
    case 4:
      app.dismissStartingToast(this, R.string.msgStrtStats);
      startActivity(new Intent(this, StatsActivity.class));
      return true;
    case 5:
      app.dismissStartingToast(this, R.string.msgStrtInfo);
      startActivity(new Intent(this, InfoActivity.class));
      return true;
    case 6:
    {
      // Open the validator's store page, its result arrives in onActivityResult()
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.calnozo.kingsolo.validator"));
      final Activity host = validator.activity;
      // The store page opens only if some app can handle the intent. Otherwise the menu is enabled
      // again, because no new screen will resume it.
      if(CompatHelper.completeIntent(host, intent)) host.startActivityForResult(intent, 901);
      else menuEnabled = true;
      return true;
    }
    default:
      return false;
    }
  }

  @Override
  public final void onDestroy() {
    // The animation thread is stopped first so it no longer touches views of a screen that is
    // going away.
    if(this.animThread != null) {
      this.animThread.interrupt();
      this.animThread = null;
    }
    if(app.musicPlayer != null) {
      // mainMenu is cleared before release so the player holds no reference to this activity, and
      // the application field is nulled so a later onCreate builds a new player.
      app.musicPlayer.mainMenu = null;
      app.musicPlayer.release();
      app.musicPlayer = null;
    }
    unregisterReceiver(receiver);
    super.onDestroy();
    // Terminate the whole process once the main menu goes away
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  @Override
  public final void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    // The application keeps settings, achievements and the music player, so these are created here
    // only when missing and survive a recreated menu.
    app = (KingSolo)getApplication();
    resources = getResources();
    app.locale = DeviceCompat.getResourcesLocale(resources);
    store = app.netLauncher = new NetLauncher(app);
    DeviceCompat.adjustDensity(getResources());
    Configuration config = resources.getConfiguration();
    nightMode = DeviceCompat.hasHardKeyboard(config);
    narrowLayout = DeviceCompat.isPortrait(resources);
    scale = resources.getDisplayMetrics().scaledDensity;
    final DisplayMetrics dm = resources.getDisplayMetrics();
    final float wth = dm.widthPixels, hgt = dm.heightPixels;
    // The screen counts as wide when the long side divided by the short side is over 1.535:
    // 1280x720 gives 1.78, wide, and 800x600 gives 1.33, not wide.
    wideScreen = ((wth >= hgt ? wth/hgt : hgt/wth) > 1.535);
    settings = app.settings;
    // With a 200 px button, 20 px of both-side padding and 20 px text padding, textWidthDisabled
    // starts at 180, textWidth becomes 0.75 × 160 = 120, and textWidthDisabled ends at 144.
    int width = resources.getDimensionPixelSize(R.dimen.mmBtnWidth);
    textWidthDisabled = width - resources.getDimensionPixelSize(R.dimen.mmPadBoth);
    buttonPadding = resources.getDimensionPixelOffset(R.dimen.mmBtnTxtPad);
    textWidth = 0.75f * (textWidthDisabled - buttonPadding);
    textWidthDisabled *= 0.8f;
    if(settings == null) app.settings = settings = Settings.load(app);
    statsRepo = app.achievements;
    if(statsRepo == null) app.achievements = statsRepo = new AchievManager(app, settings);
    audioPlayer = app.musicPlayer;
    if(audioPlayer == null) {
      app.musicPlayer = audioPlayer = new MusicController(app, statsRepo, (String)settings.musicFolder.value, settings.musicShuffle.getBooleanValue(), settings.musicVolume.getIntValue()/100f);
    }
    // The player is pointed at this activity; onDestroy clears the link again.
    audioPlayer.mainMenu = this;
    setContentView(R.layout.mm_frme);
    backgroundTask = new ColorCycler(this);
    // The first state shows the splash with a freshly built version text; no focus is stored.
    Bundle defaultState = new Bundle();
    defaultState.putString(EXTRA_VERSION, buildVersionText());
    defaultState.putBoolean(EXTRA_PAGE_VISIBLE, false);

    final IntentFilter filter = new IntentFilter();
    filter.addAction("com.calnozo.kingsolo.action.LIST_MODIFIED");
    filter.addAction("com.calnozo.kingsolo.action.STNGS_MODIFIED");
    filter.addAction("com.calnozo.kingsolo.action.ACHV_MODIFIED");
    filter.addAction("com.calnozo.kingsolo.net.NOKSNLIGHT");
    // The receiver hears save list, settings and achievement changes plus one net action, and is
    // restricted to senders holding the app's ACCESS permission.
    DeviceCompat.registerReceiverExported(this, receiver, filter, "com.calnozo.kingsolo.ACCESS");

    // Shows the splash with the logo, the version text, the footer and the listeners.
    restoreState(defaultState);
    if(licenseChecked && !isMenuPageVisible()) {
      MiscTask task = new MiscTask(14, this);
      runOnUiThread(task);
    }
  }

  @Override
  public final void onResume() {
    super.onResume();
    DeviceCompat.adjustDensity(resources);
    final ButtonStyle btnStyle = new ButtonStyle(resources, settings);
    // The list of saves is read again only after the license check, with storage allowed only for
    // license type 1.
    if(needsMenuRefresh) {
      if(licenseChecked) savedGames = SaveManager.listSaves(this, licenseType == 1);
      updateMenuButtons(btnStyle);
      needsMenuRefresh = false;
    }
    // After settings change, the background and buttons are restyled and the music volume, folder
    // and shuffle are reapplied; music resumes when the music set index is 3.
    if(needsReload) {
      app.applyBackground(this, R.id.mmenu_page, false);
      styleButtons(btnStyle);
      if(audioPlayer != null) {
        audioPlayer.setVolume(settings.musicVolume.getIntValue()/100f);
        audioPlayer.setSource((String)settings.musicFolder.value, settings.musicShuffle.getBooleanValue(), false);
        if(settings.musicSetIndex() == 3) audioPlayer.resume();
      }
      needsReload = false;
    }
    findViewById(R.id.mmImg).setEnabled(true);
    // Every item is enabled again except item 2 when there are no saves. The icon is made fully
    // opaque through setImageAlpha, or through setAlpha with 1.0 when that method is missing.
    for(int bid : MenuUtils.copyIds(7)) {
      final View ti = findViewById(MenuUtils.menuItemId(bid));
      if(bid != 2 || (savedGames != null && !savedGames.isEmpty())) {
        ti.setEnabled(true);
        if(ti instanceof ViewGroup) {
          final View v = ti.findViewById(R.id.mmBtnImg);
          try {
            final Method setAlphaAPI11 = ImageView.class.getMethod("setImageAlpha", int.class);
            setAlphaAPI11.invoke(v, 255);
          } catch(Exception e) {
            try {
              final Method setAlphaAPI1 = ImageView.class.getMethod("setAlpha", float.class);
              setAlphaAPI1.invoke(v, 255/255f);
            } catch(Exception e1) {}
          }
          final View t = ti.findViewById(R.id.mmBtnTxt);
          t.setEnabled(true);
        }
      }
    }
    menuEnabled = true;
    findViewById(R.id.root).invalidate();
    // Starts the 500 ms window in which onKeyDown ignores back presses.
    lastBackPress = SystemClock.uptimeMillis();
    if(audioPlayer != null && settings.musicSetIndex() == 3) audioPlayer.resume();
    startThemeAnimation();
  }

  @Override
  public final boolean onKeyUp(int key, KeyEvent event) {
    // Completes a digit-key press: the item loses its pressed look, its action runs, and both
    // fields go back to 0 so the next release does nothing.
    if(key == pressedKey && pressedButton != 0) {
      final View menuItemView = findViewById(MenuUtils.menuItemId(pressedButton));
      menuItemView.setPressed(false);
      handleMenuAction(pressedButton);
      pressedKey = 0;
      pressedButton = 0;
      return true;
    }
    return false;
  }

  /**
   * Sets each menu item from the license and save state. Item 7 is INVISIBLE when not licensed.
   * Item 2 is disabled with its "none" text when there are no saves, takes its single-save text
   * for one save and the normal title for more.
   */
  public final void updateMenuButtons(ButtonStyle btnStyle) {
    final int[] menuIds;
    final ViewGroup optionsMenu = (ViewGroup)findViewById(R.id.list);
    final View actor = optionsMenu.findViewById(R.id.mmImg);
    actor.setOnTouchListener(touchListener);
    menuIds = MenuUtils.copyIds(7);
    for(int id : menuIds) {
      final int buttonTextId = MenuUtils.titleResId(id);
      final ViewGroup itemView = (ViewGroup)optionsMenu.findViewById(MenuUtils.menuItemId(id));
      if(!licensed && id == 7) {
        itemView.setVisibility(View.INVISIBLE);
      } else {
        itemView.setVisibility(View.VISIBLE);
        final TextView textView = (TextView)itemView.findViewById(R.id.mmBtnTxt);
        boolean enableButton = true;
        int textId;
        if(id == 2) {
          if(savedGames == null || savedGames.isEmpty()) {
            textId = R.string.mmSavedN;
            enableButton = false;
          } else if(savedGames.size() > 1) {
            textId = buttonTextId;
          } else {
            textId = R.string.mmSavedS;
          }
          itemView.setEnabled(enableButton);
          textView.setEnabled(enableButton);
          itemView.setFocusable(enableButton);
        } else {
          textId = buttonTextId;
        }
        // The digit shortcut is drawn only when nightMode is set and the item is enabled (-1 means
        // none), and enabled items get the larger textWidth.
        btnStyle.fitTextLabel(textView, textId, (nightMode && enableButton ? MenuUtils.validateIndex(id) : -1), (enableButton ? textWidth : textWidthDisabled));
        final ImageView imageView = (ImageView)itemView.findViewById(R.id.mmBtnImg);
        textView.setFocusable(enableButton);
        // Enabled items get their icon, click, long-click and key listeners, with the text padded
        // after the icon. Disabled items hide the icon and move the text in by the horizontal
        // margin instead.
        if(enableButton) {
          imageView.setVisibility(View.VISIBLE);
          itemView.setOnClickListener(buttonClickListener);
          itemView.setOnLongClickListener(itemLongClickListener);
          textView.setOnKeyListener(keyListener);
          final int iconId;
          switch(id) {
          case 1: iconId = R.drawable.mmbtn_cards; break;
          case 2: iconId = R.drawable.mmbtn_restore; break;
          case 3: iconId = R.drawable.mmbtn_pkdx; break;
          case 4: iconId = R.drawable.mmbtn_tools; break;
          case 5: iconId = R.drawable.mmbtn_trophy; break;
          case 6: iconId = R.drawable.mmbtn_book; break;
          case 7: iconId = R.drawable.mmbtn_key; break;
          default: throw null;
          }
          if(iconId > 0) imageView.setImageResource(iconId);
          textView.setPadding(buttonPadding, 0, 0, 0);
          ((ViewGroup.MarginLayoutParams)textView.getLayoutParams()).leftMargin = 0;
        } else {
          imageView.setVisibility(View.GONE);
          textView.setPadding(0, 0, 0, 0);
          ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)textView.getLayoutParams();
          int horizontalMargin = resources.getDimensionPixelOffset(R.dimen.mmBtnMarHor);
          params.leftMargin = horizontalMargin;
        }
      }
    }
  }

  /**
   * Handles a license result. paidUntil 0 is an unpaid result and is ignored once a result has
   * been handled; type 547 counts as type 2, and any other type gives type 1, licensed only if the
   * validator page can be opened. A non-zero paidUntil always gives type 2 with the broadcast
   * text, or a text built from the paid-until date.
   */
  public final void updateLicenseStatus(final String msgBroadcast, final int aType, final long paidUntil) {
    final TextView licenseView = (TextView)findViewById(R.id.lictype);
    licensed = false;
    if(paidUntil == 0L) {
      if(licenseChecked) return;
      if(aType == 547) {
        licenseType = 2;
      } else {
        licenseType = 1;
        final String valuri = "http://play.google.com/store/apps/details?id=com.calnozo.kingsolo.validator";
        final Intent vain = new Intent(Intent.ACTION_VIEW, Uri.parse(valuri));
        licensed = CompatHelper.completeIntent(this, vain);
      }
      int messageId = 0;
      switch(aType) {
      case 547: messageId = R.string.releaseName; break;
      case 561: messageId = R.string.licNotlic; break;
      case 1555: messageId = R.string.licPersError; break;
      case 291: messageId = R.string.licNetError; break;
      case 1811: messageId = R.string.licValidError; break;
      case 546: messageId = R.string.licFree; break;
      // An unknown type is shown with its number in the error text, and licenseTextId stays 0 so
      // restoreState keeps this formatted text after a language switch.
      default: messageId = 0;
        licenseText = resources.getString(R.string.licAppTypeError, aType); break;
      }
      if(messageId != 0x0) licenseText = resources.getString(messageId);
      licenseTextId = messageId;
    } else {
      // Application has been licensed
      licenseText = msgBroadcast;
      licenseTextId = 0;
      if(CompatHelper.isNullOrEmpty(msgBroadcast)) {
        final Locale locale = DeviceCompat.getResourcesLocale(getResources());
        licenseText = resources.getString(R.string.licLicensed, CompatHelper.formatMediumDate(locale, paidUntil));
      }
      licenseView.setTextColor(CompatHelper.resolveColor(resources, R.color.mmLicnsd));
      licenseType = 2;
    }
    licenseView.setText(licenseText);
    // Only the first result lists the saves, allowing storage unless the type is 2, and posts task
    // 14 if the splash is still shown.
    if(!licenseChecked) {
      licenseChecked = true;
      final boolean canStore = licenseType != 2;
      savedGames = SaveManager.listSaves(this, canStore);
      if(licenseChecked && !isMenuPageVisible()) {
        final MiscTask task = new MiscTask(14, this);
        runOnUiThread(task);
      }
    }
  }

  @Override
  public final void onStart() {
    super.onStart();
    if(started) return;
    started = true;
    validator = new LicenseChecker(this);
    // Start the license check
    validator.check();
  }

  @Override
  public final void onPause() {
    // The thread is interrupted on every pause, and onResume starts a new one.
    if(animThread != null) {
      animThread.interrupt();
      animThread = null;
    }
    // Music is released when the activity is finishing and only paused otherwise, so onResume can
    // resume it.
    if(audioPlayer != null) {
      if(isFinishing()) audioPlayer.release();
      else audioPlayer.pause();
    }
    super.onPause();
  }
}
