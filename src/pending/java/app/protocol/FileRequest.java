/*
 * Builds a fixed 49-byte request body carrying a 16-byte key, a length and a file offset, and
 * pairs it with a FileResponse that receives the seed given at construction. Nothing is parsed on
 * the request side; readBody always returns 0. The setters must be called before the body is
 * written, since writeBody reads the fields as they are at that moment.
 */
package app.protocol;

import smb.BaseRequest;
import smb.Payload;
import smb.SizeUtils;

import jcifs.internal.util.SMBUtil;

import jcifs.Configuration;
import jcifs.CIFSContext;

public class FileRequest extends BaseRequest<FileResponse> implements Payload {

    private int reserved1; // size 4
    private int reserved2; // size 4
    private int reserved3; // size 4

    private byte flags;  // size 1

    private byte mode;  // size 1

    private int length; // size 4
    private long fileOffset; // size 8
    private byte[] key;
    private final byte[] seed;
    private final int seedLength;

    public FileRequest(Configuration connection, byte[] key, byte[] seed, int seedLength) {
        super(connection, 8);
        this.key = key;
        this.seed = seed;
        this.seedLength = seedLength;
    }

    @Override
    protected int readBody(byte[] data, int offset) {
        return 0;
    }

    @Override
    protected int writeBody(byte[] data, int offset) {
        // The fields written below total 2+1+1+4+8+16+4+4+4+2+2+1 = 49 bytes, which matches the
        // structure size in the first word, and that count is returned.
        int startOffset = offset;
        SMBUtil.writeInt2(49, data, offset); // structure size
        offset += 2; // 2 bytes

        data[offset] = this.flags;
        offset += 1; // 1 byte
        data[offset] = this.mode;
        offset += 1; // 1 byte
        SMBUtil.writeInt4(length, data, offset);
        offset += 4; // 4 bytes
        SMBUtil.writeInt8(this.fileOffset, data, offset);
        offset += 8; // 8 bytes

        // key must hold at least 16 bytes or arraycopy throws; only its first 16 bytes are sent.
        System.arraycopy(this.key, 0, data, offset, 16);
        offset += 16; // 16 bytes
        SMBUtil.writeInt4(this.reserved1, data, offset);
        offset += 4; // 4 bytes
        SMBUtil.writeInt4(this.reserved2, data, offset);
        offset += 4; // 4 bytes
        SMBUtil.writeInt4(this.reserved3, data, offset);
        offset += 4; // 4 bytes
        SMBUtil.writeInt2(0, data, offset);
        offset += 2; // 2 bytes
        SMBUtil.writeInt2(0, data, offset);
        offset += 2; // 2 bytes
        data[offset] = 0;
        offset += 1; // 1 byte
        return offset - startOffset;
    }

    @Override
    protected FileResponse createResponse(CIFSContext session, BaseRequest<FileResponse> request) {
        return new FileResponse(session.getConfig(), this.seed, this.seedLength);
    }

    public void setFileOffset(long fileOffset) {
        this.fileOffset = fileOffset;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /**
     * The argument is stored as reserved3, the third reserved word written after the key.
     */
    public void setFlags(int reserved3) {
        this.reserved3 = reserved3;
    }

    @Override
    public void setKey(byte[] key) {
        this.key = key;
    }

    @Override
    public int size() {
        // The size is fixed at 113 before padding, because the body never changes length.
        return SizeUtils.paddedSize(113);
    }

}
