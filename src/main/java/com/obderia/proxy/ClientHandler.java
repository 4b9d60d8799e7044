/*
 * Serves a single HTTP request arriving on an already accepted socket, using Apache HttpCore's
 * blocking HttpService with every path routed to LocalServer.RequestHandler. Once the request is
 * handled, or fails, the socket is closed and dropped from the handler's server's
 * connectedSockets. I/O and protocol errors end up in one log call.
 */
package com.obderia.proxy;

import java.io.IOException;
import java.net.Socket;

import org.apache.http.HttpException;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

import com.common.base.app.util.error.report.DocumentUtil;

/**
 * Each instance owns one accepted socket and is meant to run on its own thread.
 */
final class ClientHandler implements Runnable {
    final Socket socket;

    ClientHandler(Socket socket){
        this.socket = socket;
    }

    @Override
    public final void run() {
        try {
            HttpParams params;
            BasicHttpProcessor httpproc = new BasicHttpProcessor();
            httpproc.addInterceptor(new ResponseDate());
            httpproc.addInterceptor(new ResponseServer());
            httpproc.addInterceptor(new ResponseContent());
            httpproc.addInterceptor(new ResponseConnControl());
            HttpRequestHandlerRegistry reqistry = new HttpRequestHandlerRegistry();
            LocalServer.RequestHandler requestHandler = new LocalServer.RequestHandler(socket, (byte) 0);
            // The "*" pattern sends every request URI to this one handler.
            reqistry.register("*", requestHandler);
            HttpService httpService = new HttpService(httpproc, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
            httpService.setHandlerResolver(reqistry);
            params = new BasicHttpParams();
            // Reads block for at most 5000 ms; socket buffers are 8192 bytes; stale checking and
            // TCP_NODELAY are turned off.
            params.setIntParameter("http.socket.timeout", 5000).setIntParameter("http.socket.buffer-size", 8192).setBooleanParameter("http.connection.stalecheck", false).setBooleanParameter("http.tcp.nodelay", false);
            try {
                DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
                conn.bind(socket, params);
                BasicHttpContext localContext = new BasicHttpContext(null);
                try {
                    // Reads one request, runs the handler and writes the response, with the
                    // interceptors adding the Date, Server, content-length or chunking, and
                    // Connection headers.
                    httpService.handleRequest(conn, localContext);
                } catch (HttpException ex) {
                    // Only the message is kept, so protocol errors reach the same IOException
                    // catch as socket errors.
                    throw new IOException(ex.getMessage());
                }
            } finally {
                // Runs even when handling throws, so the socket is always closed; it is only
                // removed from connectedSockets when the handler has a server set.
                socket.close();
                if (requestHandler.server != null) {
                    requestHandler.server.connectedSockets.remove(socket);
                }
            }
        } catch (IOException e) {
            // Exceptions are logged and not rethrown, so the thread ends normally.
            DocumentUtil.logException(e);
        }
    }
}
