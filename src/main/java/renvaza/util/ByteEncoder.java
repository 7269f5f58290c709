package renvaza.util;

/**
 * Text encoding of binary data for requests to the PLC web server.
 */
public class ByteEncoder {

	/**
	 * Writes each element of 'data' as lower-case hexadecimal digits, zero-padded to the width of
	 * a value of 'bits' bits: 'bits' 8 gives two digits per byte, as HexCipher.encodeHex does.
	 */
	public static String encode(byte[] data, int bits) {
		// Digits round up: 8 bits gives 2 digits, 12 bits gives 3.
		int digits = (bits + 3) / 4;
		int mask = (1 << bits) - 1;
		StringBuffer sb = new StringBuffer(data.length * digits);
		for (int i = 0; i < data.length; i++) {
			// The mask drops sign extension: with 8 bits, byte -1 gives "ff", not "ffffffff".
			String s = Integer.toHexString(data[i] & mask);
			for (int j = s.length(); j < digits; j++)
				sb.append('0');
			sb.append(s);
		}
		return sb.toString();
	}
}
