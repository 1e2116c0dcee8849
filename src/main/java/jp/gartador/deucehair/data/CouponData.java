/*
 * Parses a coupon reply into coupon definitions (coupons elements) and the user's coupon entries
 * (root elements), links each entry to its own copy of its coupon, and works out expiry.
 * onResource appends a blank object, onValue fills the last one, and onEndElement for root matches
 * coupons_id, derives expiryEnd from expirationTerm and runs markExpired. The public methods then
 * reorder or filter the lists, and applyBirthday re-dates birthday entries and re-checks their
 * expiry. Each filter swaps in a new list, so a list obtained earlier is not updated.
 */
package jp.gartador.deucehair.data;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import jp.gartador.deucehair.xml.XmlEventHandler;
import jp.gartador.deucehair.common.method.BitmapUtils;

public class CouponData extends XmlEventHandler{
//クーポンリストのXMLパーサー.
	private ArrayList<Coupon> coupons = new ArrayList<Coupon>();
	/**
	 * One entry per root element. The filter methods empty this list and assign a new one, so a
	 * list taken earlier from getEntries() goes stale.
	 */
	private ArrayList<CouponEntry> couponEntries = new ArrayList<CouponEntry>();
	//誕生日クーポンのエントリーIDを返す。-1 を渡すと最初に見つかったものを返す
	public int findBirthdayCouponId( int de ){
		found = false;
		for ( CouponEntry p : couponEntries ){
			if ( p.coupon.category == CouponCategory.COUPON_BIRTH ){
				if ( de == -1 ){
					//エントリーIDを返す
					found = true;
					return p.id;
				}else if ( p.id == de ) return p.id;
			}
		}
		return -1;
	}
	//クーポンエントリーの有効期限を確認し、超えていたら expired を立てる
	private void markExpired( CouponEntry p ){
		// Only ever sets expired to true, never back to false. Normal, promotion and null-category
		// coupons use the coupon's own window: expired once expiryEnd is strictly before now; no
		// limit with only a start; expired when both are empty. The other four categories use the
		// entry's expiryEnd, and treat it as no limit when it is null or equal to reserveDate.
		if ( p.coupon.category != CouponCategory.COUPON_BIRTH && p.coupon.category != CouponCategory.COUPON_STAMP &&
				p.coupon.category != CouponCategory.COUPON_INSTALL && p.coupon.category != CouponCategory.COUPON_INTRODUCE ){
			//一般クーポンやプロモーションクーポンのような有効期限の範囲が指定されたタイプ
			if ( p.coupon.expiryEnd != null ){
				//有効期限終了
				Date currentTime = new Date(); //システム日時を取得
				//サーバーから取得した現在時刻を使う
				currentTime = p.getCurrentTime();
				// Now comes from getCurrentTime, so the new Date above is always replaced; an end
				// equal to now still counts as valid.
				long end = p.coupon.expiryEnd.getTime();
				long now = currentTime.getTime();
				if ( end < now ){p.expired = true;}
			}else if ( p.coupon.expiryStart != null ){
				//無期限
			}else p.expired = true;
		}else{
			//誕生日クーポンやスタンプクーポンのような取得日から有効期限を求めるタイプ
			if ( p.expiryEnd == null || p.reserveDate.compareTo(p.expiryEnd) == 0 ){
				//有効期限は指定されていない
			}else{
				//有効期限が指定されている
				Date currentTime = new Date(); //システム日時を取得
				//サーバーから取得した現在時刻を使う
				currentTime = p.getCurrentTime();
				long end = p.expiryEnd.getTime();
				long now = currentTime.getTime();
				if ( end < now )p.expired = true;
			}
		}
	}
	/**
	 * birthdayString needs at least three '/'-separated numeric parts: [1] is the month and [2]
	 * the day, so a middle part of 07 sets Calendar.MONTH to 6. Non-numeric parts throw
	 * NumberFormatException. Each birthday entry keeps its reserveDate year and moves to the birth
	 * month. Only the entry whose id equals assign gets the birth day; the others get day 1.
	 */
	public void applyBirthday( String birthdayString, int assign ){
		for ( CouponEntry p : couponEntries ){
			if ( p.coupon.category != CouponCategory.COUPON_BIRTH )continue;
			long date = p.reserveDate.getTime();
			String[] sep = birthdayString.split("/");
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(date);
			c.set( Calendar.MONTH, Integer.valueOf(sep[1])-1 );
			if ( p.id != assign ){
				c.set( Calendar.DATE, 1 );
			}else{
				c.set( Calendar.DATE, Integer.valueOf(sep[2]) );
			}
			// Clears hours, minutes and seconds so reserveDate starts the day; milliseconds keep
			// the old reserveDate value.
			c.set(Calendar.HOUR_OF_DAY, 0);//時
			c.set(Calendar.MINUTE, 0);//分
			c.set(Calendar.SECOND, 0);//秒
			//切り捨て後に日付を設定
			p.reserveDate = c.getTime();
			if ( p.coupon.expirationTerm == null || p.coupon.expirationTerm.isEmpty() ){
				p.expiryEnd = null;
			}else{
				// The end keeps the same day, birth month plus expirationTerm months; lenient
				// Calendar rolls over the year, so month 12 with term 1 gives January of the next
				// year.
				c.set( Calendar.MONTH, Integer.valueOf(sep[1])-1+Integer.valueOf(p.coupon.expirationTerm) );
				p.expiryEnd = c.getTime();
			}
			//期限切れ判定をやり直す
			p.expired = false;
			markExpired( p );
		}
	}

	private String dataName = "CouponDataList";
	private boolean found = false;
	//全クーポンのカテゴリー
	public enum CouponCategory{
		COUPON_NORMAL,
		COUPON_PROMOTION,
		COUPON_BIRTH,
		COUPON_STAMP,
		COUPON_INSTALL,	//category: download
		COUPON_INTRODUCE	//category: introduce
	}
	//クーポンデータの大部分を格納している配列要素
	public class Coupon {
		private CouponCategory category;
		private String stampRank = "";		//スタンプクーポン時のみ有効
		private int id;	//クーポンID、エントリーの couponsId と照合する
		/**
		 * Number of months as text; birthday-type entries stay valid that long from their start,
		 * and an empty value means no end.
		 */
		private String expirationTerm = "";
		private String extra = "";
		private String title = "";
		private int imageId = 0;
		private String content = "";
		private String requirement = "";
		private String attention = "";
		private Date expiryStart;
		private Date expiryEnd;
		private Date reserveDate;
		private Date created;	//並び替えに使う作成日時
		public CouponCategory getCategory() {return category;}
		public int getId() {return id;}
		public Date getExpiryStart() {return expiryStart;}
		public Date getExpiryEnd() {return expiryEnd;}
		public String getTitle() {return title;}
		public int getImageId() {return imageId;}
		public String getContent() {return content;}
		public String getRequirement() {return requirement;}
		public String getAttention() {return attention;}
	}
	class CouponCreatedComparator implements Comparator {	//作成日時でのソート
	    ArrayList<Coupon> items;
	    public CouponCreatedComparator(ArrayList<Coupon> itemList) {
	        items = itemList;
	    }
	    public int compareCreated( Coupon x, Coupon y ){
	    	long xc = x.created.getTime();
	    	long yc = y.created.getTime();
	    	// Equal created times compare as 0; a null created throws.
	    	if ( xc < yc )return 1;
	    	if ( xc == yc )return 0;
	        return -1; //降順とする
	    }
	    @Override
	    public int compare(Object x, Object y) {
	        return compareCreated( (Coupon)x, (Coupon)y );
	    }
	}
	/**
	 * Once sorted newest first, the first coupon met for a known stamp rank is the newest, so
	 * later ones of that rank are skipped. Example: two bronze stamp coupons keep only the
	 * later-created one. Stamp coupons with any other rank, and all non-stamp coupons, stay in
	 * sorted order.
	 */
	public void sortAndDedupeCoupons(){
		//作成日時の新しい順に整列させる
		//スタンプクーポンはランクごとに最初の一つだけ残す
		if ( coupons.size() > 1 ){
			CouponCreatedComparator com = new CouponCreatedComparator( coupons );
			Collections.sort( coupons, com );
		}
		ArrayList<Coupon> sortCoupons = new ArrayList<Coupon>();
		boolean foundRegular = false;
		boolean foundBronze = false;
		boolean foundSilver = false;
		boolean foundGold = false;
		boolean foundPlatinum = false;
		for ( Coupon cp : coupons ){
			if ( cp.category == CouponCategory.COUPON_STAMP ){
				// Parsing turns an empty stamp_rank into "regular", so that value and an
				// empty rank both count as the regular rank.
				if ( cp.stampRank == null || cp.stampRank.equals("") || cp.stampRank.length() == 0 || cp.stampRank.equals("regular") ){
					if ( foundRegular == true )continue;
					foundRegular = true;
				}else{
					if ( cp.stampRank.equals("bronze") ){
						if ( foundBronze == true )continue;
						foundBronze = true;
					}else if ( cp.stampRank.equals("silver") ){
						if ( foundSilver == true )continue;
						foundSilver = true;
					}else if ( cp.stampRank.equals("gold") ){
						if ( foundGold == true )continue;
						foundGold = true;
					}else if ( cp.stampRank.equals("platinum") ){
						if ( foundPlatinum == true )continue;
						foundPlatinum = true;
					}
				}
			}
			sortCoupons.add( cp );
		}
		// Empties the old list before the swap, so references held by callers see an empty list.
		coupons.clear();
		coupons = sortCoupons;
	}
	/**
	 * Works only on neighbours: an entry is dropped when it is a birthday, stamp, install or
	 * introduce entry whose created text equals the previous entry's. Example: three birthday
	 * entries in a row with the same created text keep only the first. It reads p.coupon.category
	 * with no null check, so removeInvalidEntries must run first.
	 */
	public void removeDuplicateBirthday(){
		//誕生日・スタンプ等のクーポンで、直前と created が同じエントリーを除く
		ArrayList<CouponEntry> arrange = new ArrayList<CouponEntry>();
		String prev = "";
		for ( CouponEntry p : couponEntries ){
			// prev holds the created text of the entry before, so only a repeat of it is skipped.
			if ( prev.equals("") || !prev.equals(p.createdText) || ( p.coupon.category != CouponCategory.COUPON_BIRTH && p.coupon.category != CouponCategory.COUPON_STAMP &&
					p.coupon.category != CouponCategory.COUPON_INSTALL && p.coupon.category != CouponCategory.COUPON_INTRODUCE ) ){
			}else{
				prev = p.createdText;
				continue;
			}
			// An entry with null created text is kept and resets prev to empty, so the entry after
			// it is always kept.
			prev = ( p.createdText == null ) ? "" : p.createdText;
			arrange.add( p );
		}
		couponEntries.clear();
		couponEntries = arrange;
	}
	/**
	 * Entries whose coupons_id matched no coupon still have coupon null and are dropped here,
	 * along with used ones and those markExpired flagged.
	 */
	public void removeInvalidEntries(){
		//クーポンが対応していないもの、使用済み、有効期限切れのものを削除
		ArrayList<CouponEntry> arrange = new ArrayList<CouponEntry>();
		for ( CouponEntry p : couponEntries ){
			if ( p.coupon == null || p.used || p.expired )continue;
			arrange.add( p );
		}
		couponEntries.clear();
		couponEntries = arrange;
	}
	public ArrayList<Coupon> getCoupons(){return coupons;}
	public ArrayList<CouponEntry> getEntries(){return couponEntries;}
	class CouponIdComparator implements Comparator {	//エントリーIDでのソート
	    ArrayList<CouponEntry> items;
	    public CouponIdComparator(ArrayList<CouponEntry> itemList) {
	        items = itemList;
	    }
	    public int compareIds( CouponEntry x, CouponEntry y ){
	    	// Positive when y has the larger id, which gives descending order: ids 5 and 9 give 4,
	    	// so 9 comes first.
	    	return y.id-x.id;
	    }
	    @Override
	    public int compare(Object x, Object y) {
	        return compareIds( (CouponEntry)x, (CouponEntry)y );
	    }
	}
	public void sortEntries(){
		//エントリーIDの降順に整列させる
		if ( couponEntries.size() > 1 ){
			CouponIdComparator com = new CouponIdComparator( couponEntries );
			Collections.sort( couponEntries, com );
		}
	}
	/**
	 * Drops normal, promotion and null-category entries whose coupon has no expiration_date_start;
	 * the other four categories always stay. It reads p.coupon with no null check, so run
	 * removeInvalidEntries first.
	 */
	public void removeUndatedEntries(){
		//誕生日・スタンプ等以外のクーポンで、クーポンの有効期限開始日がないものを削除
		ArrayList<CouponEntry> arrange = new ArrayList<CouponEntry>();
		for ( CouponEntry p : couponEntries ){
			if ( p.coupon.category != CouponCategory.COUPON_BIRTH &&
				p.coupon.category != CouponCategory.COUPON_STAMP &&
				p.coupon.category != CouponCategory.COUPON_INSTALL &&
				p.coupon.category != CouponCategory.COUPON_INTRODUCE && p.coupon.expiryStart == null )continue;
			arrange.add( p );
		}
		couponEntries.clear();
		couponEntries = arrange;
	}
	//クーポンエントリーデータ, getEntries() で得られる
	public class CouponEntry {
		private int id;	//エントリーID
		public int getId() {return id;}
		private int couponsId;	//対応するクーポンのID
		public int getCouponsId() {return couponsId;}
		private String createdText;	//created の文字列
		private Coupon coupon;
		private Date reserveDate;
		private Date expiryEnd;
		private Date expiryStart;
		private Date currentTime; //サーバーから取得した現在時刻
		private boolean scratched;
		private boolean used;
		private boolean expired;

		public Coupon getCoupon() {return coupon;}
		public Date getReserveDate() {return reserveDate;}
		public Date getExpiryStart(){return expiryStart;}
		public Date getExpiryEnd(){return expiryEnd;}
		/**
		 * Falls back to the device clock when the reply had no current_time.
		 */
		public Date getCurrentTime() {return ( currentTime != null )?currentTime:new Date();}

		public boolean isScratched() {return scratched;}
		public boolean isUsed() {return used;}
		public boolean isExpired() {return expired;}
	}
	//クーポン一覧をクリア
	public void clearCoupons(){
		if ( coupons != null && coupons.size() != 0 ){
			coupons.clear();
			coupons = null;
		}
		coupons = new ArrayList<Coupon>();
	}
	//エントリー一覧をクリア
	public void clearEntries(){
		if ( couponEntries != null && couponEntries.size() != 0 ){
			couponEntries.clear();
		}
		couponEntries = new ArrayList<CouponEntry>();
	}
	/**
	 * Empties both lists and leaves fresh ones, so the next parse can fill them.
	 */
	public void clearAll(){
		if ( coupons != null && coupons.size() != 0 ){
			coupons.clear();
		}
		coupons = new ArrayList<Coupon>();
		if ( couponEntries != null && couponEntries.size() != 0 ){
			couponEntries.clear();
		}
		couponEntries = new ArrayList<CouponEntry>();
	}
	//解析中の要素: 1=coupons, 2=root
	private int parseState;
	/**
	 * A coupons or root start tag appends a blank object; onValue and onEndElement then work only
	 * on the last element of that list.
	 */
	protected void onResource(String currentTagName){
		if ( currentTagName.equals("coupons")){
			parseState = 1;
			coupons.add( new Coupon() );
		}else if ( currentTagName.equals("root")){
			parseState = 2;
			couponEntries.add( new CouponEntry() );
		}
	}
	/**
	 * Any end tag resets parseState to 0, so the entry work runs only when root ends with no other
	 * end tag since it began. The entry matches the first coupon with the same id, and only
	 * coupons already parsed can match.
	 */
	protected void onEndElement( String currentTagName ){
		if ( currentTagName.equals("root") && parseState == 2 ){
			if ( couponEntries.size() <= 0 )return;
			CouponEntry p = couponEntries.get ( couponEntries.size() - 1 );
			//couponsId が一致するクーポンの情報をコピーする
			for ( Coupon cp: coupons ){
				if ( cp.getId() != p.getCouponsId() )continue;
				// A new Coupon is filled from the match, so later changes to the entry's coupon
				// leave the coupons list alone.
				p.coupon = new Coupon();
				p.coupon.category = cp.category;
				p.coupon.stampRank = cp.stampRank;
				p.coupon.id = cp.id;
				p.coupon.expirationTerm = cp.expirationTerm;
				p.coupon.extra = cp.extra;
				p.coupon.title = cp.title;
				p.coupon.imageId = cp.imageId;
				p.coupon.content = cp.content;
				p.coupon.requirement = cp.requirement;
				p.coupon.attention = cp.attention;
				p.coupon.reserveDate = cp.reserveDate;
				p.coupon.expiryStart = cp.expiryStart;
				p.coupon.expiryEnd = cp.expiryEnd;
				break;
			}
			if ( p.coupon == null )return;
			if ( p.coupon.expirationTerm == null )return;
			// expiryEnd becomes reserveDate plus expirationTerm months: a created time in month 3
			// with term 6 gives the same day and time in month 9. An empty term leaves expiryEnd
			// null, which means no end. A non-numeric term throws NumberFormatException.
			if ( p.coupon.expirationTerm.isEmpty() || p.coupon.expirationTerm.equals("") || p.reserveDate == null ){
				//有効期限なし
			}else{
				Calendar cal = Calendar.getInstance();
				cal.setTime( p.reserveDate );
				cal.add( Calendar.MONTH , Integer.valueOf(p.coupon.expirationTerm) );
				p.expiryEnd = cal.getTime();
			}
			markExpired( p );
		}
		parseState = 0;
	}
	protected void onValue( String currentTagName, String currentValueName, String currentStringValue ){
		if ( currentTagName.equals("coupons")){
			if ( coupons.size() <= 0 )return;
			Coupon p = coupons.get ( coupons.size() - 1 );
			// Server strings map to categories, e.g. sales to PROMOTION and expiry to STAMP; an
			// unknown string returns without setting category.
			if ( currentValueName.equals("category") ){
				if ( currentStringValue.equals("normal") ){
					p.category = CouponCategory.COUPON_NORMAL;
				}else if ( currentStringValue.equals("birthday") ){
					p.category = CouponCategory.COUPON_BIRTH;
	    		}else if ( currentStringValue.equals("sales") ){
	    			p.category = CouponCategory.COUPON_PROMOTION;
	    		}else if ( currentStringValue.equals("expiry") ){
	    			p.category = CouponCategory.COUPON_STAMP;
	    		}else if ( currentStringValue.equals("download") ){
	    			p.category = CouponCategory.COUPON_INSTALL;
	    		}else if ( currentStringValue.equals("introduce") ){
	    			p.category = CouponCategory.COUPON_INTRODUCE;
	    		}else{
	    			return;
	    		}
			}else if ( currentValueName.equals("stamp_rank") ){
				// An empty rank is stored as regular, the same rank that sortAndDedupeCoupons
				// gives an empty rank.
				if ( currentStringValue == null || currentStringValue.length() == 0 || currentStringValue.equals("") ){
					p.stampRank = "regular";
				}else p.stampRank = currentStringValue;
			}else if ( currentValueName.equals("id") ){
				p.id = Integer.valueOf(currentStringValue);
			}else if ( currentValueName.equals("reserve_date") ){
				p.reserveDate = BitmapUtils.parseDate( currentStringValue, "yyyy-MM-dd HH:mm:ss");
			}else if ( currentValueName.equals("expiration_date_start") ){
				// An empty start leaves expiryStart null. removeUndatedEntries drops such dated
				// coupons, and markExpired marks them expired when the end is empty too.
				if ( !currentStringValue.isEmpty() && !currentStringValue.equals("") )p.expiryStart = BitmapUtils.parseDate( currentStringValue, "yyyy-MM-dd HH:mm:ss");
			}else if ( currentValueName.equals("expiration_date_end") ){
				//空文字なら期限なし
				p.expiryEnd = ( currentStringValue.isEmpty() || currentStringValue.equals("") )?null:BitmapUtils.parseDate( currentStringValue, "yyyy-MM-dd HH:mm:ss");
			}else if ( currentValueName.equals("expiration_term") ){
				p.expirationTerm = currentStringValue;
			}else if ( currentValueName.equals("title") ){
				p.title = currentStringValue;
			}else if ( currentValueName.equals("image_id") ){
				if ( currentStringValue != null && !currentStringValue.equals("") )p.imageId = Integer.valueOf(currentStringValue);
			}else if ( currentValueName.equals("content") ){
				p.content = currentStringValue;
			}else if ( currentValueName.equals("requirement") ){
				p.requirement = currentStringValue;
			}else if ( currentValueName.equals("attention") ){
				p.attention = currentStringValue;
			}else if ( currentValueName.equals("created") ){
				p.created = BitmapUtils.parseDate( currentStringValue, "yyyy-MM-dd HH:mm:ss");
			}
		}else if ( currentTagName.equals("root")){
			if ( couponEntries.size() <= 0 )return;
			CouponEntry p = couponEntries.get ( couponEntries.size() - 1 );
			if ( currentValueName.equals("id") ){
				p.id = Integer.valueOf(currentStringValue);
			}
			if ( currentValueName.equals("coupons_id") ){
				p.couponsId = Integer.valueOf(currentStringValue);
			}else if ( currentValueName.equals("created") ){
				// One value feeds the entry's start and the text that removeDuplicateBirthday
				// compares.
				p.reserveDate = BitmapUtils.parseDate( currentStringValue, "yyyy-MM-dd HH:mm:ss");
				p.expiryStart = BitmapUtils.parseDate( currentStringValue, "yyyy-MM-dd HH:mm:ss");
				p.createdText = currentStringValue;
			}else if ( currentValueName.equals("scratched_flag") ){
				// Any non-zero number sets the flag; non-numeric text throws
				// NumberFormatException.
				p.scratched = ( Integer.valueOf(currentStringValue) != 0 )?true:false;
			}else if ( currentValueName.equals("used_flag") ){
				p.used = ( Integer.valueOf(currentStringValue) != 0 )?true:false;
			}else if ( currentValueName.equals("current_time") && !currentStringValue.isEmpty() && !currentStringValue.equals("") ){
				p.currentTime = BitmapUtils.parseDate( currentStringValue, "yyyy-MM-dd HH:mm:ss");
			}
		}
	}
}
