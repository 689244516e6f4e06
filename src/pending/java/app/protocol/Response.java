/*
 * Parses a 16-byte response body, rejecting it unless the first two-byte word reads 17, and keeps
 * the data offset and data length it carries. The data offset is exposed through getDataOffset.
 */
package app.protocol;

import archive.model.ArchiveException;

import smb.BaseResponse;

import jcifs.internal.util.SMBUtil;

import jcifs.Configuration;

public class Response extends BaseResponse {

    private int dataOffset;
    private int dataLength;

    public Response(Configuration connection) {
        super(connection);
    }

    @Override
    protected int readBody(byte[] data, int offset) throws ArchiveException {
        int startOffset = offset;
        if (SMBUtil.readInt2(data, offset) != 17) {
            throw new ArchiveException("Expected structureSize = 17");
        }

        // Two 2-byte fields follow the structure size and are skipped without being read.
        offset += 2; //2 byte
        offset += 2; //2 byte

        this.dataOffset = SMBUtil.readInt4(data, offset);
        offset += 4; //4 byte

        this.dataLength = SMBUtil.readInt4(data, offset);
        offset += 4; //4 byte

        // Four trailing bytes are skipped, so 2+2+4+4+4 = 16 bytes are consumed and returned.
        offset += 4; //4 byte

        return offset - startOffset;
    }

    @Override
    protected int writeBody(byte[] data, int offset) {
        return 0; // not implemented.
    }

    public final int getDataOffset() {
        return dataOffset;
    }

}
