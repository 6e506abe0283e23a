/*
 * Writes a string to a stream on its own thread, which the constructor starts and then waits for
 * up to timeout ms. Status stays -1 while the write is pending, becomes 1 after the flush, and
 * becomes 0 on failure.
 */
package tools.taxi.indigo;

import java.io.OutputStream;

public class SocketSendThread extends Thread {
	private Object lock = new Object();
	private OutputStream output = null;
	private String payload = null;
	private volatile int status;

	public SocketSendThread(OutputStream outputStream, String payload, long  timeout) {
		output = outputStream;
		this.payload = payload;
		status = -1;
		start();
		synchronized (lock) {
			try {
				// Checking status under the lock lets a finished write skip the wait, and notify
				// cannot fire until wait releases the lock. A timeout of 0 waits with no limit.
				if (status < 0)	lock.wait(timeout);
			}
			catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
		if (status < 0) this.interrupt();
	}

	public int getStatus() {
		return status;
	}

	@Override
	public void run() {
		try {
			try {
				synchronized(output) {
					output.write(payload.getBytes());
					output.flush();
					status = 1;
				}
			}
			catch (Exception e) {
				status = 0;
			}
			synchronized (lock) {
				lock.notify();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
