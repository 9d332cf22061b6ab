/*
 * Keeps HTTP cookies in memory for an OkHttp client, and nothing is written to disk. Responses
 * append their cookies to one shared list. Each request first drops expired cookies and then
 * returns those whose domain and path match the URL.
 */
package com.torsania.khenshin;

import java.util.ArrayList;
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
        // Incoming cookies are only appended. One with the same name as a stored cookie is added
        // alongside it, so both are kept and both can match later requests.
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
