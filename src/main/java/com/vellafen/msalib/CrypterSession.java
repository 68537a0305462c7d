package com.vellafen.msalib;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
*
* Class responsible for AES encrypt/decrypt operations
*
*/
public class CrypterSession {
	
	// Static members
	private static final String		HEX				= "0123456789ABCDEF";
	/**
	 * Shared by every getHash call across all sessions. Each call resets it first, so no state
	 * carries over from one hash to the next.
	 */
	private static CRC32			crc32CheckSum	= new CRC32();
	
	// Private members
	private Random					randomiser		= null;
	/**
	 * This one Cipher is re-initialized by every encrypt, decrypt and stream call. A stream handed
	 * out earlier wraps this same object, so later calls change the state underneath it.
	 */
	private Cipher					cipher			= null;
	/**
	 * Always 16 bytes, the AES block size that CBC mode requires of the IV.
	 */
	private byte[]					bytesIV			= null;
	
	/**
	 * 
	 * Initializes fields and saves an and IV (initialization vector) for later use on each method call.
	 * 
	 */
	public CrypterSession() {
		
		// Failures here are only logged. The cipher then stays null, and later encrypt, decrypt
		// and stream calls return null from their own catch blocks.
		try {
			
			Log.d("CRYPT", "----- Creating CrypterSession -----");
			
			// Initialize randomizer object
			this.randomiser = new SecureRandom();
			
			// Generate new IV for current session 
			refreshIV();				
			this.bytesIV = getIV();
			
			Log.d("CRYPT", "Generated IV: " + new String(this.bytesIV));
			
			// Initialize cipher object
			this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			
		} catch (Exception ex) {
			Log.e("CRYPT", "Error instantiating CrypterSession!");
			Log.e("CRYPT", "Error message: " + ex.getMessage());
		}
	}
	
	/**
	 * 
	 * Method responsible for encrypting plain text with AES algorithm in CBC mode using PKCS5
	 * padding and using a pre-generated IV.
	 * 
	 * Returns the encrypted data as a byte array
	 * 
	 * @param bytesPassword
	 *            AES encryption password
	 * @param bytesTextToEncrypt
	 *            Text to be encrypted
	 * 
	 * @return encryptedText Encrypted text
	 * 
	 * 
	 */
	public byte[] encrypt(byte[] bytesPassword, byte[] bytesTextToEncrypt) {
		
		// Use this class IV for encryption
		return encrypt(bytesPassword, this.bytesIV, bytesTextToEncrypt);
	}
	
	/**
	 * 
	 * Method responsible for encrypting plain text with AES algorithm in CBC mode using PKCS5
	 * padding.
	 * 
	 * Returns the encrypted data as a byte array
	 * 
	 * @param bytesPassword
	 *            AES encryption password
	 * @param bytesIV
	 *            AES encryption IV
	 * @param bytesTextToEncrypt
	 *            Text to be encrypted
	 * 
	 * @return encryptedText Encrypted text
	 * 
	 * 
	 */
	public byte[] encrypt(byte[] bytesPassword, byte[] bytesIV, byte[] bytesTextToEncrypt) {
		
		// Null means empty input or a caught failure. bytesPassword must be 16, 24 or 32 bytes
		// long, or init throws. PKCS5 pads the output up to the next multiple of 16: 20 bytes give
		// 32, and exactly 16 bytes also give 32.
		byte[] encryptedBytes = null;
		
		try {
			
			if (bytesTextToEncrypt != null && bytesTextToEncrypt.length != 0) {
				
				Log.d("CRYPT", "----- Encryption STARTED -----");			

				// Incializations for benchmarking
				long timeStart = System.currentTimeMillis();
				
				// Set password
				SecretKey sk = new SecretKeySpec(bytesPassword, "AES");
				
				//Init encryption cipher object
				this.cipher.init(Cipher.ENCRYPT_MODE, sk, new IvParameterSpec(bytesIV));
				
				// Do the encryption
				encryptedBytes = this.cipher.doFinal(bytesTextToEncrypt);
	
				Log.d("CRYPT", "Elapsed time: " + (System.currentTimeMillis() - timeStart));
				Log.d("CRYPT", "Plain text length: " + bytesTextToEncrypt.length);
				Log.d("CRYPT", "Encrypted text (hex): " + encryptedBytes);
				Log.d("CRYPT", "------ Encryption DONE -----");				
			}			
						
		} catch (Exception ex) {
			encryptedBytes = null;
			
			Log.e("CRYPT", "Error encrypting text: \n\t" + bytesTextToEncrypt);
			Log.e("CRYPT", "Error message: " + ex.getMessage());
		}
		
		return encryptedBytes;
	}

	/**
	 * 
	 * Method responsible for decrypting an array of bytes with AES algorithm in CBC mode using PKCS5
	 * padding.
	 * 
	 * Returns the decrypted text as a byte array
	 * 
	 * @param bytesPassword
	 *            AES decryption password.
	 * @param bytesTextToDecrypt
	 *            Text to be decrypted
	 * 
	 * * @return decryptedBytes Decrypted text as a byte array
	 * 
	 * 
	 */
	public byte[] decrypt(byte[] bytesPassword, byte[] bytesTextToDecrypt) {
		
		// Use this class IV for decryption
		return decrypt(bytesPassword, this.bytesIV, bytesTextToDecrypt);
	}
	
	
	/**
	 * 
	 * Method responsible for decrypting an array of bytes with AES algorithm in CBC mode using PKCS5
	 * padding.
	 * 
	 * Returns the decrypted text as a byte array
	 * 
	 * @param bytesPassword
	 *            AES decryption password.
	 * @param bytesIV
	 *            AES decryption IV
	 * @param bytesTextToDecrypt
	 *            Text to be decrypted
	 * 
	 * * @return decryptedBytes Decrypted text as a byte array
	 * 
	 * 
	 */
	public byte[] decrypt(byte[] bytesPassword, byte[] bytesIV, byte[] bytesTextToDecrypt) {
		
		// Null means empty input or a caught failure, including input whose length is not a
		// multiple of 16. The key and IV must match the ones used to encrypt.
		byte[] decryptedBytes = null;
		
		try {
			
			if (bytesTextToDecrypt != null && bytesTextToDecrypt.length != 0) {
				
				Log.d("CRYPT", "----- Decryption STARTED -----");
				
				// Incializations for benchmarking
				long timeStart = System.currentTimeMillis();
				
				// Set password
				SecretKey sk = new SecretKeySpec(bytesPassword, "AES");
				
				//Init decryption cipher object
				this.cipher.init(Cipher.DECRYPT_MODE, sk, new IvParameterSpec(bytesIV));
				
				// Do the decryption
				decryptedBytes = this.cipher.doFinal(bytesTextToDecrypt);
				
				Log.d("CRYPT", "Elapsed time: " + (System.currentTimeMillis() - timeStart));
				Log.d("CRYPT", "Encrypted text (hex): " + bytesTextToDecrypt);
				Log.d("CRYPT", "Decrypted text: " + decryptedBytes);
				Log.d("CRYPT", "------ Decryption DONE -----");				
			}			
									
		} catch (Exception ex) {
			decryptedBytes = null;
			
			Log.e("CRYPT", "Error decrypting text: \n\t" + bytesTextToDecrypt);
			Log.e("CRYPT", "Error message: " + ex.getMessage());
		}
		
		return decryptedBytes;
	}
	
	public CipherOutputStream encryptOutputStream(OutputStream stream, String password) {
		
		CipherOutputStream cipherOuputStream = null;
		
		// password.getBytes() must yield 16, 24 or 32 bytes, or init throws and null is returned.
		// A null password also ends in null.
		try {
			// Initialize the encrypting cipher object
			this.cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(password.getBytes(), "AES"), new IvParameterSpec(this.bytesIV));			
			cipherOuputStream = new CipherOutputStream(stream, this.cipher);
			
		} catch (Exception e) {
			cipherOuputStream = null;
		}		
		
		return cipherOuputStream;
	}
	
	public CipherInputStream decryptInputStream(InputStream stream, String password) {
		
		CipherInputStream cipherInputStream = null;
		
		// Same key rules as encryptOutputStream. The stream can only be read back if the session
		// IV still matches the one used to encrypt.
		try {
			// Initialize the decrypting cipher object
			this.cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(password.getBytes(), "AES"), new IvParameterSpec(this.bytesIV));			
			cipherInputStream = new CipherInputStream(stream, this.cipher);
			
		} catch (Exception e) {
			cipherInputStream = null;
		}		
		
		return cipherInputStream;
	}
	
	/**
	 * 
	 * Method responsible for encrypting plain text with AES algorithm using the provider's
	 * default mode and padding.
	 * 
	 * Returns the encrypted data as a hex string
	 * 
	 * @param password
	 *            AES encryption password
	 * @param textToEncrypt
	 *            Text to be encrypted
	 * 
	 * @return encryptedText Encrypted text
	 * 
	 */
	public static String encryptAES(String password, String textToEncrypt) {
		
		// Null whenever any step throws, including a null password or null text. Otherwise the
		// result is uppercase hex with two characters per byte.
		String strEncrypted = null;
		
		try {
		
			byte[] rawKey = password.getBytes();
			byte[] bytesTextToEncrypt = textToEncrypt.getBytes();
			
			SecretKey sk = new SecretKeySpec(rawKey, "AES");
			
			// Init cipher object in ENCRYPT operation mode. So this object is not compatible
			// with any other operations (only encryption).
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, sk);
			
			// Encryption code
			byte[] encryptedData = cipher.doFinal(bytesTextToEncrypt);
				
			strEncrypted = CrypterSession.byteToHex(encryptedData);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return strEncrypted;
	}
	
	/**
	 * 
	 * Method responsible for decrypting a hex string with AES algorithm using the provider's
	 * default mode and padding.
	 * 
	 * Returns the decrypted text as a String
	 * 
	 * @param password
	 *            AES decryption password.
	 * @param encryptedTextHex
	 *            Text to be decrypted in hex format
	 * 
	 * * @return decryptedBytes Decrypted text as a string
	 * 
	 */
	public static String decryptAES(String password, String encryptedTextHex) {
		
		String strDecrypted = null;
		
		// Null or empty input returns null before any cipher work.
		if (encryptedTextHex != null && !encryptedTextHex.isEmpty()) {
			
			try {			
				
				byte[] rawKey = password.getBytes();
				// Odd-length hex drops its final character. A non-hex pair throws, and the catch
				// turns that into null.
				byte[] rawEncrypted = hexToByte(encryptedTextHex);				
				
				SecretKey sk = new SecretKeySpec(rawKey, "AES");
				
				// Init decryption cipher object in DEClRYPT operation mode. So this object is not compatible
				// with any other operations (for example: encryption).
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.DECRYPT_MODE, sk);
				
				// Decryption code
				byte[] decryptedData = cipher.doFinal(rawEncrypted);
				
				strDecrypted = new String(decryptedData);				
				
			} catch (Exception ex) {
				strDecrypted = null;
				ex.printStackTrace();
			}
		}
		
		return strDecrypted;
	}
	
	/**
	 * 
	 * Refreshes current IV with new random bytes
	 * 
	 */
	public void refreshIV() {
		// Allocates a new array, so an array returned earlier by getIV keeps the old bytes.
		this.bytesIV = new byte[16];
		this.randomiser.nextBytes(this.bytesIV);
		
		Log.d("CRYPT", "----- Refreshed IV (hex) -----");
	}
	
	/**
	 * 
	 * Returns the current IV (initialization vector)
	 * 
	 * @return bytesIV a byte array containing the IV
	 * 
	 */
	public byte[] getIV() {
		// Returns the session's own array, not a copy. Writing into it changes the IV that later
		// calls use.
		return this.bytesIV;
	}
	
	/**
	 * 
	 * Generates a new IV and viciously inserts a 16 bytes IV inside it at the specified offset.
	 * This new IV is made for keeping the real IV "obfuscated" into a bigger set of bytes.
	 * 
	 * Returns a 32 bytes array collating noise bytes with the real IV bytes.
	 * 
	 * @return IV a byte array containing the new IV.
	 * 
	 */
	public byte[] getIVWithOffset(int offset) {
		
		// offset must be 0 to 16, or arraycopy throws IndexOutOfBoundsException. With offset 5,
		// bytes 0-4 are noise, bytes 5-20 are the current IV and bytes 21-31 are noise.
		byte[] buffFinal = new byte[32];
		
		// Create new 16 random bytes
		byte[] buff = new byte[16];
		this.randomiser.nextBytes(buff);
		
		// Collate stuff
		System.arraycopy(buff, 0, buffFinal, 0, offset);
		System.arraycopy(this.bytesIV, 0, buffFinal, offset, 16);
		System.arraycopy(buff, offset, buffFinal, offset + 16, buffFinal.length - offset - 16);
		
		return buffFinal;
	}
	
	/**
	 * Method for hashing a text using a lightweight algorithm (better cpu perfomance)
	 * 
	 * @param strToHash
	 * @return hash value
	 */
	public static long getHash(String strToHash) {
		
		// Aux values
		long hashValue = 0;
		
		Log.d("CRYPT", "----- Hashing STARTED -----");
		
		// Null or empty input returns 0, which is also a possible CRC value. Results lie between 0
		// and 4294967295; for example, "123456789" hashes to 3421780262.
		if (strToHash != null && !strToHash.isEmpty()) {
			
			// Incializations for benchmarking
			long timeStart = System.currentTimeMillis();
			
			// Calculating hash stuff
			crc32CheckSum.reset();
			crc32CheckSum.update(strToHash.getBytes());
			hashValue = crc32CheckSum.getValue();
						
			Log.d("CRYPT", "Elapsed time: " + (System.currentTimeMillis() - timeStart));
			Log.d("CRYPT", "Text to hash: " + strToHash);
			Log.d("CRYPT", "Hash value: " + hashValue);
			Log.d("CRYPT", "----- Hashing DONE -----");
		}
		
		return hashValue;
	}
	
	public static String byteToHex(byte[] rawText) {
		
		// Null or empty input gives null, not an empty string.
		if (rawText == null || rawText.length == 0) {
			return null;
		}		
		
		final StringBuilder hexStr = new StringBuilder(rawText.length << 1);
		
		for (final byte b : rawText) {
			// The mask undoes sign extension. For b = -1 (0xFF), b >> 4 is -1, and & 0x0F gives
			// 15, so 'F'.
			hexStr.append(HEX.charAt((b >> 4) & 0x0F)).append(HEX.charAt(b & 0x0F));
		}
		
		return hexStr.toString();
	}	
	
	public static byte[] hexToByte(String hexStr) {
		
	    // Halving truncates, so an odd trailing character is ignored. A null hexStr throws
	    // NullPointerException here.
	    byte[] bytesHex = new byte[hexStr.length() / 2];
	    
	    for (int i = 0; i < bytesHex.length; i++) {
	        int index = i << 1;

	        int byteInt = Integer.valueOf(hexStr.substring(index, index + 2), 16);
	        // Parsed values run from 0 to 255 and wrap on the cast, so "0AFF" becomes {10, -1}.
	        bytesHex[i] = (byte)byteInt;
	    }
	    
	    return bytesHex;
	}
}
