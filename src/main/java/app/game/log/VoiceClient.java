/*
 * Client side of the voice service session for one device. VoiceServiceConnection fills remote and
 * installs a RemoteMessageHandler, which calls back into markReady, setHand, updateVoice,
 * handleSeatEvent and abort on the main looper. Meanwhile the waiting thread blocks in
 * waitForReady and waitForData on this object's monitor. Outgoing traffic goes through send as
 * what-52 messages carrying a byte payload under the Wrap key, and seats are converted between
 * local and global numbering by seatIndex. closed is set once, by abort or by the first seat
 * event, after which the handler ignores further command payloads.
 */
package app.game.log;

import android.content.Context;
import android.media.AudioManager;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.Toast;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.game.GameActivity;

import app.anim.NetLauncher;
import app.compat.CompatHelper;
import app.compat.DeviceCompat;
import app.game.config.DeckConstants;
import app.game2.TouchKeyController;
import app.game.toast.StyledToast;

public final class VoiceClient {
    public java.lang.String[] playerNames;
    public android.content.Intent serviceIntent;
    public GameActivity activity;
    public boolean closed;
    public TouchKeyController game;
    /**
     * Latest hand from setHand; it is read and written under this object's lock.
     */
    public PlayingCard[] hand;
    public AudioManager audio;
    public VoiceServiceConnection connection;
    /**
     * Messenger to the service; it is null before the connection and after disconnect, and send
     * drops messages while it is null.
     */
    public android.os.Messenger remote;
    /**
     * This device's global seat, which is the offset for every local/global seat conversion.
     */
    public int seatIndex;
    public int flags;
    public boolean voiceOn;
    /**
     * One RemotePlayer per global seat, keyed the same way as the sender byte and arg1 arrive.
     */
    public SparseArray players;
    public int playerCount;
    /**
     * One bit per global seat that is currently voicing; seats 1 and 3 give 0b1010.
     */
    public int voiceMask;
    public boolean ready;
    /**
     * Shared by every sendCommand call, so it must hold at least three bytes.
     */
    public byte[] cmdBuffer;
    public NetLauncher session;
    public int engineVersion;
    public int negotFlags;

    public final boolean hasQualifiedMicPlayer() {
        // Needs at least two players, bit 0 of flags, and a player whose micLevel is at least 2
        // with bit 0 of micFlags set.
        if (this.playerCount >= 2) {
            if ((this.flags & 1) != 0) {
                SparseArray sparseArray = this.players;
                int size = sparseArray.size();
                for (int i = 0; i < size; i++) {
                    RemotePlayer remotePlayer = (RemotePlayer) sparseArray.valueAt(i);
                    if (remotePlayer.micLevel >= 2 && (remotePlayer.micFlags & 1) != 0) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    public final synchronized PlayingCard[] getHand() {
        return this.hand;
    }

    public final synchronized boolean getReady() {
        return this.ready;
    }

    public final synchronized boolean getVoiceOn() {
        return this.voiceOn;
    }

    // Converts a local seat index into the service's seat numbering.
    public final int toGlobalSeat(int localSeat) {
        boolean wraps;
        // Inverse of the handler's mapping; with seatIndex 2 and seatCount 4, local seat 3
        // becomes global 1. Only one wrap is applied, so the input must be below seatCount.
        int seat = localSeat + this.seatIndex;
        int seatCount = DeckConstants.seatCount;
        if (seat >= seatCount) {
            wraps = true;
        } else {
            wraps = false;
        }
        if (wraps) {
            seat -= seatCount;
        }
        return seat;
    }

    public final boolean hasQualifiedPlayer() {
        // Uses the same player count and micLevel test as hasQualifiedMicPlayer, without the flag
        // bits.
        if (this.playerCount >= 2) {
            SparseArray sparseArray = this.players;
            int size = sparseArray.size();
            for (int i = 0; i < size; i++) {
                if (((RemotePlayer) sparseArray.valueAt(i)).micLevel >= 2) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final void abort(int errorCode) {
        // Acts only on the first call, and the dialog gets seat -1 rather than a local seat.
        if (!this.closed) {
            this.closed = true;
            TouchKeyController touchKeyController = this.game;
            if (touchKeyController != null) {
                touchKeyController.showErrorDialog(errorCode, -1);
            }
        }
    }

    public final void disconnect() {
        android.os.Messenger messenger = this.remote;
        Context context = this.activity;
        // Unbinds before stopping. Each step swallows its own exception so the other still runs,
        // and clearing the fields makes a second call do nothing.
        if (messenger != null) {
            try {
                context.unbindService(this.connection);
            } catch (Exception e) {
            }
            this.remote = null;
        }
        android.content.Intent intent = this.serviceIntent;
        if (intent != null) {
            try {
                context.stopService(intent);
            } catch (Exception e) {
            }
            this.serviceIntent = null;
        }
    }

    public final void handleSeatEvent(int errorCode, int globalSeat) {
        RemotePlayer remotePlayer;
        int offset;
        int localSeat;
        boolean finished = false;
        boolean noWrap = false;
        remotePlayer = (RemotePlayer) this.players.get(globalSeat);
        // Unknown seats and a closed client are ignored. The finished test under the player's lock
        // means only the first event for a seat closes the session and shows a dialog.
        if (!this.closed) {
            if (remotePlayer != null) {
                synchronized (remotePlayer) {
                    if (remotePlayer.finished) {
                        finished = true;
                    }
                }
                if (!finished) {
                    remotePlayer.finish();
                    this.closed = true;
                    TouchKeyController touchKeyController = this.game;
                    if (touchKeyController != null) {
                        int ownSeat = this.seatIndex;
                        // Converts the seat to a local one for the dialog: seatIndex 3, seatCount
                        // 4 and global seat 1 give offset -2 and local seat 2.
                        if (globalSeat - ownSeat >= 0) {
                            noWrap = true;
                        }
                        offset = globalSeat - ownSeat;
                        if (noWrap) {
                            localSeat = offset;
                        } else {
                            localSeat = offset + DeckConstants.seatCount;
                        }
                        touchKeyController.showErrorDialog(errorCode, localSeat);
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }

    public final synchronized void markReady() {
        // Pairs with the wait loop in waitForReady.
        this.ready = true;
        notify();
    }

    public final void send(android.os.Message message) {
        try {
            android.os.Messenger messenger = this.remote;
            // With no Messenger the message is dropped silently, and a RemoteException closes the
            // session with code 2.
            if (messenger != null) {
                messenger.send(message);
            }
        } catch (android.os.RemoteException e) {
            e.printStackTrace();
            abort(2);
        }
    }

    public final void setHand(byte[] data) {
        int i = 0;
        // The first two payload bytes are the type and the sender, so a 10-byte payload yields 8
        // cards.
        PlayingCard[] cards = new PlayingCard[data.length - 2];
        while (i < cards.length) {
            cards[i] = new PlayingCard(data[i + 2]);
            i++;
        }
        synchronized (this) {
            this.hand = cards;
            // Wakes waitForData.
            notify();
        }
    }

    /**
     * Blocks the calling thread until setHand brings a hand, unless one is already there.
     */
    public final synchronized void waitForData() {
        try {
            // Waits at most once, and markReady and the connection callback also notify this
            // object, so getHand can still be null afterwards.
            if (this.hand == null) {
                wait();
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final void waitForReady() {
        try {
            // The ready check and the wait share one lock hold, so markReady's notify can't fall
            // between them.
            synchronized (this) {
                // The loop re-checks ready after any notify on this object, including the one from
                // setHand.
                while (!getReady()) {
                    wait();
                }
            }
            // Once ready, a qualified player makes stopAndRedraw run with 2 if the mic test also
            // passes, else with 1.
            if (hasQualifiedPlayer()) {
                this.game.stopAndRedraw(hasQualifiedMicPlayer() ? 2 : 1);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final void sendAction(int type) {
        // Builds a fresh two-byte payload on each call: the type and this device's own global
        // seat.
        android.os.Message message = android.os.Message.obtain((android.os.Handler) null, 52);
        byte[] data = {(byte) type, (byte) this.seatIndex};
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putByteArray("com.calnozo.kingsolo.Wrap", data);
        message.setData(bundle);
        send(message);
    }

    public final void sendCommand(int type, int seat, int value) {
        android.os.Message message = android.os.Message.obtain((android.os.Handler) null, 52);
        // Example: type 36, local seat 0 and seatIndex 2 send the bytes 36 and 2, followed by the
        // value truncated to a byte.
        byte[] data = this.cmdBuffer;
        data[0] = (byte) type;
        data[1] = (byte) toGlobalSeat(seat);
        data[2] = (byte) value;
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putByteArray("com.calnozo.kingsolo.Wrap", data);
        message.setData(bundle);
        send(message);
    }

    public final void updateVoice(int seat, boolean on) {
        boolean headsetOn;
        boolean streamEnabled;
        synchronized (this) {
            // Nothing happens unless a mic-qualified player exists, and the whole update runs
            // under this object's lock.
            if (!hasQualifiedMicPlayer()) {
                return;
            }
            int background = 0;
            android.content.Intent intent = null;
            try {
                // isWiredHeadsetOn is called by reflection, and any failure counts as no headset.
                headsetOn = ((Boolean) android.media.AudioManager.class.getMethod("isWiredHeadsetOn", new java.lang.Class[0]).invoke(this.audio, new java.lang.Object[0])).booleanValue();
            } catch (Exception e) {
                headsetOn = false;
            }
            boolean noHeadset = !headsetOn;
            int ownSeat = this.seatIndex;
            if (seat != ownSeat) {
                // Another seat's voice matters only without a headset. When seat 2 starts, the
                // mask becomes 0b100, so the broadcast says disabled and background is 1. When it
                // stops, the mask is 0, the stream is enabled and background is 2.
                if (noHeadset) {
                    synchronized (this) {
                        int seatBit = 1 << seat;
                        if (on) {
                            this.voiceMask |= seatBit;
                        } else {
                            // seatBit ^ -1 equals ~seatBit, which clears just this seat's bit.
                            this.voiceMask &= seatBit ^ (-1);
                        }
                        if (this.voiceMask != 0) {
                            streamEnabled = false;
                        } else {
                            streamEnabled = true;
                        }
                        intent = new android.content.Intent("com.calnozo.kingsolo.action.VOICE_STREAM_ENABLED");
                        intent.putExtra("com.calnozo.kingsolo.VoiceStreamEnabled", streamEnabled);
                        background = streamEnabled ? 2 : 1;
                    }
                }
            } else {
                // For the own seat: record the state and show a colored toast. Then pause or
                // resume music when no headset is in, set background 3 for on and 2 for off, and
                // broadcast the streaming state.
                this.voiceOn = on;
                int messageId = R.string.msgMicOn;
                if (!on) {
                    messageId = R.string.msgMicOff;
                }
                StyledToast toast = StyledToast.makeText(this.activity, messageId, Toast.LENGTH_SHORT);
                int colorId = R.color.pickPenlty;
                if (on) {
                    colorId = R.color.pickAward;
                }
                toast.textView.setTextColor(CompatHelper.resolveColor(this.activity.getResources(), colorId));
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                if (noHeadset) {
                    GameActivity gameActivity = this.activity;
                    if (this.voiceOn) {
                        gameActivity.musicPlaylist.pauseInternal(false);
                    } else {
                        gameActivity.musicPlaylist.resumeInternal(false);
                    }
                }
                if (on) {
                    background = 3;
                } else {
                    background = 2;
                }
                intent = new android.content.Intent("com.calnozo.kingsolo.action.VOICE_STREAM_ON");
                intent.putExtra("com.calnozo.kingsolo.IsVoiceStreaming", this.voiceOn);
            }
            // For another seat with a headset in, neither an intent nor a background is set, so
            // nothing is sent.
            if (intent != null) {
                DeviceCompat.sendPackageBroadcast(this.activity, intent);
            }
            if (background != 0) {
                this.game.setBackground(background);
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable, such as an
        // InterruptedException from wait, propagates unchanged and causes no ClassCastException.
        throw (T) thrown;
    }
}
