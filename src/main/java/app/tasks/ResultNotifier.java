/*
 * Runnable that TcpServer posts when a session ends; it formats the session's Point counter with
 * ResourceHelper.formatItemCount and passes the text to callback.showStatus.
 */
package app.tasks;

import android.graphics.Point;

import com.fenbemex.resources.ResourceHelper;

final class ResultNotifier implements Runnable {

    private final TcpServer server;
    private final Point point;

    ResultNotifier(TcpServer server, Point point) {
        this.server = server;
        this.point = point;
    }

    @Override
    public void run() {
        this.server.callback.showStatus(ResourceHelper.formatItemCount(this.point));
    }
}
