/*
 * Prints what Main shows when it runs against the local site. It starts SmsSite on a free port,
 * opens Main, and waits for the list to load. It then prints the action bar title and base URL,
 * followed by each row with its line breaks shown as " | ", and finally stops the server.
 */
package syreto.newsmsreceive;

import static syreto.newsmsreceive.MainTest.loadedList;
import static syreto.newsmsreceive.MainTest.row;

import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import site.SmsSite;

/** The start (README): runs the site replacement, opens Main against it and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        HttpServer site = SmsSite.start(0);
        Main main = MainTest.openMain(site);
        ListView list = loadedList(main);
        System.out.println("== " + main.getSupportActionBar().getTitle() + " (" + main.web + ")");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println(row(list, i).replace("\n", " | "));
        }
        site.stop(0);
    }
}
