// Stand-in for okhttputils' MemoryCookieStore: cookies kept in memory per host, lost when the process ends.
package com.zhy.http.okhttp.cookie.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class MemoryCookieStore implements CookieStore {

    private final Map<String, List<Cookie>> allCookies = new HashMap<String, List<Cookie>>();

    /**
     * A cookie replaces the host's earlier cookie of the same name.
     */
    @Override
    public synchronized void add(HttpUrl uri, List<Cookie> cookies) {
        List<Cookie> hostCookies = allCookies.get(uri.host());
        if (hostCookies == null) {
            hostCookies = new ArrayList<Cookie>();
            allCookies.put(uri.host(), hostCookies);
        }
        for (Cookie cookie : cookies) {
            Iterator<Cookie> it = hostCookies.iterator();
            while (it.hasNext()) {
                if (it.next().name().equals(cookie.name())) {
                    it.remove();
                }
            }
            hostCookies.add(cookie);
        }
    }

    /**
     * Expired cookies are dropped on the way out.
     */
    @Override
    public synchronized List<Cookie> get(HttpUrl uri) {
        List<Cookie> result = new ArrayList<Cookie>();
        List<Cookie> hostCookies = allCookies.get(uri.host());
        if (hostCookies != null) {
            long now = System.currentTimeMillis();
            Iterator<Cookie> it = hostCookies.iterator();
            while (it.hasNext()) {
                Cookie cookie = it.next();
                if (cookie.expiresAt() < now) {
                    it.remove();
                } else {
                    result.add(cookie);
                }
            }
        }
        return result;
    }
}
