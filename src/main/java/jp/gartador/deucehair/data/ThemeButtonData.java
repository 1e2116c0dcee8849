/*
 * Parses lists of themes and buttons, each an id with a name. onResource appends an empty item for
 * a themes or buttons element, and onValue fills the item appended last. getThemeName and
 * getButtonName then look names up by an id given as text, returning an empty string when nothing
 * matches.
 */
package jp.gartador.deucehair.data;

import java.util.ArrayList;

import jp.gartador.deucehair.xml.XmlEventHandler;

public class ThemeButtonData extends XmlEventHandler {
    public String dataName = "BaseData";

    private ArrayList<ThemeItem> themes = new ArrayList<ThemeItem>();

    private ArrayList<ButtonItem> buttons = new ArrayList<ButtonItem>();

    /**
     * Starts both lists fresh before a new parse; without it, a second parse would append to the
     * old items.
     */
    public void clear(){
        if(themes!=null){
            themes.clear();
            themes = null;
        }
        themes = new ArrayList<ThemeItem>();

        if(buttons!=null){
            buttons.clear();
            buttons = null;
        }
        buttons = new ArrayList<ButtonItem>();
    }

    @Override
    protected void onValue(String currentElement, String tag, String text) {
        try {
            if(currentElement.equals("themes")){
                // Values that arrive before any themes item has been appended are dropped; buttons
                // below follow the same rule.
                if(themes.size() <= 0) return;
                ThemeItem item = themes.get(themes.size()-1);
                if (tag.equals("id")) {
                    item.setId(Integer.valueOf(text));
                }else if(tag.equals("name")){
                    item.setName(text);
                }
            }else if(currentElement.equals("buttons")){
                if(buttons.size() <= 0) return;
                ButtonItem item = buttons.get(buttons.size()-1);
                if (tag.equals("id")) {
                    item.setId(Integer.valueOf(text));
                }else if(tag.equals("name")){
                    item.setName(text);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResource(String currentElement) {
        if(currentElement.equals("themes")) {
            themes.add(new ThemeItem());
        }else if(currentElement.equals("buttons")) {
            buttons.add(new ButtonItem());
        }
    }

    public String getThemeName(String themeIdString){
        String themeName = "";
        // Null or empty text returns "" at once; other non-numeric text makes Integer.valueOf
        // throw NumberFormatException to the caller.
        if(themeIdString!=null && !themeIdString.equals("")) {
            int themeId = Integer.valueOf(themeIdString);
            // The loop does not stop at a match, so with duplicate ids the last item's name wins:
            // items (2, "A") and (2, "B") give "B" for "2".
            for(ThemeItem themeItem: themes){
                if(themeItem.getId() == themeId) {
                    themeName = themeItem.name;
                }
            }
        }
        return themeName;
    }

    public String getButtonName(String buttonIdString){
        // Unlike getThemeName, the id text is not checked first, so null, empty or non-numeric
        // text throws NumberFormatException to the caller.
        int buttonId = Integer.valueOf(buttonIdString);
        String buttonName = "";
        for(ButtonItem buttonItem: buttons){
            if(buttonItem.id == buttonId) {
                buttonName = buttonItem.name;
            }
        }
        return buttonName;
    }

    private class ThemeItem {
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        private void setId(int id) {
            this.id = id;
        }

        private void setName(String name) {
            this.name = name;
        }
    }

    private class ButtonItem {
        private int id;
        private String name;

        private void setId(int id) {
            this.id = id;
        }

        private void setName(String name) {
            this.name = name;
        }
    }
}
