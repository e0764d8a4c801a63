/*
 * Writes shorts, ints, longs and length-prefixed UTF-8 strings to the wrapped stream with the
 * least significant byte first. The numeric writers reuse one 8-byte buffer, so calls on the same
 * instance must not overlap. writeString puts a two-byte length in front of its bytes and caps
 * both at Short.MAX_VALUE.
 */
package com.garrorel.android.internal;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class LittleEndianOutputStream extends FilterOutputStream {

  private final byte[] buffer = new byte[8];

  public LittleEndianOutputStream(OutputStream os) {
    super(os);
  }

  /**
   * Writes only the low 16 bits; 0x1234 produces the bytes 0x34, 0x12.
   */
  public final void writeShort(int v) throws IOException {
    buffer[0] = (byte)((v >> 0) & 0xff);
    buffer[1] = (byte)((v >> 8) & 0xff);
    out.write(buffer, 0, 2);
  }

  public final void writeInt(int v) throws IOException {
    buffer[0] = (byte)((v >> 0) & 0xff);
    buffer[1] = (byte)((v >> 8) & 0xff);
    buffer[2] = (byte)((v >> 16) & 0xff);
    buffer[3] = (byte)((v >> 24) & 0xff);
    out.write(buffer, 0, 4);
  }

  /**
   * Writes the low 32-bit half first, then the high half, each least significant byte first.
   */
  public final void writeLong(long v) throws IOException {
    int low = (int)v;
    buffer[0] = (byte)((low >> 0) & 0xff);
    buffer[1] = (byte)((low >> 8) & 0xff);
    buffer[2] = (byte)((low >> 16) & 0xff);
    buffer[3] = (byte)((low >> 24) & 0xff);
    int high = (int)(v >> 32);
    buffer[4] = (byte)((high >> 0) & 0xff);
    buffer[5] = (byte)((high >> 8) & 0xff);
    buffer[6] = (byte)((high >> 16) & 0xff);
    buffer[7] = (byte)((high >> 24) & 0xff);
    out.write(buffer, 0, 8);
  }

  public void writeString(String s) throws IOException {
    // The cut is in characters first; the byte count is capped again below, because multi-byte
    // characters can exceed the limit.
    if (s.length() > Short.MAX_VALUE) {
      s = s.substring(0, Short.MAX_VALUE);
    }
    final byte[] b = s.getBytes("UTF-8");
    // At most 32767, so the value always fits in the two-byte prefix.
    final int n = (short)Math.min(b.length, Short.MAX_VALUE);
    writeShort(n);
    write(b, 0, n);
  }
}
