/*
 * Shows a list of up to ten phone numbers scraped from the site's home page in web, and opens
 * page2 for the one tapped. onCreate loads a banner and an interstitial ad, then starts
 * LoadingDataAsyncTask. Its background step fetches the page with OkHttp and passes the HTML to
 * analysis, which fills the parallel arrays country, number, NextUrl and list slot by slot.
 * showData then runs on the UI thread and lists the first found entries. A tap sends that slot's
 * NextUrl, number and country to page2 as intent extras, and a four-second timer shows the
 * interstitial.
 */
package syreto.newsmsreceive;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Main extends AppCompatActivity {
    private ListView listView;
    private ArrayAdapter<String> listAdapter;
    /**
     * Four parallel arrays indexed by list position. Slot i of each describes the same entry, so a
     * tapped position reads all of them at the same index.
     */
    public String [] country=new String[10];
    public String [] number = new String[10];
    public String [] NextUrl = new String[10];
    public String [] list = new String[10];
    // Entries that analysis found on the page; showData lists only these.
    public int found=0;
    /**
     * Base address that is fetched for the list and is also the prefix of every NextUrl built by
     * analysis.
     */
    public String web="https://www.receive-sms-online.info";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, "Share this App");
        menu.add(0, 2, 0, "Good rating!");
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Share item: passes a plain-text subject and body to the system chooser, so the user
        // picks the app to send with.
        if (item.getItemId() == 1) {

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = "SMS Receive Free\nhttps://goo.gl/ViMKkN";
            String shareSub = "分享";
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, "Share this App"));
        }

        // Rating item: opens the link in whatever app handles ACTION_VIEW.
        if(item.getItemId()==2)
        {
            Uri uri3 = Uri.parse("https://goo.gl/ViMKkN");
            Intent i3 = new Intent(Intent.ACTION_VIEW, uri3);
            startActivity(i3);
        }

        return super.onOptionsItemSelected(item);
    }//Menu

    private static final String ACTIVITY_TAG = "LogDemo";
    private InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        interstitial = new InterstitialAd(Main.this);
        // The unit id comes from string resources, and the ad is loaded here so it can be ready
        // when the timer ends.
        interstitial.setAdUnitId(getString(R.string.full_ad_unit_id));

        //init
        AdRequest adRequestFull = new AdRequest.Builder().build();
        interstitial.loadAd(adRequestFull);



        // Fetching and parsing run off the UI thread. The list is filled only when onPostExecute
        // calls showData.
        new LoadingDataAsyncTask().execute();
        // 取得ListView物件
        listView = this.findViewById(R.id.list_view);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id)
            {
                Intent intent = new Intent();
                intent.setClass(Main.this, page2.class);
                // position indexes the same slots analysis filled, because showData lists
                // list[0..found-1] in order.
                intent. putExtra ( "url" ,  NextUrl [position]);

                intent. putExtra ( "number" ,  number [position]);
                intent. putExtra ( "country" ,  country [position]);
                startActivity(intent);
            }
        });

        /*************
        timer光告
        *************/
        new CountDownTimer(4000,1000){
            @Override
            public void onTick(long l) {

            }
            @Override
            public void onFinish() {
                interstitial.show();
                Log.d(ACTIVITY_TAG, "SHOW");

            }
        }.start();
    }


    /**
     * Runs on the background thread. For each entry it finds the country marker and then the
     * number marker with indexOf, and cuts the text between each marker and the delimiter that
     * follows it.
     */
    public void analysis(String analysis){
        Log.d(ACTIVITY_TAG, "HTML:"+ analysis);
        int p0,p1,p2,p3,p4;
        p0=0;
        Log.d(ACTIVITY_TAG, "HTML:");
        // Up to ten entries are parsed, one per slot of the four fixed-size arrays, and the
        // search for each starts after the previous entry's <br>. Parsing stops at the first entry
        // whose markers are missing; a failed fetch (null) gives none.
        if(analysis==null) return;
        for(int i=0;i<10;i++) {
            // p0 + 1 starts the search just past the previous entry's <br>, or at index 1 for the
            // first entry. The 11 below is the length of the marker alt="SMS - ", so only the
            // country text is kept.
            p1 = analysis.indexOf("alt=\"SMS - ", p0 + 1);
            p2 = analysis.indexOf("\" style=", p1);
            if(p1<0 || p2<0) break;
            country[i] = analysis.substring(p1 + 11, p2);

            p3 = analysis.indexOf(";\">&nbsp;&nbsp;", p2 + 1);
            p4 = analysis.indexOf("<br>", p3);
            if(p3<0 || p4<0) break;
            // The 15 skips the marker ;">&nbsp;&nbsp; so only the number text up to the next <br>
            // is kept.
            number[i] = analysis.substring(p3 + 15, p4);
            // Example: number "+1 234" and country "United States" first give web + "/1 234-United
            // States". Removing the spaces then gives web + "/1234-UnitedStates".
            NextUrl[i] =  web+"/"+number[i].replace("+","")+"-"+country[i];
            NextUrl[i] =  NextUrl[i].replace(" ","");
            Log.d(ACTIVITY_TAG, "URL:"+NextUrl[i]);
            p0 = p4;
            // The display text puts the country and the number on two lines in the list row.
            list[i] = country[i] + " Phone Number" + "\n" + number[i];
            // found is raised only after every field of slot i is set, so showData never lists a
            // half-filled slot.
            found = i + 1;
        }
    }

    /**
     * Called on the UI thread from onPostExecute. It builds a new adapter over a copy of the first
     * found strings, so a fetch that parses nothing gives an empty list.
     */
    private void showData(){
        // 取得ListView物件
        listView = this.findViewById(R.id.list_view);
        // ArrayAdapter是Android內建的資料介面卡
        // 可以將list字串陣列內的資料放入到listAdapter內
        listAdapter = new ArrayAdapter<String>(
                this,
                R.layout.simple_list_item_2,
                Arrays.copyOf(list, found));
        listView.setAdapter(listAdapter);
    }

    /**
     * Blocking GET that returns the whole response body as a string, or null when the call throws
     * IOException. A new OkHttpClient is made per call, and it must run off the main thread, as
     * both activities do through their AsyncTask.
     */
    public static String OkHttp(String input) {
        OkHttpClient client = new OkHttpClient();
        String run = "";
        Request request = new Request.Builder()
                .url(input)
                .build();
        try {

            Response response = client.newCall(request).execute();
            run += response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return run;
    }

    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
            Log.d(ACTIVITY_TAG, "SHOW");
        }
    }
    /**
     * doInBackground works on a worker thread and onPostExecute on the UI thread, so showData
     * reads the fields only after analysis has written them.
     */
    class LoadingDataAsyncTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            analysis(OkHttp(web));
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            showData();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
