package com.telsarix.obd.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import com.telsarix.obd.listener.ResultCallback;
import com.telsarix.obd.listener.Screen;
import com.telsarix.obd.model.Command;
import com.telsarix.obd.protocol.CommandWorker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one Bluetooth link to the ELM327 adapter. It connects over the serial-port profile, makes
 * one request/reply exchange at a time (for the init task and for the screens' polling queue) and
 * reports state changes and results to the listening screens on the main thread.
 */
public class ObdConnection implements ResultCallback {

    public enum State { STATE_NONE, STATE_LISTEN, STATE_CONNECTING, STATE_CONNECTED }

    /**
     * The standard serial-port profile UUID.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static ObdConnection instance;

    /**
     * Copy-on-write, so Each can iterate while screens add or remove themselves.
     */
    private final CopyOnWriteArrayList<Screen> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by its own monitor, which also carries serve's wait and notify.
     */
    private final LinkedList<Command> queue = new LinkedList<>();
    private final CommandWorker worker = new CommandWorker(this);
    /**
     * Makes sure only one request is written and its reply read at a time.
     */
    private final Object exchangeLock = new Object();
    private volatile State state = State.STATE_NONE;
    /** The thread that owns the current link: it connects, then serves the queue. */
    private volatile Thread link;
    /**
     * socket, in and out change only under this object's lock; send copies them under it.
     */
    private BluetoothSocket socket;
    private InputStream in;
    private OutputStream out;

    private ObdConnection() {
        // Daemon, so the parse worker never keeps the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    public static synchronized ObdConnection getInstance() {
        if (instance == null) instance = new ObdConnection();
        return instance;
    }

    public State getState() {
        return state;
    }

    public void addListener(Screen screen) {
        listeners.addIfAbsent(screen);
    }

    public void removeListener(Screen screen) {
        listeners.remove(screen);
    }

    public synchronized void start() {
        // Moves only from NONE to LISTEN and has no effect in any other state.
        if (state == State.STATE_NONE) setState(State.STATE_LISTEN);
    }

    public synchronized void connect(final BluetoothDevice device) {
        // Ends any earlier link first; that link's thread sees link changed and stops.
        close();
        setState(State.STATE_CONNECTING);
        link = new Thread() {
            @Override
            public void run() {
                serve(this, device);
            }
        };
        link.setDaemon(true);
        link.start();
    }

    /** Closes the link without telling the screens it was lost. */
    public void stop() {
        // end checks again under the lock that this is still the current link.
        end(link, false);
    }

    /** Drops the requests still queued. */
    public void reset() {
        synchronized (queue) {
            queue.clear();
        }
    }

    public void pause() {
        reset();
    }

    public String sendCommand(String request) {
        return send(request);
    }

    /**
     * Writes the request (ending in "\r") and returns the adapter's reply without the echo, blank
     * lines and the '>' prompt, its lines joined with "\r"; null without a link.
     */
    public String send(String request) {
        // Held for the whole exchange, so init and polling replies never interleave.
        synchronized (exchangeLock) {
            Thread owner;
            InputStream i;
            OutputStream o;
            synchronized (this) {
                owner = link;
                i = in;
                o = out;
            }
            // Without a link, nothing is written and the result is null.
            if (o == null) return null;
            try {
                // The caller supplies the trailing "\r"; nothing is added here.
                o.write(request.getBytes());
                o.flush();
                StringBuilder text = new StringBuilder();
                // Reads byte by byte up to the '>' prompt, each byte becoming one char.
                for (int b; (b = i.read()) != '>'; ) {
                    // -1 means the stream ended, which is handled like any other I/O failure.
                    if (b < 0) throw new IOException("end of stream");
                    text.append((char) b);
                }
                String echo = request.trim();
                StringBuilder reply = new StringBuilder();
                for (String line : text.toString().split("\r")) {
                    line = line.trim();
                    // For request "010C\r" and text "010C\r41 0C 1A F8\r\r", the reply is "41 0C
                    // 1A F8".
                    if (line.isEmpty() || line.equals(echo)) continue;
                    if (reply.length() > 0) reply.append('\r');
                    reply.append(line);
                }
                return reply.toString();
            } catch (IOException e) {
                // Ends only the link this exchange used; a newer link is left running.
                end(owner, true);
                return null;
            }
        }
    }

    /** Queues a polling request unless an equal one (same origin and text) is still waiting. */
    public void send(Command command) {
        synchronized (queue) {
            // Requests made while not connected are dropped.
            if (state != State.STATE_CONNECTED) return;
            for (Command waiting : queue) {
                // Skipping duplicates keeps repeated polls from piling up on a slow link.
                if (waiting.getOrigin() == command.getOrigin() && waiting.getCommand().equals(command.getCommand())) return;
            }
            queue.add(command);
            // Wakes serve if it is waiting for work.
            queue.notifyAll();
        }
    }

    /** AT replies go to the origin screens' showDetails; OBD replies to the worker for parsing. */
    @Override
    public void onMeasurement(final Command command) {
        // Any request not starting with "AT" is treated as an OBD request.
        if (!command.getCommand().startsWith("AT")) {
            worker.enqueue(command);
            return;
        }
        post(new Each(command.getOrigin()) {
            @Override
            void call(Screen screen) {
                screen.showDetails(command.getCommand(), command.getResponse());
            }
        });
    }

    @Override
    public void onResultReceived(final int mode, final int pid, final int[] data, int origin, final int status) {
        post(new Each(origin) {
            @Override
            void call(Screen screen) {
                // For each result, onReceive always runs before onResult.
                screen.onReceive(pid, data);
                screen.onResult(mode, pid, data, status);
            }
        });
    }

    /** Runs on the link's thread: connects, then exchanges the queued requests, active tab first. */
    private void serve(Thread self, BluetoothDevice device) {
        try {
            // Created outside the lock; the check below catches a connect() or stop() made
            // meanwhile.
            BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            synchronized (this) {
                // A newer connect() or stop() has replaced this link, so this thread returns
                // without reporting.
                if (link != self) return;
                socket = s;
            }
            // Blocks outside the lock, so close() can run and close the socket meanwhile.
            s.connect();
            synchronized (this) {
                // Checked again, because close() may have run while connecting.
                if (link != self) return;
                in = s.getInputStream();
                out = s.getOutputStream();
                // CONNECTED is set only after the streams are stored, so queued requests find
                // them.
                setState(State.STATE_CONNECTED);
            }
        } catch (IOException e) {
            end(self, true);
            return;
        }
        final String name = device.getName();
        // Every screen gets the device name as its title.
        post(new Each(null) {
            @Override
            void call(Screen screen) {
                screen.showTitle(name);
            }
        });
        try {
            while (true) {
                Command next;
                synchronized (queue) {
                    while (link == self && queue.isEmpty()) queue.wait();
                    if (link != self) return;
                    next = queue.getFirst();
                    // The first priority-1 request (the active tab's) jumps ahead; otherwise the
                    // oldest goes first.
                    for (Command waiting : queue) {
                        if (waiting.getPriority() == 1) {
                            next = waiting;
                            break;
                        }
                    }
                    queue.remove(next);
                }
                // Sent outside the queue lock, so new requests can be queued during the exchange.
                String reply = send(next.getCommand());
                // Null means send has already ended the link or found it gone.
                if (reply == null) return;
                next.setResponse(reply);
                onMeasurement(next);
            }
        } catch (InterruptedException e) {
            // An interrupt ends the link without telling the screens it was lost.
            end(self, false);
        }
    }

    /** Ends the owner's link, if it is still the current one; a loss is told to the screens. */
    private void end(Thread owner, boolean lost) {
        synchronized (this) {
            // A stale thread must never close a newer link.
            if (link != owner) return;
            close();
            setState(State.STATE_NONE);
        }
        // Posted outside the lock; the screens refresh on the main thread.
        if (lost) {
            post(new Each(null) {
                @Override
                void call(Screen screen) {
                    screen.refresh();
                }
            });
        }
    }

    /** Closes the current link and drops the queue; callers hold this object's lock. */
    private void close() {
        // Cleared first, so the link thread's checks see the link has ended.
        link = null;
        try {
            // Closing the socket also ends a connect or read blocked on it.
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
        in = null;
        out = null;
        synchronized (queue) {
            queue.clear();
            // Wakes serve so it sees that link changed and returns.
            queue.notifyAll();
        }
    }

    private void setState(final State next) {
        // Listeners hear of the change later on the main thread, in posting order.
        state = next;
        post(new Each(null) {
            @Override
            void call(Screen screen) {
                screen.onStateChanged(next);
            }
        });
    }

    private void post(Each each) {
        // Every Handler posts to the main looper, which runs the posts in order.
        new Handler(Looper.getMainLooper()).post(each);
    }

    /** One call, made on the main thread, to every listener or to those whose status is origin. */
    private abstract class Each implements Runnable {
        /**
         * Null means every listener.
         */
        private final Integer origin;

        Each(Integer origin) {
            this.origin = origin;
        }

        @Override
        public void run() {
            for (Screen screen : listeners) {
                // Comparing an Integer with an int unboxes it, so values are compared rather than
                // object identities.
                if (origin == null || screen.getStatus() == origin) call(screen);
            }
        }

        abstract void call(Screen screen);
    }
}
