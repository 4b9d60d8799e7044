/*
 * Handles QUIT by writing the 221 reply before closing the connection, so the reply goes out
 * first.
 */
package com.fenbemex.ftp.command;

import app.util.DebugLog;

final class QuitCommand extends FtpCommand {
  public QuitCommand(FtpSession session) {
    super(session);
  }

  @Override
  public final void run() {
    DebugLog.logDebugTag("SERVER", "QUIT executing");
    session.writeString("221 Goodbye\r\n");
    session.closeConnection();
  }
}
