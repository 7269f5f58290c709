package renvaza.util;

/**
 * Counterpart of HexBlock, which nothing uses and whose key is a placeholder. Turning its
 * words back into text would decode a string the program hides, which this project does not
 * do, so decode refuses.
 */
public class WordTextBuilder {

	public static String decode(int[] words, int count, byte[] key) {
		// Always throws, whatever the arguments.
		throw new UnsupportedOperationException("hidden texts are not decoded");
	}
}
