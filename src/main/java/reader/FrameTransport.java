/*
 * Carries one frame of srcLength bytes from src to the card and writes the answer into dst, with
 * dstLength passed as an int array.
 */
package reader;

public interface FrameTransport {
	int exchange(byte[] src, int srcLength, byte[] dst, int[] dstLength);
}
