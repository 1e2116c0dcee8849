/*
 * Parses pop-up ad replies into StoreInfo objects, one per root element, and decides at most once
 * per load whether the ad dialog should show. onResource appends a blank StoreInfo and onValue
 * fills the last one. clearAds resets both the list and the loaded guard, so showDialog can decide
 * again after the next load.
 */
package jp.gartador.deucehair.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import jp.gartador.deucehair.beacon.BeaconText;
import jp.gartador.deucehair.xml.XmlEventHandler;

//ポップアップ広告ダイアログの XMLパーサー
public class DialogAdData extends XmlEventHandler{
	private String dataName = "DialogAdList";
	private ArrayList<StoreInfo> ads = new ArrayList<StoreInfo>();

    public void clearAds(){
		if ( ads != null && ads.size() != 0 ){
			ads.clear();
		}
		ads = new ArrayList<StoreInfo>();
		loaded = false;
	}
		protected void onResource( String currentTagName ){
			if ( currentTagName.equals("root") ){
				ads.add( new StoreInfo() );
			}
		}
		protected void onEndElement( String currentTagName ){}
		/**
		 * Reply fields go to StoreInfo setters under other names, e.g. link_url is stored with
		 * setPhone and image_files_id with setRank. Code reading an ad must read the field that
		 * setter fills.
		 */
		protected void onValue(String currentTagName, String currentValueName, String currentStringValue ){
			if ( currentTagName.equals("root") ){
				if ( ads.size() <= 0 )return;
				StoreInfo p = ads.get ( ads.size() - 1 );
				if ( currentValueName.equals("id") ){
					p.setNumber(currentStringValue);
				}else if ( currentValueName.equals("ad_name") ){
					p.setTitle(currentStringValue);
				}else if ( currentValueName.equals("title") ){
					p.setSubtitle(currentStringValue);
				}else if ( currentValueName.equals("content") ){
					p.setDescription(currentStringValue);
				}else if ( currentValueName.equals("link_title") ){
					p.setAddress(currentStringValue);
				}else if ( currentValueName.equals("link_url") ){
					p.setPhone(currentStringValue);
				}else if ( currentValueName.equals("image_files_id") ){
					p.setRank(currentStringValue);
				}else if ( currentValueName.equals("always_display_flag") ){
					p.setFlag(currentStringValue);
				}else if ( currentValueName.equals("message_flag") ){
					p.setEnabled(currentStringValue);
				}else if ( currentValueName.equals("message") ){
					p.setMemo(currentStringValue);
				}
			}
		}

		//一度判定したら、clearAds されるまで再表示しない
		boolean loaded = false;
		/**
		 * Sets loaded before deciding, so every later call returns false until clearAds, even if
		 * this call returned false. It only reads DIALOG_AD_DATE from the preferences file named
		 * from AppConfig's keys and never writes it.
		 */
		public boolean showDialog( Context con ){
			if ( loaded == true ){
				return false;
			}
			loaded = true;
			con.getResources();
			SharedPreferences sp = con.getSharedPreferences( AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId() , Context.MODE_PRIVATE );
			String storedTime = new String();
			if ( sp.contains("DIALOG_AD_DATE") ){
				storedTime = sp.getString("DIALOG_AD_DATE", "-1" );
			}
			//保存値がない・不正・"/" を含まない、または BeaconText.isExpiredDate が真なら表示する
			boolean show = false;
			// A missing key leaves an empty string and a stored value without "/" also shows;
			// otherwise it shows once the stored day is before today (BeaconText.isExpiredDate).
			if ( storedTime == null || storedTime.length() == 0 || storedTime.equals("-1") || storedTime.indexOf("/") == -1 || BeaconText.isExpiredDate(storedTime) ){
				show = true;
			}
			return show;
		}

	public ArrayList<StoreInfo> getAds() { return ads; }
}
