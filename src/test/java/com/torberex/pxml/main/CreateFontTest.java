/*
 * Runs the CreateFont main class on the logical font SansSerif through RunMain and inspects the
 * files it writes into the temporary folder. result.ttf is loaded twice. AWT loads it to show it
 * is a usable TrueType font, and sfntly loads it to read its cmap, post and OS/2 tables.
 * result.woff is checked only by its signature. Each test runs CreateFont again because each gets
 * a fresh folder.
 */
package com.torberex.pxml.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;
import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.core.CMap;
import com.google.typography.font.sfntly.table.core.OS2Table;
import com.google.typography.font.sfntly.table.core.PostScriptTable;
import com.google.typography.font.tools.fontinfo.FontUtils;
import com.torberex.pxml.RunMain;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CreateFont writes result.ttf and result.woff of a system font; both are read back.
 */
public class CreateFontTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesTrueTypeAndWoffThatLoadBack() throws Exception {
        // The cast tells the compiler which RunMain.run parameter type the null argument is meant
        // for.
        RunMain r = RunMain.run(tmp.getRoot(), (String) null, "com.torberex.pxml.main.CreateFont", "SansSerif");
        assertEquals(r.toString(), 0, r.exitCode);

        File ttf = new File(tmp.getRoot(), "result.ttf");
        java.awt.Font awt = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, ttf);
        assertTrue(awt.canDisplay('A'));
        // The font must cover more than 200 glyphs.
        assertTrue(awt.getNumGlyphs() > 200);

        Font font;
        try (InputStream in = new FileInputStream(ttf)) {
            // loadFonts returns every font in the file; a plain TTF holds one, taken at index 0.
            font = FontFactory.getInstance().loadFonts(in)[0];
        }
        // glyph names in the post table: standard Macintosh names, Euro as a custom name
        CMap cmap = FontUtils.getUCSCMap(font);
        PostScriptTable post = font.getTable(Tag.post);
        assertEquals("A", post.glyphName(cmap.glyphId('A')));
        assertEquals("eacute", post.glyphName(cmap.glyphId('\u00e9')));
        assertEquals("Euro", post.glyphName(cmap.glyphId('\u20ac')));
        // OS/2 Unicode range bits follow the blocks of the covered characters
        OS2Table os2 = font.getTable(Tag.OS_2);
        // ulUnicodeRange returns the set of range bits that are on.
        assertTrue(os2.ulUnicodeRange().contains(OS2Table.UnicodeRange.BasicLatin));
        assertTrue(os2.ulUnicodeRange().contains(OS2Table.UnicodeRange.CurrencySymbols));

        try (InputStream in = new FileInputStream(new File(tmp.getRoot(), "result.woff"))) {
            // The first four bytes of a WOFF file are its ASCII signature.
            byte[] head = in.readNBytes(4);
            assertEquals("wOFF", new String(head, "US-ASCII"));
        }
    }

    @Test
    public void underlineBelowBaselineAndPreviewAndPrintEmbedding() throws Exception {
        RunMain r = RunMain.run(tmp.getRoot(), (String) null, "com.torberex.pxml.main.CreateFont", "SansSerif");
        assertEquals(r.toString(), 0, r.exitCode);
        Font font;
        try (InputStream in = new FileInputStream(new File(tmp.getRoot(), "result.ttf"))) {
            font = FontFactory.getInstance().loadFonts(in)[0];
        }
        // post.underlinePosition is negative below the baseline; fsType 0x0004 is preview & print
        assertTrue(((PostScriptTable) font.getTable(Tag.post)).underlinePosition() < 0);
        // fsTypeAsInt is compared as a whole, so any other bit set beside 0x0004 fails the test.
        assertEquals(0x0004, ((OS2Table) font.getTable(Tag.OS_2)).fsTypeAsInt());
    }
}
