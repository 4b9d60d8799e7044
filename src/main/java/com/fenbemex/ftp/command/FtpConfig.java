package com.fenbemex.ftp.command;

/**
 * Settings of the running FTP server, set by the service before it listens.
 */
public final class FtpConfig {
	/** The folder clients see as "/". */
	public static String rootDir = "/";
	public static String username;
	public static String password;
	public static boolean secure;
	public static int port = 2121;
}
