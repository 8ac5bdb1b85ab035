package com.quararex.example;

import com.quararex.utility.NetWorkClient;
import com.quararex.utility.NetWorkEvent;
import com.quararex.utility.NetWorkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README's example, run on Robolectric with: mvn -q test -Dtest=IpcExample
 * A server sends a command to a client on this machine, and the client answers with a message.
 */
@RunWith(RobolectricTestRunner.class)
public class IpcExample {

    private static String describe(NetWorkEvent event) {
        return "event " + event.event_id + " of " + event.dev + "/" + event.test_item + ": " + event.map_key_values;
    }

    @Test
    public void run() throws InterruptedException {
        CountDownLatch events = new CountDownLatch(2);
        NetWorkServer server = new NetWorkServer(event -> {
            System.out.println("server got " + describe(event));
            events.countDown();
        });
        server.init_server();
        NetWorkClient client = new NetWorkClient(event -> {
            System.out.println("client got " + describe(event));
            events.countDown();
        }, server.getServAddr(), "phone1", 1, 0);
        client.init_client();

        server.send_command("phone1", 1, "START", "duration=10");
        client.send_message(2001, "result=ok", 9);
        events.await(5, TimeUnit.SECONDS);
        client.uninit_client();
        server.uninit_server();
    }
}
