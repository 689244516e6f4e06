/*
 * Encodes and decodes a negotiate context holding 16-bit values and a salt: value count, salt
 * length, the values, then the salt bytes. NegotiateRequest creates it with values {1} and a
 * 32-byte random salt; read rebuilds both arrays from a buffer.
 */
package net.ralrevel.negotiate;

import jcifs.internal.util.SMBUtil;
import jcifs.Configuration;

public class SaltedContext implements SmbNegotiateContext, SmbContext {
   private int[] values;
   private byte[] salt;

   public SaltedContext() {
   }

   public SaltedContext(Configuration connection, int[] values, byte[] salt) {
      this.values = values;
      this.salt = salt;
   }

   @Override
   public int getType() {
      return 1;
   }

   /**
    * Both 2-byte counts are read first; long arithmetic keeps count * 2 + saltLength from
    * overflowing before comparison with the clipped end. One value and 32 salt bytes consume 4 + 2
    * + 32 = 38.
    */
   @Override
   public int read(byte[] buffer, int offset, int length) {
      int end = Math.min(offset + length, buffer.length);
      if (length < 4 || offset < 0 || offset + 4 > end) {
         throw new IndexOutOfBoundsException("Negotiate context too short");
      }

      int count = SMBUtil.readInt2(buffer, offset);
      int saltLength = SMBUtil.readInt2(buffer, offset + 2);
      int index = offset + 4;
      if ((long)index + (long)count * 2L + (long)saltLength > (long)end) {
         throw new IndexOutOfBoundsException("Negotiate context data exceeds context length");
      }

      this.values = new int[count];

      for(int i = 0; i < count; ++i) {
         this.values[i] = SMBUtil.readInt2(buffer, index);
         index += 2;
      }

      this.salt = new byte[saltLength];
      System.arraycopy(buffer, index, this.salt, 0, saltLength);
      index += saltLength;
      return index - offset;
   }

   public int[] getValues() {
      return this.values;
   }

   /**
    * Null arrays are written as zero counts with no data, so an empty context writes 4 bytes.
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
      long saltLength;
      if (this.salt == null) {
         saltLength = 0L;
      } else {
         saltLength = (long)this.salt.length;
      }

      SMBUtil.writeInt2(saltLength, buffer, offset + 2);
      int index = offset + 4;
      int[] current = this.values;
      if (current != null) {
         for(int value : current) {
            SMBUtil.writeInt2((long)value, buffer, index);
            index += 2;
         }
      }

      if (this.salt != null) {
         System.arraycopy(this.salt, 0, buffer, index, this.salt.length);
         index += this.salt.length;
      }

      return index - offset;
   }

   /**
    * Matches write exactly: 2 per value, 4 for the two counts, plus the salt length, e.g. 38 for
    * {1} with 32 salt bytes.
    */
   @Override
   public int size() {
      return (this.values == null ? 0 : this.values.length * 2) + 2 * (1 + 1) + (this.salt == null ? 0 : this.salt.length);
   }
}
