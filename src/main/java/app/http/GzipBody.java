package app.http;

import b.a.b.m_2;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

// Wraps an entity and hands out its content gzip-decompressed; the length is unknown.
class GzipBody
  extends b.a.b.h.f
{
  public GzipBody(m_2 paramHttpResponse)
  {
    super(paramHttpResponse);
  }
  
  @Override
  public InputStream f()
    throws IOException
  {
    return new GZIPInputStream(c.f());
  }
  
  @Override
  public long c()
  {
    // -1 marks the length as unknown, because the decompressed size differs from the size on the
    // wire.
    return -1L;
  }
}
