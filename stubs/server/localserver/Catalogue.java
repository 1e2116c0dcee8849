// Part of the local stand-in for the shop's server (see LocalServer): reads the shop's catalogue,
// a plain XML data file (stubs/catalogue.xml), and hands out its reply fragments and rows.
package localserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class Catalogue {
    private final Element root;

    Catalogue(File file) throws Exception {
        root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }

    /** The first element of that name anywhere in the catalogue, or null. */
    Element find(String name) {
        Node found = root.getElementsByTagName(name).item(0);
        return (Element) found;
    }

    String attr(String element, String name, String fallback) {
        Element e = find(element);
        return e == null || !e.hasAttribute(name) ? fallback : e.getAttribute(name);
    }

    String text(String element) {
        Element e = find(element);
        return e == null ? "" : e.getTextContent().trim();
    }

    /** The children of the section, serialised compactly (no whitespace between tags). */
    String fragment(String section) {
        StringBuilder sb = new StringBuilder();
        Element e = find(section);
        if (e != null) {
            children(e, sb);
        }
        return sb.toString();
    }

    private static void children(Element e, StringBuilder sb) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                sb.append('<').append(n.getNodeName()).append('>');
                if (hasElements((Element) n)) {
                    children((Element) n, sb);
                } else {
                    sb.append(LocalServer.esc(n.getTextContent().trim()));
                }
                sb.append("</").append(n.getNodeName()).append('>');
            }
        }
    }

    private static boolean hasElements(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return true;
            }
        }
        return false;
    }

    /** The resource rows of the first list of that name: field name to text, in order. */
    List<Map<String, String>> rows(String list) {
        List<Map<String, String>> rows = new ArrayList<>();
        Element e = find(list);
        for (Node r = e == null ? null : e.getFirstChild(); r != null; r = r.getNextSibling()) {
            if (r instanceof Element && r.getNodeName().equals("resource")) {
                Map<String, String> row = new LinkedHashMap<>();
                for (Node f = r.getFirstChild(); f != null; f = f.getNextSibling()) {
                    if (f instanceof Element && !hasElements((Element) f)) {
                        row.put(f.getNodeName(), f.getTextContent().trim());
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** A plain placeholder image: a solid square whose colour follows the id, with a darker frame. */
    static byte[] placeholderPng(int id) throws IOException {
        BufferedImage img = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = Color.getHSBColor((id * 0.137f) % 1f, 0.45f, 0.9f);
        g.setColor(c.darker());
        g.fillRect(0, 0, 160, 160);
        g.setColor(c);
        g.fillRect(8, 8, 144, 144);
        g.dispose();
        return png(img);
    }

    /**
     * A static map as the map service draws it for "?center=lat,lng&size=WxH&markers=...": the
     * asked size (at most 640 a side), streets on a light ground, and a red pin in the centre for
     * a marker. Empty when the query has no center.
     */
    static byte[] staticMap(String pathAndQuery) throws IOException {
        Matcher center = Pattern.compile("[?&]center=([-0-9.]+),([-0-9.]+)").matcher(pathAndQuery);
        if (!center.find()) {
            return new byte[0];
        }
        Matcher size = Pattern.compile("[?&]size=(\\d+)x(\\d+)").matcher(pathAndQuery);
        boolean sized = size.find();
        int w = sized ? Math.min(640, Integer.parseInt(size.group(1))) : 300;
        int h = sized ? Math.min(640, Integer.parseInt(size.group(2))) : 300;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xEDE8DC));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        // the streets shift with the centre, so that two places give two maps
        int offset = (int) Math.abs(Double.parseDouble(center.group(1)) * 1000 + Double.parseDouble(center.group(2)) * 1000) % 40;
        for (int x = offset; x < w; x += 40) {
            g.fillRect(x, 0, 6, h);
        }
        for (int y = offset; y < h; y += 40) {
            g.fillRect(0, y, w, 6);
        }
        if (pathAndQuery.contains("markers=")) {
            g.setColor(new Color(0xD03030));
            g.fillOval(w / 2 - 8, h / 2 - 16, 16, 16);
        }
        g.dispose();
        return png(img);
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
