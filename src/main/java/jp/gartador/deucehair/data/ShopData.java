/*
 * Collects shops, one per root element: onResource appends a Shop and makes it current, and
 * onValue fills it whatever the tag. Each shops_id is also appended to shopIds in arrival order,
 * duplicates kept; getShopIds exposes only that list. A value arriving before the first root start
 * tag finds currentShop null.
 */
package jp.gartador.deucehair.data;

import java.util.ArrayList;

import jp.gartador.deucehair.xml.XmlEventHandler;

public class ShopData extends XmlEventHandler {

	public String dataName = "ReserveData";

	/**
	 * Empty until a reply is parsed; clearAll empties them again.
	 */
	private ArrayList<Shop> shops = new ArrayList<Shop>();
	private ArrayList<Integer> shopIds = new ArrayList<Integer>();

	public class Shop {
		private int id;
		private int shopsId;
		private String name;
	}

	public void clearAll(){
		if ( shops != null && shops.size() != 0 ){
			shops.clear();
		}
		shops = new ArrayList<Shop>();

		if(shopIds != null && shopIds.size() != 0){
			shopIds.clear();
		}
		shopIds = new ArrayList<Integer>();

	}


	@Override
	protected void onValue(String currentTagName, String currentValueName,
			String currentStringValue) {

		if(currentValueName.equals("id")){
			currentShop.id = Integer.valueOf(currentStringValue);
		}else if(currentValueName.equals("shops_id")){
			currentShop.shopsId = Integer.valueOf(currentStringValue);
			// Added even if the same id arrived before, so the list can repeat ids.
			shopIds.add(Integer.valueOf(currentStringValue));

		}else if(currentValueName.equals("shop_name")){
			currentShop.name = currentStringValue;
		}
		
	}

	private Shop currentShop;

	@Override
	protected void onResource(String currentTagName) {
		if(currentTagName.equals("root")){
			shops.add(new Shop());
			currentShop = shops.get(shops.size() - 1);
		}
		
		
	}

	public ArrayList<Integer> getShopIds() {
		return shopIds;
	}
}
