package app.game.log;

import android.content.Context;
import android.content.res.Resources;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calnozo.kingsolo.R;

import app.compat.CompatHelper;
import app.game.config.DeckConstants;
import app.game2.GameState;
import app.game2.TouchKeyController;
import app.game.toast.StyledToast;

/**
 * Receives service messages on the main looper and routes them to the VoiceClient set in client;
 * client must be set before any message arrives.
 */
public final class RemoteMessageHandler extends Handler {
    public VoiceClient client;

    public RemoteMessageHandler(Looper looper) {
        super(looper);
    }

    @Override // android.os.Handler
    public final void handleMessage(Message message) {
        byte[] data;
        String string;
        // For seat-based messages arg1 is a global seat index from the service.
        int i = message.arg1;
        switch (message.what) {
            case 2:
                this.client.markReady();
                return;
            case 32:
                VoiceClient voiceClient = this.client;
                BaseBundle data2 = message.getData();
                if (data2 == null) {
                    string = null;
                } else {
                    string = data2.getString("com.calnozo.kingsolo.Wrap");
                }
                TouchKeyController game = voiceClient.game;
                if (game == null) {
                    return;
                }
                // Converts the sender's global seat to a local one, wrapping by
                // DeckConstants.blockSizeA; with seatIndex 2 and blockSizeA 4, global seat 1
                // becomes local 3.
                int i2 = i - voiceClient.seatIndex;
                if (i2 < 0) {
                    i2 += DeckConstants.blockSizeA;
                }
                boolean f = game.messageQueue.isActive();
                GameState gameState = game.state;
                // Seats outside both the player list and the colour table are dropped without
                // counting.
                if (i2 < 0 || i2 >= gameState.players.length || i2 >= TouchKeyController.TEXT_COLORS.length) {
                    return;
                }
                // No toast is shown while the game's message queue is busy, but the count and
                // refresh below still happen.
                if (!f) {
                    String str = gameState.players[i2].score.name;
                    Context context = game.activity;
                    Resources resources = context.getResources();
                    // string is used without a null check, so message 32 must carry the text
                    // extra.
                    boolean z = string.length() >= 30;
                    // Texts of 30 characters or more are not embedded; only the sender's name is
                    // shown, with the short duration.
                    if (z) {
                        string = resources.getString(R.string.msgTextMsgNonEmbed, str);
                    } else {
                        string = resources.getString(R.string.msgTextMsgEmbed, str, string);
                    }
                    StyledToast create = StyledToast.create(context);
                    create.setText(string);
                    create.setDuration(z ? 0 : 1);
                    int i3 = TouchKeyController.TEXT_COLORS[i2];
                    create.textView.setTextColor(CompatHelper.resolveColor(resources, i3));
                    create.show();
                }
                // Every accepted message, shown or not, increments bonus and refreshes the board.
                gameState.bonus++;
                game.board.updateDiscardBitmap();
                game.sendRefresh();
                return;
            case 42:
                this.client.updateVoice(i, true);
                return;
            case 43:
                this.client.updateVoice(i, false);
                return;
            case 51:
                VoiceClient voiceClient2 = this.client;
                Bundle data3 = message.getData();
                if (data3 == null) {
                    data = null;
                } else {
                    data = data3.getByteArray("com.calnozo.kingsolo.Wrap");
                }
                if (voiceClient2.closed) {
                    return;
                }
                // A command needs at least a type byte and a global seat byte; seat is looked up
                // as a key in players.
                if (data == null || data.length < 2) {
                    return;
                }
                byte b = data[0];
                byte b2 = data[1];
                RemotePlayer remotePlayer = (RemotePlayer) voiceClient2.players.get(b2);
                if (remotePlayer == null) {
                    return;
                }
                // Type 31 carries cards from byte 2 onward and replaces the local hand.
                if (b == 31) {
                    voiceClient2.setHand(data);
                    return;
                }
                if (b == 42) {
                    remotePlayer.micEnabled = true;
                    remotePlayer.game.sendRefresh();
                    return;
                }
                if (b != 43) {
                    if (b != 105) {
                        // Any other type except 105 needs a third value byte and is queued for the
                        // player's awaitValue loop.
                        if (data.length < 3) {
                            return;
                        }
                        voiceClient2.game.pauseMessages();
                        byte b3 = data[2];
                        // The queue is guarded by the player's monitor because awaitValue polls it
                        // from another thread.
                        synchronized (remotePlayer) {
                            PendingCommand pendingCommand = new PendingCommand();
                            pendingCommand.type = b;
                            pendingCommand.value = b3;
                            remotePlayer.pending.add(pendingCommand);
                        }
                        remotePlayer.game.pauseMessages();
                        return;
                    }
                    remotePlayer.finish();
                    return;
                }
                remotePlayer.micEnabled = false;
                remotePlayer.game.sendRefresh();
                return;
            case 60:
                this.client.handleSeatEvent(5, message.arg1);
                return;
            case 61:
                this.client.handleSeatEvent(6, message.arg1);
                return;
            case 71:
                this.client.abort(4);
                return;
            case 72:
                this.client.handleSeatEvent(3, message.arg1);
                return;
            default:
                return;
        }
    }
}
