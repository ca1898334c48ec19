package com.calnozo.kingsolo.net.gameserv;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

/*
 * Stand-in for the game service of the companion network app (package com.calnozo.kingsolo.net,
 * class com.calnozo.kingsolo.net.gameserv.GameService, action com.calnozo.kingsolo.net.GAME): the
 * server of a network game, which the game screen's client (app.game.log.VoiceClient) binds to.
 * That app is not on these machines. This stand-in answers only as much as lets the client run:
 * the client's hello (message 1, with its replyTo) is answered with ready (message 2), and the
 * client's other messages (its moves, 52, and its pause, resume and voice notes, 40 to 45) are
 * kept in received. The moves of the other seats, which the real server relays from the other
 * players' apps, are handed to it through sendMove and reach the client as message 51.
 */
public class GameService extends Service implements Handler.Callback {
    public final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this));
    public final ArrayList<Message> received = new ArrayList<Message>();
    public Messenger client;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public boolean handleMessage(Message message) {
        received.add(Message.obtain(message));
        if (message.what == 1) {
            client = message.replyTo;
            send(Message.obtain(null, 2));
        }
        return true;
    }

    /** A move of another seat: its type, the seat (global numbering) and its values. */
    public void sendMove(byte... data) {
        Message message = Message.obtain(null, 51);
        Bundle bundle = new Bundle();
        bundle.putByteArray("com.calnozo.kingsolo.Wrap", data);
        message.setData(bundle);
        send(message);
    }

    public void send(Message message) {
        try {
            client.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
