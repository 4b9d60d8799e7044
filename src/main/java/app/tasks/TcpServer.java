/*
 * Receives files sent by TcpSender into a base directory supplied by the callback, serving one
 * client connection at a time. While running, ServerThread opens a plain or TLS server socket and
 * waits up to 10 seconds for a client. It then serves one session of header, data and
 * acknowledgement exchanges, closes both sockets and starts over. Status text reaches the callback
 * only through runnables posted to AppImpl's handler: OngoingNotifier on a session's first valid
 * header, ResultNotifier when the session ends and DeferredCall on failure. Clearing running stops
 * the thread after the current accept wait or session.
 */
package app.tasks;

import app.util.AppUtils;
import app.util.Architecture;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.WorkerThread;

import android.graphics.Point;
import android.text.TextUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.MediaNotifier;
import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.UriDatabase;
import com.fenbemex.test.R;

import errors.AuthException2;
import errors.FileException;
import security.tls.TlsSockets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

public final class TcpServer {

    /**
     * showStatus receives the status texts. getBaseDir is read once per connection and put in
     * front of every path the sender names.
     */
    public interface ServerCallback {
        void showStatus(String msg);

        String getBaseDir();
    }

    public boolean                    running;
    ServerCallback                    callback;
    public TcpServer.ServerThread     thread   = null;

    final String                      deviceName;

    public TcpServer(final String deviceName, final ServerCallback callback) {
        this.deviceName = deviceName;
        this.callback = callback;
    }

    /**
     * Returns true when any segment, split on '/' or '\', is exactly "..". So "a/../b" and "..\x"
     * match, while "a..b" and "/a/b" do not.
     */
    private static boolean hasParentSegment(final String path) {
        for (final String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Background loop that accepts senders on port, keeping its own password and TLS setting for
     * the life of the instance.
     */
    public final class ServerThread extends WorkerThread {

        final TcpServer server = TcpServer.this;
        /**
         * Checked before each accept and before each request read; setting it false ends both
         * loops.
         */
        public Boolean running = true;
        private int port;
        private String password;
        private boolean encrypted;

        public ServerThread(final int port, final String pw, final boolean ssl) {
            this.port = port;
            // An empty password gets the same fixed default as SendThread, so a sender and a
            // server both left empty still match.
            if (TextUtils.isEmpty(pw)) {
                this.password = "janedoe";
            }
            else {
                this.password = pw;
            }
            this.encrypted = ssl;
        }

        private ServerSocket serverSocket;

        @Override
        public void run() {
            while (running) {
                Socket client = null;
                InputStream in = null;
                OutputStream out = null;
                String baseDir = null;
                CloudService provider = null;
                Point oper = null;
                try {

                    // A fresh server socket is bound on every iteration and closed at its end, so
                    // each one accepts a single client.
                    if (encrypted) {
                        final SSLServerSocket sslServerSocket = (SSLServerSocket) CommonUtils.createSslServerSocketFactory(TlsSockets.getKeyStore(), TlsSockets.getKeyManagers())
                                .createServerSocket(port);
                        sslServerSocket.setNeedClientAuth(false);
                        TlsSockets.configure(sslServerSocket);
                        serverSocket = sslServerSocket;
                    }
                    else {
                        serverSocket = new ServerSocket(port);
                    }
                    // accept gives up after 10 seconds, which lets the loop recheck running when
                    // nobody connects.
                    serverSocket.setSoTimeout(10000);

                    client = serverSocket.accept();
                    client.setSoTimeout(20000);
                }
                catch (final Exception e1) {
                    // A timeout or bind failure only closes the socket and retries; no status is
                    // reported.
                    CommonUtils.closeServerSocket(serverSocket);
                    continue;
                }

                // The base directory and its provider are resolved per connection, so a changed
                // base directory takes effect with the next client.
                if (client != null) {
                    baseDir = callback.getBaseDir();
                    provider = ArchiveResolver.resolveNoCreate(baseDir);
                }

                try {
                    String request;
                    byte[] buffer = new byte[8192];
                    while (running && client != null) {

                        if (in == null) {
                            in = client.getInputStream();
                            out = client.getOutputStream();
                        }

                        byte[] bytes = buffer;
                        // Each request is a single read of up to 8192 bytes, which is why the
                        // sender refuses headers that long. End of stream (-1) ends the session
                        // normally.
                        int length = in.read(bytes, 0, bytes.length);
                        if (length > 0) {

                            request = new String(buffer, 0, length, "UTF-8");

                            // Reply with the device name and end the session if asked for the model
                            if ("*model*".equals(request)) {
                                // The reply has the form name|architecture, with an empty name
                                // when deviceName is empty. The exception below is caught and
                                // skipped without any status message.
                                out.write(new StringBuilder()
                                        .append(TextUtils.isEmpty(deviceName) ? "" : deviceName)
                                        .append("|")
                                        .append(Architecture.getName())
                                        .toString().getBytes("UTF-8"));
                                out.flush();
                                throw new UnsupportedOperationException();
                            }

                            // Make sure data is OK
                            String[] list = PathUtils.splitByPattern(UriDatabase.decryptWithFlag(request, true), "\\|");
                            // The decrypted header must hold exactly four fields, in the order
                            // TcpSender builds them: TLS flag, password, size and relative path.
                            if (list.length != 4) {
                                DebugLog.logErrorTag("TCPServer", "Wrong data!");
                                throw new IOException();
                            }

                            // Make sure encryption and password are right
                            boolean encdata = Boolean.parseBoolean(list[0]);
                            // Only a header that claims TLS on a plain server is refused here,
                            // with the encrypted status text; every other combination passes.
                            if (encdata && !encrypted) {
                                DebugLog.logErrorTag("TCPServer", "Encrypted data!");
                                throw new FileException();
                            }

                            String pw = list[1];
                            // A wrong password throws AuthException2, which the catch below turns
                            // into the wrong_key status text.
                            if (!password.equals(pw)) {
                                DebugLog.logErrorTag("TCPServer", "Wrong password!");
                                throw new AuthException2();
                            }

                            // Report the ongoing transfer once
                            if (oper == null) {
                                // oper.x counts the files stored in this session. Creating oper on
                                // the first valid header posts the ongoing status once per
                                // session.
                                oper = new Point();

                                if (callback != null) {
                                    AppImpl.getHandler().post(new OngoingNotifier(TcpServer.this));
                                }
                            }

                            // Read file
                            long size = Long.parseLong(list[2]);
                            // Paths with a ".." segment are rejected in the same way as malformed
                            // data.
                            if (hasParentSegment(list[3])) {
                                DebugLog.logErrorTag("TCPServer", "Wrong data!");
                                throw new IOException();
                            }
                            // The sender's path always starts with "/", so baseDir
                            // "/sdcard/Download" plus "/pics/a.jpg" gives
                            // "/sdcard/Download/pics/a.jpg".
                            String filePath = baseDir + list[3];
                            // Tells the sender the header was accepted, so it starts streaming the
                            // file bytes.
                            out.write("dataread".getBytes());
                            out.flush();

                            OutputStream fileStream = null;
                            try {
                                String parent = AppUtils.getParentPath(filePath);
                                // When the parent directory is missing, the provider's item for it
                                // is fetched and reported to MediaNotifier before the file is
                                // opened.
                                if (!(new File(parent).isDirectory())) {
                                    MediaNotifier.notifyAdded(provider.fetchItem(parent, (ProgressListener) null));
                                }

                                fileStream = provider.openOutputStream(filePath, false);

                                // Reads go in 256 KiB chunks until size bytes have arrived or the
                                // stream ends. Example: a size of 300000 needs at least two reads,
                                // up to 262144 bytes and then the rest.
                                byte[] data = new byte[262144];
                                length = 0;
                                long len = 0;
                                while (len < size
                                        && (length = in.read(data)) >= 0) {
                                    fileStream.write(data, 0, length);
                                    len += length;
                                }

                                // A short stream, or stored metadata that disagrees with size,
                                // fails the session with the generic failed text. Only a matching
                                // file is counted and announced to MediaNotifier.
                                if (len == size) {
                                    FileInfo temp = provider.getItemMetadata(filePath);
                                    if (temp.extraSize == size) {
                                        oper.x = oper.x + 1;
                                        MediaNotifier.notifyAdded(temp);
                                    }
                                    else {
                                        DebugLog.logWarnTag("TCPServer", "Result has wrong size!");
                                        throw new IOException();
                                    }
                                }
                                else {
                                    DebugLog.logWarnTag("TCPServer", "Result has wrong size!");
                                    throw new IOException();
                                }
                            } finally {
                                CommonUtils.closeQuietly(fileStream);
                            }
                            // The sender waits for this before writing its next header, which
                            // keeps that header from arriving mixed with this file's data.
                            out.write("finished".getBytes());
                            out.flush();
                        }
                        else {
                            break;
                        }
                    }
                    // The summary is posted only when at least one valid header arrived and the
                    // session ended without an exception.
                    if (oper != null
                            && callback != null) {
                        AppImpl.getHandler().post(new ResultNotifier(TcpServer.this, oper));
                    }
                }
                catch (final Exception e) {
                    DebugLog.logErrorException("TCPServer", e);
                    // The model probe's exception stays silent. AuthException2 maps to wrong_key,
                    // FileException to encrypted, and everything else (timeouts, bad data, size
                    // mismatch) to failed, delivered through DeferredCall.
                    if (!(e instanceof UnsupportedOperationException)) {
                        final String message = ResourceHelper.getText(e instanceof AuthException2 ? R.string.wrong_key
                                : e instanceof FileException ? R.string.encrypted
                                        : R.string.failed);

                        if (callback != null) {
                            AppImpl.getHandler().post(new DeferredCall(this, message));
                        }
                    }
                }
                finally {
                    CommonUtils.closeQuietly(out);
                    CommonUtils.closeQuietly(in);
                    CommonUtils.closeSocket(client);
                }
                // Closing the server socket after every session frees the port for the next
                // iteration's fresh bind.
                CommonUtils.closeServerSocket(serverSocket);

            }
            DebugLog.logDebugTag("TCPServer", "TCP server stopped.");
        }

    }

}
