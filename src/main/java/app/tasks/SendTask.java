/*
 * Runnable that the send dialog posts to the UI thread once a device is picked. It reads the
 * address, MAC address and connection type from the chosen ListItem and hands them to
 * TcpSender.startTransfer, together with the saved port, password and TLS flag.
 */
package app.tasks;

import com.fenbemex.dialog.ListItem;

import java.util.Set;

final class SendTask implements Runnable {
    private final Set             infos;
    private final ListItem        item;
    private final int             port;
    private final String          pw;
    private final boolean         ssl;
    private final TcpSender.TransferListener listener;

    SendTask(final Set infos, final ListItem item, final int port, final String pw, final boolean ssl, final TcpSender.TransferListener listener) {
        this.infos = infos;
        this.item = item;
        this.port = port;
        this.pw = pw;
        this.ssl = ssl;
        this.listener = listener;
    }

    @Override
    public void run() {
        final String ip = "" + item.getData(0);
        final String macAddress = "" + item.getData(1);
        // Only the exact value "DIRECT" selects the Wi-Fi Direct path. A null field becomes "null"
        // through string concatenation, so it picks the plain IP path.
        final boolean nsd = ("" + item.getData(2)).equals("DIRECT");
        TcpSender.startTransfer(infos, ip, macAddress, port, nsd, pw, ssl, listener);
    }
}
