/*
 * Deals the deck two cards at a time to each seat and, on the first rows, to the centre pile, then
 * optionally rotates the board from the dealer to the leader. When the current player is a
 * RemotePlayer the deck is read from it; otherwise it is shuffled locally and sent to the logger.
 * Progress lives in savedRow, savedCol, savedOffset and savedCards, which saveState/restoreState
 * persist so a loaded game resumes at the next two-card turn. A tap or special key sets
 * keyPressed, which skips the remaining deal animations but not the dealing itself.
 */
package app.game;

import app.anim.SoundEffect;
import app.compat.CompatHelper;
import app.game.config.DeckConstants;
import app.game.log.RemotePlayer;
import app.game.log.VoiceClient;
import app.game.players.CardPile;
import app.game.players.CardZone;
import app.game.players.GameHand;
import app.game.settings.Settings;
import app.game.settings.TweakSet;
import app.game.util.MenuUtils;
import app.game.view.CardBitmapCache;
import app.game.view.PileLayout;
import app.game2.GameState;
import app.game2.TouchKeyController;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.calnozo.common.widget.PCBoardView;
import com.calnozo.kingsolo.data.PlayingCard;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Random;

public final class DealHandler extends BaseGameTask implements View.OnTouchListener, View.OnKeyListener {
	
	public int pileType;
	public int pileIndex;
	public boolean dealAll;
	public final boolean simpleMode;
	public final Random random;
	/**
	 * Rows of the deal: each row gives one two-card turn per target, so a pile of cardsPerPile
	 * cards needs half as many rows.
	 */
	public final static int HALF_WIDTH = DeckConstants.cardsPerPile / 2;
	/**
	 * The first HALF_HEIGHT rows also feed the centre pile two cards each, which gives it
	 * remainderCards.
	 */
	public final static int HALF_HEIGHT = DeckConstants.remainderCards / 2;

	public PlayingCard[] savedCards = null;
	public int savedRow = 0;
	public int savedCol = 0;
	public int savedOffset = 0;
	public boolean keyPressed = false;
	public final GestureDetector gestureDetector;
	
	public DealHandler(GameState variant) {
		super(variant);
		TweakSet s = variant.host;
		TouchGestureListener tgl = new TouchGestureListener(0, this);
		// faceUp or a remote game turns dealAll on; simpleMode needs both.
		dealAll = s.faceUp.getBooleanValue();
		simpleMode = dealAll && variant.isRemoteGame();
		dealAll |= variant.isRemoteGame();
		random = variant.random;
		gestureDetector = CompatHelper.createGestureDetector(activity, tgl);
	}

	@Override
	public void execute() {
		
		prepareTask();
		GameHand[] players = game.players;
		CardZone center = game.scoreboard;
		game.leadSuit = -1;
		int topSeat = game.currentPlayer;
		CardZone dealer = players[topSeat];
		boolean remote = dealer instanceof RemotePlayer;
		// Two-card buffer reused for each turn.
		PlayingCard[] arr = new PlayingCard[2];

		// A fresh deal resets progress; a loaded game keeps the restored values and reuses
		// savedCards.
		if(!game.loaded) {
			keyPressed = false;
			savedOffset = savedCol = savedRow = 0;
			if(remote) {
				table.invalidateBoard();				
				VoiceClient log = this.logger;
				PlayingCard[] cards = null;
				// Blocks until the remote log supplies the hand, then clears log.hand under its
				// lock so the next deal waits for new data.
				while((cards = log.getHand())==null) {
					log.waitForData();
				}
				synchronized (log) {
					log.hand = null;
				}
				savedCards = cards;
			}
			else {
				// Create a shuffled array of cards already in predetermined dealing sequence
				int count = DeckConstants.cardCount;
				// Card i of the dealing sequence is built from the i-th shuffled index, so
				// savedOffset walks the deck in dealing order.
				int[] shuffleSet = CompatHelper.shuffledIndices(random, count);
				PlayingCard[] cards = new PlayingCard[count];
				for(int index = 0; index<DeckConstants.cardCount; index++) {
					int offset = shuffleSet[index];
					cards[index] = new PlayingCard(offset);
				}
				savedCards = cards;
				VoiceClient log = this.logger;
				
				if(log!=null) {
					// Payload: a fixed type byte, the dealer's global seat, then one byte per card
					// index, count+2 bytes in all.
					byte[] data = new byte[count+2];
					data[0] = 31;
					data[1] = (byte)log.toGlobalSeat(topSeat);
					for(int index=0; index<count; ++index) {
						PlayingCard card = cards[index];
						data[index+2] = (byte)card.getIndex();
					}
					Message msg = Message.obtain(null, 52);
					Bundle b = new Bundle();
					b.putByteArray("com.calnozo.kingsolo.Wrap", data);
					msg.setData(b);
					log.send(msg);
				}
			}
		}
		
		for(int index=0; index<DeckConstants.playersPerDeal; ++index) {
			CardZone p = players[index];
			boolean active = false;
			// In simpleMode every seat is active; with dealAll only the leader is. Inactive hands
			// have their overlap reset to 0.
			if(simpleMode || (dealAll && index==game.leader)){
				active = true;
			}
			p.setActive(active);
			if(!active) {
				PileLayout layout = p.state;
				if(0.0f != layout.overlap) {
					layout.overlap = 0.0f;
					p.changed = true;
				}
			}
			p.changed = true;
		}
		
		center.setActive(simpleMode);
		center.changed = true;
		table.updateInfoBitmap();
		table.updateHighlightBorder();
		eventBus.updateBounds();
		table.drawScoreBitmaps();
		table.viewMode = 1;
		table.showSeatInfo = false;
		table.showBoard = false;
		table.invalidateBoard();
		boolean suspended = false;

		// Loop by cards per player
		for(;savedRow<HALF_WIDTH; savedCol=0, savedRow++) {
			// Rows below HALF_HEIGHT have one extra column, and column 1 is the centre's turn. On
			// other rows special is Integer.MAX_VALUE, so no column matches it.
			final int extra = savedRow < HALF_HEIGHT ? 1 : 0;
			final int cols = extra!=0 ? DeckConstants.playersPerDeal+1 : DeckConstants.playersPerDeal;
			final int special = extra!=0 ? 1: Integer.MAX_VALUE;
			while (savedCol < cols) {
				// Two cards go to each target in turn; on rows with an extra
				// column the centre pile takes the turn at column 1.
				// A remote dealer supplies the cards, otherwise they are sent
				// to the logger when there is one.
				CardZone target;
				if(savedCol==special) {
					target = center;
				}
				else {
					// Columns before the special column take one extra nextPlayableIndex step and
					// columns after it do not; on plain rows every column takes that step.
					int seat = game.nextPlayableIndex(topSeat, savedCol);
					if(savedCol<special) {
						seat = game.nextPlayableIndex(seat, 1);
					}
					target = players[seat];
				}
				if(remote) {
					RemotePlayer log = (RemotePlayer) dealer;
					for (int in = 0; in < arr.length; ++in) {
						// Each card is read from the remote dealer. If it still has pending data
						// afterwards, this turn's animation is skipped, and so is the closing
						// rotation when it is the last turn.
						int card = log.awaitValue(30);
						arr[in] = new PlayingCard(card);
					}
					suspended = !log.pending.isEmpty();
				}
				else {
					// Local cards come from savedCards at savedOffset; with a logger, each is also
					// sent with the dealer's seat.
					System.arraycopy(savedCards, savedOffset, arr, 0, arr.length);
					VoiceClient log = this.logger;
					if(log!=null) {
						for(int in=0; in<arr.length; ++in) {
							PlayingCard card = arr[in];
							log.sendCommand(30, topSeat, card.getIndex());
						}
					}
				}
				eventBus.suspend();
				// No animation runs when the remote dealer is behind, the deal animation is set to
				// 4, or a tap or key has arrived; the cards are still added.
				if(!suspended && pileType!=4 && !keyPressed) {
					eventBus.scheduleDelayedMessage(300);
					helper.play(SoundEffect.Deal);
					int slot = pileType;
					if (slot != 4 && !keyPressed) {
						PileLayout from = dealer.state;
						PileLayout to = target.state;
						float angle = from.angle;
						// Cards heading to another hand are turned half a circle from the dealer's
						// angle; those landing in a CardPile or on the dealer keep that angle.
						if(dealer!=target && !(target instanceof CardPile)) {
							angle += 180.0f;
						}
						Bitmap bitmap;
						// An active target shows the two faces stacked at cardSpacing, otherwise
						// the shared double back; only the newly built stack is recycled after the
						// move.
						if(target.isActive()) {
							Bitmap.Config config = CardBitmapCache.defaultConfig;
							float spacing = table.cardSpacing;
							Bitmap[] images = new Bitmap[2];
							for(int in=0; in<2; ++in) {
								images[in] = table.cardImages.getCard(arr[in]);
							}
							bitmap = table.stackBitmaps(images, config, spacing);
						}
						else {
							bitmap = table.doubleCardBack;
						}
						table.animateMove(1, slot, bitmap, null, bitmap.getWidth(), from.dealX, from.dealY, to.baseX, to.baseY, angle, to.angle);
						if(bitmap!=table.doubleCardBack) {
							bitmap.recycle();
						}
						helper.play(SoundEffect.Place);
					}
				}
				for(int in=0; in<arr.length; ++in) {
					target.addCard(arr[in]);
				}
				table.invalidateBoard();
				// Progress advances only after both cards are in the target, so a save between
				// turns resumes at the next turn.
				savedCol++;
				savedOffset += arr.length;
				game.finished = true;
				eventBus.resume();
			}
		}
		savedCards = null;
		
		if(!suspended) {
			int pointer = pileIndex;
			if(pointer!=4) {
				// Rotate the board from the dealer towards the leader
				CardZone source = game.players[game.leader];
				// Frames are the larger half-dimension divided by the fan offset, with the low bit
				// set, and doubled when the sweep exceeds 90 degrees. For example, 960/40=24 gives
				// 25, or 50 for a long turn.
				int frames = (int)(Math.max(table.centerX, table.centerY)/table.fanOffsets[MenuUtils.toZeroBased(pointer)]) | 0x1;
				float startAngle = dealer.state.angle;
				// A negative sweep is made non-negative by adding 360: dealer at 90 and leader at
				// 0 gives -90, then 270.
				float sweep = source.state.angle - startAngle;
				float prevFrac = 0;
				if(sweep<0.0f) {
					sweep += 360.0f;
				}
				if(sweep>90.0f) {
					frames <<= 1;
				}
				PointF pt = table.getCenterPoint();
				AccelerateDecelerateInterpolator intp = new AccelerateDecelerateInterpolator();
				// Stops early if the board leaves the centre point or a stop is pending; each
				// frame waits out the rest of a 50 ms slot.
				for(int frame=0; frame<=frames && table.isAtPoint(pt) && !table.controller.isStopPending(); ++frame) {
					long ts = SystemClock.uptimeMillis();
					float f = intp.getInterpolation(frame/(float)frames);
					if(f!=prevFrac) {
						PCBoardView boardView = table.boardView;
						Canvas canvas = boardView.getIdleCanvas();
						// Intermediate angles are folded into (-180,180]: halfway through a 270
						// sweep from 90 gives 225, drawn as -135.
						float angle = sweep*f + startAngle;
						if(angle>180.0f) {
							angle -= 360.0f;
						}
						table.setBoardAngle(angle);
						table.drawBoard(canvas);
						boardView.swapBuffers();
						prevFrac = f;
					}
					int wait = (int)(ts + 50L - SystemClock.uptimeMillis());
					table.controller.scheduleDelayedMessage(wait);
				}
			}
		}
		
		if(eventBus.activity.findExtraView()!=null){
			eventBus.activity.runOnUiThread(eventBus.frameTask);
		}
		releaseListeners();
	}
	
	@Override
	public void applySettings(Settings settings) {
		int pos = settings.animDeal.getIntValue();
		int[] choices = MenuUtils.copyIds(4);
		// A value of 4 from these settings disables the deal animation (pileType) or the rotation
		// (pileIndex); out-of-range choices fall back to 0.
		pileType = pos>=0 && pos<choices.length ? choices[pos] : 0;
		pos = settings.animPlay.getIntValue();
		choices = MenuUtils.copyIds(4);
		pileIndex = pos>=0 && pos<choices.length ? choices[pos] : 0;
	}
	
	@Override
	public void saveState(ObjectOutputStream stream) throws IOException  {
		// Two zero shorts, then row, column and offset as shorts, then the card array;
		// restoreState reads them in the same order.
		stream.writeShort(0);
		stream.writeShort(0);
		stream.writeShort(savedRow);
		stream.writeShort(savedCol);
		stream.writeShort(savedOffset);
		stream.writeObject(savedCards);
	}
	
	@Override
	public void restoreState(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// two placeholder values written by saveState
		stream.readShort();
		stream.readShort();
		savedRow = stream.readShort();
		savedCol = stream.readShort();
		savedOffset = stream.readShort();
		savedCards = (PlayingCard[])stream.readObject();
	}

	/**
	 * A special key released after the cooldown sets keyPressed to skip further deal animations;
	 * the closing rotation does not check it.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(event.getAction()==KeyEvent.ACTION_UP && TouchKeyController.isSpecialKey(keyCode)
		&& isCooldownElapsed(event.getEventTime())) {
			keyPressed = true;
			return true;
		}
		return false;
	}

	/**
	 * Touches go to a gesture detector whose listener, of kind 0, sets keyPressed on a tap after
	 * the cooldown.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

}
