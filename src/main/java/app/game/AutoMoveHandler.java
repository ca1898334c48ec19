/*
 * Moves the cards gathered in the scoreboard pile into the hand of the seat held in game.leader,
 * with optional animation and sound around the transfer. execute() runs the whole sequence on a
 * worker thread: it posts work with runOnUiThread and blocks in wait loops. The steps are an
 * optional hint phase, a card move from the scoreboard to the centre, a face-up flip of the
 * gathered cards, a contract-dependent sound, a move to the receiving hand, and then the transfer
 * itself. The moving and moveDone flags are shared by execute(), the input listeners and
 * saveState/restoreState. A touch or special key sets moving, which makes later steps skip their
 * animations; sourceType, animSpeed and animScale come from applySettings.
 */
package app.game;

import ai.GameTables;
import app.anim.SoundEffect;
import app.solvirio.HumanTable;
import app.compat.CompatHelper;
import app.game.config.DeckConstants;
import app.game.log.RemotePlayer;
import app.game.players.CardPile;
import app.game.players.GameHand;
import app.game.rules.Contract;
import app.game.rules.HeartsContract;
import app.game.rules.KingOfHeartsContract;
import app.game.rules.OpenContract;
import app.game.rules.RankSetContract;
import app.game.rules.SuitContract;
import app.game.settings.Settings;
import app.game.settings.TweakSet;
import app.game.util.MenuUtils;
import app.game.view.PileLayout;
import app.game.view.TableRenderer;
import app.game2.GameState;
import app.game2.TouchKeyController;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.calnozo.common.widget.PCBoardView;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.Suit;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public final class AutoMoveHandler extends BaseGameTask implements View.OnTouchListener, View.OnKeyListener {

	public float animSpeed;
	public int sourceType;
	public boolean moving = false;
	public boolean autoMoveEnabled = true;
	public boolean promptEnabled = true;
	/**
	 * Fixed at construction: true when openKitty, faceUp or a remote game is on. It also sends the
	 * gathered cards to game.hand and always enables the flip-and-sound phase.
	 */
	public final boolean animateAll;
	/**
	 * Read only by the sound choice: with it set, taking the king of hearts under a
	 * KingOfHeartsContract plays Oops.
	 */
	public final boolean foundationHelp;
	/**
	 * Set once the scoreboard-to-centre step has run; it is saved and restored so a resumed task
	 * does not replay that step.
	 */
	public boolean moveDone = false;
	public float animScale = 1.0f;

	public AutoMoveHandler(GameState variant) {
		super(variant);
		TweakSet s = variant.host;
		animateAll = s.openKitty.getBooleanValue() || variant.isRemoteGame() || s.faceUp.getBooleanValue();
		foundationHelp = s.brokenHeart.getBooleanValue();
	}

	@Override
	public void execute() {
		
		prepareTask();
		Contract contract = this.game.pendingEvent;
		table.updateSeatInfo(contract);
		table.viewMode = 3;
		table.showSeatInfo = true;
		int loser = game.leader;
		CardPile center = game.scoreboard;
		GameHand loserHand = game.players[loser];
		
		ArrayList<PlayingCard> cards = center.cards;
		// Only a RemotePlayer can report pending data. While it does, every animation and sound
		// below is skipped and the view is left in mode 3.
		boolean suspended = (loserHand instanceof RemotePlayer) ? ((RemotePlayer)loserHand).hasPending() : false;
		
		// moving starts true, so a resumed game (game.loaded) keeps it set and skips the first
		// move animation; both other branches clear it.
		moving = true;
		activity.runOnUiThread(new MiscTask(3, this));
		if(game.loaded) {
			game.players[0].setActive(true);
		}
		else if(autoMoveEnabled && animSpeed>0.0f && !suspended) {
			moveDone = false;
			moving = false;
			eventBus.cardTheme.setEnabled(true);
			eventBus.activity.runOnUiThread(eventBus.hintTask);
		}
		else {
			moveDone = false;
			moving = false;
		}
		
		for(GameHand p : game.players) {
			p.refresh(contract);
		}
		
		// Skipped when restoreState brought back moveDone as true; afterwards moveDone and
		// game.finished are set whether or not the animation ran.
		if(!moveDone) {
			// Animate a card moving from the scoreboard to the table centre
			if(!suspended) {
				helper.play(SoundEffect.Move);
				int slot = sourceType;
				// A slot value of 4 turns this animation off, and so does a touch or key that has
				// set moving.
				if(slot!=4 && !moving) {
					int cardBlock = DeckConstants.seatCount;
					Bitmap cardBitmap = table.handBitmaps[cardBlock];
					PileLayout s = table.game.scoreboard.state;
					int cardWidth = cardBitmap.getWidth();
					table.animateMove(1, slot, cardBitmap, null, cardWidth, s.baseX, s.baseY, table.centerX, table.centerY, s.angle, s.angle);
				}
			}
			moveDone = true;
			game.finished = true;
			moving = false;
		}
		table.viewMode = 2;
		table.invalidateBoard();
		
		
		// Default pause of 500 ms scaled by animScale; it becomes 2000 ms scaled once the flip
		// phase runs.
		int delay = CompatHelper.scaleRound(500, animScale);
		if(suspended) {
			table.viewMode = 3;
		}
		else {
			if(animateAll || loserHand instanceof HumanTable) {
				// Wait while the controller is busy
				while(eventBus.cardTheme.isEnabled()) {
					// Pumps the message queue and waits on the cardTheme monitor in 100 ms slices.
					// wait() needs that monitor held, hence the synchronized block, and the
					// timeout rechecks the flag even without a notify.
					eventBus.messageQueue.runLoop();
					synchronized(eventBus.cardTheme) {
						try {
							eventBus.cardTheme.wait(100);
						}
						catch (InterruptedException e) {
							// Passed on unchecked, as execute() declares no checked exceptions
							throw sneakyThrow(e);
						}
					}
				}
				int slot = sourceType;
				// center.setActive(true) below marks the pile, so a repeated run fails this test
				// and skips the flip.
				if(sourceType!=4 && !moving && !center.isActive()) {
					table.viewMode = 3;
					CardPile pile = table.game.scoreboard;
					PileLayout pState = pile.state;
					// Frame count is the larger half-dimension divided by the fan offset for the
					// chosen slot, with the low bit forced on: 960/40=24 becomes 25. An odd count
					// is never zero, so frame/FRAMES is defined, and t never equals exactly 0.5.
					final int FRAMES = (int)(Math.max(table.centerX, table.centerY)/table.fanOffsets[MenuUtils.toZeroBased(slot)]) | 0x1;
					PointF pt = table.getCenterPoint();
					ArrayList<PlayingCard> pileCards = pile.cards;
					int count = pileCards.size();
					Bitmap[] images = new Bitmap[count];
					int imageIndex = 0;
					for(PlayingCard card : pileCards) {
						images[imageIndex++] = table.cardImages.getCard(card);
					}
					final Matrix m = new Matrix();
					final AccelerateDecelerateInterpolator intp = new AccelerateDecelerateInterpolator();
					float prevFrac = 0;
					float dw = table.cardBitmapWidth;
					float dx = dw * 0.5f;
					float dh = table.cardBitmapHeight;
					// dz is the largest vertical skew of a corner, an eighth of the card width,
					// giving the flip its perspective tilt.
					float dz = dx * 0.25f;
					// The four source corners in setPolyToPoly order: top-left, top-right,
					// bottom-left, bottom-right.
					final float[] src = new float[] {
							0,0, dw, 0,
							0,dh, dw, dh
					};
					float[] dst = new float[8];
					// The first card is drawn at the position the layout gives for the whole run,
					// offset so the pile's area is centred. Each later card is drawn maxGap
					// further right.
					int segment = PileLayout.countRuns(count-1, pileCards);
					PointF pos = pState.computePosition(count, segment);
					final float startX = pos.x + table.centerX - pState.areaWidth*0.5f;
					final float startY = table.centerY - 0.5f*dh;
					final float spacning = pState.maxGap;
					// Flip the collected cards face up in place
					loop:
					for(int frame=0; frame<=FRAMES && table.isAtPoint(pt) && !table.controller.isStopPending(); ++frame) {
						// The loop stops early if the board has left the centre point or the
						// controller has a stop pending.
						long ts = SystemClock.uptimeMillis();
						float t = frame/(float)FRAMES;
						float f = intp.getInterpolation(t);
						// Frames whose interpolated value equals the previous one are not redrawn,
						// only waited out.
						if(f!=prevFrac) {
							prevFrac = f;
							PCBoardView boardView = table.boardView;
							Canvas canvas = boardView.getIdleCanvas();
							if(canvas==null) {
								break loop;
							}
							table.drawBoard(canvas);
							// For angle a, the horizontal half-width is cos(a)*dx around the card
							// centre and the vertical skew is sin(a)*dz. At f=0 dst equals src (a
							// flat back); at f=0.5 the width is zero; at f=1 left and right have
							// swapped, so the image appears mirrored.
							double angle = f * Math.PI;
							float cos = (float)Math.cos(angle) * dx;
							float sin = (float)Math.sin(angle) * dz;
							float left = dx - cos;
							float right = cos + dx;
							float lower = dh + sin;
							float upper = dh - sin;
							
							dst[0] = left;
							float negSin = dst[1] = -sin;
							dst[2] = right;
							dst[3] = sin;
							dst[4] = left;
							dst[5] = lower;
							dst[6] = right;
							dst[7] = upper;

							float ox = startX;
							for(int index=0; index<count; ++index, ox += spacning) {
								// Rebuilding the matrix from the polygon for each card keeps
								// postTranslate from accumulating across cards.
								m.setPolyToPoly(src,0,dst,0,4);
								Bitmap bitmap = null;
								// Card backs show in the first half of the turn and faces in the
								// second, where preScale(-1,1,dx,0) undoes the mirroring caused by
								// the swapped corners.
								if(angle < Math.PI*0.5) {
									bitmap = table.cardBack;
								}
								else {
									bitmap = images[index];
									m.preScale(-1, 1, dx, 0);
								}
								m.postTranslate(ox, startY);
								if(bitmap!=null && !bitmap.isRecycled()) {
									canvas.drawBitmap(bitmap,m,null);
								}
								// From the second card on, the vertical skew is mirrored, so only
								// the first card tilts the other way.
								dst[1] = sin;
								dst[3] = negSin;
								dst[5] = upper;
								dst[7] = lower;
							}
							boardView.swapBuffers();
						}
						// The remaining part of a 50 ms frame slot, measured from the frame's
						// start, is passed as the delay.
						ts = (ts + 50L) - SystemClock.uptimeMillis();
						table.controller.scheduleDelayedMessage((int)ts);
					}
					table.viewMode = 2;
				}
				center.setActive(true);
				table.invalidateBoard();
				delay = CompatHelper.scaleRound(2000, animScale);
				// A sound is chosen only with prompts on and non-zero sound volume. break pick
				// keeps whatever sound is already set, while falling out of the block applies the
				// allMatch test.
				if(promptEnabled && animSpeed>0f) {
					Contract current = game.pendingEvent;
					SoundEffect sound = SoundEffect.Wow;
					pick: {
						boolean allMatch = true;
						if(current instanceof SuitContract) {
							// Wow only when every collected card has the contract's suit or the marked rank
							SuitContract sc = (SuitContract)current;
							// Under a SuitContract, Wow plays only if every gathered card is of
							// the contract suit or has rank index 7 (rank index 0 when misere);
							// otherwise no sound plays.
							int otherCard = !sc.misere ? 0x7 : 0;
							int suit = sc.suit;
							for(PlayingCard card : cards) {
								if(card.getSuitIndex()!=suit && card.getRankIndex()!=otherCard) {
									allMatch = false;
									break;
								}
							}
						}
						else {
							for(PlayingCard card : cards) {
								// Outside SuitContract, the first card that meets one of the
								// contract tests ends the search. Otherwise Wow plays only when
								// every card has rank index 0.
								if((current instanceof RankSetContract && ((RankSetContract)current).matchesCard(card))
										|| (current instanceof OpenContract && card.getRankIndex()==0x7)) {
									sound = SoundEffect.Oops;
									break pick;
								}
								if(current instanceof KingOfHeartsContract && card.equals(KingOfHeartsContract.kingOfHearts)) {
									if(foundationHelp) {
										sound = SoundEffect.Oops;
									}
									break pick;
								}
								// HeartsContract only counts hearts with rank index 4 or more.
								if(current instanceof HeartsContract && card.getSuitIndex()==Suit.HEARTS.ordinal() && card.getRankIndex()>=4) {
									sound = SoundEffect.Oops;
									break pick;
								}
								if(card.getRankIndex()!=0) {
									allMatch = false;
								}
							}
						}
						if(!allMatch) {
							sound = null;
						}
					}
					if(sound!=null) {
						helper.play(sound);
					}
				}
			}
			// The pause, 500 or 2000 ms scaled, comes before the move to the receiving hand.
			eventBus.scheduleDelayedMessage(delay);
			// Animate moving the cards from the table centre to the loser hand
			table.viewMode = 3;
			// Playback rate follows the receiving seat's entry in scaleFactors.
			helper.playAtRate(SoundEffect.Pick, scaleFactors[loser]);
			int slot = sourceType;
			if(slot!=4 && !moving) {
				int cardBlock = DeckConstants.seatCount;
				Bitmap cardBitmap = table.handBitmaps[cardBlock];
				if(cardBitmap!=null){
					float xangle = table.game.scoreboard.state.angle;
					PileLayout pState = loserHand.state;
					int mode;
					Bitmap backBits;
					// An inactive receiving hand gets a two-card stack of backs spaced by its
					// maxGap and mode 3; an active one gets mode 1 with no back image.
					if(!loserHand.isActive()) {
						float spacing = pState.maxGap;
						Bitmap[] images = new Bitmap[2];
						Arrays.fill(images, table.cardBack);
						backBits = table.stackBitmaps(images, TableRenderer.DEFAULT_CONFIG, spacing);
						mode = 3;
					}
					else {
						backBits = null;
						mode = 1;
					}
					table.animateMove(mode, slot, cardBitmap, backBits, cardBitmap.getWidth(), table.centerX, table.centerY, pState.baseX, pState.baseY, xangle, pState.angle);
				}
			}
		}
		// The transfer happens between suspend and resume. cards refers to center.cards, so it is
		// read before center.clear().
		eventBus.suspend();
		if(animateAll) {
			game.hand.addAll(cards);
		}
		for(PlayingCard card : cards) {
			loserHand.addCard(card);
		}
		center.clear();
		eventBus.resume();
		table.invalidateBoard();
		game.finished = true;
		releaseListeners();
	}
	
	@Override
	public void applySettings(Settings settings) {
		int pos = settings.animPlay.getIntValue();
		int[] choices = MenuUtils.copyIds(4);
		// An out-of-range stored choice falls back to 0 instead of throwing.
		sourceType = pos>=0 && pos<choices.length ? choices[pos] : 0;
		autoMoveEnabled = settings.announce.getBooleanValue();
		// Prompt sounds are only enabled when game.config is null.
		promptEnabled = game.config==null && settings.whoops.getBooleanValue();
		// animSpeed holds the sound volume fraction; zero disables both the hint phase and the
		// prompt sounds.
		animSpeed = settings.soundVolumeFraction();
		pos = settings.pauseGame.getIntValue();
		choices = MenuUtils.copyIds(3);
		animScale = GameTables.speedFactor(pos>=0 && pos<choices.length ? choices[pos] : 0);
	}
	
	@Override
	public void saveState(ObjectOutputStream out) throws IOException {
		// Two zero shorts come before the flags. restoreState reads the fields in this exact
		// order, so both methods must change together.
		out.writeShort(0);
		out.writeShort(0);
		out.writeBoolean(moveDone);
		out.writeBoolean(moving);
	}
	
	@Override
	public void restoreState(ObjectInputStream in) throws IOException {
		// two placeholder values written by saveState
		in.readShort();
		in.readShort();
		moveDone = in.readBoolean();
		moving = in.readBoolean();
	}

	/**
	 * A special key released after the cooldown sets moving and pauses messages, so animations not
	 * yet started are skipped. Other keys return false.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(event.getAction()==KeyEvent.ACTION_UP && TouchKeyController.isSpecialKey(keyCode)
		&& isCooldownElapsed(event.getEventTime())) {
			moving = true;
			eventBus.pauseMessages();
			return true;
		}
		return false;
	}

	/**
	 * Any touch-down does the same as the special key, but without a cooldown check.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction()==MotionEvent.ACTION_DOWN) {
			moving = true;
			eventBus.pauseMessages();
			return true;
		}
		return false;
	}

	/**
	 * Rethrows a checked exception as unchecked: the cast to T is erased, and the caller infers T
	 * as unchecked, so no throws clause is needed. The RuntimeException return type lets callers
	 * write throw sneakyThrow(e); the method never returns normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
