/*
 * Decodes the reply to a TRANS2 file-system information query. The info level given at
 * construction selects which FileSystemInformation decoder reads the data section. The decoded
 * object is then returned by getInformation, or cast after a type check by getInformationOfType.
 * Any level other than the three handled leaves the information null, and no data bytes are
 * consumed.
 */
package smb.trans2;

import jcifs.Configuration;
import smb.SmbException;
import smb.info.FileSystemInformation;
import smb.info.FsDeviceInformation;
import smb.info.FsSizeInformation;
import smb.info.FsVolumeInformation;
import smb.internal.Decodable;
import smb.internal.ProtocolDecodingException;
import smb.trans.TransactionResponse;

public class Trans2QueryFSInformationResponse extends TransactionResponse {

	private FileSystemInformation information;
	private int infoLevel;


	public Trans2QueryFSInformationResponse(Configuration conn, int infoLevel) {
		super(conn);
		this.infoLevel = infoLevel;
		setMaxDataCount(50);
		setSubCommand((byte) 3);
	}


	/**
	 * Returns null for an unhandled level, which readDataWireFormat takes as nothing to decode.
	 */
	private Decodable createInformation() {
		Decodable info = null;
		switch (infoLevel) {
			case -1:
				info = new FsVolumeInformation();
				break;
			case 3:
				info = new FsSizeInformation();
				break;
			case 7:
				info = new FsDeviceInformation();
				break;
		}
		return info;
	}


	@Override
	protected int readParametersWireFormat(byte[] buf, int bufferIndex, int len) {
		return 0;
	}


	@Override
	protected int readDataWireFormat(byte[] buf, int bufferIndex, final int len) throws ProtocolDecodingException {
		int start = bufferIndex;
		Decodable info = createInformation();
		if (info != null) {
			// The decoder is bounded by the data count from the response, not by len.
			bufferIndex += info.decode(buf, bufferIndex, getDataCount());
			information = (FileSystemInformation) info;
		}

		// Zero when no decoder was chosen.
		return bufferIndex - start;
	}


	public FileSystemInformation getInformation() {
		return information;
	}


	@SuppressWarnings("unchecked")
	public <T extends FileSystemInformation> T getInformationOfType(Class<T> type) throws SmbException {
		// Needs a decoded result; if none was stored, information is null and this throws
		// NullPointerException.
		if (!type.isAssignableFrom(information.getClass())) {
			throw new SmbException("Incompatible file information class");
		}

		return (T) getInformation();
	}


	@Override
	public String toString() {
		String str = "Trans2QueryFSInformationResponse[" + super.toString() + "]";
		return str;
	}
}
