/*
 * Turns game-service achievement data into Slot records keyed by achievement id, starts Play Games
 * sign-in, and shows a sign-in error dialog whose message depends on whether the device is online.
 * signIn initializes the SDK at most once per process through the static flag, then asks the
 * sign-in client whether the player is already authenticated and passes the task result, through a
 * ColourLogListener, to a SignInCallback that also knows whether this call did the initialization.
 * The activity field must be set before signIn or showSignInError is called, because both use it
 * directly.
 */
package app.anim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.calnozo.kingsolo.R;

import app.compat.DeviceCompat;
import app.game.config.ResultListener;
import app.game.config.Slot;
import app.scoring.Achiev;
import app.scoring.DelayedActionRunnable;

import java.util.HashMap;

public final class AchievementSync
{
    // indexed by type-2
    public final static String[] achievementIds = {
        "CgkIrcPU6KISEAIQEA", "CgkIrcPU6KISEAIQEQ", "CgkIrcPU6KISEAIQEg",
        "CgkIrcPU6KISEAIQEw", "CgkIrcPU6KISEAIQFA",
        "CgkIrcPU6KISEAIQGQ", "CgkIrcPU6KISEAIQGg",
        "CgkIrcPU6KISEAIQGw", null, null,
        "CgkIrcPU6KISEAIQHA",
    };

    /**
     * Maps a type to the array as index = type-2, so types 2 to 12 reach entries 0 to 10; for
     * example type 5 gives entry 3. Types outside that range return null, and types 10 and 11 also
     * return null because their entries are null.
     */
    public static String achievementIdAt(final int type)
    {
        int index = type-2; return ((index>=0) && (index<=10))?achievementIds[index] : null;
    }

    /**
     * Static, so the flag is shared by every instance; it becomes true after the first SDK
     * initialization.
     */
    public static boolean sdkInitialized = false;

    public int status;
    public Activity activity;

    /**
     * Builds a map keyed by achievement id. Ids that match no Achiev token are skipped, so
     * the map can hold fewer entries than the buffer.
     */
    public static HashMap<String, Slot> buildAchievementMap(AchievementBuffer cursor)
    {
        // Presized to the buffer's count, which is an upper bound because unmatched ids are
        // skipped.
        HashMap<String, Slot> map = new HashMap<>(cursor.getCount());
        for  (final Achievement ach: cursor )
        {
            String  id = ach.getAchievementId();
            Achiev e = null;
            // Linear scan over every Achiev value; the first value whose token equals the id is
            // used.
            for (Achiev a: Achiev.values())
            {
                if (!id.equals(a.token)) continue; e = a; break;
            }
            if (e==null)
            {
                ach.getName();
                continue; // unrecognised achievement
            }

            final int type = ach.getType();
            e.name();
            if (type!=0) ach.getTotalSteps();
            // Incremental achievements store their current step count; other achievements store 1
            // if unlocked and 0 otherwise, so an unlocked standard achievement yields count 1.
            int count = type==Achievement.TYPE_INCREMENTAL ? ach.getCurrentSteps():
                       (ach.getState()==Achievement.STATE_UNLOCKED? 1: 0);

            Slot slot = new Slot();
            // The slot's index holds the achievement type, not a position.
            slot.index = type;
            slot.count = count;
            slot.stamp = ach.getLastUpdatedTimestamp();
            // If the buffer repeats an id, the later entry replaces the earlier one.
            map.put(id, slot);
        }
        return map;
    }

    public final void signIn(ResultListener listener)
    {
        // True only on the first call in the process; the callback receives this so it can tell a
        // fresh initialization from a repeat sign-in.
        boolean init = !sdkInitialized;
        if (init)
        {
            PlayGamesSdk.initialize(activity.getApplication());
            sdkInitialized = true;
        }

        GamesSignInClient client = PlayGames.getGamesSignInClient(activity);
        SignInCallback callback = new SignInCallback(this, init, listener, client);

        Task<AuthenticationResult> task = client.isAuthenticated();
        task.addOnCompleteListener(new ColourLogListener(0, callback));
    }

    public final void showSignInError(int titleId, Runnable rtry, DelayedActionRunnable delay)
    {
        Context context = activity;
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean online;
        // With no ConnectivityManager available, the device is treated as offline.
        if (connectivity==null) online = false;
        else
        {
            NetworkChecker checker;
            // API 23 and later use strategy 1, which checks the active Network's capabilities;
            // older releases use strategy 0, which relies on NetworkInfo.
            if (DeviceCompat.API_LEVEL>=23)
            {
                checker = new NetworkChecker(1);
                checker.connectivity = connectivity;
            }
            else
            {
                checker = new NetworkChecker(0);
                checker.connectivity = connectivity;
            }
            online = checker.isOnline();
        }
        // Online means the sign-in was refused, so the denial text is shown; offline gets the
        // no-internet text instead.
        int msgId = online?R.string.msgGlobalDenied: R.string.msgGMSNoInternet;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage (msgId);

        // Retry and Cancel are added only when a retry action exists, and both buttons share one
        // listener.
        if (rtry!=null)
        {
            DialogClickListener listener = new DialogClickListener(rtry, delay);
            builder.setPositiveButton(R.string.retry , listener);
            builder.setNegativeButton(R.string.cancel, listener);
        }
        // A cancel by back press or by touching outside the dialog runs the delay action through
        // mode 0 of the cancel handler.
        if (delay!=null)
            builder.setOnCancelListener(
            new DialogCancelHandler(0, delay));
        builder.show();
    }
}
