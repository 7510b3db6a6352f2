/*
 * Implements the ConnectionHandler that HttpCenter hands out. It exposes the center's async
 * client, routes request operations to one of the center's two FrameExecutors, and adds or removes
 * HttpItems in the center's per-tag lists. The center's fields are read on every call, so after
 * release getCache returns null and handleRequest returns 0.
 */
package app.http;

import app.ext.frame.FrameExecutor;

import org.apache.http.nio.client.HttpAsyncClient;

import java.util.ArrayList;

class HttpCenterHandler
  implements HttpConstants.ConnectionHandler
{
  final HttpCenter center;
  
  HttpCenterHandler(HttpCenter paramHttpCenter)
  {
    center = paramHttpCenter;
  }
  
  @Override
  public HttpAsyncClient getCache()
  {
    return center.httpClient;
  }
  
  @Override
  public int handleRequest(int paramInt1, Object paramObject, FrameExecutor.FrameRequest paramFrameRequest, int paramInt2, int paramInt3)
  {
    // Remains 0 when the chosen executor is null.
    int result = 0;
    // bit 0x100 selects the executor, the low byte the action
    FrameExecutor localExecutor;
    if ((paramInt2 & 0x100) == 0) {
      localExecutor = center.cacheHandler;
    } else {
      localExecutor = center.defaultHandler;
    }
    if (localExecutor != null)
    {
      // Actions are 0 enqueue, 1 enqueue only when indexOf finds no match, 2 remove, 3 cancel, 4
      // remove then enqueue, and 5 cancel then enqueue. Actions 2 and 3 and unknown codes return
      // the flags unchanged, so 0x102 returns 0x102.
      switch (paramInt2 & 0xFF)
      {
      case 0:
        paramInt2 = localExecutor.enqueue(paramInt1, 0, paramObject, paramFrameRequest, paramInt3);
        break;
      case 1:
        if (localExecutor.indexOf(paramInt1, paramFrameRequest) < 0) {
          paramInt2 = localExecutor.enqueue(paramInt1, 0, paramObject, paramFrameRequest, paramInt3);
          break;
        }
        paramInt2 = 0;
        break;
      case 2:
        localExecutor.remove(paramInt1, paramFrameRequest);
        break;
      case 3:
        localExecutor.cancel(paramFrameRequest);
        break;
      case 4:
        localExecutor.remove(paramInt1, paramFrameRequest);
        paramInt2 = localExecutor.enqueue(paramInt1, 0, paramObject, paramFrameRequest, paramInt3);
        break;
      case 5:
        localExecutor.cancel(paramFrameRequest);
        paramInt2 = localExecutor.enqueue(paramInt1, 0, paramObject, paramFrameRequest, paramInt3);
        break;
      default:
        break;
      }
      result = paramInt2;
    }
    return result;
  }
  
  @Override
  public void registerListener(Object paramObject, HttpItem paramHttpItem, boolean paramBoolean)
  {
    synchronized (center.listenersByTag)
    {
      if (paramBoolean)
      {
        ArrayList<HttpItem> localArrayList = center.listenersByTag.get(paramObject);
        if (localArrayList == null)
        {
          localArrayList = new ArrayList<>(4);
          center.listenersByTag.put(paramObject, localArrayList);
        }
        localArrayList.add(paramHttpItem);
      }
      else
      {
        ArrayList<HttpItem> localArrayList = center.listenersByTag.get(paramObject);
        if (localArrayList != null)
        {
          localArrayList.remove(paramHttpItem);
          if (localArrayList.size() == 0) {
            center.listenersByTag.remove(paramObject);
          }
        }
      }
    }
  }
}
