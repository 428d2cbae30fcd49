/*
 * Runs page2, the screen for one number's messages, against a local SmsSite. Before each test it
 * starts the server, posts ten SMS to the UK number over real HTTP, then starts page2 with url,
 * number and country extras. It waits until page2's count field is 1, and the tests treat count as
 * the number of finished loads. pullToRefresh fires the refresh listener by reflection, and the
 * tests then wait for count 2. They check the title, the nine newest rows, new rows after a
 * refresh, and that a failed refresh keeps the rows and stops the spinner.
 */
package syreto.newsmsreceive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static syreto.newsmsreceive.MainTest.idleUntil;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import site.SmsSite;

@RunWith(RobolectricTestRunner.class)
public class Page2Test {
    /**
     * Matches the yyyy-MM-dd HH:mm:ss stamp SmsSite gives each SMS. The exact time varies, so only
     * its shape is checked.
     */
    private static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
    private HttpServer site;
    private String url;
    private page2 page;

    @Before
    public void open() throws Exception {
        site = SmsSite.start(0);
        url = "http://localhost:" + site.getAddress().getPort() + "/447700900123-UnitedKingdom";
        // Sender 1 is posted first and the site keeps the newest first, so Sender 10 ends up at
        // the top.
        for (int i = 1; i <= 10; i++) {
            sendSms("Sender " + i, "Code " + i);
        }
        Intent intent = new Intent().putExtra("url", url).putExtra("number", "+44 7700 900123")
                .putExtra("country", "United Kingdom");
        page = Robolectric.buildActivity(page2.class, intent).setup().get();
        idleUntil(() -> page.count == 1);
    }

    @After
    public void close() {
        site.stop(0);
    }

    private void sendSms(String from, String text) throws Exception {
        FormBody form = new FormBody.Builder().add("from", from).add("text", text).build();
        // execute() blocks until the site replies, so every SMS is stored before page2's first
        // load. close() releases the response.
        new OkHttpClient().newCall(new Request.Builder().url(url).post(form).build()).execute().close();
    }

    private String row(int position) {
        ListView list = page.findViewById(R.id.list_view);
        TextView text = list.getAdapter().getView(position, null, list).findViewById(R.id.text1);
        return text.getText().toString();
    }

    /** Calls the listener page2 registered, as a finished drag does. */
    private SwipeRefreshLayout pullToRefresh() throws Exception {
        SwipeRefreshLayout refresh = page.findViewById(R.id.refresh_layout);
        // SwipeRefreshLayout keeps its listener in a private field with no getter, so it is read
        // by reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Set to refreshing first, as a real drag does, so the tests can check that page2 turns it
        // off again.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        return refresh;
    }

    @Test
    public void showsTheNineNewestMessagesUnderTheNumber() {
        assertEquals("United Kingdom+44 7700 900123", page.getTitle().toString());
        // Ten SMS are on the site but nine rows are shown, Sender 10 down to Sender 2.
        assertEquals(9, ((ListView) page.findViewById(R.id.list_view)).getAdapter().getCount());
        // Row text is "From: sender\ntext\n\ntime". The row itself is the failure message.
        assertTrue(row(0), row(0).matches("From: Sender 10\nCode 10\n\n" + TIME));
        assertTrue(row(8), row(8).matches("From: Sender 2\nCode 2\n\n" + TIME));
    }

    @Test
    public void pullToRefreshShowsNewMessages() throws Exception {
        // The site escapes this text to &lt;42&gt; in its HTML, yet the row must show <42>.
        sendSms("Bank", "Your code is <42>");
        SwipeRefreshLayout refresh = pullToRefresh();
        // This toast is checked straight after onRefresh, before the new load has finished.
        assertEquals("Refresh..........", ShadowToast.getTextOfLatestToast());

        idleUntil(() -> page.count == 2);
        assertEquals("Refresh Finish!", ShadowToast.getTextOfLatestToast());
        assertFalse(refresh.isRefreshing());
        assertTrue(row(0), row(0).matches("From: Bank\nYour code is <42>\n\n" + TIME));
        assertTrue(row(1), row(1).startsWith("From: Sender 10\n"));
    }

    @Test
    public void showsFewerMessagesAndKeepsThemWhenARefreshFails() throws Exception {
        // A different number whose store is empty in this fresh server, so it gets only the one
        // SMS posted next.
        url = url.replace("447700900123-UnitedKingdom", "15550100-UnitedStates");
        sendSms("Bank", "Code 1");
        // Only the url extra is given; number and country are left out.
        page = Robolectric.buildActivity(page2.class, new Intent().putExtra("url", url)).setup().get();
        idleUntil(() -> page.count == 1);
        assertEquals(1, ((ListView) page.findViewById(R.id.list_view)).getAdapter().getCount());

        // With the server stopped, the refresh load fails. count must still reach 2, refreshing
        // must end, and the earlier row must remain.
        site.stop(0);
        SwipeRefreshLayout refresh = pullToRefresh();
        idleUntil(() -> page.count == 2);
        assertFalse(refresh.isRefreshing());
        assertTrue(row(0), row(0).startsWith("From: Bank\n"));
    }
}
