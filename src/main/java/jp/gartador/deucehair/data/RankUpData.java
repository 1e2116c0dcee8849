/*
 * Reads a stamp rank-up reply into three fields, ignoring tag names, so rankup, stamp_rank and
 * rankup_count are taken from any element. rankup is true only for the exact value "1", and an
 * empty stamp_rank is stored as regular.
 */
package jp.gartador.deucehair.data;

import jp.gartador.deucehair.xml.XmlEventHandler;

public class RankUpData extends XmlEventHandler {

	/**
	 * stampRank and rankupCount are null until clear or a parse sets them.
	 */
	private boolean rankedUp;
	private String stampRank;
	private String rankupCount;

	private String dataName = "RankUpData";

    public void clear(){
    	rankedUp = false;
    	stampRank = "";
    	rankupCount = "0";
	}
	@Override
	protected void onResource(String currentTagName) {
	}

	@Override
	protected void onValue(String currentTagName, String currentValueName,
			String currentStringValue) {
		if ( currentValueName.equals("rankup") ){
			if(currentStringValue.equals("1")){
				rankedUp = true;
			}else{
				rankedUp = false;
			}
		}else if ( currentValueName.equals("stamp_rank") ){
			if ( currentStringValue == null || currentStringValue.length() == 0 || currentStringValue.equals("") ){
				//空なら regular とする
				stampRank = "regular";
			}else stampRank = currentStringValue;
		}else if ( currentValueName.equals("rankup_count") ){
			rankupCount = currentStringValue;
		}
	}

	public boolean isRankedUp() {
		return rankedUp;
	}
	public String getStampRank() {
		return stampRank;
	}


}
