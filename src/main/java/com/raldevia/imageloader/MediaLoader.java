/*
 * Loads images into ImageViews and downloads media items, drawing on a memory cache, a file cache
 * and authenticated HTTP requests. For an image, the caller builds a server URL from the
 * web-service address, app GUID, image name and a bucketed size, records that URL against the
 * view, and runs a DownloadImage task on the shared image executor. The task tries memory, then a
 * local file, then the network, and paints the view only if the view still maps to the URL it
 * loaded. Media items go through downloadMediaItem, which picks a URL by media type and runs
 * DownloadMedia on the media executor to stream the item into the file cache. Both task types
 * register a cancelling broadcast receiver when they are constructed; on HTTP 401 they start a
 * token request and queue a copy of themselves.
 */
package com.raldevia.imageloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.raldevia.codebase.GlobalValues;
import com.raldevia.codebase.MainActivity;
import com.raldevia.databasemodel.ImageModel;
import com.raldevia.databasemodel.MediaModel;
import com.raldevia.enums.MediaType;
import com.raldevia.helpers.ParallaxScrollView;
import com.raldevia.helpers.RequestToken;
import com.raldevia.utilities.EncryptionUtils;
import com.raldevia.utilities.Utils;
import com.jaldatro.NewsApp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

public class MediaLoader {

    /**
     * Keyed by the same URL string that DownloadImage computes as downloadURL; it is filled in
     * onPostExecute and read back through checkMemoryCacheForImage.
     */
    private MemoryCache			memoryCache			= new MemoryCache();
    private ArrayList<String>	currentlyDownloadingMediaURLs	= new ArrayList<String>();
    private FileCache			fileCache;
    /**
     * Maps each view to the URL most recently requested for it, so a task that finishes after its
     * view was recycled can tell and skip painting. Weak keys let dropped views be collected, and
     * the synchronized wrapper is needed because WeakHashMap is not thread-safe on its own.
     */
    private Map<ImageView, String>	imageViewModels			= Collections
            .synchronizedMap(new WeakHashMap<ImageView, String>());
    final int stub_id = R.drawable.placeholderimage;
    private Context				context;


    /**
     * The context is used for resources, broadcast receivers and toasts, and it builds the file
     * cache, so it must outlive every task this loader starts.
     */
    public MediaLoader(Context ctx) {
        context = ctx;
        fileCache = new FileCache(context);
    }


    /**
     * Returns null when the file cache has no preview file for the item; otherwise it returns
     * whatever the Base64 decode yields.
     */
    @SuppressWarnings("resource")
    public Bitmap displayMediaPreview(MediaModel mediaModel) {
        File previewFile = fileCache.getMediaPreviewFile(mediaModel);
        FileInputStream fIn;
        try {
            fIn = new FileInputStream(previewFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        // The preview file holds the image as a Base64 string
        String previewStr = Utils.inputStreamToString(fIn);
        return Utils.decodeBase64Image(previewStr);
    }


    /**
     * Only imageResizeBaseURL and name are copied from the row, so displayImage and the task can
     * rely on those fields alone. When no row matches, the no-image placeholder is set directly
     * and nothing is downloaded. The cursor is closed on both paths.
     */
    public void displayImageWithId(long imageId, ImageView imageView, int size, ParallaxScrollView pScrollView) {
        SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
        Cursor allRows = db.rawQuery("SELECT * FROM Image WHERE rowid = " + imageId, null);
        if (allRows.moveToFirst()) {
            ImageModel imageModel = new ImageModel();
            imageModel.imageResizeBaseURL = allRows.getString(allRows.getColumnIndex("imageResizeBaseURL"));
            imageModel.name = allRows.getString(allRows.getColumnIndex("name"));
            displayImage(imageModel, imageView, size, pScrollView);
        } else {
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.placeholder_no_image));
        }
        allRows.close();
    }


    /**
     * The URL is recorded before any other work, so a task still running for an earlier URL on
     * this recycled view sees a mismatch and does not overwrite the view. A URL containing
     * "nologo" shows the app icon without any download.
     */
    public void displayImageFromURL(String imageURL, ImageView imageView, int position) {
        imageViewModels.put(imageView, imageURL);


        if (imageURL.contains("nologo")) {
            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.app_icon));
        } else {
            // The placeholder shows until the task's onPostExecute sets the bitmap or the no-image
            // drawable.
            imageView.setImageResource(R.drawable.placeholderimage);

            ImageToLoad imageToLoad = new ImageToLoad(imageURL, imageView, position, true);

            DownloadImage downloadImage = new DownloadImage(imageToLoad);
            downloadImage.executeOnExecutor(GlobalValues.imageExecutorService);
        }
    }


    public void deleteImageWithName(String name) {
        fileCache.deleteImageWithName(name);
    }


    /**
     * The key must be built exactly as DownloadImage builds downloadURL, either the explicit URL
     * or the API URL from name and size, or the cache would never hit. It returns null on a miss.
     */
    private Bitmap checkMemoryCacheForImage(ImageToLoad itl) {
        Bitmap bm = null;
        String downloadString;
        if (itl.downloadURL != null) downloadString = itl.downloadURL;
        else {
            String wsAddress = GlobalValues.getContext().getResources().getString(R.string.wsaddress);
            String newImageAPIURL = wsAddress + "/api/v1.1/image/";
            downloadString = newImageAPIURL + GlobalValues.appGuid + File.separator + itl.imageModel.name + "?size=" + itl.size;
        }
        bm = memoryCache.get(downloadString);
        if (bm == null) {
            return null;
        } else {
            return bm;
        }

    }


    /**
     * The view size is rounded up to the next hundred and then snapped to a server bucket. For
     * example, 250 becomes 300 and then 480, 1150 becomes 1200 and then 1024, and 0 or a negative
     * value becomes 0 and then 200. Because of the rounding, the 220 limit is reached only by
     * sizes up to 200.
     */
    private void displayImage(ImageModel imageModel, ImageView imageView, int sizeFromView, ParallaxScrollView pScrollView) {
        String wsAddress = GlobalValues.getContext().getResources().getString(R.string.wsaddress);
        String newImageAPIURL = wsAddress + "/api/v1.1/image/";
        int size = sizeFromView;
        size = (size + 99) / 100 * 100;
        size = resizeImageForDownload(size);

        String downloadString = newImageAPIURL + GlobalValues.appGuid + File.separator + imageModel.name + "?size=" + size;
        // The entry is written before the task exists, so imageViewReused compares the task's URL
        // against this one.
        imageViewModels.put(imageView, downloadString);

        imageView.setImageResource(R.drawable.placeholderimage);

        // The bucketed size is passed on so the URL the task rebuilds matches downloadString.
        ImageToLoad imageToLoad = new ImageToLoad(imageModel, imageView, size, pScrollView);

        DownloadImage downloadImage = new DownloadImage(imageToLoad);
        // The cast requires the shared image executor to be a ThreadPoolExecutor; any other
        // executor type would throw here.
        BlockingQueue<Runnable> q = ((ThreadPoolExecutor) GlobalValues.imageExecutorService).getQueue();

        if (q.contains(downloadImage)) {
            Log.i("MEDIALOADER", "DownloadImage task already exists");
        } else {
            downloadImage.executeOnExecutor(GlobalValues.imageExecutorService);
        }
    }


    /**
     * Snaps a size to one of five server widths. For example, 300 becomes 480, 900 becomes 1024,
     * and anything above 1200 becomes 2400.
     */
    private int resizeImageForDownload(int size) {
        int sizeToUse = size;
        if (sizeToUse <= 220) {
            sizeToUse = 200;
        } else if (sizeToUse <= 512) {
            sizeToUse = 480;
        } else if (sizeToUse <= 840) {
            sizeToUse = 800;
        } else if (sizeToUse <= 1200) {
            sizeToUse = 1024;
        } else {
            sizeToUse = 2400;
        }

        return sizeToUse;
    }


    /**
     * Rebuilds the task's URL the same way DownloadImage does. It returns true when the view has
     * no recorded URL or a different one. For example, a view first asked for name A at size 480
     * and then for name B now maps to B's URL, so the task for A reports it as reused.
     */
    boolean imageViewReused(ImageToLoad imageToLoad) {
        String correctURL = imageViewModels.get(imageToLoad.imageView);
        String firstURL;
        if (imageToLoad.downloadURL != null) {
            firstURL = imageToLoad.downloadURL;
        } else {
            String wsAddress = GlobalValues.getContext().getResources().getString(R.string.wsaddress);
            String newImageAPIURL = wsAddress + "/api/v1.1/image/";
            firstURL = newImageAPIURL + GlobalValues.appGuid + File.separator + imageToLoad.imageModel.name + "?size=" + imageToLoad.size;
        }
        return (correctURL == null || !correctURL.equals(firstURL));
    }


    /**
     * Empties both cache layers; later loads must go back to the network.
     */
    public void clearCache() {
        memoryCache.clear();
        fileCache.clear();
    }


    public File checkMediaExistsLocally(MediaModel mediaModel) {
        return fileCache.checkForLocalFile(mediaModel);
    }


    public void deleteMediaItem(MediaModel mediaModel) {
        fileCache.deleteMediaItem(mediaModel);
    }


    /**
     * For VIDEO, the zip URL's host is chosen by which marker the configured web-service address
     * contains, with a final fallback host. PDF uses the model's baseURL, and other types leave an
     * empty string, which the checks below treat as nothing to fetch. MediaType.valueOf throws
     * when the type string names no constant.
     */
    public void downloadMediaItem(MediaModel mediaModel, Activity act) {
        String downloadString = "";
        switch (MediaType.valueOf(mediaModel.type)) {
            case VIDEO:
                if (context.getResources().getString(R.string.wsaddress).contains("devserver")) {
                    downloadString = "https://devserver.media-host.example/assets/videos/" + mediaModel.name + ".zip";
                } else if (context.getResources().getString(R.string.wsaddress).contains("api-eu")) {
                    downloadString = "https://assets-eu.media-host.example/videos/" + mediaModel.name + ".zip";
                } else if (context.getResources().getString(R.string.wsaddress).contains("qa-api")) {
                    downloadString = "https://qa-assets.media-host.example/videos/" + mediaModel.name + ".zip";
                } else {
                    downloadString = "https://assets.enterprise.media-host.example/videos/" + mediaModel.name + ".zip";
                }
                break;
            case PDF:
                downloadString = mediaModel.baseURL;
                break;
            default:
                break;
        }
        // The offline check comes first, so offline callers always see the dialog, even for a type
        // that has no URL.
        if (!Utils.checkNetworkConnection(context)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
            // set dialog message
            alertDialogBuilder.setMessage(act.getResources().getString(R.string.media_not_saved_offline));
            // The dialog is built on the calling thread but shown through runOnUiThread.
            alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // create alert dialog
            final AlertDialog alert = alertDialogBuilder.create();

            // show it
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alert.show();
                }
            });
        } else if (currentlyDownloadingMediaURLs.contains(downloadString) || "".equals(downloadString)) {
            // do nothing;
        } else {
            // The DownloadMedia constructor adds the URL to currentlyDownloadingMediaURLs at once,
            // so a repeat call made before the task runs is already skipped.
            Toast.makeText(context, "Downloading Media Item...", Toast.LENGTH_SHORT).show();
            DownloadMedia downloadMedia = new DownloadMedia(mediaModel, downloadString, act);
            downloadMedia.executeOnExecutor(GlobalValues.mediaExecutorService);
        }
    }


    /**
     * Returns null when decryption throws IOException; callers must check for null.
     */
    public File decryptMediaItem(MediaModel mediaModel) {

        File finalFile = null;
        try {
            finalFile = fileCache.fullyDecryptMedia(mediaModel);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return finalFile;
    }


    /**
     * The cursor only shows whether any Comments row has this AppID; each delete call removes
     * every row with that AppID.
     */
    public void deleteAllAppData(String appGUID) {
        fileCache.deleteAllAppData(appGUID);
        SQLiteDatabase db = GlobalValues.getDatabaseHelper().getSQLDatabase();
        Cursor allRows = db.rawQuery("SELECT * FROM Comments WHERE AppID = ?", new String[] { String.valueOf(appGUID) });
        if (allRows.moveToFirst()) {
            do {
                db.delete("Comments", "AppID = ?", new String[] { appGUID });
            } while (allRows.moveToNext());
        }
        allRows.close();
    }

    /**
     * Fetches one image for one view. It works out its URL at construction and listens for a
     * "stop_image_async" broadcast that cancels it. isImageFromCache records whether the result
     * came from memory, a local file or the offline icon, which onPostExecute's layout listener
     * uses to decide how to scroll.
     */
    private class DownloadImage extends AsyncTask<Void, Void, Bitmap> {

        private String downloadURL;

        /**
         * Set only when the URL was built from the image model. It decides whether the fetched
         * image is written to the file cache.
         */
        private boolean isBase64 = false;
        private boolean isImageFromCache = false;
        private ImageToLoad imageToLoad;

        public DownloadImage(ImageToLoad itl) {
            imageToLoad = itl;

            // An explicit URL is used as given; otherwise the versioned image API URL is built
            // from name and size, matching checkMemoryCacheForImage and imageViewReused.
            if (imageToLoad.downloadURL != null) downloadURL = imageToLoad.downloadURL;
            else {
                String wsAddress = GlobalValues.getContext().getResources().getString(R.string.wsaddress);
                String newImageAPIURL = wsAddress + "/api/v1.1/image/";
                downloadURL = newImageAPIURL + GlobalValues.appGuid + File.separator + imageToLoad.imageModel.name + "?size="
                        + imageToLoad.size;
                isBase64 = true;
            }

            // The receiver is registered per task and unregistered in onPostExecute or onCancelled.
            context.registerReceiver(receiver, new IntentFilter("stop_image_async"));
        }

        /**
         * Field initializers run before the constructor body, so this receiver already exists when
         * the constructor registers it. Because each live task registers its own receiver, one
         * broadcast cancels all of them.
         */
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("DownloadImage", "Moved activity. Ended download");
                // Inside the anonymous receiver, "this" means the receiver, so the helper is
                // needed to reach the task.
                getThisTask().cancel(true);
            }
        };


        @Override
        protected Bitmap doInBackground(Void... params) {

            // check whether we should allow for app library bits to be cached
            // to memory or not.
            if (GlobalValues.appGuid == null) {
                // With no app GUID, the list position serves as the image name.
                imageToLoad.imageName = Integer.toString(imageToLoad.position);
            }

            InputStream is = null;
            Bitmap bitmap = null;

            // Check the memory cache
            bitmap = checkMemoryCacheForImage(imageToLoad);
            // A cached bitmap is used only when online and when it is not the no-internet icon.
            // onPostExecute caches the offline icon under the real URL, so this check makes such
            // an entry be refetched once the network is back.
            if (bitmap != null) {
                // Decoded fresh for each call so sameAs can compare pixels.
                Bitmap noInternetIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_internet_icon);

                if (Utils.checkNetworkConnection(context) && !bitmap.sameAs(noInternetIcon)) {

                    isImageFromCache = true;

                    return bitmap;
                }
            }

            // Images flagged as app library skip the local-file lookup.
            if (!imageToLoad.appLibrary) {
                // Check whether there is a local file copy
                try {
                    Bitmap localFileBitmap = fileCache.localFileForImage(imageToLoad);

                    if (localFileBitmap != null) {
                        isImageFromCache = true;
                        bitmap = localFileBitmap;
                        return bitmap;
                    } else if (!Utils.checkNetworkConnection(context)) {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_internet_icon);
                        isImageFromCache = true;
                        return bitmap;
                    }

                } catch (Exception e) {
                    // Any failure in the local lookup falls through to the network attempt.
                    e.printStackTrace();
                }
            }

            // If the image is not in the cache or there is no local copy, then
            // load from URL
            try {
                // Without an app GUID, the image is fetched without authorization and saved by
                // list position.
                if (GlobalValues.appGuid == null) {
                    InputStream libraryStream = (InputStream) new URL(downloadURL).getContent();
                    bitmap = BitmapFactory.decodeStream(libraryStream);
                    fileCache.saveAppLibraryImage(bitmap, imageToLoad.position);
                } else {

                    // The stored bearer token is sent as is; a missing token sends "bearer "
                    // followed by nothing, and the server's 401 answer starts the refresh below.
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());
                    String storedTokenResponse = settings.getString("token", "");

                    HttpClient client = new DefaultHttpClient();
                    HttpGet verificationGet = new HttpGet(downloadURL);

                    Header[] authHeader = { new BasicHeader("Authorization", "bearer " + storedTokenResponse) };
                    verificationGet.setHeaders(authHeader);

                    HttpResponse responseGet = client.execute(verificationGet);
                    int mainStatusCode = responseGet.getStatusLine().getStatusCode();

                    // On 401 a new token request starts only if none is already in flight. Either
                    // way, while a token is stored, a fresh DownloadImage for the same image is
                    // queued and this task is cancelled.
                    if (mainStatusCode == 401) {
                        if (!GlobalValues.requestingToken) {
                            String urlFromDefaults = GlobalValues.getContext().getResources().getString(R.string.wsaddress);

                            String url = urlFromDefaults + "/token";

                            String name = settings.getString("username", "");
                            String pass = settings.getString("password", "");
                            // Stored credentials are decrypted and trimmed before they go to the
                            // token request.
                            String userName = EncryptionUtils.decryptChooserString(name).trim();
                            String password = EncryptionUtils.decryptChooserString(pass).trim();

                            RequestToken requestToken = new RequestToken(url, userName, password, null, null, MainActivity.getActivity(),
                                    GlobalValues.urlFromPush);
                            requestToken.execute();

                            DownloadImage downloadImage = new DownloadImage(imageToLoad);
                            downloadImage.executeOnExecutor(GlobalValues.imageExecutorService);

                            // A cancelled AsyncTask runs onCancelled in place of onPostExecute, so
                            // this null result is never cached or painted, and the receiver is
                            // still unregistered. If a token request is already running and no
                            // token is stored, neither branch cancels, so the null reaches
                            // onPostExecute and the view shows the no-image placeholder.
                            this.cancel(true);
                        } else if (!"".equals(settings.getString("token", ""))) {
                            // Retried until the new token is stored. A refused token request
                            // removes the token, which ends the retries.
                            DownloadImage downloadImage = new DownloadImage(imageToLoad);
                            downloadImage.executeOnExecutor(GlobalValues.imageExecutorService);

                            this.cancel(true);
                        }
                        // The 401 body is no image
                        return null;
                    }

                    HttpEntity resEntityGet = responseGet.getEntity();

                    // Get content from URL connection
                    is = resEntityGet.getContent();

                    // decodeStream returns null when the body is not a decodable image.
                    bitmap = BitmapFactory.decodeStream(is);

                    // The encrypted bytes are turned into a String so the file cache stores text;
                    // this happens only for API URLs.
                    byte[] encryptedBMByte = EncryptionUtils.encryptBitmap(bitmap);
                    String tmp = new String(encryptedBMByte, "UTF-8");

                    if (isBase64) {
                        fileCache.saveBase64Image(tmp, imageToLoad);
                    }
                }
                return bitmap;
            } catch (Exception ex) {
                Log.e("MediaLoader", "Error: " + ex.toString());
                ex.printStackTrace();
                // Any failure yields null, which onPostExecute shows as the no-image placeholder.
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            try {
                // The result is cached before the reuse check, so a task whose view was recycled
                // still fills the cache for a later request of the same URL.
                memoryCache.put(downloadURL, bitmap);
                context.unregisterReceiver(receiver);

                // A view that now maps to a different URL is left as it is.
                if (imageViewReused(imageToLoad))
                    return;

                if (bitmap != null) {
                    imageToLoad.imageView.setBackgroundColor(Color.TRANSPARENT);

                    // When the image comes from the network, the scroll position shifts by the
                    // change in view height, so content stays in place. For example, a height
                    // going from 300 to 500 moves scrollY down by 200. For a cached image, the
                    // view scrolls to the top.
                    if (imageToLoad.pScrollView != null) {
                        imageToLoad.imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                    int oldRight, int oldBottom) {
                                if (!isImageFromCache) {
                                    int heightWas = oldBottom - oldTop;
                                    int heightIs = bottom - top;
                                    Log.i("PAGE", "heightWas = " + heightWas + "and heightIs =" + heightIs);

                                    if (heightIs > heightWas) {
                                        imageToLoad.pScrollView.scrollTo(imageToLoad.pScrollView.getScrollX(),
                                                imageToLoad.pScrollView.getScrollY() + (heightIs - heightWas));
                                    } else if (heightIs < heightWas) {
                                        imageToLoad.pScrollView.scrollTo(imageToLoad.pScrollView.getScrollX(),
                                                imageToLoad.pScrollView.getScrollY() - (heightWas - heightIs));
                                    }
                                } else {
                                    imageToLoad.pScrollView.scrollTo(0, 0);
                                }
                            }
                        });
                    }
                    imageToLoad.imageView.setImageBitmap(bitmap);

                    Bitmap noInternetIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_internet_icon);

                    // The offline icon is fitted whole, while real images fill the view by
                    // cropping.
                    if (!Utils.checkNetworkConnection(context) && bitmap.sameAs(noInternetIcon)) {
                        imageToLoad.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else {
                        imageToLoad.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                } else {
                    // Provide visual indication to user that there was
                    // an error loading this image
                    imageToLoad.imageView.setImageResource(R.drawable.placeholder_no_image);
                }
            } catch (Exception e) {
                // Failures here are only logged, so the view keeps whatever it showed before.
                Log.i("DownloadImage", "Async error: " + e.toString());
            }
        }

        @Override
        protected void onCancelled() {
            // Runs in place of onPostExecute after cancel, so the receiver is released on the
            // cancel path too.
            context.unregisterReceiver(receiver);
        }

        private DownloadImage getThisTask() {
            return this;
        }
    }

    /**
     * Downloads one media item into the file cache. Its URL is listed in
     * currentlyDownloadingMediaURLs from construction until onPostExecute or onCancelled, which is
     * what downloadMediaItem checks to avoid starting the same download twice. A
     * "stop_media_async" broadcast closes the stream and cancels.
     */
    private class DownloadMedia extends AsyncTask<Void, Void, Boolean> {

        private String downloadURL;
        private MediaModel mediaModel;
        /**
         * A field rather than a local so the receiver can close it from the main thread while
         * doInBackground is reading it.
         */
        private InputStream inputStream;
        private Activity act;

        public DownloadMedia(MediaModel mediaMdl, String dlURL, Activity activity) {
            mediaModel = mediaMdl;
            downloadURL = dlURL;
            act = activity;
            // Added synchronously so the duplicate check in downloadMediaItem sees it before the
            // task runs.
            currentlyDownloadingMediaURLs.add(downloadURL);

            context.registerReceiver(receiver, new IntentFilter("stop_media_async"));
        }

        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // The stream is closed before cancelling, so a read already in progress does
                    // not carry on until the download finishes.
                    if (inputStream != null) inputStream.close();
                    getThisTask().cancel(true);
                    Log.i("DownloadMedia", "Left app. Ended download");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };


        /**
         * Sends an authenticated GET and streams the body into fileCache.saveMediaItem, returning
         * its result. The retry path and every caught Throwable return false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean closeConn = false;
            HttpURLConnection connection = null;
            inputStream = null;
            HttpURLConnection connectionForDecryption = null;
            boolean closeConn2 = false;
            boolean closeStream2 = false;
            InputStream is2 = null;
            try {
                HttpClient client = new DefaultHttpClient();

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalValues.getContext());
                String storedTokenResponse = settings.getString("token", "");

                HttpGet verificationGet = new HttpGet(downloadURL);

                Header[] authHeader = { new BasicHeader("Authorization", "bearer " + storedTokenResponse) };

                verificationGet.setHeaders(authHeader);

                HttpResponse responseGet = client.execute(verificationGet);
                int mainStatusCode = responseGet.getStatusLine().getStatusCode();

                // Unlike DownloadImage, this starts a token request on every 401 without checking
                // GlobalValues.requestingToken.
                if (mainStatusCode == 401) {
                    String urlFromDefaults = GlobalValues.getContext().getResources().getString(R.string.wsaddress);

                    String url = urlFromDefaults + "/token";

                    String name = settings.getString("username", "");
                    String pass = settings.getString("password", "");
                    String userName = EncryptionUtils.decryptChooserString(name).trim();
                    String password = EncryptionUtils.decryptChooserString(pass).trim();

                    RequestToken requestToken = new RequestToken(url, userName, password, null, null, MainActivity.getActivity(),
                            GlobalValues.urlFromPush);
                    requestToken.execute();

                    // After a 401 a token request and, while a token is stored, a new
                    // DownloadMedia for the same URL are started, and this task is cancelled.
                    if (!"".equals(settings.getString("token", ""))) {
                        // The retry's constructor adds the URL again before this task's
                        // onCancelled removes it. ArrayList.remove drops one occurrence, so the
                        // count goes from 1 to 2 and back to 1, and the retry stays marked as in
                        // progress.
                        DownloadMedia downloadMedia = new DownloadMedia(mediaModel, downloadURL, act);
                        downloadMedia.executeOnExecutor(GlobalValues.mediaExecutorService);
                    }

                    this.cancel(true);
                    return false;
                }

                HttpEntity resEntityGet = responseGet.getEntity();

                // Assign input stream to class variable for closing in onReceive
                // method (in case user leaves app)
                inputStream = resEntityGet.getContent();

                // HttpEntity reports a negative length when the server does not send one, so
                // saveMediaItem must handle an unknown total.
                final long totalSize = resEntityGet.getContentLength();

                return fileCache.saveMediaItem(inputStream, mediaModel, act, totalSize);
            } catch (Throwable t) {
                t.printStackTrace();

                // Any Throwable, including a stream closed by the receiver, ends as false.
                return false;
            } finally {
                // Close the input stream if it exists
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e("MediaLoader", "Error Closing InputStream - " + e.toString());
                        e.printStackTrace();
                    }
                }
                // Close connection
                if (closeConn) connection.disconnect();

                // Close the input stream
                if (closeStream2) {
                    try {
                        is2.close();
                    } catch (IOException e) {
                        Log.e("MediaLoader", "Error Closing InputStream - " + e.toString());
                        e.printStackTrace();
                    }
                }
                // Close connection
                if (closeConn2) connectionForDecryption.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Any false result shows this same toast.
            currentlyDownloadingMediaURLs.remove(downloadURL);

            if (!result) {
                Toast.makeText(context, "Unable To Save Media Item - Low Device Memory", Toast.LENGTH_LONG).show();
            }

            context.unregisterReceiver(receiver);
        }

        @Override
        protected void onCancelled() {
            // Removes one occurrence of the URL, so a retry queued after a 401 keeps its own
            // entry.
            currentlyDownloadingMediaURLs.remove(downloadURL);
            context.unregisterReceiver(receiver);
        }

        /**
         * Gives the anonymous receiver a reference to this task.
         */
        private DownloadMedia getThisTask() {
            return this;
        }
    }
}
