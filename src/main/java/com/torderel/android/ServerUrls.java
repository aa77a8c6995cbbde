/*
 * Static lookup tables of endpoint strings, one map per kind of endpoint, keyed by the same
 * integer across maps and filled once by the static initializer when the class loads. AppSettings
 * uses the key 9 entry of each map as its fallback when no URL preference is stored. Not every map
 * defines every key, and HashMap.get returns null for a missing one, so a caller must check the
 * map it reads before relying on a key.
 */
package com.torderel.android;

import java.util.HashMap;

public class ServerUrls {
    /**
     * The maps are public, mutable and unsynchronized, so any code can replace entries after the
     * initializer runs.
     */
    public static HashMap<Integer, String> appUrls = new HashMap<Integer, String>();
    public static HashMap<Integer, String> whereisUrls = new HashMap<Integer, String>();
    /**
     * Keys 1 to 5 hold bare host names while keys 8 and 9 hold full http URLs with a trailing
     * slash, so values here don't share one shape.
     */
    public static HashMap<Integer, String> serverHosts = new HashMap<Integer, String>();
    /**
     * Only keys 1 to 5 are filled in websocketUrls and whereisWebsocketUrls.
     */
    public static HashMap<Integer, String> websocketUrls = new HashMap<Integer, String>();
    public static HashMap<Integer, String> whereisWebsocketUrls = new HashMap<Integer, String>();
    public static HashMap<Integer, String> fileUploadUrls = new HashMap<Integer, String>();
    public static HashMap<Integer, String> profileUploadUrls = new HashMap<Integer, String>();
    /**
     * Values include the leading "@", and only keys 1, 3, 4, 8 and 9 are set.
     */
    public static HashMap<Integer, String> emailDomains = new HashMap<Integer, String>();
    public static HashMap<Integer, String> loginUrls = new HashMap<Integer, String>();

    static {
        // Login URLs
        loginUrls.put(1, "http://devapp1.internal.example/index.php");
        loginUrls.put(2, "http://qaapp1.internal.example");
        loginUrls.put(4, "https://qa1-login.vendor.example/");
        loginUrls.put(5, "https://qa2-login.vendor.example/");
        // Put order doesn't matter, since lookups are by key; key 3 follows 4 and 5 here and in
        // several maps below.
        loginUrls.put(3, "https://login.vendor.example");
        loginUrls.put(6, "https://login.client-one.example");
        loginUrls.put(7, "https://login.client-two.example/");
        loginUrls.put(8, "http://login.client-three.example/");
        loginUrls.put(9, "https://login.client-four.example/");

        // WhereIs URLs
        whereisUrls.put(1, "http://devwhereis.internal.example/index.php");
        whereisUrls.put(2, "http://qawhereis.internal.example/index.php");
        whereisUrls.put(4, "https://qa-wi.vendor.example/");
        // Keys 4 and 5 map to the same URL, as they also do in whereisWebsocketUrls.
        whereisUrls.put(5, "https://qa-wi.vendor.example/");
        whereisUrls.put(3, "https://wi.vendor.example");
        // Keys 6 and 7 carry an explicit port 4433; loginUrls also has keys 6 and 7, but appUrls
        // does not.
        whereisUrls.put(6, "https://whereis.client-one.example:4433/index.php");
        whereisUrls.put(7, "https://whereis.client-two.example:4433/");
        whereisUrls.put(8, "http://whereis.client-three.example/");
        whereisUrls.put(9, "https://whereis.client-four.example/");

        // Email domains
        emailDomains.put(1, "@internal-mail.example");
        emailDomains.put(4, "@qa1.vendor.example");
        emailDomains.put(3, "@vendor.example");
        emailDomains.put(8, "@client-three.example");
        emailDomains.put(9, "@client-four.example");

        // App URLs
        appUrls.put(1, "http://devapp1.internal.example/index.php");
        appUrls.put(2, "http://qaapp1.internal.example/index.php");
        appUrls.put(4, "https://qa1-app.vendor.example/");
        appUrls.put(5, "https://qa2-app.vendor.example/");
        appUrls.put(3, "https://app.vendor.example");
        appUrls.put(8, "http://app.client-three.example/");
        appUrls.put(9, "http://app.client-four.example/");

        // Server hosts
        serverHosts.put(1, "devapp1.internal.example");
        serverHosts.put(2, "qaapp1.internal.example");
        serverHosts.put(4, "qa1-app.vendor.example");
        serverHosts.put(5, "qa2-app.vendor.example");
        serverHosts.put(3, "app.vendor.example");
        serverHosts.put(8, "http://app.client-three.example/");
        serverHosts.put(9, "http://app.client-four.example/");

        // Web Socket URLs
        websocketUrls.put(1, "ws://devapp1.internal.example/ws/");
        websocketUrls.put(2, "ws://www.qa-server1.example/ws/");
        websocketUrls.put(3, "wss://ws.vendor.example/");
        websocketUrls.put(4, "wss://qa1-ws.vendor.example/");
        websocketUrls.put(5, "wss://qa2-ws.vendor.example/");

        whereisWebsocketUrls.put(1, "ws://devwhereis.internal.example/ws/");
        // This entry names a port and has no path, unlike the others.
        whereisWebsocketUrls.put(2, "ws://www.qa-whereis-server.example:1235");
        whereisWebsocketUrls.put(3, "wss://wswi.vendor.example");
        whereisWebsocketUrls.put(4, "wss://qa-wswi.vendor.example/");
        whereisWebsocketUrls.put(5, "wss://qa-wswi.vendor.example/");

        //File Upload Server URLs
        fileUploadUrls.put(1, "http://devapp1.internal.example/fileupload/");
        fileUploadUrls.put(2, "http://qaapp1.internal.example/fileupload/");
        fileUploadUrls.put(4, "https://qa1-app.vendor.example/fileupload/");
        fileUploadUrls.put(5, "https://qa2-app.vendor.example/fileupload/");
        fileUploadUrls.put(3, "https://app.vendor.example/fileupload/");

        //Profile Upload Server URLs
        profileUploadUrls.put(1, "http://devapp1.internal.example/profileImageUploadLibrary/");
        // Among the profile upload URLs only key 1 ends with a slash.
        profileUploadUrls.put(2, "http://qaapp1.internal.example/profileImageUploadLibrary");
        profileUploadUrls.put(4, "https://qa1-app.vendor.example/profileImageUploadLibrary");
        profileUploadUrls.put(5, "https://qa2-app.vendor.example/profileImageUploadLibrary");
        profileUploadUrls.put(3, "https://app.vendor.example/profileImageUploadLibrary");

    }
}
