package app.tasks;

/**
 * A runnable that passes a message to the owning server's callback.
 */
final class DeferredCall implements Runnable {
 
	private final String message;

	/**
	 * The server thread whose server's callback receives the message.
	 */
	private final TcpServer.ServerThread owner;
 
	/**
	 * Holds both values and does no work; the callback runs only when run() is invoked, on
	 * whatever thread executes this runnable.
	 */
	DeferredCall(TcpServer.ServerThread owner, String message) {
		this.owner = owner;
		this.message = message;
	}
 
	@Override
	public final void run() {
		final TcpServer.ServerThread owner = this.owner;
		// The server and its callback are looked up at run time, not at construction, so the
		// callback current when this runs receives the message.
		owner.server.callback.showStatus(message);
	}
}
