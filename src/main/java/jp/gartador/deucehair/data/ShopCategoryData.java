/*
 * Collects shop categories from shop_categories elements, each stored as its own ShopCategoryData
 * with only an id and a name. The instance that parses holds the list, and its own id and name
 * stay at their defaults. Values under other tags are ignored, and a non-numeric id throws
 * NumberFormatException.
 */
package jp.gartador.deucehair.data;

import java.util.ArrayList;

import jp.gartador.deucehair.xml.XmlEventHandler;

public class ShopCategoryData extends XmlEventHandler {
	private String dataName = "ShopCategoryData";
	private	boolean flag = false;
	private	int id = 0;
	private String name = "";
	/**
	 * Each item is a separate ShopCategoryData whose own list stays empty.
	 */
	private ArrayList<ShopCategoryData> categories = new ArrayList<ShopCategoryData>();

	public void clear(){
		if ( categories != null && categories.size() != 0 ){
			categories.clear();
		}
		categories = new ArrayList<ShopCategoryData>();
	}
	protected void onResource( String currentTagName ){
		if ( currentTagName.equals("shop_categories") ){
			categories.add( new ShopCategoryData() );
		}
	}
	protected void onValue(String currentTagName, String currentValueName, String currentStringValue ){
		if ( currentTagName.equals("shop_categories") ){
			if ( categories.size() <= 0 )return;
			ShopCategoryData p = categories.get ( categories.size() - 1 );
			if ( currentValueName.equals("id") ){
				p.id = Integer.valueOf(currentStringValue);
			}else if ( currentValueName.equals("name") ){
				p.name = currentStringValue;
			}
		}
	}
	protected void onEndElement( String currentTagName ){}
	public int getId() { return id; }
	public String getName() { return name; }
	public ArrayList<ShopCategoryData> getCategories() { return categories; }
}
