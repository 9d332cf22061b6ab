/*
 * Loads widget configuration XML, either from an XML string or from a zip packed as an app asset,
 * and answers slash-separated path queries over it. The asset constructor copies the asset to a
 * cache file and opens it as a ZipFile. A background thread then parses the document file for the
 * chosen type, merges in XML built from each stored JSON model, and reads an optional rules
 * document; isReady turns true only once the main tree exists. Queries walk the tree by element id
 * or name and keep their results in two shared HashMaps, so each key is resolved once, including
 * keys that fail. The model XML is built from OCR boxes: nearby keyword boxes are joined, boxes
 * are shrunk and written as script elements, and mergeNode folds the result into the loaded tree
 * by matching ids.
 */
package com.zaldedor.fphiselphidwidgetcore;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DocumentManager {
    /**
     * Volatile so that a thread reading true here also sees the document written by the loader
     * thread before the flag was set; it stays false when no main document could be parsed.
     */
    private volatile boolean ready = false;

    /**
     * True when the tree came from the String constructor, false when it came from the asset zip.
     */
    private boolean fromString = false;

    /**
     * Runs on the loader thread started by the asset constructor and needs zipFile already open.
     * It probes that the asset exists, showing a toast on failure but carrying on, then parses the
     * type-specific document, merges model XML into it, reads the rules document and finally
     * closes the zip, so zipFile cannot be read afterwards.
     */
    private void load(Context context, String documentFile) {
        System.nanoTime();

        try {
            // Opening and closing at once only tests that the asset can be read; no content is
            // used here.
            context.getAssets().open(assetName).close();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "File '" + this.assetName + "' not found.", Toast.LENGTH_LONG).show();
        }

        try {
            // The entry for the chosen type is tried first; a missing entry makes this step throw,
            // and a null file name gives the entry name documents/null, which also lands in the
            // fallback below.
            document = parseStream(zipFile.getInputStream(zipFile.getEntry("documents/" + documentFile)));
        } catch (Exception e) {
            try {
                // Any failure of the first parse falls back to the ID card document; if that fails
                // too, document stays null and ready is not set.
                document = parseStream(zipFile.getInputStream(zipFile.getEntry("documents/DocumentID_All.xml")));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        // Each stored model string is decoded into one or more XML documents and merged in order,
        // so a later model can replace a Version added by an earlier one; a model that fails to
        // decode yields null and is skipped.
        for (String model : WidgetPersistentData.getInstance().getModels()) {
            ArrayList<String> xmls = parseModels(model);
            if (xmls != null) {
                for (String xml : xmls) {
                    mergeXml(xml);
                }
            }
        }

        // The rules document is optional: a missing entry or any Exception leaves it null, and
        // queryRules and listRules then return null.
        rulesDocument = null;
        try {
            rulesDocument = parseStream(zipFile.getInputStream(zipFile.getEntry("documents/DocumentRules.xml")));
        } catch (Exception e) {
        }
        try {
            // Every zip read must happen before this point; the rules read above is the last one.
            zipFile.close();
        } catch (Exception e) {
        }
    }

    /**
     * Decodes the stream as UTF-8 whatever the XML declaration says, and the finally block closes
     * the stream whether parsing succeeds or throws.
     */
    private Document parseStream(InputStream inputStream) {
        try {
            return parse2(new InputSource(new InputStreamReader(inputStream, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Parses in-memory XML, such as the output of buildXmlFromModel or the String constructor's
     * argument.
     */
    private Document parseXml(String xml) {
        return parse2(new InputSource(new StringReader(xml)));
    }

    /**
     * Creates a new parser on each call. Every parser failure is logged and rethrown as
     * AssertionError, which is an Error rather than an Exception, so it passes through catch
     * (Exception) blocks.
     */
    private Document parse2(InputSource is) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        DocumentBuilder parser;
        try {
            parser = factory.newDocumentBuilder();
            try {
                return parser.parse(is);
            } catch (SAXException e) {
                e.printStackTrace();
                Log.e("<SelphID>", "Error in DocumentBuilder: " + e.getMessage());
                AssertionError pe = new AssertionError(e.getMessage());
                throw pe;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("<SelphID>", "Error in DocumentBuilder: " + e.getMessage());
                AssertionError pe = new AssertionError(e.getMessage());
                throw pe;
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            Log.e("<SelphID>", "Error in DocumentBuilder: " + e.getMessage());
            AssertionError pe = new AssertionError(e.getMessage());
            throw pe;
        }
    }

    /**
     * Callers should check this before querying, because the tree is filled on a background
     * thread.
     */
    public boolean isReady() {
        return ready;
    }

    public boolean isLoadedFromString() {
        return fromString;
    }

    /**
     * Parses the given XML on a background thread, so the object can be used only after isReady
     * returns true; rulesDocument is set only if the read inside the thread succeeds and otherwise
     * stays null.
     */
    public DocumentManager(String xml) {
        // Initial capacities are 1024 and 64 entries; both maps are shared by every query method
        // and exist before the thread starts.
        cache = new HashMap<String, String>(1 << 10);
        listCache = new HashMap<String, ArrayList<String>>(1 << 6);

        // Load in another thread to not block the ui.
        new Thread(new Runnable() {
            public void run() {
                // If parsing throws, the AssertionError ends this thread with ready still false.
                document = parseXml(xml);
                if (document != null) {
                    fromString = true;
                    ready = true;
                }

                rulesDocument = null;
                try {
                    rulesDocument = parseStream(zipFile.getInputStream(zipFile.getEntry("documents/DocumentRules.xml")));
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Copies and opens the asset zip on the calling thread, so a failed copy surfaces here as a
     * RuntimeException; loading and merging then run on a background thread.
     */
    public DocumentManager(String assetName, WidgetSelphIDDocumentType documentType, Context context) {
        this.context = context;
        this.documentType = documentType;
        this.assetName = assetName;

        // The application context is used for the cache directory and the assets, while the
        // caller's context is kept in the field and used by load for the toast.
        zipFile = openAssetZip(context.getApplicationContext(), assetName);

        cache = new HashMap<String, String>(1 << 10);
        listCache = new HashMap<String, ArrayList<String>>(1 << 6);

        // Load in another thread to not block the ui.
        ready = false;
        new Thread(new Runnable() {
            public void run() {
                // load must finish before ready is set, so queries never see a tree that is still
                // being merged.
                final String documentFile = getDocumentFileName(documentType);
                load(context, documentFile);
                if (document != null) {
                    fromString = false;
                    ready = true;
                }
            }
        }).start();
    }

    /**
     * Extracts the asset into the app cache directory because ZipFile needs a file rather than an
     * asset stream. The copy overwrites any earlier file and is written in 8 KB chunks. A copy
     * failure is rethrown as RuntimeException, while a failure to open the zip is only printed and
     * returns null.
     */
    private ZipFile openAssetZip(Context context, String assetName) {
        File tpf = new File(context.getCacheDir(), "zaldedor-widget-" + assetName);

        InputStream is = null;
        try {
            is = context.getAssets().open(assetName);
            FileOutputStream fos = new FileOutputStream(tpf);
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream and may fill less than the buffer, so only count
            // bytes are written each time.
            while ((count = is.read(buffer)) != -1) {
                fos.write(buffer, 0, count);
            }
            is.close();
            fos.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(tpf);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return zipFile;
    }

    private String assetName;
    /**
     * Open only from construction until load closes it.
     */
    private ZipFile zipFile;
    Context context;
    private WidgetSelphIDDocumentType documentType;

    /**
     * The main tree. mergeNode imports model nodes into it, so it owns every merged node.
     */
    private Document document;
    /**
     * Second tree used by queryRules and listRules; null when the zip has no rules entry or its
     * read failed.
     */
    private Document rulesDocument;
    /**
     * Shared result cache. getTagName, getAttributeValue and queryCached all write here with keys
     * built from their path. A stored null marks a lookup that already failed, which is why
     * containsKey is tested rather than get.
     */
    private HashMap<String, String> cache;
    /**
     * Child lists per path, for the main document only. The stored list itself is returned, so a
     * caller that changes it changes the cached copy.
     */
    private HashMap<String, ArrayList<String>> listCache;
    /**
     * Used by buildXmlFromModel to turn the model's tc_countryISO3 value into the DocumentID id
     * attribute.
     */
    private CountryCodes countryMapper = new CountryCodes();

    private static final String TAG = "DocumentManager";

    /**
     * Reads an element name from a raw tag string without parsing XML. It skips the first
     * character and stops at the first space; if there is none, it stops at the first slash, then
     * the first '>', then the first newline. For <Front x="1"> the first space is at index 6, so
     * substring(1, 6) gives Front. The result is cached under path + "/tag", so later calls with
     * the same path return it even for a different node string.
     */
    public String getTagName(String node, String path) {
        if (node == null) return null;

        path += "/tag";
        if (cache.containsKey(path)) {
            return cache.get(path);
        }

        String tagName = null;
        int begin = node.indexOf(' ');

        if (begin == -1) begin = node.indexOf('/');
        if (begin == -1) begin = node.indexOf('>');
        if (begin == -1) begin = node.indexOf('\n');

        if (begin != -1) {
            tagName = node.substring(1, begin);
            cache.put(path, tagName);
        } else {
            tagName = null;
            Log.w(TAG, "Tag name not found");
            cache.put(path, null);
        }

        return tagName;
    }

    /**
     * Returns the text between the two double quotes that follow " attr=". With <Field id="abc">,
     * " id=" starts at 6, the quote search starts at 6 + 2 = 8 and finds 10, the closing quote is
     * at 14, and the value is abc. Hits and misses are both cached under path + "/" + attr.
     */
    public String getAttributeValue(String node, String path, String attr, boolean suppressErrors) {
        if (node == null) return null;

        path += "/" + attr;
        if (cache.containsKey(path)) {
            return cache.get(path);
        }

        String attrValue = null;
        // The leading space stops an attribute whose name only ends with attr, such as xid for id,
        // from matching.
        int begin = node.indexOf(" " + attr + "=");
        if (begin == -1) {
            if (!suppressErrors) {
                Log.w(TAG, "Attribute '" + attr + "' not found");
            }
            cache.put(path, null);
        } else {
            int openingDQuote = node.indexOf("\"", begin + attr.length());
            int closingDQuote = node.indexOf("\"", openingDQuote + 1);
            if (openingDQuote == -1 || closingDQuote == -1) {
                if (!suppressErrors) {
                    Log.w(TAG, "Attribute '" + attr + "' not found");
                }
                cache.put(path, null);
            } else {
                attrValue = node.substring(openingDQuote + 1, closingDQuote);
                cache.put(path, attrValue);
            }
        }

        return attrValue;
    }

    public String getAttribute(String node, String path, String attrName) {
        return getAttributeValue(node, path, attrName, false);
    }

    /**
     * Hint for numeric '#n' keys in resolvePath: the element index and child position of the last
     * match and the parent it was found under. It lets lookups such as #0, #1, #2 under one parent
     * resume the scan instead of starting over.
     */
    private int lastIndex = 0;
    private int lastPosition = 0;
    private Node lastParent = null;

    /**
     * Main-document paths are keyed by the bare path and rules paths get a rules: prefix, so the
     * same path in both trees has separate entries. A null result from resolvePath is cached too,
     * so an invalid path is resolved and logged only once.
     */
    private String queryCached(Document document, String path, boolean suppressErrors) {
        String key = (document == this.document ? "" : "rules:") + path;
        if (cache.containsKey(key)) {
            return cache.get(key);
        }

        String result = resolvePath(document, path, suppressErrors);
        cache.put(key, result);
        return result;
    }

    /**
     * The first call for a path fixes the cached result that later calls get, whatever
     * suppressErrors they pass.
     */
    public String queryDocumentOpt(String path, boolean suppressErrors) {
        return queryCached(document, path, suppressErrors);
    }

    public String queryDocument(String path) {
        return queryCached(document, path, false);
    }

    /**
     * Returns the child keys under a main-document path, cached per path; null means the path did
     * not resolve.
     */
    public ArrayList<String> listDocumentPath(String path, boolean suppressErrors) {
        return listChildren(document, path, suppressErrors, true);
    }

    public ArrayList<String> listDocument(String path) {
        return listDocumentPath(path, false);
    }

    /**
     * Returns null when there is no rules tree. The result is built anew on each call because
     * withCache is false.
     */
    private ArrayList<String> listRulesPath(String path, boolean suppressErrors) {
        if (rulesDocument == null) return null;
        return listChildren(rulesDocument, path, suppressErrors, false);
    }

    public ArrayList<String> listRules(String path) {
        return listRulesPath(path, false);
    }

    public String queryRules(String path) {
        if (rulesDocument == null) return null;
        return queryCached(rulesDocument, path, false);
    }

    /**
     * Walks down from the root element one segment at a time, taking the first child whose id
     * attribute or node name equals the segment. It then lists that node's children by id, or by
     * name when a child has no id. If Front holds ML with children <a id="k1"/> and <b/>, the path
     * "Front/ML" gives [k1, b].
     */
    private ArrayList<String> listChildren(Document doc, String path, boolean suppressErrors, boolean withCache) {
        if (withCache && listCache.containsKey(path)) {
            return listCache.get(path);
        }

        ArrayList<String> keys = new ArrayList<String>();
        // getFirstChild is used as the root element, which holds when nothing such as a comment
        // comes before it in the file.
        Node node = doc.getFirstChild();
        boolean found;

        // An empty path splits into one empty segment that normally matches nothing, but the
        // isEmpty test below lets the walk go on, so the root's own children are listed.
        for (String key : path.split("/")) {
            found = false;

            for (int i = 0, len = node.getChildNodes().getLength(); i < len && !found; i++) {
                Node nod = node.getChildNodes().item(i);
                String id = null;
                if (nod != null) {
                    NamedNodeMap atts = nod.getAttributes();
                    if (atts != null) {
                        Node idAtt = atts.getNamedItem("id");
                        if (idAtt != null) {
                            id = idAtt.getTextContent();
                        }
                    }
                }

                String nodeName = node.getChildNodes().item(i).getNodeName();

                if (((id != null) && id.equals(key)) || nodeName.equals(key)) {
                    node = node.getChildNodes().item(i);
                    found = true;
                }
            }

            // A segment that fails stops the walk and returns null. For the main document that
            // null is cached too, so later calls skip the walk.
            if (!path.isEmpty() && !found) {
                if (!suppressErrors) {
                    Log.w(TAG, "Invalid path '" + path + "'");
                }
                if (withCache) {
                    listCache.put(path, null);
                }
                return null;
            }
        }

        // Collect the ids or names of the node's children
        int len = node.getChildNodes().getLength();
        for (int i = 0; i < len; i++) {
            Node nod = node.getChildNodes().item(i);
            String id = null;
            if (nod != null) {
                NamedNodeMap atts = nod.getAttributes();
                if (atts != null) {
                    Node idAtt = atts.getNamedItem("id");
                    if (idAtt != null) {
                        id = idAtt.getTextContent();
                    }
                }
            }

            String nodeName = node.getChildNodes().item(i).getNodeName();

            // An id takes priority over the name. Text and comment nodes are left out, so
            // whitespace between elements does not appear in the list.
            if (id != null) {
                keys.add(id);
            } else if (!nodeName.equals("#text") && !nodeName.equals("#comment")) {
                keys.add(nodeName);
            }
        }

        if (withCache) {
            listCache.put(path, keys);
        }
        return keys;
    }

    /**
     * Every segment except the last picks a child: by element index for '#n' segments, otherwise
     * by id or name. The last segment says what to read: 'tag' gives the node name, 'all_text' a
     * one-line self-closing copy of the node with its attributes, and anything else that
     * attribute's value. For 'Front/ML/x' it walks from the root to Front and then ML, and returns
     * ML's x attribute. A one-segment path reads from the root element. Failures log unless
     * suppressed and return null.
     */
    private String resolvePath(Document document, String path, boolean suppressErrors) {
        boolean found;
        String pathQuery = null;
        Node node = document.getFirstChild();
        String[] keys = path.split("/");

        for (int midx = 0, mlen = keys.length - 1; midx < mlen; midx++) {
            int len = node.getChildNodes().getLength();
            found = false;

            // Numeric keys like #12 reference elements on index 12 ignoring comments and raw text
            String key = keys[midx];
            if (key.startsWith("#")) {
                // parseInt throws NumberFormatException for a non-numeric suffix. The hint is
                // reset when the parent changes or the index goes backwards, because the saved
                // position is a valid start only for a later index under the same parent.
                int refIdx = Integer.parseInt(key.substring(1));
                if (refIdx < lastIndex || node != lastParent) {
                    // Reset hint
                    lastIndex = 0;
                    lastPosition = 0;
                }

                // Starting at lastPosition with idx = lastIndex works because that position holds
                // element lastIndex. If #3 was found at child position 7, a request for #5 starts
                // at 7 with idx 3, counts 4 at the next element and matches the one after that.
                int idx = lastIndex;
                for (int i = lastPosition; i < len && !found; i++) {
                    String nodeName = node.getChildNodes().item(i).getNodeName();

                    if (nodeName.equals("#text") || nodeName.equals("#comment")) {
                        continue;
                    }

                    // Text and comment nodes are skipped before this test, so refIdx counts
                    // elements only; a match also saves the hint for the next lookup.
                    if (refIdx == idx) {
                        lastIndex = idx;
                        lastPosition = i;
                        lastParent = node;
                        node = node.getChildNodes().item(i);
                        found = true;
                    }

                    idx++;
                }
            }

            // Runs only when no '#' match was made. An index past the last element falls through
            // to here and matches only a child whose id or name is literally that '#n' key.
            for (int i = 0; i < len && !found; i++) {
                Node nod = node.getChildNodes().item(i);

                String id = null;
                NamedNodeMap atts = nod.getAttributes();
                if (atts != null) {
                    Node idAtt = atts.getNamedItem("id");
                    if (idAtt != null) {
                        id = idAtt.getTextContent();
                    }
                }

                String nodeName = nod.getNodeName();

                if ((id != null && id.equals(key)) || nodeName.equals(key)) {
                    node = node.getChildNodes().item(i);
                    found = true;
                }
            }

            if (!found) {
                if (!suppressErrors) {
                    Log.w(TAG, "Invalid path '" + path + "'");
                }
                return null;
            }
        }

        final String atom = keys[keys.length - 1];
        if (atom.equals("tag")) {
            pathQuery = node.getNodeName();
        } else if (atom.equals("all_text")) {
            final StringBuilder b = new StringBuilder(512);

            // Only the tag name and attributes are copied, in the order the DOM holds them, and
            // values are appended without escaping; children and text are left out.
            b.append('<').append(node.getNodeName());
            for (int i = 0, mlen = node.getAttributes().getLength(); i < mlen; i++) {
                Node attribute = node.getAttributes().item(i);
                b.append(' ').append(attribute.getNodeName())
                    .append("=\"").append(attribute.getNodeValue()).append("\"");
            }
            b.append("/>");

            pathQuery = b.toString();
        } else {
            // A missing attribute is handled like a missing path: it is logged unless suppressed
            // and returned as null, which queryCached then caches.
            Node result = node.getAttributes().getNamedItem(atom);
            if (result == null) {
                if (!suppressErrors) {
                    Log.w(TAG, "Invalid path '" + path + "'");
                }
                return null;
            }
            pathQuery = result.getTextContent();
        }
        return pathQuery;
    }

    /**
     * Maps each document type to its file in the zip's documents folder; any other value returns
     * null, which load turns into the fallback to the ID card file.
     */
    public String getDocumentFileName(WidgetSelphIDDocumentType docType) {
        switch (docType) {
            case DTVisa: {
                return "DocumentVI_All.xml";
            }
            case DTIDCard: {
                return "DocumentID_All.xml";
            }
            case DTPassport: {
                return "DocumentPP_All.xml";
            }
            case DTForeignCard: {
                return "DocumentFC_All.xml";
            }
            case DTDriversLicense: {
                return "DocumentDL_All.xml";
            }
            case DTCustom: {
                return "DocumentCU_All.xml";
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Decodes one stored model: Base64, then UTF-8 text, then JSON. A top-level models array gives
     * one XML string per entry; otherwise the object itself is a single model. Any JSONException,
     * including one from buildXmlFromModel, discards the whole list and returns null, so one bad
     * entry drops the others as well.
     */
    private ArrayList<String> parseModels(String jsonBased64) {
        String json = FPhiSelphIDUtils.getStringUTF8FromByteArray(Base64.decode(jsonBased64, Base64.NO_WRAP));

        ArrayList<String> modelsMerge = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsondupar_modelObject = jsonObject.optJSONArray("models");
            if (jsondupar_modelObject != null) {
                for (int i=0; i < jsondupar_modelObject.length(); i++) {
                    modelsMerge.add(buildXmlFromModel((JSONObject) jsondupar_modelObject.get(i)));
                }
            } else {
                modelsMerge.add(buildXmlFromModel(jsonObject));
            }
        }
        catch (JSONException e) {
            Log.e("<SelphID>", "ERROR: Model is not valid");
            Log.e("<SelphID>", "- " + e.getMessage());
            return null;
        }

        return modelsMerge;
    }

    /**
     * Starts the merge at the two Document nodes, both named #document, so the assertion in
     * mergeNode holds at the top level.
     */
    public void mergeXml(String xml) {
        Node overrides = parseXml(xml);
        mergeNode(overrides, document);
    }

    /**
     * Recursively overlays overrides onto source. Each element child of overrides is matched to
     * the source child with the same key (the id attribute, or else the node name) and merged into
     * it; a matched node keeps its own attributes, and only its children are overlaid. Below a
     * DocumentID node no matching is tried, so each child there, such as a Version, is imported
     * whole. An override Version id=A under DocumentID id=ESP replaces ESP's existing Version A,
     * while a DocumentID for a new country is appended to the root.
     */
    public void mergeNode(Node overrides, Node source) {
        // The assert only runs when assertions are enabled; otherwise nodes with different names
        // are merged anyway.
        assert overrides.getNodeName().equals(source.getNodeName());
        String sourceNodeName = source.getNodeName();

        int sourceLen, overridesLen = overrides.getChildNodes().getLength();
        walkOverrides:
        for (int ovnidx = 0; ovnidx < overridesLen; ovnidx++) {
            Node overridesChild = overrides.getChildNodes().item(ovnidx);

            String overNodeName = overridesChild.getNodeName();
            if (overNodeName.equals("#text") || overNodeName.equals("#comment"))
                continue;

            String overId = getNodeId(overridesChild, "id");

            // Children of a DocumentID are never merged recursively, so an override replaces a
            // whole Version subtree rather than blending it field by field.
            if (!sourceNodeName.equals("DocumentID")) {
                sourceLen = source.getChildNodes().getLength();
                for (int sidx = 0; sidx < sourceLen; sidx++) {
                    Node sourceChild = source.getChildNodes().item(sidx);

                    String srcNodeName = sourceChild.getNodeName();
                    if (srcNodeName.equals("#text") || srcNodeName.equals("#comment"))
                        continue;

                    String srcId = getNodeId(sourceChild, "id");

                    // overId is never null because getNodeId falls back to the node name, and text
                    // and comment children were skipped above, so only element keys are compared.
                    if (overId.equals(srcId)) {
                        mergeNode(overridesChild, sourceChild);
                        // Continuing the labelled outer loop skips the import below once the
                        // recursive merge has handled this child.
                        continue walkOverrides;
                    }
                }
            }

            // No child to merge into: import the override node, replacing a child with the same id if present.
            Node newOrFirst = document.importNode(overridesChild, true);
            String newId = getNodeId(newOrFirst, "id");

            Node last = null;
            // Only the first child with the same key is replaced; text children have the key
            // '#text', so they do not match an element's key.
            for (int ln = 0, mlen = source.getChildNodes().getLength(); ln < mlen; ln++) {
                Node search = source.getChildNodes().item(ln);

                String id = getNodeId(search, "id");
                if (newId.equals(id)) {
                    last = search;
                    break;
                }
            }

            // Replacing keeps the old child's position among its siblings; a new key is added at
            // the end.
            if (last != null) {
                source.replaceChild(newOrFirst, last);
            } else {
                source.appendChild(newOrFirst);
            }
        }
    }

    /**
     * Returns the attribute value when present and otherwise the node name, so nodes without an
     * id, including text nodes whose attribute map is null, still get a key that can be compared.
     */
    private String getNodeId(Node node, String attrName) {
        NamedNodeMap attributes = node.getAttributes();
        if (attributes == null) {
            // Use node name instead
            return node.getNodeName();
        }

        Node id = attributes.getNamedItem(attrName);
        if (id == null) {
            // Use node name instead
            return node.getNodeName();
        }

        return id.getNodeValue();
    }

    /**
     * Turns one JSON model into a configuration document with one DocumentID and one Version,
     * holding a Front section for side 0 and a Back section for every other side. Each side's OCR
     * boxes become script elements inside ML. Keyword ('static') boxes become offset or presence
     * checks, and field ('dynamic') boxes become extraction steps that end by assigning a named
     * field.
     */
    private String buildXmlFromModel(JSONObject model) throws JSONException {
        JSONArray sides = model.getJSONArray("sides");

        ArrayList<ArrayList<ScoreRecord>> keypoints = new ArrayList<ArrayList<ScoreRecord>>();
        // The per-side lists are created first so that each side can be stored at its tc_docSide
        // index in any order; that index must be below the number of sides, or set throws.
        for (int i = 0, mlen = sides.length(); i < mlen; i++) {
            keypoints.add(new ArrayList<ScoreRecord>());
        }

        for (int i = 0; i < sides.length(); i++) {
            JSONObject side = (JSONObject) sides.get(i);
            int index = side.getInt("tc_docSide");

            JSONArray kpArray = side.getJSONArray("bbtext_ocrfields");
            ArrayList<ScoreRecord> kp = new ArrayList<ScoreRecord>();
            for (int k = 0; k < kpArray.length(); k++) {
                ScoreRecord sc = new ScoreRecord();
                JSONObject kpr = (JSONObject) kpArray.get(k);
                sc.name = kpr.getString("type");
                JSONObject bb = kpr.getJSONObject("bb");
                sc.x = bb.getDouble("x");
                sc.y = bb.getDouble("y");
                sc.width = bb.getDouble("w");
                sc.height = bb.getDouble("h");
                // optString gives an empty string for a missing key, so content and attributeName
                // are never null later; type and the bb box are required and throw JSONException
                // when absent.
                sc.content = kpr.optString("text");
                sc.attributeName = kpr.optString("field");
                kp.add(sc);
            }

            keypoints.set(index, kp);
        }

        // Computes limits from the dynamic boxes. globalFrontCutoff is the smallest top y among
        // front fields, and globalCutoffs holds the smallest field height per side, for sides 0
        // and 1 only. Both stay at infinity for a side with no fields.
        double globalFrontCutoff = Double.POSITIVE_INFINITY;
        double[] globalCutoffs = new double[]{Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};

        for (int side = 0; side < keypoints.size(); side++) {
            ArrayList<ScoreRecord> merged = keypoints.get(side);
            for (int i = 0; i < merged.size(); i++) {
                ScoreRecord sc = merged.get(i);
                if (sc.name.equals("dynamic")) {
                    double my = sc.y;
                    double mh = sc.height;

                    if (side == 0) {
                        if (my < globalFrontCutoff) {
                            globalFrontCutoff = my;
                        }
                    }

                    if (mh < globalCutoffs[side]) {
                        globalCutoffs[side] = mh;
                    }
                }
            }
        }

        // The width factor feeds mergeAdjacentFields, and TD1 or TD3 goes into the Version type
        // attribute. An unknown document_type takes the default branch, which gives empty names
        // and a factor of 1.
        final float mmWidthPerLine;
        final String DOC_TYPE_ID = "IDC";
        final String DOC_TYPE_FO = "FOC";
        final String DOC_TYPE_DL = "DLI";
        final String DOC_TYPE_PS = "PSP";

        StringBuilder scriptBuf = new StringBuilder(1024);

        scriptBuf
                .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<selphid-widget-conf version=\"1.0\">\n");

        String iso = model.getString("tc_countryISO3");
        final String isoBin = countryMapper.toAlpha3(iso);
        // The name is escaped before it is cut, so the 64-character limit counts escaped
        // characters.
        String documentName = FPhiSelphIDUtils.escapeStringForXMLIllegalChars(model.getString("document_name"));

        // For example, 'ID Card/2015' becomes 'ID_Card_2015'.
        final String id = documentName.substring(0, Math.min(64, documentName.length())).replace(" ", "_").replace("/", "_");
        final String docTypeString;
        String fsdkDocType;
        String documentType = model.getString("document_type");
        switch (documentType) {
            case DOC_TYPE_DL: {
                mmWidthPerLine = 1.2159406f;
                docTypeString = "DriverLicense";
                fsdkDocType = "TD1";
                break;
            }
            case DOC_TYPE_ID: {
                mmWidthPerLine = 1.2159406f;
                docTypeString = "IDCard";
                fsdkDocType = "TD1";
                break;
            }
            case DOC_TYPE_FO: {
                mmWidthPerLine = 1.2159406f;
                docTypeString = "ForeignCard";
                fsdkDocType = "TD1";
                break;
            }
            case DOC_TYPE_PS: {
                mmWidthPerLine = 1.4204545f;
                docTypeString = "Passport";
                fsdkDocType = "TD3";
                break;
            }
            default: {
                assert (false);
                mmWidthPerLine = 1.0f;
                docTypeString = "";
                fsdkDocType = "";
                break;
            }
        }

        // A missing or empty tc_docYear gives YYYY in the model path.
        String modelComment = model.optString("tc_docYear");
        if (modelComment.isEmpty()) {
            modelComment = "YYYY";
        }

        // For example, iso ESP with an ID card, no year and id ID_Card_2015 gives
        // ESP/IDCard/YYYY/ID_Card_2015, which the front side reports as the DocumentModel result.
        String modelPath = iso + "/" + docTypeString + "/" + modelComment + "/" + id;
        // The id attribute holds the converted country code and iso keeps the raw value, so
        // mergeNode matches DocumentID nodes by the converted code.
        scriptBuf.append("<DocumentID id=\"").append(isoBin).append("\" iso=\"").append(iso).append("\">\n");
        scriptBuf.append("<Version id=\"").append(id).append("\" type=\"").append(fsdkDocType).append("\">\n");

        for (int side = 0; side < keypoints.size(); side++) {
            ArrayList<ScoreRecord> merged = keypoints.get(side);

            assert side == 0 || side == 1;
            // Side 0 is Front and every other index is Back; only the front gets the FACE element
            // and the DocumentModel result.
            String value = side == 0 ? "Front" : "Back";
            scriptBuf.append("<").append(value).append(">").append('\n');

            if (side == 0) {
                scriptBuf.append("<FACE/>").append('\n');
            }

            // Remove all small keywords
            for (int i = 0; i < merged.size();) {
                ScoreRecord sc = merged.get(i);
                if (sc.name.equals("static") && sc.content.length() < 5) {
                    merged.remove(i);
                } else {
                    i++;
                }
            }

            // Joining runs after short keywords are removed, so a keyword under 5 characters never
            // takes part, and before sorting, so joined boxes are ordered by their combined top
            // edge.
            mergeAdjacentFields(merged, mmWidthPerLine);

            // Sorting by ascending top y writes the script steps from top to bottom.
            Collections.sort(merged, new Comparator<ScoreRecord>() {
                @Override
                public int compare(ScoreRecord kp1, ScoreRecord kp2) {
                    return Double.compare(kp1.y, kp2.y);
                }
            });

            boolean mrzEnabled;
            int kidx = 0;

            scriptBuf.append("<ML>").append('\n');

            // mrzEnabled is reset for each side, so the MRZ block appears only on sides that have
            // an MRZ field.
            mrzEnabled = false;
            for (ScoreRecord sc : merged) {
                // Static fields are keywords to match; dynamic fields carry the name of the field to map.

                int prePos = scriptBuf.length();

                // kidx numbers the var, found and match_var names. Comparing the buffer length
                // with prePos below advances it only when this record wrote something, so the
                // numbers stay consecutive.
                String name = sc.name;
                double x = sc.x;
                double y = sc.y;
                double width = sc.width;
                double height = sc.height;

                if (name.equals("static")) {
                    String text = sc.content;
                    // Escaping comes first, so sanitize works on the escaped text; the result is
                    // written with a trailing # into content and param.
                    text = sanitize(FPhiSelphIDUtils.escapeStringForXMLIllegalChars(text));

                    double my = y + height;
                    // A front keyword lying wholly above the topmost front field gets the full
                    // check below; other keywords only get calculateOffset.
                    boolean calculateOffset = side == 0 && my < globalFrontCutoff;

                    // Cuts the box to a thin line through its middle. With y 0.2 and height 0.04
                    // the margin is 0.02, y becomes 0.22 and height becomes 0, which the clamp
                    // raises to about 0.001.
                    double margin = height / 2;
                    y += margin;
                    height -= margin * 2;
                    height = Math.max(height, 1e-3f); // clamp

                    if (calculateOffset) {
                        // Reject the document if the keyword is not found
                        if (text.length() >= 5) {
                            // Locale.ENGLISH with three decimals keeps a '.' separator on every
                            // device locale; 0.22 is written as 0.220.
                            scriptBuf
                                    .append("<calculateOffset ")
                                    .append("content=\"").append(text).append("#\" ")
                                    .append("threshold=\"0.3\" ")
                                    .append("x=\"").append(String.format(Locale.ENGLISH, "%.3f", x)).append("\" ")
                                    .append("y=\"").append(String.format(Locale.ENGLISH, "%.3f", y)).append("\" ")
                                    .append("w=\"").append(String.format(Locale.ENGLISH, "%.3f", width)).append("\" ")
                                    .append("h=\"").append(String.format(Locale.ENGLISH, "%.3f", height)).append("\" ")
                                    .append("/>")
                                    .append('\n');
                        }

                        // The next three elements share kidx: the elements under the box go to
                        // varN, assignIfContent compares them with the keyword text using op
                        // distance and 0.3 and stores the outcome in foundN, and rejectIfNotValid
                        // checks foundN with the reason DocumentNotExpected.
                        scriptBuf
                                .append("<findElementsIntersecting ")
                                .append("dst=\"var").append(kidx).append("\" ")
                                .append("x=\"").append(String.format(Locale.ENGLISH, "%.3f", x)).append("\" ")
                                .append("y=\"").append(String.format(Locale.ENGLISH, "%.3f", y)).append("\" ")
                                .append("w=\"").append(String.format(Locale.ENGLISH, "%.3f", width)).append("\" ")
                                .append("h=\"").append(String.format(Locale.ENGLISH, "%.3f", height)).append("\" ")
                                .append("/>")
                                .append('\n');

                        // Verify reference value
                        scriptBuf.append("<assignIfContent ")
                                .append("dst=\"found").append(kidx).append("\" ")
                                .append("value=\"Y\" ")
                                .append("src=\"var").append(kidx).append("\" ")
                                .append("op=\"distance\" ")
                                .append("param=\"").append(text).append("#\" ")
                                .append("param_2=\"0.3\" ")
                                .append("/>")
                                .append('\n');

                        scriptBuf
                                .append("<rejectIfNotValid ")
                                .append("src=\"found").append(kidx).append("\" ")
                                .append("reason=\"DocumentNotExpected\" ")
                                .append("/>")
                                .append('\n');

                        scriptBuf.append('\n');
                    } else {
                        if (text.length() >= 5) {
                            scriptBuf
                                    .append("<calculateOffset ")
                                    .append("content=\"").append(text).append("#\" ")
                                    .append("threshold=\"0.3\" ")
                                    .append("x=\"").append(String.format(Locale.ENGLISH, "%.3f", x)).append("\" ")
                                    .append("y=\"").append(String.format(Locale.ENGLISH, "%.3f", y)).append("\" ")
                                    .append("w=\"").append(String.format(Locale.ENGLISH, "%.3f", width)).append("\" ")
                                    .append("h=\"").append(String.format(Locale.ENGLISH, "%.3f", height)).append("\" ")
                                    .append("/>")
                                    .append('\n');
                            scriptBuf.append('\n');
                        }
                    }
                } else if (name.equals("dynamic")) {
                    String field = sc.attributeName;
                    // The MRZ test ignores case, and one MRZ field is enough to add the MRZ block
                    // after this side's ML element.
                    if (field.toUpperCase().equals("MRZ")) {
                        mrzEnabled = true;
                    }

                    // reject adds a rejectIfNotValid step for the document number, name fields and
                    // DateOf fields; enlarge widens name and address boxes; isDate sends DateOf
                    // fields through date matching.
                    boolean reject
                            = field.equals("DocumentNumber")
                            || field.contains("FirstName")
                            || field.contains("LastName")
                            || field.contains("FullName")
                            || field.startsWith("DateOf");

                    boolean enlarge
                            = field.contains("FirstName")
                            || field.contains("LastName")
                            || field.contains("FullName")
                            || field.startsWith("Address");

                    boolean isDate = field.startsWith("DateOf");

                    double margin = height / 2;
                    // The margin is capped at half the smallest field height on this side. With
                    // height 0.06 and a smallest height of 0.04 the margin is 0.02, so y moves
                    // down 0.02 and height becomes 0.02; the smallest field itself shrinks to the
                    // 0.001 clamp.
                    margin = Math.min(margin, globalCutoffs[side] / 2);
                    y += margin;
                    height -= margin * 2;
                    height = Math.max(height, 1e-3f); // clamp

                    if (enlarge) {
                        // Width is extended to reach x = 0.9 when it falls short: x 0.3 with width
                        // 0.2 gives width 0.6, and a box that already reaches further is
                        // unchanged.
                        width = Math.max(width, 0.9f - x);
                    }

                    // Date fields are collected into match_varN and reach varN only through the
                    // matchIfValid steps, so the later steps on varN see a matched value.
                    String varVam = "var";
                    if (isDate) {
                        varVam = "match_var";
                    }

                    // Collect the elements in the field area
                    scriptBuf
                            .append("<findElementsIntersecting ")
                            .append("dst=\"").append(varVam).append(kidx).append("\" ")
                            .append("x=\"").append(String.format(Locale.ENGLISH, "%.3f", x)).append("\" ")
                            .append("y=\"").append(String.format(Locale.ENGLISH, "%.3f", y)).append("\" ")
                            .append("w=\"").append(String.format(Locale.ENGLISH, "%.3f", width)).append("\" ")
                            .append("h=\"").append(String.format(Locale.ENGLISH, "%.3f", height)).append("\" ")
                            .append("/>")
                            .append('\n');

                    // The two patterns are written in order with overwrite false: first day,
                    // numeric month and year, then day, a three-character month and year; both
                    // accept years from 1800 to 2299.
                    if (isDate) {
                        // Check for a valid date
                        scriptBuf
                                .append("<matchIfValid ")
                                .append("src=\"").append(varVam).append(kidx).append("\" ")
                                .append("dst=\"var").append(kidx).append("\" ")
                                .append("regex=\"(0[1-9]|[1-2][0-9]|3[0-1])(?: |[^A-Za-z0-9])*(0[1-9]|1[0-2])(?: |[^A-Za-z0-9])*((?:1[8-9]|2[0-2])[0-9]{2})\" ")
                                .append("value=\"([N]$1)/([N]$2)/([N]$3)\" ")
                                .append("overwrite=\"false\" ")
                                .append("/>")
                                .append('\n');
                        // Check with a three-character month; if other fails
                        scriptBuf
                                .append("<matchIfValid ")
                                .append("src=\"").append(varVam).append(kidx).append("\" ")
                                .append("dst=\"var").append(kidx).append("\" ")
                                .append("regex=\"(0[1-9]|[1-2][0-9]|3[0-1])(?: |[^A-Za-z0-9])*([a-zA-Z0-9]{3})[A-Z]?(?: |[^A-Za-z0-9])*((?:1[8-9]|2[0-2])[0-9]{2})\" ")
                                .append("value=\"($1)/([M]$2)/($3)\" ")
                                .append("overwrite=\"false\" ")
                                .append("/>")
                                .append('\n');
                    }

                    if (reject) {
                        scriptBuf
                                .append("<rejectIfNotValid ")
                                .append("src=\"var").append(kidx).append("\" ")
                                .append("/>")
                                .append('\n');
                    }

                    // Every dynamic field ends by assigning varN to its field name, whether or not
                    // a reject step came before it.
                    scriptBuf
                            .append("<assignField ")
                            .append("src=\"var").append(kidx).append("\" ")
                            .append("field=\"").append(field).append("\" ")
                            .append("/>")
                            .append('\n');

                    scriptBuf.append('\n');
                } else {
                    assert false;
                }

                // Known types nearly always append, so kidx stays put only for an unknown type or
                // for a keyword without the offset check whose text is under 5 characters.
                if (scriptBuf.length() != prePos) {
                    kidx++;
                }
            }

            if (side == 0) {
                scriptBuf.append("<assignResult ")
                        .append("src=\"").append("$_").append(modelPath).append("\" ")
                        .append("field=\"").append("DocumentModel").append("\" ")
                        .append("/>")
                        .append('\n');
                scriptBuf.append('\n');
            }

            scriptBuf.append("</ML>").append('\n');

            // The MRZ block sits inside the side element after ML, with fixed line, start and
            // count values.
            if (mrzEnabled) {
                scriptBuf.append("<MRZ>").append('\n');
                scriptBuf.append("<field id=\"DocumentCode\" line=\"1\" starts=\"1\" count=\"2\"/>").append('\n');
                scriptBuf.append("<field id=\"Issuer\" line=\"1\" starts=\"3\" count=\"3\"/>").append('\n');
                scriptBuf.append("<field id=\"DocumentNumber\" line=\"1\" starts=\"6\" count=\"9\"/>").append('\n');
                scriptBuf.append("<field id=\"Opt1\" line=\"1\" starts=\"16\" count=\"15\"/>").append('\n');
                scriptBuf.append("<field id=\"DateOfBirth\" line=\"2\" starts=\"1\" count=\"6\"/>").append('\n');
                scriptBuf.append("<field id=\"Gender\" line=\"2\" starts=\"8\" count=\"1\"/>").append('\n');
                scriptBuf.append("<field id=\"DateOfExpiry\" line=\"2\" starts=\"9\" count=\"6\"/>").append('\n');
                scriptBuf.append("<field id=\"Nationality\" line=\"2\" starts=\"16\" count=\"3\"/>").append('\n');
                scriptBuf.append("<field id=\"Opt2\" line=\"2\" starts=\"19\" count=\"11\"/>").append('\n');
                scriptBuf.append("<field id=\"LastName\" line=\"3\" starts=\"1\" count=\"??\"/>").append('\n');
                scriptBuf.append("<field id=\"FirstName\" line=\"3\" starts=\"??\" count=\"30\"/>").append('\n');
                scriptBuf.append("<field id=\"NfcKey\" line=\"1\" starts=\"6\" count=\"9\"/>").append('\n');
                scriptBuf.append("</MRZ>").append('\n');
            }

            scriptBuf.append("</").append(value).append(">").append('\n');
        }

        // The string is parsed again by mergeXml, so these closing tags must mirror the openings
        // above.
        scriptBuf.append("</Version>").append('\n');
        scriptBuf.append("</DocumentID>").append('\n');
        scriptBuf.append("</selphid-widget-conf>").append('\n');
        String script = scriptBuf.toString();
        Log.i("<SelphID>", modelPath + " loaded!");

        return script;
    }

    /**
     * Replaces each space, apostrophe, period, comma, colon and slash with '@', one character for
     * one, so the length is unchanged: 'DATE OF BIRTH' becomes 'DATE@OF@BIRTH'.
     */
    private String sanitize(String text) {
        return text
                .replace(" ", "@")
                .replace("'", "@")
                .replace(".", "@")
                .replace(",", "@")
                .replace(":", "@")
                .replace("/", "@");
    }

    /**
     * Repeatedly joins a static box with the nearest static box that starts at or right of its
     * right edge, has a similar height and top, and is close enough, until a full pass finds no
     * pair. The joined box is the union rectangle with the texts concatenated, and the right-hand
     * record is removed from the list.
     */
    private void mergeAdjacentFields(ArrayList<ScoreRecord> merged, float mmWidthPerLine) {
        // Math.round on a float gives an int, so 1.2159406 becomes 1216 and 1.4204545 becomes
        // 1420. The gap below is scaled by this factor, while heights and y values are scaled by
        // 1000.
        mmWidthPerLine = Math.round(1000 * mmWidthPerLine); // Scale by 1000 and round

        boolean merging;
        do {
            merging = false;

            // Join a static field with the nearest static field to its right on the same line, until none is left.
            for (int centerIdx = 0; centerIdx < merged.size(); centerIdx++) {
                ScoreRecord center = merged.get(centerIdx);
                if (!center.name.equals("static")) {
                    continue;
                }

                final double cx = center.x + center.width;

                double min = Double.POSITIVE_INFINITY;
                int minIdx = -1;
                String separator = "";
                for (int k = 0; k < merged.size(); k++) {
                    if (centerIdx == k) {
                        continue;
                    }

                    ScoreRecord sr = merged.get(k);
                    if (!sr.name.equals("static")) {
                        continue;
                    }
                    // Only boxes that start at or after the center's right edge count, so joins
                    // always run left to right.
                    if (cx > sr.x) {
                        continue;
                    }

                    double distance = (sr.x - cx) * mmWidthPerLine;
                    double hCenter = center.height * 1000;
                    double hSr = sr.height * 1000;
                    double hDelta = Math.min(hCenter, hSr);
                    double hDist = Math.abs(hCenter - hSr);
                    // Heights and tops must each differ by no more than 20% of the smaller height.
                    // With heights 0.030 and 0.033 the limit is 6 and the height gap of 3 passes,
                    // while a top difference above 6 rejects the pair.
                    double maxVDist = Math.abs(center.y * 1000 - sr.y * 1000);
                    double last = 0.2f * hDelta;
                    if (hDist > last || maxVDist > last) {
                        continue;
                    }

                    // 4x character width
                    if (distance > hDelta * 4) {
                        // The scaled gap must be at most four times the smaller height. A center
                        // at x 0.1 with width 0.2 ends at 0.3, and a box at x 0.31 gives a gap of
                        // 0.01 × 1216 = 12.16, well under 4 × 30 = 120 for height 0.03.
                        continue;
                    }

                    if (distance < min) {
                        min = distance;
                        minIdx = k;

                        // A gap over 5% of the smaller height gets a space. Here 12.16 > 1.5, so
                        // FIRST and NAMES join as 'FIRST NAMES'; touching boxes join with no
                        // space.
                        if (distance > hDelta * 0.05f) {
                            separator = " ";
                        } else {
                            separator = "";
                        }
                    }
                }

                if (minIdx != -1) {
                    ScoreRecord toMix = merged.get(minIdx);

                    // The union box covers both rectangles, so a later pass measures from the
                    // joined right edge and can chain more words on the same line.
                    double ox = Math.min(center.x, toMix.x);
                    double oy = Math.min(center.y, toMix.y);
                    double rx = Math.max(center.x + center.width, toMix.x + toMix.width);
                    double ry = Math.max(center.y + center.height, toMix.y + toMix.height);

                    center.x = ox;
                    center.y = oy;
                    center.width = rx - ox;
                    center.height = ry - oy;
                    center.content = center.content + separator + toMix.content;

                    merged.remove(minIdx);
                    merging = true;
                }

                // After any join the scan starts again from the first record, because remove
                // shifted the indices and the center's box has grown.
                if (merging) {
                    break;
                }
            }
        } while (merging);
    }
}
