/*
 * Takes an AmicusErrorCode from the first byte of a response; empty data throws on the index.
 */
package tt.butterfly.amicus;

class WriteBaseMemoryResponse {
	AmicusErrorCode error;
	
	public WriteBaseMemoryResponse(byte[] data) {
		error = new AmicusErrorCode(data[0]);
	}
}
