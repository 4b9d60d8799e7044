package com.fenbemex.ftp.command;

import app.util.DebugLog;

import com.fenbemex.services.FTPServerService;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts control connections and starts a session thread for each; ends when the socket fails
 * or is closed.
 */
public final class ListenerThread extends Thread {
	public final ServerSocket listenSocket;
	private final FTPServerService service;

	public ListenerThread(ServerSocket listenSocket, FTPServerService service) {
		this.listenSocket = listenSocket;
		this.service = service;
	}

	@Override
	public void run() {
		try {
			while (true) {
				Socket client = listenSocket.accept();
				DebugLog.logDebugTag("SERVER", "New connection, spawned thread");
				FtpSession session = new FtpSession(client);
				session.start();
				service.registerSession(session);
			}
		} catch (IOException e) {
			DebugLog.logDebugTag("SERVER", "Listener thread ended: " + e);
		}
	}
}
