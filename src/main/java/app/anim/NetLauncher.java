/*
 * Finds the companion network app among two package names, checks its version, and builds the
 * Intent that starts it with the player setup, tweaks, background, locale and player names as
 * extras. The constructor runs the package search at once and records whether the full package,
 * rather than the light one, was found. buildLaunchIntent stores its status in launchStatus, and
 * showNetUpgradeDialog reads that field to choose between upgrade text and install text. For that
 * reason, the dialog should follow a buildLaunchIntent call. The dialog carries store links and
 * closes itself after ten seconds if still open.
 */
package app.anim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Locale;

import ai.CardOdds;
import app.compat.CompatHelper;
import app.game.config.DeckConstants;
import app.game.settings.BackgroundStyle;
import app.game.settings.Settings;
import app.game.settings.TweakSet;
import app.game.toast.StyledToast;
import app.game.util.MenuUtils;
import app.restore2.PlayerConfig;

public final class NetLauncher
{
    /**
     * Searched in array order, so the full package wins over the light one when both are
     * installed.
     */
    public  final static String
    netPackages[] = {
        "com.calnozo.kingsolo.net",
        "com.calnozo.kingsolo.netlight",
    };

    public int   launchStatus = 0;
    public boolean usingFullNet = false;

    public String   netPackage;
    public int   netVersionCode;

    public final KingSolo   game;
    public final Resources    resources;

    /**
     * Lowest accepted value of the three-digit version taken from the package number.
     */
    private final static int
    NETXP_VERSION = 25;

    public static void addBackgroundExtras(Context context, Settings settings, Intent intent )
    {
        String name = Settings.backgroundKey(settings.boardBkgr.getIntValue());
        // If the background setting has no key, a null bitmap is placed in the extras.
        Bitmap bmap = name == null
                      ? null
                      : CardOdds.loadEncryptedBitmap(context, name, Bitmap.Config.ARGB_8888);

        Shader.TileMode mode;
        int value = settings.boardBkgr.getIntValue();
        BackgroundStyle[] enums;
        // A setting value outside the BackgroundStyle range gives a null tile mode instead of
        // failing.
        if (value<0 || value>=(enums = BackgroundStyle.values()).length) mode = null;
                                      else mode = enums[value].tileMode;
        intent.putExtra("com.calnozo.kingsolo.common.BkgrBitmap"  , bmap)
              .putExtra("com.calnozo.kingsolo.common.BkgrTileMode", mode)
              .putExtra("com.calnozo.kingsolo.common.BkgrColor"   , settings.boardColour());
    }

    public final int checkLaunchStatus()
    {
        // Searches only when no package is cached; a cached package keeps the netVersionCode from
        // the earlier search.
        if ((netPackage == null) &&
            (findNetPackage() == null))
        return NET_NOT_INSTALLED;
        if ( netVersionCode <   NETXP_VERSION)
        return NET_UPGRADE_AVAILABLE;
        return NET_AVAILABLE;
    }

    public final String findNetPackage()
    {
             // Resets both fields first, so a search that finds nothing leaves null and 0.
             netPackage = null; netVersionCode = 0; String[] packages = netPackages;
        for (String    pkg : packages)
        {
             if (!CompatHelper.checkPackageAllowed(game, pkg)) continue;
            long     number;
             if (( number = CompatHelper.getPackageNumber(game, pkg)) < 0) continue;
             // Keeps the last three decimal digits of the package number; for example, 1025 gives
             // 25, which passes the version check, while 1024 gives 24 and reports an upgrade.
             netPackage = pkg; netVersionCode = (int)(number%1000); break;
        }    return netPackage;
    }

    public static final int
    NET_AVAILABLE        = 1,
    NET_NOT_INSTALLED    = 2,
    NET_UPGRADE_AVAILABLE= 3;

    public final Intent buildLaunchIntent(PlayerConfig player, int bots, int lcsType)
    {
        Intent intent; int index = 0;

        // The status is kept in launchStatus so showNetUpgradeDialog can later pick its message.
        final int status= launchStatus= checkLaunchStatus();
        switch   (     status)
        {
        case NET_AVAILABLE: break;
        // Both a missing package and one that needs upgrading return null, so the caller gets no
        // Intent.
        default:return null;
        }

        intent  = new Intent(); intent.setClassName(
                                netPackage , "com.calnozo.kingsolo.net.NetChoiceActivity");

        final KingSolo game = this.game;
        // With bots, the player setup and the tweak set are serialized into byte-array extras; any
        // failure returns null.
        if (bots != 0)
        {
        boolean     ok;
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        ObjectOutputStream outputStream  = null;
        try
          { outputStream = new ObjectOutputStream        ( os);
            player.writeTo(outputStream );
            intent.putExtra ( "com.calnozo.kingsolo.common.RubberConf", os.toByteArray      ());
            ok = true;
          }
          catch (IOException e)
          { StyledToast.   showException( game, e, R.string.msgSaveFail , R.string.srPlayer);
              e.printStackTrace(); ok = false;
          }
          // A close failure is reported only when the write succeeded, so the user sees at most
          // one error toast for this stream.
          if (outputStream != null) try
          { outputStream.close (); }
          catch (Exception e)
          { if (ok) { StyledToast.showException(game, e, R.string.msgSaveFail, R.string.srPlayer);
                e.printStackTrace(); ok = false; }
          }
        if (!ok) return null;

        TweakSet    twk = TweakSet.load(game);
        ByteArrayOutputStream osTweaks = new ByteArrayOutputStream();
        ObjectOutputStream tweakStream = null;
        try
          { tweakStream = new ObjectOutputStream ( osTweaks);
            twk.writeTo(tweakStream );
            intent.putExtra ( "com.calnozo.kingsolo.common.Tweaks"    , osTweaks .toByteArray());
            ok = true;
          }
          catch (IOException e)
          { StyledToast.showException(game, e, R.string.msgSaveFail, R.string.srTwks);
              e.printStackTrace(); ok = false;
          }
          if (tweakStream != null) try
          { tweakStream.close (); }
          catch (Exception e)
          { e.printStackTrace();
            if (ok) { StyledToast.showException(game, e, R.string.msgSaveFail, R.string.srTwks);
                ok = false; }
          }
        if   (ok) {
        // The file name is "G" followed by the current time in milliseconds and ".sav".
        intent.putExtra("com.calnozo.kingsolo.common.RemotePlayersMaskExtra", bots)
              .putExtra("com.calnozo.kingsolo.common.FileName", ("G"+System.currentTimeMillis())+".sav");
              }
        else return  null;
        }
        final Locale locale= game.locale;
        if (locale!=null)
            intent.putExtra("com.calnozo.kingsolo.common.Locale" , locale);
        final Settings settings = game.settings;
        intent.putExtra("com.calnozo.kingsolo.common.LcsType", lcsType)
              .putExtra("com.calnozo.kingsolo.common.KsnLightWarn", settings.  keyLock  .getBooleanValue())
              .putExtra("com.calnozo.kingsolo.common.PlayerAppVers", settings.appVersion.getIntValue())
              .putExtra("com.calnozo.kingsolo.common.HasBkgrMusic", settings. musicSetIndex() == 3);
        addBackgroundExtras(game, settings, intent);
        // Without bots, seatCount player names are sent; with bots, only the first.
        int length = bots==0? DeckConstants.seatCount: 1;
        while (index< (length))
        {
            // Takes each player's name from the seat's name field.
            String name = (String)player.nameFields[index].value;
            // In lcsType 2, an empty or null name in seat 0 is replaced by the demo player name.
            if (index==0)
            if (lcsType == 2)
            if (CompatHelper.isNullOrEmpty(name))
            name = resources.getString(R.string.plrDemoName);
            // The key ends with the seat index, so seat 0 is sent as PlayerName0.
            String key = "com.calnozo.kingsolo.common.PlayerName"+  index++; intent.putExtra(key, name);
        }
        return     intent;
    }

    public final void showNetUpgradeDialog(Activity activity, Resources resources)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(
          null);
        TextView view = new TextView( activity   );
        // The padding is twice the afpad dimension, applied on all four sides.
        int pad = resources.getDimensionPixelSize(R.dimen.afpad) << 1;
        view.  setTextSize( TypedValue.   COMPLEX_UNIT_PX,
             resources.getDimensionPixelSize  ( R.dimen.msgLRG_F));
        view.  setPadding ( pad, pad, pad, pad);

        String   source; final String   kenet= "com.calnozo.kingsolo.net";
        String       url,lkenet= kenet+"light";
        // In the upgrade case, a single store link points at the installed package, full or light.
        // Otherwise, both links go into the install text, which is then placed into the no-package
        // message at its marker.
        if (MenuUtils.equalsChecked(launchStatus, NET_UPGRADE_AVAILABLE)) {
            source = resources.getString( R.string.msgKSNUpgrade);
            url = "http://play.google.com/store/apps/details?id=";
            url += kenet.equals(this.netPackage)?kenet:lkenet;
            source = source.replace("@KSN@", url);
        }
       else {
            source = resources.getString(R.string.msgKSNandL);
            url = "http://play.google.com/store/apps/details?id="+lkenet;
            source = source.replace("@KSNL@", url);
            url = "http://play.google.com/store/apps/details?id="+kenet;
            source = source.replace("@KSN@" , url);
            source = resources.getString(R.string.msgNoNetPack).
                                  replace("!KSN!", source);
        }
        view.  setText(CompatHelper.parseHtml(source)  );
        // Makes the HTML links in the text respond to taps.
        view.  setMovementMethod   (LinkMovementMethod.getInstance());
		builder.setView   (view);
        builder.setCancelable(    true );
        AlertDialog dialog= builder.create();
        Window window = dialog.   getWindow();
        window.  setGravity(   Gravity.CENTER );
        dialog.  show(    );
        (new Handler(Looper.    getMainLooper())).
         postDelayed(new DialogDismisser(dialog, 0), 10000L );
    }

    public NetLauncher(KingSolo game)
    {
        this.        game   =game;
        this.   resources   = game.getResources();
        // True only when the search finds the first, full package.
        this.   usingFullNet= netPackages[0].equals
                                 (findNetPackage());
    }
}
