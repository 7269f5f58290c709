/*
 * Encodes a string as hex text. A random start offset into a 256-entry XOR table is written first,
 * then each character is XORed with successive table entries, wrapping from 255 back to 0.
 */
package renvaza.util;

public class HexCipher 
{
	
	// XOR key table with 256 entries; KEY_PLACEHOLDER: fill in the key bytes
	protected static final int[] table = new int[256];

	public static String encodeHex (String original)
	{
		StringBuffer sb = new StringBuffer();
		int x = (int)(Math.random()*256);
		sb.append(Integer.toHexString(x));
		for (int i = 0; i < original.length(); i++)
		{
			String s = Integer.toHexString(table[x] ^ original.charAt(i));
			// Pads single-digit results with a leading zero so that each masked value below 256
			// takes exactly two hex characters.
			if (s.length() == 1)
			{
				sb.append('0');
			}
			sb.append(s);
			
			x++;
			if (x > 255)
			{
				x = 0;
			}
		}
		return sb.toString();
	}
	
}
