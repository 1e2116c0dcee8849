/*
 * Downloads one image over HTTP or HTTPS on a loader background thread and returns the decoded
 * Bitmap through the loader's delivery path. Every start forces a new load, every stop cancels it,
 * and loadInBackground only calls loadBitmap. HTTPS requests carry a Basic Authorization header
 * and an optional POST body, and they are made twice. The first response is read only for the
 * image bounds, which set a power-of-two sample size against the screen width captured in the
 * constructor. The second response is buffered and decoded with that sample size. Plain HTTP
 * responses are decoded directly from a single POST.
 */
package jp.gartador.deucehair.network.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import androidx.loader.content.AsyncTaskLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import jp.gartador.deucehair.data.MaintenanceData;

public class BitmapLoader extends AsyncTaskLoader<Bitmap> {

    private final String loaderTag = "PalletImageLoader";
    public boolean isLoading = false;
    /**
     * Filled once in the constructor from the default display. Only screenWidth feeds the
     * sample-size calculation.
     */
    private int screenWidth, screenHeight;
    private int sampleSize = 0;
    private int retryCount = 0;
    private boolean cancelled = false;
    private String url;
    private String postData;
    private String username, password;
    /**
     * When true, the bounds-based sample-size step is skipped, so the image decodes at full
     * resolution.
     */
    public boolean downsample = false;
    /** True when the server answered with its maintenance XML instead of an image. */
    public boolean isMaintenance = false;

    public BitmapLoader(Context context, String url, String postData, String username, String password, boolean downsampled){
        super(context);
        this.downsample = downsampled;
        this.url = url;
        this.postData = postData;
        this.username = username;
        this.password = password;

        //画面サイズを取得
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        // Below API 13 the older getWidth/getHeight calls are used. Newer levels fill a Point
        // through getSize. Both give the display size in pixels.
        if(Build.VERSION.SDK_INT < 13) {
            screenWidth = disp.getWidth();
            screenHeight = disp.getHeight();
        } else {
            Point size = new Point();
            disp.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }
    }


    @Override
    public void onStartLoading(){
        // A cached result is never reused: each start launches a new download.
        forceLoad();
    }


    @Override
    public Bitmap loadInBackground(){
        return loadBitmap();
    }


    @Override
    public void onReset(){
        super.onReset();
    }


    @Override
    public void onStopLoading(){
        cancelLoad();
    }

    @Override
    public void deliverResult(Bitmap data){
        // Results go through deliverBitmap, so this override and any external caller of
        // deliverBitmap reach the base delivery the same way.
        deliverBitmap(data);
    }

    public void deliverBitmap(Bitmap data) {
        super.deliverResult(data);
    }

    public Bitmap loadBitmap(){

        isLoading = true;

        Bitmap bitmap = null;
        HttpsURLConnection urlConnection = null;
        HttpURLConnection plainConnection = null;

        byte[] buffer = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        StringBuilder builder = null;

        try{
            String encodedBase64Credentials = null;
            // Only URLs that do not begin with "http:" take the HTTPS branch, and the cast to
            // HttpsURLConnection depends on that.
            if((!url.startsWith("http://maps.google.com/maps/api/staticmap")) && (!url.startsWith("http:"))) {
                urlConnection = (HttpsURLConnection) new URL(url).openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setUseCaches(true);
                // The credentials are joined as "username:password", so username "a" and password
                // "b" give "a:b" before encoding. NO_WRAP keeps the encoded header value on one
                // line.
                String credentials = username + ":" + password;
                byte[] bytesToEncode = credentials.getBytes();
                encodedBase64Credentials = Base64.encodeToString(bytesToEncode, Base64.NO_WRAP);
                urlConnection.setRequestProperty("Authorization", "Basic " + encodedBase64Credentials);

                // postData is dereferenced without a null check here, so HTTPS callers must pass a
                // non-null string. An empty string means no body is written.
                if (!postData.isEmpty()) {
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(postData.getBytes());
                    os.flush();
                    os.close();
                }

            }
            else{
                plainConnection = (HttpURLConnection) new URL(url).openConnection();
            }

            if(!(plainConnection == null)) {
                plainConnection.setRequestMethod("POST");
                plainConnection.setDoOutput(true);
                plainConnection.setConnectTimeout(10000);
                plainConnection.setReadTimeout(10000);
                plainConnection.setUseCaches(true);

                // Unlike the HTTPS path, this branch accepts a null postData and then sends no
                // body.
                if (!(this.postData == null) && !this.postData.isEmpty() && !this.postData.equals("")) {
                    OutputStream os = plainConnection.getOutputStream();
                    os.write(postData.getBytes());
                    os.flush();
                    os.close();
                }



                is = plainConnection.getInputStream();
                bis = new BufferedInputStream(is);
                bis.mark(Integer.MAX_VALUE);
                // Plain HTTP images are decoded straight from the response without any sampling.
                bitmap = BitmapFactory.decodeStream(bis);
                // A reply that is no image is read again as text for the maintenance check.
                if (bitmap == null) {
                    bis.reset();
                }
                InputStreamReader isr = new InputStreamReader(bis);

                builder = new StringBuilder();
                char[] buf = new char[1024];
                int sz;

                while ((sz = isr.read(buf)) >= 0) {
                    builder.append(buf, 0, sz);
                }
                isMaintenance = bitmap == null && isMaintenanceReply(builder.toString());
            }
            else {
                try {
                    is = urlConnection.getInputStream();
                    bis = new BufferedInputStream(is);

                    // First pass only reads the image bounds to choose a sample size
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight
                    // and allocates no pixel memory.
                    options.inJustDecodeBounds = true;

                    BitmapFactory.decodeStream(bis, null, options);

                    if (!downsample) {
                        int minHeight = screenWidth;
                        // Example: screenWidth 1080 and an image width of 4000 give a scale of
                        // about 3.70. The loop sets inSampleSize to 1, then 2, and stops when div
                        // reaches 4, so the image decodes at half size. A scale of 2 or less
                        // leaves inSampleSize at 0, which BitmapFactory treats as 1.
                        float scale = (float) options.outWidth / minHeight;

                        if (scale > 2) {
                            int div = 1;
                            while (div <= scale) {
                                options.inSampleSize = div;
                                div *= 2;
                            }
                        }
                    }
                    // This must be reset, otherwise the second decode would again return only
                    // bounds and no bitmap.
                    options.inJustDecodeBounds = false;
                    is.close();
                    urlConnection.disconnect();

                    // A second connection is opened because the first stream was used up by the
                    // bounds pass. It repeats the method, timeouts, credentials from the first
                    // block and the body.
                    urlConnection = (HttpsURLConnection) new URL(url).openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(10000);
                    urlConnection.setUseCaches(true);
                    urlConnection.setRequestProperty("Authorization", "Basic " + encodedBase64Credentials);
                    if (!this.postData.isEmpty() && !this.postData.equals("")) {
                        OutputStream os = urlConnection.getOutputStream();
                        os.write(postData.getBytes());
                        os.flush();
                        os.close();
                    }

                    // The whole response is buffered into memory first, and decodeByteArray then
                    // decodes it in one call.
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    is = urlConnection.getInputStream();

                    byte[] buf = new byte[1024];
                    try {
                        int n;
                        while ((n = is.read(buf)) != -1) {
                            output.write(buf, 0, n);
                        }
                        buffer = output.toByteArray();
                    } finally {
                        output.close();
                    }

                    // The options now carry the chosen inSampleSize. decodeByteArray returns null
                    // if the bytes are not a decodable image.
                    bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
                    isMaintenance = bitmap == null && isMaintenanceReply(new String(buffer));

                } catch (MalformedURLException e) {
                    bitmap = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    bitmap = null;
                } catch (OutOfMemoryError o) {
                    bitmap = null;
                }
            }
        } catch (MalformedURLException e) {
                bitmap = null;
        } catch (IOException e) {
            try {
                if (plainConnection != null) {
                    plainConnection.getResponseCode();
                }
            } catch (IOException iox) {
            }
            e.printStackTrace();
        } catch (OutOfMemoryError o) {
            bitmap = null;
        }
        finally {
            // Runs on every exit path, including after the catches above.
            if(builder!=null)
                builder.trimToSize();
            if(is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if(plainConnection != null)
                plainConnection.disconnect();
            if(urlConnection != null)
                urlConnection.disconnect();
            isLoading = false;
        }

        // Null on any failure. The loader delivers it the same way as a real bitmap, so receivers
        // must check for null.
        return bitmap;
    }


    private boolean isMaintenanceReply(String text) {
        MaintenanceData data = new MaintenanceData();
        try {
            data.parse(text);
        } catch (Exception e) {
            return false;
        }
        return data.isMaintenance();
    }
}
