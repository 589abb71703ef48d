/*
 * Shows the entries of one RSS or Atom feed in a ListView. onCreateView first checks the network:
 * when offline it shows a dialog with an OK button and loads nothing. Otherwise setupView locks
 * portrait, sets the title, reads the feed address for the section through getData and starts
 * GetRSSAsyncTask. The task shows a progress dialog, then fetches and parses the feed off the main
 * thread. It fills the fragment's rssItemList and, back on the main thread, attaches an
 * RSSPagerAdapter and closes the dialog.
 */
package com.raldevia.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndContent;
import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndEntry;
import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndFeed;
import com.google.code.rome.android.repackaged.com.sun.syndication.fetcher.FeedFetcher;
import com.google.code.rome.android.repackaged.com.sun.syndication.fetcher.FetcherException;
import com.google.code.rome.android.repackaged.com.sun.syndication.fetcher.impl.HttpURLFeedFetcher;
import com.google.code.rome.android.repackaged.com.sun.syndication.io.FeedException;
import com.raldevia.adapters.RSSPagerAdapter;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.RSSItemModel;
import com.raldevia.utilities.EncryptionUtils;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class RssFragment extends SherlockFragment
{
    private View fragmentView;
    private String rssFeedURL;
    private int pagerColumn;
    /**
     * Created empty in setupView and filled from the background task, so it should be read only
     * after onPostExecute.
     */
    public ArrayList<RSSItemModel> rssItemList;
    private SherlockFragmentActivity fragmentActivity;
    private SyndFeed feed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        fragmentView = inflater.inflate(R.layout.rss_fragment, container, false);
        fragmentActivity = (SherlockFragmentActivity) getActivity();

        if (Utils.checkNetworkConnection(fragmentActivity) == false)
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragmentActivity);
            alertDialogBuilder.setMessage(getResources().getString(R.string.rss_offline));
            alertDialogBuilder.setNegativeButton ("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss ();
                }
            });

            AlertDialog alert = alertDialogBuilder.create ();
            alert.show ();
        }
        else
        {
            setupView();
        }

        return fragmentView;
    }

    @Override
    public void onPause()
    {
        super.onPause ();
    }

    private void setupView()
    {
        // The orientation lock is set on the hosting activity, so it applies to the whole screen,
        // not only this fragment.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((MainActivity) getActivity()).setActionBarTitle(getArguments().getString("title"));
        rssItemList = new ArrayList<RSSItemModel>();
        ListView rssList = (ListView) fragmentView.findViewById(R.id.rssList);

        if(rssItemList.size() == 0)
        {
            boolean is_data_retrived = getData();

            if(is_data_retrived)
            {
                // The task starts only when a feed address was found; otherwise the list is left
                // without an adapter.
                GetRSSAsyncTask asynctask = new GetRSSAsyncTask(rssFeedURL, rssList, pagerColumn);
                asynctask.execute();
            }
        }
        else
        {
            rssList.setAdapter(new RSSPagerAdapter(fragmentActivity, rssItemList));
        }
    }

    /**
     * Returns true only when the first RSS row for the section has a non-null rssFeedURL; no row,
     * a null column or any exception gives false.
     */
    private boolean getData()
    {
        try
        {
            boolean is_rssData_available = false;
            SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase ();
            Cursor c = db.rawQuery("SELECT rowid, * FROM RSS WHERE SectionContainerID = "
                    + getArguments().getInt("sectionId"), null);

            if (c.moveToFirst())
            {
                rssFeedURL = c.getString(c.getColumnIndex("rssFeedURL"));
            }
            c.close();

            if(rssFeedURL != null)
            {
                is_rssData_available = true;
                return is_rssData_available;
            }
            else
                return is_rssData_available;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private class GetRSSAsyncTask extends AsyncTask<Void,Void,Void>
    {
        String rssFeedURL;
        ListView rssList;
        ProgressDialog dialog;
        int pagerColumn;

        public  GetRSSAsyncTask(String rssFeedURL, ListView list, int pagerColumn)
        {
            this.rssList = list;
            this.rssFeedURL = rssFeedURL;
            this.pagerColumn = pagerColumn;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The progress dialog is built from the current activity and stays up until
            // onPostExecute dismisses it.
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Loading.....");
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                // The stored address is passed through EncryptionUtils.decryptBase64String before
                // it can be used as a URL.
                rssFeedURL = EncryptionUtils.decryptBase64String(rssFeedURL);

                if (rssFeedURL.startsWith ("http://") == false && rssFeedURL.startsWith ("https://") == false)
                {
                    rssFeedURL = "http://" + rssFeedURL;
                }

                RssAtomFeedRetriever rssAtomFeedRetriever = new RssAtomFeedRetriever ();
                feed = rssAtomFeedRetriever.getMostRecentNews (rssFeedURL);

                Log.i("DELETE", "feed = " + feed.toString());

                // Entries are appended in the order the feed lists them, and this happens on the
                // background thread before any adapter sees the list.
                for (int i=0;i<feed.getEntries().size();i++)
                {
                    RSSItemModel rssItemModel = new RSSItemModel();
                    SyndEntry entry = (SyndEntry) feed.getEntries().get(i);

                    rssItemModel.headline = entry.getTitle();

                    SyndContent descriptionContent = entry.getDescription ();
                    // An entry with no description gets a null description instead of causing an
                    // exception.
                    rssItemModel.description = descriptionContent == null ? null : descriptionContent.getValue ();

                    rssItemModel.url = entry.getLink();

                    // the image URL is taken from the last foreign markup element
                    List<Element> foreignMarkups = (List) entry.getForeignMarkup();
                    // The image address comes from the "url" attribute of the last foreign markup
                    // element. An entry with no foreign markup has no image.
                    Element foreignMarkup = foreignMarkups.isEmpty() ? null : foreignMarkups.get(foreignMarkups.size()-1);
                    // JDOM returns null for a missing attribute, so an element without "url" also
                    // leaves imageURL null.
                    String imgURL = foreignMarkup == null ? null : foreignMarkup.getAttributeValue("url");

                    rssItemModel.imageURL = imgURL;
                    rssItemList.add(rssItemModel);
                }
            }
            catch(Exception e)
            {
                // A failure while fetching or parsing is only printed; entries added before it
                // stay, and onPostExecute still runs with a partial or empty list.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            try
            {
                // Runs on the main thread, so attaching the adapter here is allowed even though
                // the list was filled in the background.
                rssList.setAdapter(new RSSPagerAdapter(fragmentActivity, rssItemList));

                // The check avoids dismissing a dialog that is no longer showing.
                if (dialog.isShowing ())
                {
                    dialog.dismiss ();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }

        /**
         * Returns null instead of throwing when the connection or its stream cannot be opened.
         */
        public InputStream getInputStream (URL url)
        {
            InputStream stream = null;
            try
            {
                stream = url.openConnection ().getInputStream ();
            }
            catch (IOException e)
            {
            }

            return stream;
        }

        public class RssAtomFeedRetriever
        {
            /**
             * Checked fetch and parse exceptions are wrapped in a RuntimeException, so the
             * caller's catch of Exception handles them.
             */
            public SyndFeed getMostRecentNews(String feedUrl)
            {
                try
                {
                    return retrieveFeed (feedUrl);
                }
                catch (Exception e)
                {
                    throw new RuntimeException (e);
                }
            }

            private SyndFeed retrieveFeed (String feedUrl) throws IOException, FeedException, FetcherException
            {
                // A new fetcher is created for each call, and no feed cache is given to it.
                FeedFetcher feedFetcher = new HttpURLFeedFetcher ();
                return feedFetcher.retrieveFeed (new URL (feedUrl));
            }
        }
    }
}
