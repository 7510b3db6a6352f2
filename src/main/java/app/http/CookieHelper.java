/*
 * Copies a cookie from the HTTP client's list into the Android WebView cookie store. syncCookies
 * finds the cookie whose domain equals the URL's host, formats it with toCookieHeader, and passes
 * it to setWebCookie, which removes the WebView's existing cookies, sets the new one and syncs.
 * Failures are printed and reported as null or false instead of being thrown.
 */
package app.http;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import app.ext.utils.ServiceRegistry;

import org.apache.http.cookie.Cookie;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class CookieHelper
{
  public static Cookie findCookie(String paramString, ArrayList<Cookie> paramArrayList)
  {
    String str;
    try
    {
      // A malformed URL returns null below; the host must equal the cookie domain exactly, so a
      // domain stored with a leading dot does not match a subdomain host.
      str = new URL(paramString).getHost();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      return null;
    }
    Iterator<Cookie> localIterator = paramArrayList.iterator();
    while (localIterator.hasNext())
    {
      Cookie localCookie = localIterator.next();
      // The first match wins and other cookies for the same host are ignored.
      if ((localCookie != null) && (str.equals(localCookie.getDomain()))) {
        return localCookie;
      }
    }
    return null;
  }
  
  public static boolean setWebCookie(String paramString1, String paramString2)
  {
    try
    {
      // The Context is read from ServiceRegistry under the key app, so it has to be registered
      // before this runs.
      CookieSyncManager localCookieSyncManager = CookieSyncManager.createInstance((Context) ServiceRegistry.get("app"));
      CookieManager localCookieManager = CookieManager.getInstance();
      localCookieManager.setAcceptCookie(true);
      // Existing WebView cookies are removed before the new one is set.
      localCookieManager.removeAllCookie();
      // With an empty URL or value the method only clears and syncs, and still returns true.
      if ((!TextUtils.isEmpty(paramString1)) && (!TextUtils.isEmpty(paramString2))) {
        localCookieManager.setCookie(paramString1, paramString2);
      }
      localCookieSyncManager.sync();
      return true;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return false;
  }
  
  public static boolean syncCookies(String paramString, ArrayList<Cookie> paramArrayList)
  {
    String str = toCookieHeader(findCookie(paramString, paramArrayList), true);
    // No matching cookie or a bad URL ends here with false, leaving the WebView untouched.
    if (str == null) {
      return false;
    }
    return setWebCookie(paramString, str);
  }
  
  /**
   * Builds text such as name=value; domain=d; path=p, followed by an expires attribute when there
   * is a date; the flag gives a cookie with no expiry one that is 24 hours away.
   */
  public static String toCookieHeader(Cookie paramCookie, boolean paramBoolean)
  {
    if (paramCookie == null) {
      return null;
    }
    StringBuilder localStringBuilder = new StringBuilder(512);
    localStringBuilder.append(paramCookie.getName()).append('=').append(paramCookie.getValue());
    localStringBuilder.append("; domain=").append(paramCookie.getDomain()).append("; path=").append(paramCookie.getPath());
    Date localDate2 = paramCookie.getExpiryDate();
    Date localDate1 = localDate2;
    if (localDate2 == null)
    {
      localDate1 = localDate2;
      if (paramBoolean) {
        localDate1 = new Date(System.currentTimeMillis() + 86400000L);
      }
    }
    if (localDate1 != null)
    {
      // Locale.ENGLISH and GMT keep the day and month names and the zone fixed, whatever the
      // device locale.
      SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
      localSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
      localStringBuilder.append("; expires=").append(localSimpleDateFormat.format(localDate1));
    }
    return localStringBuilder.toString();
  }
}
