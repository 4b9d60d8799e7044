package com.fenbemex.http;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;

import okhttp3.CookieJar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The client that every web storage's requests go through, as a storage's profile sets it up. */
@RunWith(RobolectricTestRunner.class)
public class RestUtilTest {

	@Test
	public void aProxyGivenWithoutItsPortGoesToPort80() {
		InetSocketAddress proxy = (InetSocketAddress) RestUtil.buildClient(false, "http://127.0.0.1", true, "agent", CookieJar.NO_COOKIES)
				.proxy().address();
		assertEquals(80, proxy.getPort());
		assertEquals("127.0.0.1", proxy.getHostString());
	}
}
