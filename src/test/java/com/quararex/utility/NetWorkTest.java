/*
 * Drives NetWorkServer and NetWorkClient end to end. Inbox collects the events one side receives
 * and lets a test wait up to 5 seconds for the next one. The server and client helpers start an
 * endpoint, assert that it came up and record it, so tearDown closes every client and then every
 * server. The tests cover port choice, routing of commands to the client whose device and test
 * item both match, messages from several clients, and launching test programs with their
 * arguments.
 */
package com.quararex.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// The native library is the stand-in in stubs/, found through java.library.path.
@RunWith(RobolectricTestRunner.class)
public class NetWorkTest {
    /**
     * Every endpoint a test opened, closed in tearDown even when an assertion fails partway
     * through.
     */
    private final List<NetWorkServer> mServers = new ArrayList<>();
    private final List<NetWorkClient> mClients = new ArrayList<>();

    /**
     * Serves as the listener and as a thread-safe queue, so events pushed by whichever thread
     * delivers them can be awaited in order.
     */
    private static class Inbox extends LinkedBlockingQueue<NetWorkEvent> implements NetWorkEventListener {
        @Override
        public void do_recvmsg(NetWorkEvent recv_msg) {
            add(recv_msg);
        }

        /**
         * Returns null instead of blocking when nothing arrives within 5 seconds, and the next
         * assertion then fails.
         */
        NetWorkEvent next() throws InterruptedException {
            return poll(5, TimeUnit.SECONDS);
        }
    }

    private NetWorkServer server(Inbox inbox) {
        NetWorkServer server = new NetWorkServer(inbox);
        assertTrue(server.init_server());
        mServers.add(server);
        return server;
    }

    private NetWorkClient client(Inbox inbox, NetWorkServer server, String dev, int test_item) {
        NetWorkClient client = new NetWorkClient(inbox, server.getServAddr(), dev, test_item, 0);
        assertTrue(client.init_client());
        mClients.add(client);
        return client;
    }

    private static int port(NetWorkServer server) {
        return Integer.parseInt(server.getServAddr().substring("tcp://:".length()));
    }

    @After
    public void tearDown() {
        // Clients close before servers, and endpoints a test already closed are closed again here.
        mClients.forEach(NetWorkClient::uninit_client);
        mServers.forEach(NetWorkServer::uninit_server);
    }

    @Test
    public void serversTakeTheNextFreePort() {
        NetWorkServer first = server(new Inbox());
        NetWorkServer second = server(new Inbox());
        // Ports start at 9201 or above, and a second server takes a higher one while the first is
        // still open.
        assertTrue(port(first) >= 9201);
        assertTrue(port(second) > port(first));
        // Once the first server is closed its port is free again, and the next server takes it
        // ahead of any higher port.
        first.uninit_server();
        assertEquals(port(first), port(server(new Inbox())));
    }

    /**
     * Every event in the routing test is for phone1 and test item 3, and data_len equals the
     * data's length in characters.
     */
    private static void assertEvent(NetWorkEvent event, int event_id, String sub_event, String data) {
        assertEquals(event_id, event.event_id);
        assertEquals(sub_event, event.sub_event);
        assertEquals(data, event.data);
        assertEquals(data.length(), event.data_len);
        assertEquals("phone1", event.dev);
        assertEquals(3, event.test_item);
    }

    @Test
    public void commandsReachTheMatchingClient() throws Exception {
        NetWorkServer server = server(new Inbox());
        Inbox inbox = new Inbox();
        // One inbox for both non-matching clients, one differing by device and the other by test
        // item; neither may receive anything.
        Inbox others = new Inbox();
        client(inbox, server, "phone1", 3);
        client(others, server, "phone2", 3);
        client(others, server, "phone1", 4);
        String start = "sub_event=START\r\nduration=10\r\n";
        // StartTest, send_starttest and send_starttest_new all deliver event 1001 with the payload
        // unchanged, while send_analysis_starttest uses the event ID it is given.
        server.StartTest("phone1", 3, start);
        NetWorkEvent event = inbox.next();
        assertEvent(event, 1001, "START", start);
        // Parsed from the CRLF lines, with sub_event kept as a key like any other.
        assertEquals(Map.of("sub_event", "START", "duration", "10"), event.map_key_values);
        server.send_starttest("phone1", 3, start);
        assertEvent(inbox.next(), 1001, "START", start);
        server.send_starttest_new("phone1", 3, start, new Object());
        assertEvent(inbox.next(), 1001, "START", start);
        server.send_analysis_starttest(start, "phone1", 3, 1007);
        assertEvent(inbox.next(), 1007, "START", start);
        // send_command builds the payload itself: a sub_event line, then the given data, each
        // followed by CRLF.
        server.send_command("phone1", 3, "PAUSE", "a=1");
        event = inbox.next();
        assertEvent(event, 1002, "PAUSE", "sub_event=PAUSE\r\na=1\r\n");
        assertEquals("1", event.map_key_values.get("a"));
        // Only the 2 shows up in the payload, as action_type, and 1003 becomes the event ID.
        server.SetAppActionType(0, 2, "phone1", 3, 1003);
        event = inbox.next();
        assertEvent(event, 1003, "SET_MPACTION_TYPE", "sub_event=SET_MPACTION_TYPE\r\naction_type=2\r\n");
        assertEquals("2", event.map_key_values.get("action_type"));
        server.StopAnalysisData("phone1", 3, 1004);
        event = inbox.next();
        assertEvent(event, 1004, "STOP_ANALYSIS", "sub_event=STOP_ANALYSIS\r\nstop_analysis=1\r\n");
        assertEquals("1", event.map_key_values.get("stop_analysis"));
        // These stop calls carry no payload: data is empty and sub_event is null.
        server.StopAppAnalysis("phone1", 3, 1005);
        assertEvent(inbox.next(), 1005, null, "");
        server.StopTest("phone1", 3);
        assertEvent(inbox.next(), 1006, null, "");
        // Half a second of silence shows that none of the commands reached the other clients.
        assertNull(others.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void messagesReachTheServerFromEachClient() throws Exception {
        Inbox inbox = new Inbox();
        NetWorkServer server = server(inbox);
        NetWorkClient first = client(new Inbox(), server, "phone1", 3);
        NetWorkClient second = client(new Inbox(), server, "phone2", 5);
        // Client messages carry no sub_event line, so sub_event is null while the key=value data
        // still parses.
        first.send_message(2001, "level=80", 8);
        NetWorkEvent event = inbox.next();
        assertEvent(event, 2001, null, "level=80");
        assertEquals("80", event.map_key_values.get("level"));
        // Closing one client leaves the other's link alone.
        first.uninit_client();
        second.send_message(2002, "done", 4);
        event = inbox.next();
        assertEquals("phone2", event.dev);
        assertEquals(5, event.test_item);
        assertEquals("done", event.data);
        // A message from the closed client is not delivered, as the half-second wait below
        // confirms.
        first.send_message(2003, "late", 4);
        assertNull(inbox.poll(500, TimeUnit.MILLISECONDS));

        server.uninit_server();
        // With the server gone, a new client at the same address fails to start.
        assertFalse(new NetWorkClient(new Inbox(), server.getServAddr(), "phone1", 3, 0).init_client());
    }

    @Test
    public void testProgramsStartWithTheirArguments() throws Exception {
        NetWorkServer server = server(new Inbox());
        File dir = Files.createTempDirectory("programs").toFile();
        File program = new File(dir, "multipleappanalysis");
        // The script writes its library path and all its arguments to its own path plus .out, so
        // each launch can be read back.
        Files.writeString(program.toPath(), "#!/bin/sh\necho \"$LD_LIBRARY_PATH $*\" > \"$0.out\"\n");
        program.setExecutable(true);
        File out = new File(dir, "multipleappanalysis.out");

        assertTrue(server.RunTest("/opt/libs", program.getPath(), "phone1", "-n 2"));
        // RunTest sets LD_LIBRARY_PATH to the given path and passes the server address, the device
        // and the extra arguments, in that order.
        assertEquals("/opt/libs " + server.getServAddr() + " phone1 -n 2", awaitLine(out));
        // Given a directory ending in /, RunAppAnalysis runs the program named multipleappanalysis
        // inside it with no extra arguments.
        assertTrue(server.RunAppAnalysis("/opt/analysis", dir.getPath() + "/", "phone2"));
        assertEquals("/opt/analysis " + server.getServAddr() + " phone2", awaitLine(out));
        // run_client takes no library path, yet its launch sees /opt/analysis from the
        // RunAppAnalysis call just before it, so the order of these calls matters.
        assertTrue(server.run_client(program.getPath(), "phone3", "x"));
        assertEquals("/opt/analysis " + server.getServAddr() + " phone3 x", awaitLine(out));
        // A program path that does not exist makes RunTest return false.
        assertFalse(server.RunTest("/opt/libs", new File(dir, "missing").getPath(), "phone1", ""));
    }

    /**
     * Waits up to about 5 s, 100 polls of 50 ms, for the file, then 100 ms more for the script to
     * finish writing, and deletes the file so the next launch starts fresh.
     */
    private static String awaitLine(File out) throws Exception {
        for (int i = 0; i < 100 && !out.exists(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        String line = Files.readString(out.toPath()).trim();
        out.delete();
        return line;
    }
}
