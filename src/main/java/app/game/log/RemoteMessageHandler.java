/*
 * Routes messages from the bound voice service, delivered on the main looper, to the VoiceClient
 * in client, which must be set before any message arrives. The message's what selects the action,
 * arg1 carries a global seat, and the bundle extra under the Wrap key carries either chat text or
 * a byte payload. Command payloads hold a type, a sender seat and an optional value. A hand, the
 * mic flags and finish are applied at once, while any other type is queued on the sender's
 * RemotePlayer for awaitValue to pick up.
 */
package app.game.log;

import android.content.Context;
import android.content.res.Resources;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.calnozo.kingsolo.R;

import app.compat.CompatHelper;
import app.game.config.DeckConstants;
import app.game2.GameState;
import app.game2.TouchKeyController;
import app.game.toast.StyledToast;

public final class RemoteMessageHandler extends Handler {
    public VoiceClient client;

    public RemoteMessageHandler(Looper looper) {
        super(looper);
    }

    @Override // android.os.Handler
    public final void handleMessage(Message message) {
        byte[] data;
        String text;
        // arg1 is a global seat for the chat, mic and seat-event messages; the other cases ignore
        // it.
        int seat = message.arg1;
        switch (message.what) {
            case 2:
                // The service is ready; markReady wakes any thread waiting in waitForReady.
                this.client.markReady();
                return;
            case 32:
                VoiceClient voiceClient = this.client;
                BaseBundle textBundle = message.getData();
                if (textBundle == null) {
                    text = null;
                } else {
                    text = textBundle.getString("com.calnozo.kingsolo.Wrap");
                }
                TouchKeyController game = voiceClient.game;
                if (game == null) {
                    return;
                }
                // Converts the sender's global seat to a local one, wrapping by
                // DeckConstants.seatCount; with seatIndex 2 and seatCount 4, global seat 1
                // becomes local 3.
                int localSeat = seat - voiceClient.seatIndex;
                if (localSeat < 0) {
                    localSeat += DeckConstants.seatCount;
                }
                // While the message queue is active the toast is skipped, but the bonus count and
                // the refresh below still happen.
                boolean busy = game.messageQueue.isActive();
                GameState gameState = game.state;
                // A seat outside either array is dropped before anything is shown or counted.
                if (localSeat < 0 || localSeat >= gameState.players.length || localSeat >= TouchKeyController.TEXT_COLORS.length) {
                    return;
                }
                if (!busy) {
                    String senderName = gameState.players[localSeat].score.name;
                    Context context = game.activity;
                    Resources resources = context.getResources();
                    // text is used without a null check, so message 32 must carry the text
                    // extra.
                    boolean longText = text.length() >= 30;
                    // A text of 30 characters or more shows only the sender's name, for the short
                    // duration; a 29-character text is embedded and shown for the long duration.
                    if (longText) {
                        text = resources.getString(R.string.msgTextMsgNonEmbed, senderName);
                    } else {
                        text = resources.getString(R.string.msgTextMsgEmbed, senderName, text);
                    }
                    StyledToast toast = StyledToast.create(context);
                    toast.setText(text);
                    toast.setDuration(longText ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
                    int colorId = TouchKeyController.TEXT_COLORS[localSeat];
                    toast.textView.setTextColor(CompatHelper.resolveColor(resources, colorId));
                    toast.show();
                }
                gameState.bonus++;
                game.board.updateDiscardBitmap();
                game.sendRefresh();
                return;
            case 42:
                // Voice started (42) or stopped (43) at seat arg1.
                this.client.updateVoice(seat, true);
                return;
            case 43:
                this.client.updateVoice(seat, false);
                return;
            case 51:
                Bundle commandBundle = message.getData();
                if (commandBundle == null) {
                    data = null;
                } else {
                    data = commandBundle.getByteArray("com.calnozo.kingsolo.Wrap");
                }
                // Payloads are ignored once the client has been closed by abort or by a seat
                // event.
                if (this.client.closed) {
                    return;
                }
                // A payload needs at least the type byte and the sender byte.
                if (data == null || data.length < 2) {
                    return;
                }
                byte type = data[0];
                byte sender = data[1];
                // The sender byte is a global seat key; an unknown seat drops the payload.
                RemotePlayer remotePlayer = (RemotePlayer) this.client.players.get(sender);
                if (remotePlayer == null) {
                    return;
                }
                // Type 31 is a hand: every byte after the first two is a card code.
                if (type == 31) {
                    this.client.setHand(data);
                    return;
                }
                if (type == 42) {
                    remotePlayer.micEnabled = true;
                    remotePlayer.game.sendRefresh();
                    return;
                }
                if (type != 43) {
                    // Any type other than 42, 43 and 105 needs a third byte, the value, and is
                    // queued.
                    if (type != 105) {
                        if (data.length < 3) {
                            return;
                        }
                        this.client.game.pauseMessages();
                        byte value = data[2];
                        // Adding under the player's lock pairs with the locked poll and isEmpty
                        // check in RemotePlayer.
                        synchronized (remotePlayer) {
                            PendingCommand pendingCommand = new PendingCommand();
                            pendingCommand.type = type;
                            pendingCommand.value = value;
                            remotePlayer.pending.add(pendingCommand);
                        }
                        remotePlayer.game.pauseMessages();
                        return;
                    }
                    // Type 105 marks the remote player finished.
                    remotePlayer.finish();
                    return;
                }
                remotePlayer.micEnabled = false;
                remotePlayer.game.sendRefresh();
                return;
            case 60:
                // Seat events 60, 61 and 72 map to error codes 5, 6 and 3 for the seat in arg1,
                // while 71 aborts the whole session with code 4.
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
