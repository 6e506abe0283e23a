/*
 * Background thread that starts itself as soon as it is built. Roughly every ten seconds, it locks
 * the shared connection and calls sendPing on it. An interrupt during the wait ends the loop only
 * after one more ping attempt.
 */
package tools.taxi.indigo;

/**
 * Every 10 seconds asks the connection to send a ping.
 */
class ConnectionWatcher extends Thread {
    protected NetworkConnection connection;

    protected ConnectionWatcher(NetworkConnection connection) {
        super("ConnectionWatcher");
        this.connection = connection;
        start();
    }

    @Override
    public synchronized void run() {
        while (!this.currentThread().isInterrupted()) {
            try {
                try {
                    this.wait(10000);
                } catch (InterruptedException e) {
                    System.out.println("Caugth on Interrupted Exception in ConnectionWatcher: " + e);
                    // Sets the interrupt flag again so that the loop condition stops the thread
                    // once this pass's ping has run.
                    this.currentThread().interrupt();
                }

                synchronized (connection) {
                    connection.sendPing();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
