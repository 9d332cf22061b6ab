/*
 * Loads remote images into ImageViews with Picasso. The simple path uses Picasso's shared
 * instance. The complex path builds an OkHttpClient per call with logging, an optional Referer, an
 * optional cookie jar, a TLSv1.2-only socket factory and a shared disk cache. It then wraps that
 * client in a Picasso that is shut down once the load ends. findCookiePath gives repeated cookie
 * names distinct paths.
 */
package com.torsania.khenshin;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AsyncRemoteImageViewLoader {

    private final static String TAG = AsyncRemoteImageViewLoader.class.getSimpleName();

    /**
     * Created once under the class lock by the first complex download and reused by every later
     * client, so all of them share one cache directory.
     */
    private static Cache httpCache;

    public static void downloadSimpleImage(Context context, ImageView imageView, String imageUrl) {
        if (imageView == null) {
            return;
        }

        // Uses Picasso's global instance and default downloader, so no cookies, Referer or custom
        // TLS apply; ic_image shows until the load finishes.
        Picasso.get().load(imageUrl)
                .placeholder(R.drawable.ic_image)
                .into(imageView);
    }

    @SuppressWarnings("deprecation")
    public static void downloadComplexImage(Context context, ImageView imageView, String imageUrl, String cookies, String referer) {
        if (imageView == null) {
            return;
        }

        URI uri;
        try {
            // An unparsable URL is logged and the method returns before any client is built; the
            // parsed URI later keys the cookie store.
            uri = new URI(imageUrl);
        } catch (URISyntaxException e) {
            LogWrapper.e(TAG, e.getMessage());
            return;
        }

        // add logger
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addNetworkInterceptor(new LoggingInterceptor());

        // add referer
        if (referer != null) {
            // As a network interceptor, it adds Referer to requests sent over the network, not to
            // responses served from the cache.
            builder.addNetworkInterceptor(chain -> {
                Request request = chain.request();
                Request newRequest = request.newBuilder()
                        .addHeader("Referer", referer)
                        .build();
                return chain.proceed(newRequest);
            });
        }

        // set cookies
        if (cookies != null) {
            LogWrapper.d(TAG, "COOKIES: " + cookies.split(";").length);
            try {
                CookieManager cookieManager = new CookieManager();
                LogWrapper.d(TAG, "Cookie string length: " + cookies.length());

                // init handle path of cookies
                List<String> pathsAvailableForCookieName = new LinkedList<>();

                // set cookies to cookie manager
                URL xyz = new URL(imageUrl);
                // Each ;-separated part is parsed on its own and only its name and value are kept;
                // the domain is forced to the image host and the version to 0.
                String[] split = cookies.split(";");
                for (String cookie : split) {
                    HttpCookie rawCookie = HttpCookie.parse(cookie).get(0);
                    String key = rawCookie.getName();
                    String val = rawCookie.getValue();
                    HttpCookie httpCookie = new HttpCookie(key, val);
                    httpCookie.setDomain(xyz.getHost());

                    // A name seen before gets the next deeper path of the image URL, so cookies
                    // sharing a name are stored with distinct paths; the pair is recorded as
                    // name=path for the next lookup.
                    String allowedPath = findCookiePath(xyz, pathsAvailableForCookieName, key);
                    httpCookie.setPath(allowedPath);
                    pathsAvailableForCookieName.add(key + "=" + allowedPath);
                    httpCookie.setVersion(0);
                    LogWrapper.d(TAG, "ADDING COOKIE: " + key + " path: " + allowedPath);
                    cookieManager.getCookieStore().add(uri, httpCookie);
                }
                JavaNetCookieJar cookieJar = new JavaNetCookieJar(cookieManager);

                // log stored cookies
                for (Cookie savedCookie : cookieJar.loadForRequest(Objects.requireNonNull(HttpUrl.parse(imageUrl)))) {
                    LogWrapper.d(TAG, "COOKIE: " + savedCookie.name());
                }

                // set cookie
                builder.cookieJar(cookieJar);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        // enable TLSv1.2 with the default cipher suites
        try {
            SSLContext sslContext = SSLContext.getDefault();
            SSLSocketFactory sf = sslContext.getSocketFactory();

            String[] cipherSuites = sf.getDefaultCipherSuites();
            // Only TLSv1.2 is enabled on each socket, together with the delegate's default cipher
            // suites.
            String[] enabledProtocols = new String[]{"TLSv1.2"};
            // OkHttp cannot find the trust manager inside a wrapping factory: it is given the default
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates;
            // the first manager is cast to X509TrustManager.
            trustManagers.init((KeyStore) null);
            builder.sslSocketFactory(new CustomSSLSocketFactory(sf, enabledProtocols, cipherSuites), (X509TrustManager) trustManagers.getTrustManagers()[0]);

        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            e.printStackTrace();
        }

        // set cache
        synchronized (AsyncRemoteImageViewLoader.class) {
            if (httpCache == null) {
                File httpCacheDirectory = new File(context.getCacheDir(), "HttpResponseCache");
                // 100L * 1024L * 1024L = 104,857,600 bytes, a 100 MiB limit inside the app cache
                // directory.
                httpCache = new Cache(httpCacheDirectory, 100L * 1024L * 1024L);
            }
        }
        builder.cache(httpCache);

        // build & load
        OkHttpClient client = builder.build();
        // Each call gets its own Picasso so that its downloader carries this call's client,
        // cookies and Referer.
        Picasso picasso = new Picasso.Builder(context)
                .downloader(new OkHttp3Downloader(client))
                .listener((picasso1, uri1, exception) -> LogWrapper.d("PICASSO", exception.getMessage()))
                .build();
        picasso.load(imageUrl)
                .placeholder(R.drawable.ic_image)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        picasso.shutdown();
                    }

                    @Override
                    public void onError(Exception e) {
                        picasso.shutdown();
                    }
                });
    }

    /**
     * Walks URL path prefixes from the root and returns the first that ignorePaths lacks for this
     * name. For /a/b/img.png the split gives "", a, b, img.png. The first cookie named n gets /, a
     * second /a/, a third /a/b/, and any later one falls back to /. The last segment never becomes
     * a path.
     */
    private static String findCookiePath(URL url, List<String> ignorePaths, String cookieName) {
        String[] paths = url.getPath().split("/");
        StringBuilder path = new StringBuilder("/");
        // An empty path splits to one empty string, so the loop does not run and / is returned.
        if (paths.length > 0) {
            for (int i = 1; i < paths.length; i++) {
                if (!ignorePaths.contains(cookieName + "=" + path)) {
                    LogWrapper.d(TAG, "path available " + path);
                    return path.toString();
                }
                path.append(paths[i]).append("/");
            }
        }
        return "/";
    }

    @SuppressWarnings("NullableProblems") // never null!
    public static class CustomSSLSocketFactory extends SSLSocketFactory {
        private SSLSocketFactory delegate;
        private String[] enabledProtocols;
        private String[] enabledCipherSuites;

        public CustomSSLSocketFactory(SSLSocketFactory factory, String[] enabledProtocols, String[] enabledCipherSuites) {
            this.delegate = factory;
            // The arrays are cloned so the caller's later changes cannot alter the factory; null
            // protocols leave each socket's protocol list as the delegate set it.
            if (enabledProtocols == null) {
                this.enabledProtocols = null;
            } else {
                this.enabledProtocols = enabledProtocols.clone();
            }

            // delegate must be assigned first because these branches query it. Null or empty means
            // the delegate's default suites, and a single "ALL" in any case means every supported
            // suite.
            if (enabledCipherSuites == null || enabledCipherSuites.length == 0) {
                this.enabledCipherSuites = getDefaultCipherSuites();
            } else if (1 == enabledCipherSuites.length && "ALL".equalsIgnoreCase(enabledCipherSuites[0])) {
                this.enabledCipherSuites = getSupportedCipherSuites();
            } else {
                this.enabledCipherSuites = enabledCipherSuites.clone();
            }
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return this.delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return this.delegate.getSupportedCipherSuites();
        }

        private SSLSocket configureSocket(Socket s) {
            // Every createSocket overload goes through here; the cast holds as long as the
            // delegate produces SSLSockets.
            SSLSocket socket = (SSLSocket) s;

            if (this.enabledProtocols != null) {
                socket.setEnabledProtocols(this.enabledProtocols);
            }

            socket.setEnabledCipherSuites(this.enabledCipherSuites);
            return socket;
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return this.configureSocket(this.delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return this.configureSocket(this.delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port) throws IOException {
            return this.configureSocket(this.delegate.createSocket(address, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
            return this.configureSocket(this.delegate.createSocket(host, port, localAddress, localPort));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return this.configureSocket(this.delegate.createSocket(address, port, localAddress, localPort));
        }
    }

    static class LoggingInterceptor implements Interceptor {
        @SuppressWarnings("deprecation")
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // nanoTime spans the full network round trip; e.g. 25,300,000 ns is logged as 25.3ms.
            long t1 = System.nanoTime();
            LogWrapper.d("OkHttp", String.format("Sending request %s on %s%n%s", request.url(), chain.connection(), request.headers()));

            Response response = chain.proceed(request);

            long t2 = System.nanoTime();
            LogWrapper.d("OkHttp", String.format("Received response for %s in %.1fms%n%s", response.request().url(), (t2 - t1) / 1e6d, response.headers()));
            return response;
        }
    }

}
