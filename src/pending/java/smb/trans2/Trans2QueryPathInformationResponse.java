/*
 * Decodes the reply to a TRANS2 path information query. The info level chosen at construction
 * picks the FileInformation decoder for the data section. getInformationOfType then returns the
 * result after a type check. Levels other than the three handled leave information null.
 */
package smb.trans2;

import jcifs.Configuration;
import smb.SmbException;
import smb.info.FileBasicInformation;
import smb.info.FileEaInformation;
import smb.info.FileInformation;
import smb.info.FileStandardInformation;
import smb.internal.ProtocolDecodingException;
import smb.trans.TransactionResponse;

public class Trans2QueryPathInformationResponse extends TransactionResponse {
	private final int infoLevel;
	private FileInformation information;


	public Trans2QueryPathInformationResponse(Configuration conn, int infoLevel) {
		super(conn);
		this.infoLevel = infoLevel;
		setSubCommand((byte) 5);
	}


	@Override
	protected int readParametersWireFormat(byte[] buf, int bufferIndex, int len) {
		// Reports two parameter bytes as consumed without reading them.
		return 2;
	}


	/**
	 * Returns null for an unhandled level, so no data is decoded.
	 */
	private FileInformation createInformation() {
		FileInformation info = null;
		switch (infoLevel) {
			case 4:
				info = new FileBasicInformation();
				break;
			case 5:
				info = new FileStandardInformation();
				break;
			case 6: {
				info = new FileEaInformation();
			}
			break;
		}
		return info;
	}


	@Override
	protected int readDataWireFormat(byte[] buf, int bufferIndex, final int len) throws ProtocolDecodingException {
		int start = bufferIndex;
		FileInformation info = createInformation();
		if (info != null) {
			// Decodes up to the response's data count rather than len.
			bufferIndex += info.decode(buf, bufferIndex, getDataCount());

			information = info;
		}

		// Zero when the level had no decoder.
		return bufferIndex - start;
	}


	@SuppressWarnings("unchecked")
	public <T extends FileInformation> T getInformationOfType(Class<T> type) throws SmbException {
		// Throws NullPointerException when nothing was decoded, because information is then null.
		if (!type.isAssignableFrom(information.getClass())) {
			throw new SmbException("Incompatible file information class");
		}

		return (T) information;
	}


	@Override
	public String toString() {
		String str = "Trans2QueryPathInformationResponse[" + super.toString() + "]";
		return str;
	}
}
