/*
 * Static values shared across clients. nextPacketId is incremented before use, so the first
 * connection gets 4358.
 */
package com.fenbemex.h.a.bluetooth;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

final class ObexState {
	public static final AtomicInteger nextPacketId = new AtomicInteger(4357);
	protected static final SimpleDateFormat timestampFormat = new SimpleDateFormat(
			"yyyyMMdd'T'HHmmss", Locale.ENGLISH);
}
