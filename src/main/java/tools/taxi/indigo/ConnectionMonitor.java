/*
 * Runs a background thread, started by its own constructor, that watches a TcpConnection. Each
 * cycle it records the connection's last-activity time, waits the reconnect delay, and calls
 * verifyLiveness under the connection's lock if that time has not changed. An interrupt ends the
 * loop; other exceptions are logged and the loop goes on.
 */
package tools.taxi.indigo;

class ConnectionMonitor extends Thread {
	protected TcpConnection connection;
	final String connectionName = "Connection";

	protected ConnectionMonitor(TcpConnection connection) {
		super("indigoConnectionWatcher");
		this.connection = connection;
		start();
	}

	public synchronized void run() {
		long lastActivityTime;

		while (connection != null && !Thread.currentThread().isInterrupted())
			try {
				lastActivityTime = connection.getLastActivityTime();
				try {
					wait(connection.getReconnectDelayMs());
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					continue;
				}

				// Если за время ожидания connection.getReconnectDelayMs
				// активности не было, проверяем подключение
				if (connection != null) {
					if (connection.getLastActivityTime() == lastActivityTime) {
						synchronized (connection) {
							connection.verifyLiveness();
						}
					}
				}
			} catch (Exception e) {
				AppLogger.logException("ConnectionWatcher",
						"Необработанное исключение в контроле подключений " + e);
			}

	}
}
