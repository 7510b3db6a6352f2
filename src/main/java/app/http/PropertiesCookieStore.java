/*
 * Apache CookieStore that persists cookies in a java.util.Properties file. Each cookie is stored
 * under the key domain-name as eight newline-separated fields: name, value, domain, path, expiry,
 * version, secure flag and comment. Properties escapes the newlines when writing. load reads the
 * file, parses every entry into an in-memory list and drops expired ones. addCookie and
 * clearExpired edit the Properties and then rewrite the whole file, and getCookies returns the
 * live internal list.
 */
package app.http;

import android.text.TextUtils;
import android.util.Log;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PropertiesCookieStore
  implements CookieStore
{
  /**
   * Null until load; each interface method loads first if it is still null.
   */
  private ArrayList<Cookie> cookies = null;
  public boolean debugEnabled = false;
  private String fileName;
  /**
   * Mirror of the file, keyed by cookieKey with encodeCookie text as values.
   */
  private Properties properties = new Properties();
  
  public PropertiesCookieStore(String paramString)
  {
    fileName = paramString;
    load();
  }
  
  private void debugLog(String paramString)
  {
    if (debugEnabled) {
      Log.e("ZCookieStore", paramString);
    }
  }
  
  public static BasicClientCookie parseCookie(String paramString)
  {
    // String.split drops trailing empty fields, so an empty comment leaves seven parts and gives
    // null, which loadCookies skips. Extra lines inside the comment are ignored beyond the eighth
    // field.
    String[] arrayOfString = paramString.split("\n");
    BasicClientCookie localBasicCookie;
    if ((arrayOfString != null) && (arrayOfString.length >= 8))
    {
      localBasicCookie = new BasicClientCookie(arrayOfString[0], arrayOfString[1]);
      localBasicCookie.setDomain(arrayOfString[2]);
      localBasicCookie.setPath(arrayOfString[3]);
      if (!TextUtils.isEmpty(arrayOfString[4])) {
        // Date(String) parses the toGMTString text written by encodeCookie.
        localBasicCookie.setExpiryDate(new Date(arrayOfString[4]));
      }
      if (!TextUtils.isEmpty(arrayOfString[5])) {
        localBasicCookie.setVersion(Integer.parseInt(arrayOfString[5]));
      }
      // Secure means any non-empty seventh field, and encodeCookie writes either 1 or nothing
      // there.
      localBasicCookie.setSecure(!TextUtils.isEmpty(arrayOfString[6]));
      localBasicCookie.setComment(arrayOfString[7]);
    }
    else
    {
      localBasicCookie = null;
    }
    return localBasicCookie;
  }
  
  /**
   * Appends to the given builder, or to a new one, and returns the builder's entire text, so a
   * reused builder must be emptied between cookies, as saveCookies does.
   */
  public static String encodeCookie(Cookie paramCookie, StringBuilder paramStringBuilder)
  {
    StringBuilder localStringBuilder = paramStringBuilder;
    if (paramStringBuilder == null) {
      localStringBuilder = new StringBuilder(1024);
    }
    localStringBuilder.append(paramCookie.getName()).append('\n');
    localStringBuilder.append(paramCookie.getValue()).append('\n');
    localStringBuilder.append(paramCookie.getDomain()).append('\n');
    localStringBuilder.append(paramCookie.getPath()).append('\n');
    Date localDate = paramCookie.getExpiryDate();
    localStringBuilder.append(localDate != null ? localDate.toGMTString() : "").append('\n');
    localStringBuilder.append(paramCookie.getVersion()).append('\n');
    localStringBuilder.append(paramCookie.isSecure() ? "1" : "").append('\n');
    localStringBuilder.append(paramCookie.getComment());
    return localStringBuilder.toString();
  }
  
  public static String propertiesToString(Properties paramProperties)
  {
    // Properties.store also writes a date comment line; on failure whatever was already written is
    // returned.
    StringWriter localStringWriter = new StringWriter(4096);
    try
    {
      paramProperties.store(localStringWriter, null);
      return localStringWriter.toString();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return localStringWriter.toString();
  }
  
  /**
   * Loads into p when it is given, keeping or overwriting its entries rather than clearing them.
   */
  public static Properties stringToProperties(String paramString, Properties p)
  {
	  Properties localProperties = p;
	  if (localProperties == null) {
		  localProperties = new Properties();
	  }
	  StringReader localStringReader = new StringReader(paramString);
	  try
	  {
		  localProperties.load(localStringReader);
		  return localProperties;
	  }
	  catch (Exception localException)
	  {
		  localException.printStackTrace();
	  }
	  return localProperties;
  }
  
  public static void loadProperties(Properties paramProperties, String paramString)
  {
    // Cleared first, so a missing or unreadable file leaves the Properties empty.
    paramProperties.clear();
    try
    {
      FileInputStream localFileInputStream = new FileInputStream(paramString);
      try {
        paramProperties.load(localFileInputStream);
      } finally {
        localFileInputStream.close();
      }
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  public static void loadCookies(ArrayList<Cookie> paramArrayList, Properties paramProperties)
  {
    // Rebuilds the list in the Properties' hash order; a malformed version field makes
    // Integer.parseInt throw out of here.
    paramArrayList.clear();
    for (Map.Entry<Object, Object> localEntry : paramProperties.entrySet())
    {
      BasicClientCookie localCookie = parseCookie((String)localEntry.getValue());
      if (localCookie != null) {
        paramArrayList.add(localCookie);
      }
    }
  }
  
  public void load()
  {
    if (cookies == null) {
      cookies = new ArrayList<>(10);
    }
    loadProperties(properties, fileName);
    loadCookies(cookies, properties);
    // Drops expired cookies and rewrites the file only if any were dropped.
    clearExpired(new Date());
    debugLog("load:" + cookies.toString());
  }
  
  public static String cookieKey(Cookie paramCookie)
  {
    // A second cookie with the same domain and name replaces the first one, whatever its path.
    return String.format("%s-%s", new Object[] { paramCookie.getDomain(), paramCookie.getName() });
  }
  
  /**
   * Replaces every entry with the list's cookies, reusing one builder.
   */
  public static void saveCookies(ArrayList<Cookie> paramArrayList, Properties paramProperties)
  {
    paramProperties.clear();
    StringBuilder localStringBuilder = new StringBuilder(1024);
    for (Cookie localCookie : paramArrayList)
    {
      if (paramArrayList != null) {
        paramProperties.setProperty(cookieKey(localCookie), encodeCookie(localCookie, localStringBuilder).toString());
      }
      localStringBuilder.setLength(0);
    }
  }
  
  public static void storeProperties(Properties paramProperties, String paramString)
  {
    try
    {
      FileOutputStream localFileOutputStream = new FileOutputStream(paramString);
      try {
        // Overwrites the whole file on each call.
        paramProperties.store(localFileOutputStream, "");
      } finally {
        localFileOutputStream.close();
      }
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  /////////////////////////////////////////////
  ////////////////interface////////////////////
  /////////////////////////////////////////////
  @Override
  public List<Cookie> getCookies() {
	  if (cookies == null) {
		  load();
	  }
	  debugLog("getCookies:" + cookies.toString());
	  // Callers share the internal list, which load and addCookie clear and refill in place.
	  return cookies;
  }
  
  @Override
  public boolean clearExpired(Date paramDate) {
	  if (cookies == null) {
		  load();
	  }
	  boolean bool = false;
	  Iterator<Cookie> localIterator = cookies.iterator();
	  for (;;)
	  {
		  if (!localIterator.hasNext())
		  {
			  if (bool) {
				  storeProperties(properties, fileName);
			  }
			  debugLog("clearExpired:" + cookies.toString());
			  return bool;
		  }
		  Cookie localCookie = localIterator.next();
		  // Removal goes through the iterator so the loop can go on, and the matching Properties
		  // entry is removed by key.
		  if (localCookie.isExpired(paramDate))
		  {
			  localIterator.remove();
			  properties.remove(cookieKey(localCookie));
			  bool = true;
		  }
	  }
  }
  
  @Override
  public void addCookie(Cookie paramCookie) {
	  if (cookies == null) {
		  load();
	  }
	  // An already expired cookie works as a delete for its domain-name key.
	  if (paramCookie.isExpired(new Date())) {
		  properties.remove(cookieKey(paramCookie));
	  } else {
		  properties.setProperty(cookieKey(paramCookie), encodeCookie(paramCookie, null));
	  }
	  // the in-memory list is rebuilt from the properties
	  loadCookies(cookies, properties);
	  // Every add rewrites the whole file on the calling thread.
	  storeProperties(properties, fileName);
	  debugLog("addCookie:" + cookies.toString());
  }
  
  @Override
  public void clear() {
	  if (cookies == null) {
		  load();
	  }
	  cookies.clear();
	  properties.clear();
	  // Writes an empty properties file instead of deleting it.
	  storeProperties(properties, fileName);
	  debugLog("clear:" + cookies.toString());
  }
}
