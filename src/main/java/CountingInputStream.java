/*
 * Wraps a source stream and adds every byte taken from it to count and to PageView's session and
 * total traffic counters. Single-byte reads come from a 512-byte buffer refilled by one bulk read.
 * Array reads first drain bytes still buffered, then read straight from the source until len is
 * filled or the stream ends.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream wrapper that buffers single-byte reads and counts
 * the bytes read, both locally and in global counters.
 */
public final class CountingInputStream extends InputStream {

  private int pending;
  private int position;
  private byte[] buffer = new byte[512];
  private InputStream source;
  public int count;

  public CountingInputStream(InputStream in) {
    this.source = in;
  }

  public final int read(byte[] dest, int off, int len) throws IOException {
    int read = 0;

    if (pending > 0) {
      read = Math.min(pending, len);

      System.arraycopy(buffer, position, dest, off, read);

      pending -= read;
      position += read;
      off += read;
      len -= read;
    }

    while (len > 0) {
      int bytes;

      // End of stream yields -1 only when no byte was copied in this call; otherwise the partial
      // count is returned.
      if ((bytes = source.read(dest, off, len)) < 0) {
        if (read == 0)
          return -1;

        break;
      }

      PageView.trafficSession += bytes;
      PageView.trafficTotal += bytes;

      count += bytes;
      read += bytes;

      len -= bytes;
      off += bytes;
    }

    return read;
  }

  public final int read() throws IOException {
    if (pending < 1) {
      position = 0;
      pending = -1;
      pending = source.read(buffer, 0, 512);

      if (pending > 0) {
        PageView.trafficSession += pending;
        PageView.trafficTotal += pending;

        count += pending;
      }

      if (pending < 0) {
        return -1;
      }
    }

    --pending;

    return buffer[position++] & 0xff;
  }

  public final void close() throws IOException {
    source.close();
  }
}
