/*
 * Runs transfers in reverse: each task's URL path and query is registered in a static
 * path-to-session map, and a shared local HTTP server answers the remote side when it connects. A
 * GET is answered with the Uri's bytes, and a PUT body is written into the Uri. One static
 * ServerSocket, accept thread and port serve every concurrent session. sessionCount counts the
 * sessions using them, and the last one to finish closes the socket. runTransfers blocks and polls
 * servedUrls until every task is served or the peer goes idle, then cancels its own sockets.
 */
package com.obderia.proxy;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import com.share.client.transfer.util.FileTimeUtils;
import com.common.base.app.util.error.report.DocumentUtil;

public class LocalServer extends BatchTransfer {
    private static List<Thread> acceptThreads = new ArrayList();
    /**
     * Chosen once by findFreePort and then reused.
     */
    private static int port;
    private static int sessionCount;
    /**
     * Maps a request path, plus ?query when present, to the session that queued it. A request
     * removes its entry, so each path is claimed once.
     */
    private static ConcurrentHashMap<String, LocalServer> sessionsByPath = new ConcurrentHashMap();
    private static ServerSocket serverSocket;
    private static Thread serverThread;
    /**
     * Sockets currently serving this session's requests. While it is non-empty the peer counts as
     * active, and cancel closes them.
     */
    List<Socket> connectedSockets = Collections.synchronizedList(new ArrayList());
    /**
     * Time a request last matched one of this session's tasks; 0 until the first match.
     */
    private long lastActivity;
    /**
     * URLs whose transfer has finished or failed. The session ends when this list is as long as
     * tasks.
     */
    List<URL> servedUrls = Collections.synchronizedList(new ArrayList());

    static final class RequestHandler implements HttpRequestHandler {
        /**
         * The session matched by the request path, left null when no session claims it;
         * ClientHandler reads it afterwards.
         */
        LocalServer server;
        private Socket socket;

        private RequestHandler(Socket s) {
            this.socket = s;
        }

        /**
         * The byte argument is ignored.
         */
        RequestHandler(Socket socket, byte b) {
            this(socket);
        }

        public final void handle(HttpRequest request, HttpResponse response, HttpContext context) {
            try {
                String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
                if (!method.equals("GET") && !method.equals("PUT")) {
                    throw new IOException(method + " method not supported");
                }
                String uri = request.getRequestLine().getUri();
                // The request target is matched exactly against path plus query, for example
                // /files/a?id=3.
                this.server = sessionsByPath.get(uri);
                if (this.server == null) {
                    Log.e(getClass().getName(), "Not Found (No http): " + uri);
                    response.setStatusCode(404);
                    return;
                }
                // Removed before the task is searched, so a second request for the same path gets
                // 404.
                sessionsByPath.remove(uri);
                Task task = null;
                // Locks the task list so that execute cannot clear it during the search.
                synchronized (this.server.tasks) {
                    for (Task candidate : this.server.tasks) {
                        String path = candidate.url.getPath();
                        if (candidate.url.getQuery() != null) {
                            path = path + "?";
                            path = path + candidate.url.getQuery();
                        }
                        // Takes the first task for this path whose URL has not yet been served.
                        if (path.equals(uri) && this.server.servedUrls.indexOf(candidate.url) == -1) {
                            task = candidate;
                            break;
                        }
                    }
                }
                if (task == null) {
                    Log.e(getClass().getName(), "Not Found: " + uri);
                    response.setStatusCode(404);
                    return;
                }
                // Registering the socket makes the waiting session treat the peer as active, and
                // lets cancel close it.
                this.server.connectedSockets.add(this.socket);
                this.server.lastActivity = System.currentTimeMillis();
                if (method.equals("GET")) {
                    getClass().getName();
                    Uri fileUri = task.uri;
                    long totalSize = task.totalSize;
                    long lastModified = task.lastModified;
                    URL url = task.url;
                    Header rangeHeader = request.getLastHeader("Range");
                    long offset;
                    Matcher matcher;
                    // Only the start of Range is used, and the reply always runs to totalSize:
                    // "bytes=400-499" on size 1000 answers 206 with "bytes 400-1000/1000".
                    if (rangeHeader != null
                            && (matcher = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(rangeHeader.getValue())).find()) {
                        offset = Long.parseLong(matcher.group(1));
                    } else {
                        offset = 0L;
                    }
                    // The bytes are written later, when HttpCore sends the entity, by
                    // RangeContentWriter, which also marks the URL served.
                    RangeContentWriter writer = new RangeContentWriter(this, fileUri, offset, totalSize, url);
                    response.setEntity(new EntityTemplate(writer));
                    if (offset > 0L) {
                        response.setStatusCode(206);
                        response.setHeader("Content-Range",
                                String.format("bytes %d-%d/%d", Long.valueOf(offset), Long.valueOf(totalSize),
                                        Long.valueOf(totalSize)));
                    } else {
                        response.setStatusCode(200);
                    }
                    response.setHeader("Last-Modified", LocalServer.formatHttpDate(lastModified));
                    return;
                }
                if (method.equals("PUT")) {
                    getClass().getName();
                    URL url = task.url;
                    Uri fileUri = task.uri;
                    if (request instanceof HttpEntityEnclosingRequest) {
                        Header rangeHeader = request.getLastHeader("Content-Range");
                        long offset;
                        Matcher matcher;
                        // The write position is the first number of Content-Range, in the form
                        // HttpTransfer.download sends; without it the position is 0.
                        if (rangeHeader != null && (matcher = Pattern.compile("bytes (\\d+)-(\\d*).*")
                                .matcher(rangeHeader.getValue())).find()) {
                            offset = Long.parseLong(matcher.group(1));
                        } else {
                            offset = 0L;
                        }
                        InputStream content = ((HttpEntityEnclosingRequest) request).getEntity().getContent();
                        try {
                            // A length of -1 copies until the body ends.
                            this.server.copyStreamToUri(url, content, fileUri, offset, -1L);
                        } catch (IOException e) {
                            // A failed copy cancels the whole session and closes its sockets
                            // instead of answering with an error status.
                            this.server.cancel();
                        } finally {
                            // Marked served even on failure, so the session's wait loop can
                            // finish.
                            this.server.servedUrls.add(url);
                        }
                        Header modifiedHeader = request.getFirstHeader("Last-Modified");
                        long modified;
                        if (modifiedHeader != null) {
                            modified = LocalServer.parseHttpDate(modifiedHeader.getValue());
                        } else {
                            modified = 0L;
                        }
                        // Applied only when the sender gave a positive date.
                        if (fileUri != null && modified > 0L
                                && !FileTimeUtils.setLastModified(this.server.context, fileUri, modified)) {
                            Log.e(getClass().getName(), "set modified time error: " + fileUri.toString());
                            return;
                        }
                    }
                }
            } catch (Throwable ex) {
                // This override declares no checked exceptions, so failures are rethrown unchecked
                // to HttpService.
                throw sneakyThrow(ex);
            }
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
            throw (T) ex;
        }
    }

    public LocalServer(Context context) {
        super(context);
    }

    /**
     * Probes a fixed list of ports in order by briefly binding each one, and caches the first that
     * binds. Returns 0 when none is free. A cached port is not checked again, and the probe socket
     * is closed before runTransfers binds the port.
     */
    public static int findFreePort() {
        if (port == 0) {
            int[] ports = new int[]{8080, 8000, 8888, 8668, 3882};
            int length = ports.length;
            for (int i = 0; i < length; i++) {
                int p = ports[i];
                try {
                    new ServerSocket(p).close();
                    port = p;
                    break;
                } catch (IOException e) {
                    LocalServer.class.getName();
                }
            }
        }
        return port;
    }

    @Override
    public final void cancel() {
        super.cancel();
        synchronized (this.connectedSockets) {
            for (Socket socket : this.connectedSockets) {
                try {
                    socket.close();
                } catch (IOException e) {
                    DocumentUtil.logException(e);
                }
            }
        }
    }

    @Override
    protected final void runTransfers(int numWorkers) throws IOException {
        String key;
        // Reset for each batch; the session is done when this list reaches the task count.
        this.servedUrls.clear();
        for (Task task : this.tasks) {
            key = task.url.getPath();
            if (task.url.getQuery() != null) {
                key = key + "?";
                key = key + task.url.getQuery();
            }
            // A later session that queues the same path replaces this one in the map.
            sessionsByPath.put(key, this);
        }
        // Records whether this call raised sessionCount, so releaseServer is called only to
        // balance it.
        boolean counted = true;
        if (serverSocket == null) {
            LocalServer.class.getName();
            int bindPort = findFreePort();
            try {
                serverSocket = new ServerSocket(bindPort);
                serverSocket.setReuseAddress(true);
                // accept wakes every 10 s, so the accept loop can notice when serverSocket has
                // been cleared.
                serverSocket.setSoTimeout(10000);
                serverThread = new Thread(new AcceptLoop());
                serverThread.start();
                sessionCount++;
            } catch (IOException e) {
                // the session is not counted when the server could not be started
                DocumentUtil.logException(e);
                counted = false;
            }
        } else {
            sessionCount++;
        }
        try {
            // Polls every 500 ms for up to 36000 rounds, about five hours, while the peer stays
            // active.
            for (int i = 0; i < 36000; i++) {
                // waitForClient is asked only when no socket is open, and false means the peer
                // went idle.
                if (this.connectedSockets.size() != 0 || waitForClient()) {
                    if (this.servedUrls.size() == this.tasks.size()) {
                        break;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e2) {
                        DocumentUtil.logException(e2);
                    }
                } else {
                    throw new IOException("Passive wait timeout");
                }
            }
            // Fails the batch if it was cancelled, for example by a failed copy, even when every
            // URL was marked served.
            if (this.cancelled.get()) {
                throw new IOException("Closed session");
            }
        } finally {
            // Always closes this session's sockets and gives up its share of the server.
            cancel();
            if (counted) {
                releaseServer();
            }
        }
    }

    /**
     * Runs until serverSocket is cleared or closed, and serves each client on its own thread
     * through ClientHandler.
     */
    static void acceptLoop() throws IOException {
        while (serverSocket != null) {
            try {
                Socket clientSocket = serverSocket.accept();
                // Each client socket gets a 10 s read timeout.
                clientSocket.setSoTimeout(10000);
                Thread at = new Thread(new ClientHandler(clientSocket));
                acceptThreads.add(at);
                at.start();
            } catch (InterruptedIOException e) {
                // accept timed out; check the server socket again
            } catch (SocketException excp) {
                // Closing the server socket in releaseServer makes accept throw SocketException,
                // which ends the loop.
                LocalServer.class.getName();
                new StringBuilder("accept exception: ").append(excp.getMessage());
                break;
            }
        }
    }

    private boolean waitForClient() {
        // Waits in 1 s steps for 15 s plus one second per 200 tasks; 450 tasks gives 17.
        long timeLimit = tasks.size() / 200 + 15;
        for (long time = 0; time < timeLimit && !cancelled.get(); time++) {
            if (servedUrls.size() == tasks.size()) {
                return true;
            }
            if (connectedSockets.size() > 0) {
                return true;
            }
            // The peer counts as active if a request matched within the last timeLimit seconds.
            // While lastActivity is still 0 this never holds.
            if (System.currentTimeMillis() - lastActivity < 1000 * timeLimit) {
                return true;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                DocumentUtil.logException(e);
            }
        }
        return false;
    }

    private static void releaseServer() {
        // Only the last session closes the socket and waits for the accept thread to exit.
        sessionCount--;
        if (sessionCount == 0) {
            LocalServer.class.getName();
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                    // Cleared only after a successful close.
                    serverSocket = null;
                } catch (IOException e) {
                    DocumentUtil.logException(e);
                }
            }
            try {
                serverThread.join();
            } catch (InterruptedException e2) {
                DocumentUtil.logException(e2);
            }
        }
    }
}
