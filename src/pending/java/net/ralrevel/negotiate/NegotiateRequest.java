/*
 * Builds and serialises an SMB negotiate request from a jcifs Configuration. The constructor fixes
 * capabilities, the dialect list, the client GUID and, from SMB 3.1.1 up, the negotiate contexts;
 * writeBody lays these out and back-patches the context offset once dialects and padding are
 * placed. size gives the length to reserve.
 */
package net.ralrevel.negotiate;

import archive.model.ArchiveFlagged;
import jcifs.internal.util.SMBUtil;
import jcifs.Configuration;
import jcifs.CIFSContext;
import smb.SmbDialect;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class NegotiateRequest extends packet.BaseRequest<SizeSelector> implements ArchiveFlagged {
   private int capabilities;
   private byte[] clientGuid;
   private int[] dialects;
   private SmbNegotiateContext[] contexts;
   private int securityMode;
   private byte[] salt;

   public NegotiateRequest(Configuration connection, int securityMode) {
      super(connection, 0);
      this.clientGuid = new byte[16];
      this.securityMode = securityMode;
      // Capability bit 1 when DFS is enabled, bit 64 only for encryption with a maximum of SMB 3.0
      // or later; both OR into one int.
      if (!connection.isDfsDisabled()) {
         this.capabilities |= 1;
      }

      if (connection.isEncryptionEnabled() && connection.getMaximumVersion() != null && connection.getMaximumVersion().atLeast(SmbDialect.SMB300)) {
         this.capabilities |= 64;
      }

      // Dialects run from the greater of SMB 2.0.2 and the configured minimum up to the maximum,
      // in the set's iteration order.
      Set<SmbDialect> supported = SmbDialect.range(SmbDialect.max(SmbDialect.SMB202, connection.getMinimumVersion()), connection.getMaximumVersion());
      this.dialects = new int[supported.size()];
      int index = 0;
      for (SmbDialect dialect : supported) {
         this.dialects[index] = dialect.getDialect();
         index++;
      }

      if (connection.getMaximumVersion().atLeast(SmbDialect.SMB210)) {
         byte[] machineId = connection.getMachineId();
         byte[] guid = this.clientGuid;
         // Copies exactly 16 bytes of the machine id, so that id must be at least 16 bytes long;
         // below SMB 2.1 the GUID stays all zero.
         System.arraycopy(machineId, 0, guid, 0, guid.length);
      }

      List<SmbNegotiateContext> contextList = new LinkedList<>();
      if (connection.getMaximumVersion() != null && connection.getMaximumVersion().atLeast(SmbDialect.SMB311)) {
         // A fresh 32-byte random salt per request goes into the salted context; encryption adds a
         // second context with values {2, 1}.
         byte[] newSalt = new byte[32];
         connection.getRandom().nextBytes(newSalt);
         contextList.add(new SaltedContext(connection, new int[]{1}, newSalt));
         this.salt = newSalt;
         if (connection.isEncryptionEnabled()) {
            contextList.add(new IntArrayContext(connection, new int[]{2, 1}));
         }
      }

      this.contexts = contextList.toArray(new SmbNegotiateContext[contextList.size()]);
   }

   @Override
   protected int getExtraLength(byte[] buffer, int offset) {
      return 0;
   }

   @Override
   protected int writeBody(byte[] buffer, int offset) {
      // Fixed part: 2-byte structure size, dialect count, security mode, two reserved zero bytes,
      // 4-byte capabilities, then the 16-byte GUID.
      SMBUtil.writeInt2(36L, buffer, offset);
      SMBUtil.writeInt2((long)this.dialects.length, buffer, offset + 2);
      int index = offset + 4;
      SMBUtil.writeInt2((long)this.securityMode, buffer, index);
      SMBUtil.writeInt2(0L, buffer, index + 2);
      index += 4;
      SMBUtil.writeInt4((long)this.capabilities, buffer, index);
      index += 4;
      System.arraycopy(this.clientGuid, 0, buffer, index, 16);
      index += 16;
      // position of the context offset field, filled in once the contexts are written
      int contextOffsetIndex;
      // With contexts, count and reserved field are written now and the 4-byte offset slot is left
      // for later; without, all 8 bytes are zeroed.
      if (this.contexts != null && this.contexts.length != 0) {
         SMBUtil.writeInt2((long)this.contexts.length, buffer, index + 4);
         SMBUtil.writeInt2(0L, buffer, index + 6);
         contextOffsetIndex = index;
      } else {
         SMBUtil.writeInt8(0L, buffer, index);
         contextOffsetIndex = 0;
      }

      index += 8;
      for (int dialect : this.dialects) {
         SMBUtil.writeInt2((long)dialect, buffer, index);
         index += 2;
      }

      // The stored offset is relative to getHeaderStart, not to the body start.
      index += this.pad8(index);
      if (this.contexts != null && this.contexts.length != 0) {
         SMBUtil.writeInt4((long)(index - this.getHeaderStart()), buffer, contextOffsetIndex);
         for (SmbNegotiateContext context : this.contexts) {
            // Each context gets an 8-byte header: type, a 2-byte length patched after writing, and
            // 4 zero reserved bytes; data follows at dataIndex.
            SMBUtil.writeInt2((long)context.getType(), buffer, index);
            int lengthIndex = index + 2;
            index += 4;
            SMBUtil.writeInt4(0L, buffer, index);
            int dataIndex = index + 4;
            // Both the length field and the advance use the aligned size; a SaltedContext with one
            // value and a 32-byte salt writes 38 bytes before alignTo8.
            int length = packet.PacketUtil.alignTo8(context.write(buffer, dataIndex));
            SMBUtil.writeInt2((long)length, buffer, lengthIndex);
            index = dataIndex + length;
         }
      }

      return index - offset;
   }

   @Override
   protected SizeSelector createPacket(CIFSContext session, packet.BaseRequest<SizeSelector> request) {
      return new SizeSelector(session.getConfig());
   }

   public int getCapabilities() {
      return this.capabilities;
   }

   public byte[] getClientGuid() {
      return this.clientGuid;
   }

   public int[] getDialects() {
      return this.dialects;
   }

   public SmbNegotiateContext[] getContexts() {
      return this.contexts;
   }

   public int getSecurityMode() {
      return this.securityMode;
   }

   @Override
   public boolean isSigningRequired() {
      boolean signingRequired;
      // Signing counts as required when bit 2 of the security mode is set.
      if ((this.getSecurityMode() & 2) != 0) {
         signingRequired = true;
      } else {
         signingRequired = false;
      }

      return signingRequired;
   }

   /**
    * Length reserved for this request: 100 plus the aligned dialect bytes, plus each context's
    * aligned size and 8-byte header, aligned again.
    */
   public int size() {
      int dialectSize = packet.PacketUtil.alignTo8WithOffset(this.dialects.length * 2, 4);
      int size = 100 + dialectSize;
      SmbNegotiateContext[] current = this.contexts;
      if (current != null) {
         for (SmbNegotiateContext context : current) {
            size += packet.PacketUtil.alignTo8(context.size()) + 8;
         }
      }

      return packet.PacketUtil.alignTo8(size);
   }
}
