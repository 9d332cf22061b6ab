/*
 * Runs a per-document command script against OCR output, filling the caller's field, bounding-box
 * and mask maps. runScript turns words or lines into boxes in 0–1 page coordinates, drops
 * non-horizontal and contained ones, merges left-to-right neighbours and sorts them into
 * column-then-top reading order. It then executes commands #0, #1, … from the DocumentManager,
 * with forward jumps to labels. Commands share state in fields: variables, each variable's element
 * index, aliases for box lookup, locked indexes that searches skip, and a page offset. A run ends
 * with a rejection reason, or with date fields put in chronological order and null.
 */
package com.zaldedor.fphiselphidwidgetcore;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance keeps the state of the current run in its fields, so one processDocument call
 * works on that instance's lists and maps from start to finish; the semaphore guards only the
 * caller's result maps, not these fields.
 */
public class DocumentScriptRunner {

    /**
     * Supplies the script. The code treats a null from queryDocumentOpt as the end of the script
     * or an absent node, and a null from getAttributeValue(..., true) as an absent optional
     * attribute; getTagName gives the command name that selects a switch case.
     */
    private final DocumentManager dataSource; 
    /**
     * Extra substitution costs for the edit distance, keyed by two characters concatenated in
     * order (first string's char, then second's); a missing pair or a null map falls back to cost
     * 1.
     */
    private final HashMap<String, Float> substitutionCosts;
    /**
     * Single-permit semaphore acquired around each access to the caller's fields and bboxes maps
     * in this class; the masks map and the per-run fields below are written without it.
     */
    private final Semaphore lock;
    
    /**
     * Image size in pixels of the current scan. Box coordinates are stored as fractions of it and
     * multiplied back so gaps and heights can be compared in pixels during merging and in
     * separatorBetween.
     */
    private int imageWidth;
    private int imageHeight;
    
    /**
     * Working list of merged, horizontal boxes in reading order. Every variable index and locked
     * index is a position in this list, which no command changes once the command loop starts, so
     * those positions stay valid for the whole run.
     */
    private ArrayList<TextBox> elements;
    /**
     * Every horizontal word box in OCR order, never merged; findElementsIntersecting reads it in
     * elements mode, so its positions are unrelated to those of elements.
     */
    private ArrayList<TextBox> allElements;
    /**
     * Script variables by name. A variable counts as set only when get returns non-null, so every
     * check below treats a stored null like an absent entry.
     */
    private HashMap<String, String> variables;
    /**
     * Variable name to the position in elements its value came from; lookupValue falls back to
     * that element's label when the variable has no string value, and offset lookups start from
     * it.
     */
    private HashMap<String, Integer> variableIndexes;
    /**
     * Variable name to the text under which assignField looks up a bounding box in allItems when
     * the final value itself is not a box label, for example after a value was normalized,
     * replaced or picked from a list.
     */
    private HashMap<String, String> varAliases;
    /**
     * Positions in elements already claimed by a variable; the find helpers skip them so two
     * variables do not take the same line. Nothing removes a lock except reset.
     */
    private HashSet<Integer> lockedIndexes;

    /**
     * Page shift found by calculateOffset, in page fractions; only findElementsIntersecting adds
     * it to its search region.
     */
    private float offsetX;
    private float offsetY;

    /**
     * Name and number of the command being run, kept in fields so helper methods can prefix their
     * log messages with them.
     */
    private String commandName;
    private String commandNumber;

    /**
     * Runs the script for type/country/document against the scan, writing into the caller's maps,
     * and returns null when the script reaches its end or the rejection reason otherwise. An
     * AssertionError from an undefined command, split_by mode or direction propagates out before
     * reset is reached.
     */
    public String processDocument(PageScan result, String type, String country, String document,
                                  HashMap<String, String> fields, HashMap<String, TextBox> bboxes, HashMap<String, Integer> masks) {
        
        String rejectReason = runScript(result, type, country, document, fields, bboxes, masks);
        // Empties variables, indexes, locks, aliases and offsets; the element lists and the text
        // index are rebuilt from scratch by the next run.
        reset();
        
        return rejectReason;
    }

    /**
     * costs may be null; substitutionCost then charges 1 for every pair of different characters.
     */
    public DocumentScriptRunner(DocumentManager base, HashMap<String, Float> costs) {
        dataSource = base;
        substitutionCosts = costs;
        // One permit, so only one holder at a time works on the result maps.
        lock = new Semaphore(1);
    }

    /**
     * Also called when a reject command jumps to a label, so the script resumes from that label
     * with no variables, indexes, locks or offset, while fields already written to the caller's
     * map are kept.
     */
    private void reset() {
        variables.clear();
        variableIndexes.clear();
        lockedIndexes.clear();
        varAliases.clear();
        offsetX = offsetY = 0;
    }

    /**
     * Builds the element list, then interprets commands until one rejects, returning its reason,
     * or the script ends, returning null after reordering date fields. The outer while loop only
     * repeats the merge stage; once a pass merges nothing, the command loop inside it runs and
     * leaves only through a return.
     */
    private String runScript(PageScan result, String type, String country, String document,
                             HashMap<String, String> fields, HashMap<String, TextBox> bboxes, HashMap<String, Integer> masks) {

        long startMillis = System.currentTimeMillis();
        long nanos = System.currentTimeMillis();

        imageWidth = result.image.getWidth();
        imageHeight = result.image.getHeight();

        // Load processing settings
        int numColumns;
        // Script root: settings live at <path>/all_text and command n at <path>/#n/all_text.
        String path = type + "/" + country + "/" + document;
        // Settings node from which the cols, split_by and separation options below are read.
        String allText = dataSource.queryDocumentOpt(path + "/all_text", true);
        String cols = dataSource.getAttributeValue(allText, path, "cols", true);

        // Column count for the reading-order sort, 1 when absent; a value that is not an integer
        // throws NumberFormatException.
        numColumns = cols != null ? Integer.parseInt(cols) : 1;

        // Result keys are <country>/ML/<field>; clearPrefix and sortDateFields find them again
        // through the same country prefix.
        String baseFieldPath = country + "/ML";

        // Build dataset from text result
        elements = new ArrayList<>();
        allElements = new ArrayList<>();
        // Text-to-box index consulted by assignField to attach a box to a field value; the merge
        // step adds the joined texts to it.
        HashMap<String, TextBox> allItems = new HashMap<>(1024);
        
        TextBox tb;
        
        // First pass: every word becomes a box in page fractions, and only those passing the
        // rotation test go into allItems and allElements.
        for(TextBlock block : result.blocks) {
            for(TextLine line : block.lines) {
                for(WordElement elem : line.elements) {

                    // The last argument is the rotation; the merge step later averages this same
                    // slot as score, and a score below 0.9 is logged as not horizontal.
                    tb = new TextBox(elem.left / result.image.getWidth(), elem.top / result.image.getHeight(),
                            elem.right / result.image.getWidth(), elem.bottom / result.image.getHeight(), elem.text, elem.rotation);

                    if (elem.rotation >= .9F) { // Keep horizontal text only
                        // Exact text to box; a later word with the same text replaces the earlier
                        // one, so a repeated word keeps only its last box.
                        allItems.put(elem.text, tb);
                        allElements.add(tb);
                    }
                }
            }
        }

        // Chooses what a working element is: single words (the default) or whole OCR lines; any
        // other value ends the run with an AssertionError.
        String sep_mode = dataSource.getAttributeValue(allText, path, "split_by", true);

        if(sep_mode == null)
            sep_mode = "elements";

        // Fresh TextBox objects are made here, so merging, which edits boxes in elements in place,
        // leaves the boxes held by allElements and allItems untouched.
        if(sep_mode.equals("elements")) {
            for(TextBlock block : result.blocks) {
                for(TextLine line : block.lines) {
                    for(WordElement elem : line.elements) {
                        tb = new TextBox(elem.left / result.image.getWidth(), elem.top / result.image.getHeight(),
                                elem.right / result.image.getWidth(), elem.bottom / result.image.getHeight(), elem.text, elem.rotation);
                        elements.add(tb);
                    }
                }
            }
        }
        else if(sep_mode.equals("lines")) {
            // Line mode takes the OCR line box and text; allElements and allItems still hold
            // single words.
            for(TextBlock block : result.blocks) {
                for(TextLine line : block.lines) {
                    tb = new TextBox(line.left / result.image.getWidth(), line.top / result.image.getHeight(),
                            line.right / result.image.getWidth(), line.bottom / result.image.getHeight(), line.text, line.rotation);
                    elements.add(tb);
                }
            }
        }
        else {
            throw new AssertionError("split_by option '" + sep_mode + "' not defined");
        }

        // Merge thresholds with their defaults: separation is a fraction of image width giving the
        // largest gap in pixels (0.04 of a 1000 px image is 40 px); y_separation a fraction of the
        // taller height within which tops and bottoms must line up; space_separation a fraction of
        // the left box's height below which a gap gets no space.
        String separation = dataSource.getAttributeValue(allText, path, "separation", true);

        if(separation == null)
            separation = "0.04";

        String ySeparation = dataSource.getAttributeValue(allText, path, "y_separation", true);

        if(ySeparation == null)
            ySeparation = "0.5";

        String spaceSep = dataSource.getAttributeValue(allText, path, "space_separation", true);

        if(spaceSep == null)
            spaceSep = "0.10";

        float fixedSep = Float.parseFloat(separation) * imageWidth; // px
        float proportionalSep = Float.parseFloat(ySeparation); // % of line height
        float relativeSpaceSep = Float.parseFloat(spaceSep); // % of line height

        // c_separation, when present, replaces the fixed gap by c_separation times the taller box
        // height: 1.5 with boxes 20 px high allows gaps under 30 px.
        int usingRelativeSep = 0;
        float absoluteSep = -1;

        String absSep = dataSource.getAttributeValue(allText, path, "c_separation", true);

        if (absSep != null) {
            usingRelativeSep = 1;
            absoluteSep = Float.parseFloat(absSep);
        }

        // Drops boxes with a score below 0.9. The index only advances when nothing was removed, so
        // two such boxes in a row are both removed.
        for (int i = 0; i < elements.size(); ) {
            TextBox box = elements.get(i);
            if (box.score < .9F) {
                Log.v("<SelphID>", "Deleting element " + i + " because it's not horizontal ('" + box.label + "')");
                elements.remove(i);
            } else {
                i++;
            }
        }

        // Repeats whole passes until one pass neither deletes nor merges anything; every change
        // restarts the scan from the first box because removals shift the indexes.
        boolean linesMerged;

        while(true) {

            TextBox box1, box2, mergedBox;
            String joinText, joinLabel, spaceLabel;

            linesMerged = false;

            for (int i = 0; i < elements.size() && !linesMerged; i++) {

                // For box1, looks for the nearest box on the same text line to its right and joins
                // the two; a contained box found on the way is deleted instead.
                box1 = elements.get(i);

                float nearestDist = Float.MAX_VALUE;
                float effectSep = fixedSep;
                int nearest = -1;
                String nearestSep = "";

                for (int j = 0; j < elements.size() && !linesMerged; j++) {
                    if (i == j) continue;

                    box2 = elements.get(j);

                    // box2 lies wholly inside box1 (edges inclusive), as with a duplicated word;
                    // it is dropped and the pass restarts. Of two identical boxes, the one visited
                    // as j is the one removed.
                    if (box1.left <= box2.left && box1.top <= box2.top &&
                            box1.right >= box2.right && box1.bottom >= box2.bottom) {
                        Log.v("<SelphID>", "Deleting element " + j + " because it's inside element " + i + " ('" +
                                box2.label + "' - '" + box1.label + "')");
                        elements.remove(j);
                        linesMerged = true;
                        break;
                    }

                    // Alignment and heights are compared in pixels.
                    float topDist = Math.abs((box1.top - box2.top) * imageHeight);
                    float bottomDist = Math.abs((box1.bottom - box2.bottom) * imageHeight);
                    float height1 = (box1.bottom - box1.top) * imageHeight;
                    float height2 = (box2.bottom - box2.top) * imageHeight;
                    float maxHeight = Math.max(height1, height2);
                    float minHeight = Math.min(height1, height2);
                    
                    // Example: heights of 10 and 25 px give 0.4, so the two boxes are never
                    // joined.
                    if (minHeight / maxHeight < .5F) {
                        continue; // shouldn't merge box2 with box1, its height is too different
                    }

                    // Example: y_separation 0.5 with a taller height of 20 px gives 10 px; both
                    // the top edges and the bottom edges must differ by less than that.
                    float proportionalMargin = proportionalSep * maxHeight;

                    if (!(topDist < proportionalMargin && bottomDist < proportionalMargin)) {
                        continue; // too far
                    }

                    if (usingRelativeSep == 1) {
                        effectSep = absoluteSep * maxHeight;
                    }

                    // A positive xSep is a gap with box2 to the right of box1, a negative one an
                    // overlap. box2 must start no more than the margin before box1's right edge,
                    // so merges join left to right.
                    float xSep = (box2.left - box1.right) * imageWidth;

                    // With a 10 px margin and a 40 px limit, a 35 px gap passes, a 45 px gap fails
                    // and a 12 px overlap fails.
                    if (!(xSep > -proportionalMargin && xSep < effectSep)) {
                        continue; // too far or overlapped too much
                    }

                    // Overlaps count as a zero gap, so an overlapping neighbour beats any spaced
                    // one; ties keep the first j found.
                    if (xSep < 0) {
                        xSep = 0;
                    }

                    if (xSep < nearestDist) { // match found!
                        // Example: a 20 px high box1 with space_separation 0.10 gives 2 px; a 1 px
                        // gap joins without a space, a 5 px gap with one.
                        nearestSep = xSep < height1 * relativeSpaceSep ? "" : " ";
                        nearestDist = xSep;
                        nearest = j;
                    }
                }

                if (linesMerged) {
                    // An element was removed, start over
                    break;
                }

                // nearest is only ever set to a j of the current pass, so the bounds test just
                // guards the lookups below.
                if (nearest >= 0 && nearest < elements.size()) {

                    String nearestLabel = elements.get(nearest).label;

                    Log.v("<SelphID>", "Merging elements " + i + " and " + nearest + ": " + box1.label + "|" + nearestSep +
                            (!nearestSep.equals("") ? "|" : "") + nearestLabel);

                    // The merged box is the union of both boxes and its score the mean of both
                    // scores; box1 is edited in place and keeps its list position.
                    float newLeft = Math.min(box1.left, elements.get(nearest).left);
                    float newTop = Math.min(box1.top, elements.get(nearest).top);
                    float newRight = Math.max(box1.right, elements.get(nearest).right);
                    float newBottom = Math.max(box1.bottom, elements.get(nearest).bottom);
                    float newScore = (box1.score + elements.get(nearest).score) / 2;

                    // Only joinText, with the separator chosen above, becomes the element's label;
                    // the other two strings exist only as allItems keys.
                    joinText = box1.label + nearestSep + nearestLabel;
                    joinLabel = box1.label + nearestLabel;
                    spaceLabel = box1.label + " " + nearestLabel;

                    box1.left = newLeft;
                    box1.top = newTop;
                    box1.right = newRight;
                    box1.bottom = newBottom;
                    box1.label = joinText;
                    box1.score = newScore;

                    // Both concatenations (with ' ' and with '') are registered for bounding box lookup
                    mergedBox = new TextBox(newLeft, newTop, newRight, newBottom, joinLabel, newScore);
                    TextBox spaceBox = new TextBox(newLeft, newTop, newRight, newBottom, spaceLabel, newScore);

                    allItems.put(joinLabel, mergedBox);
                    allItems.put(spaceLabel, spaceBox);

                    // Removing nearest shifts later indexes, including i when nearest lies before
                    // it, which is why the pass restarts instead of continuing.
                    elements.remove(nearest);
                    linesMerged = true;
                }
            }

            if (linesMerged) {
                continue;
            }

            // Sort key is top plus the column number floor(left * cols), clamped at 0; as top is
            // below 1, every box of one column sorts before the next column. Example with cols 2:
            // left 0.6, top 0.3 gives 1.3 and left 0.1, top 0.8 gives 0.8, so the left-column box
            // comes first. Collections.sort is stable, so equal keys keep their order.
            Collections.sort(elements, new Comparator<TextBox>() {
                @Override
                public int compare(TextBox lhs, TextBox rhs) {

                    int leftPos1 = (int) Math.floor(lhs.left * numColumns);
                    int leftPos2 = (int) Math.floor(rhs.left * numColumns);

                    if (leftPos1 < 0) leftPos1 = 0;
                    if (leftPos2 < 0) leftPos2 = 0;

                    return Float.compare(lhs.top + leftPos1, rhs.top + leftPos2);
                }
            });

            // Logs the final order; these positions are what offsets in assignIfValid count in.
            for (int i = 0; i < elements.size(); i++) {
                Log.d("<SelphID>", i + ": " + elements.get(i).label);
            }

            // Initialize variables
            lockedIndexes = new HashSet<>();
            // Fresh per-run maps; reset empties them again after the run or when a reject command
            // jumps to a label.
            variables = new HashMap<>();
            variableIndexes = new HashMap<>();
            varAliases = new HashMap<>();
            
            offsetX = 0; 
            offsetY = 0;

            String src1, dst1, op, op2, op3, overwriteStr, blockLocked;
            String field_path, value;
            
            boolean doOverwrite;

            // Run all commands
            int i = 0;

            // Command interpreter: i is the command number, next defaults to i + 1 and jump-type
            // commands replace it with a label's number; the loop leaves only through a return.
            while (true) {

                nanos = System.currentTimeMillis();

                commandNumber = "" + i;

                String cmdPath = path + "/#" + i + "/all_text";
                String cmd = dataSource.queryDocumentOpt(cmdPath, true);

                // End of script: the document is accepted, the date fields are put in
                // chronological order, and null signals that nothing rejected it.
                if(cmd == null) {
                    // No more commands
                    sortDateFields(country, fields, bboxes);
                    return null;
                }

                int next = i + 1;

                // The tag name selects the switch case; an unknown name throws AssertionError in
                // the default branch.
                commandName = dataSource.getTagName(cmd, cmdPath);

                dst1 = dataSource.getAttributeValue(cmd, cmdPath, "dst", true);
                src1 = dataSource.getAttributeValue(cmd, cmdPath, "src", true);

                overwriteStr = dataSource.getAttributeValue(cmd, cmdPath, "overwrite", true);

                // overwrite defaults to true; any value other than the exact string 'true' turns
                // it off.
                doOverwrite = overwriteStr == null || overwriteStr.equals("true");

                // Shared guard: with overwrite off, a command whose dst variable already has a
                // value is skipped. The test uses the raw dst attribute, before it is defaulted
                // from src below.
                if(doOverwrite || dst1 == null || variables.get(dst1) == null) {

                    // A command naming only src writes back into it, and one naming only dst reads
                    // from it, so modifyIfValid with just src edits that variable in place.
                    if(dst1 == null && src1 != null)
                        dst1 = src1;
                    else if(src1 == null && dst1 != null)
                        src1 = dst1;

                    switch (commandName) {
                        // Copies a variable into the result map under <country>/ML/<field>,
                        // optionally locking the variable's element, recording a mask length and
                        // attaching a bounding box.
                        case "assignField": {

                            String fieldName = dataSource.getAttribute(cmd, cmdPath, "field");

                            if (fieldName == null) {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": /field not found");
                                break;
                            }

                            field_path = baseFieldPath + "/" + fieldName;

                            // getValue accepts '$_' constants and falls back to the label at the
                            // variable's index.
                            value = getValue(src1);

                            if (value != null) {

                                // block 'true' locks the element behind src so later searches skip
                                // it; it does nothing when src has no index.
                                blockLocked = dataSource.getAttributeValue(cmd, cmdPath, "block", true);

                                boolean doBlock = blockLocked != null && blockLocked.equals("true");
                                Integer elemIndex = null;

                                if(doBlock) {

                                    elemIndex = variableIndexes.get(src1);
                                    doBlock = elemIndex != null;

                                    if (doBlock) {
                                        // Lock index
                                        lockedIndexes.add(elemIndex);
                                    }
                                }

                                // mask 'true' means Integer.MAX_VALUE characters, a number means
                                // that many, and 0 or absence records nothing. The mask is
                                // recorded before the overwrite check, so it is set even when the
                                // field value is kept.
                                String maskStr = dataSource.getAttributeValue(cmd, cmdPath, "mask", true);

                                int chars = 0;

                                if(maskStr != null) {
                                    if(maskStr.equals("true"))
                                        chars = Integer.MAX_VALUE;
                                    else
                                        chars = Integer.parseInt(maskStr);
                                }

                                if(chars != 0) {
                                    masks.put(field_path, chars);
                                }

                                try {
                                    lock.acquire();
                                } catch (InterruptedException e) {
                                }

                                // This overwrite test concerns the result field, not the variable:
                                // with overwrite off, a field already filled by an earlier command
                                // keeps its value.
                                if (doOverwrite || fields.get(field_path) == null) {
                                    // Add to result
                                    fields.put(field_path, value);

                                    lock.release();

                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": /" + fieldName + " = " +
                                            value + " (var='" + src1 + "'" + (doBlock ? " locked" : "") + ")");

                                    // Search for this field alias in elements list
                                    TextBox ph = allItems.get(value);

                                    // Might be an aliased var
                                    if (ph == null) ph = allItems.get(varAliases.get(src1));

                                    // ph is the box stored under the exact value text, or else
                                    // under the alias recorded for src; when neither exists no box
                                    // is written and any earlier box for the field stays.
                                    if (ph != null) {
                                        try {
                                            lock.acquire();
                                        } catch (InterruptedException e) {
                                        }

                                        bboxes.put(field_path, ph);

                                        lock.release();

                                        Log.d("<SelphID>", commandNumber + " " + commandName + ": {" + ph.left + "," +
                                                ph.top + " - " + ph.right + "," + ph.bottom + "}");
                                    }

                                } else {

                                    lock.release();

                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting field '" + fieldName + "'");
                                }
                            }
                            else {
                                // With no value, ifNull (default true) puts an empty string into a
                                // field that has none yet, so the key exists while a later command
                                // may still fill it.
                                blockLocked = dataSource.getAttributeValue(cmd, cmdPath, "ifNull", true);

                                if(blockLocked == null || blockLocked.equals("true")) {

                                    try {
                                        lock.acquire();
                                    } catch (InterruptedException e) {}

                                    // value is null
                                    String fieldValue = fields.get(field_path);

                                    if(fieldValue == null) {
                                        fields.put(field_path, "");

                                        lock.release();

                                        Log.d("<SelphID>", commandNumber + " " + commandName + ": /" + fieldName + " = NULL");
                                    }
                                    else {
                                        lock.release();
                                    }
                                }
                            }

                            break;
                        }
                        // Replaces text inside a variable: content is the text to find and replace
                        // its replacement, and either may be '$name' to read a variable. With
                        // threshold only the single best fuzzy-matching window is replaced;
                        // without it every exact occurrence is.
                        case "replaceIfValid": {

                            if (!doOverwrite && variables.get(dst1) != null) {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dst1 + "'");
                                break;
                            }

                            String inputStr = getValue(src1);

                            if (inputStr == null) {
                                break;
                            }

                            String pattern = dataSource.getAttribute(cmd, cmdPath, "content");
                            String replace = dataSource.getAttribute(cmd, cmdPath, "replace");
                            String threshold = dataSource.getAttributeValue(cmd, cmdPath, "threshold", true);

                            if (pattern.startsWith("$")) {
                                pattern = getValue(pattern.substring(1));

                                if (pattern == null) {
                                    break;
                                }
                            }

                            if (replace.startsWith("$")) {
                                replace = getValue(replace.substring(1));

                                if (replace == null) {
                                    break;
                                }
                            }

                            String newValue;

                            if (threshold != null)
                                newValue = replaceBestMatch(inputStr, pattern, replace, Float.parseFloat(threshold));
                            else
                                newValue = inputStr.replace(pattern, replace);

                            // The result is trimmed, so removing a leading label also drops the
                            // space after it. If nothing changed, dst is left as it was, which
                            // means it stays unset when it differs from src.
                            newValue = newValue.trim();

                            if (inputStr.equals(newValue)) {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": No change");
                            }
                            else {
                                setVariable(dst1, newValue);
                                // The alias keeps the text before replacement, which is the text
                                // allItems holds a box for.
                                setAlias(dst1, inputStr);
                            }

                            break;
                        }
                        // Sets dst to the literal value attribute when the src value passes
                        // op/param; a '$name' param is read from variables. A missing src value
                        // fails every op, so a not_ op then succeeds.
                        case "assignIfContent": {

                            if(!doOverwrite && variables.get(dst1) != null) {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dst1 + "'");
                                break;
                            }

                            String value1 = getValue(src1);

                            op = dataSource.getAttribute(cmd, cmdPath, "op");
                            String param = resolveVariable(dataSource.getAttributeValue(cmd, cmdPath, "param", true));

                            boolean cond1 = checkCondition(cmd, cmdPath, value1, op, param, "");

                            if(cond1) {
                                String tag_value = dataSource.getAttribute(cmd, cmdPath, "value");
                                setVariable(dst1, tag_value);
                                setAlias(dst1, tag_value); // Used to get bounding boxes
                            }
                            else {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Condition not met (" + cond1 + ") for assigning var '" + dst1 + "'");
                            }

                            break;
                        }
                        // Same as assignIfContent, but op/param and op2/param2 must both hold; the
                        // '2' suffix makes checkCondition read a distance threshold from param2_2.
                        case "assignIfContent2": {

                            if(!doOverwrite && variables.get(dst1) != null) {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dst1 + "'");
                                break;
                            }

                            String value1 = getValue(src1);

                            op = dataSource.getAttribute(cmd, cmdPath, "op");
                            String param = resolveVariable(dataSource.getAttributeValue(cmd, cmdPath, "param", true));

                            op2 = dataSource.getAttribute(cmd, cmdPath, "op2");
                            String param2 = resolveVariable(dataSource.getAttributeValue(cmd, cmdPath, "param2", true));

                            boolean cond1 = checkCondition(cmd, cmdPath, value1, op, param, "");
                            boolean cond2 = checkCondition(cmd, cmdPath, value1, op2, param2, "2");

                            if(cond1 && cond2) {
                                String tag_value = dataSource.getAttribute(cmd, cmdPath, "value");
                                setVariable(dst1, tag_value);
                                setAlias(dst1, tag_value); // Used to get bounding boxes
                            }
                            else {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Condition not met (" + cond1 + " && " + cond2 + ") for assigning var '" + dst1 + "'");
                            }

                            break;
                        }
                        // Three conditions that must all hold; the third reads its distance
                        // threshold from param3_2.
                        case "assignIfContent3": {

                            if(!doOverwrite && variables.get(dst1) != null) {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dst1 + "'");
                                break;
                            }

                            String value1 = getValue(src1);

                            op = dataSource.getAttribute(cmd, cmdPath, "op");
                            String param = resolveVariable(dataSource.getAttributeValue(cmd, cmdPath, "param", true));

                            op2 = dataSource.getAttribute(cmd, cmdPath, "op2");
                            String param2 = resolveVariable(dataSource.getAttributeValue(cmd, cmdPath, "param2", true));

                            op3 = dataSource.getAttribute(cmd, cmdPath, "op3");
                            String param3 = resolveVariable(dataSource.getAttributeValue(cmd, cmdPath, "param3", true));

                            boolean cond1 = checkCondition(cmd, cmdPath, value1, op, param, "");
                            boolean cond2 = checkCondition(cmd, cmdPath, value1, op2, param2, "2");
                            boolean cond3 = checkCondition(cmd, cmdPath, value1, op3, param3, "3");

                            if(cond1 && cond2 && cond3) {
                                String tag_value = dataSource.getAttribute(cmd, cmdPath, "value");
                                setVariable(dst1, tag_value);
                                setAlias(dst1, tag_value); // Used to get bounding boxes
                            }
                            else {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Condition not met (" + cond1 + " && " + cond2 + " && " + cond3 + ") for assigning var '" + dst1 + "'");
                            }

                            break;
                        }
                        // Snaps a value to the closest entry of the comma-separated list. A
                        // threshold below 1 is relative to length, 1 or more is an absolute edit
                        // cost, and when absent the limit is 2147483647. dst gets the list entry
                        // while the alias keeps the OCR text, so the box lookup still finds it.
                        case "assignFromList": {

                            if(!doOverwrite && variables.get(dst1) != null) {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dst1 + "'");
                                break;
                            }

                            value = getValue(src1);

                            if (value == null) {
                                break;
                            }

                            String threshold = dataSource.getAttributeValue(cmd, cmdPath, "threshold", true);
                            float maxDistance = threshold != null ? Float.parseFloat(threshold) : 2147483647;

                            String bestMatch = findBestMatch(value,
                                    dataSource.getAttribute(cmd, cmdPath, "list").split(Pattern.quote(",")), maxDistance);

                            if (bestMatch != null) {
                                if (!value.equals(bestMatch)) {
                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Better match found '" + value + "' -> '" + bestMatch + "'");
                                }

                                setVariable(dst1, bestMatch);
                                setAlias(dst1, value);
                            } else {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": No match found for value '" + value + "' in list");
                            }

                            break;
                        }
                        // Copies a variable into dst, either directly or from the element offset
                        // positions away from it in reading order.
                        case "assignIfValid": {

                            if(doOverwrite || variables.get(dst1) == null) {

                                String threshold = dataSource.getAttributeValue(cmd, cmdPath, "offset", true);
                                int offset = 0;

                                if(threshold != null) {
                                    // A leading '+' is stripped, so '+2' and '2' both mean two
                                    // elements later and '-1' one earlier.
                                    offset = Integer.parseInt(threshold.replace("+",""));
                                }

                                String lockStr = dataSource.getAttributeValue(cmd, cmdPath, "block", true);

                                // Indexes taken here are locked unless block is 'false' or 'no'.
                                boolean doLockIndex = true;

                                if (lockStr != null && (lockStr.equals("false") || lockStr.equals("no"))) {
                                    doLockIndex = false;
                                }

                                if (offset != 0) {
                                    // Offset index by "offset"

                                    Integer index = getIndex(src1);

                                    // src without an index ends the command and leaves dst as it
                                    // was.
                                    if(index == null)
                                        break;

                                    index += offset;

                                    // Example: src at index 4 with offset +2 takes the label at 6,
                                    // unless 6 is locked or beyond the list, in which case dst
                                    // loses both its value and its index.
                                    if (index >= 0 && index < elements.size()) {

                                        if(!lockedIndexes.contains(index)) {

                                            String resultElem = elements.get(index).label;

                                            setVariable(dst1, resultElem);
                                            setAlias(dst1, resultElem);

                                            setIndexLocked(dst1, index, doLockIndex);
                                        }
                                        else {
                                            variables.remove(dst1);
                                            variableIndexes.remove(dst1);

                                            Log.d("<SelphID>", commandNumber + " " + commandName + ": Index '" + index + "' is already used");
                                        }
                                    } else {
                                        variables.remove(dst1);
                                        variableIndexes.remove(dst1);

                                        Log.d("<SelphID>", commandNumber + " " + commandName + ": Index out of bounds (" + index + ")");
                                    }
                                } else {
                                    // Simple assignIfValid

                                    value = getValue(src1);

                                    // When src has no index, dst's old index is dropped so
                                    // lookupValue cannot fall back to an unrelated element; a
                                    // missing src value clears dst completely.
                                    if (value != null) {

                                        setVariable(dst1, value);
                                        setAlias(dst1, value); // Used to get bounding boxes

                                        Integer idx = variableIndexes.get(src1);

                                        if (idx != null) {
                                            setIndexLocked(dst1, idx, doLockIndex);
                                        }
                                        else {
                                            variableIndexes.remove(dst1);
                                        }
                                    } else {
                                        variables.remove(dst1);
                                        variableIndexes.remove(dst1);
                                    }
                                }
                            }
                            else {

                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dst1 + "'");
                            }

                            break;
                        }
                        // Jumps forward to the label named by dst when src is set. findLabel only
                        // searches from the next command on, so a label not found there leaves
                        // execution going on in order.
                        case "jumpIfValid": {

                            if (variables.get(src1) != null) {
                                int newIndex = findLabel(dst1, path, next);

                                if(newIndex != next) {
                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Jumping to label '" + dst1 + "'");
                                }

                                next = newIndex;
                            }

                            break;
                        }
                        // Jumps only when src and src2 are both set.
                        case "jumpIfValid2": {
                            value = dataSource.getAttribute(cmd, cmdPath, "src2");

                            if (variables.get(src1) != null && variables.get(value) != null) {
                                int newIndex = findLabel(dst1, path, next);

                                if(newIndex != next) {
                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Jumping to label '" + dst1 + "'");
                                }

                                next = newIndex;
                            }

                            break;
                        }
                        // src1 and src2 here are numeric literals read from attributes, not
                        // variable names. The result is stored as a float string, so 2 and 3 with
                        // '*' give '6.0', and division by 0 gives Infinity as float arithmetic
                        // does.
                        case "calculateIfValid": {

                            if (doOverwrite || variables.get(dst1) == null) {
                                String op_src1 = dataSource.getAttribute(cmd, cmdPath, "src1");
                                String op_src2 = dataSource.getAttribute(cmd, cmdPath, "src2");
                                op = dataSource.getAttribute(cmd, cmdPath, "op");

                                float src1Float, src2Float, resultFloat = 0;
                                boolean valid = false;

                                // valid ends up true only when both numbers parse and op is known;
                                // otherwise the failure is logged and nothing is stored.
                                try {
                                    src1Float = Float.parseFloat(op_src1);
                                    valid = true;
                                } catch (NumberFormatException e) {
                                    Log.w("<SelphID>", commandNumber + " " + commandName + ": src1 is not a valid float");
                                    src1Float = -1;
                                }

                                try {
                                    src2Float = Float.parseFloat(op_src2);
                                } catch (NumberFormatException e) {
                                    Log.w("<SelphID>", commandNumber + " " + commandName + ": src2 is not a valid float");
                                    src2Float = -1;
                                    valid = false;
                                }

                                if (valid) {
                                    switch (op) {
                                        case "+": {
                                            resultFloat = src1Float + src2Float;
                                        }
                                        break;
                                        case "-": {
                                            resultFloat = src1Float - src2Float;
                                        }
                                        break;
                                        case "*": {
                                            resultFloat = src1Float * src2Float;
                                        }
                                        break;
                                        case "/": {
                                            resultFloat = src1Float / src2Float;
                                        }
                                        break;
                                        default:
                                            Log.w("<SelphID>", commandNumber + " " + commandName + ": op '" + op + "' not recognized");
                                            resultFloat = 0;
                                            valid = false;
                                            break;
                                    }
                                }

                                if(valid) {
                                    setVariable(dst1, String.valueOf(resultFloat));
                                    setAlias(dst1, String.valueOf(resultFloat));
                                }
                                else {
                                    Log.e("<SelphID>", commandNumber + " " + commandName + ": Operation not performed");
                                }
                            }
                            else {

                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dst1 + "'");
                            }

                            break;
                        }
                        // Measures how far the page is shifted: finds the element best matching
                        // content, compares it with the expected box x, y, w, h in page fractions,
                        // and stores the shift for findElementsIntersecting.
                        case "calculateOffset": {

                            String threshold1 = dataSource.getAttributeValue(cmd, cmdPath, "threshold", true);
                            float maxDistance;

                            if(threshold1 != null)
                                maxDistance = Float.parseFloat(threshold1);
                            else
                                maxDistance = 2147483647;

                            String labelContent = dataSource.getAttribute(cmd, cmdPath, "content");

                            int labelIndex = findLineByContent(elements, labelContent, maxDistance, lockedIndexes);

                            if (labelIndex != -1) {
                                // Content found

                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Content '" + labelContent + "' found");

                                float pdfLeft = Float.parseFloat(dataSource.getAttribute(cmd, cmdPath, "x"));
                                float pdfTop = Float.parseFloat(dataSource.getAttribute(cmd, cmdPath, "y"));
                                float pdfWidth = Float.parseFloat(dataSource.getAttribute(cmd, cmdPath, "w"));
                                float pdfHeight = Float.parseFloat(dataSource.getAttribute(cmd, cmdPath, "h"));

                                String rtlStr = dataSource.getAttributeValue(cmd, cmdPath, "rtl", true);

                                boolean rtl = rtlStr != null ? rtlStr.equals("yes") : false;

                                // Vertical offset between centers
                                pdfTop += pdfHeight / 2;
                                // The vertical shift is between centers. Example: expected y 0.10
                                // and h 0.04 give center 0.12; an element spanning 0.15 to 0.19
                                // has center 0.17, so yOffset is 0.05.
                                float yOffset = ((elements.get(labelIndex).top + elements.get(labelIndex).bottom) / 2) - pdfTop;

                                float xOffsetRelative;

                                if (!rtl) {
                                    xOffsetRelative = elements.get(labelIndex).left;
                                } else {
                                    // Field is RTL
                                    xOffsetRelative = elements.get(labelIndex).right;
                                    // For right-to-left text the right edges are compared, so the
                                    // expected left edge is moved across by the width.
                                    pdfLeft = pdfLeft + pdfWidth;
                                }

                                float contentLeft = xOffsetRelative - pdfLeft;

                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Offset = (" + String.format("%.03f, %.03f", contentLeft, yOffset) + ")");

                                // Only shifts above 0.2 on either axis are discarded, and the
                                // previous offset then stays in effect; negative shifts are not
                                // tested.
                                if (contentLeft > .2F || yOffset > .2) {
                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": WARNING: Too much offset. Not using the result");
                                    break;
                                }

                                offsetX = contentLeft;
                                offsetY = yOffset;
                            } else {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": No line found with content='" + labelContent + "'");
                            }

                            break;
                        }
                        // Rejects when src has no value. With a label found later in the script,
                        // the run instead resets every variable, lock and offset and continues
                        // from that label.
                        case "rejectIfNotValid": {

                            if (variables.get(src1) == null) {

                                int newIndex;
                                value = dataSource.getAttributeValue(cmd, cmdPath, "label", true);

                                if (value != null && ((newIndex = findLabel(value, path, next)) != next)) {
                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Jumping to label '" + value + "'");
                                    reset();
                                    next = newIndex;
                                } else {
                                    String reason = dataSource.getAttributeValue(cmd, cmdPath, "reason", true);
                                    // Without a reason attribute the rejection reason returned is
                                    // 'InvalidDocument'.
                                    String msg = reason != null ? reason : "InvalidDocument";

                                    Log.e("<SelphID>", commandNumber + " " + commandName + ": Document rejected" + (reason != null ? " because " + reason : "") + " '" + type + "' - Var '" + src1 + "' not found");

                                    // Removes every result field under this country prefix,
                                    // including those written by earlier commands, before
                                    // returning.
                                    clearPrefix(country, fields);

                                    return msg;
                                }
                            } else {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Var '" + src1 + "' found");
                            }

                            break;
                        }
                        // Rejects only when src and src2 are both missing; either one being set
                        // lets the document pass.
                        case "rejectIfNotValid2": {

                            String op_src2 = dataSource.getAttribute(cmd, cmdPath, "src2");

                            if (variables.get(src1) == null && variables.get(op_src2) == null) {

                                int newIndex;
                                value = dataSource.getAttributeValue(cmd, cmdPath, "label", true);

                                if (value != null && ((newIndex = findLabel(value, path, next)) != next)) {
                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Jumping to label '" + value + "'");
                                    reset();
                                    next = newIndex;
                                } else {
                                    String reason = dataSource.getAttributeValue(cmd, cmdPath, "reason", true);
                                    String msg = reason != null ? reason : "InvalidDocument";

                                    Log.e("<SelphID>", commandNumber + " " + commandName + ": Document rejected" + (reason != null ? " because " + reason : "") + " '" + type + "' - Vars '" + src1 + "' and '" + op_src2 + "' not found");

                                    clearPrefix(country, fields);

                                    return msg;
                                }
                            }
                            else {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Vars '" + src1 + "' or '" + op_src2 + "' found");
                            }

                            break;
                        }
                        // Three variables; the document passes when any one of them is set.
                        case "rejectIfNotValid3": {

                            String op_src2 = dataSource.getAttribute(cmd, cmdPath, "src2");
                            String op_src3 = dataSource.getAttribute(cmd, cmdPath, "src3");

                            if (variables.get(src1) == null && variables.get(op_src2) == null && variables.get(op_src3) == null) {

                                int newIndex;
                                value = dataSource.getAttributeValue(cmd, cmdPath, "label", true);

                                if (value != null && ((newIndex = findLabel(value, path, next)) != next)) {
                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Jumping to label '" + value + "'");
                                    reset();
                                    next = newIndex;
                                } else {
                                    String reason = dataSource.getAttributeValue(cmd, cmdPath, "reason", true);
                                    String msg = reason != null ? reason : "InvalidDocument";

                                    Log.e("<SelphID>", commandNumber + " " + commandName + ": Document rejected" + (reason != null ? " because " + reason : "") + " '" + type + "' - Vars '" + src1 + "', '" + op_src2 + "' and '" + op_src3 + "' not found");

                                    clearPrefix(country, fields);

                                    return msg;
                                }
                            }
                            else {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Vars '" + src1 + "', '" + op_src2 + "' or '" + op_src3 + "' found");
                            }

                            break;
                        }
                        // Four variables, with the same rule: any one set lets the document pass.
                        case "rejectIfNotValid4": {

                            String op_src2 = dataSource.getAttribute(cmd, cmdPath, "src2");
                            String op_src3 = dataSource.getAttribute(cmd, cmdPath, "src3");
                            String op_src4 = dataSource.getAttribute(cmd, cmdPath, "src4");

                            if (variables.get(src1) == null && variables.get(op_src2) == null && variables.get(op_src3) == null && variables.get(op_src4) == null) {

                                int newIndex;
                                value = dataSource.getAttributeValue(cmd, cmdPath, "label", true);

                                if (value != null && ((newIndex = findLabel(value, path, next)) != next)) {
                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Jumping to label '" + value + "'");
                                    reset();
                                    next = newIndex;
                                } else {
                                    String reason = dataSource.getAttributeValue(cmd, cmdPath, "reason", true);
                                    String msg = reason != null ? reason : "InvalidDocument";

                                    Log.e("<SelphID>", commandNumber + " " + commandName + ": Document rejected" + (reason != null ? " because " + reason : "") + " '" + type + "' - Vars '" + src1 + "', '" + op_src2 + "', '" + op_src3 + "' and '" + op_src4 + "' not found");

                                    clearPrefix(country, fields);

                                    return msg;
                                }
                            }
                            else {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Vars '" + src1 + "', '" + op_src2 + "', '" + op_src3 + "' or '" + op_src4 + "' found");
                            }

                            break;
                        }
                        // Inverse test: rejects, or jumps to the label, when src is set.
                        case "rejectIfValid": {

                            if (variables.get(src1) != null) {

                                int newIndex;
                                value = dataSource.getAttributeValue(cmd, cmdPath, "label", true);

                                if (value != null && ((newIndex = findLabel(value, path, next)) != next)) {
                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Jumping to label '" + value + "'");
                                    reset();
                                    next = newIndex;
                                } else {
                                    String reason = dataSource.getAttributeValue(cmd, cmdPath, "reason", true);
                                    String msg = reason != null ? reason : "InvalidDocument";

                                    Log.e("<SelphID>", commandNumber + " " + commandName + ": Document rejected" + (reason != null ? " because " + reason : "") + " '" + type + "' - Var '" + src1 + "' found");

                                    clearPrefix(country, fields);

                                    return msg;
                                }
                            } else {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Var '" + src1 + "' not found");
                            }

                            break;
                        }
                        // Image-processing commands are accepted and ignored by this interpreter.
                        case "preProcessImage":
                        case "postProcessImage":
                            break;
                        // Finds the unlocked element whose label is closest to content within
                        // threshold and stores its label, alias and index; setIndex also locks it.
                        case "findLineContent": {

                            if (!doOverwrite && variables.get(dst1) != null) {

                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dst1 + "'");
                            }
                            else {

                                float maxDistance;

                                value = dataSource.getAttributeValue(cmd, cmdPath, "threshold", true);

                                if (value != null)
                                    maxDistance = Float.parseFloat(value);
                                else
                                    maxDistance = 2147483647;

                                value = dataSource.getAttribute(cmd, cmdPath, "content");

                                int labelIndex = findLineByContent(elements, value, maxDistance, lockedIndexes);

                                if (labelIndex != -1) {
                                    // Content found

                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Content '" + value + "' found");

                                    setVariable(dst1, elements.get(labelIndex).label);
                                    setAlias(dst1, elements.get(labelIndex).label);
                                    setIndex(dst1, labelIndex);
                                } else {
                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": No line found for var '" + dst1 + "' with content='" + value + "'");
                                }
                            }

                            break;
                        }
                        // Takes the first unlocked element whose label contains a regex match, or
                        // the last with mode 'reverse'. src receives the whole line and dst the
                        // value template filled from the groups; both get the line's index, which
                        // is locked. The alias is the matched part.
                        case "findLineMatch": {

                            value = dataSource.getAttribute(cmd, cmdPath, "regex");

                            op = dataSource.getAttributeValue(cmd, cmdPath, "mode", true);

                            int labelIndex = findLineByRegex(elements, value, op, lockedIndexes);

                            if (labelIndex != -1) {
                                // Content found

                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Matching regex='" + value + "'");

                                String label = elements.get(labelIndex).label;

                                // The regex is run again on the chosen label to get its groups;
                                // this find always succeeds because findLineByRegex picked the
                                // line with the same pattern.
                                Pattern pattern2 = Pattern.compile(value);
                                Matcher matcher2 = pattern2.matcher(label);
                                if (matcher2.find()) {
                                    if (!doOverwrite && variables.get(dst1) != null) {
                                        Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dst1 + "'");
                                    } else {
                                        String valuePattern = expandGroups(matcher2, dataSource.getAttribute(cmd, cmdPath, "value"), type);

                                        // src is written with the whole line whatever overwrite
                                        // says; only dst respects it.
                                        setVariable(src1, label);
                                        setAlias(src1, label);
                                        setIndex(src1, labelIndex);
                                        setVariable(dst1, valuePattern);
                                        setAlias(dst1, matcher2.group(0));
                                        setIndex(dst1, labelIndex);
                                    }
                                }
                            } else {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": No match found for var '" + dst1 + "' with regex='" + value + "'");
                            }

                            break;
                        }
                        // Like findLineMatch, plus a second match later in the same line that
                        // fills dst2 from the same value template.
                        case "findLineMatch2": {

                            value = dataSource.getAttribute(cmd, cmdPath, "regex");

                            op = dataSource.getAttributeValue(cmd, cmdPath, "mode", true);

                            int labelIndex = findLineByRegex(elements, value, op, lockedIndexes);

                            if (labelIndex != -1) {
                                // Content found

                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Matching regex='" + value + "'");

                                String label = elements.get(labelIndex).label;

                                Pattern pattern2 = Pattern.compile(value);
                                Matcher matcher2 = pattern2.matcher(label);
                                String valuePattern = null;

                                if (matcher2.find()) {
                                    if (doOverwrite || variables.get(dst1) == null) {
                                        valuePattern = dataSource.getAttribute(cmd, cmdPath, "value");

                                        String expanded = expandGroups(matcher2, valuePattern, type);

                                        setVariable(src1, label);
                                        setAlias(src1, label);
                                        setIndex(src1, labelIndex);
                                        setVariable(dst1, expanded);
                                        setAlias(dst1, matcher2.group(0));
                                        setIndex(dst1, labelIndex);
                                    } else {
                                        Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dst1 + "'");
                                    }
                                }

                                // find continues after the previous match, so this is the next
                                // occurrence in the label; with a single occurrence dst2 is left
                                // alone.
                                if (matcher2.find()) {
                                    String dstStr = dataSource.getAttribute(cmd, cmdPath, "dst2");

                                    if (!doOverwrite && variables.get(dstStr) != null) {
                                        Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dstStr + "'");
                                    } else {
                                        if (valuePattern == null)
                                            valuePattern = dataSource.getAttribute(cmd, cmdPath, "value");

                                        setVariable(dstStr, expandGroups(matcher2, valuePattern, type));
                                        setAlias(dstStr, matcher2.group(0));
                                        setIndex(dstStr, labelIndex);
                                    }
                                }
                            } else {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": No match found for var '" + dst1 + "' with regex='" + value + "'");
                            }

                            break;
                        }
                        // As findLineMatch2, with a third occurrence filling dst3.
                        case "findLineMatch3": {

                            value = dataSource.getAttribute(cmd, cmdPath, "regex");

                            op = dataSource.getAttributeValue(cmd, cmdPath, "mode", true);

                            int labelIndex = findLineByRegex(elements, value, op, lockedIndexes);

                            if (labelIndex != -1) {
                                // Content found

                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Matching regex='" + value + "'");

                                String label = elements.get(labelIndex).label;

                                Pattern pattern2 = Pattern.compile(value);
                                Matcher matcher2 = pattern2.matcher(label);
                                String valuePattern = null;

                                if (matcher2.find()) {
                                    if (doOverwrite || variables.get(dst1) == null) {
                                        valuePattern = dataSource.getAttribute(cmd, cmdPath, "value");

                                        String expanded = expandGroups(matcher2, valuePattern, type);

                                        setVariable(src1, label);
                                        setAlias(src1, label);
                                        setIndex(src1, labelIndex);
                                        setVariable(dst1, expanded);
                                        setAlias(dst1, matcher2.group(0));
                                        setIndex(dst1, labelIndex);
                                    } else {
                                        Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dst1 + "'");
                                    }
                                }

                                if (matcher2.find()) {
                                    String dstStr = dataSource.getAttribute(cmd, cmdPath, "dst2");

                                    if (!doOverwrite && variables.get(dstStr) != null) {
                                        Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dstStr + "'");
                                    } else {
                                        if (valuePattern == null)
                                            valuePattern = dataSource.getAttribute(cmd, cmdPath, "value");

                                        setVariable(dstStr, expandGroups(matcher2, valuePattern, type));
                                        setAlias(dstStr, matcher2.group(0));
                                        setIndex(dstStr, labelIndex);
                                    }
                                }

                                if (matcher2.find()) {
                                    String dstStr = dataSource.getAttribute(cmd, cmdPath, "dst3");

                                    if (!doOverwrite && variables.get(dstStr) != null) {
                                        Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dstStr + "'");
                                    } else {
                                        if (valuePattern == null)
                                            valuePattern = dataSource.getAttribute(cmd, cmdPath, "value");

                                        setVariable(dstStr, expandGroups(matcher2, valuePattern, type));
                                        setAlias(dstStr, matcher2.group(0));
                                        setIndex(dstStr, labelIndex);
                                    }
                                }
                            } else {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": No match found for var '" + dst1 + "' with regex='" + value + "'");
                            }

                            break;
                        }
                        // One regex match feeds several destinations: dst1 with value1, dst2 with
                        // value2 and so on, each template expanded from the same groups; the loop
                        // stops at the first dstN that is missing.
                        case "findLineMatchMultiple": {

                            value = dataSource.getAttribute(cmd, cmdPath, "regex");

                            op = dataSource.getAttributeValue(cmd, cmdPath, "mode", true);

                            int labelIndex = findLineByRegex(elements, value, op, lockedIndexes);

                            if (labelIndex != -1) {

                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Matching regex='" + value + "'");

                                String label = elements.get(labelIndex).label;

                                Pattern pattern2 = Pattern.compile(value);
                                Matcher matcher2 = pattern2.matcher(label);

                                if (matcher2.find()) {
                                    setVariable(src1, label);
                                    setAlias(src1, label);
                                    setIndex(src1, labelIndex);

                                    int m = 1;

                                    while (true) {
                                        String dstStr = dataSource.getAttributeValue(cmd, cmdPath, "dst" + m, true);

                                        // Loop through all destinations until one is not found
                                        if (dstStr == null)
                                            break;

                                        if (!doOverwrite && variables.get(dstStr) != null) {
                                            Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dstStr + "'");
                                        }
                                        else {
                                            // valueN is only read when a matching dstN exists.
                                            setVariable(dstStr, expandGroups(matcher2, dataSource.getAttribute(cmd, cmdPath, "value" + m), type));
                                            setAlias(dstStr, matcher2.group(0));
                                            setIndex(dstStr, labelIndex);
                                        }

                                        m++;
                                    }
                                }
                            } else {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": No match found with regex='" + value + "'");
                            }

                            break;
                        }
                        // Applies the regex to a variable's value instead of to element lines, so
                        // the result gets no index.
                        case "matchIfValid": {

                            value = getValue(src1);

                            if (value == null) {
                                break;
                            }

                            String regex = dataSource.getAttribute(cmd, cmdPath, "regex");

                            Pattern pattern2 = Pattern.compile(regex);
                            Matcher matcher2 = pattern2.matcher(value);
                            if (matcher2.find()) {

                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Matching regex='" + regex + "'");

                                if (!doOverwrite && variables.get(dst1) != null) {

                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dst1 + "'");
                                }
                                else {
                                    setVariable(dst1, expandGroups(matcher2, dataSource.getAttribute(cmd, cmdPath, "value"), type));
                                    setAlias(dst1, matcher2.group(0));
                                }
                            } else {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": No match found for var '" + dst1 + "' with regex='" + regex + "'");
                            }

                            break;
                        }
                        // Both commands share this code: the first match fills dst, the second
                        // dst2 and, for matchIfValid3 only, the third dst3, all from one value
                        // template.
                        case "matchIfValid2":
                        case "matchIfValid3": {

                            value = getValue(src1);

                            if (value == null) {
                                break;
                            }

                            String regex = dataSource.getAttribute(cmd, cmdPath, "regex");

                            Pattern pattern2 = Pattern.compile(regex);
                            Matcher matcher2 = pattern2.matcher(value);
                            boolean found = false;
                            String valuePattern = null;

                            if (matcher2.find()) {

                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Matching regex='" + regex + "'");

                                if (doOverwrite || variables.get(dst1) == null) {
                                    valuePattern = dataSource.getAttribute(cmd, cmdPath, "value");

                                    setVariable(dst1, expandGroups(matcher2, valuePattern, type));
                                    setAlias(dst1, matcher2.group(0));
                                }
                                else {
                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dst1 + "'");
                                }

                                found = true;
                            }

                            if (matcher2.find()) {
                                String dstStr = dataSource.getAttribute(cmd, cmdPath, "dst2");

                                if (!doOverwrite && variables.get(dstStr) != null) {
                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dstStr + "'");
                                } else {
                                    if (valuePattern == null)
                                        valuePattern = dataSource.getAttribute(cmd, cmdPath, "value");

                                    setVariable(dstStr, expandGroups(matcher2, valuePattern, type));
                                    setAlias(dstStr, matcher2.group(0));
                                }

                                found = true;
                            }

                            if (commandName.equals("matchIfValid3") && matcher2.find()) {
                                String dstStr = dataSource.getAttribute(cmd, cmdPath, "dst3");

                                if (!doOverwrite && variables.get(dstStr) != null) {
                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dstStr + "'");
                                } else {
                                    if (valuePattern == null)
                                        valuePattern = dataSource.getAttribute(cmd, cmdPath, "value");

                                    setVariable(dstStr, expandGroups(matcher2, valuePattern, type));
                                    setAlias(dstStr, matcher2.group(0));
                                }

                                found = true;
                            }

                            if (!found) {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": No match found for var '" + dst1 + "' with regex='" + regex + "'");
                            }

                            break;
                        }
                        // Variable counterpart of findLineMatchMultiple: each dstN gets valueN
                        // expanded from a single match.
                        case "matchIfValidMultiple": {

                            value = getValue(src1);

                            if (value == null) {
                                break;
                            }

                            String regex = dataSource.getAttribute(cmd, cmdPath, "regex");

                            Pattern pattern2 = Pattern.compile(regex);
                            Matcher matcher2 = pattern2.matcher(value);
                            if (matcher2.find()) {

                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Matching regex='" + regex + "'");

                                int m = 1;

                                while (true) {
                                    String dstStr = dataSource.getAttributeValue(cmd, cmdPath, "dst" + m, true);

                                    // Loop through all destinations until one is not found
                                    if (dstStr == null)
                                        break;

                                    if (!doOverwrite && variables.get(dstStr) != null) {

                                        Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dstStr + "'");
                                    }
                                    else {
                                        setVariable(dstStr, expandGroups(matcher2, dataSource.getAttribute(cmd, cmdPath, "value" + m), type));
                                        setAlias(dstStr, matcher2.group(0));
                                    }

                                    m++;
                                }
                            } else {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": No match found for var '" + src1 + "' with regex='" + regex + "'");
                            }

                            break;
                        }
                        // Splits a value on the literal by string and stores the first three
                        // trimmed parts in dst1, dst2, dst3, which are attributes of those names,
                        // not dst. String.split drops trailing empty parts, so 'a/b/' gives two
                        // parts and fails here; a fourth part is ignored.
                        case "splitIfValid3": {

                            value = getValue(src1);

                            if (value == null) {

                                break;
                            }

                            op = dataSource.getAttribute(cmd, cmdPath, "by");

                            String[] splitTerms = value.split(Pattern.quote(op));

                            if (splitTerms.length >= 3) {

                                String dstStr1 = dataSource.getAttribute(cmd, cmdPath, "dst1");
                                String dstStr2 = dataSource.getAttribute(cmd, cmdPath, "dst2");
                                String dstStr3 = dataSource.getAttribute(cmd, cmdPath, "dst3");

                                // With overwrite off, one destination that is already set blocks
                                // all three.
                                if (!doOverwrite && (variables.get(dstStr1) != null || variables.get(dstStr2) != null || variables.get(dstStr3) != null)) {

                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting vars '" + dstStr1 + "', '" + dstStr2 + "' and '" + dstStr3 + "'");
                                }
                                else {
                                    String firstWord = splitTerms[0].trim();
                                    String secondWord = splitTerms[1].trim();
                                    String thirdWord = splitTerms[2].trim();

                                    setVariable(dstStr1, firstWord);
                                    setVariable(dstStr2, secondWord);
                                    setVariable(dstStr3, thirdWord);
                                    setAlias(dstStr1, value);
                                    setAlias(dstStr2, value);
                                    setAlias(dstStr3, value);
                                }
                            } else {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Split string '" + src1 + "' by '" + op + "' has fewer than 3 parts");
                            }

                            break;
                        }
                        // Two-part version of splitIfValid3; extra parts are ignored.
                        case "splitIfValid2": {

                            value = getValue(src1);

                            if (value == null) {

                                break;
                            }

                            op = dataSource.getAttribute(cmd, cmdPath, "by");

                            String[] splitTerms = value.split(Pattern.quote(op));

                            if (splitTerms.length >= 2) {

                                String dstStr1 = dataSource.getAttribute(cmd, cmdPath, "dst1");
                                String dstStr2 = dataSource.getAttribute(cmd, cmdPath, "dst2");

                                if (!doOverwrite && (variables.get(dstStr1) != null || variables.get(dstStr2) != null)) {

                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting vars '" + dstStr1 + "' and '" + dstStr2 + "'");
                                }
                                else {
                                    String firstWord = splitTerms[0].trim();
                                    String secondWord = splitTerms[1].trim();

                                    setVariable(dstStr1, firstWord);
                                    setVariable(dstStr2, secondWord);
                                    setAlias(dstStr1, value);
                                    setAlias(dstStr2, value);
                                }
                            } else {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Split string '" + src1 + "' by '" + op + "' has fewer than 2 parts");
                            }

                            break;
                        }
                        // Appends prefix + value + suffix to dst's current value, empty when
                        // unset. Example: dst 'ABC', prefix ' ', value 'DEF' gives 'ABC DEF'. A
                        // prefix or suffix written as backslash followed by n becomes the platform
                        // line separator.
                        case "concatenateIfValid": {

                            if (!doOverwrite && variables.get(dst1) != null) {

                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dst1 + "'");
                            }
                            else {

                                value = getValue(src1);

                                if (value == null) {

                                    break;
                                }

                                String oldValue = valueOrDefault(dst1, "");

                                String prefix = dataSource.getAttributeValue(cmd, cmdPath, "prefix", true);
                                if (prefix == null)
                                    prefix = "";

                                String sufix = dataSource.getAttributeValue(cmd, cmdPath, "suffix", true);
                                if (sufix == null)
                                    sufix = "";

                                if (prefix.equals("\\n"))
                                    prefix = System.getProperty("line.separator");

                                if (sufix.equals("\\n"))
                                    sufix = System.getProperty("line.separator");

                                String result1 = oldValue + prefix + value + sufix;

                                if (!oldValue.equals(result1)) {
                                    setVariable(dst1, result1);
                                    setAlias(dst1, result1);
                                    // The joined text no longer matches one element, so dst's
                                    // index is removed.
                                    setIndex(dst1, -1);
                                } else {
                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": No change");
                                }
                            }

                            break;
                        }
                        // Searches from src's element toward one page edge: the region starts at
                        // that side of the element, keeps the element's width for vertical
                        // directions or its height for horizontal ones, and runs to the edge.
                        case "findLineFrom": {

                            if (!doOverwrite && variables.get(dst1) != null) {

                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dst1 + "'");
                                break;
                            }

                            Integer index = getIndex(src1);

                            if (index != null) {

                                // The index came from a position in elements, which has not
                                // changed since, so this lookup stays in range.
                                TextBox srcElem = elements.get(index);

                                float srcLeft = srcElem.left;
                                float srcTop = srcElem.top;
                                float srcRight = srcElem.right;
                                float srcBottom = srcElem.bottom;

                                float destLeft, destTop, destWidth, destHeight;

                                op = dataSource.getAttribute(cmd, cmdPath, "direction");

                                // A missing or unknown direction ends the whole run with
                                // AssertionError.
                                if(op == null) {
                                    Log.e("<SelphID>", commandNumber + " " + commandName + ": You must provide a direction");
                                    throw new AssertionError("You must provide a direction");
                                }

                                // Example for BOTTOM: a source from left 0.1, top 0.2 to right
                                // 0.4, bottom 0.25 gives the region x 0.1, y 0.25, w 0.3, h 0.75.
                                switch (op) {
                                    case "BOTTOM": {
                                        destLeft = srcLeft;
                                        destTop = srcBottom;
                                        destWidth = srcRight - srcLeft;
                                        destHeight = 1 - srcBottom;
                                    }
                                    break;
                                    case "RIGHT": {
                                        destLeft = srcRight;
                                        destTop = srcTop;
                                        destWidth = 1 - srcRight;
                                        destHeight = srcBottom - srcTop;
                                    }
                                    break;
                                    case "TOP": {
                                        destLeft = srcLeft;
                                        destTop = 0;
                                        destWidth = srcRight - srcLeft;
                                        destHeight = srcTop;
                                    }
                                    break;
                                    case "LEFT": {
                                        destLeft = 0;
                                        destTop = srcTop;
                                        destWidth = srcLeft;
                                        destHeight = srcBottom - srcTop;
                                    }
                                    break;
                                    default: {
                                        Log.e("<SelphID>", commandNumber + " " + commandName + ": Invalid direction '" + op + "'");
                                        throw new AssertionError("Invalid direction '" + op + "'");
                                    }
                                }

                                // Picks the nearest unlocked element touching the region along the
                                // chosen axis.
                                int labelIndex = findNeighbourLine(index, op, elements, destLeft, destTop, destWidth, destHeight, lockedIndexes);

                                if (labelIndex != -1) {

                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Line found " + op + " from '" + srcElem.label + "' (ind: " + index + ")");

                                    field_path = elements.get(labelIndex).label;

                                    setVariable(dst1, field_path);
                                    setAlias(dst1, field_path);
                                    setIndex(dst1, labelIndex);
                                } else {
                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Line not found in region {" + String.format("x=%.3f y=%.3f w=%.3f h=%.3f", destLeft, destTop, destWidth, destHeight) + "}");
                                }
                            }

                            break;
                        }
                        // First unlocked element in reading order lying wholly inside the fixed
                        // region x, y, w, h; the page offset is not applied.
                        case "findLineInside": {

                            if (!doOverwrite && variables.get(dst1) != null) {

                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dst1 + "'");
                            }
                            else {
                                float elemLeft = Float.parseFloat(dataSource.getAttribute(cmd, cmdPath, "x"));
                                float elemTop = Float.parseFloat(dataSource.getAttribute(cmd, cmdPath, "y"));
                                float elemWidth = Float.parseFloat(dataSource.getAttribute(cmd, cmdPath, "w"));
                                float elemHeight = Float.parseFloat(dataSource.getAttribute(cmd, cmdPath, "h"));

                                int labelIndex = findFirstInRegion(elements, elemLeft, elemTop, elemWidth, elemHeight,
                                        true, lockedIndexes);

                                if (labelIndex != -1) {

                                    field_path = elements.get(labelIndex).label;

                                    setVariable(dst1, field_path);
                                    setAlias(dst1, field_path);
                                    setIndex(dst1, labelIndex);
                                } else {
                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Line not found in region {" + String.format("x=%.3f y=%.3f w=%.3f h=%.3f", elemLeft, elemTop, elemWidth, elemHeight) + "}");
                                }
                            }

                            break;
                        }
                        // Prefers an element wholly inside the region and falls back to the first
                        // one that merely touches or overlaps it.
                        case "findLineIntersecting": {

                            if (!doOverwrite && variables.get(dst1) != null) {

                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dst1 + "'");
                            }
                            else {
                                float elemLeft = Float.parseFloat(dataSource.getAttribute(cmd, cmdPath, "x"));
                                float elemTop = Float.parseFloat(dataSource.getAttribute(cmd, cmdPath, "y"));
                                float elemWidth = Float.parseFloat(dataSource.getAttribute(cmd, cmdPath, "w"));
                                float elemHeight = Float.parseFloat(dataSource.getAttribute(cmd, cmdPath, "h"));

                                int labelIndex = findFirstInRegion(elements, elemLeft, elemTop, elemWidth, elemHeight,
                                        true, lockedIndexes);

                                if (labelIndex == -1) labelIndex = findFirstInRegion(elements, elemLeft, elemTop, elemWidth, elemHeight,
                                        false, lockedIndexes);

                                if (labelIndex != -1) {

                                    field_path = elements.get(labelIndex).label;

                                    setVariable(dst1, field_path);
                                    setAlias(dst1, field_path);
                                    setIndex(dst1, labelIndex);
                                } else {
                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Line not found intersecting region {" + String.format("x=%.3f y=%.3f w=%.3f h=%.3f", elemLeft, elemTop, elemWidth, elemHeight) + "}");
                                }
                            }

                            break;
                        }
                        // Region search shifted by the offset from calculateOffset. In elements
                        // mode it joins every intersecting word from allElements into one text
                        // with no index; in lines mode it picks one line the way
                        // findLineIntersecting does. Locked elements are not skipped in either
                        // mode.
                        case "findElementsIntersecting": {

                            if (!doOverwrite && variables.get(dst1) != null) {

                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dst1 + "'");
                            }
                            else {

                                float elemLeft2 = Float.parseFloat(dataSource.getAttribute(cmd, cmdPath, "x"));
                                float elemTop2 = Float.parseFloat(dataSource.getAttribute(cmd, cmdPath, "y"));
                                float elemWidth2 = Float.parseFloat(dataSource.getAttribute(cmd, cmdPath, "w"));
                                float elemHeight2 = Float.parseFloat(dataSource.getAttribute(cmd, cmdPath, "h"));

                                // Apply calculated page offset
                                elemLeft2 += offsetX;
                                elemTop2 += offsetY;

                                if (sep_mode.equals("elements")) {
                                    // Search in all horizontal elements

                                    ArrayList<Integer> foundElems = findElementsInRegion(allElements, elemLeft2, elemTop2, elemWidth2, elemHeight2, false, null);

                                    if (foundElems != null) {

                                        field_path = joinElements(allElements, foundElems, false);

                                        setVariable(dst1, field_path);
                                        setAlias(dst1, field_path);
                                    } else {
                                        Log.d("<SelphID>", commandNumber + " " + commandName + ": Elements not found intersecting region {" + String.format("x=%.3f y=%.3f w=%.3f h=%.3f", elemLeft2, elemTop2, elemWidth2, elemHeight2) + "}");
                                    }

                                    // Ends this case, so the lines branch below does not run.
                                    break;
                                }

                                // Any other split_by value already ended the run while elements
                                // were built, so only 'lines' reaches here.
                                assert sep_mode.equals("lines");

                                int labelIndex = findFirstInRegion(elements, elemLeft2, elemTop2, elemWidth2, elemHeight2, true, null);

                                if (labelIndex == -1) labelIndex = findFirstInRegion(elements, elemLeft2, elemTop2, elemWidth2, elemHeight2, false, null);

                                if (labelIndex != -1) {

                                    field_path = elements.get(labelIndex).label;

                                    setVariable(dst1, field_path);
                                    setAlias(dst1, field_path);
                                    setIndex(dst1, labelIndex);
                                } else {
                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Line not found intersecting region {" + String.format("x=%.3f y=%.3f w=%.3f h=%.3f", elemLeft2, elemTop2, elemWidth2, elemHeight2) + "}");
                                }
                            }

                            break;
                        }
                        // Writes a variable to the exact field key given, without the <country>/ML
                        // prefix, and with no box, mask or field-level overwrite test as
                        // assignField has.
                        case "assignResult": {

                            field_path = dataSource.getAttribute(cmd, cmdPath, "field");

                            if (field_path == null) {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": /field not found");
                                break;
                            }

                            value = getValue(src1);

                            if (value != null) {
                                try {
                                    lock.acquire();
                                } catch (InterruptedException e) {
                                }

                                // Add to result
                                fields.put(field_path, value);

                                lock.release();

                                Log.d("<SelphID>", commandNumber + " " + commandName + ": /" + field_path + " = " + value);
                            }

                            break;
                        }
                        // Only marks a jump target; findLabel matches its src attribute.
                        case "label":

                            Log.d("<SelphID>", commandNumber + " " + commandName + ": " + src1);

                            break;
                        // Unconditional forward jump; an unknown label continues with the next
                        // command.
                        case "jump": {

                            int labelIndex = findLabel(dst1, path, next);

                            if(labelIndex != next) {
                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Jumping to label '" + dst1 + "'");
                            }

                            next = labelIndex;

                            break;
                        }
                        // Jumps forward when src has no value.
                        case "jumpIfNotValid": {

                            if (variables.get(src1) == null) {

                                int labelIndex = findLabel(dst1, path, next);

                                if(labelIndex != next) {
                                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Jumping to label '" + dst1 + "'");
                                }

                                next = labelIndex;
                            }

                            break;
                        }
                        // Applies comma-separated operations in order, each to the previous
                        // result. Example: 'T,N' on ' O12 ' trims to 'O12' and then maps the
                        // letter to a digit, giving '012'. dst gets the result while the alias
                        // keeps the original text for the box lookup.
                        case "modifyIfValid": {

                            if (!doOverwrite && variables.get(dst1) != null) {

                                Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dst1 + "'");
                                break;
                            }

                            value = getValue(src1);

                            if (value == null) {
                                break;
                            }

                            op = dataSource.getAttribute(cmd, cmdPath, "op");

                            String[] ops = op.split(Pattern.quote(","));

                            String resultTemp = value;

                            for(String operation : ops) {

                                String modified;
                                boolean performed = true;

                                switch(operation) {

                                    case "C": // Word casing
                                        modified = correctWords(resultTemp);
                                        break;
                                    case "D": // Date
                                        // Find a date and normalize it to DD/MM/YYYY
                                        modified = normalizeDate(resultTemp, type);
                                        break;
                                    case "L": // Digits to lowercase letter lookalikes
                                        modified = toLowerMapped(digitsToLetters(resultTemp, false));
                                        break;
                                    case "N": // Letters to digit lookalikes
                                        modified = toDigitLookalikes(resultTemp);
                                        break;
                                    case "T": // Trim
                                        modified = resultTemp.trim();
                                        break;
                                    case "U": // Digits to uppercase letter lookalikes
                                        modified = toUpperMapped(digitsToLetters(resultTemp, true));
                                        break;
                                    case "RD": // Remove doubled last letter
                                        modified = removeDoubledLetter(resultTemp);
                                        break;
                                    // Unknown codes are logged and leave the text unchanged, so
                                    // the following operations still run.
                                    default:
                                        Log.d("<SelphID>", commandNumber + " " + commandName + ": Operation '" + operation + "' not recognized");
                                        performed = false;
                                        modified = resultTemp;
                                        break;
                                }

                                if (performed) {
                                    if (resultTemp.equals(modified)) {
                                        Log.d("<SelphID>", commandNumber + " " + commandName + ": Operation '" + operation + "' performed");
                                    }
                                    else {
                                        Log.d("<SelphID>", commandNumber + " " + commandName + ": Operation '" + operation + "' performed ('" + resultTemp + "' -> '" + modified + "')");
                                    }
                                }

                                resultTemp = modified;
                            }

                            setVariable(dst1, resultTemp);
                            setAlias(dst1, value);

                            break;
                        }
                        default:
                            throw new AssertionError("Command '" + commandName + "' not defined");
                    }
                }
                else {
                    // Reached when overwrite is off and dst already has a value.
                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Not overwriting var '" + dst1 + "'");
                }

                // Continues with the next command or with the jump target.
                i = next;
            }
        }
    }

    /**
     * The last alias wins; assignField reads it only when the value itself is not an allItems key.
     */
    private void setAlias(String var, String value) { varAliases.put(var, value); }

    /**
     * Records an index and always locks it.
     */
    private void setIndex(String var, Integer value) {
        setIndexLocked(var, value, true);
    }

    /**
     * null is ignored; -1 removes the variable's index but leaves any earlier lock in place; other
     * values are stored and locked when lock is true. Nothing here releases a lock.
     */
    private void setIndexLocked(String var, Integer value, boolean lock) {
        if(value == null)
            return;

        if(value == -1) {
            variableIndexes.remove(var);
            return;
        }

        variableIndexes.put(var, value);

        if(lock)
            lockedIndexes.add(value);

        Log.d("<SelphID>", commandNumber + " " + commandName + ": " + var + " (index:" + value + (lock ? " locked" : "") + ")");
    }

    /**
     * Overwrites without checks; the overwrite rules are applied by the callers.
     */
    private void setVariable(String var, String value) {

        variables.put(var, value);

        Log.d("<SelphID>", commandNumber + " " + commandName + ": " + var + " = " + value);
    }

    /**
     * Logs a miss.
     */
    private String getValue(String varName) {
        return lookupValue(varName, true);
    }

    /**
     * Logs when the variable has no index; '$_' constants always give null.
     */
    private Integer getIndex(String varName) {
        return lookupIndex(varName, false);
    }

    /**
     * Silent lookup for places where a missing variable is normal, as for the first concatenation
     * into dst.
     */
    private String valueOrDefault(String varName, String defaultValue) {
        String value = lookupValue(varName, false);

        if (value != null) {
            return value;
        }

        return defaultValue;
    }

    /**
     * Evaluates one op against value1. A 'not_' prefix inverts the result, and a null value1 is
     * false for every op before inversion. For 'distance' the threshold comes from attribute
     * 'param' + paramNum + '_2': below 1 it is a normalized distance, otherwise an absolute cost.
     * Example without table entries: 'ABCDEF' vs 'ABCDEX' costs 1, normalized 1/6 ≈ 0.17, so
     * thresholds 1 and 0.2 both accept it.
     */
    private boolean checkCondition(String cmd, String cmdPath, String value1, String op, String param, String paramNum) {

        boolean invertCondition = false;

        if(op.startsWith("not_")) {
            invertCondition = true;
            // replace removes every occurrence of 'not_', not just the leading one.
            op = op.replace("not_", "");
        }

        boolean result = false;

        switch(op) {
            case "starts_with":
                if(value1 != null)
                    result = value1.startsWith(param);
                break;
            case "contains":

                if(value1 != null)
                    result = value1.contains(param);

                break;
            case "ends_with":

                if(value1 != null)
                    result = value1.endsWith(param);

                break;
            case "equals":

                if(value1 != null)
                    result = value1.equals(param);

                break;
            case "equal_length":
                // Compares lengths only, not content.
                if(value1 != null)
                    result = value1.length() == param.length();

                break;
            case "exists":

                if(value1 != null)
                    result = true;
                else
                    result = false;

                break;
            case "distance":

                if(value1 != null) {

                    String thresholdStr = dataSource.getAttribute(cmd, cmdPath, "param" + paramNum + "_2");
                    float threshold = Float.parseFloat(thresholdStr);

                    float distance;

                    if(threshold < 1)
                        distance = normalizedDistance(value1, param, threshold);
                    else
                        distance = fuzzyDistance(value1, param, threshold);

                    result = distance <= threshold;
                }
                else
                    result = false;

                break;
            default:
                throw new AssertionError("assignIfContent op '" + op + "' not found");
        }

        if(invertCondition)
            result = !result;

        return result;
    }

    /**
     * '$_' names are literal constants and have no element behind them.
     */
    private Integer lookupIndex(String name, boolean silent) {
        Integer indexObj;

        if(name.startsWith("$_")) {
            Log.d("<SelphID>", commandNumber + " " + commandName + ": Attempting to get index from constant '" + name + "'");
            return null;
        }

        indexObj = variableIndexes.get(name);

        if(indexObj != null)
            return indexObj;
        else {
            if(!silent)
                Log.d("<SelphID>", commandNumber + " " + commandName + ": Var '" + name + "' not indexed");
        }

        return null;
    }

    /**
     * Resolves a name in three steps: a '$_' prefix makes the rest a literal ('$_ABC' gives
     * 'ABC'); then the variable's stored string; then the label of the element at its index when
     * that index lies within elements. Null when none applies.
     */
    private String lookupValue(String name, boolean warnNotFound) {

        if(name.startsWith("$_"))
            return name.substring(2);

        String value = variables.get(name);

        if(value != null) {
            return value;
        }
        else {
            Integer index = variableIndexes.get(name);

            if (index != null && index >= 0 && index < elements.size()) {
                value = elements.get(index).label;

                return value;
            } else {
                if(warnNotFound)
                    Log.d("<SelphID>", commandNumber + " " + commandName + ": Value from variable '" + name + "' not found");
                return null;
            }
        }
    }

    /**
     * Removes every key whose first '/' segment equals prefix, which covers all <country>/ML/...
     * fields. Keys are collected first and removed afterwards, since removing while iterating
     * keySet would throw ConcurrentModificationException.
     */
    private void clearPrefix(String prefix, HashMap<String, String> aux) {

        try {
            lock.acquire();
        } catch (InterruptedException e) {}

        ArrayList<String> keysToDrop = new ArrayList<>(aux.size());

        for(String key : aux.keySet()) {

            // Match with prefix
            if(key.split("/")[0].equals(prefix)) {
                keysToDrop.add(key);
            }
        }

        for(String key : keysToDrop) {
            aux.remove(key);
        }

        lock.release();
    }

    /**
     * Fills a value template from regex groups. For each group g it looks for one token form,
     * wrapped in literal parentheses, in this order: ([N]$g), ([U]$g), ($g), ([C]$g), ([M]$g),
     * ([L]$g), ([YP]$g), ([YF]$g); only the first form present is replaced for that group.
     * Example: '([N]$1)/($2)' with groups 'O5' and '07' gives '05/07'. A group that did not take
     * part becomes empty.
     */
    private String expandGroups(Matcher matcher, String valuePattern, String type) {

        String result = valuePattern;
        int curYear = Calendar.getInstance().get(Calendar.YEAR);

        for(int g = 1; g <= matcher.groupCount(); g++) {

            String valRegex = matcher.group(g) != null ? matcher.group(g) : "";

            // The closing parenthesis keeps '($1)' from matching inside '($12)'.
            String digitsPat = "([N]$" + g + ")";
            String wordsPat = "([L]$" + g + ")";
            String upperPat = "([U]$" + g + ")";
            String numberPat = "($" + g + ")";
            String correctedPat = "([C]$" + g + ")";
            String monthPat = "([M]$" + g + ")";
            String yearPat = "([YP]$" + g + ")";
            String yearForcePat = "([YF]$" + g + ")";

            if(result.contains(digitsPat)) {
                // Letter to digit lookalikes
                valRegex = toDigitLookalikes(valRegex);

                result = result.replace(digitsPat, valRegex);
            }
            else if(result.contains(upperPat)) {
                // Digit to letter lookalikes uppercase

                valRegex = digitsToLetters(valRegex, true);

                valRegex = toUpperMapped(valRegex);

                result = result.replace(upperPat, valRegex);
            }
            else if(result.contains(numberPat)) {
                result = result.replace(numberPat, valRegex);
            }
            else if(result.contains(correctedPat)) {
                valRegex = correctWords(valRegex);

                result = result.replace(correctedPat, valRegex);
            }
            else if(result.contains(monthPat)) {
                valRegex = normalizeMonth(valRegex, type);

                result = result.replace(monthPat, valRegex);
            }
            else if(result.contains(wordsPat)) {
                // Digit to letter lookalikes lowercase

                valRegex = digitsToLetters(valRegex, false);

                valRegex = toLowerMapped(valRegex);

                result = result.replace(wordsPat, valRegex);
            }
            else if(result.contains(yearPat)) {
                // Expand YY to 20YY or 19YY (years up to the current one)

                // Letter to digit lookalikes
                valRegex = toDigitLookalikes(valRegex);

                // Two-digit years are expanded with the current year as ceiling, so they never
                // land in the future.
                valRegex = expandYear(valRegex, curYear);

                result = result.replace(yearPat, valRegex);
            }
            else if(result.contains(yearForcePat)) {
                // Expand YY to 20YY or 19YY (years up to 50 after the current one)

                // Letter to digit lookalikes
                valRegex = toDigitLookalikes(valRegex);

                // The ceiling is 50 years ahead, so two-digit years up to that far in the future
                // stay in the 2000s.
                valRegex = expandYear(valRegex, curYear + 50);

                result = result.replace(yearForcePat, valRegex);
            }
        }

        return result;
    }

    /**
     * Only exactly two digits are expanded: 2000 + YY, or 1900 + YY when 2000 + YY exceeds
     * currentYear. Example with a ceiling of 2040: '45' gives 2045, above it, so '1945'; '12'
     * gives '2012'. Any other input comes back unchanged.
     */
    private String expandYear(String partialYear, int currentYear) {

        if(partialYear.matches("[0-9]{2}")) {

            // This pattern expands YY to 20YY or 19YY
            int curYearPrime = Integer.parseInt(partialYear) + 2000;
            int possibleYear = curYearPrime;

            if(curYearPrime > currentYear) {
                // Overflow
                possibleYear -= 100;
            }

            if(possibleYear == curYearPrime) {
                // prefix 20
                partialYear = "20" + partialYear;
            }
            else {
                // prefix 19
                partialYear = "19" + partialYear;
            }
        }

        return partialYear;
    }

    /**
     * Scans commands from currentIndex on for a label whose src equals name and returns its
     * number. When the script ends first it returns currentIndex, which callers read as no jump;
     * labels before currentIndex are never found.
     */
    private int findLabel(String name, String scriptPath, int currentIndex) {
        // Loop through all commands until we find the label
        for(int i = currentIndex ; ; i++) {

            String cmdId = "" + i;

            String cmdPath2 = scriptPath + "/#" + cmdId + "/all_text";

            String cmd2 = dataSource.queryDocumentOpt(cmdPath2, true);

            if(cmd2 == null) {
                // No more commands
                Log.d("<SelphID>", commandNumber + " " + commandName + ": Label '" + name + "' not found");
                break;
            }

            String cmdName2 = dataSource.getTagName(cmd2, cmdPath2);
            if(cmdName2.equals("label")) {
                String value = dataSource.getAttribute(cmd2, cmdPath2, "src");
                if(name.equals(value)) {
                    return i;
                }
            }
        }

        // Label not found, so return old index
        return currentIndex;
    }

    /**
     * Reorders the four date fields under <type>/ML so their values ascend in the order birth,
     * issue, renewal, expiry, moving each box with its value. Values are flipped to year-first so
     * plain string comparison follows time, which holds for zero-padded parts as normalizeDate
     * produces. Null or empty slots neither move nor receive values.
     */
    private void sortDateFields(String type, HashMap<String, String> fields, HashMap<String, TextBox> bboxes) {

        String fieldPath = type + "/ML";
        
        String dob = fieldPath + "/DateOfBirth";
        String dti = fieldPath + "/DateOfIssue";
        String dtR = fieldPath + "/DateOfRenewal";
        String dtE = fieldPath + "/DateOfExpiry";

        String[] dates = {
                flipDateFields(fields.get(dob)),
                flipDateFields(fields.get(dti)),
                flipDateFields(fields.get(dtR)),
                flipDateFields(fields.get(dtE))
        };

        TextBox[] dateBboxes = {
                bboxes.get(dob),
                bboxes.get(dti),
                bboxes.get(dtR),
                bboxes.get(dtE)
        };

        String tempData;
        TextBox tempBox;
        boolean hasChanged = false;
        
        // Selection sort over the filled slots; the last slot needs no pass of its own.
        for (int i = 0; i < 3; i++) {

            // An empty slot is skipped here and never chosen as lowest, so it keeps its place.
            if (dates[i] == null || dates[i].isEmpty()) {
                continue;
            }

            // Search lowest date
            String lowest = dates[i];
            int lowestInd = i;

            for (int j = i + 1; j < 4; j++) {
                if (dates[j] == null || dates[j].isEmpty()) {
                    continue;
                }

                if (dates[j].compareTo(lowest) < 0) {
                    lowest = dates[j];
                    lowestInd = j;
                }
            }

            if (lowestInd != i) {
                tempData = dates[i];
                dates[i] = dates[lowestInd];
                dates[lowestInd] = tempData;

                tempBox = dateBboxes[i];
                dateBboxes[i] = dateBboxes[lowestInd];
                dateBboxes[lowestInd] = tempBox;

                hasChanged = true;
            }
        }

        // Only keys already present are written, so a date field that was absent is never created.
        if (hasChanged) {

            try {
                lock.acquire();
            } catch (InterruptedException e) {}

            if (fields.containsKey(dob))
                fields.put(dob, flipDateFields(dates[0]));

            if (fields.containsKey(dti))
                fields.put(dti, flipDateFields(dates[1]));

            if (fields.containsKey(dtR))
                fields.put(dtR, flipDateFields(dates[2]));

            if (fields.containsKey(dtE))
                fields.put(dtE, flipDateFields(dates[3]));

            if (fields.containsKey(dob))
                bboxes.put(dob, dateBboxes[0]);

            if (fields.containsKey(dti))
                bboxes.put(dti, dateBboxes[1]);

            if (fields.containsKey(dtR))
                bboxes.put(dtR, dateBboxes[2]);

            if (fields.containsKey(dtE))
                bboxes.put(dtE, dateBboxes[3]);

            lock.release();

            Log.d("<SelphID>", "Date values fixed");
        }
    }

    /**
     * Swaps the first and third '/'-separated parts, so '12/34/5678' becomes '5678/34/12' and
     * applying it twice restores the input; values without exactly three parts come back as they
     * are.
     */
    private String flipDateFields(String value) {

        if(value == null)
            return null;

        String[] dates = value.split("/");

        if (dates.length != 3) {
            return value;
        }

        String newValue = dates[2] + "/" + dates[1] + "/" + dates[0];

        return newValue;
    }

    /**
     * Returns the first element in list order, skipping locked ones (none when lockedIndexes is
     * null), that lies wholly inside the region or, with fullContain false, touches or overlaps
     * it; edges count as inside. -1 when there is none.
     */
    private int findFirstInRegion(ArrayList<TextBox> elements, float left, float top, float w, float h,
                                  boolean fullContain, HashSet<Integer> lockedIndexes) {

        float right = left + w;
        float bottom = top + h;

        for (int i = 0; i < elements.size(); i++) {

            if(lockedIndexes != null && lockedIndexes.contains(i))
                continue;
            
            TextBox bounds = elements.get(i);

            if(fullContain) {
                if (bounds.left >= left && bounds.top >= top && bounds.right <= right && bounds.bottom <= bottom) {
                    // Element found
                    return i;
                }
            }
            else {
                // Overlap test with inclusive edges: only boxes lying wholly to one side of the
                // region are rejected.
                if(!(bounds.left > right || bounds.top > bottom ||
                        bounds.right < left || bounds.bottom < top)) {
                    // Intersecting element found
                    return i;
                }
            }
        }

        // Element not found
        return -1;
    }

    /**
     * Uses find, so the pattern may match any part of a label; mode 'reverse' returns the last
     * matching unlocked element instead of the first.
     */
    private int findLineByRegex(ArrayList<TextBox> elements, String regex, String mode, HashSet<Integer> lockedIndexes) {

        Pattern pattern = Pattern.compile(regex);

        if (mode != null && mode.equals("reverse")) {
            for (int i = elements.size() - 1; i >= 0; i--) {
                if ((lockedIndexes == null || !lockedIndexes.contains(i)) && pattern.matcher(elements.get(i).label).find()) {
                    return i;
                }
            }
        }
        else {
            for (int i = 0; i < elements.size(); i++) {
                if ((lockedIndexes == null || !lockedIndexes.contains(i)) && pattern.matcher(elements.get(i).label).find()) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Returns the unlocked element with the smallest distance to content. The bound starts just
     * above maxDistance so a distance equal to it is accepted, then tightens to each better hit,
     * which also lets fuzzyDistance stop early; ties keep the earlier element. Example:
     * maxDistance 2 with distances 3, 2, 1 returns the index of the 1.
     */
    private int findLineByContent(ArrayList<TextBox> elements, String content, float maxDistance, HashSet<Integer> lockedIndexes) {

        float distance;
        float minDistance = 0.000001F + maxDistance;

        int result = -1;

        // Below 1 the threshold is a fraction of length (normalizedDistance), otherwise an
        // absolute cost (fuzzyDistance).
        if(maxDistance < 1) {

            // Normalized Levenshtein
            for (int i = 0; i < elements.size(); i++) {
                if (lockedIndexes != null && lockedIndexes.contains(i))
                    continue;

                distance = normalizedDistance(elements.get(i).label, content, minDistance);

                if (distance < minDistance) {
                    // Element found
                    minDistance = distance;

                    result = i;
                }
            }
        }
        else {
            for (int i = 0; i < elements.size(); i++) {
                if (lockedIndexes != null && lockedIndexes.contains(i))
                    continue;

                distance = fuzzyDistance(elements.get(i).label, content, minDistance);

                if (distance < minDistance) {
                    // Element found
                    minDistance = distance;

                    result = i;
                }
            }
        }

        return result;
    }

    /**
     * Same search over a list of candidates; null when no candidate is within maxDistance.
     */
    private String findBestMatch(String value, String[] candidates, float maxDistance) {

        float minDistance = 0.000001F + maxDistance;
        String best = null;

        if (maxDistance < 1.0) {
            for (String candidate : candidates) {
                float distance = normalizedDistance(value, candidate, minDistance);

                if (distance < minDistance) {
                    best = candidate;
                    minDistance = distance;
                }
            }
        }
        else {
            for (String candidate : candidates) {
                float distance = fuzzyDistance(value, candidate, minDistance);

                if (distance < minDistance) {
                    best = candidate;
                    minDistance = distance;
                }
            }
        }

        return best;
    }

    /**
     * Collects every matching index, not just the first, and returns null instead of an empty
     * list; callers test for null.
     */
    private ArrayList<Integer> findElementsInRegion(ArrayList<TextBox> components, float left, float top, float w, float h,
                                                    boolean fullContain, HashSet<Integer> lockedIndexes) {

        float right = left + w;
        float bottom = top + h;

        ArrayList<Integer> result = new ArrayList<Integer>();

        if(fullContain) {        
            for (int i = 0; i < components.size(); i++) {

                if(lockedIndexes != null && lockedIndexes.contains(i))
                    continue;
                
                TextBox child = components.get(i);

                if (child.left >= left && child.top >= top &&
                        child.right <= right && child.bottom <= bottom) {
                    // found a child component
                    result.add(i);
                }
            }
        }
        else {
            for (int i = 0; i < components.size(); i++) {

                if(lockedIndexes != null && lockedIndexes.contains(i))
                    continue;
                
                TextBox child = components.get(i);

                if (!(child.left > right || child.top > bottom ||
                        child.right < left || child.bottom < top)) {
                    // found a child component
                    result.add(i);
                }
            }
        }

        if (result.size() > 0) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Puts the found elements in reading order and joins their labels with the separators from
     * separatorBetween, stopping at the first pair it rejects, so text after that pair is dropped.
     * doOrder must be false.
     */
    private String joinElements(ArrayList<TextBox> elements2, ArrayList<Integer> foundElems, boolean doOrder) {

        assert (elements2.size() > 0);
        assert(!doOrder);

        ArrayList<TextBox> orderedElements = new ArrayList<>();
        float totalHeight = 0;

        for (int i = 0; i < foundElems.size(); i++) {
            TextBox elem = elements2.get(foundElems.get(i));

            orderedElements.add(elem);

            totalHeight += elem.bottom - elem.top;
        }

        // Half the mean box height is the row unit. The sort key is left plus the whole number of
        // row units in top, and since left is below 1 the row decides first. Example: mean height
        // 0.04 gives 0.02; tops 0.105 and 0.118 are both row 5 and sort by left, while top 0.13 is
        // row 6 and comes after.
        float halfAvgHeight = totalHeight / foundElems.size() / 2;

        // Sort by row (top in half-line units), then by left position
        for (int i = 0; i < foundElems.size() - 1; i++) {

            // Search elem with lowest left/top
            float curLeft = orderedElements.get(i).left + ((int) (orderedElements.get(i).top / halfAvgHeight));
            // Selection sort on that key, swapping the smallest remaining key into position i.
            int curLeftIdx = i;

            for (int j = i + 1; j < foundElems.size(); j++) {

                float checkLeft = orderedElements.get(j).left + ((int) (orderedElements.get(j).top / halfAvgHeight));

                if (checkLeft < curLeft) {
                    curLeft = checkLeft;
                    curLeftIdx = j;
                }
            }

            if (curLeftIdx != i) {
                swap(orderedElements, curLeftIdx, i);
            }
        }

        // Get joined str
        StringBuilder superLabel = new StringBuilder();

        // foundElems is non-empty here because findElementsInRegion returns null when nothing is
        // found.
        superLabel.append(orderedElements.get(0).label);

        for(int i = 1; i < orderedElements.size(); i++) {

            TextBox e1 = orderedElements.get(i - 1);
            TextBox e2 = orderedElements.get(i);

            String sep = separatorBetween(e1, e2);

            if(sep == null)
                // Wrong neighbour
                break;

            // Append to joined str
            superLabel.append(sep);
            superLabel.append(e2.label);
        }

        return superLabel.toString();
    }

    /**
     * Decides how e2 continues e1, in pixels: null when e2 starts more than 4 box heights to the
     * right or more than one height below e1's bottom; a space when e2 starts below e1's bottom (a
     * new line) or after any horizontal gap; nothing when they touch or overlap. Example with 20
     * px boxes on one line: a 90 px gap gives null, a 3 px gap a space.
     */
    private String separatorBetween(TextBox e1, TextBox e2) {

        float e1Height = (e1.bottom - e1.top) * imageHeight;
        float e2Height = (e2.bottom - e2.top) * imageHeight;
        
        float minHeight = Math.min(e1Height, e2Height);
        float maxHeight = Math.max(e1Height, e2Height);

        float maxSpaceDist = 1;
        // Zero, so any positive gap counts as a word break.
        float contiguousSpaceDist = minHeight * 0;

        float xSep = (e2.left - e1.right) * imageWidth;
        float verticalMargin = maxSpaceDist * maxHeight;

        float topDist = (e2.top - e1.bottom) * imageHeight;

        if(xSep > 4 * maxHeight) {
            return null; // skip bad neighbour
        }

        if(topDist > verticalMargin) {

            return null; // skip bad neighbour
        }

        if (topDist > contiguousSpaceDist) {

            return " ";
        }
        else {

            if(xSep > contiguousSpaceDist) {

                return " "; // separate words
            }
            else {

                return "";
            }
        }
    }

    private void swap(ArrayList<TextBox> list, int first, int second) {
        TextBox temp = list.get(first);
        list.set(first, list.get(second));
        list.set(second, temp);
    }

    /**
     * Edit distance per character. With a '#' anchor at either end the divisor is the template
     * length minus one, for the '#' itself; otherwise it is the longer string's length. Example:
     * 'ABZZ' against 'AB#' compares 'AB' with 'AB' and gives 0 / 2 = 0.
     */
    private float normalizedDistance(String value1, String value2, float stopAt) {

        float dist = fuzzyDistance(value1, value2, stopAt);

        if(value2.endsWith("#") || value2.startsWith("#"))
            return dist / (value2.length() - 1);
        else
            return dist / Math.max(value1.length(), value2.length());
    }

    /**
     * '@' or '#' on either side costs nothing and so acts as a wildcard. Otherwise the table is
     * looked up by the first string's char then the second's, so the pair 'XY' is separate from
     * 'YX'; unknown pairs cost 1.
     */
    private float substitutionCost(char char1, char char2) {
        if(char1 == char2) {
            return 0;
        }
        else if (char1 == '@' || char2 == '@' || char1 == '#' || char2 == '#') {
            return 0;
        }
        else {
            if (substitutionCosts != null) {
                String table = char1 + "" + char2;

                Float val = substitutionCosts.get(table);

                if (val != null) {
                    return val;
                }
            }
        }

        return 1;
    }

    private float fuzzyDistance(String value1, String value2, float stopAt) {

        // '@' matches any char; a leading or trailing '#' anchors the template
        // to the end or the beginning of the text
        
        boolean anchorBegin = value2.startsWith("#");

        // A leading anchor is handled as a trailing one on the reversed strings
        if(anchorBegin) {
            value1 = reverse(value1);
            value2 = reverse(value2);
        }

        // Example: text 'IDXYZ' with template 'ID#' compares 'ID' with 'ID' and gives 0; with
        // '#XYZ', both strings were reversed above, so 'ZYX' is compared with 'ZYX' and the text's
        // end is matched.
        boolean anchorEnd = value2.endsWith("#");
         
        // Remove from template's end
        if(anchorEnd) {
            value2 = value2.substring(0, value2.length() - 1);

            // Remove trailing characters
            if(value1.length() > value2.length())
                value1 = value1.substring(0, value2.length());
        }

        int maxLen = Math.max(value1.length(), value2.length());

        // Relative threshold
        if(stopAt < 1) {
            // A stopAt below 1 is a fraction of the longer length: 0.2 with 10 characters allows
            // 2.
            stopAt *= maxLen;
        }

        // The length difference is a lower bound of the edit distance; when it already exceeds
        // stopAt it is returned without building the matrix, and it still lies above the limit
        // callers compare with.
        float distance = Math.abs(value1.length() - value2.length());
        
        if(distance > stopAt)
            return distance;

        distance = editDistance(value1, value2);
        
        return distance;
    }

    /**
     * Levenshtein distance with cost 1 per insertion or deletion and substitutionCost per
     * substitution, in a flat array where cell (i, j) sits at j * size2 + i, i running over value1
     * and j over value2. The last cell filled covers both full strings and is the answer. An empty
     * string on either side returns 2147483647 instead of the other length. Example without table
     * entries: 'ABC' vs 'ABD' gives 1.
     */
    private float editDistance(String value1, String value2) {

        int size2 = value1.length() + 1;
        int width2 = value2.length() + 1;
       
        if(value1.length() == 0 || value2.length() == 0) {
            return 2147483647f;
        }
        
        int index = 0;
        float diag;
        float top;
        float left;

        float[] matrix = new float[size2 * width2];
        
        for (int i = 0; i < size2; i++) {
            matrix[i] = i; // fill first row
        }

        for (int j = 0; j < width2; j++) {
            matrix[j * size2] = j; // fill first column
        }

        for (int i = 1; i < size2; i++)
        {
            for (int j = 1; j < width2; j++)
            {
                index = j * size2 + i;
                diag = matrix[index - (size2 + 1)];
                top = matrix[index - 1];
                left = matrix[index - size2];

                float minim = Math.min(left + 1, top + 1);
                minim = Math.min(minim, diag + substitutionCost(value1.charAt(i - 1), value2.charAt(j - 1)));
                
                matrix[index] = minim;
            }
        }

        return matrix[index];
    }

    /**
     * Among unlocked elements other than the source that touch or overlap the region, returns the
     * one whose edge is closest to the source's along one axis: left edges for LEFT or RIGHT, top
     * edges for TOP or BOTTOM. The other axis carries no weight and ties keep the earlier element.
     * Example for BOTTOM from a source at top 0.20: candidates at 0.30 and 0.26 give the one at
     * 0.26.
     */
    private int findNeighbourLine(Integer index, String direction,
                                  ArrayList<TextBox> elements,
                                  float left, float top, float w, float h,
                                  HashSet<Integer> lockedIndexes) {
        float target = Float.MAX_VALUE;
        int result = -1;

        float right = left + w;
        float bottom = top + h;

        // These factors zero out the axis across the search direction.
        float xPenalty = direction.equals("LEFT") || direction.equals("RIGHT") ? 1 : 0;
        float yPenalty = direction.equals("TOP") || direction.equals("BOTTOM") ? 1 : 0;

        TextBox source = elements.get(index);

        float sourceLeft = source.left;
        float sourceTop = source.top;

        for(int i = 0; i < elements.size(); i++) {

            if(i == index || (lockedIndexes != null && lockedIndexes.contains(i)))
                continue;

            TextBox elem = elements.get(i);

            // Skip elements outside the search region
            if(elem.left > right) {
                continue;
            }

            if(elem.top > bottom) {
                continue;
            }

            if(elem.right < left) {
                continue;
            }

            if(elem.bottom < top) {
                continue;
            }

            float xDist = xPenalty * (elem.left - sourceLeft);
            float yDist = yPenalty * (elem.top - sourceTop);

            float distance = (xDist * xDist) + (yDist * yDist);

            if(distance < target) {

                target = distance;

                result = i;
            }
        }

        return result;
    }

    /**
     * Slides a window of the pattern's length along origin, keeps the first window with the lowest
     * fuzzy distance under the threshold (a threshold below 1 is multiplied by the pattern length)
     * and replaces only that window. Example: origin 'N4ME ABC', pattern 'NAME', replacement ''
     * and threshold 1 match 'N4ME' at cost 1 and give ' ABC'. An origin shorter than the pattern
     * comes back unchanged.
     */
    private String replaceBestMatch(String origin, String pattern, String newValue, float maxDistance) {
        int maxOffset = origin.length() - pattern.length();

        if(maxOffset < 0)
            return origin;

        float target = maxDistance < 1.0 ? maxDistance * pattern.length() : maxDistance;

        target += 0.000001F;

        int subOffset = -1;
        int currentOffset = 0;

        do {
            String substr = origin.substring(currentOffset, currentOffset + pattern.length());

            float distance = fuzzyDistance(substr, pattern, target);

            if(distance < target) {
                target = distance;
                subOffset = currentOffset;
            }

            currentOffset++;

        }while(currentOffset <= maxOffset);

        if(subOffset != -1) {
            // Match found
            return origin.substring(0, subOffset) +
                    newValue +
                    origin.substring(subOffset + pattern.length(), origin.length());
        }
        else {
            return origin;
        }
    }
    
    // Choose between the consonant and the vowel lookalike depending on the neighbouring chars
    private char pickLookalike(char defaultChar, char altChar, String word, int index) {
        // Chooses between a consonant and a vowel lookalike from the neighbours of position index
        // in word: two vowels give the consonant, two consonants the vowel, anything else
        // defaultChar. At the start the character two ahead stands in for the left neighbour, at
        // the end the character two back for the right one. Example: for the first char of 'iAO'
        // the neighbours are 'O' and 'A', so the consonant wins. The pair must be one consonant
        // and one vowel, otherwise AssertionError.
        char consonant, vowel;
        char left = ' ';
        char right = ' ';

        if(isConsonant(defaultChar))
            consonant = defaultChar;
        else if(isConsonant(altChar))
            consonant = altChar;
        else
            consonant = ' ';

        if(isVowel(defaultChar))
            vowel = defaultChar;
        else if(isVowel(altChar))
            vowel = altChar;
        else
            vowel = ' ';

        if(consonant == ' ' || vowel == ' ' || consonant == vowel) {
            throw new AssertionError("Bad params '" + defaultChar + "' and '" + altChar + "'");
        }

        int prev = index - 1;
        int post = index + 1;

        if (prev < 0)
            prev = index + 2;

        if (post >= word.length())
            post = prev - 1;

        if (prev >= 0 && prev < word.length())
            left = word.charAt(prev);

        if (post >= 0 && post < word.length())
            right = word.charAt(post);

        if (isVowel(left) && isVowel(right)) {
            return consonant;
        } else if (isConsonant(left) && isConsonant(right)) {
            return vowel;
        } else {
            return defaultChar;
        }
    }

    /**
     * Lowercases first, so capitals count too; 'y' is not a vowel here but isConsonant accepts it.
     */
    private boolean isVowel(char c) {
        switch (Character.toLowerCase(c)) {
            case 'a':
            case 'e':
            case 'i':
            case 'o':
            case 'u':
            case 'ä':
            case 'ö':
            case 'á':
            case 'â':
            case 'ó':
            case 'ô':
            case 'é':
            case 'ê':
            case 'ë':
            case 'í':
            case 'î':
            case 'ï':
            case 'ú':
            case 'û':
            case 'ü':
                return true;
            default:
                return false;
        }
    }

    /**
     * Includes 'y' and 'ñ'; characters that are neither, such as digits or spaces, make
     * pickLookalike keep its default.
     */
    private boolean isConsonant(char c) {
        switch (Character.toLowerCase(c)) {
            case 'b':
            case 'c':
            case 'd':
            case 'f':
            case 'g':
            case 'h':
            case 'j':
            case 'k':
            case 'l':
            case 'm':
            case 'n':
            case 'p':
            case 'q':
            case 'r':
            case 's':
            case 't':
            case 'v':
            case 'w':
            case 'x':
            case 'y':
            case 'z':
            case 'ñ':
                return true;
        }

        return false;
    }

    /**
     * Drops the last character when it repeats the one before and is an ASCII letter: 'ABB' gives
     * 'AB', while '122' and 'ÑÑ' stay as they are.
     */
    private String removeDoubledLetter(String word) {
        if(word.length() < 2)
            return word;

        char last = word.charAt(word.length() - 1);

        if(last != word.charAt(word.length() - 2)) {
            return word;
        }

        if ((last >= 'A' && last <= 'Z') || (last >= 'a' && last <= 'z')) {
            word = word.substring(0, word.length() - 1);
        }

        return word;
    }

    /**
     * Splits on single spaces and fixes each word by classifyText: mode 0 gets its first character
     * through toUpperLookalike and the rest through toLowerChar, mode 1 gets every character
     * through toUpperLookalike, -1 is left alone. Empty words from doubled spaces classify as -1
     * and are kept; only leading and trailing spaces disappear. Example: 'CaSa' is mode 0 and
     * becomes 'Casa', 'bOX' is mode 1 and becomes 'BOX'.
     */
    private String correctWords(String text) {

        String[] words = text.split(Pattern.quote(" "));
        StringBuilder result = new StringBuilder();

        for (String word : words) {

            StringBuilder tempWord = new StringBuilder(word);

            int mode = classifyText(word);

            if(mode == 0) {
                // Adjust as word: First uppercase, rest lowercase
                tempWord.setCharAt(0, toUpperLookalike(tempWord.charAt(0), word, 0));

                for(int j = 1; j < tempWord.length(); j++) {
                    tempWord.setCharAt(j, toLowerChar(tempWord.charAt(j), word, j));
                }
            }
            else if(mode == 1) {
                // Adjust as WORD: All uppercase

                for(int j = 0; j < tempWord.length(); j++) {
                    tempWord.setCharAt(j, toUpperLookalike(tempWord.charAt(j), word, j));
                }
            }

            result.append(tempWord.toString());
            result.append(" ");
        }

        return result.toString().trim();
    }

    /**
     * Counts ASCII and the listed accented letters by case; other characters count only toward the
     * length. All-lowercase words of up to three characters, empty ones included, give -1; an
     * uppercase share of at least 0.66 gives 1; anything else 0. Example: 'de' gives -1, 'ABc' 1
     * (2 of 3), 'Abc' 0.
     */
    private int classifyText(String text) {

        int upper = 0;
        int lower = 0;

        int n = text.length();

        for(int i = 0; i < n; i++) {
            switch(text.charAt(i)) {
                case 'A':
                case 'B':
                case 'C':
                case 'D':
                case 'E':
                case 'F':
                case 'G':
                case 'H':
                case 'I':
                case 'J':
                case 'K':
                case 'L':
                case 'M':
                case 'N':
                case 'O':
                case 'P':
                case 'Q':
                case 'R':
                case 'S':
                case 'T':
                case 'U':
                case 'V':
                case 'W':
                case 'X':
                case 'Y':
                case 'Z':
                case 'À':
                case 'Á':
                case 'Â':
                case 'Ä':
                case 'È':
                case 'É':
                case 'Ê':
                case 'Ë':
                case 'Ì':
                case 'Í':
                case 'Î':
                case 'Ï':
                case 'Ò':
                case 'Ó':
                case 'Ô':
                case 'Ö':
                case 'Ñ':
                case 'Ù':
                case 'Ú':
                case 'Û':
                case 'Ü':
                    upper++;
                    break;
                case 'a':
                case 'b':
                case 'c':
                case 'd':
                case 'e':
                case 'f':
                case 'g':
                case 'h':
                case 'i':
                case 'j':
                case 'k':
                case 'l':
                case 'm':
                case 'n':
                case 'o':
                case 'p':
                case 'q':
                case 'r':
                case 's':
                case 't':
                case 'u':
                case 'v':
                case 'w':
                case 'x':
                case 'y':
                case 'z':
                case 'à':
                case 'á':
                case 'â':
                case 'ä':
                case 'è':
                case 'é':
                case 'ê':
                case 'ë':
                case 'ì':
                case 'í':
                case 'î':
                case 'ï':
                case 'ò':
                case 'ó':
                case 'ô':
                case 'ö':
                case 'ñ':
                case 'ù':
                case 'ú':
                case 'û':
                case 'ü':
                    lower++;
                    break;
            }
        }

        if(lower == n && n <= 3) {
            // Short all-lowercase word: leave as it is
            return -1;
        }
        else if(upper >= n * .66F) {
            // Mostly uppercase
            return 1;
        }

        // Mixed case renders uppercase first char
        return 0;
    }

    /**
     * Maps each lowercase letter to a fixed uppercase letter, which for several is not its own
     * capital (for example 'r' gives 'T'); i/j and u/v are decided by pickLookalike from the
     * neighbours. Uppercase letters, digits and other characters pass through.
     */
    private char toUpperLookalike(char c, String text, int i) {
        switch (c) {
            case 'a':
                return 'O';
            case 'b':
                return 'B';
            case 'c':
                return 'C';
            case 'd':
                return 'Ó';
            case 'e':
                return 'C';
            case 'f':
                return 'I';
            case 'g':
                return 'O';
            case 'h':
                return 'H';
            case 'i':
                return pickLookalike('I', 'J', text, i);
            case 'j':
                return pickLookalike('J', 'I', text, i);
            case 'k':
                return 'K';
            case 'l':
                return 'I';
            case 'm':
                return 'M';
            case 'n':
                return 'N';
            case 'o':
                return 'O';
            case 'p':
                return 'P';
            case 'q':
                return 'O';
            case 'r':
                return 'T';
            case 's':
                return 'S';
            case 't':
                return 'T';
            case 'u':
                return pickLookalike('U', 'V', text, i);
            case 'v':
                return pickLookalike('V', 'U', text, i);
            case 'w':
                return 'W';
            case 'x':
                return 'X';
            case 'y':
                return 'Y';
            case 'z':
                return 'Z';
            case 'á':
                return 'G';
            case 'é':
                return 'E';
            case 'í':
                return 'I';
            case 'ó':
                return 'G';
            case 'ú':
                return 'O';
            default:
                return c;
        }
    }

    private char toLowerChar(char c, String text, int i) {
        switch (c) {
            case 'M':
                return 'm';
            case 'N':
                return 'n';
            case 'O':
                return 'o';
            case 'P':
                return 'p';
            case 'Q':
                return 'o';
            case 'G':
                return 'ó';
            case 'Í':
            case 'I':
                return pickLookalike('l', 'i', text, i);
            case 'K':
                return 'k';
            case 'S':
                return 's';
            case 'T':
                return 't';
            case 'V':
                return pickLookalike('v', 'u', text, i);
            case 'U':
                return pickLookalike('u', 'v', text, i);
            case 'W':
                return 'w';
            case 'Z':
                return 'z';
            case 'X':
                return 'x';
            case 'C':
                return 'c';
            case 'Y':
                return 'y';
            default:
                return c;
        }
    }

    /**
     * Extracts the first date found anywhere in the text and returns it as DD/MM/YYYY, trying in
     * order: day, 3-character month, 4-digit year; 4-digit year, 3-character month, day; then both
     * again with a 2-digit numeric month. Separators (space . , - /) are optional and values are
     * not range-checked. Example: '12345678' matches the third form and gives '12/34/5678'. Text
     * without a match comes back unchanged.
     */
    private String normalizeDate(String origin, String docType) {

        String day, month, year;

        String DDMMYYYY = "([0-9]{2})(?: |\\.|\\,|-|\\/)?([A-Za-z0-9]{3})(?: |\\.|\\,|-|\\/)?([0-9]{4})";

        Pattern d1 = Pattern.compile(DDMMYYYY);
        Matcher dm1 = d1.matcher(origin);
        if (dm1.find()) {

            day = dm1.group(1);
            month = dm1.group(2);
            year = dm1.group(3);

            // The 3-character month may be letters or digits; normalizeMonth turns it into a
            // number using the document type.
            return day + "/" + normalizeMonth(month, docType) + "/" + year;
        }

        String YYYYMMDD = "([0-9]{4})(?: |\\.|\\,|-|\\/)?([A-Za-z0-9]{3})(?: |\\.|\\,|-|\\/)?([0-9]{2})";

        Pattern d2 = Pattern.compile(YYYYMMDD);
        Matcher dm2 = d2.matcher(origin);
        if (dm2.find()) {

            year = dm2.group(1);
            month = dm2.group(2);
            day = dm2.group(3);

            return day + "/" + normalizeMonth(month, docType) + "/" + year;
        }

        String DDMMYY = "([0-9]{2})(?: |\\.|\\,|-|\\/)?([0-9]{2})(?: |\\.|\\,|-|\\/)?([0-9]{4})";

        Pattern d3 = Pattern.compile(DDMMYY);
        Matcher dm3 = d3.matcher(origin);
        if (dm3.find()) {

            day = dm3.group(1);
            month = dm3.group(2);
            year = dm3.group(3);

            return day + "/" + month + "/" + year;
        }

        String YYYYMMDDr = "([0-9]{4})(?: |\\.|\\,|-|\\/)?([0-9]{2})(?: |\\.|\\,|-|\\/)?([0-9]{2})";

        Pattern d4 = Pattern.compile(YYYYMMDDr);
        Matcher dm4 = d4.matcher(origin);
        if (dm4.find()) {

            year = dm4.group(1);
            month = dm4.group(2);
            day = dm4.group(3);

            return day + "/" + month + "/" + year;
        }

        // No date found, return it as it is
        return origin;
    }

    /**
     * Turns a month abbreviation into a two-digit number. The first '/' segment of type picks the
     * list: US or CA use englishMonths, BR its own list, any other non-empty value spanishMonths,
     * each after digits are mapped to capitals; an empty segment uses spanishMonths with no digit
     * mapping. An exact match wins, otherwise the entry with the lowest fuzzy distance, the
     * earlier on ties. Example for US: 'F3B' becomes 'FBB', one substitution from 'FEB', giving
     * '02'.
     */
    private String normalizeMonth(String shortMonth, String type) {

        String[] spanishMonths = new String[] {
                "ENE", "FEB", "MAR", "ABR",
                "MAY", "JUN", "JUL", "AGO",
                "SEP", "OCT", "NOV", "DIC"};

        String[] englishMonths = new String[] {
                "JAN", "FEB", "MAR", "APR",
                "MAY", "JUN", "JUL", "AUG",
                "SEP", "OCT", "NOV", "DEC"};

        String[] selectedList;
        String country = "";

        if(shortMonth.length() < 3) {
            // Wrong month
            return shortMonth;
        }

        // Choose language
        String str = shortMonth.toUpperCase(Locale.ROOT);

        if(type != null)
            country = type.split(Pattern.quote("/"))[0];

        if(!country.equals("")) {

            switch(country) {
                case "US":
                case "CA":
                    selectedList = englishMonths;
                    str = digitsToLetters(str, true);
                    break;
                case "BR":
                    selectedList = new String[] {
                        "JAN", "FEV", "MAR", "ABR",
                        "MAI", "JUN", "JUL", "AGO",
                        "SET", "OUT", "NOV", "DEZ"};
                    str = digitsToLetters(str, true);
                    break;
                default:
                    selectedList = spanishMonths;
                    str = digitsToLetters(str, true);
                    break;
            }
        }
        else {
            selectedList = spanishMonths;
        }

        // See if match
        for (int m = 0; m < selectedList.length; m++) {
            // An exact match returns its position + 1, zero-padded.
            if (str.equals(selectedList[m])) {
                // Match found
                return String.format(Locale.ENGLISH, "%02d", m + 1);
            }
        }

        // Take the closest month
        int index = -1;
        // Float.MAX_VALUE as the start lets the first month always become the current best.
        float minDistance = Float.MAX_VALUE;
        float distance;

        for (int m = 0; m < selectedList.length; m++) {
            distance = fuzzyDistance(str, selectedList[m], minDistance);

            if (distance < minDistance) {
                index = m;
                minDistance = distance;
            }
        }

        // index is 0-based, so 1 is added for the month number.
        index++;

        // Return as month
        return String.format(Locale.ENGLISH, "%02d", index);
    }

    /**
     * Maps each character through letterToDigit, so 'O5' becomes '05' and 'l2' becomes '12';
     * characters without a mapping stay.
     */
    private String toDigitLookalikes(String text) {

        StringBuilder sb = new StringBuilder(text);

        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, letterToDigit(sb.charAt(i), text, i));
        }

        return sb.toString();
    }

    /**
     * Case-sensitive table: 'O' and 'o' both give '0', while 'L' gives '6' and 'l' gives '1';
     * unlisted characters are returned unchanged.
     */
    private char letterToDigit(char c, String text, int i) {
        switch (c) {
            case 'O':
            case 'Q':
            case 'D':
            case 'Û':
            case 'Ü':
                return '0';
            case 'L':
                return '6';
            case 'G':
                return '6';
            case 'o':
                return '0';
            case 'l':
                return '1';
            case 'Z':
                return '2';
            case 'E':
                return '3';
            case 'A':
            case 'H':
                return '4';
            case 'S':
                return '5';
            case 'b':
            case 'h':
                return '6';
            case 'ó':
                return '6';
            case 'T':
                return '7';
            case 's':
                return '5';
            case 'X':
                return '8';
            case 'q':
                return '9';
            case 'B':
                return '8';
            case 'I':
                return '1';
            case 'z':
                return '2';
            default:
                return c;
        }
    }

    /**
     * Digits 0 to 8 map to capital letters, '0' to 'O', so '0CT' reads 'OCT'; '9' and every other
     * character are kept.
     */
    private char digitToUpperLetter(char c, String text, int i) {
        switch (c) {
            case '0':
                return 'O';
            case '1':
                return 'I';
            case '2':
                return 'Z';
            case '3':
                return 'B';
            case '4':
                return 'A';
            case '5':
                return 'S';
            case '6':
                return 'G';
            case '7':
                return 'Z';
            case '8':
                return 'B';
            default:
                return c;
        }
    }

    /**
     * Uppercase mode uses digitToUpperLetter and lowercase mode digitToLetter; the two tables
     * cover different digits.
     */
    private String digitsToLetters(String value, boolean uppercase) {
        StringBuilder sb = new StringBuilder(value);

        if(uppercase) {
            for (int i = 0; i < sb.length(); i++) {
                sb.setCharAt(i, digitToUpperLetter(sb.charAt(i), value, i));
            }
        }
        else {
            for (int i = 0; i < sb.length(); i++) {
                sb.setCharAt(i, digitToLetter(sb.charAt(i), value, i));
            }
        }

        return sb.toString();
    }
    
    /**
     * Maps 0, 1, 2, 5, 6 and 9 to lowercase lookalikes; 3, 4, 7 and 8 stay digits.
     */
    private char digitToLetter(char c, String text, int i) {
        switch (c) {
            case '0':
                return 'o';
            case '1':
                return 'l';
            case '2':
                return 'z';
            case '5':
                return 's';
            case '9':
                return 'q';
            case '6':
                return 'ó';
            default:
                return c;
        }
    }

    /**
     * Each character is judged with the original text as context, so pickLookalike sees
     * unconverted neighbours rather than already mapped ones.
     */
    private String toLowerMapped(String text) {

        StringBuilder sb = new StringBuilder(text);

        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, toLowerChar(sb.charAt(i), text, i));
        }

        return sb.toString();
    }
    
    /**
     * Same per-character scheme with toUpperLookalike, again reading neighbours from the original
     * text.
     */
    private String toUpperMapped(String text) {

        StringBuilder sb = new StringBuilder(text);

        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, toUpperLookalike(sb.charAt(i), text, i));
        }

        return sb.toString();
    }

    /**
     * Resolves a '$name' parameter against variables after removing every '$'. An unknown name is
     * only logged and returned without its '$', so the comparison then uses the bare name as a
     * literal. Unlike lookupValue it neither treats '$_' as a constant nor falls back to a
     * variable's element.
     */
    private String resolveVariable(String opVar) {

        if(opVar == null)
            return null;
        
        if(opVar.startsWith("$")) {
            opVar = opVar.replace("$", "");

            String value = variables.get(opVar);
            if(value != null) {
                opVar = value;
            }
            else {
                Log.d("<SelphID>", commandNumber + " " + commandName + ": Variable '" + opVar + "' not found");
            }
        }

        return opVar;
    }

    /**
     * Character-by-character reversal that turns a leading '#' anchor into a trailing one for
     * fuzzyDistance; null passes through.
     */
    private String reverse(String input){
        if(input == null) {
            return null;
        }

        StringBuilder str = new StringBuilder(input.length());

        for(int i = input.length() - 1; i >= 0; i--){
            str.append(input.charAt(i));
        }

        return str.toString();
    }

}
