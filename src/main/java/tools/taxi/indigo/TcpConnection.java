/*
 * Keeps a TCP link to one of several hosts and moves newline-delimited text messages over it. Each
 * host gets its own worker thread that connects, sends a greeting and then holds the socket. The
 * connect thread polls those workers in turn and copies the first logged-in link's streams into
 * the shared input and output fields. It then pings, asks the listener whether to proceed, and
 * blocks until resetConnection or a network loss wakes it. The read thread cuts whatever stream is
 * current into frames ending in two newline bytes, and the send thread drains a queue of
 * PendingCommand objects once markReady has set connected; start must be called after construction
 * for any of this to run.
 */
package tools.taxi.indigo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

// Держит соединение с одним из хостов, потоки подключения, чтения и отправки
public class TcpConnection {

    /**
     * Callbacks from the worker threads. onMessage gets each complete frame from the read thread.
     * onReadyForCommunicate is asked by the connect loop after a successful ping, and a false
     * result drops the link. onStatus receives the text and colour code passed to reportStatus.
     */
    interface ConnectionListener {
        void onMessage(String message);
        boolean onReadyForCommunicate();
        void onStatus(String status, int trafficColorCode);
    }
    final String logTag = getClass().getName();

    /**
     * Streams of the link currently chosen by connectLoop. readLoop, sendPing, sendRaw and
     * sendLoop all use them, and they are replaced on each reconnect, so a holder may find them
     * closed.
     */
    public OutputStream output = null;
    public InputStream input = null;
    /**
     * hosts and links share indexes: links.get(i) is the HostLink for hosts.get(i), built once in
     * connectLoop.
     */
    private ArrayList<String> hosts = new ArrayList<>();
    private ArrayList<HostLink> links = new ArrayList<>();
    /**
     * Index into links of the host connectLoop is using; it wraps to 0 after the last host.
     */
    private int hostIndex = 0;
    /**
     * Default only; the constructor always overwrites it.
     */
    public int port = 5858;


    ConnectionListener listener = null;

    /**
     * When false, sendPing and verifyLiveness return false at once, and the connect loop and the
     * host workers pause instead of cycling through hosts.
     */
    private volatile boolean networkAvailable = true;
    /**
     * Time of the last complete frame parsed by readLoop, starting at construction; verifyLiveness
     * compares it before and after a ping.
     */
    private long lastActivityTime = System.currentTimeMillis();

    private String login = "";

    private Object sendLock = new Object();             // send thread monitor

    /**
     * readLoop notifies this on every parsed frame; verifyLiveness waits on it for a reply.
     */
    private Object responseLock = new Object();

    /**
     * Hex text of received bytes that do not yet end a frame, two characters per byte; only
     * readLoop touches it.
     */
    String receiveBuffer = "";

    /**
     * Limit handed to SocketSendThread for each write, and the length of the wait in
     * verifyLiveness.
     */
    long timeoutMs = 3000;
    /**
     * Only returned by getReconnectDelayMs; nothing in this class waits on it.
     */
    long reconnectDelayMs = 10000;

    /**
     * Static, so the ids handed out by enqueuePacket rise across every TcpConnection in the
     * process; guarded by counterLock.
     */
    static long packetCounter = 0;    //при старте с нуля приложение
    static Object counterLock = new Object();

    private Thread connectThread = null;
    private Thread readThread = null;
    private Thread sendThread = null;

    private ConnectionMonitor monitor = null;

    /**
     * connectLoop waits here while a link is in use; resetConnection and onNetworkChanged(false)
     * notify it to force a reconnect.
     */
    Object reconnectLock = new Object();
    /**
     * sendLoop waits here until markReady signals that connected is true.
     */
    Object readyLock = new Object();

    /**
     * connectLoop waits here for up to 30 s while the network is down; onNetworkChanged(true)
     * wakes it.
     */
    Object networkLock = new Object();
    /**
     * Cleared only by stop and by interrupts caught in connectLoop and readLoop; every loop here,
     * the host workers included, ends once it is false.
     */
    public volatile boolean running = true;
    /**
     * In this class only markReady sets it true. connectLoop, resetConnection and onNetworkChanged
     * clear it, and sendLoop sends only while it is true.
     */
    public volatile boolean connected = false;


    //Соединение с одним хостом: держит сокет и свой поток подключения
    class HostLink {
        /**
         * Paired with release(): the worker waits on it while logged in.
         */
        Object waitLock = new Object();
        public InetAddress address = null;
        public InetSocketAddress socketAddress = null;
        private Socket socket = null;
        public OutputStream output = null;
        public InputStream input = null;
        private String host;
        private int port;
        private boolean resolved = false;
        /**
         * Set only after the greeting has been written; connectLoop adopts a link only when this
         * is true.
         */
        private boolean loggedIn = false;
        private Thread workerThread = null;

        public HostLink(String host, int port) {
            this.host = host;
            this.port = port;
        }

        private void setLoggedIn(boolean value) {
            loggedIn = value;
        }
        public boolean isLoggedIn() {
            return loggedIn;
        }
        private void setResolved(boolean value) {
            resolved = value;
        }
        /**
         * Called from connectLoop's finally each time it gives up the link. Clearing the flag
         * before the notify lets a worker that has not yet reached its wait skip it.
         */
        public void release() {
            setLoggedIn(false);
            synchronized (waitLock) {
                waitLock.notify();
            }
        }
        /**
         * Starts one thread per host that loops through connect, greet, hold and close until
         * running is false or the thread is interrupted.
         */
        public void startWorker() {
            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while(running) {
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        try {
                            // The host is resolved again on every pass, so a changed DNS answer is
                            // used on reconnect.
                            address = InetAddress.getByName(host);
                            setResolved(true);
                            socketAddress = new InetSocketAddress(address.getHostAddress(), port);
                            socket = new Socket();
                            // A connect attempt times out after 4 s; the generic catch then pauses
                            // 200 ms and the loop retries.
                            socket.connect(socketAddress, 4000);
                            socket.setTcpNoDelay(true);
                            AppUtils.configureSocket(socket, 7, 3, 5);
                            // The greeting ends with two newlines, the same terminator readLoop
                            // splits frames on. getBytes() here uses the platform default charset.
                            byte[] greeting = ("R_HALLO" + "|" + AppUtils.getDeviceId()
                                    + "|"
                                    + "OK" + "\n" + "distination:" + host + "\n\n").getBytes();
                            output = socket.getOutputStream();
                            input = socket.getInputStream();
                            output.write(greeting);
                            output.flush();
                            // From this point connectLoop may adopt this link's streams; this
                            // thread does not read them.
                            setLoggedIn(true);
                            synchronized (waitLock) {
                                // Holds the socket open until release() is called. The finally
                                // block then closes the streams and the loop reconnects. A
                                // release() that came before the wait has already cleared the flag.
                                if (isLoggedIn()) waitLock.wait();
                            }
                        } catch (InterruptedException e) {
                            setLoggedIn(false);
                            Thread.currentThread().interrupt();
                            break;
                        } catch (UnknownHostException e) {
                            setLoggedIn(false);
                            if (!isNetworkAvailable()) {
                                reportStatus("Нет сети Internet", 4);
                                // An interrupt during this sleep is only printed and the flag is
                                // not set again, so the loop goes on until running turns false.
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                setResolved(false);
                            }
                        } catch (Exception ignored) {
                            setLoggedIn(false);
                            try {
                                Thread.sleep(200);  // Пауза при ошибке
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        } finally {
                            setLoggedIn(false);
                            try {
                                if (output != null) output.close();
                                output = null;
                            } catch (Exception ignored) {}
                            try {
                                if (input != null) input.close();
                                input = null;
                            } catch (Exception ignored) {}
                            try {
                                if (socket != null) socket.close();
                                socket = null;
                            } catch (Exception ignored) {}
                        }

                    }
                }
            });
            workerThread.start();
        }
    }

    /**
     * Reads listener once into a local so a concurrent change cannot null it between the check and
     * the call; with no listener the status is dropped.
     */
    private void reportStatus(String message, int colorCode) {
        ConnectionListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onStatus(message, colorCode);
        }
    }

    /**
     * Static: returns the host most recently chosen by any connectLoop, as kept in
     * AppUtils.currentHost.
     */
    public static String getCurrentHost() {
        return AppUtils.currentHost;
    }

    private void onConnectFailure() {
    }


    /**
     * Runs on the connect thread. An empty host list makes hosts.get(0) throw before any worker
     * starts, which ends this thread.
     */
    private void connectLoop() {
        AppUtils.currentHost = hosts.get(0);

        for (int i = 0; i < hosts.size(); i++) {
            HostLink one = new HostLink(hosts.get(i), port);
            links.add(one);
            one.startWorker();
        }

        // Each outer pass waits for a logged-in link, adopts its streams, pings, asks the
        // listener, and holds until told to reconnect. The link is then released in finally.
        hostIndex = 0;
        while(running) {
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            try {
                connected = false;
                reportStatus("Подключаемся...", 4);
                // Polls every 500 ms. With 3 hosts, a pass that finds links.get(2) not logged in
                // moves hostIndex to 3, which wraps to 0, so hosts are checked in turn until one
                // has finished its greeting.
                while (true) {
                    if (links.get(hostIndex).isLoggedIn() || !running)
                        break;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                        running = false;
                        Thread.currentThread().interrupt();
                        continue;
                    }

                    // While the network is down the index is not advanced; the loop waits up to 30
                    // s, or until onNetworkChanged(true), and then checks again.
                    if (!isNetworkAvailable()) {
                        reportStatus("Нет сети Internet", 4);
                        synchronized (networkLock) {
                            try {
                                networkLock.wait(30000);
                            } catch (InterruptedException ee) {
                                running = false;
                                Thread.currentThread().interrupt();
                            }
                        }
                        continue;
                    }

                    hostIndex++;
                    if (hostIndex >= hosts.size())
                        hostIndex = 0;
                }

                AppUtils.currentHost = links.get(hostIndex).host;
                reportStatus("Подключились...", 3);

                // Publishing the link's streams here is what lets readLoop and the senders start
                // using this host.
                output = links.get(hostIndex).output;
                input = links.get(hostIndex).input;

                // A continue inside the try still runs finally, which closes these streams and
                // releases the link, so any failed step here makes that host's worker reconnect.
                if (output == null || input == null)
                    continue;
                reportStatus("", 3);

                // The ping must succeed before the listener is asked. A failed write with status 0
                // also calls resetConnection.
                if (!sendPing())
                    continue;

                try {
                    // A null listener throws here and lands in the catch below, where it is
                    // treated like a refusal.
                    if (!listener.onReadyForCommunicate()) {
                        connected = false;
                        continue;
                    }
                } catch (Exception e2) {
                    connected = false;
                    continue;
                }

                // ждём сброса соединения
                synchronized (reconnectLock) {
                    // Blocks until resetConnection or onNetworkChanged(false) notifies
                    // reconnectLock, or until the thread is interrupted.
                    reconnectLock.wait();
                }
                reportStatus("переподкдючение...", 4);
                connected = false;
            } catch (InterruptedException ie) {
                connected = false;
                Thread.currentThread().interrupt();
            } catch (Exception ae) {
                connected = false;
                onConnectFailure();
                Thread.yield();
            } finally {
                // Closing the shared streams makes a read blocked in readLoop fail. release() then
                // wakes the worker, so it closes its socket and dials again.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                links.get(hostIndex).release();
            }
            reportStatus("Переподключение...", 4);
            Thread.yield();
        }
    }

    /**
     * Runs on the read thread. It works on whatever stream input holds at each pass, so after a
     * reconnect it moves to the new link without restarting.
     */
    private void readLoop() {
        while (running) {
            if (Thread.currentThread().isInterrupted())
                break;
            try {
                boolean isReadException = false;
                if(input == null) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        running = false;
                        Thread.currentThread().interrupt();
                    }
                    continue;
                }
                byte[] buffer = null;
                int readBytes = 0;
                try {
                    // Reads all bytes already buffered. If there are none, it blocks for up to 5
                    // bytes, so the thread waits inside the read instead of spinning.
                    if (input.available() > 0) {
                        readBytes = input.available();
                        buffer = new byte[readBytes];
                        readBytes = input.read(buffer, 0, readBytes);
                    } else {
                        Thread.yield();
                        buffer = new byte[5];
                        readBytes = input.read(buffer, 0, 5);
                    }
                    // read returns -1 at end of stream; the 1 s pause keeps a closed link from
                    // busy-looping until connectLoop swaps the streams.
                    if (readBytes <= 0) {
                        Thread.sleep(1000);
                    }
                } catch (IOException e) {
                    isReadException = true;
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                    Thread.yield();
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    isReadException = true;
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    isReadException = true;
                    Thread.yield();
                    e.printStackTrace();
                }
                if (readBytes > 0) {
                    //собираем целый пакет
                    byte[] result = Arrays.copyOf(buffer, readBytes);
                    // Bytes are kept as hex text so frames can be cut with a string search: each
                    // byte becomes two characters, and any '-' separators from bytesToHex are
                    // removed.
                    receiveBuffer = receiveBuffer + AppUtils.bytesToHex(result).replace("-", "");
                }

                //парсим полученные пакеты
                while (receiveBuffer.indexOf("0A0A") >= 0) {
                    // Any complete frame counts as activity and wakes verifyLiveness, not only a
                    // ping reply.
                    lastActivityTime = System.currentTimeMillis();
                    synchronized (responseLock) {
                        responseLock.notify();
                    }
                    reportStatus("", 1);

                    String frameHex = receiveBuffer.substring(0,
                            receiveBuffer.indexOf("0A0A") + 4);
                    receiveBuffer = receiveBuffer.substring(receiveBuffer.indexOf(
                            "0A0A") + 4, receiveBuffer.length());
                    byte[] frame = AppUtils.hexToBytes(frameHex);
                    ConnectionListener currentListener = listener;
                    if (currentListener != null) {
                        try {
                            // The terminator is included in the text handed to onMessage. Listener
                            // exceptions other than the encoding one reach the outer catch and are
                            // logged.
                            currentListener.onMessage(new String(frame, 0, frame.length, "UTF-8"));
                        } catch (UnsupportedEncodingException el) {
                            el.printStackTrace();
                        }
                    }
                }
                // Runs after parsing, so frames completed by the last good read are still
                // delivered before the leftover partial bytes are discarded.
                if (isReadException) {
                    receiveBuffer = "";
                }
            } catch (Exception ex) {
                AppLogger.logException(logTag, "Необработанное исключение " + ex);
            }
        }
    }
    /**
     * Each call starts a new reader; start() calls it once.
     */
    public void startReadThread() {
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    readLoop();
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.logException(logTag, "startReadThread " + e);
                }
            }
        });
        readThread.start();
    }
    /**
     * Each call starts a new sender and overwrites sendThread. enqueuePacket calls it when
     * sendLoop has exited and set the field to null.
     */
    public synchronized void startSendThread() {
        sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendLoop();
            }
        });
        sendThread.start();
    }
    /**
     * Sets connected before notifying. sendLoop re-checks connected under readyLock before
     * waiting, so it cannot miss the change.
     */
    public void markReady() {
        connected = true;
        synchronized (readyLock) {
            readyLock.notify();
        }
    }
    public boolean isNetworkAvailable() {
        return networkAvailable;
    }

    public synchronized void setNetworkAvailable(boolean avail) {
        this.networkAvailable = avail;
    }

    /**
     * Commands waiting to be sent, head first. Iteration runs either under synchronized(sendQueue)
     * or over a copy, as a synchronized list requires.
     */
    private List<PendingCommand> sendQueue = Collections.synchronizedList(new LinkedList<PendingCommand>());

    /**
     * Removes the first queued command whose message id equals messageId and logs the queue before
     * and after. A null id throws inside and is only logged. Does nothing once stopped.
     */
    public void removeQueuedPacket(String messageId) {
        try {
            if (!running) {
                return;
            }
            AppLogger.logDebug("CLEAR_PACKET", "TRU REMOVE " + messageId);
            synchronized (sendQueue) {
                for (PendingCommand p : sendQueue) {
                    AppLogger.logDebug("CLEAR_PACKET", " wos out:" + p.getMessageId() + ":" +
                            p.toString());
                }
                PendingCommand currentCommand = null;

                Iterator<PendingCommand> iterator = sendQueue.iterator();
                AppLogger.logDebug("CLEAR_PACKET", "going for size:" + sendQueue.size());

                while (iterator.hasNext()) {
                    currentCommand = iterator.next();
                    AppLogger.logDebug("CLEAR_PACKET", " item:" + currentCommand.getMessageId() +
                            ":" + currentCommand.toString());

                    if (messageId.equals(currentCommand.getMessageId())) {
                        iterator.remove();
                        AppLogger.logDebug("CLEAR_PACKET", " removed on item:" +
                                currentCommand.getMessageId() +
                                ":" + currentCommand.toString());
                        break;
                    }
                }
                for (PendingCommand p : sendQueue) {
                    AppLogger.logDebug("CLEAR_PACKET", " sol out:" + p.getMessageId() + ":" + p.toString());
                }
            }
        } catch (Exception ex) {
            AppLogger.logException(logTag, "необработанное исключение  clearMarkOnPacket" + ex);
        }
    }

    public void stop() {
        ConnectionMonitor currentMonitor = monitor;
        if (currentMonitor != null) {
            currentMonitor.interrupt();
        }
        monitor = null;

        // Gives the sender 2 s to drain the queue before the connection is torn down. running
        // is cleared only after that, so the sender and the connect loop still work meanwhile.
        if (!sendQueue.isEmpty()) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // continue with disconnect
            }

            resetConnection();
        }
        running = false;
        // Each host's worker may hold a connected socket in its wait; the interrupt ends it and
        // closes the socket.
        for (int i = 0; i < links.size(); i++) {
            Thread worker = links.get(i).workerThread;
            if (worker != null) worker.interrupt();
        }

        // Interrupts only wake threads that are sleeping or waiting. A reader blocked in a socket
        // read returns once the workers close their sockets in finally.
        Thread currentSendThread = sendThread;
        if (currentSendThread != null) {
            currentSendThread.interrupt();
        }
        sendThread = null;
        Thread currentConnectThread = connectThread;
        if (currentConnectThread != null) {
            currentConnectThread.interrupt();
        }
        connectThread = null;

        Thread currentReadThread = readThread;
        if (currentReadThread != null) {
            currentReadThread.interrupt();
        }
        readThread = null;
    }

    /**
     * Wakes connectLoop out of its hold on the current link, which is then closed and released in
     * connectLoop's finally. Synchronized on this, like onNetworkChanged.
     */
    public synchronized void resetConnection() {
        try {
            connected = false;
            synchronized (reconnectLock) {
                reconnectLock.notify();
            }
        } catch (Exception ex) {
            AppLogger.logException(logTag, "Не обработанное исключение 184" + ex);
        }
    }

    public long getReconnectDelayMs() {
        return reconnectDelayMs;
     }

    public long getLastActivityTime() { return lastActivityTime; }

    /**
     * Writes one ping through SocketSendThread with timeoutMs. Status 1 means sent, status 0 also
     * resets the connection, and any other status only returns false. The status text is reported
     * before the stream is checked.
     */
    public boolean sendPing() {
        if (!isNetworkAvailable()) {
            return false;
        }

        reportStatus("ожидание сети", 2);
        String message = "R_PING" + "|" + AppUtils.getDeviceId() + "|" + "OK" + "\n\n";
        if (output == null) {
            return false;
        }
        SocketSendThread s = new SocketSendThread(output, message, timeoutMs);

        if (s.getStatus() != 1) {
            if (s.getStatus() == 0) {
                resetConnection();
            }
            return false;
        }
        return true;
    }
    //при таймауте на связи делает фьюз, то есть, вызывает делает закрытие потока принудительно
    public boolean verifyLiveness() {
        if(!isNetworkAvailable())
            return false;
        long lastActivityBeforePing = lastActivityTime;

        if (!sendPing()) {
            return false;
        }
        // Skips the wait if a frame already arrived during sendPing, since readLoop's notify would
        // have come before this wait.
        if (lastActivityBeforePing == lastActivityTime) {
            synchronized (responseLock) {
                try {
                    responseLock.wait(timeoutMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        if (lastActivityBeforePing == lastActivityTime) {
            resetConnection();
            return false;
        }
        return true;
    }

    /**
     * Runs on the send thread until running is false or the thread is interrupted; enqueuePacket
     * starts a new one if it has exited.
     */
    public void sendLoop() {
        while (running) {
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            try {
                if (sendQueue == null) {
                    Thread.sleep(500);
                    continue;
                }

                // Waiting phase: it leaves only when the queue has items and connected is true. An
                // empty queue waits up to 5 minutes on sendLock for enqueuePacket's notify. The
                // size is re-checked under that lock, and enqueuePacket notifies under the same
                // lock after adding, so that notify is not lost.
                while (running && !Thread.currentThread().isInterrupted()) {
                    if ((sendQueue.size() != 0 && connected)) {
                        break;
                    }
                    if (sendQueue.size() == 0) {
                        synchronized (sendLock) {
                            if (sendQueue.size() == 0) {
                                try {
                                    sendLock.wait(300000);
                                } catch (InterruptedException ie) {
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                            }
                        }
                    }
                    if (!connected) {
                        synchronized (readyLock) {
                            try {
                                // Woken early by markReady. The 5-minute limit keeps the loop
                                // re-checking even without a notify; connected is re-checked
                                // under readyLock, so a notify just before the wait is not lost.
                                if (!connected) readyLock.wait(300000);
                            } catch (InterruptedException ie) {
                                AppLogger.logException(logTag, "Send Thread InterruptedException waitisConnectedMutex 307, " + running);
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                } //конец ожидания данных

                // Also reached after an interrupt or stop; the outer loop then ends on its next
                // check.
                if (sendQueue.size() == 0 || !connected) {
                    continue;
                }

                String databuff = "";

                List<PendingCommand> copyList = new ArrayList<>();
                // Only commands whose isExpired() is true are sent on this pass; the others wait
                // for a later pass. The pass runs over a copy, so commands queued meanwhile don't
                // break it off before the sent ones are removed.
                for (PendingCommand p : new ArrayList<>(sendQueue)) {
                    if (!p.isExpired()) {
                        continue;
                    }

                    databuff = p.toString();

                    try {
                        // Round-trips the text through the platform default charset; it is
                        // unchanged when that default is UTF-8.
                        databuff = new String(databuff.getBytes(), "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                    }

                    // A failed write resets the connection and leaves the command queued; the pass
                    // goes on over the remaining commands with the same output.
                    if (new SocketSendThread(output, databuff, timeoutMs).getStatus() != 1) {
                        resetConnection();
                    } else {
                        // A command with status 1 stays queued after sending and is postponed, so
                        // it repeats until removeQueuedPacket takes it out by id; others leave the
                        // queue once written. Example: A (status 1) and B (status 0), both expired
                        // and both sent: A is postponed and kept, B is removed.
                        if (p.getStatus() == 1) {
                            p.postpone();
                        } else {
                            copyList.add(p);
                        }
                    }
                }
                sendQueue.removeAll(copyList);

            } catch (Exception ex) {
                // ошибка в цикле отправки, продолжаем
                AppLogger.logException(logTag, "sendLoop " + ex);
            }
        }
        // Cleared so enqueuePacket knows to start a new sender. The log marks an exit while
        // running is still true, which only an interrupt causes.
        sendThread = null;
        if (running) {
            AppLogger.logException(logTag, "SEND THREAD INTERRUPTED and DEAD!!!!!!!!!!!!!kaputen");
        }
    }

    /**
     * Status 1 commands get a new id from the shared counter: the first such command in the
     * process gets 1, the next 2. Priority 0 goes to the head of the queue, any other priority to
     * the tail. Commands are dropped without notice once running is false.
     */
    public void enqueuePacket(PendingCommand command) {
        try {
            if (!running) {
                return;
            }
            // пакеты со статусом 1 получают новый номер
            if (command.getStatus() == 1) {
                synchronized (counterLock) {
                    packetCounter = packetCounter + 1;
                    command.setMessageId(packetCounter);
                }
            }
            if (command.getPriority() == 0) {
                sendQueue.add(0, command);
            } else {
                sendQueue.add(command);
            }
            // sendLoop clears sendThread on exit, so this restarts sending after an interrupt.
            if (sendThread == null) {
                if (running) {
                    startSendThread();
                }
            }

            synchronized (sendLock) {
                sendLock.notify();
            }
        } catch (Exception ex) {
            AppLogger.logException(logTag, "необработанное исключение " + ex);
        }
    }

    /**
     * Writes text straight to the current stream, skipping the queue, expiry and retries; status
     * handling is the same as in sendPing.
     */
    public boolean sendRaw(String message) {
        if (output == null) return false;
        SocketSendThread s = new SocketSendThread(output, message, timeoutMs);
        if (s.getStatus() != 1) {
            if (s.getStatus() == 0) resetConnection();
            return false;
        }
        return true;
    }

    /**
     * Network up wakes the connect loop's 30 s wait at once. Network down clears connected and
     * ends the connect loop's hold, so the link is released and the search for a logged-in host
     * starts again, pausing while the flag stays false.
     */
    public synchronized void onNetworkChanged(boolean available) {
        setNetworkAvailable(available);
        if (available) {
            synchronized (networkLock) {
                networkLock.notifyAll();
            }       // wake connect loop
        } else {
            // prompt loops to notice quickly
            connected = false;
            synchronized (reconnectLock) {
                reconnectLock.notify();
            }
        }
    }

    /**
     * Copies the host list, so later changes to hostList are not seen. No thread starts until
     * start().
     */
    public TcpConnection(ArrayList<String> hostList, int port, String login) {
        sendQueue.clear();
        hosts.addAll(hostList);

        this.port = port;
        this.login = login;
    }

    /**
     * Takes effect on later sends and liveness waits.
     */
    public void setTimeoutMs(long ms) {
        this.timeoutMs = ms;
    }

    public void setReconnectDelayMs(long ms) {
        this.reconnectDelayMs = ms;
    }

    /**
     * Call once after construction. The read and send threads idle until connectLoop publishes
     * streams and markReady is called.
     */
    public void start(ConnectionListener listener) {
        this.listener = listener;
        startReadThread();
        startConnectThread();
        startSendThread();
        monitor = new ConnectionMonitor(this);
    }

    public void startConnectThread() {
        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                connectLoop();
            }
        });
        connectThread.start();
    }



}
