/*
 * Reads assets/appendUrls/appendUrlList.json into a JSONObject held by one lazily created shared
 * instance. getInstance creates the instance and calls load only on first use. Any failure is
 * swallowed, so the instance is still returned with isLoaded false and getJson null, and later
 * calls do not retry.
 */
package jp.gartador.deucehair.data;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class AppendUrlLoader {

	static private AppendUrlLoader instance = null;
	static private String dataName = "AppendUrlsData";
	private boolean loaded = false;
	private JSONObject json;

	public static AppendUrlLoader getInstance(Context context) {

		try {

			if (instance == null) {
				instance = new AppendUrlLoader();
				instance.load(context);
			}

		} catch (Exception e) {}

		return instance;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public JSONObject getJson() {
		return json;
	}

	public boolean load(Context context) throws IOException, JSONException{

		String assetsPath = "appendUrls";
		String assetsFileName = "appendUrlList.json";
		String assetsFilePath = assetsPath + "/" + assetsFileName;

		// A missing file is reported as false instead of through the exception open would throw.
		if (!Arrays.asList(context.getAssets().list(assetsPath)).contains(assetsFileName)) {
			return false;
		}

		StringBuilder builder = new StringBuilder();
		InputStream is = null;
		InputStreamReader ir = null;
		try {
			is = context.getAssets().open(assetsFilePath);
			ir = new InputStreamReader(is);
			// Reads 1024 characters at a time until read returns -1.
			char[] buffer = new char[1024];
			for (;;) {
				int readSize = ir.read(buffer);
				if (readSize < 0) {
					break;
				}
				builder.append(buffer, 0, readSize);
			}
		} finally {
			if (is != null) {
				is.close();
			}
			if (ir != null) {
				ir.close();
			}
		}

		json = new JSONObject(builder.toString());

		loaded = true;

		return loaded;
	}
}
