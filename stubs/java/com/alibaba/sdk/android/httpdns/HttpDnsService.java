/*
 * Stand-in for the Alibaba HTTPDNS SDK's resolver (com.alibaba.sdk.android.httpdns.HttpDnsService).
 * No registry serves that SDK. This stand-in resolves host names with the system resolver
 * (InetAddress) on background threads and keeps the IPv4 answers in a cache for a minute.
 * getIpByHostAsync never waits: it answers from the cache, or null while the name is being
 * resolved, when it cannot be resolved, when the degradation filter says so, or when the text is
 * no host name (e.g. a host with a port).
 */
package com.alibaba.sdk.android.httpdns;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HttpDnsService {
    private static final String TAG = "HttpDnsService";
    /**
     * Every cached answer here lives for a fixed minute, unlike the Alibaba service, whose answers
     * from its HTTPDNS servers carry their own TTL.
     */
    private static final long TTL_MILLIS = 60 * 1000L;

    private final Map<String, Entry> cache = Collections.synchronizedMap(new HashMap<String, Entry>());
    private final Set<String> resolving = Collections.synchronizedSet(new HashSet<String>());
    private volatile DegradationFilter degradationFilter;

    private static final class Entry {
        final String ip;
        final long expiresAt;

        Entry(String ip, long expiresAt) {
            this.ip = ip;
            this.expiresAt = expiresAt;
        }
    }

    HttpDnsService() {
    }

    public void setDegradationFilter(DegradationFilter filter) {
        this.degradationFilter = filter;
    }

    /** Starts resolving hosts in the background, so that later queries find them cached. */
    public void setPreResolveHosts(ArrayList<String> hosts) {
        for (String host : hosts) {
            if (isHostName(host)) {
                resolveInBackground(host);
            }
        }
    }

    /** The IPv4 address of host from the cache, or null (see the class comment). */
    public String getIpByHostAsync(String host) {
        if (!isHostName(host)) {
            return null;
        }
        DegradationFilter filter = degradationFilter;
        if (filter != null && filter.shouldDegradeHttpDNS(host)) {
            return null;
        }
        Entry entry = cache.get(host);
        if (entry == null || entry.expiresAt < System.currentTimeMillis()) {
            resolveInBackground(host);
            return null;
        }
        return entry.ip;
    }

    private static boolean isHostName(String host) {
        if (host == null || host.length() == 0) {
            return false;
        }
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (c == ':' || c == '/' || Character.isWhitespace(c)) {
                return false;
            }
        }
        return true;
    }

    private void resolveInBackground(final String host) {
        if (!resolving.add(host)) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (InetAddress address : InetAddress.getAllByName(host)) {
                        if (address instanceof Inet4Address) {
                            cache.put(host, new Entry(address.getHostAddress(), System.currentTimeMillis() + TTL_MILLIS));
                            break;
                        }
                    }
                } catch (UnknownHostException e) {
                    Log.w(TAG, "cannot resolve " + host);
                } finally {
                    resolving.remove(host);
                }
            }
        }, "httpdns-" + host);
        thread.setDaemon(true);
        thread.start();
    }
}
