package com.ixterex.utility;

/**
 * Decrypts in place. Types other than 1 to 4 leave the data unchanged. XOR is its own inverse, so
 * the same call also encodes.
 */
public class SyDecrypt {
	/*=================================================================================================
		Public Method
	==================================================================================================*/	
	public static void decrypt (int type, byte[] data) {
		// types 1 and 3: XOR every byte with 0x80
		if ((1==type || 3==type)) {
			for (int i=0, len=data.length; i<len; ++i) {
				data[i] ^= 0x80;
			}
		// types 2 and 4: XOR with a repeating password
		} else if (2 == type ||
				4 == type) {
			String password = "SY_XOR_KEY_PLACEHOLDER";
			int len_pass = password.length();
			// Byte i uses key character i % len_pass. The compound XOR keeps only the low 8 bits
			// of each character.
			for (int i = 0; i < data.length; i++) {
				data[i] ^= password.charAt(i % len_pass);
			}
		}
	}
	/*=================================================================================================
		Private Method
	==================================================================================================*/
	private SyDecrypt() {
		// no external instantiation
	}
}
