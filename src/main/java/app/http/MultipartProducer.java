/*
 * Streams a multipart/form-data POST body built from an HttpItem's params. generateRequest first
 * lays the body out as an ordered list of byte buffers and file parts, then announces its exact
 * length with a non-chunked entity. On each call, produceContent writes that list front to back,
 * drops the parts it finishes, and stops at the first part the encoder cannot take in full.
 * Progress goes to the item through setRange, and releaseParts closes open files on failure, reset
 * or close.
 */
package app.http;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.nio.ContentEncoder;
import org.apache.http.nio.ContentEncoderChannel;
import org.apache.http.nio.FileContentEncoder;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.protocol.HttpAsyncRequestProducer;
import org.apache.http.protocol.HttpContext;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class MultipartProducer implements HttpAsyncRequestProducer {
	protected static void log(String msg) {
		android.util.Log.e("FileUploadProducer", msg);
	}

	private final String boundary;
	private ArrayList<Object> parts;
	public HttpItem item;
	public HttpPost request;
	/**
	 * totalLength is the Content-Length announced in generateRequest; sentLength counts the bytes
	 * the encoder has accepted since then.
	 */
	private long totalLength = 0, sentLength = 0;
	
	public MultipartProducer(HttpItem item, HttpPost request) {
		boundary = "--------FUZFileUploadboundary" + System.currentTimeMillis();
		this.item=item;
		this.request=request;
	}

	/**
	 * Returns the body length in bytes, the sum of every buffer and file length placed in parts.
	 * All text fields share one leading buffer, and each file adds a header buffer followed by its
	 * FilePart, so the capacity is two per file plus the field buffer and the closing buffer.
	 */
	private long buildBody(){
		RequestParams params =item.params;
		parts=new ArrayList<Object>(params.fileParams.size()*2+2);
		
		StringBuilder sb = new StringBuilder(8096);
		for(Map.Entry<String, RequestParams.Param> entry:params.params.entrySet()){
			RequestParams.Param p=entry.getValue();
			sb.append("--")
			  .append(boundary)
			  .append("\r\nContent-Disposition: form-data; name=\"")
			  .append(p.name)
			  .append("\"\r\n\r\n")
			  .append(p.value)
			  .append("\r\n");
		}
		byte[] bytes = sb.toString().getBytes();
		parts.add(ByteBuffer.wrap(bytes));
		long len=bytes.length;
		
	  boolean multi = false;
	   for(Map.Entry<String, RequestParams.Param> entry:params.fileParams.entrySet()){
               RequestParams.Param p=entry.getValue();
               FilePart part=new FilePart(p.file);
               // Empty files are left out, and so are missing ones, because File.length reports 0
               // for a file that does not exist.
               if (part.length != 0) {
            	   sb.setLength(0);
            	   // The CRLF ends the previous file's content; the first file needs none because
            	   // every text field already ends with one.
            	   if(multi)sb.append("\r\n");else multi=true;
                   sb.append("--")
                     .append(boundary)
                     .append("\r\nContent-Disposition: form-data; name=\"")
                     .append(p.name)
                       .append("\"; filename=\"")
                       .append(p.file.getName())
                       .append("\"\r\nContent-Type: ")
                       .append(p.value)
                       .append("\r\n\r\n");
                   // The length counts these exact bytes, so the charset used by getBytes cannot
                   // make the Content-Length differ from what is written.
                   byte[] temp = sb.toString().getBytes();
                   parts.add(ByteBuffer.wrap(temp));
                   len += temp.length;
		
	           parts.add(part);
	           len += part.length;
               }
           }
	   
           sb.setLength(0);
           // With no non-empty file, the closing delimiter follows the last field without an extra
           // CRLF.
           if(multi)sb.append("\r\n");
           sb.append("--")
             .append(boundary)
             .append("--\r\n");
           byte[] temp = sb.toString().getBytes();
           parts.add(ByteBuffer.wrap(temp));
           len += temp.length;
           return len;
	}
	
	@Override
	public HttpRequest generateRequest() throws IOException, HttpException {
		// The body is rebuilt and sentLength reset on every call, so the announced length matches
		// the parts about to be streamed.
		totalLength=buildBody();
        BasicHttpEntity m = new BasicHttpEntity();
        m.setChunked(false);
        sentLength=0;
        m.setContentLength(totalLength);
		log("generateRequest:len="+totalLength);
        m.setContentType("multipart/form-data; boundary=" + boundary);
        request.setEntity(m);
        return request;
	}

	@Override
	public synchronized HttpHost getTarget() {
		return URIUtils.extractHost(request.getURI());
	}

	@Override
	public synchronized void produceContent(ContentEncoder encoder,	IOControl tstate) throws IOException {
		log("produceContent:");
          if(parts==null||parts.size()==0){
        	  encoder.complete();
        	  return;
          }
         // r is the count before this call and is used to size the progress step below.
         long r=sentLength;
         for(Iterator<Object> it=parts.iterator();it.hasNext();){
        	 Object obj=it.next();
        	 if(obj instanceof ByteBuffer){
        		 ByteBuffer buf=(ByteBuffer)obj;
        		 if(buf.hasRemaining()){
            		 sentLength+=encoder.write(buf);
            		 // A partly written buffer keeps its position and stays first in the list for
            		 // the next call.
            		 if(buf.hasRemaining())break;
        		 }
        		 it.remove();
        	 }else if(obj instanceof FilePart){
        		 FilePart part=(FilePart)obj;
        		 // The file is opened on first use and closed as soon as its last byte is sent.
        		 if(part.raf==null){
        			 part.raf=new RandomAccessFile(part.file,"r");
        			 part.channel=part.raf.getChannel();
        		 }
        		 long s1;
        		 // A FileContentEncoder copies straight from the channel; other encoders receive
        		 // the file through a channel wrapper.
        		 if(encoder instanceof FileContentEncoder){
					s1=((FileContentEncoder) encoder).transfer(part.channel, part.position, part.length-part.position);
        		 }else{
            	     FileChannel ch = part.channel;
            		 s1 = ch.transferTo(part.position, part.length, new ContentEncoderChannel(encoder));
        		 }
        		 if(s1>0){
            		 part.position+=s1;
        			 sentLength+=s1;
        		 }
        		 // A file that is not fully sent stops the loop, and the next call continues from
        		 // part.position.
        		 if(part.position<part.length)break;
        		 part.close2();
        		 it.remove();
        	 }
         }
         // report progress after 40 KiB, 1% of the body, or at the end
         long delta=sentLength-r;
         // Example: with a 1,000,000-byte body, a call that sends 12,000 bytes passes the 1% mark
         // of 10,000 and reports; a call that finishes the body reports whatever it sent.
         if(delta>1024*40||delta>(long)(0.01f*totalLength)||delta>0&&sentLength==totalLength)item.setRange(sentLength,totalLength);
         // complete() is called only after every part has been removed.
         if(parts.size()==0)encoder.complete();
	}

	@Override
	public void requestCompleted(HttpContext context) {
		log("requestCompleted!");
		
	}

	@Override
	public void failed(Exception ex) {
		log("failed!");
		releaseParts();
	}
	
	/**
	 * length is fixed when the part is built, and position counts the bytes already handed to the
	 * encoder.
	 */
	public static class FilePart {
		private RandomAccessFile raf;
		private FileChannel channel;
		private long position=0,length=0;
		private File file;
		
		public FilePart(File fi){
			this.file=fi;
			length=fi.length();
		}
		
		/**
		 * Closes the channel and the file, prints any error, and nulls both, so a second call does
		 * nothing.
		 */
		public void close2(){
			if(channel!=null){
				try{
					channel.close();
				}catch(Exception ex){
					ex.printStackTrace();
				}
				channel=null;
			}
			if(raf!=null){
				try{
					raf.close();
				}catch(Exception ex){
					ex.printStackTrace();
				}
				raf=null;
			}
		}
	}

	@Override
	public boolean isRepeatable() {
		log("isRepeatable!");
		// Sent parts are removed from the list, so the content cannot be produced again from this
		// state; only generateRequest rebuilds it.
		return false;
	}

	@Override
	public synchronized void resetRequest() throws IOException {
		log("resetRequest!");
		releaseParts();
	}

	@Override
	public synchronized void close() throws IOException {
		log("close!");
		releaseParts();
	}
	
	/**
	 * Closes any file still open and empties the list; a later produceContent then completes the
	 * body at once.
	 */
	private void releaseParts(){
		if(parts==null||parts.size()==0)return;
        for(Iterator<Object> it=parts.iterator();it.hasNext();){
                Object obj=it.next();
                if(obj instanceof ByteBuffer){
                        it.remove();
                }else if(obj instanceof FilePart){
                        FilePart part=(FilePart)obj;
                        part.close2();
                        it.remove();
                }
         }
        parts.clear();
	}

}
