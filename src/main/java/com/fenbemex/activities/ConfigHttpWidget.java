package com.fenbemex.activities;

/**
 * The HTTP server's settings screen, also the configure screen of its home-screen widget.
 */
public class ConfigHttpWidget extends ConfigServerWidget {

	public ConfigHttpWidget() {
		serverType = 1;
	}
}
