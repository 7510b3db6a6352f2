/*
 * Shared constants together with the callback and handler interfaces of the HTTP layer; HttpCenter
 * implements it, so the names are in scope there. ConnectionHandler is the dispatch contract that
 * HttpCenterHandler fulfils. The callback interfaces split delivery into raw bytes, strings,
 * progress and whole responses, and the combined listeners extend several of them at once.
 */
package app.http;

import app.ext.frame.FrameExecutor;

import org.apache.http.HttpResponse;
import org.apache.http.nio.client.HttpAsyncClient;

public interface HttpConstants
{
  public static final int BUFFER_SIZE = 256;
  public static final int CHUNK_SIZE = 256;
  /**
   * Same codes FileDownloader throws on cancel and on a size mismatch when resuming.
   */
  public static final int ERROR_CANCELLED = 4100;
  public static final int ERROR_SIZE_MISMATCH = 4099;
  public static final int FLAG_NONE = 0;
  public static final int MASK_BYTE = 255;
  public static final int MASK_GREEN = 65280;
  public static final int MASK_HIGH = 40960;
  public static final int MAX_BYTE = 255;
  public static final int MODE_NORMAL = 0;
  public static final int MODE_SINGLE = 1;
  public static final int PRIORITY_NONE = 0;
  /**
   * Equals the 1% factor in FileDownloader's progress throttle.
   */
  public static final float RATIO_MIN = 0.01F;
  public static final int RETRY_LIMIT = 5;
  public static final int STATE_CANCELLED = 5;
  public static final int STATE_FAILED = 3;
  public static final int STATE_FINISHED = 4;
  public static final int STATE_IDLE = 0;
  public static final int STATE_PAUSED = 2;
  public static final int STATE_RUNNING = 1;
  
  /**
   * Common supertype of every callback interface here, all of which extend it directly or through
   * another.
   */
  public static abstract interface BaseCallback {}
  
  public static abstract interface ConnectionHandler
  {
    public abstract HttpAsyncClient getCache();
    
    /**
     * HttpCenterHandler reads the fourth argument as bit 0x100 for the executor choice and the low
     * byte for the action.
     */
    public abstract int handleRequest(int paramInt1, Object paramObject, FrameExecutor.FrameRequest paramFrameRequest, int paramInt2, int paramInt3);
    
    /**
     * True registers the item under the tag and false unregisters it.
     */
    public abstract void registerListener(Object paramObject, HttpItem paramHttpItem, boolean paramBoolean);
  }
  
  public static abstract interface DataCallback
    extends HttpConstants.BaseCallback
  {
    public abstract void onData(HttpItem paramHttpItem, int paramInt, byte[] paramArrayOfByte, Exception paramException);
  }
  
  public static abstract interface DataProgressListener
    extends HttpConstants.DataCallback, HttpConstants.ProgressCallback {}
  
  public static abstract interface DataStringListener
    extends HttpConstants.DataCallback, HttpConstants.StringCallback {}
  
  /**
   * Bytes, progress and strings; ResponseCallback is not part of it.
   */
  public static abstract interface FullListener
    extends HttpConstants.DataCallback, HttpConstants.ProgressCallback, HttpConstants.StringCallback {}
  
  public static abstract interface ProgressCallback
    extends HttpConstants.BaseCallback
  {
    public abstract void onProgress(HttpItem paramHttpItem, long paramLong1, long paramLong2);
  }
  
  public static abstract interface ProgressStringListener
    extends HttpConstants.ProgressCallback, HttpConstants.StringCallback {}
  
  public static abstract interface ResponseCallback
    extends HttpConstants.BaseCallback
  {
    public abstract void onResponse(HttpItem paramHttpItem, HttpResponse paramHttpResult, Exception paramException);
  }
  
  public static abstract interface StringCallback
    extends HttpConstants.BaseCallback
  {
    public abstract void onString(HttpItem paramHttpItem, int paramInt, String paramString, Exception paramException);
  }
}
