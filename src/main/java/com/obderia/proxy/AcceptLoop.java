/*
 * Runs the shared local server's accept loop as a thread body, and logs any I/O failure that ends
 * it.
 */
package com.obderia.proxy;

import java.io.IOException;

import com.common.base.app.util.error.report.DocumentUtil;

final class AcceptLoop implements Runnable {
    AcceptLoop() {
    }

    @Override
    public final void run() {
        try {
            LocalServer.acceptLoop();
        } catch (IOException e) {
            DocumentUtil.logException(e);
        }
    }
}
