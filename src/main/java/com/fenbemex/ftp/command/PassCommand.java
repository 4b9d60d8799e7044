/*
 * Handles the FTP PASS command by checking the sent password against the configured credentials
 * and marking the session authenticated or not. USER must already have stored a username in the
 * session login.
 */
package com.fenbemex.ftp.command;

import app.util.DebugLog;
import app.util.HashUtils;

import android.text.TextUtils;

class PassCommand extends FtpCommand {
  String password;

  public PassCommand(FtpSession session, String password) {
    super(session);
    this.password = password;
  }

  @Override
  public void run() {
    DebugLog.logDebugTag("SERVER", "Executing PASS");
    String pw = getParameter(password, true);
    String user = session.login.getUsername();
    // Without a stored username, 503 is sent and the session's authentication state is left
    // unchanged.
    if (user == null) {
      session.writeString("503 Must send USER first\r\n");
      return;
    }
    String s_username = FtpConfig.username;
    String s_password = FtpConfig.password;
    // If the configured username is anonymous or either credential is empty, any password is
    // accepted.
    if (!"anonymous".equalsIgnoreCase(s_username) && !TextUtils.isEmpty(s_username) && !TextUtils.isEmpty(s_password)) {
      // The username match ignores case; the stored password must equal the sent one or the
      // HashUtils.md5 digest of its bytes.
      if (s_username.equalsIgnoreCase(user) && (s_password.equals(pw) || s_password.equals(HashUtils.md5(pw.getBytes())))) {
        session.writeString("230 Access granted\r\n");
        DebugLog.logDebugTag("SERVER", "User " + s_username + " password verified");
        session.setAuthenticated(true);
      } else {
        // Delay the reply to a failed login
        try {
          Thread.sleep(1000);
        } catch (InterruptedException ignore) {
        }
        DebugLog.logDebugTag("SERVER", "Authentication failed");
        session.writeString("530 login failed!\r\n");
        session.setAuthenticated(false);
      }
    } else {
      session.writeString("230 Access granted\r\n");
      session.setAuthenticated(true);
    }
  }
}
