package app.game2;

import app.scoring.BackgroundWorker;

import app.game.config.DeckConstants;
import app.game.log.VoiceClient;
import app.game.players.GameHand;
import app.game.settings.Settings;
import app.game.toast.StyledToast;
import app.game.toast.ViewCallback;
import app.game.view.TableRenderer;
import app.game.ui.ActivityLaunchTask;
import app.game.ui.DialogClickListener;
import app.game.ui.MenuResultHandler;
import app.restore.SaveManager;
import app.scoring.AchievManager;
import app.compat.CompatHelper;
import ai.CardOdds;
import ai.GameTables;
import app.anim.NetLauncher;
import app.anim.SoundManager;
import app.anim.SoundPlayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.game.GameMenuActivity;
import com.calnozo.kingsolo.game.ScoreChartActivity;
import com.calnozo.kingsolo.hand.PlayerScore;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Accepts key and touch input for a game round and relays it to the board
 * and to the round's message queue.
 */
public final class TouchKeyController implements View.OnTouchListener, View.OnKeyListener, ViewCallback {

	public static final int[] TEXT_COLORS = {R.color.mmTxt, R.color.mmTxt2, R.color.mmTxt3};

	/**
	 * Key codes grouped by the action they trigger.
	 */
	public static final int[] SOFT_KEY_CODES = {KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_ENTER},
							  SPECIAL_KEY_CODES = {KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER},
							  MENU_KEY_CODES = {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_M},
							  HINT_KEY_CODES = {KeyEvent.KEYCODE_G},
							  PREV_TRICK_KEY_CODES = {KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_T};

	/**
	 * Determines whether the given key code is one of the special keys.
	 * @param keyCode code of the given key
	 * @return whether <em>keyCode</em> maps a special key.
	 */
	public static boolean isSpecialKey(int keyCode) {
		// Any key listed in SPECIAL_KEY_CODES counts; indexOfInt returns a negative value when the
		// code is absent.
		return 0 <= CompatHelper.indexOfInt(SPECIAL_KEY_CODES, keyCode);
	}
	
	/** Tasks bound to this controller. */
	public final ControllerTask frameTask = new ControllerTask(this, 0),
								 hintTask = new ControllerTask(this, 1);
	
	/** Task posted three seconds after a hint request that hands the turn over. */
	public final ControllerTask sendTextTimeout = new ControllerTask(this, 2);
	
	/** Activity hosting the game. */
	public final GameActivity activity;
	
	/** Game-round info. */
	public final GameState state;
	
	/** Game-table renderer. */
	public final TableRenderer board;
	
	/** Name of the file in which the game is saved. */
	public final String fileName;
	
	/**
	 * Passed in by the caller and kept as is; this class never reads it.
	 */
	public final AchievManager cancelListener;
	
	/** Thread that plays the round. */
	public final BackgroundWorker worker;
	
	public final SoundPlayer layout;
	
	public final SoundManager cardTheme;
	
	/** Message queue through which input and play of the round are controlled. */
	public final GameLoop messageQueue;
	
	/** Launches the 'send-text' activity. */
	public final NetLauncher netLauncher;
	
	/** Handler of the game menu, created on first use. */
	public MenuResultHandler pendingMenuLaunch = null;
	
	public GameListener viewHost = null;
	
	/** Listeners that are offered touch events not handled here. */
	public final LinkedList<View.OnTouchListener> touchListeners = new LinkedList<>();
	
	/** Listeners that are offered key events not handled here. */
	public final LinkedList<View.OnKeyListener> keyListeners = new LinkedList<>();
	
	/** Touch areas of the board's buttons. */
	public RectF menuBounds = null,
				  hintBounds = null, prevTricksBounds = null,
				  saveBounds = null, sendTextBounds = null;
	
	/** Areas in the top corners of the board. */
	public final RectF leftTapBounds, rightTapBounds;
	
	/** Toast currently shown, if any. */
	public StyledToast toast = null;
	
	/** Distance a pointer must move before the motion counts as a swipe. */
	public final float touchSlop;
	
	/** Saved-game manager, created on first use. */
	public SaveManager saveHelper = null;
	
	/** Position at which the tracked touch began; negative when no touch is tracked. */
	public float downX = -1.0f, downY = -1.0f;
	
	/** Time at which the tracked touch began. */
	public long downTime = 0;
	
	/**
	 * Guarded by this object's monitor. A stop with saving that is requested while suspended sets
	 * stopPending and saveRequested, and resume() acts on them.
	 */
	public boolean suspended = false, stopPending = false, saveRequested = false;
	
	public boolean inputLocked = false;
	
	public boolean dirty = false;
	
	/** Whether touches in the top corners trigger the back action. */
	public boolean tapZonesEnabled;
	
	public TouchKeyController(GameActivity activity, NetLauncher netLauncher, GameState state,
							  AchievManager cancelListener, TableRenderer board, String fileName) {
		super();
		
		this.activity = activity;
		this.netLauncher = netLauncher;
		this.state = state;
		this.board = board;
		this.fileName = fileName;
		this.cancelListener = cancelListener;
		
		// The worker runs the round task; requestStop and resume cast worker.target back to
		// RoundEndTask.
		this.worker = new BackgroundWorker(new RoundEndTask(activity, state, this, board));
		
		// The queue starts with no delay and no waiting flag, and posts back to this controller as
		// its view.
		GameLoop loop = new GameLoop();
		loop.delayUntil = 0L;
		loop.view = this;
		loop.messages = new LinkedList<>();
		this.messageQueue = loop;
		
		this.leftTapBounds = new RectF();
		this.rightTapBounds = new RectF();
		updateBounds();
		
		// Retrieve resolution-dependent preferences.
		float minSeparation = 0;
		// Prefer the density-scaled slop. If the reflective lookup fails, fall back to the
		// unscaled static slop. If both fail, the slop stays 0, so any movement at all counts as a
		// swipe.
		try {
			minSeparation = getSoftTouchSep(activity);
		} catch(Exception e) {
			try {
				minSeparation = getHardTouchSep();
			} catch(Exception f) {
				f.printStackTrace();
			}
		}
		this.touchSlop = (float) minSeparation;
		
		int defaultFlags = KingSolo.DEFAULT_FLAGS;
		Settings settings = ((KingSolo) activity.getApplication()).settings;
		float gain = settings.soundVolumeFraction();
		this.layout = new SoundPlayer(activity, gain);
		this.cardTheme = CardOdds.createAnimator(activity, gain);
		this.tapZonesEnabled = settings.fullScreen.getBooleanValue();
	}
	
	public final void pauseMessages() {
		messageQueue.cancelDelay();
	}
	
	/** Sends the appropriate message to the message queue. */
	public final void scheduleHintMessage() {
		// With no message box on the board, the turn goes to the system and a follow-up is posted.
		// Otherwise the message carries 0 and nothing is scheduled.
		boolean turnToSystem = !board.showMessageBox;
		final int MSG_TURN_TO_SYSTEM = turnToSystem ? 1 : 0;

		// Message 7 carries the turn target in arg1, where 1 means to the system.
		Message turnChange = Message.obtain(null, 7, MSG_TURN_TO_SYSTEM, 0);
		messageQueue.post(turnChange);
		
		if(turnToSystem)// Follow up after three seconds.
			new Handler(Looper.getMainLooper()).postDelayed(sendTextTimeout, 3000);
	}
	
	/** Recomputes the touch areas from the board's current layout. */
	public final synchronized void updateBounds() {
		final TableRenderer b = this.board;
		// No menu area while the info bitmap is missing; onTouch checks for null before testing
		// it.
		this.menuBounds = (b.infoBitmap == null) ? null
			: new RectF(b.labelX, b.labelY, b.labelX + b.infoBitmap.getWidth(), b.labelY + b.infoBitmap.getHeight());
		
		// Each corner zone covers a quarter of the half-width and half-height, which is one eighth
		// of the board. With centerX 400 and centerY 240, the left zone is (0,0)-(100,60) and the
		// right zone is (700,0)-(800,60).
		float leftMargin = 0.25f * b.centerX, bottomMargin = 0.25f * b.centerY;
		this.leftTapBounds.set(0, 0, leftMargin, bottomMargin);
		this.rightTapBounds.set(7 * leftMargin, 0, 2 * b.centerX, bottomMargin);
		
		// Each button area is centred on its anchor, and ">> 1" halves the integer size. A 71-wide
		// card spans 35 pixels to each side.
		this.hintBounds = new RectF(
			b.cardCenterX - (b.cardWidth >> 1),
			b.cardCenterY - (b.cardHeight >> 1),
			b.cardCenterX + (b.cardWidth >> 1),
			b.cardCenterY + (b.cardHeight >> 1));
		
		this.sendTextBounds = new RectF(
			b.discardX - (b.discardWidth >> 1),
			b.cardCenterY - (b.cardHeight >> 1),
			b.discardX + (b.discardWidth >> 1),
			b.cardCenterY + (b.cardHeight >> 1));
		
		this.saveBounds = new RectF(
			b.kittyX - (b.discardWidth >> 1),
			b.cardCenterY - (b.cardHeight >> 1),
			b.kittyX + (b.discardWidth >> 1),
			b.cardCenterY + (b.cardHeight >> 1));
		
		this.prevTricksBounds = new RectF(
			b.summaryX - (b.summaryWidth >> 1),
			b.summaryY - (b.summaryHeight >> 1),
			b.summaryX + (b.summaryWidth >> 1),
			b.summaryY + (b.summaryHeight >> 1));
	}
	
	//###########################################################################
	// General control functions
	
	/** Shows the info panel, updates the discard bitmap and sets the background. */
	public final void stopAndRedraw(int mode) {
		TableRenderer renderer = this.board;
		synchronized(renderer) {
			renderer.showInfoPanel = true;
			
			// The discard bitmap is only rebuilt once the board has a card size, which means it
			// has been laid out.
			if(renderer.cardSize > 0.0f)
				renderer.updateDiscardBitmap();
		}
		setBackground(mode);
	}
	
	/**
	 * Accepts the new size of the game layout.
	 * @param w
	 * @param h
	 */
	@Override
	public final void accept(View view, int w, int h) {
		// While the round thread runs, resizing goes through the queue so that it happens on that
		// thread. Older pending resize messages (what 5) are dropped so that only the latest size
		// is applied.
		if(worker.isAlive()) {
			// Replace any pending resize message with the new one.
			GameLoop playerQueue = messageQueue;
			// The list is locked so the queue cannot consume or add messages while they are
			// removed.
			synchronized(playerQueue.messages) {
				Iterator it = playerQueue.messages.iterator();
				while(it.hasNext()) {
					Message msg = (Message) it.next();
					if(msg.what == 5) it.remove();
				}
			}
			// arg1 and arg2 carry the new width and height.
			messageQueue.post(Message.obtain(null, 5, w, h));
		} else onSizeChanged(w, h);
	}
	
	/** Adds a listener that is offered unhandled key events. */
	public final synchronized void addKeyListener(View.OnKeyListener l) {
		this.keyListeners.add(l);
	}
	
	/** Adds a listener that is offered unhandled touch events. */
	public final synchronized void addTouchListener(View.OnTouchListener l) {
		// Touch listeners are locked on the list itself, because onTouch copies them under that
		// lock and not under this object.
		synchronized(this.touchListeners) {
			this.touchListeners.add(l);
		}
	}
	
	/** Marks the controller as suspended and clears pending requests. */
	public final synchronized void suspend() {
		this.suspended = true;
		this.stopPending = false;
		this.saveRequested = false;
	}
	
	/**
	 * Ends the suspension. A stop requested during the suspension is
	 * honored; otherwise a requested save is posted.
	 */
	public final synchronized void resume() {
		this.suspended = false;
		
		// A stop with saving that was deferred during the suspension is carried out now. If the
		// worker is alive, this call does not return normally; it throws an InterruptedException,
		// and the flags below stay set.
		if(this.stopPending) {
			boolean saveState = saveRequested;
			if(worker.isAlive()) {
				((RoundEndTask) worker.target).stop(saveState);
				// Leaves through an undeclared InterruptedException.
				throw TouchKeyController.<RuntimeException>sneakyThrow(new InterruptedException());
			}
		}
		else if(saveRequested) messageQueue.post(Message.obtain(null, 8));
		
		this.stopPending = false;
		this.saveRequested = false;
	}
	
	public final synchronized boolean isStopPending() { return stopPending; }
	
	public final void launchMenu() {
		// The handler is created once and reused.
		if(this.pendingMenuLaunch == null) {
			MenuResultHandler created = new MenuResultHandler();
			created.activity = activity;
			created.controller = this;
			created.menuHandler = state.config;
			this.pendingMenuLaunch = created;
		}
		
		MenuResultHandler handler = this.pendingMenuLaunch;
		
		// Nothing happens while the queue is suspended, so the menu is not opened twice.
		final boolean QUEUE_SUSPENDED = handler.controller.messageQueue.isSuspended();
		if(!QUEUE_SUSPENDED) {
			Bundle msgPayload = new Bundle();
			GameState gs = handler.controller.state;
			// Previous tricks are offered only during play, and only when the option is on or the
			// board does not have the focus.
			msgPayload.putBoolean("com.calnozo.kingsolo.PrevTricks",
				gs.hasPlayedTricks() && (gs.host.prevTricksOption.getBooleanValue()
				|| !handler.controller.board.hasFocus()));
			
			GameState saveState = handler.controller.state;
			msgPayload.putBoolean("com.calnozo.kingsolo.CanSaveGame",
				!saveState.isRemoteGame() && saveState.finished);

			VoiceClient lh = handler.menuHandler;
			if(lh != null) {
				msgPayload.putBoolean("com.calnozo.kingsolo.CanSendText",
					lh.hasQualifiedMicPlayer());
				
				if(handler.menuHandler.hasQualifiedMicPlayer()) {
					msgPayload.putBoolean("com.calnozo.kingsolo.CanVoiceStream", true);
					VoiceClient voice = handler.menuHandler;
					boolean enabled;
					synchronized(voice) {
						// Voice streaming counts as enabled only when no mask bits are set. The
						// mask is read under the client's own lock.
						enabled = voice.voiceMask == 0;
					}
					msgPayload.putBoolean("com.calnozo.kingsolo.VoiceStreamEnabled", enabled);
					msgPayload.putBoolean("com.calnozo.kingsolo.IsVoiceStreaming",
						handler.menuHandler.getVoiceOn());
				}
			}
			
			// Show the menu.
			handler.activity.runOnUiThread(new ActivityLaunchTask(handler.activity,
				222, GameMenuActivity.class, msgPayload, handler));
			
			// Hand the turn over while the menu is shown.
			Message turnChange = Message.obtain(null, 7, 1/*to system*/, 0);
			// The turn is handed to the system while the menu is open.
			handler.controller.messageQueue.post(turnChange);
		}
	}
	
	/** @return whether the message queue is active. */
	public final synchronized boolean isQueueRunning() { return messageQueue.isActive(); }
	
	/** @return whether the worker's task is waiting. */
	public final boolean isWorkerWaiting() {
		BackgroundWorker w = worker;
		if(w != null) {
			RoundEndTask task = (RoundEndTask) w.target;
			if(task != null) {
				boolean waiting;
				// The waiting flag is read under the task's lock, which is the lock the task uses
				// to set it.
				synchronized(task) {
					waiting = task.stopped;
				}
				if(waiting) return true;
			}
		}
		return false;
	}
	
	/** Posts a quit message to the message queue. */
	public final synchronized void requestQuit() {
		messageQueue.post(Message.obtain(null, 6));
	}
	
	/**
	 * Shows the exit/save dialog for the given event.
	 * @param counter code identifying the event, from 1 to 6.
	 * @param player_ix index of the player whose name is shown in the title
	 * 		for the events that name a player.
	 */
	public final void showErrorDialog(int counter, int player_ix) {
		// The event code is stored in the state before the dialog is built, so the dialog's
		// listeners can read it.
		state.counter = counter;
		int title;
		switch(counter) {
			case 1: title = R.string.ttlExit; break;
			case 2: title = R.string.ttlServiceErr; break;
			case 3: title = R.string.ttlNoAccess; break;
			case 4: title = R.string.ttlNoNet; break;
			case 5: title = R.string.ttlRemoteTerm; break;
			case 6: title = R.string.ttlRemoteNetErr; break;
			// Codes outside 1..6 throw a NullPointerException.
			default: throw null;
		}
		
		boolean hideName;
		switch(counter) {
			case 1: hideName = true; break;
			case 2: hideName = true; break;
			case 3: hideName = false; break;
			case 4: hideName = true; break;
			case 5: hideName = false; break;
			case 6: hideName = false; break;
			default: throw null;
		}
		
		boolean showCancel;
		switch(counter) {
			case 1: showCancel = true; break;
			case 2: showCancel = false; break;
			case 3: showCancel = false; break;
			case 4: showCancel = false; break;
			case 5: showCancel = false; break;
			case 6: showCancel = false; break;
			default:  throw null;
		}
		
		// Events 1, 2 and 4 use the plain title. The others format the title with the named
		// player's name, so player_ix must be a valid seat.
		if(hideName) showSaveDialog(showCancel, title);
		else {
			GameHand[] players = this.state.players;
			showSaveDialog(showCancel, title, players[player_ix].score.name);
		}
	}
	
	/**
	 * Lays out the board for the given size, or for the size of its view
	 * when no size is given, and refreshes the display.
	 * @see #addKeyListener
	 * @see #removeKeyListener
	 * @see #addTouchListener
	 * @see #removeTouchListener
	 */
	public final synchronized void onSizeChanged(int w, int h) {
		if(activity.isFinishing()) return;
		
		// A size of zero or less means the current size of the board view is used.
		if(0 < w && 0 < h)// Size info has been passed.
			this.board.layoutBoard(w, h);
		else {
			TableRenderer b = this.board;
			View view = b.boardView;
			b.layoutBoard(view.getWidth(), view.getHeight());
		}
		
		updateBounds();
		
		// A view host, when present, redraws the board itself. Otherwise the board is invalidated
		// only while the round thread runs.
		if(this.viewHost != null) this.viewHost.refreshView();
		else if(this.worker.isAlive())
			this.board.invalidateBoard();
	}
	
	/**
	 * Shows the <i>save</i> dialog if the game can be saved, otherwise
	 * requests a stop without saving.
	 * @param showCancel if <em>true</em>, add a 'Cancel' button and allow
	 * 		cancelling, otherwise just show 'Yes'-'No'.
	 * @param titleId ID of the string resource to use as the dialog title
	 * @param values arguments used to format the title
	 */
	public final void showSaveDialog(boolean showCancel, int titleId, Object... values) {
		GameState s = this.state;
		// Only a finished local game gets the dialog. Otherwise the round stops at once without
		// saving.
		if(!s.isRemoteGame() && s.finished) {
			GameActivity act = this.activity;
			if(!act.isFinishing()) {
				Dialog previous = act.dialog;
				// Any dialog already showing is cancelled first, so only one is ever kept in
				// act.dialog.
				if(previous != null) {
					previous.cancel();
					act.dialog = null;
				}
				// The round's queue is held while the dialog is open.
				act.game.messageQueue.setSuspended(true);
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				// Without values the resource title is used as is; with values it is formatted
				// through the localized context.
				if(values.length <= 0) builder.setTitle(titleId);
				else builder.setTitle(act.resources.getString(titleId, values));
				
				Resources resources = act.getResources();
				String prompt = resources.getString(R.string.prptSave);
				// Add a warning when the save file already exists.
				TouchKeyController c = act.game;
				String name = c.fileName;
				// When the named save file already exists, a warning is added that it will be
				// replaced.
				builder.setMessage(name != null && new File(c.activity.getFilesDir(), name).exists()
					? prompt + "\n" + resources.getString(R.string.warnSave) : prompt);
				DialogClickListener listener = act.clickListener;
				builder.setNegativeButton(R.string.no, listener);
				builder.setPositiveButton(R.string.yes, listener);
				if(showCancel) {
					builder.setNeutralButton(R.string.cancel, listener);
					builder.setOnCancelListener(act.cancelListener);
				}
				else builder.setCancelable(false);
				
				(act.dialog = builder.create()).getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				act.dialog.show();
			}
		}
		else requestStop(false);
	}
	
	/** Removes a key listener. */
	public final synchronized void removeKeyListener(View.OnKeyListener l) {
		this.keyListeners.remove(l);
	}
	
	/** Receives key-press events. Keys are handled on key-down.
	* @param view view that received the event
	* @param keyCode numeric code for the key that was pressed (see 'KeyEvent')
	* @param event the key event
	* @return whether the event was handled */
	@SuppressWarnings("null")
	@Override
	public final boolean onKey(View view, int keyCode, KeyEvent event) {
		int action = event.getAction();
		boolean isFocused = this.board.hasFocus();
		
		if(action == KeyEvent.ACTION_DOWN) {
			// Left and right move the focus.
			if(isFocused && state.canStartTrick()) {
				final int seek;
				switch(keyCode) {
					case KeyEvent.KEYCODE_DPAD_LEFT: seek = -1; break;
						case KeyEvent.KEYCODE_DPAD_RIGHT: seek = 1; break;
							default: seek = 0;
				}
				
				if(seek != 0) {
					if(toast != null) {
						toast.cancel();
						toast = null;
					}
					
					board.moveFocus(seek);
					sendRefresh();
					return true;
				}
			}
			
			boolean mappedKey = 0 <= CompatHelper.indexOfInt(MENU_KEY_CODES, keyCode);
			// With the focus held, a menu key or the centre key clears the focus instead of
			// opening the menu.
			if(isFocused && (mappedKey ||
				keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
				cancelTrick();
				return true;
			}
			
			if(mappedKey) {
				launchMenu();
				return true;
			}
			
			if(0 <= CompatHelper.indexOfInt(HINT_KEY_CODES, keyCode)) {
				scheduleHintMessage();
				return true;
			}
			
			if(0 <= CompatHelper.indexOfInt(PREV_TRICK_KEY_CODES, keyCode) && state.hasPlayedTricks()) {
				goToPreviousTrick();
				return true;
			}
		}
		
		// Without focus, offer the event to the registered listeners.
		if(!isFocused)
			for(View.OnKeyListener l: getKeyListeners())
				if(l.onKey(view, keyCode, event)) return true;
		
		return false;
	}
	
	/** @return the registered key listeners. */
	private synchronized List<View.OnKeyListener> getKeyListeners() {
		// A copy, so a listener may add or remove listeners while onKey goes through them.
		return new ArrayList<View.OnKeyListener>(keyListeners);
	}
	
	/**
	 * Receives screen-touch input.
	 * @param view view that received the event
	 * @param event object that provides information about the position and
	 * 		action of the event.
	 * @return whether the event was handled
	 */
	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		final int action = event.getAction();
		boolean isFocused = this.board.hasFocus();

		final float x = event.getX(), y = event.getY();
		if(action == MotionEvent.ACTION_DOWN) {
			// The menu area is tested first. It clears the focus when the focus is held, and opens
			// the menu otherwise.
			if(menuBounds != null && menuBounds.contains(x, y))// Menu button selected.
				{
					if(isFocused) cancelTrick();
					else launchMenu();
				return true;
			}
			
			// With the focus held, a press starts tracking for a swipe or long press and hides all
			// other buttons.
			if(isFocused) {
				downX = x;
				downY = y;
				downTime = SystemClock.uptimeMillis();
				return true;
			}
			
			if(state.hasPlayedTricks() && prevTricksBounds != null
				&& prevTricksBounds.contains(x, y)) {
				goToPreviousTrick();
				return true;
			}
			
			if(this.board.showSeatInfo
				&& hintBounds != null && hintBounds.contains(x, y))// Hint button.
				{
					scheduleHintMessage();
				return true;
			}
			
			if(this.board.canSelectCards()
				&& saveBounds != null && saveBounds.contains(x, y))// Voice button.
				{
					VoiceClient lh = this.state.config;
					// Message 41 turns voice off when it is on; message 40 turns it on.
					lh.send(Message.obtain(null, lh.voiceOn ? 41 : 40));
				return true;
			}
			
			if(this.board.isShowingInfo()
				&& sendTextBounds != null && sendTextBounds.contains(x, y))// Text-panel button selected.
				{
					shareGameText();
				return true;
			}
			
			if(this.tapZonesEnabled && (leftTapBounds.contains(x, y) || rightTapBounds.contains(x, y)))
				{
					activity.handleBackPress();
				return true;
			}
		}
		
		// Tracking is active only while downX is not negative. Every path that ends tracking
		// resets it to -1.
		if(isFocused && downX >= 0f)// Already tracking an input-event.
			{
				if(action == MotionEvent.ACTION_CANCEL) {
					downX = downY = -1.0f;
					return true;
				}
				
				int duration = (int) (SystemClock.uptimeMillis() - downTime);
				float dx = x - downX, dy = y - downY;
				
				// A press held in place for 2.5 seconds clears the focus, and this is checked on
				// every event, not just on release.
				if(TouchKeyController.isLongPress(dx, dy, touchSlop, duration)) {
					cancelTrick();
					downX = downY = -1.0f;
					return true;
				}
				
				if(action == MotionEvent.ACTION_UP) {
					if(TouchKeyController.isFlingLateral(dx, dy, touchSlop, duration)
						&& state.canStartTrick()) {
						if(toast != null) {
							toast.cancel();
							toast = null;
						}
						
						// The swipe direction chooses the step: a positive dx gives +1 and a
						// negative dx gives -1.
						if(board.moveFocus((int)Math.signum(dx))) {
							sendRefresh();
						}
					}
					
					// Done tracking, reset to initial event-state.
					downX = downY = -1.0f;
				}
				
				return true;
			}
		
		// Offer the event to a copy of the registered listeners.
		LinkedList<View.OnTouchListener> ls = new LinkedList<>();
		synchronized(touchListeners) {
			ls.addAll(touchListeners);
		}
		for(View.OnTouchListener l: ls)
			if(l.onTouch(view, event)) return true;
		
		return false;
	}
	
	/** Removes a touch listener. */
	public final synchronized void removeTouchListener(View.OnTouchListener l) {
		synchronized(touchListeners) {
			touchListeners.remove(l);
		}
	}
	
	/**
	 * Initiates the process of stopping the game play.
	 * @param saveState whether to save the game before exiting. While suspended,
	 * 	a stop with saving is deferred until the controller is resumed.
	 */
	public final synchronized void requestStop(boolean saveState) {
		if(activity.isFinishing()) return;
		
		// A save requested earlier is kept even if this call asks for no save.
		saveState |= saveRequested;
		// Only a stop with saving is deferred while suspended. A stop without saving goes ahead at
		// once.
		if(suspended && saveState) {
			saveRequested = true;
			stopPending = true;
		}
		else if(worker.isAlive()) {
			((RoundEndTask) worker.target).stop(saveState);
			// The interrupt wakes the round thread if it is blocked, so it notices the stop.
			worker.interrupt();
		}
	}
	
	/** Posts a refresh message if the message queue is delayed. */
	public final void sendRefresh() {
		// A refresh is posted only while the queue is delayed, because an active queue redraws on
		// its own.
		if(messageQueue.isDelayed())
			messageQueue.post(Message.obtain(null, 10));
	}
	
	/** Saves the game to the file named by <em>fileName</em>. */
	public final void saveGame() {
		if(saveHelper == null)
			saveHelper = new SaveManager(activity);
		
		saveHelper.saveGame(fileName, state);
	}
	
	/**
	 * Sets the backdrop based on the given dealer mode.
	 * @param dealer the backdrop to display or refresh.
	 */
	public final void setBackground(int dealer) {
		synchronized(board) {
			// The bitmap is reloaded only when the mode changes. A theme id of 0 leaves no icon.
			if(dealer != board.dealerMode) {
				TableRenderer.recycleBitmap(board.trumpIcon);
				board.dealerMode = dealer;
				
				int fix = GameTables.themeRes(dealer);
				board.trumpIcon = (fix == 0) ? null : CompatHelper.loadScaledBitmap(board.resources, fix, Bitmap.Config.ARGB_4444,
					board.discardWidth, board.cardHeight);
			}
		}
		
		// Show the change.
		sendRefresh();
	}

	/** Shows the in-round score chart; with a callback it is started for a result. */
	public final void showScores(StartIntentOnResult callback) {
		// Only the first seatCount players are copied, so players must hold at least that many.
		PlayerScore[] scores = new PlayerScore[DeckConstants.seatCount];
		GameHand[] players = state.players;

		for(int i = 0; i < scores.length; i++)
			scores[i] = players[i].score;
		
		Bundle extras = new Bundle();
		extras.putSerializable("com.calnozo.kingsolo.PlayerScore", scores);
		extras.putBoolean("com.calnozo.kingsolo.InsideGame", true);
		
		if(callback == null) activity.startActivity(
			new Intent(activity, ScoreChartActivity.class).putExtras(extras));
		else {
			extras.putBoolean("com.calnozo.kingsolo.ForResult", true);
			activity.startChildActivity(223,
				ScoreChartActivity.class, extras, callback);
		}
	}
	
	/**
	 * Launches the 'send-text' activity for the game.
	 */
	public final void shareGameText() {
		int defaultFlags = KingSolo.DEFAULT_FLAGS;
		KingSolo app = (KingSolo) activity.getApplication();
		app.dismissStartingToast(activity, R.string.msgStrtSndText);
		
		GameState gs = state;
		VoiceClient lh = gs.config;
		GameHand[] players = gs.players;
		String[] name = new String[players.length];
		for(int i = 0; i < name.length; i++) {
			// Names are stored by global seat, so the array order can differ from the local order
			// of players.
			name[lh.toGlobalSeat(i)] = players[i].score.name;
		}
		
		gs.bonus = 0;
		board.updateDiscardBitmap();
		sendRefresh();
		
		int primary_ix = lh.seatIndex;
		Messenger remoteMessenger = lh.remote;
		
		NetLauncher netLauncher = this.netLauncher;
		
		Intent sndTextIntent = null;
		// The status is cached in the launcher. When it is not 1, no intent is built and the
		// install or upgrade dialog shows instead.
		if((netLauncher.launchStatus = netLauncher.checkLaunchStatus()) == 1) {
			sndTextIntent = new Intent();
			sndTextIntent.setClassName(netLauncher.netPackage, "com.calnozo.kingsolo.net.SndTextActivity");
			
			KingSolo mainGame = netLauncher.game;
			Settings sp = mainGame.settings;
			sndTextIntent
				.putExtra("com.calnozo.kingsolo.common.HasBkgrMusic", sp.musicSetIndex() != 1)
				.putExtra("com.calnozo.kingsolo.common.PlayerName", name)
				.putExtra("com.calnozo.kingsolo.common.FileName", remoteMessenger)
				.putExtra("com.calnozo.kingsolo.common.RemotePlayersMaskExtra", primary_ix);
			
			if(mainGame.locale != null)
				sndTextIntent.putExtra("com.calnozo.kingsolo.common.Locale", mainGame.locale);
			
			NetLauncher.addBackgroundExtras(mainGame, sp, sndTextIntent);
		}
		
		if(sndTextIntent != null) activity.startActivity(sndTextIntent);
		else netLauncher.showNetUpgradeDialog(activity, netLauncher.resources);
	}
	
	/**
	 * Delays the message queue.
	 * @param millis delay interval. If this value is not positive,
	 * 		the call does nothing.
	 */
	public final void scheduleDelayedMessage(int millis) {
		// A zero or negative delay is ignored. Otherwise the delay ends at uptime + millis; for
		// example, 500 at uptime 10000 ends at 10500.
		if(millis <= 0) return;
		
		long stopTime = SystemClock.uptimeMillis() + millis;
		GameLoop loop = messageQueue;
		loop.delay(stopTime);
		loop.runLoop();
	}
	
	/** Focuses the most recent trick in the history.
	 * @return whether there is a previous trick that may be viewed. */
	public final boolean goToPreviousTrick() {
		boolean changeTrick = true;
		TableRenderer renderer = this.board;
		synchronized(renderer) {
			// An empty history leaves the focus as it is and returns false.
			int last = renderer.game.trickHistory.size() - 1;
			if(last < 0) changeTrick = false;
			else renderer.focusIndex = last;
		}
		if(changeTrick) {
			messageQueue.startTiming();
			
			sendRefresh();
			if(state.canStartTrick())
				(toast = StyledToast.makeText(activity, R.string.msgPrevTricks,
					Toast.LENGTH_SHORT)).show();
		}
		
		return changeTrick;
	}
	
	/**
	 * Clears the focus of the board.
	 * @return whether the board had the focus
	 */
	public final boolean cancelTrick() {
		if(null != board && board.hasFocus()) {
			synchronized(board) {
				board.focusIndex = -1;
				// notify wakes one thread that is waiting on the board's monitor after the focus
				// is cleared.
				board.notify();// Wake a thread waiting on the board.
			}
			
			if(toast != null) {
				toast.cancel();
				toast = null;
			}
			
			messageQueue.stopTiming();
			sendRefresh();
			
			return true;
		}
		
		return false;
	}
	
	public final void clearDelay() {
		GameLoop loop = messageQueue;
		// Setting the delay to 0 ends the delay at once, and the loop is run again.
		loop.delay(0);
		loop.runLoop();
	}

	/**
	 * Obtains the scaled touch slop through reflection.
	 * @return the scaled touch slop of the given context
	 */
	@SuppressWarnings("unchecked")
	private static float getSoftTouchSep(Context ctxt) throws NoSuchMethodException,
														InvocationTargetException,
														IllegalAccessException {
		Method m = ViewConfiguration.class.getMethod("get", new Class[] {Context.class});
		Object rel_instance = m.invoke(null, new Object[] {ctxt});

		m = ViewConfiguration.class.getMethod("getScaledTouchSlop", new Class[] {});
		rel_instance = m.invoke(rel_instance, new Object[] {});
		
		// The reflective call returns the int boxed as an Integer, and it is widened to float.
		return ((Integer) rel_instance).intValue();
	}
	
	/**
	 * Obtains the unscaled touch slop through reflection.
	 * @see #getSoftTouchSep
	 * @return the static touch slop
	 */
	@SuppressWarnings("unchecked")
	private static float getHardTouchSep() throws NoSuchMethodException,
														InvocationTargetException,
														IllegalAccessException {
		Method m = null;
		Object rel_instance = null;
		
		m = ViewConfiguration.class.getMethod("getTouchSlop", new Class[] {});
		rel_instance = m.invoke(null, new Object[] {});
		
		return ((Integer) rel_instance).intValue();
	}
	
	/**
	 * Checks whether a touch stayed within the slop for at least 2.5 seconds.
	 * @param dx difference between starting, ending x-coordinates
	 * @param dy difference between starting, ending y-coordinates
	 * @param sep slop distance
	 * @param millis duration of the touch
	 */
	private static boolean isLongPress(float dx, float dy, float sep, int millis) {
		return CompatHelper.hypot(dx, dy) < sep
			&& millis >= 2500;
	}
	
	/**
	 * Checks whether a touch was a quick, mostly horizontal swipe.
	 * @param dx difference between starting, ending x-coordinates
	 * @param dy difference between starting, ending y-coordinates
	 * @param sep slop distance
	 * @param millis duration of the touch
	 */
	private static boolean isFlingLateral(float dx, float dy, float sep, int millis) {
		// A fling is at least the slop long, shorter than 1.5 seconds, and mostly horizontal, with
		// |dy| ≤ 0.3·|dx|. For example, dx 100 allows |dy| up to 30.
		return (sep <= CompatHelper.hypot(dx, dy)) && (millis < 1500)
			&& (Math.abs(dy) <= 0.3f * Math.abs(dx));
	}
	
	/** Throws the given exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
