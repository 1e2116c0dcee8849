/*
 * Runs one HTTP POST with Basic authentication on a loader worker thread and returns the response
 * body as a String. onStartLoading forces a fresh load every time the loader starts, so no earlier
 * result is reused. loadInBackground calls loadXml, and the result goes through deliverResult into
 * deliverXml. onStopLoading cancels a load that is still running.
 */
package jp.gartador.deucehair.xml;

import android.content.Context;
import android.util.Base64;

import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Loader whose result is the response body of one authenticated POST to a fixed URL, or null on any
 * failure.
 */
public class HttpXmlLoader extends AsyncTaskLoader {
    private final String tag = "PalletXMLLoader";
    private final String url;

    private String postBody;
    private String username;
    private String password;

    public HttpXmlLoader(Context context, String url, String postBody, String username, String password) {
        super(context);
        this.url = url;
        this.postBody = postBody;
        this.username = username;
        this.password = password;
    }

    /**
     * Blocks on network I/O, so it runs from loadInBackground. A timeout, a bad URL or an I/O
     * error all return null, which NetworkClient reports as a failed request.
     */
    public String loadXml() {
        HttpURLConnection conn = null;
        StringBuilder response = null;

        try {
            URL requestUrl = new URL(this.url);
            conn = (HttpURLConnection) requestUrl.openConnection();
            // The credentials are joined as user:password and Base64-encoded with NO_WRAP, so the
            // header value has no line break.
            String creds = username + ":" + password;
            String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", auth);
            conn.setDoOutput(true);
            // If either 10-second limit runs out, a SocketTimeoutException is thrown and handled
            // below.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(true);

            // POSTボディを送信
            if (!postBody.isEmpty() && !postBody.equals("")) {
                OutputStream os = conn.getOutputStream();
                os.write(postBody.getBytes());
                os.flush();
                os.close();
            }

            // レスポンス受信
            InputStream is = conn.getInputStream();
            // getContentLength returns -1 when the length is unknown, and ensureCapacity does
            // nothing for a negative value.
            int contentLen = conn.getContentLength();

            InputStreamReader isr = new InputStreamReader(is);
            response = new StringBuilder();
            response.ensureCapacity(contentLen);
            char[] buffer = new char[1024];
            int readLen = 0;
            // read returns -1 at end of stream, so the body is gathered in chunks of up to 1024
            // chars.
            while (0 <= (readLen = isr.read(buffer))) {
                response.append(buffer, 0, readLen);
            }
            is.close();
        } catch (SocketTimeoutException te) {
            try {
                conn.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
            }
            te.printStackTrace();
            // タイムアウト時は受信途中のデータを破棄する
            response = null;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // HttpURLConnection.getInputStream throws for error statuses, so HTTP errors also end
            // up here and produce null.
            response = null;
            try {
                conn.getResponseCode();
            } catch (IOException ioe) {
                // 取得失敗は無視する
            }
        } catch (java.lang.OutOfMemoryError e) {
            try {
                conn.getResponseCode();
            } catch (IOException ie) {
                // エラーレスポンス取得失敗。既に一度失敗してるのでもう一回はトライできない・・
            }
            // System.exit does not return, so the finally block below does not run on this path.
            System.exit(-1);
        } finally {
            if (response != null) {
                // Releases the spare capacity that ensureCapacity reserved.
                response.trimToSize();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return (response == null) ? null : response.toString();
    }

    /**
     * Any exception thrown while the superclass delivers the result is printed and swallowed,
     * never passed to the caller.
     */
    public void deliverXml(String xml) {
        try {
            super.deliverResult(xml);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deliverResult(Object data) {
        // The cast holds because loadInBackground only produces a String or null.
        deliverXml((String) data);
    }

    @Override
    public Object loadInBackground() {
        return loadXml();
    }

    @Override
    public void onReset() {
        super.onReset();
    }

    @Override
    public void onStartLoading() {
        forceLoad();
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

}
