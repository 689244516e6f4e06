/*
 * Serializes a write request whose fixed fields are followed by a caller-supplied slice of data,
 * and pairs it with a plain Response. setBuffer and setFileOffset must be called before writeBody,
 * which copies bufferLength bytes from the slice straight into the outgoing buffer. size() grows
 * with that same length.
 */
package app.protocol;

import smb.BaseRequest;
import smb.Payload;
import smb.SizeUtils;

import jcifs.internal.util.SMBUtil;

import jcifs.Configuration;
import jcifs.CIFSContext;

public class WriteRequest extends BaseRequest<Response> implements Payload {
    private int reserved1; // size 4
    private int reserved2; // size 4
    private int reserved3; // size 4

    private int bufferLength;
    private long fileOffset;
    private byte[] key;
    private byte[] buffer;
    private int bufferOffset;

    public WriteRequest(Configuration connection, byte[] key) {
        super(connection, 9);
        this.key = key;
    }

    @Override
    protected int readBody(byte[] data, int offset) {
        return 0;
    }

    @Override
    protected int writeBody(byte[] buffer, int offset) {
        int startOffset = offset;
        SMBUtil.writeInt2(49, buffer, offset); // structure size
        offset += 2; // 2 bytes

        // Two bytes are reserved here and filled in once the fixed fields are written, because the
        // data offset depends on where those fields end.
        int dataOffset = offset;
        offset += 2; // 2 bytes. Temporary position. Should be updated later

        SMBUtil.writeInt4(this.bufferLength, buffer, offset);
        offset += 4; // 4 bytes

        SMBUtil.writeInt8(this.fileOffset, buffer, offset);
        offset += 8; // 8 bytes

        System.arraycopy(this.key, 0, buffer, offset, 16);
        offset += 16; // 16 bytes
        SMBUtil.writeInt4(this.reserved1, buffer, offset);
        offset += 4; // 4 bytes
        SMBUtil.writeInt4(this.reserved2, buffer, offset);
        offset += 4; // 4 bytes
        SMBUtil.writeInt2(0, buffer, offset);
        offset += 2; // 2 bytes
        SMBUtil.writeInt2(0, buffer, offset);
        offset += 2; // 2 bytes

        SMBUtil.writeInt4(this.reserved3, buffer, offset);
        offset += 4; // 4 bytes

        // The stored offset is measured from getHeaderStart(). The fixed body is
        // 2+2+4+8+16+4+4+2+2+4 = 48 bytes, so if the body began 64 bytes past the header start,
        // 112 would be written.
        SMBUtil.writeInt2(offset - getHeaderStart(), buffer, dataOffset);

        // The check runs before copying, so an oversized slice fails with a message instead of an
        // index error. For example, a 1000-byte buffer with offset at 112 and 900 data bytes
        // reports 888 remaining.
        if (offset + this.bufferLength > buffer.length) {
            throw new IllegalArgumentException(String.format("Data exceeds buffer size ( remain buffer: %d data length: %d)", buffer.length - offset, this.bufferLength));
        }

        System.arraycopy(this.buffer, this.bufferOffset, buffer, offset, this.bufferLength);
        offset += this.bufferLength;

        return offset - startOffset;
    }

    @Override
    protected Response createResponse(CIFSContext session, BaseRequest<Response> request) {
        return new Response(session.getConfig());
    }

    /**
     * Only the array reference is kept, so the slice must stay unchanged until the body is
     * written.
     */
    public void setBuffer(byte[] data, int startIndex, int length) {
        this.buffer = data;
        this.bufferOffset = startIndex;
        this.bufferLength = length;
    }

    public void setFileOffset(long offset) {
        this.fileOffset = offset;
    }

    @Override
    public void setKey(byte[] key) {
        this.key = key;
    }

    @Override
    public int size() {
        return SizeUtils.paddedSize(112 + this.bufferLength);
    }
}
