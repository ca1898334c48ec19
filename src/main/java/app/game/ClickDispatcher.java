/*
 * Handles clicks for several screens with one listener: the kind fixed at construction picks a
 * branch, and the branch casts the target to the class it needs. The branches toggle the
 * play-phase info panel, handle new-rubber rows, re-sort the restore list, run the network restore
 * screen's buttons, apply a card-back pick, and pick a game menu item. Any other kind runs a
 * controller's frameTask. The network restore branch reads and writes the screen's game state,
 * then resumes locally, hands the encrypted save to the network package, or stays on the screen
 * with its controls enabled again.
 */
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
import android.widget.Toast;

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

public final class ClickDispatcher implements View.OnClickListener
{
    /**
     * Screen or phase object the click acts on; every branch casts it without a check, so its
     * class must match kind.
     */
    public final Object target;
    /**
     * Selects the branch in onClick: 0 to 5 each have a handler, and any other value runs the
     * target controller's frameTask. The achievement popup uses 6 for this.
     */
    public final int kind;
    
    public ClickDispatcher( int kind, Object target )
    {
        this.kind = kind;
        this.target = target;
    }
    
    @Override
    public final void onClick( View clicked )
    {
        // Starts as the clicked view. The row branch moves it to the row's value child and the
        // network branch moves it to the root view, and the later steps act on that view.
        View view = clicked;
        // In the network branch this stays true only while the screen stays open, which decides
        // whether the root view is enabled again.
        boolean proceed;
        switch( kind )
        {
            case 0:
                final PlayCardPhase phase = (PlayCardPhase) target;
                final GameActivity activity = phase.activity;
                final ViewGroup layout = (ViewGroup) activity.findExtraView();
                if( null != layout )
                {
                    final View panel = layout.findViewById(R.id.info);
                    // Toggles the panel: a visible info panel is hidden, and any other visibility
                    // shows it.
                    phase.setInfoVisible( panel.getVisibility() != View.VISIBLE );
                }
                break;
            case 1:
                final int id = clicked.getId();
                final NewRubberActivity dialog = (NewRubberActivity) target;
                if( id == R.id.apply )
                {
                    // The apply button is handled by the dialog itself; every other click is
                    // treated as a tap on a settings row.
                    dialog.handleApply( clicked, false );
                }
                else
                {
                    // A tap on a whole row is forwarded to the row's value child, so the row acts
                    // like its control. A click on a view that is not a group keeps that view.
                    if( clicked instanceof ViewGroup )
                    {
                        final ViewGroup group = (ViewGroup) clicked;
                        view = group.findViewById(R.id.value);
                        view.performClick();
                    }
                    // The tweaks row does not edit in place: after the starting toast for that
                    // screen is dismissed, it opens the tweaks screen for a result under request
                    // code 668.
                    if( view == dialog.tweaksRow )
                    {
                        dialog.app.dismissStartingToast( dialog, R.string.msgStrtTwks );
                        final Intent intent = new Intent(dialog, TweaksActivity.class);
                        dialog.startActivityForResult(intent, 668);
                    }
                    else
                    {
                        // Text fields are given focus; other value views rely only on the click
                        // performed above.
                        if( view instanceof EditText )
                        {
                            view.requestFocus();
                        }
                    }
                }
                break;
            case 2:
                final int sortId = clicked.getId();
                final SortOrder pair;
                // Maps the tapped header to a sort order; any other view leaves pair null and the
                // click does nothing.
                switch( sortId )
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
                    final RestoreActivity restore = (RestoreActivity) target;
                    final ListView list = restore.list;
                    final ListAdapter adapter = list.getAdapter();
                    final RestoreAdapter restoreAdapter = (RestoreAdapter) adapter;
                    // Tapping the current sort column flips the reversed flag, which sets the
                    // reverse order; tapping another column keeps the flag.
                    if( pair == restoreAdapter.sortOrder )
                    {
                        restoreAdapter.reversed = !restoreAdapter.reversed;
                    }
                    else
                    {
                        restoreAdapter.sortOrder = pair;
                    }
                    // The list is sorted in place by the adapter's comparator, wrapped in a
                    // ReversedComparator that carries the reversed flag. The adapter is then told
                    // the data changed so the list redraws.
                    final ArrayList games = restoreAdapter.games;
                    final Comparator order = restoreAdapter.sortOrder.comparator;
                    final boolean highlight = restoreAdapter.reversed;
                    final ReversedComparator comparator = new ReversedComparator();
                    comparator.delegate = order;
                    comparator.reversed = highlight;
                    Collections.sort(games, comparator);
                    restoreAdapter.notifyDataSetChanged();
                }
                break;
            case 3:
                final RestoreNetActivity restoreNet = (RestoreNetActivity) target;
                final View rootView = restoreNet.findViewById(R.id.root);
                view = rootView;
                // Disabling the root view while the click is handled blocks repeated taps. It is
                // enabled again at the end only while proceed is true, that is, when no new screen
                // was started and this one is not finishing.
                view.setEnabled(false);
                proceed = true;
                final int id3 = clicked.getId();
                switch(id3)
                {
                    case R.id.apply:
                        // Apply either resumes the game locally or hands it to the network
                        // package, depending on which seats are remote.
                        restoreNet.prepareLaunch();
                        // bit per seat that is played remotely, -1 if the game can't go on yet
                        int remoteMask;
                        remoteMask = 0;
                        // Loops over the seats other than the local one (seatCount - 1 of them);
                        // a remote seat before launch is prepared sets the mask to -1 and stops
                        // here.
                        for( int playerIx = 0; ; ++playerIx )
                        {
                            final int playerCount = DeckConstants.seatCount;
                            final int size = playerCount - 1;
                            if( playerIx >= size )
                            {
                                break;
                            }
                            final PlayerType selectedType = restoreNet.seatTypes[playerIx];
                            final boolean launched = restoreNet.launched;
                            final PlayerType remote = PlayerType.REMOTE;
                            if( !launched && selectedType == remote)
                            {
                                final ViewGroup seatRow = (ViewGroup) restoreNet.findViewById(RestoreNetActivity.seatRowIds[playerIx][1]);
                                final Spinner input = (Spinner) seatRow.findViewById(R.id.value);
                                input.requestFocus();
                                StyledToast.makeText(restoreNet, R.string.msgStillRemote, Toast.LENGTH_SHORT).show();
                                remoteMask = -1;
                                break;
                            }
                        }
                        // Reached only when no seat blocked the launch. Entry seatIx of seatTypes
                        // maps to players[seatIx + 1], since player 0 is the local one. With four
                        // seats, remote choices at seatIx 0 and 2 give a mask of 1 | 4 = 5. Null
                        // choices are skipped and leave that player unchanged.
                        if( remoteMask == 0 )
                        {
                            boolean changed;
                            changed = false;
                            for( int seatIx = 0; seatIx < DeckConstants.seatCount - 1; ++seatIx )
                            {
                                final PlayerType selectedType = restoreNet.seatTypes[seatIx];
                                if( null != selectedType )
                                {
                                    if( selectedType == PlayerType.REMOTE)
                                    {
                                        remoteMask |= (1<<seatIx);
                                    }
                                    final GameState gameState = restoreNet.gameState;
                                    final GameHand player = gameState.players[seatIx + 1];
                                    // A player whose type differs from the choice is replaced by a
                                    // wrapped player of the chosen type. The change is remembered
                                    // so the game is renamed and saved once, after the loop.
                                    if( !player.playerType.equals(selectedType))
                                    {
                                        restoreNet.gameState.players[seatIx + 1] = GameState.wrapPlayer(selectedType, player);
                                        changed = true;
                                    }
                                }
                            }
                            if( changed )
                            {
                                restoreNet.gameState.name = restoreNet.gameState.describePlayers(restoreNet.resources);
                                restoreNet.saveManager.saveGame( restoreNet.fileName, restoreNet.gameState );
                            }
                        }
                        // A zero mask means no remote seat: the game resumes in the game screen
                        // with this screen's intent extras, and this screen closes.
                        if( remoteMask == 0 )
                        {
                            restoreNet.app.dismissStartingToast( restoreNet, R.string.msgStrtResume );
                            final Intent intent = new Intent(restoreNet, GameActivity.class).putExtras(restoreNet.getIntent());
                            restoreNet.startActivity(intent);
                            restoreNet.finish();
                            proceed = false;
                        }
                        else
                        {
                            // A mask of -1 skips both launches and only re-enables the root view.
                            if( remoteMask > 0 )
                            {
                                Intent intent;
                                final NetLauncher launcher = restoreNet.launcher;
                                final String netPackage = launcher.netPackage;
                                // The network package is looked up only when it is not yet known.
                                // If it is still unknown afterwards, the upgrade dialog is shown
                                // instead of a launch.
                                if( null == netPackage )
                                {
                                    launcher.findNetPackage();
                                }
                                if( null != launcher.netPackage )
                                {
                                    final SaveManager saveManager = restoreNet.saveManager;
                                    final String fileName = restoreNet.fileName;
                                    final GameState gameState = restoreNet.gameState;
                                    final int previousLcsType = restoreNet.lcsType;
                                    final int lcsType = MenuUtils.toZeroBased(previousLcsType);
                                    launcher.launchStatus = launcher.checkLaunchStatus();
                                    // Only a launch status of 1 builds the intent. Any other
                                    // status leaves intent null, so nothing starts and the root
                                    // view is enabled again.
                                    if( launcher.launchStatus == 1 )
                                    {
                                        intent = new Intent();
                                        intent.setClassName( launcher.netPackage, "com.calnozo.kingsolo.net.NetChoiceActivity" );
                                        final KingSolo netApp = launcher.game;
                                        final Settings appSettings = netApp.settings;
                                        final ByteArrayOutputStream bytes = new ByteArrayOutputStream( 5000 );
                                        ObjectOutputStream out = null;
                                        boolean saved;
                                        try
                                        {
                                            // The game is written through an object stream into
                                            // GZIP, then into the save cipher's stream, then into
                                            // the byte buffer; 5000 is only the buffer's starting
                                            // size.
                                            out = new ObjectOutputStream( new GZIPOutputStream( saveManager.cipher.encryptStream( bytes ) ) );
                                            SaveManager.writeGame( out, gameState );
                                            saved = true;
                                        }
                                        catch( Exception e )
                                        {
                                            e.printStackTrace();
                                            StyledToast.showException( saveManager.activity, e, R.string.msgSaveFail, R.string.srGame, new Object[0] );
                                            saved = false;
                                        }
                                        // Closing writes the GZIP trailer and flushes every layer,
                                        // so the buffer holds a complete save only after this. A
                                        // failed close therefore also counts as a failed save.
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
                                            // The saved bytes, the zero-based lcs type, settings
                                            // values, the remote-seat mask and the file name
                                            // travel as extras to the network choice screen.
                                            intent.putExtra( "com.calnozo.kingsolo.common.SavedGame", bytes.toByteArray() );
                                            intent.putExtra( "com.calnozo.kingsolo.common.LcsType", lcsType )
                                                    .putExtra( "com.calnozo.kingsolo.common.KsnLightWarn", appSettings.keyLock.getBooleanValue() )
                                                    .putExtra( "com.calnozo.kingsolo.common.PlayerAppVers", appSettings.appVersion.getIntValue() )
                                                    .putExtra( "com.calnozo.kingsolo.common.RemotePlayersMaskExtra", remoteMask )
                                                    .putExtra( "com.calnozo.kingsolo.common.HasBkgrMusic", appSettings.musicSetIndex() == 3 )
                                                    .putExtra( "com.calnozo.kingsolo.common.FileName", fileName );
                                            // A name is sent for every seat, the local one
                                            // included. When lcsType is 2 and the local player has
                                            // no name, the demo player name is sent instead.
                                            for( int playerIx = 0; playerIx < DeckConstants.seatCount; ++playerIx )
                                            {
                                                String playerName = gameState.players[playerIx].score.name;
                                                if( playerIx == 0 && lcsType == 2 && CompatHelper.isNullOrEmpty( playerName ) )
                                                {
                                                    playerName = launcher.resources.getString( R.string.plrDemoName );
                                                }
                                                intent.putExtra( "com.calnozo.kingsolo.common.PlayerName"
                                                        + String.valueOf( playerIx ), playerName );
                                            }
                                            final Locale locale = netApp.locale;
                                            // The locale extra is added only when the app has a
                                            // locale set.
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
                                    final Activity myActivity = restoreNet;
                                    launcher.showNetUpgradeDialog( myActivity, restoreNet.resources );
                                    intent = null;
                                }
                                if( null != intent )
                                {
                                    // Before leaving, the starting toast is disabled and its
                                    // pending flag cleared, and a DeferredUiAction for the network
                                    // start message is posted to the UI thread.
                                    final StartingToast startingToast = restoreNet.app.startingToast;
                                    startingToast.setEnabled( false );
                                    startingToast.pending = false;
                                    restoreNet.runOnUiThread( new DeferredUiAction( startingToast, restoreNet, R.string.msgStrtNet, 1 ) );
                                    restoreNet.startActivity(intent);
                                    restoreNet.finish();
                                    proceed = false;
                                }
                            }
                        }
                        break;
                    default:
                        // Any other button opens the fixed details page with ACTION_VIEW. It
                        // starts, for a result under request code 901, only when
                        // CompatHelper.completeIntent returns true, and the root view then stays
                        // disabled.
                        final String startUri = "http://play.google.com/store/apps/details?id=com.calnozo.kingsolo.net";
                        final Uri storeUri = Uri.parse(startUri);
                        final String startAction = Intent.ACTION_VIEW;
                        final Intent intent = new Intent( startAction, storeUri );
                        if( CompatHelper.completeIntent( restoreNet, intent ) )
                        {
                            restoreNet.startActivityForResult( intent, 901 );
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
                final CardBackPickActivity cardBackPick = (CardBackPickActivity) target;
                // The view's tag must hold the card-back index as an Integer, because it is
                // unboxed in the comparison below.
                final Integer value = (Integer) clicked.getTag();
                final LabeledRangeSetting cardBackSetting = cardBackPick.settings.cardBack;
                final int cardBackIx = cardBackSetting.getIntValue();
                boolean changed = true;
                // Picking a different back moves the selected highlight from the previous view to
                // this one and stores the index; picking the current back changes nothing.
                if( cardBackIx != value )
                {
                    if( null != cardBackPick.selectedView )
                    {
                        cardBackPick.selectedView.setSelected(false);
                    }
                    cardBackPick.selectedView = clicked;
                    clicked.setSelected(true);
                    cardBackSetting.trySetValue(value);
                    changed = true;
                }
                else
                {
                    changed = false;
                }
                // The result tells the caller whether the card back changed, RESULT_OK if it did
                // and RESULT_CANCELED if not. The picker closes either way.
                cardBackPick.setResult(changed ? Activity.RESULT_OK : Activity.RESULT_CANCELED );
                cardBackPick.finish();
                break;
            case 5:
                final int clickedId = clicked.getId();
                final GameMenuActivity gameMenu = (GameMenuActivity) target;
                // Finds the menu item whose GameTables.buttonId equals the clicked view's id, and
                // the first match wins. With no match, the item stays 0 and is still passed to
                // selectMenuItem.
                final int[] ids = MenuUtils.copyIds(8);
                int buttonId = 0;
                for( int item : ids )
                {
                    final int itemButtonId = GameTables.buttonId( item );
                    if( itemButtonId == clickedId )
                    {
                        buttonId = item;
                        break;
                    }
                }
                gameMenu.selectMenuItem( buttonId );
                break;
            default:
                // Kinds above 5, including the 6 set on the achievement popup, run the
                // controller's frameTask directly.
                final TouchKeyController controller = (TouchKeyController) target;
                controller.frameTask.run();
                break;
        }
    }
}
