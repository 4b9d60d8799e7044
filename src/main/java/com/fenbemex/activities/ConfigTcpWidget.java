package com.fenbemex.activities;

/**
 * The TCP server's settings screen, also the configure screen of its home-screen widget.
 */
public class ConfigTcpWidget extends ConfigServerWidget {

	public ConfigTcpWidget() {
		serverType = 4;
	}
}
