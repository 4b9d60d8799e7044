// Stand-in for the remote-session library's Finisher: the end of a remote exchange (such as a
// copy over a shell channel), settled once when the local side is done with it.
package com.remote.session;

public interface Finisher {
	boolean isFinished();

	void finish();
}
