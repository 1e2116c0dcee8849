/*
 * Wraps an Apache HttpClient, passing every call to an inner DefaultHttpClient that has two
 * changes. Its default context has no cookie store, and its processor runs an extra interceptor
 * that throws when the current thread's forbidHttp flag is TRUE. The create factory is the only
 * way to build an instance. It sets 20 s connect and read timeouts, turns off stale checking and
 * redirects, registers http on port 80 and https on port 443, and uses a thread-safe connection
 * pool. shutdown closes that pool, and the client cannot be used after it.
 */
package com.lorbevik.net;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;

public final class GuardedHttpClient implements HttpClient {

    private final HttpClient client;

    /**
     * Per-thread flag: a value set on one thread affects only requests executed on that thread,
     * and an unset (null) value allows requests.
     */
    private static final ThreadLocal<Boolean> forbidHttp = new ThreadLocal<Boolean>();
    
    /**
     * Static, so a single interceptor instance serves every client; it runs inside execute and
     * throws before the request is sent.
     */
    private static final HttpRequestInterceptor
            forbidInterceptor = new HttpRequestInterceptor() {
        public void process(HttpRequest request, HttpContext context) {
            if (Boolean.TRUE.equals(forbidHttp.get())) {
                throw new RuntimeException("This thread forbids HTTP requests");
            }
        }
    };

    
    /**
     * Private, so every instance goes through create and gets its configured params and connection
     * manager.
     */
    private GuardedHttpClient(ClientConnectionManager manager, HttpParams params) {
        this.client = new DefaultHttpClient(manager, params) {
            @Override protected HttpContext createHttpContext() {
                // Same as DefaultHttpClient.createHttpContext() minus the
                // cookie store.
                HttpContext context = new BasicHttpContext();
                context.setAttribute(
                        ClientContext.AUTHSCHEME_REGISTRY,
                        getAuthSchemes());
                context.setAttribute(
                        ClientContext.COOKIESPEC_REGISTRY,
                        getCookieSpecs());
                context.setAttribute(
                        ClientContext.CREDS_PROVIDER,
                        getCredentialsProvider());
                return context;
            }
            @Override protected BasicHttpProcessor createHttpProcessor() {
                // Add interceptor that rejects requests from threads flagged to forbid HTTP.
                BasicHttpProcessor processor = super.createHttpProcessor();
                processor.addRequestInterceptor(forbidInterceptor);
                return processor;
            }
        };
    }

    protected static GuardedHttpClient create(String userAgent) {
        HttpParams params = new BasicHttpParams();
        // Stale checking is off, so a pooled connection the server has closed is not tested before
        // reuse.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
        HttpConnectionParams.setSoTimeout(params, 20 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        // Redirects are not followed; a 3xx response comes back to the caller as it is.
        HttpClientParams.setRedirecting(params, false);
        HttpProtocolParams.setUserAgent(params, userAgent);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));
        // Thread-safe pool, so one client can serve several threads until shutdown.
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);

        return new GuardedHttpClient(manager, params);
    }

    /**
     * Closes the pooled connections through the shared manager; the instance must not execute
     * requests after this.
     */
    protected void shutdown() {
        getConnectionManager().shutdown();
    }

    /**
     * Each execute overload passes its arguments unchanged to the inner client, so the no-cookie
     * context and the guard interceptor apply to all of them.
     */
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
        return client.execute(target, request, responseHandler);
    }

    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException, ClientProtocolException {
        return client.execute(target, request, responseHandler, context);
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException, ClientProtocolException {
        return client.execute(request, responseHandler);
    }

    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws IOException, ClientProtocolException {
        return client.execute(request, responseHandler, context);
    }

    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
        return client.execute(target, request);
    }

    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException, ClientProtocolException {
        return client.execute(target, request, context);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
        return client.execute(request);
    }

    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException, ClientProtocolException {
        return client.execute(request, context);
    }

    public ClientConnectionManager getConnectionManager() {
        return client.getConnectionManager();
    }

    /**
     * Returns the inner client's own params object, so changes a caller makes to it take effect on
     * later requests.
     */
    public HttpParams getParams() {
        return client.getParams();
    }

}
