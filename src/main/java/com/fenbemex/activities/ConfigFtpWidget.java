package com.fenbemex.activities;

/**
 * The FTP server's settings screen, also the configure screen of its home-screen widget.
 */
public class ConfigFtpWidget extends ConfigServerWidget {

	public ConfigFtpWidget() {
		serverType = 0;
	}
}
