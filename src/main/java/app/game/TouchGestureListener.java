/*
 * Routes gesture callbacks to a target chosen by kind. Kind 0 is a DealHandler whose taps set
 * keyPressed after the cooldown, and kinds 1 and 2 are a ScoringPhase and a PlayRoundTask whose
 * tap pauses the event bus. Kind 3 is a BoardTouchListener whose taps toggle pause and whose
 * vertical scrolls move a MessageScroller. target is cast according to kind, so the two
 * constructor arguments must agree.
 */
package app.game;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.calnozo.kingsolo.extra.ui.BoardTouchListener;
import com.calnozo.kingsolo.extra.ui.MessageScroller;

public final class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
	
	public final Object target;
	public final int kind;
	
	public TouchGestureListener(int type, Object view) {
		kind = type;
		target = view;
	}

	/**
	 * Returns true for every kind, so the view's touch listener claims the down event and keeps
	 * receiving the rest of the gesture.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		switch(kind) {
			case 0: {
				return true;
			}
			case 1: {
				return true;
			}
			case 2: {
				return true;
			}
			case 3: {
				return true;
			}
		}
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Kind 0 reacts both here and in onSingleTapConfirmed; the cooldown check decides whether
		// keyPressed is set.
		switch(kind) {
			case 0: {
				DealHandler dh = (DealHandler)target;
				long ts = e.getEventTime();
				if(dh.isCooldownElapsed(ts)) {
					dh.keyPressed = true;
				}
				return true;
			}
			case 1: {
				ScoringPhase view = (ScoringPhase)target;
				synchronized(view) {
					view.eventBus.pauseMessages();
				}
				return true;
			}
			case 2: {
				PlayRoundTask view = (PlayRoundTask)target;
				view.eventBus.pauseMessages();
				return true;
			}
		}
		return super.onSingleTapUp(e);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		switch(kind) {
			case 0: {
				DealHandler plh = (DealHandler)target;
				long ts = e.getEventTime();
				if(plh.isCooldownElapsed(ts)) {
					plh.keyPressed = true;
				}
				return true;
			}
			case 3: {
				BoardTouchListener blt = (BoardTouchListener)target;
				// Pause toggling applies only while the activity's worker thread is a
				// MessageScroller.
				Thread t = blt.activity.worker;
				if(t!=null && (t instanceof MessageScroller)){
					blt.activity.setPaused(!blt.activity.isPaused());
				}
				return true;
			}
		}
		return super.onSingleTapConfirmed(e);
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		switch(kind) {
		case 3: {
			BoardTouchListener blt = (BoardTouchListener)target;
			Thread t = blt.activity.worker;
			if(t!=null && (t instanceof MessageScroller) && Math.abs(distanceY)>=1) {
				double angle = Math.abs(Math.atan2(distanceY, distanceX));
		    	// Only near-vertical scrolls pass: the vector's angle from the x axis must lie
		    	// between 60 and 120 degrees. For example, dx 1 and dy 3 give about 72 degrees and
		    	// scroll by 3 pixels.
		    	if(angle >= Math.PI/3.f && angle <= 2f * Math.PI/3.f){
		    		((MessageScroller)blt.activity.worker).scrollBy((int)distanceY);
		    	}
			}
			return true;
		}
			default:
				return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}
}
