package com.zaldedor.fphiselphidwidgetcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DocumentManagerTest {

    @Test
    public void loadsTheDefinitionsOfEachTypeFromTheAssetZip() throws Exception {
        DocumentManager ids = load(WidgetSelphIDDocumentType.DTIDCard);
        assertFalse(ids.isLoadedFromString());
        assertEquals("ALL", ids.queryDocument("Supported/ANY"));
        assertNull(load(WidgetSelphIDDocumentType.DTPassport).queryDocumentOpt("Supported/ANY", true));
        // no file of its own: the ID card definitions
        assertEquals("ALL", load(WidgetSelphIDDocumentType.DTCreditCard).queryDocument("Supported/ANY"));
        assertEquals(Arrays.asList(), ids.listRules(""));
    }

    @Test
    public void answersPathQueriesAndMergesOverrides() throws Exception {
        DocumentManager documents = Frames.loaded(new DocumentManager("<conf>\n<Supported ANY=\"ES,FR\"/>\n"
                + "<DocumentID id=\"ES\"><Version id=\"V1\" type=\"TD1\"><Front><!-- keyword -->\n<ML cols=\"2\"><first a=\"1\"/><second a=\"2\"/></ML></Front></Version></DocumentID>\n</conf>"));
        assertEquals("ES,FR", documents.queryDocument("Supported/ANY"));
        assertEquals("TD1", documents.queryDocument("ES/V1/type"));
        assertEquals("Front", documents.queryDocument("ES/V1/Front/tag"));
        assertEquals("<ML cols=\"2\"/>", documents.queryDocument("ES/V1/Front/ML/all_text"));
        // "#n" counts elements only, skipping text and comments
        assertEquals("second", documents.queryDocument("ES/V1/Front/ML/#1/tag"));
        assertEquals("1", documents.queryDocument("ES/V1/Front/ML/#0/a"));
        assertNull(documents.queryDocumentOpt("ES/V2/Front/tag", true));
        assertEquals(Arrays.asList("Supported", "ES"), documents.listDocument(""));
        assertEquals(Arrays.asList("first", "second"), documents.listDocument("ES/V1/Front/ML"));

        String node = "<second a=\"2\" b=\"x y\"/>";
        assertEquals("second", documents.getTagName(node, "n"));
        assertEquals("x y", documents.getAttribute(node, "n", "b"));
        assertNull(documents.getAttributeValue(node, "n", "c", true));

        // a version of the same id is replaced, a new one added beside it
        documents.mergeXml("<conf><DocumentID id=\"ES\"><Version id=\"V1\" type=\"TD3\"/><Version id=\"V2\" type=\"TD2\"/></DocumentID></conf>");
        assertEquals(Arrays.asList("V1", "V2"), documents.listDocument("ES"));
        assertEquals("TD2", documents.queryDocument("ES/V2/type"));
        assertNull(documents.queryDocumentOpt("ES/V1/Front/ML/#1/a", true));
    }

    @Test
    public void eachQueryReadsItsOwnNodeAttributeAndDocument() throws Exception {
        DocumentManager documents = Frames.loaded(new DocumentManager("<conf><A><x v=\"1\"/><y v=\"2\"/></A>"
                + "<B><!-- c -->\n<p v=\"3\"/><q v=\"4\"/></B></conf>"));
        assertEquals("2", documents.queryDocument("A/#1/v"));
        // the same index under another node counts from that node's first element
        assertEquals("4", documents.queryDocument("B/#1/v"));
        // an attribute whose name only starts like the asked one is not it
        assertNull(documents.getAttributeValue("<cmd src2=\"b\"/>", "m", "src", true));
        // no rules were loaded from the string: none answers, not the document's value
        assertNull(documents.queryRules("A/#1/v"));

        DocumentManager ids = load(WidgetSelphIDDocumentType.DTIDCard);
        assertEquals("ALL", ids.queryDocument("Supported/ANY"));
        assertNull(ids.queryRules("Supported/ANY"));
    }

    private DocumentManager load(WidgetSelphIDDocumentType type) throws InterruptedException {
        return Frames.loaded(new DocumentManager("selphid-widget-resources.zip", type, RuntimeEnvironment.getApplication()));
    }
}
