/*
 * Shows up to nine received messages for the number chosen in Main, read from the page at the url
 * extra. onCreate sets the title from the country and number extras and starts
 * LoadingDataAsyncTask, and each swipe-to-refresh starts another. Every task fetches the page with
 * Main.OkHttp in the background, and analysis parses the From, Message and Added cells into
 * parallel arrays and list. showData then attaches a fresh MyAdapter on the UI thread, which
 * renders each list entry as HTML. count separates the first load from refreshes, so only
 * refreshes show the finished toast and stop the spinner.
 */
package syreto.newsmsreceive;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class page2 extends AppCompatActivity {
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    /**
     * Number and page address come from Main's intent extras, and url is fetched on every load.
     */
    public String Num="";
    public String url="";
    /**
     * Number of loads completed so far. Zero means the first load from onCreate is the one
     * finishing.
     */
    public int count=0;
    public String [] list = new String[10];
    public String [] from = new String[10];
    public String [] msg = new String[10];
    public String [] time = new String[10];
    // Rows of list that the last analysis filled.
    public int found=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page2);

        AdView mAdView4 = findViewById(R.id.adView4);
        AdRequest adRequest4 = new AdRequest.Builder().build();
        mAdView4.loadAd(adRequest4);
        Intent intent = getIntent (); // 取得Intent

        Num = intent.getStringExtra("number");
        url = intent.getStringExtra("url");
        // Concatenating with "" turns a missing extra into the text "null" instead of a null
        // reference.
        String country=""+intent.getStringExtra("country");
        setTitle(country+Num);
        mSwipeRefreshLayout = findViewById(R.id.refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Toast.makeText(getApplicationContext(), "Refresh..........", Toast.LENGTH_SHORT)
                        .show();
                // Each pull starts a new task, and the spinner stays until that task's showData
                // turns it off.
                new LoadingDataAsyncTask().execute();
            }
        });
        new LoadingDataAsyncTask().execute();
    }

    public void analysis(String analysis){
        int p0=0;
        int p1,p2,p3,p4,p5;
        // A failed fetch (null) keeps the rows found before; parsing stops at the first row whose
        // markers are missing.
        if(analysis==null) return;
        // found is reset only after a fetch succeeds, so a page with no messages lists nothing.
        found=0;
        for(int i=0;i<10;i++) {
            // Each search starts after the previous row's last </td>. The 26 is the length of the
            // From marker, and 22 and 20 below are the lengths of the Message and Added markers,
            // so each substring keeps only the cell text.
            p1 = analysis.indexOf("<td data-label=\"From   :\">", p0 + 1);
            p2 = analysis.indexOf("</td>", p1);
            if(p1<0 || p2<0) break;
            from[i] = analysis.substring(p1 + 26, p2);

            p3 = analysis.indexOf("data-label=\"Message:\">", p2 + 1);
            p4 = analysis.indexOf("</td>", p3);
            if(p3<0 || p4<0) break;
            msg[i] = analysis.substring(p3 + 22, p4);


            p5 = analysis.indexOf("data-label=\"Added:\">", p4 + 1);
            // p4 is reused for the end of the Added cell, which becomes the starting point for the
            // next row.
            p4 = analysis.indexOf("</td>", p5);
            if(p5<0 || p4<0) break;
            time[i] = analysis.substring(p5 + 20, p4);
            p0 = p4;
            // the first row is skipped; rows 1..9 fill list[0..8]
            if(i!=0)
            {
                // The <BR> tags become line breaks through Html.fromHtml in getView. Example: row
                // i=3 goes to list[2] and sets found to 3.
                list[i-1]="From: "+from[i] +"<BR>"+msg[i]+"<BR><BR>"+time[i];
                found=i;

            }
        }
    }
    /**
     * Runs on the UI thread after each load. A new MyAdapter is built each time, so its row count
     * matches the latest found.
     */
    public void showData(){
        mListView=findViewById(R.id.list_view);
        mListView.setAdapter(new MyAdapter());
        if(count!=0) {
            Toast.makeText(getApplicationContext(), "Refresh Finish!", Toast.LENGTH_SHORT).show();
            mSwipeRefreshLayout.setRefreshing(false);
        }
        count++;
    }

    private class MyAdapter extends BaseAdapter{
        // Taken when the adapter is made, so a later load in the background can't change the
        // count under the list: at most the nine rows list[0..8] filled by analysis.
        private final int rows=found;
        @Override
        public int getCount() {
            return rows;
        }

        @Override
        public Object getItem(int position) {
            // Rows are read from list by position only, so getItem and getItemId return no data.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            View v = convertView;
            // A row is inflated only when there is no recycled view. Recycled rows reuse the
            // TextView cached in their Holder tag.
            if(v == null){
                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                v = inflater.inflate(R.layout.simple_list_item_1, null);
                holder = new Holder();
                holder.text = v.findViewById(R.id.text1);
                v.setTag(holder);
            }else{
                holder =(Holder) v.getTag();
            }

            // fromHtml renders the <BR> tags and any markup carried in the message cell.
            holder.text.setText(Html.fromHtml(list[position]));

            return v;
        }
        class Holder{
            TextView text;
        }
    }//class MyAdapter

    /**
     * url must already be set by onCreate before the first execute, because doInBackground fetches
     * it on a worker thread.
     */
    class LoadingDataAsyncTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            analysis(Main.OkHttp(url));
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
