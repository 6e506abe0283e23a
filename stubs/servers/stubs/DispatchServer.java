/*
 * Stand-in for the taxi dispatch server (the real one is not available here): accepts terminals
 * on a loopback port, reads frames ending in a blank line, answers R_HALLO with a login reply and
 * R_PING, acknowledges the #marker of every terminal command, sends the frames typed on its
 * standard input (a blank line ends a frame) or given by a test, and prints every frame it gets.
 * Run: java stubs/servers/stubs/DispatchServer.java [port]
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DispatchServer {
    public final List<String> received = new CopyOnWriteArrayList<>();
    public volatile boolean acknowledge = true;
    public volatile boolean silent = false;
    public volatile String loginReply = "logined:1|keepalive:10|keepalivefs:3|log:0|version:1";
    private final List<OutputStream> terminals = new CopyOnWriteArrayList<>();
    private final ServerSocket socket;

    public DispatchServer(int port) throws Exception {
        socket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void start() {
        daemon(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket terminal = socket.accept();
                    daemon(() -> serve(terminal));
                } catch (Exception e) {
                    return;
                }
            }
        });
    }

    public void stop() throws Exception {
        socket.close();
        for (OutputStream out : terminals) out.close();
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket terminal) {
        try (Socket s = terminal) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            terminals.add(out);
            StringBuilder buffer = new StringBuilder();
            byte[] bytes = new byte[4096];
            for (int n; (n = in.read(bytes)) > 0; ) {
                buffer.append(new String(bytes, 0, n, StandardCharsets.UTF_8));
                for (int end; (end = buffer.indexOf("\n\n")) >= 0; ) {
                    String frame = buffer.substring(0, end);
                    buffer.delete(0, end + 2);
                    onFrame(frame, out);
                }
            }
            terminals.remove(out);
        } catch (Exception e) {
            // the terminal went away
        }
    }

    private void onFrame(String frame, OutputStream out) throws Exception {
        received.add(frame);
        System.out.println("<< " + frame.replace("\n", "\\n"));
        if (silent) return;
        String[] fields = frame.split("\n", 2)[0].split("\\|");
        if (fields[0].equals("R_HALLO")) {
            write(out, "A_HALLO|" + (fields.length > 1 ? fields[1] : "") + "|OK\n" + loginReply + "\n\n");
        } else if (fields[0].equals("R_PING")) {
            write(out, "A_PING|" + (fields.length > 1 ? fields[1] : "") + "|OK\n\n");
        } else if (acknowledge && !fields[0].startsWith("A_") && fields.length > 3 && fields[3].startsWith("#")) {
            write(out, "OK|" + fields[1] + "|" + fields[3] + "|OK\n\n");
        }
    }

    private static void write(OutputStream out, String frame) throws Exception {
        synchronized (out) {
            out.write(frame.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    /** Sends one frame (its lines without the closing blank line) to every connected terminal. */
    public void send(String frame) throws Exception {
        for (OutputStream out : terminals) write(out, frame + "\n\n");
    }

    /** Waits for a received frame that starts with the prefix; null when none came in time. */
    public String await(String prefix, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        do {
            for (String frame : received) if (frame.startsWith(prefix)) return frame;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    public int count(String prefix) {
        int n = 0;
        for (String frame : received) if (frame.startsWith(prefix)) n++;
        return n;
    }

    public static void main(String[] args) throws Exception {
        DispatchServer server = new DispatchServer(args.length > 0 ? Integer.parseInt(args[0]) : 5858);
        server.start();
        System.out.println("dispatch stand-in on 127.0.0.1:" + server.port());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        List<String> lines = new ArrayList<>();
        for (String line; (line = input.readLine()) != null; ) {
            if (!line.isEmpty()) {
                lines.add(line);
            } else if (!lines.isEmpty()) {
                server.send(String.join("\n", lines));
                lines.clear();
            }
        }
    }
}
