/*
 * Keeps a TCP link to host and port alive and carries framed byte packets over it with three
 * threads: the connect thread opens the socket, sends a handshake and then blocks on lock; the
 * read thread parses frames and passes payloads to the ConnectionCallback; this Thread itself
 * drains sendQueue. Code that sees a broken or silent link notifies lock, which ends the current
 * connection so the connect thread opens a new one while running is true. Each frame starts with
 * three ints: data frames repeat the payload length, and control frames send three zeros and then
 * a code (1 from sendPing, 2 in the handshake, 3 from sendPong).
 */
package tools.taxi.indigo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.UUID;

class NetworkConnection extends Thread {
    public boolean running;

    /**
     * True from the handshake until lock is notified; the send paths do nothing or wait while it
     * is false.
     */
    boolean connected = false;
    Socket socket;
    DataInputStream input;
    DataOutputStream output;
    Thread connectThread, readThread, watcherThread;
    /**
     * connectSocket waits on this for the life of each connection; one notify on it ends that
     * connection.
     */
    Object lock = new Object();
    private String clientId = UUID.randomUUID().toString();
    byte clientType = 0;
    byte clientMode = 0;
    /**
     * Starts 15 s ahead; readLoop overwrites it with the time of each received header, and
     * waitForAck compares snapshots of it.
     */
    long lastActivity = System.currentTimeMillis() + 15000;
    private ConnectionCallback callback = null;
    LinkedList<byte[]> sendQueue = new LinkedList<>();
    Object queueLock = new Object();
    Object ackLock = new Object();
	String host;
	int port;
	

	public NetworkConnection(String host, int port) {
        this.host = host;
        this.port = port;

        running = false;

    }

	private void connectSocket() {
		InetSocketAddress address;
		// Runs before every attempt, the first included, with no null check on callback, so
		// setCallback must precede open.
		callback.onDisconnected();
		try {
			address = new InetSocketAddress(InetAddress.getByName(host).getHostAddress(), port);
			// Each old stream is closed in its own try so that a null or already closed one does
			// not skip the rest.
			try {
				output.close();
			} catch (Exception e) {}
			try {
				input.close();
			} catch (Exception e) {}
			try {
				socket.close();
			} catch (Exception e) {}

			socket = new Socket();
            socket.connect(address, 1500);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            try {
                input = new DataInputStream(socket.getInputStream());
                output = new DataOutputStream(socket.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
                running = false;
                return;
            }
			byte data[] = clientId.getBytes();

			// Handshake: three zero ints, code 2, then the id length plus 2 for the type and mode
			// bytes; a 36-character UUID id gives 38.
			synchronized (output) {
                output.writeInt(0);
                output.writeInt(0);
                output.writeInt(0);
                output.writeInt(2);
                output.writeInt(data.length + 2);
                output.write(data, 0, data.length);
                output.writeByte(clientType);
                output.writeByte(clientMode);
                output.flush();
            }

			connected = true;
			callback.onConnected();

			//ждём исключительной ситуации
            synchronized (lock) {
                // Woken by any notify on lock: a bad header or unexpected error in readLoop, a
                // failed write, an unanswered ping or setClientInfo.
                lock.wait();
            }

			connected = false;
        } catch (UnknownHostException e) {
            e.printStackTrace();
		} catch (IOException eIO) {
			// This 1 s pause adds to the 1 s pause in the connect loop, so failed attempts come
			// about 2 s apart.
			try {
				Thread.sleep(1000);
		
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			    connected = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception ignored) {}
		}
	}

	private void readLoop() {
        while (!currentThread().isInterrupted()) {
            try {
                // input is null before the first connect and after a bad header; poll every 20 ms
                // until connectSocket installs a new stream.
                if (input == null) {
                    Thread.yield();
                    try {
                        sleep(20);
                    } catch (InterruptedException ignore) {
                        currentThread().interrupt();
                    }
                    continue;
                }

                new StringBuilder()
                        .append("сеть in - в ожидании данных ")
                        .append(input.available());

                int packetSize = this.input.readInt();
                int packetSizeUncompressed = this.input.readInt();
                int packetSizeCompressed = this.input.readInt();

                // Majority rule: when the last two agree and the first differs, trust them, so
                // 7,10,10 becomes 10, while 10,10,7 keeps 10.
                if (packetSize != packetSizeCompressed && packetSize != packetSizeUncompressed && packetSizeUncompressed == packetSizeCompressed) {
                    packetSize = packetSizeCompressed;
                }

                // A negative size or three different values such as 5,6,7 mean the stream is out
                // of step, so input is dropped and lock notified to reconnect.
                if (packetSize < 0 || (packetSize != packetSizeCompressed && packetSize != packetSizeUncompressed && packetSizeUncompressed != packetSizeCompressed)) {
                    this.input.close();
                    this.input = null;

                    synchronized (lock) {
                        lock.notify();
                    }

                    continue;
                }

                this.lastActivity = System.currentTimeMillis();
                synchronized (ackLock) {
                    this.ackLock.notify();
                }

                // Zero size marks a control frame whose code follows: 1 is skipped, 3 is answered
                // with sendPong, and any other code falls through as an empty packet to onData.
                if (packetSize == 0) {
                    packetSizeCompressed = this.input.readInt();
                    this.lastActivity = System.currentTimeMillis();
                    if (packetSizeCompressed == 1) {
                        continue;
                    }

                    if (packetSizeCompressed == 3) {
                        sendPong();
                        continue;
                    }

                }

                // Polls every 20 ms until the whole payload is buffered, so the single read below
                // can take it in one call.
                while (this.input.available() < packetSize) {

                    Thread.yield();
                    try {
                        sleep(20);
                    } catch (InterruptedException ignore) {
                        currentThread().interrupt();
                    }
                }

                byte[] packet = new byte[packetSize];

                int received = this.input.read(packet, 0, packetSize);

                this.callback.onData(packet, received);
            } catch (IOException ioException) {
                try {
                    sleep(3000);
                } catch (InterruptedException ex) {
                    currentThread().interrupt();
                    ex.printStackTrace();
                }
                ioException.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();

                synchronized (lock) {
                    lock.notify();
                }
            }
        }

    }
	
	public void disconnect() {
		running = false;
		// The threads exist only when open() got past the host lookup.
		if (connectThread != null) {
			connectThread.interrupt();
			readThread.interrupt();
			// This interrupts the send loop that open started on this object's own thread.
			interrupt();
			watcherThread.interrupt();
		}
		try {
			output.close();
			output = null;
		} catch (Exception e) {}
		try {
			input.close();
		} catch (Exception e) {}
		try {
			socket.close();
		} catch (Exception e) {}
	}

	void setCallback(ConnectionCallback callback) {
		this.callback = callback;
	}

	/**
	 * Resolves the host once as a check, and on failure no thread starts. Call it only once, since
	 * starting this Thread twice throws IllegalThreadStateException.
	 */
	public void open() {
        try {
            InetAddress.getByName(host);
        } catch (Exception e1) {
            e1.printStackTrace();
            this.running = false;
            return;
        }

        this.running = true;
        startConnectThread();
        startReadThread();

		start();

		watcherThread = new ConnectionWatcher(this);
	}

	public void sendPing() {
		try {
            DataOutputStream out = output;
            if(out == null || !connected) {return;}
			synchronized (out) {
				output.writeInt(0);
				output.writeInt(0);
				output.writeInt(0);
				output.writeInt(1);
				output.flush();
			}
		} catch (IOException ioException) {
			synchronized (lock) {
				lock.notify();
			}

			ioException.printStackTrace(); // disconnected
		}
	}

	public void sendPong() {
		try {
            DataOutputStream out = output;
            if(out == null || !connected) {return;}
			synchronized (out) {
				output.writeInt(0);
                output.writeInt(0);
                output.writeInt(0);
				output.writeInt(3);
				output.flush();
			}
		} catch (IOException ioException) {
			synchronized (lock) {
				lock.notify();
			}
			ioException.printStackTrace(); // disconnected
		}
	}

	/**
	 * Copies the first size bytes, so the caller may reuse its buffer: size 4 of a 10-byte array
	 * queues 4 bytes, and a size beyond the array pads with zeros.
	 */
	public void enqueueData(byte data[], int size) {
        synchronized (sendQueue) {
            sendQueue.add(Arrays.copyOf(data, size));
        }

		try {
            synchronized (queueLock) {
                queueLock.notify();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

	}
	
	public void setClientInfo(String clientId, byte type, byte mode)
	{
		this.clientId = clientId;
        this.clientType = type;
        this.clientMode = mode;

		// While connected, the notify drops the current link so the next handshake carries the new
		// id, type and mode.
		if(connected) {
            synchronized (lock) {
                lock.notify();
            }
        }
	}

	/**
	 * Each connectSocket call spans one whole connection and is followed by a 1 s pause, until
	 * running is cleared or the thread is interrupted.
	 */
	public void startConnectThread() {
        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(running && !Thread.currentThread().isInterrupted()) {
                    connectSocket();

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        Thread.yield();
                    }
                }
            }
        });
        connectThread.start();
    }

	public void startReadThread() {
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        });
        readThread.start();
    }

	/**
	 * Sends a ping and succeeds if any frame header arrives afterwards, waiting at most 5 s.
	 */
	public boolean waitForAck()
	{
		long currentTime = lastActivity;

		sendPing();
		// A notify landing between this check and wait() only costs the 5 s timeout, since the
		// second comparison still sees the new lastActivity.
		if(currentTime==lastActivity) {
            synchronized (ackLock) {
                try {ackLock.wait(5000);} catch (InterruptedException e) {Thread.currentThread().interrupt(); return false;}
            }
        }

		// Nothing arrived, so lock is notified to drop and rebuild the connection.
		if(currentTime==lastActivity) {
            synchronized (lock) {
                lock.notify();
            }
            return false;
        }

		return true;
	}
	
	/**
	 * Send loop: sleeps while the queue is empty, then sends packets in order, each only after
	 * waitForAck succeeds.
	 */
	@Override
	public void run()
	{
		while(!Thread.currentThread().isInterrupted()) {
			try{
                synchronized (queueLock) {
                    // Checked under queueLock: enqueueData notifies under it after its add.
                    if (sendQueue.isEmpty()) {
                        try {queueLock.wait();} catch (InterruptedException e) {Thread.currentThread().interrupt(); e.printStackTrace(); Thread.yield();continue;}
                    }
                }

                while (sendQueue.size()>0 && !Thread.currentThread().isInterrupted()) {
                    if(output == null || !connected) {
                        Thread.yield();
                        try {Thread.sleep(200);} catch (InterruptedException e) {e.printStackTrace(); Thread.currentThread().interrupt();}
                        continue;
                    }

                    try {
                        if(!waitForAck())
                        {
                            Thread.yield();
                            continue;
                        }

                        //пробуем отправить первый пакет в очереди
                        byte[] packet;
                        synchronized (sendQueue) {
                            packet = sendQueue.getFirst();
                        }
                        synchronized (output) {
                            // The length is written three times to pass readLoop's header check; a
                            // 5-byte packet becomes 12 header bytes plus 5 payload bytes.
                            output.writeInt(packet.length);
                            output.writeInt(packet.length);
                            output.writeInt(packet.length);
                            output.write(packet, 0, packet.length);
                            output.flush();
                        }

                        //если пакет успешно доставлен, удаляем элемент из очереди
                        synchronized (sendQueue) {
                            sendQueue.removeFirst();
                        }
                    }
                    catch (IOException ioException) {
                        // The unsent packet stays at the head and is written again once the
                        // connection is rebuilt.
                        synchronized (lock) {
                            lock.notify();
                        }
                        Thread.yield();
                        try {Thread.sleep(200);} catch (InterruptedException e) {Thread.currentThread().interrupt();}
                        ioException.printStackTrace();
                    }
                    catch (NoSuchElementException exe)
                    {
                        exe.printStackTrace();

                        synchronized (sendQueue) {
                            sendQueue.clear();
                        }

                        Thread.yield();
                    }
                }
            }
			catch (Exception ee)
			{
				ee.printStackTrace();
			}
		}
	}
	
	 /**
	  * Called from the connect and read threads: onDisconnected before each connect attempt,
	  * onConnected after the handshake, and onData for each frame not consumed as a control code.
	  */
	 interface ConnectionCallback {
		void onConnected();

		void onDisconnected();

		void onData(byte[] data, int size);
     }
}
