/*
 * Runnable that TcpServer posts to a handler to show the localized ongoing-transfer text through
 * the server's callback.showStatus.
 */
package app.tasks;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

final class OngoingNotifier implements Runnable {
    private final TcpServer server;

    OngoingNotifier(TcpServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        this.server.callback.showStatus(ResourceHelper.getText(R.string.ongoing));
    }
}
