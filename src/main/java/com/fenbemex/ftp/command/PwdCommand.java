/*
 * Handles PWD by replying 257 with the working directory shown relative to the configured root
 * directory.
 */
package com.fenbemex.ftp.command;

import app.util.DebugLog;

import android.text.TextUtils;

final class PwdCommand extends FtpCommand {
  public PwdCommand(FtpSession session) {
    super(session);
  }

  @Override
  public final void run() {
    DebugLog.logDebugTag("SERVER", "PWD executing");
    try {
      String pwd = session.getWorkingDir();
      if (TextUtils.isEmpty(pwd))
        pwd = FtpConfig.rootDir;
      // Report the path relative to the configured root
      if (!"/".equals(FtpConfig.rootDir))
        pwd = pwd.substring(FtpConfig.rootDir.length());
      // For example, root "/sdcard" with working dir "/sdcard/Music" gives "/Music"; a working dir
      // equal to the root gives an empty string, reported as "/".
      if (pwd.length() == 0)
        pwd = "/";
      session.writeString("257 \"" + pwd + "\"\r\n");
    } catch (Exception e) {
      session.closeConnection();
    }
    DebugLog.logDebugTag("SERVER", "PWD complete");
  }
}
