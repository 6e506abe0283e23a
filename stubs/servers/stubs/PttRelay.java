/*
 * Stand-in for the push-to-talk relay (the real one is not available here): accepts terminals on a
 * loopback port and speaks NetworkConnection's binary frames of big-endian ints. A terminal opens
 * with 0,0,0,2,<n> and n bytes (its id, type and mode); 0,0,0,1 is a ping, answered with 0,0,0,1;
 * 0,0,0,3 is a pong; <n>,<n>,<n> and n bytes is a data frame, forwarded to every other terminal.
 * Run: java stubs/servers/stubs/PttRelay.java [port]
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PttRelay {
    private final List<DataOutputStream> terminals = new CopyOnWriteArrayList<>();
    private final ServerSocket socket;
    /** The data frames forwarded so far. */
    public final List<byte[]> forwarded = new CopyOnWriteArrayList<>();

    public PttRelay(int port) throws Exception {
        socket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** Terminals that have sent their opening frame. */
    public int terminals() {
        return terminals.size();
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
        for (DataOutputStream out : terminals) out.close();
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket terminal) {
        DataOutputStream out = null;
        try (Socket s = terminal) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
            while (true) {
                int size = in.readInt();
                in.readInt();
                in.readInt();
                if (size > 0) {
                    byte[] data = new byte[size];
                    in.readFully(data);
                    System.out.println("<< frame of type " + data[0] + ", " + size + " bytes");
                    for (DataOutputStream other : terminals) if (other != out) write(other, data);
                    forwarded.add(data);
                } else {
                    int kind = in.readInt();
                    if (kind == 2) {
                        byte[] hello = new byte[in.readInt()];
                        in.readFully(hello);
                        System.out.println("<< terminal " + new String(hello, 0, hello.length - 2) + " joined");
                        terminals.add(out);
                    } else if (kind == 1) {
                        write(out, null);
                    }
                }
            }
        } catch (Exception e) {
            // the terminal went away
        } finally {
            terminals.remove(out);
        }
    }

    /** A data frame, or with null the ping reply 0,0,0,1. */
    private static void write(DataOutputStream out, byte[] data) throws Exception {
        synchronized (out) {
            if (data == null) {
                for (int n : new int[] {0, 0, 0, 1}) out.writeInt(n);
            } else {
                for (int i = 0; i < 3; i++) out.writeInt(data.length);
                out.write(data);
            }
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        PttRelay relay = new PttRelay(args.length > 0 ? Integer.parseInt(args[0]) : 5860);
        relay.start();
        System.out.println("push-to-talk relay stand-in on 127.0.0.1:" + relay.port());
        Thread.currentThread().join();
    }
}
