/*
 * Callback base; onRespondIp does nothing until a subclass overrides it.
 */
package com.quararex.system.network;

public class ExternalIpListener {

	public void onRespondIp(String ip) {
		
	}
}
