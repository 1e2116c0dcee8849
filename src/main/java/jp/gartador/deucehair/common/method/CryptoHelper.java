/*
 * Provides two independent AES paths. encrypt and decrypt use a key and IV that initKeys creates
 * once with SecureRandom and keeps as Base64 strings in private SharedPreferences. They load into
 * static fields on first use, so later calls in the process reuse them. loadEncryptedAsset instead
 * reads a key and IV as hex strings from a Base64 JSON text and streams an encrypted asset through
 * AES/CBC to return its UTF-8 text. Errors are swallowed: encrypt returns an empty string, decrypt
 * returns null, and loadEncryptedAsset returns the text it has built so far, usually empty.
 */
package jp.gartador.deucehair.common.method;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

import jp.gartador.deucehair.data.AppConfig;

/**
 * 暗号化・複号処理
 */
public class CryptoHelper {
	private static SecretKeySpec secretKey;
	/**
	 * This field is static and shared by every caller; initKeys sets it and both encrypt and
	 * decrypt read it. Text encrypted here therefore decrypts only while the same stored
	 * preferences exist.
	 */
	private static SecretKeySpec aesKey;
	private static IvParameterSpec ivSpec;
        private Context context = null;
	/**
	 * This is the bit length of the key stored under SECRET_KEY; the key under SECRET_AES_KEY is
	 * generated with 256 bits.
	 */
	private static int KEY_SIZE	= 128;

	private final String defaultKey = "ABCDEFGHIJKLMNOP";
	

	
	public static String encrypt(Context context, String text) {
		try {
			// Keys load lazily on the first call in a process, and decrypt has the same check, so
			// either method can run first.
			if (aesKey == null || ivSpec == null) {
				initKeys(context);
			}
			
			byte[] bytes = text.getBytes("UTF-8");
			SecretKeySpec skeySpec = aesKey;
			IvParameterSpec ivSpec = CryptoHelper.ivSpec;
			String algorithm = "AES/CBC/PKCS5Padding";
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
			// PKCS5 padding rounds the output up to whole 16-byte blocks: 5 bytes of text give 16
			// bytes, and exactly 16 bytes give 32.
			byte[] encrypted = cipher.doFinal(bytes);
			// These URL_SAFE|NO_WRAP flags must match the flags decrypt decodes with.
			String encryptedBase64 = Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);
			return encryptedBase64;
		} catch (UnsupportedEncodingException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchPaddingException e) {
		} catch (InvalidKeyException e) {
		} catch (InvalidAlgorithmParameterException e) {
		} catch (BadPaddingException e) {
		} catch (IllegalBlockSizeException e) {
		}
		// This is reached only after a caught exception. A successful call never returns an empty
		// string, since even empty text encrypts to one 16-byte block.
		return "";
	}

	public CryptoHelper(Activity context) {
	}
        
        
        public CryptoHelper(Context context) {
            this.context = context;
		
	}
		

	// 暗号鍵の作成
	public static void initKeys(Context context) {
		// The preferences file name joins the config's pref key and app id with an underscore. If
		// that file is cleared, the next initKeys generates new values and earlier ciphertexts no
		// longer decrypt.
		SharedPreferences preferences = context.getSharedPreferences(AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId(), Context.MODE_PRIVATE);
		{
			// Each of the three stored values follows the same steps: read its Base64 string, or
			// on first run generate the value, store it with apply(), then set the static field.
			String secretKeyString = preferences.getString("SECRET_KEY", null);
			if (secretKeyString == null) {
				// 鍵オブジェクトがない場合生成する
				try {
					KeyGenerator keyGen = KeyGenerator.getInstance("AES");
					SecureRandom secRandom = SecureRandom.getInstance("SHA1PRNG");
					keyGen.init(KEY_SIZE, secRandom);	
					secretKey = (SecretKeySpec) keyGen.generateKey();
					String encryptedBase64 = Base64.encodeToString(secretKey.getEncoded(), Base64.URL_SAFE | Base64.NO_WRAP);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("SECRET_KEY", encryptedBase64);
					editor.apply();	
				} catch (NoSuchAlgorithmException e) {
				}
			} else {
				// 鍵オブジェクトがある場合は設定する
				byte[] bytes = Base64.decode(secretKeyString, Base64.URL_SAFE | Base64.NO_WRAP);
				secretKey = new SecretKeySpec(bytes, "AES");
			}
		}
		
		// AES鍵の作成
		String aesKeyString = preferences.getString("SECRET_AES_KEY", null);
		if (aesKeyString == null) {
			// 鍵オブジェクトがない場合生成する
			try {
				KeyGenerator keyGen = KeyGenerator.getInstance("AES");
				SecureRandom secRandom = SecureRandom.getInstance("SHA1PRNG");
				keyGen.init(256, secRandom);	
				aesKey = (SecretKeySpec) keyGen.generateKey();
				String encryptedBase64 = Base64.encodeToString(aesKey.getEncoded(), Base64.URL_SAFE | Base64.NO_WRAP);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("SECRET_AES_KEY", encryptedBase64);
				editor.apply();
				
				// The value is read back at once. apply() updates the in-memory preferences before
				// it writes to disk, so this returns the string just stored.
				byte[] bytes = Base64.decode(preferences.getString("SECRET_AES_KEY", null), Base64.URL_SAFE | Base64.NO_WRAP);
				aesKey = new SecretKeySpec(bytes, "AES");

			} catch (NoSuchAlgorithmException e) {
			}
		} else {
			// 鍵オブジェクトがある場合は設定する
			byte[] bytes = Base64.decode(aesKeyString, Base64.URL_SAFE | Base64.NO_WRAP);
			aesKey = new SecretKeySpec(bytes, "AES");
		}

		// IV 生成
		String ivString = preferences.getString("SECRET_AES_IV", null);
		if (ivString == null) {
			// 鍵オブジェクトがない場合生成する
			try {
				
				SecureRandom secRandom = SecureRandom.getInstance("SHA1PRNG");
				// 16 bytes matches the AES block size, which CBC requires for its IV.
				byte[] ivBytes = new byte[16];
				secRandom.nextBytes(ivBytes);
				ivSpec = new IvParameterSpec(ivBytes);
				
				String encryptedBase64 = Base64.encodeToString(ivBytes, Base64.URL_SAFE | Base64.NO_WRAP);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("SECRET_AES_IV", encryptedBase64);
				editor.apply();
				
				byte[] bytes = Base64.decode(preferences.getString("SECRET_AES_IV", null), Base64.URL_SAFE | Base64.NO_WRAP);
				ivSpec = new IvParameterSpec(bytes);

			} catch (NoSuchAlgorithmException e) {
			}
		} else {
			// 鍵オブジェクトがある場合は設定する
			byte[] bytes = Base64.decode(ivString, Base64.URL_SAFE | Base64.NO_WRAP);
			ivSpec = new IvParameterSpec(bytes);
		}
	}

    // 既定の暗号化アセットを復号化して返す
    public static String loadDefaultData(Context context){
        // Passing null makes loadEncryptedAsset fall back to its default asset name.
        String imgName = loadEncryptedAsset(context, null);
        return imgName;
    }

	public static String decrypt(Context context,String encryptedBase64) {
		try {
			if (aesKey == null || ivSpec == null) {
				initKeys(context);
			}
			
			// Decoding must use the same URL_SAFE|NO_WRAP flags that encrypt used.
			byte[] bytes = Base64.decode(encryptedBase64, Base64.URL_SAFE | Base64.NO_WRAP);
			String algorithm = "AES/CBC/PKCS5Padding";
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, aesKey, ivSpec);
			byte[] plain = cipher.doFinal(bytes);
			String plainText = new String(plain, "UTF-8");
			return plainText;
		} catch (UnsupportedEncodingException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchPaddingException e) {
		} catch (InvalidKeyException e) {
		} catch (InvalidAlgorithmParameterException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (BadPaddingException e) {
		}
		// Wrong key, corrupt input or bad padding all return null.
		return null;
	}

	 // asset以下の暗号化されたjsonファイルを読み込んで、復号化して文字列を返す
	public static String loadEncryptedAsset(Context context, String fileName) {
		// Text is appended only after the whole stream has decrypted, so most caught failures
		// return an empty string.
		StringBuilder buf = new StringBuilder();
		try {
			String originalJSON = BitmapUtils.readText(context,"data","data2.dat");

			// The helper text is Base64 of a JSON object whose values hold the key and IV as hex
			// strings.
			byte[] buureyJSON = Base64.decode(originalJSON.getBytes(), Base64.DEFAULT);
			String encrypedData = new String(buureyJSON);
			JSONObject dataObject = new JSONObject(encrypedData);
			Iterator<?> keys = dataObject.keys();
			String mKey = "";
			String mVi = "";
			// The first value read goes to mKey, and each later value overwrites mVi. With more
			// than two entries, the last one becomes the second string.
			while (keys.hasNext()) {
				String key = (String) keys.next();
				if(mKey.equals("")){
					mKey = dataObject.getString(key);
				}else {
					mVi = dataObject.getString(key);
				}
			}
			// 長い方を鍵、短い方をIVとして使う
			char[] keyArray;
			char[] viArray;
			// With two entries, the JSON names and their order do not matter. For example, 64 hex
			// characters against 32 give a 32-byte key and a 16-byte IV.
			if(mKey.length() > mVi.length()){
				keyArray = mKey.toCharArray();
				viArray = mVi.toCharArray();
			}else {
				keyArray = mVi.toCharArray();
				viArray = mKey.toCharArray();
			}

			byte[] keyByteArray = Hex.decodeHex(keyArray);
			byte[] viByteArray = Hex.decodeHex(viArray);

			InputStream input ;
			// A null or empty name selects data/data.dat; any other name is opened as a path
			// inside assets.
			if (fileName == null || fileName.length() == 0) {
				fileName = "data/data.dat";
                input= context.getAssets().open(fileName);
			} else{
                input= context.getAssets().open(fileName);
            }

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			SecretKeySpec keySpec = new SecretKeySpec(keyByteArray, "AES");
			// Only the first block-size bytes of the IV are used, which is 16 for AES. A longer
			// value is cut short, and a shorter one makes this constructor throw
			// IllegalArgumentException.
			IvParameterSpec ivSpec = new IvParameterSpec(viByteArray, 0, cipher.getBlockSize());
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			CipherInputStream cipherInput = new CipherInputStream(input, cipher);
			try {
				byte[] b = new byte[1024];
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();

				int n;
				// Reading until -1 drains the stream, and the cipher releases its final padded
				// block only at the end.
				while ((n = cipherInput.read(b)) > -1) {
					// The bytes are gathered and decoded once, so no multi-byte UTF-8 character
					// is split between two reads.
					bytes.write(b, 0, n);
				}
				buf.append(bytes.toString("utf8"));
			} finally {
				// Closing the cipher stream also closes the asset stream it wraps.
				cipherInput.close();
			}
		} catch (FileNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchPaddingException e) {
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
		} catch (DecoderException e) {

		} catch (InvalidKeyException e) {

		} catch (InvalidAlgorithmParameterException e) {

		} catch (JSONException e) {

		}

		return buf.toString();
	}

}
