package com.obderia.client.key.task;

import android.content.Context;

import com.lordalor.transfer.ReceiveTransfer;
import com.lordalor.transfer.TaskBase;

/**
 * Sends a key to the transfer server on its own thread and receives the files the key stands
 * for, into the receive task's default folder.
 */
public final class KeySender extends Thread {
    private final ReceiveTransfer task;

    public KeySender(Context context, String key) {
        super("KeySender");
        task = new ReceiveTransfer(context.getApplicationContext(), key);
    }

    public void setListener(TaskBase.Listener listener) {
        task.setListener(listener);
    }

    @Override
    public void run() {
        task.run();
    }
}
