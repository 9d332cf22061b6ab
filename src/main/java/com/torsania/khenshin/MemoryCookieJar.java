/*
 * Keeps HTTP cookies in memory for an OkHttp client, and nothing is written to disk. Responses
 * add their cookies to one shared list, replacing any stored cookie with the same name, domain
 * and path. Each request first drops expired cookies and then
 * returns those whose domain and path match the URL.
 */
package com.torsania.khenshin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class MemoryCookieJar implements CookieJar {

    private static final String logTag = MemoryCookieJar.class.getSimpleName();

    private List<Cookie> cookies = new ArrayList<>();

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        LogWrapper.d(logTag, "SaveFromResponse: url="+url+" cookies="+cookies.size());
        // A stored cookie with the same name, domain and path as an incoming one is replaced by it.
        for (Cookie cookie : cookies) {
            Iterator<Cookie> it = this.cookies.iterator();
            while (it.hasNext()) {
                Cookie stored = it.next();
                if (stored.name().equals(cookie.name()) && stored.domain().equals(cookie.domain())
                        && stored.path().equals(cookie.path())) {
                    it.remove();
                }
            }
        }
        this.cookies.addAll(cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {

        // Expired cookies are gathered first and removed after the loop; removing them inside the
        // for-each would throw ConcurrentModificationException. Expiry is checked only here, when
        // a request loads cookies.
        List<Cookie> expiredCookies = new LinkedList<Cookie>();
        for (Cookie cookie : cookies) {
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                expiredCookies.add(cookie);
            }
        }
        cookies.removeAll(expiredCookies);

        List<Cookie> foundCookies = new LinkedList<Cookie>();
        for (Cookie cookie : this.cookies) {
            if (cookie.matches(url)) {
                foundCookies.add(cookie);
            }
        }

        LogWrapper.d(logTag, "LoadFromRequest: url="+url+" cookies="+foundCookies.size());
        return foundCookies;
    }
}
