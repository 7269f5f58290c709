/*
 * Turns a hex string into 32-bit words of eight hex digits each and hands them, with a fixed
 * eight-byte array, to WordTextBuilder.decode to produce text.
 */
package renvaza.util;

public class HexBlock {
	private static final byte[] KEY_BYTES = {0, 0, 0, 0, 0, 0, 0, 0};
	private String text;
	private int[] words;
	private int wordCount = 0;

	public String toText() {
		return WordTextBuilder.decode(this.words, this.wordCount, KEY_BYTES);
	}

	public boolean setHex(String pHex) {
		int iStrLengthMI = pHex.length();

		// The length must be a multiple of 16, so the word count is always even: 32 digits give 4
		// words.
		if (iStrLengthMI % 16 != 0) {
			return false;
		}

		wordCount = iStrLengthMI / 8;
		this.words = new int[wordCount];

		for (int i = 0; i < wordCount; i++) {
			this.words[i] = parseHex(pHex.substring(i * 8, i * 8 + 8).toLowerCase());
		}

		return true;
	}

	public static int parseHex(String pHex) {
		int iValueMI = 0;
		int iStrLengthMI = pHex.length();

		for (int i = 0; i < iStrLengthMI; i++) {
			char cHexCharMC = pHex.charAt(i);

			if (cHexCharMC < '0' || cHexCharMC > '9') {
				if (cHexCharMC < 'a' || cHexCharMC > 'f') {
					return 0;
				}
				// Only lowercase letters are accepted, hence the lowercasing in setHex; any other
				// character makes the whole result 0, and eight digits can wrap, as "ffffffff"
				// gives -1.
				iValueMI = iValueMI * 16 + (cHexCharMC - 'a' + 10);
			} else {
				iValueMI = iValueMI * 16 + (cHexCharMC - '0');
			}
		}

		return iValueMI;
	}
}
