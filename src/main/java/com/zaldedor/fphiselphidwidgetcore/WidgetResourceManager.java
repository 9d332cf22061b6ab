package com.zaldedor.fphiselphidwidgetcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the widget's resource bundle, a zip in the app's assets: "widget.xml" holds the views,
 * each a list of nodes whose element name is how the Drawer draws it ("text", "button", ...) and
 * whose attributes say how it looks; "strings/<language>.xml" the texts by id; "images/<id>.png"
 * and "fonts/<id>.ttf" the art.
 * The view "config" holds the widget's settings as its own attributes (node "").
 */
public class WidgetResourceManager {

    private static final String TAG = "<SelphID>";

    private final float density;
    private final HashMap<String, byte[]> files = new HashMap<>();
    private final HashMap<String, Element> views = new HashMap<>();
    private final HashMap<String, String> texts = new HashMap<>();
    private final HashMap<String, Bitmap> images = new HashMap<>();
    private final HashMap<String, Typeface> fonts = new HashMap<>();

    public WidgetResourceManager(Context context, String bundleAsset, String locale) throws IOException {
        this.density = context.getResources().getDisplayMetrics().density;
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(bundleAsset))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = zip.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                files.put(entry.getName(), bytes.toByteArray());
            }
        }
        for (Element view : elements(parse("widget.xml"))) {
            views.put(view.getAttribute("id"), view);
        }
        readTexts("en");
        if (locale != null && !locale.equals("en") && files.containsKey("strings/" + locale + ".xml")) {
            readTexts(locale);
        }
    }

    /**
     * The ids of a view's nodes, in drawing order; empty for an unknown view.
     */
    public ArrayList<String> getNodes(String view) {
        ArrayList<String> nodes = new ArrayList<>();
        Element element = views.get(view);
        if (element != null) {
            for (Element node : elements(element)) {
                nodes.add(node.getAttribute("id"));
            }
        }
        return nodes;
    }

    /**
     * How the node is drawn: its element name; null for an unknown node.
     */
    public String getElementType(String view, String node) {
        Element element = node(view, node);
        return element != null ? element.getTagName() : null;
    }

    public boolean isAttribute(String view, String node, String attr) {
        return getString(view, node, attr) != null;
    }

    /**
     * The attribute's text; null when the view, node or attribute is missing.
     */
    public String getString(String view, String node, String attr) {
        Element element = node(view, node);
        if (element == null || !element.hasAttribute(attr)) {
            return null;
        }
        return element.getAttribute(attr);
    }

    /**
     * The node's element; node "" is the view's own.
     */
    private Element node(String view, String node) {
        Element element = views.get(view);
        if (element == null || node.isEmpty()) {
            return element;
        }
        for (Element child : elements(element)) {
            if (child.getAttribute("id").equals(node)) {
                return child;
            }
        }
        return null;
    }

    /**
     * The id of the image, font or text the attribute names.
     */
    public String getResourceId(String view, String node, String attr) {
        return getString(view, node, attr);
    }

    public String getTextId(String view, String node, String attr) {
        return getString(view, node, attr);
    }

    /**
     * What a node's content is: "TEXT_ID" for a text, "IMAGE_ID" for an image.
     */
    public String getNodeType(String view, String node) {
        String type = getString(view, node, "content_type");
        return type != null ? type : "IMAGE_ID";
    }

    public float getFloat(String view, String node, String attr) {
        return getFloatOrDefault(view, node, attr, 0f);
    }

    public float getFloatOrDefault(String view, String node, String attr, float defaultValue) {
        String value = getString(view, node, attr);
        return value != null ? Float.parseFloat(value) : defaultValue;
    }

    /**
     * A colour written "#RRGGBB" or "#AARRGGBB"; transparent when missing.
     */
    public int getSetupColor(String view, String node, String attr) {
        String value = getString(view, node, attr);
        return value != null ? Color.parseColor(value) : Color.TRANSPARENT;
    }

    /**
     * LEFT, RIGHT, TOP or BOTTOM as that Gravity; anything else centres.
     */
    public int getAlign(String view, String node, String attr) {
        String value = getString(view, node, attr);
        if (value == null) {
            return Gravity.CENTER;
        }
        switch (value) {
            case "LEFT":
                return Gravity.LEFT;
            case "RIGHT":
                return Gravity.RIGHT;
            case "TOP":
                return Gravity.TOP;
            case "BOTTOM":
                return Gravity.BOTTOM;
            default:
                return Gravity.CENTER;
        }
    }

    public String translate(String id) {
        return translate(id, false);
    }

    /**
     * The text of id in the widget's language. A missing text gives the id itself when
     * idWhenMissing (something to read out), otherwise null.
     */
    public String translate(String id, boolean idWhenMissing) {
        if (id == null) {
            return null;
        }
        String text = texts.get(id);
        return text != null || !idWhenMissing ? text : id;
    }

    public Bitmap getImage(String name) {
        return getImage(name, true);
    }

    /**
     * The bundle's images are drawn for a density of 1; scaled gives them the screen's density.
     * null when the bundle has no such image.
     */
    public Bitmap getImage(String name, boolean scaled) {
        String key = name + (scaled ? "@" : "");
        if (!images.containsKey(key)) {
            byte[] png = name != null ? files.get("images/" + name + ".png") : null;
            Bitmap image = png != null ? BitmapFactory.decodeByteArray(png, 0, png.length) : null;
            if (image != null && scaled && density != 1f) {
                image = Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * density), Math.round(image.getHeight() * density), true);
            }
            images.put(key, image);
        }
        return images.get(key);
    }

    /**
     * null when the bundle has no such font.
     */
    public Typeface getFont(Context ctx, String fontResourceId) {
        if (!fonts.containsKey(fontResourceId)) {
            Typeface font = null;
            byte[] ttf = fontResourceId != null ? files.get("fonts/" + fontResourceId + ".ttf") : null;
            if (ttf != null) {
                File file = new File(ctx.getCacheDir(), "selphid-font-" + fontResourceId + ".ttf");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(ttf);
                    font = Typeface.createFromFile(file);
                } catch (IOException e) {
                    Log.e(TAG, "Font '" + fontResourceId + "' not readable: " + e.getMessage());
                }
            }
            fonts.put(fontResourceId, font);
        }
        return fonts.get(fontResourceId);
    }

    private void readTexts(String language) throws IOException {
        for (Element text : elements(parse("strings/" + language + ".xml"))) {
            texts.put(text.getAttribute("id"), text.getTextContent().replace("\\n", "\n"));
        }
    }

    private Element parse(String name) throws IOException {
        byte[] xml = files.get(name);
        if (xml == null) {
            throw new IOException("'" + name + "' not in the widget's resources");
        }
        try (InputStream in = new ByteArrayInputStream(xml)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("'" + name + "' not readable: " + e.getMessage(), e);
        }
    }

    private static ArrayList<Element> elements(Element parent) {
        ArrayList<Element> children = new ArrayList<>();
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                children.add((Element) list.item(i));
            }
        }
        return children;
    }
}
