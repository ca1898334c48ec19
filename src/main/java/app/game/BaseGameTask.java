package app.game;

import android.os.SystemClock;
import android.view.View;

import app.anim.SoundPlayer;
import app.game.log.VoiceClient;
import app.game.settings.Settings;
import app.game.view.TableRenderer;
import app.game2.GameListener;
import app.game2.GameState;
import app.game2.TouchKeyController;

import com.calnozo.kingsolo.game.GameActivity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Base class of the game tasks, which may save and restore their state.
 *
 */
public abstract class BaseGameTask {

	/** Playback rate modifiers, indexed by seat. */
	public static final float[] scaleFactors = new float[]{
		(float)Math.sqrt(1d / 2),
		1.0f,
		(float)Math.sqrt(2)
	};

	public GameActivity activity;
	public TouchKeyController eventBus;
	public TableRenderer table;
	public final VoiceClient logger;
	public final GameState game;
	public SoundPlayer helper;
	public long lastActionTime;

	/**
	 * Constructor.
	 */
	public BaseGameTask(GameState game) {
		this.game = game;
		logger = game.config;
	}

	/**
	 * Cleans up listeners and a few related bits and pieces.
	 */
	public final void releaseListeners() {
		// Zero makes isCooldownElapsed() return false until the task is prepared again.
		lastActionTime = 0;
		if (this instanceof View.OnTouchListener) {
			eventBus.removeTouchListener((View.OnTouchListener)this);
		}
		if (this instanceof View.OnKeyListener) {
			eventBus.removeKeyListener((View.OnKeyListener)this);
		}
		TouchKeyController ctl = eventBus;
		// viewHost is changed under the controller's lock, as in prepareTask().
		synchronized (ctl) {
			ctl.viewHost = null;
		}
	}

	/**
	 * Tells whether the double-action cooldown timer has expired.
	 * @param now The current time in milliseconds (may be zero).
	 * @return True if the task was prepared and either now is zero or the cooldown set by prepareTask() has expired, false otherwise.
	 */
	public final boolean isCooldownElapsed(long now) {
		long last = lastActionTime;
		// Needs a prepared task; a now of zero skips the time check, otherwise at least 500 ms
		// must have passed, so 499 ms after preparing gives false.
		return (last != 0 && (now == 0 || now - last >= 500));
	}

	/**
	 * Applies relevant settings.
	 * @param settings The settings object.
	 */
	public void applySettings(Settings settings) {
		return;
	}

	/**
	 * Executes this task.
	 */
	public abstract void execute();

	/**
	 * Restores relevant state data.
	 * @param in the object input stream.
	 * @throws IOException Thrown if an I/O error occurs while reading.
	 * @throws ClassNotFoundException Thrown if class data is missing while reading.
	 */
	public void restoreState(ObjectInputStream in) throws IOException, ClassNotFoundException {
		return;
	}

	/**
	 * Saves relevant state data.
	 * @param out the object output stream.
	 * @throws IOException Thrown if an I/O error occurs while writing.
	 */
	public void saveState(ObjectOutputStream out) throws IOException {
		return;
	}

	/**
	 * Prepares the task for running.
	 */
	public final void prepareTask() {
		// set new time
		lastActionTime = SystemClock.uptimeMillis();
		eventBus.cancelTrick();
		// invoke GC
		System.gc();
		// register listeners
		if (this instanceof View.OnTouchListener) {
			eventBus.addTouchListener((View.OnTouchListener)this);
		}
		if (this instanceof View.OnKeyListener) {
			eventBus.addKeyListener((View.OnKeyListener)this);
		}
		if (this instanceof GameListener) {
			TouchKeyController ctl = eventBus;
			GameListener listener = (GameListener)this;
			synchronized (ctl) {
				// A task that is a GameListener becomes the controller's view host until
				// releaseListeners() clears it.
				ctl.viewHost = listener;
			}
		}
	}

}
