/*
 * Reads a maintenance reply under root. maintenance_flg sets the flag only for the exact value
 * "1", and maintenance_text is kept as the message. clear resets both, so the previous state does
 * not carry into the next parse.
 */
package jp.gartador.deucehair.data;

import jp.gartador.deucehair.xml.XmlEventHandler;

public class MaintenanceData extends XmlEventHandler {

	private boolean maintenance = false;
	private String text = "";

	private String dataName = "MaintenanceData";

    public void clear(){
    	maintenance = false;
    	text = "";
	}
	@Override
	protected void onResource(String currentTagName) {
	}

	@Override
	protected void onValue(String currentTagName, String currentValueName,
			String currentStringValue) {
			try{
				if ( currentTagName.equals("root") ){
					if ( currentValueName.equals("maintenance_flg") ){
						if(currentStringValue.equals("1")){
							maintenance = true;
						}else{
							maintenance = false;
						}
					}else if ( currentValueName.equals("maintenance_text") ){
						text = currentStringValue;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
	}

	public boolean isMaintenance() {
		return maintenance;
	}
	public String getText() {
		return text;
	}


}
