import java.io.ByteArrayOutputStream;

/**
 * ByteArrayOutputStream that exposes the underlying byte buffer.
 */
public final class ByteBufferStream extends ByteArrayOutputStream {

  public ByteBufferStream() {
  }

  public ByteBufferStream(int size) {
    super(size);
  }

  /**
   * Returns the internal array, not a copy. Only the first size() bytes are data, and a later
   * write may replace the array.
   */
  public final byte[] getBuffer() {
    return buf;
  }
}
