/*
 * Works on a cached text file, "beacon.dat", that describes beacons and their usage rules, held in
 * memory in the static cachedContent. The first line holds a yyyy/MM/dd date. Each other line is a
 * comma-separated record, with fields by index: UUID, total count, remaining count, day-of-week
 * bit flags, start time, end time, type, flag and Base64 extra data. The check methods find a
 * record by substring match on the UUID. When the cache is empty they load the file and return
 * their default result. decrementRemaining rewrites the file and reloads the cache, and
 * sendBeaconMessage broadcasts the beacon's message to a lazily registered GcmBroadcastReceiver.
 */
package jp.gartador.deucehair.beacon;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.gartador.deucehair.beacon.model.BeaconRecord;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.common.method.CryptoHelper;
import jp.gartador.deucehair.common.storage.file.FileCache;
import jp.gartador.deucehair.data.AppConfig;
import jp.gartador.deucehair.network.service.GcmBroadcastReceiver;

public class BeaconText {

	/**
	 * GCM受信用レシーバ
	 */
	private static GcmBroadcastReceiver  gcmReceiver;
	/**
	 * Beaconファイル
	 * 改行で区切った各レコードを「,」で区切って、該当のレコードから情報を判別します
	 */
	public static String   cachedContent = "";
	/**
	 * The last message sent by sendBeaconMessage.
	 */
	public static String message = "";

	/**
	 * Beaconファイルロード
	 * ※キャッシュファイルメモリに載せる
	 * @param context コンテキスト
	 */
	public static void loadBeaconFile(Context context) {
		// ビーコンファイル取得
		cachedContent = FileCache.loadText(context, "beacon.dat");
	}
	
	/**
	 * ビーコンメッセージ配信
	 * @param context													Applicationコンテキスト
	 * @param record													iBeaconインスタンス
	 */
	public static void sendBeaconMessage(Context context, BeaconRecord record) {
		
		// The receiver is registered once, on the first call, against that call's context, and is
		// then kept in the static field.
		try {
			if (gcmReceiver == null) {
				gcmReceiver = new GcmBroadcastReceiver();
				IntentFilter receiverFilter = new IntentFilter();
				receiverFilter.addAction(GcmBroadcastReceiver.class.getName());
				// Own-app broadcasts only; apps targeting API 34 must say so from API 33 on.
				if (android.os.Build.VERSION.SDK_INT >= 33) {
					context.registerReceiver(gcmReceiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					context.registerReceiver(gcmReceiver,receiverFilter);
				}
			}
			// ビーコンキャッシュチェック
			String cache = FileCache.loadText(context, "beacon.dat");
			// Returns without broadcasting when beacon.dat is missing or empty.
			if (cache == null || cache.length() == 0) {
				return;
			}
			// ファイル内容取得
			String[] buff = cache.split(System.getProperty("line.separator"));
			// The default message stays when no line matches or the matching line has fewer than 9
			// fields. If several lines qualify, the last one wins.
			String message = AppConfig.getInstance().getBeaconAdDefault();
			// 広告メッセージ
			for (String line : buff) {
				if (line.contains(record.getUuid())) {
					String[] param = line.split(",");
					// 広告メッセージ設定
					if (param.length >= 9) {
						
						// Field 8 is Base64-decoded, turned into a String with the platform
						// default charset, and then passed to CryptoHelper.decrypt.
						byte[] bHeavyData = Base64.decode(param[8], Base64.DEFAULT);
						// 文字列取得
						String str = new String(bHeavyData);
						
						new CryptoHelper(context);
						
						message = CryptoHelper.decrypt(context, str);
					}
				}
			}
			
			// Intent
			Intent intent = new Intent();
			// The action equals the receiver's filter action, so the registered
			// GcmBroadcastReceiver gets the "message" and "UUID" extras.
			BeaconText.message = message;
			intent.putExtra("message", message);
			intent.putExtra("UUID", record.getUuid());
			intent.setAction(GcmBroadcastReceiver.class.getName());
			context.sendBroadcast(intent);
			
		} catch (Exception e) {
			// Any exception, including a decode or decrypt failure, is only logged and no
			// broadcast is sent.
			e.printStackTrace();
		}
	}
	
	/**
	 * ビーコン残数を１つ減らす。
	 * @param context													Activityコンテキスト
	 * @param uuid														ビーコンUUID
	 */
	public static void decrementRemaining(Context context, String uuid) {
		try {
			// キャッシュを取得し、有効なファイルか判断
			String cache = FileCache.loadText(context, "beacon.dat");
			// With no file content there is nothing to rewrite, so the saved file stays as it is.
			if (cache == null || cache.length() == 0) {
				return;
			}
			
			// １レコードずつ加工
			String[] buff = cache.split(System.getProperty("line.separator"));

			// 期限チェック
			boolean isExpired = isExpiredDate(buff[0]);
			
			// 残数を減らした新しいテキストを作成する
			String updated = new String();
			
			// The date line is kept while still valid. Once it has expired, it is replaced with
			// today's date, so the reset below happens on the first decrement of a new day.
			if (isExpired == false) {
				updated = buff[0] + System.getProperty("line.separator");
			} else {
				// 日付が期限切れの場合
				Date date = null;
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				date = calendar.getTime();
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM/dd");
				updated = sdf1.format(date) + System.getProperty("line.separator");
			}
		
			// The new text holds the date line, every line containing uuid with its count changed,
			// and the other beacon lines as they were, or with their counts reset on expiry.
			for (String line : buff) {
				if (line.contains(uuid) == true) {
					
					// ビーコン情報を１つずつ加工
					String[] param = line.split(",");
					
					// 残数を１つ減らす
					int	    remainingCount = Integer.valueOf(param[2]);
					remainingCount = remainingCount - 1;
					// On expiry the remaining count is reset to the total instead of being
					// decremented. With total 5 and remaining 2, a valid date writes 1 and an
					// expired date writes 5.
					if (isExpired == true) {
							remainingCount = Integer.valueOf(param[1]);
					}
					
					// A matching line needs at least 9 fields; with fewer, the index error is
					// caught below before saving, so the file stays unchanged.
					updated = updated + 
							param[0] +				// ビーコンUUID
							"," +
							param[1] +				// ビーコン総数
							"," +
							remainingCount +        // ビーコン残数
							"," +
							param[3] +				// DayOfWeek
							"," +
							param[4] +				// StartTime
							"," +
							param[5] +				// EndTime
							"," +
							param[6] +              // ビーコンタイプ
							"," +
							param[7] +              // ビーコンフラグ
							"," +
							param[8] +				// プラスデータ
							System.getProperty("line.separator");
				} else if (line.contains(",")) {
					// 期限切れの場合は他のビーコン残数も総数に戻す
					String[] param = line.split(",", -1);
					if (isExpired == true && param.length > 2) {
						param[2] = param[1];
						line = TextUtils.join(",", param);
					}
					updated = updated + line + System.getProperty("line.separator");
				}
			}     
			
			// 出来上がった新しい行をファイルに保存
			FileCache.saveText(context, "beacon.dat", updated);
			// The reload keeps cachedContent in step with the file just saved, which the check
			// methods read.
			loadBeaconFile(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
 	}
 

	/**
	 * 期限チェック
	 * 
	 * 【BEACON】
	 * Beaconファイルの０行目にある日付が本日より前の場合
	 * 利用制限回数をクリアする。
	 * 
	 * @param date		日付文字列（yyyy/MM/dd）
	 * @return true は有効期限切れ、false は問題なし
	 */
	public static boolean isExpiredDate(String date) {
		
		// A missing or blank date counts as expired, so the caller resets the counts.
		if (date == null || date.length() == 0) {
			return true;
		}
		// " 00:00:00" is appended so the text matches the full parse pattern and stands for
		// midnight of that day.
		date = date + " 00:00:00";
		
		// 画面のデートデータ
		Date dspDate = BitmapUtils.parseDate(date, "yyyy/MM/dd HH:mm:ss");
		Calendar calDspDate = Calendar.getInstance();
		
		// A date that cannot be parsed also counts as expired.
		if (dspDate == null) {
			return true;
		}
		
		calDspDate.setTime(dspDate);
		
		// システムデート取得
	    Calendar calSysDate = Calendar.getInstance();
	    calSysDate.setTimeInMillis(System.currentTimeMillis());
	    // Today is truncated to midnight, so the comparison is by whole days: a file date equal to
	    // today is still valid and only an earlier date expires.
	    calSysDate.set(Calendar.HOUR_OF_DAY, 0);
		calSysDate.set(Calendar.MINUTE, 0);
		calSysDate.set(Calendar.SECOND, 0);
	    calSysDate.set(Calendar.MILLISECOND, 0);
	    
        // 期限切れチェック（日付が本日より前の場合）
	    if (calSysDate.compareTo(calDspDate) > 0) {
	    	return true;
	    }
	    
	    return false;
	}
	
	/**
	 * 対象のビーコンがファイルに存在するか調べる
	 * @param context    Activityコンテキスト
	 * @param record     ビーコンレコード
	 * @return boolean   true はビーコンが存在する
	 */
	public static boolean containsBeacon(
			Context       context, 
			BeaconRecord record) {

		// キャッシュが空の場合（テキスト未読込）
		if (cachedContent == null || cachedContent.isEmpty() || cachedContent.length() == 0) {
			// The empty cache is loaded, but this call still returns false; only a later call sees
			// the loaded text.
			loadBeaconFile(context);
			return false;
		}
		
		// キャッシュ内容からUUID取得
		if (cachedContent.contains(record.getUuid()) == true) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * 対象のビーコンの利用残数が残っているか調べる
	 * @param context    Activityコンテキスト
	 * @param record     ビーコンレコード
	 * @return boolean   true は残数が0より多い
	 */
	public static boolean hasRemaining(
			Context          context,
			BeaconRecord     record) {
		
		boolean hasRemaining = false;
		
		// キャッシュが空の場合（テキスト未読込）
		if (cachedContent == null || cachedContent.isEmpty() || cachedContent.length() == 0) {
			loadBeaconFile(context);
			return false;
		}
		
		// キャッシュ内容を分析
		String[] buff = cachedContent.split(System.getProperty("line.separator"));
		int remainingCount = 0;
		// The last line containing the UUID sets the count; with no match the count stays 0 and
		// the result is false.
		for (String line : buff) {
			
			if (line.contains(record.getUuid()) == true) {
				
				String[] param = line.split(",");
				
				// ビーコン残数取得
				remainingCount = Integer.valueOf(param[2]);
			}
		}
		
		if (remainingCount > 0) {
			hasRemaining = true;
		}
		return hasRemaining;
	}
	
	/**
	 * 対象のビーコンが、本日利用可能か調べる
	 * @param context    Activityコンテキスト
	 * @param record     ビーコンレコード
	 */
	public static boolean isActiveToday(
			Context          context,
			BeaconRecord     record
			) {

		boolean activeToday = false;
		
		// キャッシュが空の場合（テキスト未読込）
		if (cachedContent == null || cachedContent.isEmpty() || cachedContent.length() == 0) {
			loadBeaconFile(context);
			return false;
		}
		
		// キャッシュ内容を分析
		String[] buff = cachedContent.split(System.getProperty("line.separator"));
		// Stays 0 when no line matches, and 0 matches no day.
		int dayOfWeekValue = 0;
		for (String line : buff) {
			
			if (line.contains(record.getUuid()) == true) {
				
				String[] param = line.split(",");
				
				// 利用可能曜日（曜日ごとのビットフラグ）
				dayOfWeekValue = Integer.valueOf(param[3]);
			}
		}
		
		// システムデート取得
	    Calendar calSys    = Calendar.getInstance();
	    calSys.setTimeInMillis(System.currentTimeMillis());
		
		// 曜日フラグを取得するためにビットシフトを生成
	    int calDayofweek = calSys.get(Calendar.DAY_OF_WEEK);
	    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives bit 0 for
	    // Sunday through bit 6 for Saturday. Example: a field of 62 (binary 0111110) sets Monday
	    // to Friday; on a Wednesday, 4 - 1 gives bit 8, 62 & 8 = 8, and the result is true.
	    calDayofweek = calDayofweek - 1;
		int bit = 1 << calDayofweek; 

	    // 曜日フラグを比較
		int flag = bit & dayOfWeekValue;
	    
		if (flag > 0) {
			activeToday = true;
		}
		
		return activeToday;
	}
	
	/**
	 * 対象のビーコンの利用可能な時間内か
	 * @param context    Activityコンテキスト
	 * @param record     ビーコンレコード
	 */
	public static boolean isInTimeWindow(
			Context          context,
			BeaconRecord     record
			) {
		
		boolean inWindow = false;
		
		// キャッシュが空の場合（テキスト未読込）
		if (cachedContent == null || cachedContent.isEmpty() || cachedContent.length() == 0) {
			loadBeaconFile(context);
			return false;
		}
		
		// キャッシュ内容を分析
		String[] buff = cachedContent.split(System.getProperty("line.separator"));
		String startTime = "";
		String endTime   = "";
		
		for (String line : buff) {
			if (line.contains(record.getUuid()) == true) {
				
				String[] param = line.split(",");
				
				// 利用可能（開始時刻）
				startTime  = param[4];
				// 利用可能（終了時刻）
				endTime    = param[5];
				
				// 開始時刻Calendar
				// （例）10:00
				String sTime[] = startTime.split(":");
				// Start and end are built on today's date from "HH:mm" text, with seconds zeroed;
				// a value without a colon throws.
				Calendar sCal  = Calendar.getInstance();
				sCal.setTimeInMillis(System.currentTimeMillis());
				sCal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(sTime[0]));
				sCal.set(Calendar.MINUTE, Integer.valueOf(sTime[1]));
				sCal.set(Calendar.SECOND, 0);
				
				// 終了時刻Calendar
				// （例）20:00
				String eTime[] = endTime.split(":");
				Calendar eCal  = Calendar.getInstance();
				eCal.setTimeInMillis(System.currentTimeMillis());
				eCal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(eTime[0]));
				eCal.set(Calendar.MINUTE, Integer.valueOf(eTime[1]));
				eCal.set(Calendar.SECOND, 0);
				
				// 現在時刻Calendar
				Calendar nCal  = Calendar.getInstance();
				nCal.setTimeInMillis(System.currentTimeMillis());
				
				// 開始時刻より現在時刻の方が前の場合、マイナス
				int startResult = nCal.compareTo(sCal);
				// 終了時刻より現在時刻の方が後の場合、プラス
				int endResult = nCal.compareTo(eCal);
				
				// Both bounds are inclusive. With 10:00 to 20:00, 09:59 fails the start test and
				// 20:00:30 fails the end test. The first matching line whose window holds the
				// current time returns true; otherwise later matching lines are still tried.
				if (startResult >= 0 && endResult <= 0) {
					inWindow = true;
					return inWindow;
				}
			}
		}
		return inWindow;
	}
	
	/**
	 * ビーコンタイプを取得する
	 * @param context													Activityコンテキスト
	 * @param record     												ビーコンレコード
	 */
	public static int getBeaconType(
			Context          context,
			BeaconRecord     record) {
		
		// キャッシュが空の場合（テキスト未読込）
		if (cachedContent == null || cachedContent.isEmpty() || cachedContent.length() == 0) {
			loadBeaconFile(context);
			// An empty cache returns 1 after loading, a value no loaded lookup produces.
			return 1;
		}
		
		// キャッシュ内容を分析
		String[] buff       = cachedContent.split(System.getProperty("line.separator"));
		String beaconType = "";
		
		for (String line : buff) {
			if (line.contains(record.getUuid()) == true) {
				
				String[] param = line.split(",");
				
				// ビーコンタイプ
				beaconType = param[6];
				// Unlike hasRemaining, the first matching line decides.
				break;
			}
		}  
			
		// ビーコンタイプ
		if (beaconType.equals("stamp")) {
			return 2;
		} 
		
		return 3;
	}
}
