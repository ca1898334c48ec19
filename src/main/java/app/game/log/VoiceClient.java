package app.game.log;

import android.content.Context;
import android.media.AudioManager;
import android.util.SparseArray;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.game.GameActivity;

import app.anim.NetLauncher;
import app.compat.CompatHelper;
import app.compat.DeviceCompat;
import app.game.config.DeckConstants;
import app.game2.TouchKeyController;
import app.game.toast.StyledToast;

/**
 * Client side of the voice service; its own monitor guards hand, ready and voiceOn and is used for
 * wait and notify hand-offs.
 */
public final class VoiceClient {
    public java.lang.String[] playerNames;
    public android.content.Intent serviceIntent;
    public GameActivity activity;
    public boolean closed;
    public TouchKeyController game;
    public PlayingCard[] hand;
    public AudioManager audio;
    public VoiceServiceConnection connection;
    public android.os.Messenger remote;
    public int seatIndex;
    public int flags;
    public boolean voiceOn;
    public SparseArray players;
    public int playerCount;
    public int voiceMask;
    public boolean ready;
    public byte[] cmdBuffer;
    public NetLauncher session;
    public int engineVersion;
    public int negotFlags;

    /**
     * True only with two or more players, flag bit 0 set, and some player with micLevel at least 2
     * and micFlags bit 0.
     */
    public final boolean hasQualifiedMicPlayer() {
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
    public final int toGlobalSeat(int i) {
        boolean z;
        // Inverse of the handler's mapping; with seatIndex 2 and blockSizeA 4, local seat 3
        // becomes global 1. Only one wrap is applied, so the input must be below blockSizeA.
        int i2 = i + this.seatIndex;
        int i3 = DeckConstants.blockSizeA;
        if (i2 >= i3) {
            z = true;
        } else {
            z = false;
        }
        if (z) {
            i2 -= i3;
        }
        return i2;
    }

    public final boolean hasQualifiedPlayer() {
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

    /**
     * Only the first abort shows an error dialog; later calls and seat events are ignored once
     * closed.
     */
    public final void abort(int i) {
        if (!this.closed) {
            this.closed = true;
            TouchKeyController touchKeyController = this.game;
            if (touchKeyController != null) {
                touchKeyController.showErrorDialog(i, -1);
            }
        }
    }

    /**
     * Unbind is attempted only if a binder was received; stopService runs whenever an intent was
     * kept. Both swallow failures so teardown always completes.
     */
    public final void disconnect() {
        android.os.Messenger messenger = this.remote;
        Context context2 = this.activity;
        if (messenger != null) {
            try {
                context2.unbindService(this.connection);
            } catch (Exception e) {
            }
            this.remote = null;
        }
        android.content.Intent intent = this.serviceIntent;
        if (intent != null) {
            try {
                context2.stopService(intent);
            } catch (Exception e2) {
            }
            this.serviceIntent = null;
        }
    }

    /**
     * Reports a seat's loss once: a player already finished, or a closed client, produces no
     * dialog. The dialog gets the seat in local numbering.
     */
    public final void handleSeatEvent(int i, int i2) {
        RemotePlayer remotePlayer;
        int i3;
        int i4;
        boolean z = false;
        boolean z2 = false;
        remotePlayer = (RemotePlayer) this.players.get(i2);
        // players is read before the closed check; an unknown seat does nothing.
        if (!this.closed) {
            if (remotePlayer != null) {
                synchronized (remotePlayer) {
                    if (remotePlayer.finished) {
                        z = true;
                    }
                }
                if (!z) {
                    remotePlayer.finish();
                    this.closed = true;
                    TouchKeyController touchKeyController = this.game;
                    if (touchKeyController != null) {
                        int i5 = this.seatIndex;
                        if (i2 - i5 >= 0) {
                            z2 = true;
                        }
                        i3 = i2 - i5;
                        if (z2) {
                            i4 = i3;
                        } else {
                            i4 = i3 + DeckConstants.blockSizeA;
                        }
                        touchKeyController.showErrorDialog(i, i4);
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }

    public final synchronized void markReady() {
        this.ready = true;
        notify();
    }

    /**
     * With no binder yet the message is dropped; a RemoteException aborts the session with code 2.
     */
    public final void send(android.os.Message message) {
        try {
            android.os.Messenger messenger = this.remote;
            if (messenger != null) {
                messenger.send(message);
            }
        } catch (android.os.RemoteException e) {
            e.printStackTrace();
            abort(2);
        }
    }

    public final void setHand(byte[] bArr) {
        int i = 0;
        // The first two bytes are type and seat, so a 2-byte array gives an empty hand.
        PlayingCard[] playingCardArr = new PlayingCard[bArr.length - 2];
        while (i < playingCardArr.length) {
            playingCardArr[i] = new PlayingCard(bArr[i + 2]);
            i++;
        }
        synchronized (this) {
            this.hand = playingCardArr;
            notify();
        }
    }

    /**
     * Blocks the calling thread until setHand brings a hand, unless one is already there.
     */
    public final synchronized void waitForData() {
        try {
            if (this.hand == null) {
                wait();
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Blocks the calling thread until markReady; it must not run on the main looper, which
     * delivers that message.
     */
    public final void waitForReady() {
        try {
            // The ready check and the wait share one lock hold, so markReady's notify can't fall
            // between them.
            synchronized (this) {
                while (!getReady()) {
                    wait();
                }
            }
            if (hasQualifiedPlayer()) {
                this.game.stopAndRedraw(hasQualifiedMicPlayer() ? 2 : 1);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final void sendAction(int i) {
        android.os.Message obtain = android.os.Message.obtain((android.os.Handler) null, 52);
        // Actions are tagged with the local player's own global seat.
        byte[] bArr = {(byte) i, (byte) this.seatIndex};
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putByteArray("com.calnozo.kingsolo.Wrap", bArr);
        obtain.setData(bundle);
        send(obtain);
    }

    public final void sendCommand(int i, int i2, int i3) {
        android.os.Message obtain = android.os.Message.obtain((android.os.Handler) null, 52);
        // cmdBuffer must hold at least three bytes and is reused, so sends must not overlap.
        byte[] bArr = this.cmdBuffer;
        bArr[0] = (byte) i;
        bArr[1] = (byte) toGlobalSeat(i2);
        bArr[2] = (byte) i3;
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putByteArray("com.calnozo.kingsolo.Wrap", bArr);
        obtain.setData(bundle);
        send(obtain);
    }

    public final void updateVoice(int i, boolean z) {
        boolean z2;
        boolean z3;
        synchronized (this) {
            if (!hasQualifiedMicPlayer()) {
                return;
            }
            int i3 = 0;
            android.content.Intent intent = null;
            try {
                // isWiredHeadsetOn is called reflectively; any failure counts as no headset.
                z2 = ((Boolean) android.media.AudioManager.class.getMethod("isWiredHeadsetOn", new java.lang.Class[0]).invoke(this.audio, new java.lang.Object[0])).booleanValue();
            } catch (Exception e) {
                z2 = false;
            }
            boolean z4 = !z2;
            int i4 = this.seatIndex;
            // Another seat's change updates voiceMask only without a headset; the stream is
            // enabled flag is true when no remote seat is talking.
            if (i != i4) {
                if (z4) {
                    synchronized (this) {
                        // voiceMask holds one bit per seat, so seat indexes must be below 32.
                        int i5 = 1 << i;
                        if (z) {
                            this.voiceMask |= i5;
                        } else {
                            this.voiceMask &= i5 ^ (-1);
                        }
                        if (this.voiceMask != 0) {
                            z3 = false;
                        } else {
                            z3 = true;
                        }
                        intent = new android.content.Intent("com.calnozo.kingsolo.action.VOICE_STREAM_ENABLED");
                        intent.putExtra("com.calnozo.kingsolo.VoiceStreamEnabled", z3);
                        i3 = z3 ? 2 : 1;
                    }
                }
            } else {
                this.voiceOn = z;
                int i6 = R.string.msgMicOn;
                if (!z) {
                    i6 = R.string.msgMicOff;
                }
                StyledToast makeText = StyledToast.makeText(this.activity, i6, 0);
                int i7 = R.color.pickPenlty;
                if (z) {
                    i7 = R.color.pickAward;
                }
                makeText.textView.setTextColor(CompatHelper.resolveColor(this.activity.getResources(), i7));
                makeText.setGravity(17, 0, 0);
                makeText.show();
                // Without a headset, music pauses while the local mic is on to avoid feedback.
                if (z4) {
                    GameActivity gameActivity = this.activity;
                    if (this.voiceOn) {
                        gameActivity.musicPlaylist.pauseInternal(false);
                    } else {
                        gameActivity.musicPlaylist.resumeInternal(false);
                    }
                }
                if (z) {
                    i3 = 3;
                } else {
                    i3 = 2;
                }
                intent = new android.content.Intent("com.calnozo.kingsolo.action.VOICE_STREAM_ON");
                intent.putExtra("com.calnozo.kingsolo.IsVoiceStreaming", this.voiceOn);
            }
            if (intent != null) {
                DeviceCompat.sendPackageBroadcast(this.activity, intent);
            }
            // Background code 0 means nothing changed, so nothing is redrawn.
            if (i3 != 0) {
                this.game.setBackground(i3);
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
