/*
 * Answers simple network questions from Android's ConnectivityManager and from plain HTTP. The
 * capabilities of the active network are captured into current once, when the class first loads,
 * and isWifiConnected only reads that snapshot. isWifiProxy instead queries the default proxy on
 * every call. The URL helpers stand apart: one checks an address's form, the other sends a live
 * request.
 */
package cn.bralavo.yolescale.p2pnetwork;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import android.text.TextUtils;

import cn.bralavo.yolescale.YoLeApp;

import org.slf4j.helpers.Util;

public abstract class NetworkCheckerUtil {
    /**
     * Null when no connectivity service or no active network was found at class load.
     */
    public static NetworkCapabilities current;
    static {
        // Touches the application class so that it is initialised first
        YoLeApp app = YoLeApp.instance;
        Object service = Util.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager cm = service instanceof ConnectivityManager ? (ConnectivityManager) service : null;
        Network network = cm == null ? null : cm.getActiveNetwork();
        if (network != null) {
            Object service2 = Util.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager cm2 = service2 instanceof ConnectivityManager ? (ConnectivityManager) service2 : null;
            current = cm2 == null ? null : cm2.getNetworkCapabilities(network);
        } else {
            current = null;
        }
    }

   public static boolean isWifiConnected() {
       return current != null && current.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
   }

   /**
    * An http or https URL that parses.
    */
   public static boolean isValidUrl(String url) {
       // TextUtils.isEmpty also catches null, so a null url returns false before parsing.
       if (TextUtils.isEmpty(url) || !(url.startsWith("http://") || url.startsWith("https://"))) return false;
       try {
           new java.net.URL(url).toURI();
           return true;
       } catch (Exception e) {
           return false;
       }
   }

   /**
    * A HEAD request answered with a status below 400 within timeoutSeconds to connect and to read.
    */
   public static boolean isUrlReachableStatic(String url, int timeoutSeconds) {
       try {
           java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
           connection.setRequestMethod("HEAD");
           // Seconds become milliseconds, so 5 gives 5000. A value of 0 means no timeout, and a
           // negative value throws, which the catch turns into false.
           connection.setConnectTimeout(timeoutSeconds * 1000);
           connection.setReadTimeout(timeoutSeconds * 1000);
           int code = connection.getResponseCode();
           connection.disconnect();
           // getResponseCode yields -1 when no valid HTTP status came back, hence the lower bound;
           // 2xx and 3xx count as reachable.
           return code > 0 && code < 400;
       } catch (Exception e) {
           return false;
       }
   }

   public static boolean isWifiProxy() {
       YoLeApp app = YoLeApp.instance;
       Object service = Util.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
       ConnectivityManager cm = service instanceof ConnectivityManager ? (ConnectivityManager) service : null;
       ProxyInfo proxy = cm == null ? null : cm.getDefaultProxy();
       // A proxy with an empty host counts as no proxy.
       return proxy != null && !TextUtils.isEmpty(proxy.getHost());
   }
}
