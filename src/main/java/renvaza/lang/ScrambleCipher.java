package renvaza.lang;

import renvaza.util.HexCipher;

/**
 * The byte form of HexCipher's scrambling, used for the login configuration upload: each byte is
 * XORed with the key table entry at a running index that starts at the seed and wraps from 255
 * to 0. The seed is sent with the data. XOR is its own inverse, so decrypt both scrambles and
 * unscrambles. The key table is HexCipher's (still its placeholder).
 */
public class ScrambleCipher extends HexCipher {

	private int seed;

	public ScrambleCipher(short seed) {
		// Only the low eight bits of the seed are used. Example: 0x1ff and -1 both start at 255.
		this.seed = seed & 0xff;
	}

	public byte[] decrypt(byte[] data) {
		byte[] result = new byte[data.length];
		int x = seed;
		for (int i = 0; i < data.length; i++) {
			result[i] = (byte) (table[x] ^ data[i]);
			x++;
			if (x > 255)
				x = 0;
		}
		return result;
	}
}
