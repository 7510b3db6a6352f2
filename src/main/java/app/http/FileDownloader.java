/*
 * Streams an HTTP response body into a file through Apache HttpAsyncClient's non-blocking consumer
 * callbacks, and can resume a partial download. onResponseReceived stores the response.
 * onEntityEnclosed then opens the file, sized and positioned from Content-Range when usable or
 * from the entity length otherwise. onContentReceived writes each chunk at the tracked offset,
 * saves progress through ProgressFile and reports to the HttpItem. buildResult returns the stored
 * response with its entity swapped for the written file. releaseResources closes the file, channel
 * and tracker, and is also called as soon as the decoder reports completion.
 */
package app.http;

import android.util.Log;

import app.ext.utils.ServiceException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.nio.ContentDecoder;
import org.apache.http.nio.ContentDecoderChannel;
import org.apache.http.nio.FileContentDecoder;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.protocol.AbstractAsyncResponseConsumer;
import org.apache.http.protocol.HttpContext;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class FileDownloader
  extends AbstractAsyncResponseConsumer<HttpResponse>
{
  private File file;
  private FileChannel channel;
  private RandomAccessFile raf;
  /**
   * Offset at the last progress report, used to throttle notifications.
   */
  private long lastNotified = 0L;
  public HttpItem listener;
  /**
   * Records offset and length next to the file; created by prepareFile.
   */
  private ProgressFile progressTracker;
  /**
   * Set by onResponseReceived and read by parseContentRange and createResponse, which therefore
   * run only after it.
   */
  private HttpResponse response;
  
  public FileDownloader(HttpItem paramHttpItem, File paramFile) {
	  listener = paramHttpItem;
	  file = paramFile;
  }
  
  @Override
  protected HttpResponse buildResult(HttpContext paramRequestContext)
  throws Exception
  {
	  return createResponse(paramRequestContext);
  }
  
  protected HttpResponse createResponse(HttpContext paramRequestContext)
  throws Exception
  {
	  FileEntity localFileBody = new FileEntity(file);
	  localFileBody.setContentType(response.getFirstHeader("Content-Type"));
	  response.setEntity(localFileBody);
	  return response;
  }
  
  /**
   * Reads "start-end/total". A missing header or an unparsable value gives false. A size mismatch
   * or a failure to prepare the file is thrown.
   */
  protected boolean parseContentRange()
  throws IOException
  {
	  boolean bool1 = false;
	  Header localHeader = response.getFirstHeader("Content-Range");
	  if (localHeader != null)
	  {
		  // The bracket is a character class, so every one of those characters is removed wherever
		  // it appears; bytes 100-199/1000 becomes 100-199/1000 without the prefix.
		  String str = localHeader.getValue().replaceAll("[(bytes) \t\r\n]", "");
		  if ((str != null) && (str.length() != 0))
		  {
			  int i = str.indexOf('-');
			  if (i >= 0)
			  {
				  int j = str.indexOf('/', i + 1);
				  if (j >= 0)
				  {
					  // an unparsable number leaves the result false, other failures are thrown
					  try
					  {
						  // Only start and total are parsed and the end value is not read; a total
						  // of * fails to parse and leaves the result false.
						  long start = Long.parseLong(str.substring(0, i));
						  long total = Long.parseLong(str.substring(j + 1));
						  // Resuming needs the file to be exactly total bytes long already, as
						  // prepareFile sizes it; against a 1000-byte file, 500-999/1000 resumes
						  // at 500, while any other length deletes the file and fails with 4099.
						  if ((start > 0L) && (total != file.length()))
						  {
							  file.delete();
							  throw new ServiceException("Error:dataFile size dismatch!", 4099);
						  }
						  prepareFile(start, total);
						  bool1 = true;
					  }
					  catch (NumberFormatException localException) {}
				  }
			  }
		  }
	  }
	  return bool1;
  }
  
  @Override
  protected void onEntityEnclosed(HttpEntity paramHttpResponse, ContentType paramResponseHeaders)
  throws IOException
  {
	  // Only the first call prepares the file; once raf is open, later calls do nothing.
	  if (raf == null)
	  {
		  if (!parseContentRange()) {
			  // Without a usable Content-Range the download starts again at 0; a length of -1
			  // makes prepareFile delete the old file and track 0/0.
			  prepareFile(0L, paramHttpResponse.getContentLength());
		  }
		  channel = raf.getChannel();
	  }
  }
  
  @Override
  protected void onContentReceived(ContentDecoder paramTransferSource, IOControl paramTransferState)
  throws IOException
  {
	  long chunkSize = 20480L;
	  // Data arriving after the consumer is done, or before onEntityEnclosed opened the channel,
	  // aborts with 4100.
	  if ((isDone()) || (channel == null)) {
		  throw new ServiceException("request is cancelled", 4100);
	  }
	  // Chunk sizing: 5000 bytes remaining read 5000, an unknown or exhausted length reads 4096,
	  // and otherwise at most 20480 per call.
	  long remaining = progressTracker.length - progressTracker.offset;
	  if (remaining <= 0L) {
		  chunkSize = 4096L;
	  } else if (remaining <= 20480L) {
		  chunkSize = remaining;
	  }
	  long transferred;
	  if (paramTransferSource instanceof FileContentDecoder) {
		  // Both paths write at an explicit offset, so the file position is tracked only by
		  // progressTracker.offset.
		  transferred = ((FileContentDecoder) paramTransferSource).transfer(channel, progressTracker.offset, chunkSize);
	  } else {
		  transferred = channel.transferFrom(new ContentDecoderChannel(paramTransferSource), progressTracker.offset, chunkSize);
	  }
	  if (transferred > 0L)
	  {
		  progressTracker.offset += transferred;
	  }
	  // On completion the tracker is discarded and resources released before the final report,
	  // which passes the offset as both done and total.
	  if (paramTransferSource.isCompleted())
	  {
		  long done = progressTracker.offset;
		  progressTracker.discard();
		  releaseResources();
		  Log.e("zdownload", "notifyProgress:" + done + "/" + done);
		  listener.setRange(done, done);
	  }
	  else
	  {
		  long total;
		  if (progressTracker.length > 0L) {
			  total = progressTracker.length;
		  } else {
			  // With an unknown length the total is kept 100 KB ahead, so offset 300000 reports
			  // 300000/402400 and never reaches full before completion.
			  total = progressTracker.offset + 102400L;
		  }
		  // report progress after 40 KB, 1% of the total or at the end
		  if ((progressTracker.offset - lastNotified > 40960L) || (progressTracker.offset - lastNotified > (long)(0.01F * total)) || ((progressTracker.length > 0L) && (progressTracker.offset >= progressTracker.length)))
		  {
			  // The channel is forced to disk before the tracker saves the offset. Because either
			  // rule can fire, a 1,000,000-byte total reports after every 10,000 or more new
			  // bytes.
			  lastNotified = progressTracker.offset;
			  channel.force(true);
			  progressTracker.save(true);
			  listener.setRange(progressTracker.offset, total);
		  }
	  }
  }
  
  @Override
  protected void releaseResources()
  {
	  // Each resource is nulled after closing, so a repeated call skips it and onContentReceived
	  // treats a null channel as cancelled.
	  if (raf != null)
	  {
		  try
		  {
			  raf.close();
		  }
		  catch (Exception localException)
		  {
			  localException.printStackTrace();
		  }
		  raf = null;
	  }
	  if (channel != null)
	  {
		  try
		  {
			  channel.close();
		  }
		  catch (Exception localException)
		  {
			  localException.printStackTrace();
		  }
		  channel = null;
	  }
	  if (progressTracker != null)
	  {
		  progressTracker.close();
		  progressTracker = null;
	  }
  }
  
  /**
   * Creates parent directories, records start and total in a new ProgressFile and opens the file
   * read-write. A negative total deletes the file and resets to 0/0, and a positive total presizes
   * the file, which is the length parseContentRange checks on resume.
   */
  public void prepareFile(long paramLong1, long paramLong2)
  throws IOException
  {
	  file.getParentFile().mkdirs();
	  if (paramLong2 < 0L)
	  {
		  file.delete();
		  paramLong1 = 0L;
		  paramLong2 = 0L;
	  }
	  for (;;)
	  {
		  progressTracker = new ProgressFile(file, false);
		  progressTracker.update(paramLong1, paramLong2);
		  raf = new RandomAccessFile(file, "rw");
		  if (paramLong2 > 0L)
		  {
			  raf.setLength(paramLong2);
			  raf.close();
			  raf = new RandomAccessFile(file, "rw");
		  }
		  return;
	  }
  }
  
  @Override
  protected void onResponseReceived(HttpResponse paramHttpResult)
  {
	  // Only stores the response; the file is opened later, in onEntityEnclosed.
	  response = paramHttpResult;
  }
}
