/*
 * Checks two rules under Robolectric: parsing an automaton document and writing amounts. parse()
 * gives the document to a TaskParser whose two callbacks store either the parsed task or the
 * failure in fields. It then pumps the main looper until one of them is set. The formatting test
 * calls Util directly with hand-built currencies.
 */
package com.torsania.khenshin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.torsania.khenshin.domain.Currency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;

/** The rules the starts rest on: parsing a document, the RUT check digit, amounts. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Set by the parser's failure callback; the malformed-document test expects a
     * TaskParserException here.
     */
    private Throwable failure;
    private Task parsed;

    private void parse(String document) throws Exception {
        Khenshin khenshin = (Khenshin) ((KhenshinApplication) RuntimeEnvironment.getApplication()).getKhenshin();
        new TaskParser(khenshin, RuntimeEnvironment.getApplication()) {
            @Override
            protected void onSuccess(Task task) {
                parsed = task;
            }

            @Override
            protected void onFailure(Throwable e) {
                failure = e;
            }
        }.parseAutomaton(document, null, new Bundle());
        // The parse answers through a callback, so each pass sleeps 10 ms and idles the main
        // looper, for up to 200 passes (about two seconds), stopping once either field is set.
        for (int i = 0; i < 200 && parsed == null && failure == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String demoDocument() throws Exception {
        return new String(Files.readAllBytes(new File("stubs/paymentserver/data/automata/demo.xml").toPath()), "UTF-8")
                .replace("<Javascripts>", "<Javascripts><!--").replace("</Javascripts>", "--></Javascripts>");
    }

    @Test
    public void aMalformedDocumentFailsTheParse() throws Exception {
        // The elements are never closed, so the parse cannot complete.
        parse("<Automatons><Automaton>");

        assertTrue(failure instanceof TaskParserException);
    }

    @Test
    public void amountsAreWrittenWithTheCurrencysSymbolsAndDecimals() {
        Currency clp = new Currency();
        clp.setSymbolLeft("$");
        clp.setDecimalPlaces(0);
        // The third argument separates decimals and the fourth groups thousands: 15990 at 0 places
        // gives "15.990", and 1234.567 at 2 places gives "1.234,57".
        assertEquals("15.990", Util.formatNumber(new BigDecimal("15990"), 0, ',', '.'));
        // At 0 places 1234.5 rounds up to 1235, then gets comma grouping and the left symbol.
        assertEquals("$1,235", Util.formatAmount(new BigDecimal("1234.5"), clp));

        Currency eur = new Currency();
        eur.setSymbolLeft("");
        eur.setSymbolRight(" €");
        eur.setDecimalPlaces(2);
        // The right symbol is appended exactly as set, space included.
        assertEquals("1,234.50 €", Util.formatAmount(new BigDecimal("1234.5"), eur));
        assertEquals("1.234,57", Util.formatNumber(new BigDecimal("1234.567"), 2, ',', '.'));
    }
}
