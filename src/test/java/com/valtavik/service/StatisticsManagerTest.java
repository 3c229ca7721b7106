/*
 * Runs StatisticsManager against a local HTTP server on a free loopback port. The server's one
 * handler records every request path. While failing is false it keeps the body and answers 200 for
 * "/logs", and it answers 500 for everything else. Each test resets the manager's static state
 * through reset, seeds or reads the on-disk queue file, calls reportPushEvent, then polls with
 * await until the expected bodies arrive and sendTask is cleared. The tests cover delivery order
 * with a preloaded queue, falling through to the next host, and keeping an undelivered event for
 * the next send.
 */
package com.valtavik.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.valtavik.activities.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatisticsManagerTest {
    /**
     * The server's handler thread writes these lists while the test thread reads them, so they are
     * copy-on-write lists; failing is volatile for the same reason.
     */
    private final List<String> hits = new CopyOnWriteArrayList<>(), bodies = new CopyOnWriteArrayList<>();
    private volatile boolean failing;
    private HttpServer server;
    private MainActivity activity;
    private String base;
    private File queue;

    /** Clears StatisticsManager's static state and points STATISTICS_HOSTS at hosts. */
    static void reset(Context c, String hosts) throws Exception {
        // Each row pairs a private static field name with the value reflection sets it to, so no
        // session, callbacks or host index carries over from another test in the same JVM.
        for (Object[] f : new Object[][]{{"sessionInitialized", false}, {"callbacks", null}, {"hostIndex", 0}}) {
            Field field = StatisticsManager.class.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            field.set(null, f[1]);
        }
        StatisticsManager.sendTask = null;
        StatisticsManager.getMessages().clear();
        // The hosts go into the shadowed package's application metadata; one test passes two hosts
        // joined by a semicolon.
        shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName())
                .applicationInfo.metaData.putString("STATISTICS_HOSTS", hosts);
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            hits.add(path);
            // Only "/logs" on a working server counts as delivered; any other path, such as
            // "/bad/logs", gets 500.
            boolean ok = !failing && path.equals("/logs");
            if (ok) bodies.add(new String(x.getRequestBody().readAllBytes(), "UTF-8"));
            // A length of -1 sends the status with no response body.
            x.sendResponseHeaders(ok ? 200 : 500, -1);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // reset needs the activity's package manager, so it runs after the activity is set up.
        reset(activity, base);
        queue = new File(activity.getExternalFilesDir(null), "StatisticManagerJava.json");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Polls up to 1000 times at 10 ms, about 10 s, until at least the given number of bodies have
     * arrived and sendTask is null. It idles the main looper each round so posted work can run.
     * The assertion after the loop fails the test if sending never finished.
     */
    private void await(int delivered) throws Exception {
        for (int i = 0; i < 1000 && (bodies.size() < delivered || StatisticsManager.sendTask != null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(StatisticsManager.sendTask);
    }

    private String queued() throws Exception {
        return new String(Files.readAllBytes(queue.toPath()), "UTF-8");
    }

    @Test
    public void eventsOnDiskAndNewOnesReachTheHostInOrder() throws Exception {
        // Seeds the queue file with a JSON array holding one serialized event, {"old":1}, which
        // must be sent before the new one.
        Files.write(queue.toPath(), "[\"{\\\"old\\\":1}\"]".getBytes());
        StatisticsManager.initCallbacks(new StatisticsManager.StatisticsManagerCallbacks() {
            public String getSessionID() { return "S"; }
            public String getDefaultSessionID() { return "D"; }
        });
        StatisticsManager.reportPushEvent(activity, "p1", "c1");
        await(2);
        assertEquals("{\"old\":1}", bodies.get(0));
        JSONObject e = new JSONObject(bodies.get(1));
        assertEquals(2304, e.getInt("event_type"));
        assertEquals("p1", e.getJSONObject("params").getString("push_id"));
        assertEquals("c1", e.getJSONObject("params").getString("channel_id"));
        assertFalse(e.getJSONObject("params").getJSONObject("device_ids").getString("UUID").isEmpty());
        assertEquals("S", e.getString("session_id"));
        assertEquals("D", e.getString("client_sid"));
        assertEquals("local-ppid", e.getString("ppid"));
        // time is in milliseconds, and dividing by 1000 gives the seconds that go into the
        // signature.
        long t = e.getLong("time") / 1000;
        String sig = e.getString("sig"), uid = e.getString("uid");
        // The signature is the MD5 hex of uid, seconds, the event type and "local-secret" joined
        // together. Either that second or the one before is accepted, so a one-second gap between
        // the two stamps still passes.
        assertTrue(sig.equals(md5(uid + t + "2304local-secret")) || sig.equals(md5(uid + (t - 1) + "2304local-secret")));
        assertEquals("[]", queued());
        assertTrue(StatisticsManager.getMessages().isEmpty());
    }

    private static String md5(String s) throws Exception {
        // BigInteger(1, ...) reads the digest as positive, and %032x pads with leading zeros so
        // the result is always 32 hex characters.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    @Test
    public void aFailingHostIsFollowedByTheNextOne() throws Exception {
        // The first host answers 500 on "/bad/logs", so the event has to go to the second host;
        // hits records both paths in that order.
        reset(activity, base + "/bad;" + base);
        StatisticsManager.reportPushEvent(activity, "p1", "c1");
        await(1);
        assertEquals(List.of("/bad/logs", "/logs"), hits);
        assertEquals("[]", queued());
    }

    @Test
    public void anUndeliveredEventStaysQueuedAndGoesFirstNextTime() throws Exception {
        failing = true;
        StatisticsManager.reportPushEvent(activity, "p1", "c1");
        // await(0) waits only for sendTask to clear. The single hit shows one attempt was made,
        // and the event then stayed both in memory and in the file.
        await(0);
        assertEquals(1, hits.size());
        assertEquals(1, StatisticsManager.getMessages().size());
        assertTrue(queued().contains("p1"));
        failing = false;
        // With the server accepting again, the next report sends the kept p1 first and then p2,
        // and both leave the queue.
        StatisticsManager.reportPushEvent(activity, "p2", "c1");
        await(2);
        assertTrue(bodies.get(0).contains("\"p1\""));
        assertTrue(bodies.get(1).contains("\"p2\""));
        assertEquals("[]", queued());
    }
}
