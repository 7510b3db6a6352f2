/*
 * Process-wide holder for a started Apache async HTTP client, its cookie store and two
 * FrameExecutor queues, registered in ServiceRegistry under HttpCenter. create builds and
 * registers an instance only if none is registered. The static helpers fetch the instance from the
 * registry on each call, and cancel, getCookies and getHandler use it without a null check.
 * Requests reach the executors through the ConnectionHandler, which also records HttpItems per tag
 * in listenersByTag so that cancel(tag) can stop them together. release closes the client and
 * cancels both executors, while destroyInstance only unregisters.
 */
package app.http;

import android.util.Log;

import app.ext.frame.AppContextHolder;
import app.ext.frame.ExecutorProvider;
import app.ext.frame.FrameExecutor;
import app.ext.frame.WorkerFactory;
import app.ext.utils.ServiceRegistry;

import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class HttpCenter
  implements Closeable, HttpConstants
{
  public static final String TAG = "HttpCenter";
  CloseableHttpAsyncClient httpClient;
  /**
   * Executor built on a WorkerFactory worker; handleRequest picks it when bit 0x100 is clear.
   */
  FrameExecutor cacheHandler;
  /**
   * Executor on the shared worker looper; picked when bit 0x100 is set.
   */
  FrameExecutor defaultHandler;
  public boolean debug = false;
  private CookieStore cookieStore;
  private ConnectionHandler handler = new HttpCenterHandler(this);
  /**
   * Maps each tag to its HttpItems, guarded by synchronizing on the map itself in both cancel and
   * HttpCenterHandler.registerListener.
   */
  HashMap<Object, ArrayList<HttpItem>> listenersByTag = new HashMap<>(20);
  
  private static void log(String paramString)
  {
    Log.e("HttpCenter", paramString);
  }
  
  public static void setDebug(boolean paramBoolean)
  {
    HttpCenter localHttpCenter = getInstance();
    if (localHttpCenter != null)
    {
      localHttpCenter.debug = paramBoolean;
      // Debug also switches the cookie store's logging when it is the file-backed
      // PropertiesCookieStore.
      if ((localHttpCenter.cookieStore != null) && ((localHttpCenter.cookieStore instanceof PropertiesCookieStore))) {
        ((PropertiesCookieStore)localHttpCenter.cookieStore).debugEnabled = paramBoolean;
      }
    }
  }
  
  public static void cancel(Object paramObject)
  {
    if (paramObject == null) {
      return;
    }
    HttpCenter localHttpCenter = getInstance();
    ArrayList<HttpItem> localArrayList;
    synchronized (localHttpCenter.listenersByTag)
    {
      // The whole list is taken out under the lock, so items registered later for the same tag
      // start a new list.
      localArrayList = localHttpCenter.listenersByTag.remove(paramObject);
    }
    if (localArrayList != null)
    {
      for (HttpItem localHttpItem : localArrayList) {
        localHttpItem.cancel(false);
      }
      localArrayList.clear();
    }
  }
  
  public HttpCenter release()
  {
    if (httpClient != null)
    {
      try
      {
        httpClient.close();
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
      httpClient = null;
    }
    if (cacheHandler != null)
    {
      // Fields are nulled so that a later init can rebuild them.
      cacheHandler.cancel(null);
      cacheHandler = null;
    }
    if (defaultHandler != null)
    {
      defaultHandler.cancel(null);
      defaultHandler = null;
    }
    return this;
  }
  
  public static HttpCenter create(RequestConfig paramHttpConfig, CookieStore paramCookieStore)
  {
    log("createInstance");
    HttpCenter localHttpCenter;
    // A second create returns null rather than replacing the registered instance.
    if (getInstance() != null)
    {
      localHttpCenter = null;
    }
    else
    {
      localHttpCenter = new HttpCenter().init(paramHttpConfig, paramCookieStore);
      ServiceRegistry.register("HttpCenter", localHttpCenter);
    }
    return localHttpCenter;
  }
  
  public static void destroyInstance()
  {
    log("destroyInstance");
    // Does not close the client; release or close stops it.
    ServiceRegistry.unregister("HttpCenter");
  }
  
  public static ArrayList<Cookie> getCookies()
  {
    // The list is cast to ArrayList, and with PropertiesCookieStore it is the store's own internal
    // list.
    return (ArrayList)getInstance().getCookieStore().getCookies();
  }
  
  public static ConnectionHandler getHandler()
  {
    return getInstance().getRequestHandler();
  }
  
  public static HttpCenter getInstance()
  {
    return (HttpCenter)ServiceRegistry.get("HttpCenter");
  }
  
  public HttpCenter init(RequestConfig paramHttpConfig, CookieStore paramCookieStore)
  {
    if (httpClient == null)
    {
      RequestConfig localHttpConfig = paramHttpConfig;
      if (paramHttpConfig == null) {
        // Defaults: 5 s to get a pooled connection, 5 s socket timeout and 3 s to connect.
        localHttpConfig = RequestConfig.custom().setConnectionRequestTimeout(5000).setSocketTimeout(5000).setConnectTimeout(3000).build();
      }
      CookieStore localCookieStore = paramCookieStore;
      if (paramCookieStore == null)
      {
        // The default store persists to cks.db in the app files directory, so AppContextHolder
        // must already hold a context.
        File localFilesDir = AppContextHolder.get().getFilesDir();
        localFilesDir.mkdirs();
        File localFile = new File(localFilesDir, "cks.db");
        localCookieStore = new PropertiesCookieStore(localFile.getAbsolutePath());
      }
      cookieStore = localCookieStore;
      // useSystemProperties applies the JVM's proxy and TLS system properties, and start must run
      // before the client can execute requests.
      httpClient = HttpAsyncClients.custom().setDefaultRequestConfig(localHttpConfig).setDefaultCookieStore(localCookieStore).setSSLHostnameVerifier(new DefaultHostnameVerifier()).useSystemProperties().build();
      httpClient.start();
    }
    // Each part is built only when missing, so init can be repeated and restores what release
    // cleared.
    if (cacheHandler == null) {
      cacheHandler = new FrameExecutor(WorkerFactory.create());
    }
    if (defaultHandler == null) {
      defaultHandler = new FrameExecutor(ExecutorProvider.getWorkerLooper());
    }
    return this;
  }
  
  public ConnectionHandler getRequestHandler()
  {
    return handler;
  }
  
  @Override
  public void close()
    throws IOException
  {
    release();
  }
  
  public CookieStore getCookieStore()
  {
    return cookieStore;
  }
}
