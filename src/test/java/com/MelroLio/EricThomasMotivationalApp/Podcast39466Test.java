package com.MelroLio.EricThomasMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Podcast39466Test {
    private static final String P = "com.MelroLio.EricThomasMotivationalApp.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final AtomicInteger feedRequests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean feed = exchange.getRequestURI().getPath().equals("/feed.xml");
            byte[] body = feed ? feed().getBytes(StandardCharsets.UTF_8) : new byte[30000];
            if (feed) {
                feedRequests.incrementAndGet();
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        PlaylistManagerTest.Manager66.feedUrl = base + "/feed.xml";
        for (String episode : new String[] {"/one.mp3", "/two.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + episode), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        audio = bind(AudioService.class, P + "audio.action.START");
        cache = bind(AudioCacheService.class, P + "AudioCache.action.START");
    }

    private String feed() {
        return "<rss><channel><title>Show</title>"
                + "<item><title>One</title><description>First talk</description><pubDate>Mon, 01 Jan 2024 00:00:00 GMT</pubDate>"
                + "<itunes:duration>1:05</itunes:duration><enclosure url=\"" + base + "/one.mp3\"/></item>"
                + "<item><title>Two</title><description>Second talk</description><pubDate>Tue, 02 Jan 2024 00:00:00 GMT</pubDate>"
                + "<itunes:duration>2:00</itunes:duration><enclosure url=\"" + base + "/two.mp3\"/></item>"
                + "</channel></rss>";
    }

    /** The service the screens bind to, as the framework hands it to them. */
    private <T extends Service> T bind(Class<T> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        services.put(type.getName(), controller);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                controller.get().onBind(intent));
        return controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        for (String name : new String[] {"audio_cache.dat", "Podcast39466_cache.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
        Podcast39466_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Runs the services the app started, as the framework would, one instance per class. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Podcast39466_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(PlaylistManagerTest.Manager66.class).create().get().onHandleIntent(intent);
                continue;
            }
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, services.size());
        }
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    private Podcast39466 openList() throws Exception {
        Podcast39466 list = Robolectric.buildActivity(Podcast39466.class).setup().get();
        waitFor(() -> rows(list).getChildCount() == 2);
        return list;
    }

    private static RecyclerView rows(Activity list) {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheFeedsEpisodesAndReloadsThemFromTheSavedPlaylist() throws Exception {
        Podcast39466 list = openList();
        assertEquals("Podcast", list.getTitle().toString());
        assertEquals("One", text(rows(list).getChildAt(0), R.id.title_text));
        assertEquals("2:00", text(rows(list).getChildAt(1), R.id.duration_text));
        assertEquals(1, feedRequests.get());

        Podcast39466_PlaylistManager.setCurrentPlaylist(null);
        Podcast39466 again = openList();
        assertEquals("Two", text(rows(again).getChildAt(1), R.id.title_text));
        assertEquals(1, feedRequests.get());
    }
}
