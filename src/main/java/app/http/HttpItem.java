/*
 * Runs one asynchronous HTTP request through a ConnectionHandler and passes the outcome to a
 * callback. start() registers the tag and posts EVENT_RETRY to the executor, which calls
 * handleEvent. Each retry event runs execute(), which builds a request producer and a response
 * consumer from requestType. It hands them, with an ItemCallback, to the executor's cache.
 * ItemCallback turns completion or failure into EVENT_COMPLETE, EVENT_FAILED or a delayed
 * EVENT_RETRY, so listener calls come from handleEvent as the executor dispatches them. The
 * current Future is exchanged through the synchronized swapFuture, and once the cancelled flag is
 * set, listener calls stop.
 */
package app.http;

import android.util.Log;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.BasicFuture;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.nio.client.methods.HttpAsyncMethods;
import org.apache.http.nio.protocol.HttpAsyncRequestProducer;
import org.apache.http.nio.protocol.HttpAsyncResponseConsumer;
import org.apache.http.util.EntityUtils;
import app.ext.frame.FrameExecutor;

import java.io.File;
import java.util.concurrent.Future;

public class HttpItem implements HttpConstants, HttpConstants.FullListener, FrameExecutor.FrameRequest{
	public static final int EVENT_COMPLETE=1000;
	public static final int EVENT_FAILED=1001;
	public static final int EVENT_PROGRESS=1002;
	public static final int EVENT_RETRY=1003;
	public static final int EVENT_CANCEL=1004;
	
	/**
	 * Receives every posted event through handleRequest, keeps the tag registry and supplies the
	 * cache that runs the request; it must be set before start().
	 */
	protected ConnectionHandler executor;
	/**
	 * Registered with the executor while the request is live and released after completion,
	 * failure or a notifying cancel; null means nothing gets registered.
	 */
	protected Object tag;
	protected int priority;
	protected String url;
	// low byte: request method (0 GET, 1 POST); high byte: response mode (0 string, 256 download to file)
	protected int requestType=1;
	protected RequestParams params;
	protected File file;
	/**
	 * resumeFrom is the byte offset a download restarts from, and a negative value asks
	 * prepareResume to read it from the ProgressFile; range holds the pair {sent, total} reported
	 * to a ProgressCallback.
	 */
	protected long resumeFrom=0,range[];
	/**
	 * Decremented by every EVENT_RETRY, including the first attempt, so the default 5 allows five
	 * attempts in all, because ItemCallback retries only while this is still above zero.
	 */
	protected int retryCount=5;
	/**
	 * Earliest time for the next retry, set one second after each attempt starts; ItemCallback
	 * delays a retry until this time is reached.
	 */
	protected long retryTime=0;
	protected String charset="UTF-8";
	protected Future<HttpResponse> future;
	/**
	 * Defaults to this item, whose callback methods do nothing; setListener maps null back to
	 * this.
	 */
	protected BaseCallback listener=this;
	/**
	 * Once true, handleEvent ignores every event except EVENT_CANCEL, and execute cancels a future
	 * it has just created.
	 */
	protected boolean cancelled=false;
	protected boolean debug=false;

	/**
	 * One callback instance serves every attempt, so it reads retry and cancel state from this
	 * item instead of keeping its own.
	 */
	protected FutureCallback<HttpResponse> callback = new ItemCallback(this);

	protected void log(String msg,Throwable e){
		if(debug){
			Log.e("ZHttpItem", this+"["+url+"]"+msg);
			if(e!=null)e.printStackTrace();
		}
	}
	
	/**
	 * Takes the current future out and posts it as EVENT_CANCEL so that handleEvent cancels it.
	 * With notify, the tag is released through the executor; without it, the tag is only dropped
	 * here.
	 */
	public void cancel(boolean notify){
		cancelled=true;
		Future<HttpResponse> f=this.swapFuture(null);
		if(f!=null){
			postEvent(EVENT_CANCEL, f, 256);
		}
		if(tag!=null){
			if(notify){
				dispatchTag(false);
			}else{
				tag=null;
			}
		}
	}
	//----CANCEL-------------------------------------------
	protected boolean cancelFuture(Object f){
		if(f==null)return false;
		Future<HttpResponse> future=(Future<HttpResponse>) f;
		if(future instanceof BasicFuture)((BasicFuture<HttpResponse>)future).cancel();
		else future.cancel(true);
		return true;
	}
	
	/**
	 * Replaces the stored future and returns the old one under the item's lock, so only one caller
	 * takes a given future.
	 */
	synchronized Future<HttpResponse> swapFuture(Future<HttpResponse> f){
		Future<HttpResponse> f1=future;
		future=f;
		return f1;
	}
	//----SETTINGS----------------------
	public HttpItem setExecutor(ConnectionHandler handler){
		executor=handler;
		return this;
	}
	
	public ConnectionHandler getExecutor(){
		return executor;
	}
	
	public HttpItem setListener(BaseCallback l){
		this.listener=l==null?this:l;
		return this;
	}
	
	public HttpItem setCharset(String charset){
		this.charset=charset;
		return this;
	}
	
	public HttpItem setUrl(String url){
		this.url=url!=null?url.trim():null;
		return this;
	}
	
	public String getUrl(){
		return url;
	}
	
	public HttpItem setPriority(int priority){
		this.priority=priority;
		return this;
	}
	
	public int getPriority(){
		return priority;
	}
	
	public HttpItem setTag(Object tag){
		this.tag=tag;
		return this;
	}

	public HttpItem setRequestType(int t){
		this.requestType=t;
		return this;
	}

	public HttpItem setRetryCount(int c){
		this.retryCount=c;
		return this;
	}
	//----FILES--------------------
	public HttpItem setTargetFile(String f,long resume_at){
		this.file=new File(f);
		this.resumeFrom=resume_at;
		return this;
	}
	
	public File getFile() {
		return file;
	}
	//----PARAMETERS-------------------
	public RequestParams getParams(){
		if(params==null)params=new RequestParams();
		return params;
	}
	//----SEND REQUEST---------------------------------------------------------
	public void start(){
		// Clearing the flag lets a cancelled item start again; the first attempt goes through the
		// same EVENT_RETRY path as later retries.
		this.cancelled=false;
		this.dispatchTag(true);
		postEvent(EVENT_RETRY, null, 257);
	}
	
	protected void execute(){
		// Cancels an attempt that is still running before replacing it.
		cancelFuture(swapFuture(null));
        prepareResume();
        Future<HttpResponse> f = executor.getCache().execute(createRequestProducer(), createHandler(), callback);
        swapFuture(f);
        // If cancel() ran before the new future was stored, it found no future to cancel; this
        // check cancels the new one instead.
        if(cancelled)cancelFuture(swapFuture(null));
	}
	
	/**
	 * With replace, the tag stays set and is registered again; without it, the field is cleared
	 * before the executor call, so a later dispatch does nothing.
	 */
	protected void dispatchTag(boolean replace){
		if(tag!=null){
			Object t=tag;
			if(!replace)tag=null;
			this.executor.registerListener(t, this, replace);
		}
	}

	/**
	 * Only download mode changes the offset. Example: resumeFrom 500 with a 300-byte file restarts
	 * at 0 with range {0,1}. A range {400, L} where L equals the file length resumes at 400. A
	 * negative resumeFrom takes the offset stored in the ProgressFile state after that state has
	 * been validated.
	 */
	protected void prepareResume(){
		if((requestType&0xff00)==256){
		if(range==null)range=new long[]{0,1};
		if(!file.exists()||(resumeFrom>0&&resumeFrom>file.length())){
			resumeFrom=0;
			range[0]=0;range[1]=1;
		}else if(range[0]>0&&range[1]>0&&range[1]==file.length()){
			resumeFrom=range[0];
		}else if(resumeFrom<0){
			ProgressFile f1=new ProgressFile(file,true);
			resumeFrom=f1.getOffset();
			f1.close();
		}
		}
	}
	
	/**
	 * A high byte other than 0 or 256 leaves the consumer null.
	 */
	protected HttpAsyncResponseConsumer<HttpResponse> createHandler() {
		HttpAsyncResponseConsumer<HttpResponse> handler=null;
		switch(requestType&0xff00){
		case 0:
			handler=HttpAsyncMethods.createConsumer();
		break;
		case 256:
			handler=new FileDownloader(this, file);
		break;
		}
		return handler;
	}

	/**
	 * GET puts params in the query string; POST sends them as a form body, or as multipart when
	 * files were added. A low byte other than 0 or 1 returns null.
	 */
	protected HttpAsyncRequestProducer createRequestProducer() {
		HttpAsyncRequestProducer producer=null;
		switch(requestType&0xff){
		case 0:{
			HttpGet request = new HttpGet(params!=null?params.buildUrl(url):url);
			if(resumeFrom>0)if((requestType&0xff00)==256){
				// For example, resumeFrom 1024 sends "Range: bytes=1024-", which asks for the rest
				// of the file.
				request.addHeader("Range", String.format("bytes=%d-", resumeFrom));
			}
			addEncodingHeader(request);
			producer=HttpAsyncMethods.create(request);
		}break;
		case 1:{
			HttpPost request = new HttpPost(url);
			if(params!=null){
				if(params.fileParams!=null&&params.fileParams.size()!=0){
					// Upload progress restarts at {0,1}, and the break leaves the switch, which
					// skips the plain producer below.
					if(range==null)range=new long[2];
					range[0]=0;range[1]=1;
					addEncodingHeader(request);
					producer=new MultipartProducer(this,request);
					break;
				}
				// An encoding failure is only printed, and the POST goes out with no body.
				try{if(params.params.size()>0)request.setEntity(new UrlEncodedFormEntity(params.toPairs(),"UTF-8"));}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			addEncodingHeader(request);
			producer=HttpAsyncMethods.create(request);
		}break;
		}
		return producer;
	}
	//-----GZIP-COMPRESS
	public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	public static final String ENCODING_GZIP = "gzip";
	
	/**
	 * Off by default; when on, requests ask for gzip and decompressResponse unwraps the response.
	 */
	protected boolean gzipEnabled=false;
	
	protected void addEncodingHeader(HttpUriRequest request){
		if(!this.gzipEnabled)return;
		if(!request.containsHeader(HEADER_ACCEPT_ENCODING))request.addHeader(HEADER_ACCEPT_ENCODING,ENCODING_GZIP);
	}
	
	/**
	 * Wraps the entity in GzipBody when any Content-Encoding element is gzip, compared without
	 * case; otherwise the response stays as it is.
	 */
	protected void decompressResponse(HttpResponse r){
		HttpEntity response;
		if((response = r.getEntity())==null)return;
		Header encodings;
		if((encodings = response.getContentEncoding())==null){
			return;
      }
      HeaderElement[] codecs = encodings.getElements();
      for(HeaderElement codec : codecs) {
          if(codec.getName().equalsIgnoreCase(ENCODING_GZIP)) {
              r.setEntity(new GzipBody(response));
              return;
          }
      }
	}
	
	/**
	 * The last argument to handleRequest is 0 here; in that place ItemCallback passes the
	 * milliseconds left before retryTime.
	 */
	protected int postEvent(int event,Object data,int flag){
		return executor.handleRequest(event, data, this, flag,0);
	}
	//----HANDLE Events----------
	@Override
	public void handleEvent(int event, int msgtag, Object data) {
		switch(event){
		case EVENT_COMPLETE:
			// The body is decompressed before it is read. StringCallback takes precedence over
			// DataCallback, and in download mode the string is empty. A read failure reaches the
			// listener with null data and the exception, and the tag is released after either
			// outcome.
			if(!cancelled)if(listener!=null){
				HttpResponse r=(HttpResponse)data;
				decompressResponse(r);
				int code=r.getStatusLine().getStatusCode();
				if(listener instanceof StringCallback)try {
						String str=(requestType&0xff00)==0?EntityUtils.toString(r.getEntity(),charset):"";
						((StringCallback)listener).onString(this,code,str,null);
					} catch (Exception e) {
						log("IA_Complete", e);
						((StringCallback)listener).onString(this,code,null,e);
					}
				else if(listener instanceof DataCallback)try {
						byte[] bin=EntityUtils.toByteArray(r.getEntity());
						((DataCallback)listener).onData(this,code,bin,null);
					} catch (Exception e) {
						log("IA_Complete", e);
						((DataCallback)listener).onData(this,code,null,e);
					}
				dispatchTag(false);
			}
		break;
		case EVENT_FAILED:
			if(!cancelled)if(listener!=null){
				// Failures reach the listener with code 0 and no data.
				Exception e=(Exception)data;
				if(listener instanceof StringCallback)((StringCallback)listener).onString(this,0,null,e);
				else if(listener instanceof DataCallback)((DataCallback)listener).onData(this,0,null,e);
				dispatchTag(false);
			}
		break;
		case EVENT_PROGRESS:
			if(!cancelled)if(listener!=null)if(listener instanceof ProgressCallback)((ProgressCallback)listener).onProgress(this, range[0], range[1]);
		break;
		case EVENT_RETRY:
			if(!cancelled)if(listener!=null){
				// Each attempt sets retryTime one second ahead, so a quick failure waits out the
				// rest of that second in ItemCallback. An exception while building or starting the
				// request becomes EVENT_FAILED, which does not retry.
				--retryCount;
				log("request,retry count left:"+retryCount,null);
				try {
					retryTime=System.currentTimeMillis()+1000;
					execute();
				} catch (Exception e) {
					postEvent(EVENT_FAILED, e, 0);
				}
			}
		break;
		case EVENT_CANCEL:
			// This case carries the future taken by cancel() and runs even after cancelled is set.
			Object f=data;
			cancelFuture(f);
		break;
		}
	}
	
	/**
	 * Keeps the total at least 1 and never below start; for example, setRange(500, 0) stores {500,
	 * 500}. The event is posted only for a ProgressCallback listener.
	 */
	public void setRange(long start,long end){
		if(range==null)range=new long[2];
		if(end==0)end=1;
		if(end<start)end=start;
		range[0]=start;
		range[1]=end;
		if(listener!=null)if(listener instanceof ProgressCallback)postEvent(EVENT_PROGRESS, null, 1);
	}
	
	/**
	 * These empty methods let the item act as its own listener that does nothing.
	 */
	@Override
	public void onProgress(HttpItem item, long progress, long max) {
	}

	@Override
	public void onData(HttpItem item, int code, byte[] bin, Exception ex) {
	}

	@Override
	public void onString(HttpItem item, int code, String str, Exception error) {
	}
}
