/*
 * Builds a list of reservations from a reply, one per root element. onResource appends a Reserve
 * and makes it current, onValue fills it, and onEndElement turns the saved date and time texts
 * into start and end times. After parsing, sortByDate puts same-day reservations next to each
 * other, which removeSameDayDuplicates needs in order to keep one per day.
 */
package jp.gartador.deucehair.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import jp.gartador.deucehair.xml.XmlEventHandler;
import jp.gartador.deucehair.common.method.BitmapUtils;

public class ReserveData extends XmlEventHandler {

	private String dataName = "ReserveData";

	/**
	 * Empty until a reply is parsed; clear empties it again.
	 */
	private ArrayList<Reserve> reserves = new ArrayList<Reserve>();
	public class Reserve {
		private int id;
		private Date reserveDate = null;
		private Date startTime = null;
		private Date endTime = null;
		private Date modified = null;	//同じ日付の予約が複数ある時の判定に使う
		private String content = "";
		private boolean flag = false;
		private String author = "";
		public int getId() {return id;}
		public Date getReserveDate() {return reserveDate;}
		public Date getStartTime(){return startTime;}
		public Date getEndTime(){return endTime;}
		public String getContent(){return content;}
		public boolean isFlag() {return flag;}
		public String getAuthor() {return author;}
	}
	public void clear(){
		if ( reserves != null && reserves.size() != 0 ){
			reserves.clear();
		}
		reserves = new ArrayList<Reserve>();
	}
	private Reserve current;
	private String reserveDateText = "";
	private String startTimeText = "";
	private String endTimeText = "";
	/**
	 * Writes to current with no null check, so a root start tag must come first. Tag names are not
	 * checked. reserve_date is parsed as yyyy-MM-dd, and the time texts wait for the end tag.
	 */
	protected void onValue( String currentTagName, String currentValueName, String currentStringValue ) {
		if ( currentValueName.equals("id") ){
			current.id = Integer.valueOf(currentStringValue);
		}else if ( currentValueName.equals("content") ){
			current.content = currentStringValue;
		}else if ( currentValueName.equals("author") ){
			current.author = currentStringValue;
		}else if ( currentValueName.equals("reserve_date") ){
			reserveDateText = currentStringValue;
			current.reserveDate = BitmapUtils.parseDate( currentStringValue, "yyyy-MM-dd");
		}else if ( currentValueName.equals("reserve_time_start") ){
			startTimeText = currentStringValue;
		}else if ( currentValueName.equals("reserve_time_end") ){
			endTimeText = currentStringValue;
		}else if ( currentValueName.equals("modified") ){
			current.modified = BitmapUtils.parseDate( currentStringValue, "yyyy-MM-dd HH:mm:ss");
		}
	}
	public ArrayList<Reserve> getReserves() { return reserves; }
	protected void onResource(String currentTagName) {
		if ( currentTagName.equals("root")){
			reserves.add( new Reserve() );
			current = reserves.get ( reserves.size() - 1 );
		}
	}
	//一つのエントリーが終了した時の処理
	protected void onEndElement( String currentTagName ){
		// Each time is joined to the date text and parsed as yyyy-MM-dd HH:mm:ss, so time values
		// need seconds, e.g. 10:30:00. The texts are reset, so a reservation without times does
		// not reuse the previous one's.
		if ( currentTagName.equals("root")){
			if ( startTimeText != null && !startTimeText.equals("") ){
				String time = reserveDateText + " " + startTimeText;
				current.startTime = BitmapUtils.parseDate( time, "yyyy-MM-dd HH:mm:ss");
				startTimeText = "";
			}
			if ( endTimeText != null && !endTimeText.equals("") ){
				String time = reserveDateText + " " + endTimeText;
				current.endTime = BitmapUtils.parseDate( time, "yyyy-MM-dd HH:mm:ss");
				endTimeText = "";
			}
			reserveDateText = "";
		}
	}
	/**
	 * Walks a copy, so removals from reserves do not disturb the loop. Each reservation is
	 * compared with the last one kept. Among same-day neighbours the later modified one stays, and
	 * on a tie the later one in the list. Example: A, B, C on one day modified at 10, 30 and 20: B
	 * replaces A, then C is dropped, leaving B. reserveDate and modified must be non-null.
	 */
	public void removeSameDayDuplicates(){
		//日付が同じ時は modified が新しい方を残す
		//コピーを走査して元の配列から削除する
		ArrayList<Reserve> buffer = new ArrayList<Reserve>( reserves );
		Reserve before = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		for ( Reserve r: buffer ){
			if ( before != null && sdf.format(before.reserveDate).equals( sdf.format(r.reserveDate) ) ){
				long bd = before.modified.getTime();
				long rd = r.modified.getTime();
				if ( bd > rd ){
					reserves.remove( r );
					continue;
				}
				reserves.remove( before );
			}
			before = r;
		}
	}
	/**
	 * Sorts in place by reserveDate, oldest first; every reserveDate must be non-null.
	 */
	public void sortByDate(){
		if ( reserves.size() > 1 ){
			ReserveDateComparator com = new ReserveDateComparator( reserves );
			Collections.sort( reserves, com );
		}
	}
	class ReserveDateComparator implements Comparator {	//日付でのソート
	    ArrayList<Reserve> items;
	    public ReserveDateComparator(ArrayList<Reserve> itemList) {
	        items = itemList;
	    }
	    public int compareDates( Reserve x, Reserve y ){
	    	long xc = x.reserveDate.getTime();
	    	long yc = y.reserveDate.getTime();
	    	// Returns 0 for the same date, so the stable sort keeps those reservations in list order.
	    	if ( xc - yc < 0 )return -1;
	    	if ( xc == yc )return 0;
	        return 1; //昇順とする
	    }
	    @Override
	    public int compare(Object x, Object y) {
	        return compareDates( (Reserve)x, (Reserve)y );
	    }
	}
}
