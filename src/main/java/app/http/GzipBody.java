package app.http;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

// Wraps an entity and hands out its content gzip-decompressed; the length is unknown.
class GzipBody
  extends HttpEntityWrapper
{
  public GzipBody(HttpEntity paramHttpResponse)
  {
    super(paramHttpResponse);
  }
  
  @Override
  public InputStream getContent()
    throws IOException
  {
    return new GZIPInputStream(wrappedEntity.getContent());
  }
  
  @Override
  public long getContentLength()
  {
    // -1 marks the length as unknown, because the decompressed size differs from the size on the
    // wire.
    return -1L;
  }
}
