/*
 * Checks ExternalIpUtil end to end, with the JVM's HTTP proxy properties pointing every lookup at
 * a local address page. One successful lookup must notify the listener once and store the loopback
 * address. A second lookup after the page is stopped must give up after its retries, clear the
 * stored address and notify nobody.
 */
package com.quararex.system.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import stubs.IpPageServer;

public class ExternalIpUtilTest {

	@Test
	public void lookupGoesThroughTheAddressPage() throws Exception {
		// The address page is the stand-in in stubs/, reached as the HTTP proxy.
		HttpServer page = IpPageServer.start(0);
		// HTTP requests go through this proxy whatever host they name; both properties are cleared
		// at the end so later tests are unaffected.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(page.getAddress().getPort()));
		List<String> answers = new ArrayList<>();
		ExternalIpUtil util = ExternalIpUtil.getInstance();
		util.addListener(new ExternalIpListener() {
			@Override
			public void onRespondIp(String ip) {
				answers.add(ip);
			}
		});
		await(util);
		page.stop(0);
		String ip = InetAddress.getLoopbackAddress().getHostAddress();
		assertEquals(List.of(ip), answers);
		assertEquals(ip, util.getExternalIp());

		// Nothing answers now: three tries, each followed by a 2 s wait.
		long start = System.currentTimeMillis();
		await(util);
		long elapsed = System.currentTimeMillis() - start;
		// Three tries, each followed by a 2 s wait, take at least 6000 ms; the 8000 ms upper bound
		// leaves room for the failing connects.
		assertTrue(elapsed + " ms", elapsed >= 6000 && elapsed < 8000);
		assertEquals(List.of(ip), answers);
		assertEquals("", util.getExternalIp());
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Starts one lookup and polls every 20 ms until the helper stops requesting; there is no
	 * timeout of its own.
	 */
	private static void await(ExternalIpUtil util) throws InterruptedException {
		util.requestExternalIp();
		while (util.isRequesting()) {
			Thread.sleep(20);
		}
	}
}
