/*
 * Receives the async client's outcome for an HttpItem, clears the item's stored future, and posts
 * the outcome as an event through the item's executor instead of calling the listener itself.
 */
package app.http;

import org.apache.http.HttpResponse;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import app.ext.utils.ServiceException;

import java.net.ConnectException;
import java.net.UnknownHostException;

class ItemCallback implements FutureCallback<HttpResponse> {

	final HttpItem owner;
	
	ItemCallback(HttpItem o) {
		owner=o;
	}

	@Override
	public void cancelled() {
		owner.log("cancelled:"+this+owner.url, null);
		if(owner.future!=null)owner.swapFuture(null);
		owner.dispatchTag(false);
		if(!owner.cancelled)if(owner.listener==null){}
	}

	@Override
	public void completed(HttpResponse result) {
		owner.log("completed", null);
		if(owner.future!=null)owner.swapFuture(null);
		if(!owner.cancelled)if(owner.listener!=null){
			owner.postEvent(HttpItem.EVENT_COMPLETE, result, 0);
			return;
		}
	}

	@Override
	public void failed(Exception error) {
		owner.log("failed:",error);
		if(owner.future!=null)owner.swapFuture(null);
		if(!owner.cancelled)if(owner.listener!=null){
			// Only connection-level failures and ServiceException code 4099 are retried, and only
			// while retryCount is above zero; any other failure is reported at once. Example: an
			// attempt started at T fails at T+300 ms, so the retry is posted with a 700 ms delay.
			if(owner.retryCount>0&&(
				error instanceof ConnectTimeoutException||
				error instanceof HttpHostConnectException||
				error instanceof ConnectException||error instanceof UnknownHostException||
				(error instanceof ServiceException&&((ServiceException)error).code==4099)
			)){
				long t=System.currentTimeMillis();
				if(t>owner.retryTime)
					owner.postEvent(HttpItem.EVENT_RETRY, null, 257);
				else
					owner.executor.handleRequest(HttpItem.EVENT_RETRY, null, owner,257,(int)(owner.retryTime-t));
			}else owner.postEvent(HttpItem.EVENT_FAILED, error, 0);
		}
	}
}
