/*
 * Shows the statistics screen: summary values, achievements, saved scores per skill and a Play
 * Games panel, each in a panel picked by a row of radio-button tabs. onCreate loads settings,
 * statistics, intent extras and adapters, then renderStats fills every panel.
 * onConfigurationChanged calls renderStats again when the screen switches between portrait
 * (compact, one summary tab fewer) and landscape. Tab indexes are saved in the full five-tab
 * numbering, so compact indexes above 0 are shifted by one on the way in and out. One worker
 * thread field is shared by score submission, achievement sync and leaderboard loading;
 * startLoading does nothing while it is set, and onDestroy interrupts it.
 */
package com.calnozo.kingsolo.score;

import app.anim.AchievementSync;
import app.anim.DialogCancelHandler;
import app.anim.MusicController;
import app.anim.PlayerInfoLoader;
import app.anim.SoundManager;
import app.anim.PeriodResult;

import app.compat.CompatHelper;
import app.compat.DeviceCompat;

import app.game.settings.Settings;
import app.game.toast.StyledToast;
import app.game.util.MenuUtils;

import app.radiogroup.OptionSelectListener;

import app.scoring.AchievAdapter;
import app.scoring.AchievManager;
import app.scoring.AchievRecord;
import app.scoring.Achiev;
import app.scoring.BackgroundWorker;
import app.scoring.DelayedActionRunnable;
import app.scoring.LeaderboardLoader;
import app.scoring.ListItemClickListener;
import app.scoring.ListItemLongClickListener;
import app.scoring.Outcome;
import app.scoring.ScoreEntry;
import app.scoring.ScoreListAdapter;
import app.scoring.ScoreSubmitThread;
import app.scoring.ScoreTable;
import app.scoring.SignInCallback;
import app.scoring.SpinnerSelectionListener;
import app.scoring.StatKind;
import app.scoring.Statistics;
import app.scoring.StatsMenuClickListener;
import app.scoring.ViewLongClickListener;

import ai.CardOdds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.Task;
import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StatsActivity extends Activity
{

/**
 * Button and panel id pairs for the portrait layout, which has no second summary tab; index 0
 * matches the full table, while indexes 1 to 3 match full indexes 2 to 4.
 */
public static final int[][] compactTabRows =
{
    {R.id.ststbSmry1, R.id.stsSmry1},
    {R.id.ststbAchv, R.id.stsAchv},
    {R.id.ststbScrs, R.id.stsScrs},
    {R.id.ststbGms, R.id.stsGms}
};

/**
 * Full tab list as {radio button id, panel id} pairs; these indexes are the ones onKeyDown stores
 * in settings.limitTime.
 */
public static final int[][] tabRows =
{
    {R.id.ststbSmry1, R.id.stsSmry1},
    {R.id.ststbSmry2, R.id.stsSmry2},
    {R.id.ststbAchv, R.id.stsAchv},
    {R.id.ststbScrs, R.id.stsScrs},
    {R.id.ststbGms, R.id.stsGms}
};

/**
 * Used with the full numbering: tabRowCount - 2 is the Scores tab and tabRowCount - 1 the Games
 * tab.
 */
public static final int tabRowCount = tabRows.length;

/**
 * Panels whose R.id.sklv spinner setSpinnersEnabled toggles; a panel missing from the current
 * layout is skipped.
 */
public static final int[] spinnerRowIds = {R.id.stsScrs, R.id.stsGms};

/**
 * Parallel to periodScoreIds, periodTitles and periodResults: index i of each array describes the
 * same leaderboard period.
 */
public static final int[] periodValues = {2, 1};
public static final int pversLength = periodValues.length;
public static final int[] periodScoreIds = {R.id.gmsScrAllTime, R.id.gmsScrWeek};
public static final int[] periodTitles = {R.string.gmsTtlUniv, R.string.gmsTtlWeek};

/**
 * Buttons of the signed-in Games panel; bindClickListeners also gives gmsAchv and gmsScrs a
 * long-click handler.
 */
public static final int[] gamesActionIds = {R.id.gmsAchv, R.id.gmsScrs, R.id.gmsSynch};
public static final int[] signInIds = {R.id.gmsLogin};

public KingSolo app;
public Settings settings;
public Statistics helper;
public MusicController musicPlayer;
public Resources resources;
public SoundManager soundPlayer = null;
/**
 * The one background thread for score submission, achievement sync or leaderboard loading;
 * startSync and startLoading assign it, and a non-null value blocks startLoading.
 */
public Thread worker = null;
/**
 * Either compactTabRows or tabRows, chosen in renderStats from isCompact; tabCount holds its
 * length.
 */
public int currentTabs[][];
public int tabCount;
/**
 * Read in onKeyDown and onConfigurationChanged as an index into currentTabs in the current
 * orientation's numbering; -1 means no tab has been recorded.
 */
public int selectedRow;
public int brightColor;
public ViewGroup rows;

public Outcome rubberOutcome;
/**
 * Place of the last game in the score table, taken from the intent, or -1; it becomes the score
 * adapter's selectedPosition.
 */
public int scorePlace = -1;
public int skillValue = -1;
/**
 * selectedScore is reset to -1 by renderStats, activeIndex is the skill reloadActiveScores and
 * startSync work on, and pendingScore is the skill onKeyDown saves to settings.limitLives; -1
 * means none.
 */
public int selectedScore = -1, activeIndex = -1, pendingScore = -1;
/**
 * Maps built by buildSkillOptions, each with key V for the skill number and D for its display
 * text; empty when no scores file exists.
 */
public ArrayList skillOptions;
public ScoreListAdapter scoreAdapter = null;
public AchievManager achievementStore;
public AchievAdapter achievementAdapter = null;
public AchievementSync signInState;
/**
 * isCompact is true in portrait; needsSync and signedIn pick the worker in startSync and the sync
 * button image; showHint decides whether onResume shows the Play Games hint dialog.
 */
public boolean isCompact, needsSync, signedIn, showHint;

public final ListItemClickListener itemClickListener = new ListItemClickListener();
public final ListItemLongClickListener itemLongClickListener = new ListItemLongClickListener();
public final StatsMenuClickListener gamesClickListener = new StatsMenuClickListener(this, 0);
public final StatsMenuClickListener buttonClickListener = new StatsMenuClickListener(this, 1);
public final ViewLongClickListener longClickListener = new ViewLongClickListener(this, 0);
public final SpinnerSelectionListener spinnerListener = new SpinnerSelectionListener(this, 0);
public final DelayedActionRunnable primaryListener = new DelayedActionRunnable(this, 1);
public final DelayedActionRunnable secondaryListener = new DelayedActionRunnable(this, 2);
public final OptionSelectListener tabCheckListener = new OptionSelectListener(this, 1);
public final SignInCallback activityListener = new SignInCallback(this);
public final SignInCallback dialogListener = new SignInCallback(this);
/**
 * One entry per period; Long.MIN_VALUE in any field means no value, which the fill methods show as
 * the unavailable text.
 */
public PeriodResult periodResults[];
/**
 * Skill index whose sum is held in topScoreTotal; starting at -1 makes the first loadTopScoreTotal
 * call read the table.
 */
public int cachedIndex = -1;
public long topScoreTotal;
/**
 * True only while onConfigurationChanged calls renderStats, so reloadActiveScores passes animate
 * false during a rebuild.
 */
public boolean isRebuilding = false;
/**
 * Stays set once onResume creates it, which keeps the hint from appearing again on later resumes
 * of the same instance.
 */
public AlertDialog gamesHintDialog = null;

/////////////////////////////////////////////////////////////////////////////

@Override
public final void attachBaseContext(Context context)
{
    // The application object supplies the chosen locale, so every resource lookup of this activity
    // uses that language instead of the device's.
    KingSolo root = (KingSolo) context.getApplicationContext();
    super.attachBaseContext(DeviceCompat.wrapLocale(context, root.locale));
}

/////////////////////////////////////////////////////////////////////////////

public final void setupTabs(final int tabIndex, final boolean isEmpty)
{
    // Hides tab buttons past the available count and hides every panel; checking a button at the
    // end hands the choice to tabCheckListener.
    Resources res = resources;

    // Missing tabs are always the last ones, so a count is enough: in landscape with no scores, 5
    // - 2 gives 3 and only the two summary tabs and the achievements tab stay.
    int tcount = tabCount;
    if (isEmpty)
        tcount -= 2;  // no Scores or Games tabs
    else if (signInState == null)
        tcount -= 1;  // no Games Tab

    RadioGroup tabGroup = (RadioGroup) findViewById(R.id.tabs);

    // ensure that the selected tab is available
    int selectedTab = Math.min(tabIndex, (tcount - 1));

    // The same 75% board-colour tint renderStats stores in the field; here it only colours the tab
    // dot drawables.
    int brightColor = CompatHelper.scaleBrightness(settings.boardColour(), 0.75f);

    int i = 0;
    for (int[] curTab : currentTabs)
    {
        int btnId = curTab[0];
        int tabId = curTab[1];

        RadioButton btn = (RadioButton) tabGroup.findViewById(btnId);
        // INVISIBLE rather than GONE keeps the hidden buttons' space in the row.
        if (i >= tcount)
        {
            btn.setVisibility(View.INVISIBLE);
        }
        else
        {
            CompatHelper.setCheckedDrawables(res, btn, R.drawable.tab_dot_light, R.drawable.tab_dot_dark, brightColor);
        }

        ViewGroup panel = (ViewGroup) findViewById(tabId);
        panel.setVisibility(View.INVISIBLE);

        // let the first focusable view of the panel move up to its tab button
        View child = panel;
        // Walks down first children until it reaches a focusable view or a non-group; an empty
        // group yields null and ends the loop, which is why the null check follows.
        do
        {
            child = ((ViewGroup) child).getChildAt(0);
        }
        while (child instanceof ViewGroup && !child.isFocusable());
        if (child != null)
            child.setNextFocusUpId(btnId);

        i++;
    }

    selectedRow = -1;  // ensure that detach/attach listener is called
    tabGroup.setOnCheckedChangeListener(tabCheckListener);
    // Example: tabIndex 4 with tcount 3 selects index 2, so a saved Games tab falls back to the
    // last tab still shown.
    tabGroup.check(currentTabs[selectedTab][0]);
}

/////////////////////////////////////////////////////////////////////////////

public final void updateStatValues()
{
    // Each StatKind names its row view, its label text and whether it is a derived value shown
    // with a sign and colour.
    StatKind kinds[] = StatKind.values();
    for (StatKind kind : kinds)
    {
        ViewGroup gray = (ViewGroup) findViewById(kind.viewId);
        ((TextView) gray.findViewById(R.id.label)).setText(kind.labelRes);

        int value = helper.get(kind);
        // The Balance value also serves as progress for the Genius achievement, so opening this
        // screen can unlock it.
        if (kind == StatKind.Balance)
        {
            AchievManager store = achievementStore;
            Achiev genius = Achiev.Genius;
            int level = store.applyProgress(store.getOrCreateRecord(genius), genius, value);
            // The && order matters: save runs only when applyProgress reports a level above 0, and
            // the toast needs that save to succeed, a level of at least 3 and the achievement
            // message setting on.
            if (level > 0 && store.save() && level >= 3 && store.settings.achvMsg.getBooleanValue())
            {
                StringBuilder builder = store.buildUnlockMessage(genius);
                StyledToast.showText(store.context, builder, 1);
            }
        }

        String text = String.valueOf(value);
        TextView colored = (TextView) gray.findViewById(R.id.value);
        // Derived values get an explicit sign: 5 shows as +5 in the award colour, -3 keeps the
        // minus from String.valueOf in the penalty colour, and 0 keeps the layout's colour.
        if (kind.derived)
        {
            if (value > 0)
            {
                text = ("+" + value);
                colored.setTextColor(CompatHelper.resolveColor(resources, R.color.pickAward));
            }
            else if (value < 0)
            {
                colored.setTextColor(CompatHelper.resolveColor(resources, R.color.pickPenlty));
            }
        }
        colored.setText(text);
    }
}

//---------------------------------------------------------------------------

public final void styleHeader(ViewGroup parent, int id, int textId)
{
    // A header missing from the given parent is skipped, so callers can style columns a layout
    // lacks.
    TextView hdr = (TextView) parent.findViewById(id);
    if (hdr == null)
        return;

    hdr.setTextColor(CompatHelper.resolveColor(resources, R.color.rstrHdr));
    hdr.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_small));
    hdr.setTextScaleX(CompatHelper.getFloatValue(resources, R.fraction.stsHdr));
    hdr.setTypeface(Typeface.DEFAULT_BOLD);
    hdr.setShadowLayer(6.0f, 2.0f, 2.0f, Color.DKGRAY);

    hdr.setText(textId);
}

/////////////////////////////////////////////////////////////////////////////

public final void bindClickListeners(ViewGroup parent, int[] ids)
{
    View btn;
    for (int id : ids)
    {
        btn = parent.findViewById(id);
        // All buttons share buttonClickListener; only gmsScrs and gmsAchv also respond to long
        // clicks.
        btn.setOnClickListener(buttonClickListener);
        if (id == R.id.gmsScrs || id == R.id.gmsAchv)
            btn.setOnLongClickListener(longClickListener);
    }
}

/////////////////////////////////////////////////////////////////////////////

public final void showAchievements()
{
    ViewGroup parent = (ViewGroup) findViewById(R.id.stsAchv);
    View emptyMsg = (TextView) parent.findViewById(R.id.message);
    ViewGroup wrapper = (ViewGroup) parent.findViewById(R.id.descr);

    // list the achievements that have a record first, then the visible ones without
    AchievManager store = achievementStore;
    Achiev[] all = Achiev.values();
    int length = all.length;
    ArrayList<Achiev> achievements = new ArrayList<>(length);
    ArrayList<Achiev> remaining = new ArrayList<>(length);
    for (Achiev ach : all)
    {
        // Achievements with nameRes 0 are never listed.
        if (ach.nameRes != 0)
        {
            AchievRecord record = store.getRecord(ach);
            // Enum order is kept within each group: achievements with progress first, then
            // unstarted non-secret ones; a secret achievement without progress is left out.
            if (record != null && record.progress > 0)
                achievements.add(ach);
            else if (!ach.isSecret())
                remaining.add(ach);
        }
    }
    achievements.addAll(remaining);

    // With nothing to list, the empty message replaces the header and list.
    if (achievements.isEmpty())
    {
        emptyMsg.setVisibility(View.VISIBLE);
        wrapper.setVisibility(View.GONE);
    }
    else
    {
        emptyMsg.setVisibility(View.GONE);
        wrapper.setVisibility(View.VISIBLE);

        ViewGroup hdrs = (ViewGroup) wrapper.findViewById(R.id.lsthdr);
        styleHeader(hdrs, R.id.label, R.string.stsNo);  // #
        styleHeader(hdrs, R.id.value, R.string.stsName);
        styleHeader(hdrs, R.id.dtls, R.string.stsAchDtls);

        AchievAdapter adapter = achievementAdapter;
        // The adapter is reused across renders; replacing its items and notifying refreshes a list
        // that is already attached.
        adapter.items = achievements;
        adapter.notifyDataSetChanged();

        ListView sview = (ListView) parent.findViewById(R.id.lsta);
        sview.setAdapter(achievementAdapter);
        sview.setOnItemClickListener(itemClickListener);
    }
}

//---------------------------------------------------------------------------

public final void showGamesState()
{
    ViewGroup stats = (ViewGroup) findViewById(R.id.stsGms);
    ViewGroup progress = (ViewGroup) stats.findViewById(R.id.gmsWait);
    ViewGroup signin = (ViewGroup) stats.findViewById(R.id.gmsData);
    ViewGroup signout = (ViewGroup) stats.findViewById(R.id.gmsDisc);
    View tabGroup = findViewById(R.id.tabs);

    // The state index comes from status after MenuUtils.toZeroBased. Values 0 and 3 both show
    // the signed-out panel, and any other value leaves the visibility unchanged.
    switch (MenuUtils.toZeroBased(signInState.status))
    {
        case 1:
        {
            // While connecting, the tab group is disabled and the progress panel replaces both
            // account panels.
            tabGroup.setEnabled(false);
            progress.setVisibility(View.VISIBLE);
            signin.setVisibility(View.INVISIBLE);
            signout.setVisibility(View.INVISIBLE);

            // set message text
            ((TextView) progress.findViewById(R.id.message)).setText(resources.getString(R.string.msgConnect));

            // focus on the layout view
            View child = progress;
            // The same first-focusable descent as in setupTabs, so moving up from the progress
            // panel reaches the Games tab button.
            do
            {
                child = ((ViewGroup) child).getChildAt(0);
            }
            while (child instanceof ViewGroup && !child.isFocusable());
            if (child != null)
                child.setNextFocusUpId(R.id.ststbGms);

            break;
        }

        case 2:
        {
            tabGroup.setEnabled(true);
            progress.setVisibility(View.INVISIBLE);
            signin.setVisibility(View.VISIBLE);
            signout.setVisibility(View.INVISIBLE);

            ViewGroup plrInfo = (ViewGroup) signin.findViewById(R.id.gmsPlr);
            TextView details = (TextView) plrInfo.findViewById(R.id.app_dtls);
            ImageView logo = (ImageView) plrInfo.findViewById(R.id.app_logo);

            // get account details from the player and bind buttons
            PlayersClient plrClient = PlayGames.getPlayersClient(signInState.activity);
            // The player request is asynchronous: PlayerInfoLoader gets the details and logo views
            // and fills them when the task completes, after this method has returned.
            Task<Player> plrInfoTask = plrClient.getCurrentPlayer();
            plrInfoTask.addOnCompleteListener(new PlayerInfoLoader(signInState, details, logo));

            bindClickListeners(signin, gamesActionIds);

            break;
        }

        case 0:
        case 3:
        {
            tabGroup.setEnabled(true);
            progress.setVisibility(View.INVISIBLE);
            signin.setVisibility(View.INVISIBLE);
            signout.setVisibility(View.VISIBLE);

            // Only the login button is bound in the signed-out panel.
            bindClickListeners(signout, signInIds);

            break;
        }
    }
}

/////////////////////////////////////////////////////////////////////////////

public final void renderStats(boolean animate, int selectedTab, int skillValue)
{
    // Every view is looked up again because onConfigurationChanged inflates a new layout before
    // calling this.
    rows = (ViewGroup) findViewById(R.id.rows);

    // The compact layout drops the second summary tab, so tabCount is 4 in portrait and 5 in
    // landscape.
    currentTabs = (isCompact ? compactTabRows : tabRows);
    tabCount = currentTabs.length;

    boolean isEmpty = skillOptions.isEmpty();

    app.applyBackground(this, R.id.root, false);

    brightColor = CompatHelper.scaleBrightness(settings.boardColour(), 0.75f);

    // The frame drawable is cast to GradientDrawable to give it a stroke in the same tinted board
    // colour used for the tab dots.
    Drawable d = CompatHelper.loadDrawable(resources, R.drawable.stn_frm_bkg);
    ((GradientDrawable) d).setStroke(resources.getDimensionPixelSize(R.dimen.stnFrmStkWidth), brightColor);

    View wrapper = findViewById(R.id.content);
    CompatHelper.setViewBackground(wrapper, d);

    selectedScore = -1;

        {
        updateStatValues();
        }

        {
        // Tabs are set up after the stat values and before the lists; selectedTab is already in
        // the current orientation's numbering.
        setupTabs(selectedTab, isEmpty);
        }

        // Score list, headers and spinners are set up only when at least one skill has a scores
        // file.
        if (!isEmpty)
        {
        View scores = (ViewGroup) findViewById(R.id.stsScrs);

        ViewGroup hdrs = (ViewGroup) scores.findViewById(R.id.lsthdr);
        styleHeader(hdrs, R.id.saved, R.string.stsTime);
        styleHeader(hdrs, R.id.dtls, R.string.stsTwks);
        styleHeader(hdrs, R.id.value, R.string.stsRslt);

        ListView sview = (ListView) scores.findViewById(R.id.list);

        sview.setAdapter(scoreAdapter);

        sview.setOnItemClickListener(itemClickListener);
        // Long clicks on scores are allowed only when no rubber outcome came with the intent.
        if (rubberOutcome == null)
            sview.setOnItemLongClickListener(itemLongClickListener);

            {
            // tabCount - 2 is the Scores tab row in either layout; the returned skill is the one
            // actually selected, which the Games spinner then reuses.
            skillValue = setupSkillSpinner((tabCount - 2), skillValue);
            }

            // The Games tab spinner is set up here only when status is 3 and the Games tab is the
            // one shown.
            if (signInState != null && signInState.status == 3)
            {
            if (selectedTab == (tabCount - 1))
                {
                setupSkillSpinner(selectedTab, skillValue);
                }
            }
        }

        {
        showAchievements();
        }

        // The Games panel is drawn only when sign-in state exists, matching setupTabs, which drops
        // the Games tab otherwise.
        if (signInState != null)
          {
          showGamesState();
          }

        View clear;
        TextView msg;

        clear = findViewById(R.id.clear);
        msg = (TextView) findViewById(R.id.message);

        // determine if a message or sound is to be loaded
        Outcome out = rubberOutcome;
        // messageId stays -1 without an outcome, which selects the Clear-button branch below.
        int messageId = -1;
        if (out != null)
        {
            messageId = out.messageRes;
        }

        // if message is to be shown, remove the "Clear" button and show
        // message in its place
        if (messageId != -1)
        {
            clear.setVisibility(View.GONE);
            // An outcome with hasSound also tints the last-result view in the board colour.
            if (out.hasSound)
                {
                View mres = findViewById(R.id.stsLastRes);
                mres.setBackgroundColor(brightColor);
                }

            msg.setText(messageId);
            msg.setTextColor(CompatHelper.resolveColor(resources, out.colorRes));
            msg.setVisibility(View.VISIBLE);

            // The outcome sound is loaded only on the render from onCreate; a rebuild after
            // rotation passes animate false, so the sound is not loaded again.
            if (animate)
            {
                // messageId is reused to hold the sound resource; 0 means the outcome has no
                // sound.
                messageId = out.soundRes;
                if (messageId != 0)
                {
                    float vol = settings.soundVolumeFraction();
                    // A zero volume skips creating the sound player, leaving soundPlayer null for
                    // onDestroy.
                    if (vol > 0.0f)
                    {
                        soundPlayer = CardOdds.createAnimator(this, vol);
                        soundPlayer.loadSounds(new int[]{messageId});
                    }
                }
            }
        }
        else
        {
        // In landscape the message area gets a fixed width from stnRslWidth.
        if (!isCompact)
            msg.getLayoutParams().width = resources.getDimensionPixelOffset(R.dimen.stnRslWidth);

        int games = helper.get(StatKind.Games);
        // Clearing statistics is offered only when at least one game is counted.
        if (games <= 0)
            {
            clear.setVisibility(View.GONE);
            }
        else
            {
            clear.setOnClickListener(gamesClickListener);
            }
        }
}

/////////////////////////////////////////////////////////////////////////////

@Override
public final void onConfigurationChanged(Configuration newConfig)
{
    // Converts the compact tab index to full numbering before the layout changes; for example
    // compact index 1 (Achievements) becomes full index 2.
    int selectedTab = selectedRow;
    if (isCompact && selectedTab > 0)
        selectedTab++;

    super.onConfigurationChanged(newConfig);

    boolean portrait = DeviceCompat.isPortraitConfig(newConfig);

    // Density and localized resources are refreshed on every change, even when the layout stays.
    DeviceCompat.adjustDensity(getResources());
    resources = DeviceCompat.createLocalizedResources(this, app.locale);

    // Only a switch between portrait and landscape rebuilds the screen; other changes keep the
    // current views.
    if (portrait != isCompact)
    {
        isCompact = portrait;
        int skillValue = -1;

        // re-inflate the entire view (new orientation or screen size)
        setContentView(R.layout.stats);

        if (!skillOptions.isEmpty())
        {
            // The skill to restore is selectedScore, or activeIndex when the Games tab (full index
            // 4 or more) is shown and status is 3.
            skillValue = selectedScore;
            if (selectedTab >= (tabRowCount - 1))
            {
                if (signInState != null && signInState.status == 3)
                    skillValue = activeIndex;
            }
        }

        // Back to the new orientation's numbering: full 2 becomes compact 1, and full 1, the
        // second summary tab, becomes compact 0.
        if (isCompact && selectedTab > 0)
        {
            selectedTab--;
        }

        // isRebuilding is raised around renderStats so a reloadActiveScores call during the
        // rebuild passes animate false.
        isRebuilding = true;
        renderStats(false, selectedTab, skillValue);
        isRebuilding = false;
    }
}

/////////////////////////////////////////////////////////////////////////////

@Override
public final void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);

    // initialize globals
    int dfltValue;

    int sdk = DeviceCompat.API_LEVEL;

    DeviceCompat.adjustDensity(getResources());


    app = (KingSolo) getApplication();
    resources = getResources();
    isCompact = DeviceCompat.isPortrait(resources);

    settings = app.settings;
    achievementStore = app.achievements;
    // Background music is kept only when musicSetIndex is 3; otherwise musicPlayer stays null and
    // onPause and onResume leave the music alone.
    musicPlayer = (settings.musicSetIndex() != 3 ? null : app.musicPlayer);

    // Sign-in state starts with status 1 and this activity as its owner; showGamesState maps that
    // status through MenuUtils.toZeroBased to the panel it shows.
    AchievementSync sync = new AchievementSync();
    sync.status = 1;
    sync.activity = this;
    signInState = sync;

    // check whether some Achievements still need to be synchronised
    needsSync = false;
    // The loop stops at the first achievement with a token whose record is missing, unlocked or
    // notified; if none matches, needsSync stays false.
    for (Achiev ach : Achiev.values())
    {
        if (ach.token != null)
        {
            AchievRecord getRcrd = (AchievRecord) achievementStore.records.get(ach.symbol);
            if (getRcrd == null || getRcrd.unlocked || getRcrd.notified)
            {
                needsSync = true;
                break;
            }
        }
    }

    // initialize the top scores for the periods being queried
    int count = pversLength;
    // Long.MIN_VALUE marks each field as unknown, so the Games panel shows the unavailable text
    // until a loader fills it.
    periodResults = new PeriodResult[count];
    for (int i = 0; i < count; i++)
    {
        PeriodResult tr = new PeriodResult();
        tr.topScore = Long.MIN_VALUE;
        tr.ownScore = Long.MIN_VALUE;
        tr.topScoreTime = Long.MIN_VALUE;
        tr.ownScoreTime = Long.MIN_VALUE;
        tr.ownRank = Long.MIN_VALUE;
        periodResults[i] = tr;
    }

    // Statistics must be loaded before renderStats, which reads them in updateStatValues and for
    // the Clear button.
    helper = new Statistics();
    helper.load(this);

    Intent callIntent = getIntent();
    // A non-null outcome changes the initial tab, turns off score long clicks and the spinners,
    // shows its message and makes any touch close the screen.
    rubberOutcome = (Outcome) CompatHelper.getSerializableExtra(callIntent, "com.calnozo.kingsolo.RubberOutcome", Outcome.class);
    scorePlace = callIntent.getIntExtra("com.calnozo.kingsolo.ScorePlace", -1);

    skillValue = callIntent.getIntExtra("com.calnozo.kingsolo.SkillValue", -1);
    dfltValue = skillValue;
    if (dfltValue < 0)
    {
        // fall back to the skill saved in the settings
        dfltValue = settings.limitLives.getIntValue();
    }
    // The two differ only when no skill came with the intent. In that case the passed place does
    // not belong to the shown table, so nothing is highlighted and no sync hint is shown for it.
    if (dfltValue != skillValue)
    {
        scorePlace = -1;
    }

    // skillOptions must exist before showHint, since the hint needs at least one skill with
    // scores, either a placed score or pending sync, and the gameStats setting on.
    skillOptions = buildSkillOptions();
    showHint = (signInState != null && !skillOptions.isEmpty() && (scorePlace >= 0 || needsSync) && settings.gameStats.getBooleanValue());

    ScoreListAdapter scores = new ScoreListAdapter();
    scores.total = 0L;
    scores.activity = this;
    scores.selectedPosition = scorePlace;
    scores.inflater = getLayoutInflater();
    Resources res = getResources();
    scores.selectedColor = CompatHelper.resolveColor(res, R.color.stsHilit);
    scores.accentColor = CompatHelper.resolveColor(res, R.color.rstrTtl);
    scores.normalColor = CompatHelper.resolveColor(res, R.color.mmTxt);
    scores.rankSuffix = res.getString(R.string.dot);
    scoreAdapter = scores;

    Locale locale = app.locale;
    AchievAdapter achievs = new AchievAdapter();
    achievs.items = null;
    achievs.activity = this;
    achievs.manager = achievementStore;
    achievs.inflater = getLayoutInflater();
    Resources achRes = getResources();
    achievs.resources = achRes;
    achievs.normalColor = CompatHelper.resolveColor(achRes, R.color.rstrTtl);
    achievs.goldColor = CompatHelper.resolveColor(achRes, R.color.achContra);
    achievs.grayColor = CompatHelper.resolveColor(achRes, R.color.achUnlock);
    achievs.locale = locale;
    achievementAdapter = achievs;

    // The adapters must exist before the layout is inflated, since renderStats attaches them to
    // the lists.
    setContentView(R.layout.stats);

    // choose the initial tab: the saved one, or the scores tab after a placed game
    int tabIndex = 0;
    // Without an outcome the last saved tab is reused; after a rubber with a place, full index 3
    // opens Scores; otherwise the first summary tab opens.
    if (rubberOutcome == null)
        tabIndex = settings.limitTime.getIntValue();
    else if (scorePlace >= 0)
        tabIndex = tabRowCount - 2;

    // Saved indexes use full numbering; in portrait, Scores at 3 becomes 2.
    if (isCompact && tabIndex > 0)
        tabIndex--;

    // animate is true so the outcome sound may load; dfltValue is the skill the score spinner
    // tries to select first.
    renderStats(true, tabIndex, dfltValue);
}

/////////////////////////////////////////////////////////////////////////////

@Override
public final void onActivityResult(int requestCode, int resultCode, Intent data)
{
    super.onActivityResult(requestCode, resultCode, data);

    // The Play Games screens (10002 leaderboards, 10003 achievements) return 10001 when the player
    // signed out there, so the Games tab goes back to its signed-out state.
    if ((requestCode == 10002 || requestCode == 10003) && resultCode == 10001)
    {
        // Resetting status to 1, the value onCreate starts with, and redrawing updates the Games
        // panel at once.
        signInState.status = 1;
        showGamesState();
    }
}

/////////////////////////////////////////////////////////////////////////////

@Override
public final void onDestroy()
{
    // Interrupting only asks the worker to stop; it is not joined here.
    if (worker != null)
        {
        worker.interrupt();
        }

    if (soundPlayer != null)
    {
        // The timer and loader are stopped before the SoundPool is released, and the pool field is
        // then cleared.
        soundPlayer.timer.cancel();
        if (soundPlayer.loader != null)
            soundPlayer.loader.interrupt();
        soundPlayer.streams = null;

        SoundPool pool = soundPlayer.soundPool;
        if (pool != null)
        {
            pool.release();
            soundPlayer.soundPool = null;
        }
    }

    super.onDestroy();
}

/////////////////////////////////////////////////////////////////////////////

@Override
public final boolean onKeyDown(int keyCode, KeyEvent msg)
{
    // Only Back and Escape are handled here; every other key gets the default handling.
    switch (keyCode)
    {
        default:
            return super.onKeyDown(keyCode, msg);

        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_ESCAPE:
            break;
    }

    // selectedRow is converted to full numbering before saving, so a tab chosen in portrait
    // reopens on the same panel in landscape.
    int selectedTab = selectedRow;
    if (isCompact && selectedTab > 0)
        selectedTab += 1;

    // save the selected tab and skill if changed
    boolean dirty = false;

    // Nothing is saved for the tab while selectedRow is still -1 or matches the stored value.
    if (selectedTab >= 0 && selectedTab != settings.limitTime.getIntValue())
    {
        settings.limitTime.setIntValue(selectedTab);
        dirty = true;
    }

    int newValue = pendingScore;
    // A pendingScore of -1 means no skill was chosen, so the saved skill stays.
    if (newValue >= 0 && newValue != settings.limitLives.getIntValue())
    {
        settings.limitLives.setIntValue(pendingScore);
        dirty = true;
    }

    // settings.save runs only when a value changed.
    if (dirty)
    {
        settings.save(this, false);
    }

    // Returning true after finish consumes the key, so the default Back handling does not run as
    // well.
    finish();

    return true;
}

/////////////////////////////////////////////////////////////////////////////

@Override
public final void onPause()
{
    super.onPause();

    if (musicPlayer != null)
    {
        // suspend background music
        musicPlayer.pause();
    }
}

/////////////////////////////////////////////////////////////////////////////

@Override
public final void onResume()
{
    super.onResume();

    if (musicPlayer != null)
    {
        // resume the background music
        musicPlayer.resume();
    }

    // show sync notice once
    if (showHint && gamesHintDialog == null)
    {
        int sdk = DeviceCompat.API_LEVEL;

        DeviceCompat.adjustDensity(getResources());
        final Resources res = resources;

        final String message = res.getString(R.string.msgGMSHint);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);

        // set layout
        ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.newsdlg, null);
        TextView msg = (TextView) layout.findViewById(R.id.message);
        msg.setText(CompatHelper.parseHtml(message));
        if (message.contains("<a"))
        {
            // if the message contains a hyper-link (eg. <a href=..>), then
            // the following call must be made to enable the link :-
            msg.setMovementMethod(LinkMovementMethod.getInstance());
        }

        builder.setView(layout);

        // handle the click or back key
        builder.setCancelable(true);
        // Tapping outside or pressing Back cancels the dialog, which hands code 1 and
        // dialogListener to DialogCancelHandler.
        builder.setOnCancelListener(new DialogCancelHandler(1, dialogListener));

        // show the dialog and set the size
        gamesHintDialog = builder.create();
        gamesHintDialog.show();

        Window dialogWnd = gamesHintDialog.getWindow();

        // Size and gravity are set after show(); the width comes from gowDlgWidth and the height
        // wraps the content.
        dialogWnd.setLayout(res.getDimensionPixelSize(R.dimen.gowDlgWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogWnd.setGravity(Gravity.CENTER);
    }
}

/////////////////////////////////////////////////////////////////////////////

@Override
public final void onStart()
{
    super.onStart();

    app.showStartingToast();
}

/////////////////////////////////////////////////////////////////////////////

@Override
public final boolean onTouchEvent(MotionEvent msg)
{
    // After a rubber the screen closes on any touch that reaches the activity; otherwise touches
    // get the default handling.
    if (rubberOutcome != null)
    {
        finish();
        return true;
    }
    return super.onTouchEvent(msg);
}

/////////////////////////////////////////////////////////////////////////////

public final void setSpinnersEnabled(boolean enable)
{
    // the spinners stay disabled when there is nothing to choose from
    if (enable && (rubberOutcome != null || skillOptions.size() <= 1))
        return;

    ViewGroup parent;

    int[] ids = spinnerRowIds;
    for (int id : ids)
    {
        parent = (ViewGroup) findViewById(id);

        if (parent != null)
        {
            // Only panels found in the current layout have their spinner changed.
            parent.findViewById(R.id.sklv).setEnabled(enable);
        }
    }
}

/////////////////////////////////////////////////////////////////////////////

public final void showGamesLoading()
{
    ViewGroup gamesView = (ViewGroup) findViewById(R.id.stsGms);

    // A progress bar replaces the action buttons, and the skill spinners stay disabled until
    // showSyncButton enables them again.
    gamesView.findViewById(R.id.pbar).setVisibility(View.VISIBLE);
    gamesView.findViewById(R.id.gmsBtns).setVisibility(View.INVISIBLE);

    setSpinnersEnabled(false);
}

//---------------------------------------------------------------------------

public final void showSyncButton()
{
    int[] ids = {R.drawable.singsrv, R.drawable.signup};

    ViewGroup gamesView = (ViewGroup) findViewById(R.id.stsGms);

    gamesView.findViewById(R.id.pbar).setVisibility(View.GONE);

    ViewGroup btnPanel = (ViewGroup) gamesView.findViewById(R.id.gmsBtns);
    ImageView syncBtn = (ImageView) btnPanel.findViewById(R.id.gmsSynch);

    // Image index 1 shows when signed in or when achievements await sync, index 0 otherwise.
    int index = 0;
    if (signedIn || needsSync)
        index = 1;
    syncBtn.setImageResource(ids[index]);
    btnPanel.requestLayout();
    btnPanel.setVisibility(View.VISIBLE);

    // setSpinnersEnabled(true) still leaves them off after a rubber or with at most one skill.
    setSpinnersEnabled(true);
}

/////////////////////////////////////////////////////////////////////////////

// show the leaderboard results of each period
public final void fillGamesRanks()
{
    ViewGroup gamesView = (ViewGroup) findViewById(R.id.stsGms);

    // Portrait uses one block per period, each with its own value rows; landscape uses one row per
    // value with a column per period.
    if (isCompact)
    {
        ViewGroup row;
        for (int i = 0; i < pversLength; i++)
        {
            row = (ViewGroup) gamesView.findViewById(periodScoreIds[i]);
            TextView hdr = (TextView) row.findViewById(R.id.gmsRsltHdr);
            if (hdr != null)
                hdr.setText(periodTitles[i]);
            PeriodResult tres = periodResults[i];
            // fillValueRow takes the value first and the date second; the rank has no date, so
            // Long.MIN_VALUE leaves its label plain.
            fillValueRow(row, R.id.gmsScrGbl, R.string.gmsLdGbl, tres.topScore, tres.topScoreTime);
            fillValueRow(row, R.id.gmsScrOwn, R.string.gmsLdOwn, tres.ownScore, tres.ownScoreTime);
            fillValueRow(row, R.id.gmsScrRank, R.string.gmsLdRank, tres.ownRank, Long.MIN_VALUE);
        }
    }
    else
    {
        int tcount = pversLength;
        final long[] gblTimes = new long[tcount];
        final long[] ownTimes = new long[tcount];
        final long[] tllTimes = new long[tcount];
        long gblTime = Long.MIN_VALUE, ownTime = Long.MIN_VALUE;

        for (int i = 0; i < tcount; i++)
        {
            PeriodResult tres = periodResults[i];
            gblTimes[i] = tres.topScore;
            ownTimes[i] = tres.ownScore;
            // In landscape the row labels carry the dates of the first period only, since one
            // label spans all period columns.
            if (i == 0)
            {
                gblTime = tres.topScoreTime;
                ownTime = tres.ownScoreTime;
            }
            tllTimes[i] = tres.ownRank;
        }

        fillRankRow(gamesView, R.id.gmsScrGbl, R.string.gmsLdGbl, gblTimes, gblTime);
        fillRankRow(gamesView, R.id.gmsScrOwn, R.string.gmsLdOwn, ownTimes, ownTime);
        fillRankRow(gamesView, R.id.gmsScrRank, R.string.gmsLdRank, tllTimes, Long.MIN_VALUE);
    }
}

//---------------------------------------------------------------------------

public final String formatLabel(int resId, long period)
{
    // Example: label text Best with a date gives "Best [date]:", and with Long.MIN_VALUE just
    // "Best:".
    StringBuilder bldr = new StringBuilder();
    bldr.append(resources.getString(resId));
    if (period != Long.MIN_VALUE)
    {
        bldr.append(" [");
        bldr.append(CompatHelper.formatShortDate(app.locale, period));
        bldr.append(']');
    }
    return bldr.append(':').toString();
}

//---------------------------------------------------------------------------

public final void fillRankRow(ViewGroup parent, int rowId, int labelId, long[] times, long timeMs)
{
    ViewGroup row = (ViewGroup) parent.findViewById(rowId);
    if (row == null)
        return;

    // set date label
    TextView label = (TextView) row.findViewById(R.id.label);
    if (label != null)
    {
        label.setText(formatLabel(labelId, timeMs));
    }

    // set score position values
    final int[] ids = periodScoreIds;
    final int count = pversLength;
    long time;
    // times is indexed like periodScoreIds; each cell found shows its number, or the unavailable
    // text for Long.MIN_VALUE.
    for (int i = 0; i < count; i++)
    {
        TextView view = (TextView) row.findViewById(ids[i]);
        if (view != null)
            {
            time = times[i];
            if (time == Long.MIN_VALUE)
                view.setText(R.string.gmsUnav);
            else
                view.setText(String.valueOf(time));
            }
    }
}

//---------------------------------------------------------------------------

public final void fillValueRow(ViewGroup parent, int rowId, int labelId, long timeMs, long score)
{
    // The fourth argument is the number shown in R.id.value and the fifth is the date for the
    // label; either may be Long.MIN_VALUE.
    ViewGroup row = (ViewGroup) parent.findViewById(rowId);
    if (row == null)
        return;

    // set date label
    TextView label = (TextView) row.findViewById(R.id.label);
    if (label != null)
    {
        label.setText(formatLabel(labelId, score));
    }

    // set score position values
    TextView text = (TextView) row.findViewById(R.id.value);
    if (text == null)
        {
        return;
        }

    if (timeMs == Long.MIN_VALUE)
    {
        text.setText(R.string.gmsUnav);
    }
    else
    {
        text.setText(String.valueOf(timeMs));
    }
}

/////////////////////////////////////////////////////////////////////////////

public final long loadTopScoreTotal(int index)
{
    final int COUNT = 5;

    // The sum is cached per skill index and recomputed only when a different index is asked for.
    if (cachedIndex != index)
    {
        cachedIndex = index;

        long value = 0;
        int count = 0;

        ScoreTable stt = new ScoreTable(this, index);
        ArrayList<ScoreEntry> list = stt.entries;
        for (ScoreEntry scre : list)
        {
            // Adds value 7 of the first five entries in table order: 10, 8, 7, 5, 3 and 2 give 33;
            // a shorter table sums what it has, and an empty one gives 0.
            value += ((Number) scre.getValue(7)).intValue();
            if (++count >= COUNT)
                break;
        }
        topScoreTotal = value;
    }

    return topScoreTotal;
}

/////////////////////////////////////////////////////////////////////////////

public final synchronized void reloadActiveScores()
{
    // The method is synchronized on the activity; an activeIndex of -1 means no skill, so nothing
    // loads.
    if (activeIndex >= 0)
    {
        long topScoreTotal = loadTopScoreTotal(activeIndex);
        // animate is false during a rebuild, and network is always false from here.
        startLoading(activeIndex, topScoreTotal, !isRebuilding, false);
    }
}

//---------------------------------------------------------------------------

public final void startSync()
{
    if (scoreAdapter == null)
        {
        // nothing to sync before the score list exists
        return;
        }

    // stop any running worker
    if (worker != null)
        {
        // The running worker is interrupted and dropped so the new one can take the shared field.
        worker.interrupt();
        worker = null;
        }

    showGamesLoading();

    long topScoreTotal;
    // Because of the short-circuit, loadTopScoreTotal runs only when signed in; a total of 0 falls
    // through to the needsSync check.
    if (signedIn && (topScoreTotal = loadTopScoreTotal(activeIndex)) > 0)
    {
        // submit the top scores when signed in
        worker = new ScoreSubmitThread(this, activeIndex, topScoreTotal);
    }
    else if (needsSync)
    {
        worker = new BackgroundWorker(0, this);
    }

    if (worker != null)
    {
        worker.start();
    }
    else
    {
        // nothing to sync: the buttons come back at once
        showSyncButton();
    }
}

/////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////

public final int setupSkillSpinner(int btnid, int skillValue)
{
    int selectedIndex;

    // btnid is a row index into currentTabs, not a view id; the spinner sits inside that row's
    // panel and keeps the row in its tag.
    final Spinner spinner = (Spinner) ((ViewGroup) findViewById(currentTabs[btnid][1])).findViewById(R.id.sklv);
    spinner.setTag(Integer.valueOf(btnid));

    // The spinner shows each option's D text; V holds the skill number matched below.
    final SimpleAdapter adapter = new SimpleAdapter(this, skillOptions, R.layout.stat_spnr_item, new String[]{"D"}, new int[]{R.id.value});

    adapter.setDropDownViewResource(R.layout.stat_spnr_ddn_item);
    spinner.setAdapter(adapter);

    selectedIndex = -1;
    if (skillValue >= 0)
    {
        // find the option that corresponds to the skill value
        int index = 0;
        for (Object map : skillOptions)
        {
            if (((Integer) ((Map) map).get("V")).intValue() == skillValue)
            {
                selectedIndex = index;
                break;
            }
            index += 1;
        }
    }
    // With no match or no requested skill, the first option is used; skillOptions must not be
    // empty, which renderStats ensures by checking isEmpty first.
    if (selectedIndex < 0)
    {
        // select the first option
        skillValue = (Integer) ((Map) skillOptions.get((selectedIndex = 0))).get("V");
    }

    // A disabled spinner gets no listener, so the selection is passed to spinnerListener by hand.
    if (rubberOutcome != null || skillOptions.size() <= 1)
    {
        spinner.setEnabled(false);
        if (skillOptions.size() > 0)
        {
            // report the selection even though the spinner is disabled
            spinner.setSelection(selectedIndex);
            spinnerListener.onItemSelected(spinner, null, selectedIndex, 0L);
        }
    }
    else if (selectedIndex >= 0)
    {
        spinner.setEnabled(true);
        spinner.setOnItemSelectedListener(spinnerListener);
        spinner.setSelection(selectedIndex);
    }

    // return the selected skill id
    return skillValue;
}

//---------------------------------------------------------------------------

public final ArrayList buildSkillOptions()
{
    ArrayList skillOptions;

    final String[] values = resources.getStringArray(R.array.skillVals);
    final int count = values.length;

    skillOptions = new ArrayList(count);
    Map<String, Object> map;
    int skillValue;
    String label;
    for (int i = 0; i < count; i++)
    {
        label = values[i];
        // Skill numbers start at 2: the first label is skill 2, and the third is skill 4, which
        // needs the file Scores4.dat.
        skillValue = (i + 2);

        // only skills with a stored scores file are listed
        if (!CompatHelper.isNullOrEmpty(label) && getFileStreamPath(String.format("Scores%d.dat", skillValue)).exists())
        {
            // return a new map containing the appropriate values and labels
            map = new HashMap<String, Object>();
            // V feeds the spinner matching and D is the spinner text, for example 4. followed by
            // the label.
            map.put("V", skillValue);
            map.put("D", (skillValue + ". ") + label);
            skillOptions.add(map);
        }
    }

    // return the built list of skill options
    return skillOptions;
}

//---------------------------------------------------------------------------

public final void startLoading(final int skill, final long total, final boolean animate, final boolean network)
{
    // see if there already is a load in progress
    if (worker != null)
    {
        // When a load or sync is already running, it is left alone and this request is dropped.
        return;
    }

    // Orientation handling is set through DeviceCompat from the current isCompact before the
    // worker starts.
    DeviceCompat.setSensorOrientation(this, isCompact);

    showGamesLoading();

    PeriodResult tres;
    for (int i = 0; i < pversLength; i++)
    {
        tres = periodResults[i];
        // Old results are cleared and drawn first, so the panel shows the unavailable text rather
        // than another skill's ranks during the load.
        tres.ownScore = Long.MIN_VALUE;
        tres.topScore = Long.MIN_VALUE;
        tres.ownScoreTime = Long.MIN_VALUE;
        tres.topScoreTime = Long.MIN_VALUE;
        tres.ownRank = Long.MIN_VALUE;
    }
    fillGamesRanks();

    worker = new LeaderboardLoader(this, skill, total, animate, network);
    // The loader runs at minimum thread priority.
    worker.setPriority(Thread.MIN_PRIORITY);
    worker.start();
}

}
