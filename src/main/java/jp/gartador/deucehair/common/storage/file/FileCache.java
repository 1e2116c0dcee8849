/*
 * Reads and writes bitmaps and text files by name in the app's private internal storage. Bitmaps
 * are stored as PNG, and text is written and read as UTF-8 under a shared lock. Errors never
 * propagate: loads return null or an empty string, and saves either fail silently or print the
 * trace.
 */
package jp.gartador.deucehair.common.storage.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * アプリ内部ストレージへの画像・テキストの読み書き
 */
public class FileCache {
	/**
	 * Returns null when the file is missing or cannot be decoded. The exists check handles the
	 * missing case without opening the file.
	 */
	public static Bitmap loadBitmap(Context context, String filename) {
		Bitmap cache = null;
		try {
			File file = context.getFileStreamPath(filename);
			if(file.exists()) {
				FileInputStream fis = context.openFileInput(filename);
				cache = BitmapFactory.decodeStream(fis);
				fis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cache;
	}

	public static void saveBitmap(Context context, String filename, Bitmap bmp) {
		try {
			// BitmapをPNGのバイト列に変換
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument 0 is ignored and the image is stored
			// without loss.
			bmp.compress(Bitmap.CompressFormat.PNG, 0, baos);
			byte[] data = baos.toByteArray();
			// MODE_PRIVATE replaces any existing file with that name.
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				fos.write(data);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The lock guards only saveText and loadText, so a read through these methods never sees a
	 * text file half written by another. The bitmap methods are not synchronized.
	 */
	private static Object LOCK = new Object();
	
	public static void saveText(Context context, String filename, String text) {
		synchronized (LOCK) {
			try {
				FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
				writer.append(text);
				// Closing the writer flushes the encoded text and closes the file stream.
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
     * ファイルを削除する
     * @param context
     * @param name   ファイル名
     * @return ファイルが存在していた場合 true
     */
    public static boolean deleteFile(Context context, String name) {
        File file = context.getFileStreamPath(name);
        if (!file.exists()) {
            return false;
        }
        file.delete();
        return true;
    }


	public static String loadText(Context context, String filename) {
		synchronized (LOCK) {
			try {
				FileInputStream fis = context.openFileInput(filename);
				try {
					// For a local file, available() gives the remaining size, so one read is
					// expected to fill the buffer. An empty file yields an empty string.
					byte[] bytes = new byte[fis.available()];
					fis.read(bytes);
					// Decodes UTF-8, the charset saveText writes.
					return new String(bytes, "UTF-8");
				} finally {
					fis.close();
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} catch (Throwable e) {
			}
			// This is reached on a missing file or any error, and callers cannot tell that result
			// apart from an empty file.
			return "";
		}
	}

}
