/*
 * Contract writing bytes derived from src, starting at srcOffset, into dst, with dstLength passed
 * as an int array.
 */
package reader;

// array transformation interface
public interface Transformer {
	int transform(byte[] src, int srcOffset, byte[] dst, int[] dstLength);
}
