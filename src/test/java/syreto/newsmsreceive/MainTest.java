/*
 * Runs the app's Main screen under Robolectric against a local SmsSite server, which is started on
 * a free port before each test and stopped after it. openMain points Main at that server before
 * onCreate runs. idleUntil pumps the main looper while the background load posts its result back,
 * and loadedList and row read the list it fills. The tests check the listed numbers and the intent
 * a row click starts, an empty list when the page has no numbers or nothing listens, the two menu
 * intents, the timed interstitial log, and what Main.OkHttp returns.
 */
package syreto.newsmsreceive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

import site.SmsSite;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private HttpServer site;
    private Main main;

    @Before
    public void open() throws Exception {
        // Port 0 lets the system pick a free port, so each test gets its own server with an empty
        // message store.
        site = SmsSite.start(0);
        main = openMain(site);
    }

    @After
    public void close() {
        site.stop(0);
    }

    /** Opens Main against the site, as the app starts it, with web set before onCreate. */
    static Main openMain(HttpServer site) {
        // Builds the base URL from the port the server actually bound, which is only known after
        // start.
        return openMain("http://localhost:" + site.getAddress().getPort());
    }

    static Main openMain(String web) {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class);
        // web is set on the activity before setup(), because setup() runs onCreate, and the load
        // started there reads web.
        controller.get().web = web;
        return controller.setup().get();
    }

    /** The load runs on a background thread and posts its result to the main looper. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 rounds of 25 ms, about ten seconds. Each sleep gives the background
        // thread time to finish, and each idle runs whatever it posted to the main looper.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }

    /** Main's list once the background load has filled it. */
    static ListView loadedList(Main main) throws InterruptedException {
        ListView list = main.findViewById(R.id.list_view);
        // The adapter stays null until the load posts its result. An empty result still sets an
        // adapter with zero rows, so this also ends for empty pages.
        idleUntil(() -> list.getAdapter() != null);
        return list;
    }

    static String row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row. The cast relies on Main's rows
        // being plain TextViews.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void listsTenNumbersAndOpensTheClickedOne() throws Exception {
        ListView list = loadedList(main);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("United Kingdom Phone Number\n+44 7700 900123", row(list, 0));
        assertEquals("Hong Kong Phone Number\n+852 5123 4567", row(list, 9));

        list.performItemClick(null, 9, 9);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(page2.class.getName(), open.getComponent().getClassName());
        // The page path matches SmsSite's page key: the number's digits without + or spaces, then
        // - and the country without spaces.
        assertEquals(main.web + "/85251234567-HongKong", open.getStringExtra("url"));
        assertEquals("+852 5123 4567", open.getStringExtra("number"));
        assertEquals("Hong Kong", open.getStringExtra("country"));
    }

    @Test
    public void listIsEmptyWhenThePageHasNoNumbersOrTheSiteIsDown() throws Exception {
        // A number's own page holds a message table and no number links, so the list loads with no
        // rows.
        assertEquals(0, loadedList(openMain(main.web + "/447700900123-UnitedKingdom")).getAdapter().getCount());
        site.stop(0);
        // With the server stopped, the connection is refused and the list still loads, empty.
        assertEquals(0, loadedList(openMain(site)).getAdapter().getCount());
    }

    @Test
    public void menuSharesTheAppAndOpensItsLink() {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertEquals("Share this App", menu.getItem(0).getTitle());
        assertEquals("Good rating!", menu.getItem(1).getTitle());

        main.onOptionsItemSelected(menu.getItem(0));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("SMS Receive Free\nhttps://goo.gl/ViMKkN", share.getStringExtra(Intent.EXTRA_TEXT));

        main.onOptionsItemSelected(menu.getItem(1));
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://goo.gl/ViMKkN", rate.getDataString());
    }

    @Test
    public void showsTheInterstitialFourSecondsAfterStart() {
        // Robolectric's paused main looper only advances when it is idled. SHOW must be absent at
        // 3900 ms and logged by 4100 ms, which pins the delay near four seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertFalse(ShadowLog.getLogsForTag("LogDemo").stream().anyMatch(log -> log.msg.equals("SHOW")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(ShadowLog.getLogsForTag("LogDemo").stream().anyMatch(log -> log.msg.equals("SHOW")));
    }

    @Test
    public void okHttpGivesTheBodyOrNullWhenNothingListens() throws Exception {
        // Lets the startup load finish before the server is stopped further down.
        loadedList(main);
        String web = main.web;
        // OkHttp runs synchronously on the test thread and returns the root page, which holds one
        // alt="SMS - country" image per number.
        assertTrue(Main.OkHttp(web).contains("alt=\"SMS - United Kingdom\""));
        site.stop(0);
        // Once the server is stopped, the same call yields null instead of throwing.
        assertNull(Main.OkHttp(web));
    }
}
