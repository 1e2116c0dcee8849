/*
 * Encrypts a string with AES in ECB mode with PKCS5 padding and returns the ciphertext as
 * lowercase hex. The key is built from the first 16 characters of the key string, padded with
 * spaces where the string is shorter.
 */
package com.echo.touch;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesHexCipher {
	
	protected static String encryptAes(String strMsg, String enwBase) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// 키 길이 16으로 조정
		StringBuffer strKey = new StringBuffer();
		
		// Characters are taken one at a time, so a key string longer than 16 is cut and a shorter
		// one is padded with spaces; e.g. "abc" becomes "abc" followed by 13 spaces.
		for (int i = 0; i < 16; i++) {
			strKey.append(enwBase.length() > i ? enwBase.substring(i, i + 1) : " ");
		}

		String path = strKey.toString();
		// 키 문자열의 바이트로 키를 만들고
		byte[] keyBytes = path.getBytes();
		// getBytes uses the platform charset, so non-ASCII characters can give more than 16 bytes;
		// any length other than 16, 24 or 32 is cut back to 16 bytes.
		if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32) {
			keyBytes = Arrays.copyOf(keyBytes, 16);
		}
		SecretKeySpec key = new SecretKeySpec(keyBytes,	"AES");
		  
		// 암호화 모드로 cipher를 초기화
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);

		byte[] buffer = cipher.doFinal(strMsg.getBytes());
		return toHex(buffer);
	}
	
	/* Hex 코드변환(byte to hex) */
	private static String toHex(byte[] buffer) {
		StringBuffer strBufResult = new StringBuffer(buffer.length<<1);

		for (int i = 0; i < buffer.length; i++) {
			// Bytes below 0x10 get a leading zero so that each byte takes exactly two hex digits;
			// e.g. 0x0A becomes "0a".
			if (((int) buffer[i] & 0xff) < 0x10)
				strBufResult.append("0");

			strBufResult.append(Long.toString((int) buffer[i] & 0xff, 16));

		}
		return strBufResult.toString();
	}
}
