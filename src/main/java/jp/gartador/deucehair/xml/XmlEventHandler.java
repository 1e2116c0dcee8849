/*
 * Pull-parses an XML string and reports what it finds to subclass hooks. Each tag is kept in
 * tagStack only once a child element opens inside it, and "resource" is never kept. onValue gets
 * each text event together with the innermost stacked parent and the current tag. onResource gets
 * the element that encloses "resource" when a child opens inside it. onEndElement gets the top of
 * the stack.
 */
package jp.gartador.deucehair.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlEventHandler {

    HashMap<String, Object> values = new HashMap<>();

    /**
     * The hooks do nothing by default; subclasses override the ones they need.
     */
    protected void onResource(String name) {}

    protected void onValue(String parentTag, String tag, String value){}

    protected void onEndElement(String name){}

    public void parse(String xml) throws IOException, XmlPullParserException {

        XmlPullParser parser = Xml.newPullParser();

        parser.setInput(new StringReader(xml.toString()));

        int eventType = parser.getEventType();

        ArrayList<String> tagStack = new ArrayList<>();
        // Reset to "" at every END_TAG, so text between a closing tag and the next tag reaches
        // onValue with an empty tag.
        String currentTag = "";

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {

            }
            else if (eventType == XmlPullParser.START_TAG) {

                //「END_TAG後に挟まれた空白」「END_TAG」がかえる場合があるので、
                //それらは無視するようにする。（スタックに追加しない）
                if(!currentTag.equals("") && !currentTag.equals("resource"))
                    tagStack.add(currentTag);

                // For <item><resource><a>, this fires onResource("item") when <a> opens.
                if (currentTag.equals("resource") && !tagStack.isEmpty()) {
                    onResource(tagStack.get(tagStack.size()-1));
                }

                currentTag = parser.getName();
            }
            else if (eventType == XmlPullParser.END_TAG) {

                // Also fires on </resource>, reporting the element that encloses it, because
                // "resource" itself is never on the stack.
                if (tagStack.size() != 0 && (tagStack.get(tagStack.size()-1).equals(parser.getName())
                        || parser.getName().equals("resource")))
                    onEndElement(tagStack.get(tagStack.size()-1));
                // remove drops the first matching name, counting from the outermost one.
                if (!tagStack.isEmpty() && tagStack.contains(parser.getName()))
                    tagStack.remove(parser.getName());

                currentTag = "";
            }
            else if (eventType == XmlPullParser.TEXT) {

                if (!tagStack.isEmpty()) {
                    onValue(tagStack.get(tagStack.size()-1),currentTag, parser.getText());
                }
                else
                    onValue("",currentTag, parser.getText());

            }

            eventType = parser.next();
        }
    }

}
