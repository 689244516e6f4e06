/*
 * Encodes and decodes a negotiate context body holding a list of 16-bit values: a 2-byte count
 * followed by one 2-byte entry per value. NegotiateRequest builds it with values and calls write
 * and size; read refills values from a buffer.
 */
package net.ralrevel.negotiate;

import jcifs.internal.util.SMBUtil;
import jcifs.Configuration;

public class IntArrayContext implements SmbNegotiateContext, SmbContext {
   private int[] values;

   public IntArrayContext() {
   }

   public IntArrayContext(Configuration connection, int[] values) {
      this.values = values;
   }

   @Override
   public int getType() {
      return 2;
   }

   /**
    * Reads only within min(offset + length, buffer.length); the bound check uses long so a large
    * count cannot overflow. Returns bytes consumed, e.g. count 2 gives 2 + 4 = 6.
    */
   @Override
   public int read(byte[] buffer, int offset, int length) {
      int end = Math.min(offset + length, buffer.length);
      if (length < 2 || offset < 0 || offset + 2 > end) {
         throw new IndexOutOfBoundsException("Negotiate context too short");
      }

      int count = SMBUtil.readInt2(buffer, offset);
      int index = offset + 2;
      if ((long)index + (long)count * 2L > (long)end) {
         throw new IndexOutOfBoundsException("Negotiate context value count exceeds context length");
      }

      this.values = new int[count];

      for(int i = 0; i < count; ++i) {
         this.values[i] = SMBUtil.readInt2(buffer, index);
         index += 2;
      }

      return index - offset;
   }

   public int[] getValues() {
      return this.values;
   }

   /**
    * Mirrors read: null values writes count 0 and nothing else, returning 2; values {2, 1} write 6
    * bytes.
    */
   @Override
   public int write(byte[] buffer, int offset) {
      long count;
      if (this.values == null) {
         count = 0L;
      } else {
         count = (long)this.values.length;
      }

      SMBUtil.writeInt2(count, buffer, offset);
      int index = offset + 2;
      int[] current = this.values;
      if (current != null) {
         for(int value : current) {
            SMBUtil.writeInt2((long)value, buffer, index);
            index += 2;
         }
      }

      return index - offset;
   }

   /**
    * Gives 2 per value plus 4, e.g. 8 for {2, 1}.
    */
   @Override
   public int size() {
      int size;
      if (this.values != null) {
         size = this.values.length * 2;
      } else {
         size = 0;
      }

      return size + 4;
   }
}
