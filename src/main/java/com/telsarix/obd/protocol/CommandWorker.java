/*
 * Background consumer that turns filled-in Commands into results: run polls the queue, reads mode
 * and PID from the command text, parses the reply and reports to the ResultCallback. Status is 0
 * with the first ECU's data, -1 for NO DATA, -2 for CAN ERROR and -3 when parsing yields nothing.
 * The protocol is static, shared by all workers and set by AdapterInitTask. With an empty queue
 * the thread waits on lock until enqueue notifies it or shutdown interrupts it.
 */
package com.telsarix.obd.protocol;

import android.util.Log;

import com.telsarix.obd.listener.ResultCallback;
import com.telsarix.obd.model.Command;

import java.util.concurrent.ConcurrentLinkedQueue;

public class CommandWorker extends Thread {

    private boolean mRunning = true;
    private Object lock = new Object();
    private ConcurrentLinkedQueue<Command> commandQueue = new ConcurrentLinkedQueue<Command>();
    private ResultCallback listener;
    /**
     * Default until initialization reports the adapter's protocol number.
     */
    private static Protocol protocol = Protocol.ISO_15765_11B_500;

    public CommandWorker(ResultCallback listener) {
        this.listener = listener;
    }

    public static Protocol getProtocol() {
        return protocol;
    }

    public static void setProtocol(Protocol p) {
        protocol = p;
    }

    /**
     * Adding before notifying under the lock pairs with the emptiness check in run, so a waiting
     * thread wakes for this command.
     */
    public void enqueue(Command cmd) {
        commandQueue.add(cmd);
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Clearing mRunning ends the loop and the interrupt breaks a pending wait; commands still
     * queued are dropped without callbacks.
     */
    public void shutdown() {

        mRunning =false;
        this.interrupt();
        commandQueue.clear();
    }

    @Override
    public void run() {
        while (mRunning) {
            Command command = commandQueue.poll();
            if (command != null && listener != null) {
                try {
                    // Example: 010C gives mode 1 and PID 0x0C, while a two-character command such
                    // as 03 leaves pid at -1. Non-hex text or a null response throws, and the
                    // command is logged and dropped without a callback.
                    int mode = Integer.parseInt(command.getCommand().substring(0, 2), 16);
                    int pid = -1;
                    if (command.getCommand().length() > 3) {
                        pid = Integer.parseInt(command.getCommand().substring(2, 4), 16);
                    }
                    if (command.getResponse().equalsIgnoreCase("NO DATA")) {
                        listener.onResultReceived(mode, pid, null, command.getOrigin(), -1);

                    } else if (command.getResponse().equalsIgnoreCase("CAN ERROR")) {
                        listener.onResultReceived(mode, pid, null, command.getOrigin(), -2);
                    } else {
                        EcuResponse[] responses = ResponseParser.parseEcuResponses(protocol, command.getResponse(), pid, mode);
                        if (responses != null && responses.length != 0) {
                            listener.onResultReceived(mode, pid, responses[0].getData(), command.getOrigin(), 0);
                        } else {
                            // A reply that yields no data is reported as failed (-3).
                            listener.onResultReceived(mode, pid, null, command.getOrigin(), -3);
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(this.getClass().getSimpleName(), "Result not delivered", e);
                }
            } else {
                synchronized (lock) {
                    try {
                        // Checked under the lock, so a command enqueued since the poll is not
                        // missed.
                        if (commandQueue.isEmpty()) lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
