package app.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.config.CardBackPickActivity;
import com.calnozo.kingsolo.config.TweaksActivity;
import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.game.GameMenuActivity;
import com.calnozo.kingsolo.hand.PlayerType;
import com.calnozo.kingsolo.start.NewRubberActivity;
import com.calnozo.kingsolo.start.RestoreActivity;
import com.calnozo.kingsolo.start.RestoreNetActivity;
import com.calnozo.kingsolo.util.StartingToast;

import ai.GameTables;
import app.compat.CompatHelper;
import app.compat.ReversedComparator;
import app.config.setting.LabeledRangeSetting;
import app.game.config.DeckConstants;
import app.game.players.GameHand;
import app.game.settings.Settings;
import app.game.toast.StyledToast;
import app.game.util.MenuUtils;
import app.game2.GameState;
import app.game2.TouchKeyController;
import app.restore.RestoreAdapter;
import app.restore.SaveManager;
import app.restore.SortOrder;
import app.anim.NetLauncher;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * Click listener that dispatches on kind; target must be of the type that the kind's case casts
 * to.
 */
public final class ClickDispatcher implements View.OnClickListener
{
    public final Object target;
    public final int kind;
    
    public ClickDispatcher( int kind, Object target )
    {
        this.kind = kind;
        this.target = target;
    }
    
    @Override
    public final void onClick( View clicked )
    {
        View view = clicked;
        boolean proceed;
        switch( kind )
        {
            case 0:
                final PlayCardPhase phase = (PlayCardPhase) target;
                final GameActivity my = phase.activity;
                final ViewGroup layout = (ViewGroup) my.findExtraView();
                if( null != layout )
                {
                    final View panel = layout.findViewById(R.id.info);
                    // Toggles the info panel: visible becomes hidden and hidden becomes visible.
                    phase.setInfoVisible( panel.getVisibility() != View.VISIBLE );
                }
                break;
            case 1:
                final int id = clicked.getId();
                final NewRubberActivity dialog = (NewRubberActivity) target;
                if( id == R.id.apply )
                {
                    dialog.handleApply( clicked, false );
                }
                else
                {
                    // A tap on a row is forwarded to the row's value child, and later checks use
                    // that child instead of the row.
                    if( clicked instanceof ViewGroup )
                    {
                        final ViewGroup group = (ViewGroup) clicked;
                        view = group.findViewById(R.id.value);
                        view.performClick();
                    }
                    if( view == dialog.tweaksRow )
                    {
                        dialog.app.dismissStartingToast( dialog, R.string.msgStrtTwks );
                        final Intent intent = new Intent(dialog, TweaksActivity.class);
                        // Request code 668 identifies the tweaks result in the activity's result
                        // handler.
                        dialog.startActivityForResult(intent, 668);
                    }
                    else
                    {
                        if( view instanceof EditText )
                        {
                            view.requestFocus();
                        }
                    }
                }
                break;
            case 2:
                final int id2 = clicked.getId();
                final SortOrder pair;
                switch( id2 )
                {
                    case R.id.saved:
                        pair = SortOrder.SAVED;
                        break;
                    case R.id.started:
                        pair = SortOrder.STARTED;
                        break;
                    case R.id.dtls:
                        pair = SortOrder.DETAILS;
                        break;
                    default:
                        pair = null;
                }
                if( null != pair )
                {
                    final RestoreActivity dialog2 = (RestoreActivity) target;
                    final ListView list = dialog2.list;
                    final ListAdapter adapter = list.getAdapter();
                    final RestoreAdapter restoreAdapter = (RestoreAdapter) adapter;
                    // Tapping the current sort column flips the highlight flag, which sets the
                    // reverse order; tapping another column keeps the flag.
                    if( pair == restoreAdapter.sortOrder )
                    {
                        restoreAdapter.highlight = !restoreAdapter.highlight;
                    }
                    else
                    {
                        restoreAdapter.sortOrder = pair;
                    }
                    final ArrayList list2 = restoreAdapter.games;
                    final Comparator order = restoreAdapter.sortOrder.comparator;
                    final boolean highlight = restoreAdapter.highlight;
                    final ReversedComparator comparator = new ReversedComparator();
                    comparator.delegate = order;
                    comparator.reversed = highlight;
                    Collections.sort(list2, comparator);
                    restoreAdapter.notifyDataSetChanged();
                }
                break;
            case 3:
                final RestoreNetActivity dialog4 = (RestoreNetActivity) target;
                final View rootView = dialog4.findViewById(R.id.root);
                view = rootView;
                // The root is disabled while a launch is tried and enabled again at the end only
                // if this activity stays open.
                view.setEnabled(false);
                proceed = true;
                final int id3 = clicked.getId();
                switch(id3)
                {
                    case R.id.apply:
                        dialog4.prepareLaunch();
                        // bit per seat that is played remotely, -1 if the game can't go on yet
                        int remoteMask;
                        remoteMask = 0;
                        // Loops over the seats other than the local one (blockSizeA - 1 of them);
                        // a remote seat before launch is prepared sets the mask to -1 and stops
                        // here.
                        for( int playerIx = 0; ; ++playerIx )
                        {
                            final int playerCount = DeckConstants.blockSizeA;
                            final int size = playerCount - 1;
                            if( playerIx >= size )
                            {
                                break;
                            }
                            final PlayerType selectedType = dialog4.seatTypes[playerIx];
                            final boolean dropKey = dialog4.launched;
                            final PlayerType remote = PlayerType.REMOTE;
                            if( !dropKey && selectedType == remote)
                            {
                                final ViewGroup seatRow = (ViewGroup) dialog4.findViewById(RestoreNetActivity.seatRowIds[playerIx][1]);
                                final Spinner input = (Spinner) seatRow.findViewById(R.id.value);
                                input.requestFocus();
                                StyledToast.makeText(dialog4, R.string.msgStillRemote, 0).show();
                                remoteMask = -1;
                                break;
                            }
                        }
                        // Seat types are applied only when no seat blocked the launch; seatIx maps
                        // to player seatIx + 1 because player 0 is the local hand.
                        if( remoteMask == 0 )
                        {
                            boolean changed;
                            changed = false;
                            for( int seatIx = 0; seatIx < DeckConstants.blockSizeA - 1; ++seatIx )
                            {
                                final PlayerType selectedType2 = dialog4.seatTypes[seatIx];
                                if( null != selectedType2 )
                                {
                                    if( selectedType2 == PlayerType.REMOTE)
                                    {
                                        // Each remote seat sets its bit, e.g. remote seats 0 and 2
                                        // give mask 0b101 = 5.
                                        remoteMask |= (1<<seatIx);
                                    }
                                    final GameState gameState = dialog4.gameState;
                                    final GameHand player = gameState.players[seatIx + 1];
                                    if( !player.playerType.equals(selectedType2))
                                    {
                                        final GameState state2 = dialog4.gameState;
                                        state2.players[seatIx + 1] = GameState.wrapPlayer(selectedType2, player);
                                        changed = true;
                                    }
                                }
                            }
                            // The game is saved again only when a seat type changed, with the name
                            // rebuilt from the new players.
                            if( changed )
                            {
                                final GameState state3 = dialog4.gameState;
                                state3.name = state3.describePlayers(dialog4.resources);
                                final SaveManager saveManager2 = dialog4.saveManager;
                                final String startRecord2 = dialog4.fileName;
                                final GameState gameState2 = dialog4.gameState;
                                saveManager2.saveGame( startRecord2, gameState2 );
                            }
                        }
                        // A zero mask means no remote seats, so the game resumes locally.
                        if( remoteMask == 0 )
                        {
                            dialog4.app.dismissStartingToast( dialog4, R.string.msgStrtResume );
                            final Intent intent4 = new Intent(dialog4, GameActivity.class).putExtras(dialog4.getIntent());
                            dialog4.startActivity(intent4);
                            dialog4.finish();
                            proceed = false;
                        }
                        else
                        {
                            // Only a positive mask goes to the network app; -1 leaves the screen
                            // open after the hint toast.
                            if( remoteMask > 0 )
                            {
                                Intent intent;
                                final NetLauncher launcher3 = dialog4.launcher;
                                final String startPackage2 = launcher3.netPackage;
                                // The network package is looked up lazily on first use.
                                if( null == startPackage2 )
                                {
                                    launcher3.findNetPackage();
                                }
                                if( null != launcher3.netPackage )
                                {
                                    final NetLauncher launcher5 = dialog4.launcher;
                                    final SaveManager saveManager3 = dialog4.saveManager;
                                    final String startRecord3 = dialog4.fileName;
                                    final GameState gameState3 = dialog4.gameState;
                                    final int previousLcsType = dialog4.lcsType;
                                    final int lcsType = MenuUtils.toZeroBased(previousLcsType);
                                    launcher5.launchStatus = launcher5.checkLaunchStatus();
                                    // Only status 1 proceeds to build the launch intent.
                                    if( launcher5.launchStatus == 1 )
                                    {
                                        intent = new Intent();
                                        intent.setClassName( launcher5.netPackage, "com.calnozo.kingsolo.net.NetChoiceActivity" );
                                        final KingSolo netApp = launcher5.game;
                                        final Settings appSettings = netApp.settings;
                                        final ByteArrayOutputStream bytes = new ByteArrayOutputStream( 5000 );
                                        ObjectOutputStream out = null;
                                        boolean saved;
                                        try
                                        {
                                            // The game is serialized through the cipher wrapper
                                            // and gzip into memory so it can travel as an intent
                                            // extra.
                                            out = new ObjectOutputStream( new GZIPOutputStream( saveManager3.cipher.encryptStream( bytes ) ) );
                                            SaveManager.writeGame( out, gameState3 );
                                            saved = true;
                                        }
                                        catch( Exception e )
                                        {
                                            e.printStackTrace();
                                            StyledToast.showException( saveManager3.activity, e, R.string.msgSaveFail, R.string.srGame, new Object[0] );
                                            saved = false;
                                        }
                                        // Closing flushes the gzip trailer, so a failed close also
                                        // counts as a failed save.
                                        if( null != out )
                                        {
                                            try
                                            {
                                                out.close();
                                            }
                                            catch( Exception e )
                                            {
                                                e.printStackTrace();
                                                saved = false;
                                            }
                                        }
                                        if( saved )
                                        {
                                            intent.putExtra( "com.calnozo.kingsolo.common.SavedGame", bytes.toByteArray() );
                                            intent.putExtra( "com.calnozo.kingsolo.common.LcsType", lcsType )
                                                    .putExtra( "com.calnozo.kingsolo.common.KsnLightWarn", appSettings.keyLock.getBooleanValue() )
                                                    .putExtra( "com.calnozo.kingsolo.common.PlayerAppVers", appSettings.appVersion.getIntValue() )
                                                    .putExtra( "com.calnozo.kingsolo.common.RemotePlayersMaskExtra", remoteMask )
                                                    .putExtra( "com.calnozo.kingsolo.common.HasBkgrMusic", appSettings.musicSetIndex() == 3 )
                                                    .putExtra( "com.calnozo.kingsolo.common.FileName", startRecord3 );
                                            for( int playerIx2 = 0; playerIx2 < DeckConstants.blockSizeA; ++playerIx2 )
                                            {
                                                String playerName = gameState3.players[playerIx2].score.name;
                                                // In lcsType 2 a blank local player name is replaced
                                                // with the demo name.
                                                if( playerIx2 == 0 && lcsType == 2 && CompatHelper.isNullOrEmpty( playerName ) )
                                                {
                                                    playerName = launcher5.resources.getString( R.string.plrDemoName );
                                                }
                                                intent.putExtra( "com.calnozo.kingsolo.common.PlayerName"
                                                        + String.valueOf( playerIx2 ), playerName );
                                            }
                                            final Locale locale = netApp.locale;
                                            if( null != locale )
                                            {
                                                intent.putExtra( "com.calnozo.kingsolo.common.Locale", locale );
                                            }
                                            NetLauncher.addBackgroundExtras( netApp, appSettings, intent );
                                        }
                                        else
                                        {
                                            intent = null;
                                        }
                                    }
                                    else
                                    {
                                        intent = null;
                                    }
                                }
                                else
                                {
                                    final NetLauncher launcher6 = dialog4.launcher;
                                    final Activity myActivity = dialog4;
                                    launcher6.showNetUpgradeDialog( myActivity, dialog4.resources );
                                    intent = null;
                                }
                                if( null != intent )
                                {
                                    // The starting toast is turned off before the network screen
                                    // starts and this activity closes.
                                    final StartingToast startingToast = dialog4.app.startingToast;
                                    startingToast.setEnabled( false );
                                    startingToast.pending = false;
                                    dialog4.runOnUiThread( new DeferredUiAction( startingToast, dialog4, R.string.msgStrtNet, 1 ) );
                                    dialog4.startActivity(intent);
                                    dialog4.finish();
                                    proceed = false;
                                }
                            }
                        }
                        break;
                    // Any other button opens the store page for the network app; request code 901
                    // identifies the result.
                    default:
                        final String startUri = "http://play.google.com/store/apps/details?id=com.calnozo.kingsolo.net";
                        final Uri target = Uri.parse(startUri);
                        final String startAction = Intent.ACTION_VIEW;
                        final Intent intent2 = new Intent( startAction, target );
                        if( CompatHelper.completeIntent( dialog4, intent2 ) )
                        {
                            dialog4.startActivityForResult( intent2, 901 );
                            proceed = false;
                        }
                        else
                        {
                            proceed = true;
                        }
                }
                if( proceed )
                {
                    view.setEnabled(true);
                }
                break;
            case 4:
                final CardBackPickActivity dialog3 = (CardBackPickActivity) target;
                // The tag holds the card back index; it is unboxed in the comparison, so a null
                // tag would throw.
                final Integer value = (Integer) clicked.getTag();
                final LabeledRangeSetting cardBackSetting = dialog3.settings.cardBack;
                final int cardBackIx = cardBackSetting.getIntValue();
                boolean changed2 = true;
                if( cardBackIx != value )
                {
                    if( null != dialog3.selectedView )
                    {
                        dialog3.selectedView.setSelected(false);
                    }
                    dialog3.selectedView = clicked;
                    clicked.setSelected(true);
                    cardBackSetting.trySetValue(value);
                    changed2 = true;
                }
                else
                {
                    changed2 = false;
                }
                // RESULT_OK only when the selection changed; the activity closes in both cases.
                dialog3.setResult(changed2 ? Activity.RESULT_OK : Activity.RESULT_CANCELED );
                dialog3.finish();
                break;
            case 5:
                final int id4 = clicked.getId();
                final GameMenuActivity dialog6 = (GameMenuActivity) target;
                // Maps the clicked view id back to its menu item; 0 is passed if no button
                // matches.
                final int[] ids = MenuUtils.copyIds(8);
                int buttonId = 0;
                for( int item : ids )
                {
                    final int item2 = GameTables.buttonId( item );
                    if( item2 == id4 )
                    {
                        buttonId = item;
                        break;
                    }
                }
                dialog6.selectMenuItem( buttonId );
                break;
            default:
                final TouchKeyController g = (TouchKeyController) target;
                g.frameTask.run();
                break;
        }
    }
}
