/*
 * Only loadInBackground does network work; the two lifecycle overrides decide when it runs. Each
 * time the loader starts, onStartLoading forces a fresh upload, and each stop cancels the upload
 * in flight. Inside loadInBackground the image is read fully into memory first, so that its exact
 * length is known before the POST. The reply is then read as text and returned.
 */
package jp.gartador.deucehair.network.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import androidx.loader.content.AsyncTaskLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loader for IMAGE_REGIST: POSTs the bytes of the image at a content Uri (as its MIME type) to
 * the URL with Basic auth and returns the reply body, or null on any failure. An empty Uri
 * sends an empty body.
 */
public class UriLoader extends AsyncTaskLoader<String> {
    private final String url;
    private final Uri imageUri;
    private final String username;
    private final String password;

    public UriLoader(Context context, String url, Uri imageUri, String username, String password) {
        super(context);
        this.url = url;
        this.imageUri = imageUri;
        this.username = username;
        this.password = password;
    }

    @Override
    public String loadInBackground() {
        HttpURLConnection conn = null;
        try {
            // These defaults stand when the Uri is null or its string is empty. The type also
            // stays octet-stream when the resolver reports no MIME type.
            byte[] body = new byte[0];
            String contentType = "application/octet-stream";
            if (imageUri != null && imageUri.toString().length() > 0) {
                ContentResolver resolver = getContext().getContentResolver();
                String type = resolver.getType(imageUri);
                if (type != null) {
                    contentType = type;
                }
                InputStream in = resolver.openInputStream(imageUri);
                // A Uri that opens no stream aborts with null rather than uploading an empty body.
                if (in == null) {
                    return null;
                }
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The whole image is buffered in 8192-byte chunks because the fixed-length
                    // mode below needs the total size up front.
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    body = out.toByteArray();
                } finally {
                    in.close();
                }
            }

            conn = (HttpURLConnection) new URL(url).openConnection();
            String creds = username + ":" + password;
            conn.setRequestMethod("POST");
            // NO_WRAP keeps the Base64 value on one line; a trailing newline would corrupt the
            // header.
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP));
            conn.setRequestProperty("Content-Type", contentType);
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // This must be set before getOutputStream; an empty Uri gives a length of 0.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.flush();
            os.close();

            // For an error status, getInputStream throws an IOException, so an HTTP failure also
            // ends in the null return below.
            InputStreamReader reader = new InputStreamReader(conn.getInputStream());
            StringBuilder response = new StringBuilder();
            char[] buffer = new char[1024];
            int len;
            while ((len = reader.read(buffer)) != -1) {
                response.append(buffer, 0, len);
            }
            reader.close();
            return response.toString();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The check is needed because conn is still null when the method returns early before
            // connecting.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onStartLoading() {
        // Nothing is cached, so every start re-posts the image.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
