/*
 * Receives each converted incoming message from NetWorkTransport.msg_callback.
 */
package com.quararex.utility;

public interface NetWorkEventListener {
    void do_recvmsg(NetWorkEvent recv_msg);
}
