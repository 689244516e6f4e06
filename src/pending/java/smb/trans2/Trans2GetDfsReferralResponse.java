/*
 * Decodes the reply to a TRANS2 DFS referral request. The parameter section is skipped and the
 * whole data section goes to a DfsReferralBuffer. Callers read that buffer through getBuffer after
 * the response is parsed.
 */
package smb.trans2;

import jcifs.Configuration;
import smb.dfs.DfsReferralBuffer;
import smb.trans.TransactionResponse;

public class Trans2GetDfsReferralResponse extends TransactionResponse {
	private final DfsReferralBuffer buffer;


	public Trans2GetDfsReferralResponse(Configuration conn) {
		super(conn);
		buffer = new DfsReferralBuffer();
		
		setSubCommand((byte) 16);
	}


	@Override
	public boolean isForceUnicode() {
		// Strings are decoded as Unicode whatever the negotiated flags say.
		return true;
	}


	@Override
	protected int readParametersWireFormat(byte[] buf, int bufferIndex, int len) {
		// Reports that no parameter bytes were consumed.
		return 0;
	}


	@Override
	protected int readDataWireFormat(byte[] buf, int bufferIndex, final int len) {
		int start = bufferIndex;
		int ret = buffer.decode(buf, bufferIndex, len);
		bufferIndex += ret;
		// The number of bytes the referral buffer consumed, counted from the start of the data
		// section.
		return bufferIndex - start;
	}


	public DfsReferralBuffer getBuffer() {
		return buffer;
	}


	@Override
	public String toString() {
		String str =
			"Trans2GetDfsReferralResponse[" +
				super.toString() +
				",buffer=" +
				buffer +
				"]";
		return str;
	}
}
