/*
 * Maps the AWT font DejaVu Sans to a PDF base font through the mapper from Util.createFontMapper,
 * after adding the system DejaVu folder, and compares the encodings with preferUnicode on and off.
 * The test is skipped where that font file is missing.
 */
package com.torberex.pxml.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.DefaultFontMapper;

import java.awt.Font;
import java.io.File;

import org.junit.Test;

/**
 * The PDF font mapper: with preferUnicode (the PDF writer's default) a mapped font, also one from
 * a directory added later, is created with Identity-H, so text outside Cp1252 (Greek here) has
 * glyphs; without it, Cp1252 is used and that text has none.
 */
public class FontMapperTest {
    static final String DEJAVU = "/usr/share/fonts/truetype/dejavu";

    static BaseFont map(boolean preferUnicode) {
        DefaultFontMapper mapper = Util.createFontMapper(preferUnicode);
        mapper.insertDirectory(DEJAVU);
        return mapper.awtToPdf(new Font("DejaVu Sans", Font.PLAIN, 12));
    }

    @Test
    public void preferUnicodeGivesIdentityH() {
        assumeTrue(new File(DEJAVU, "DejaVuSans.ttf").exists());
        BaseFont unicode = map(true);
        assertEquals(BaseFont.IDENTITY_H, unicode.getEncoding());
        // A positive width for two Greek letters means glyphs were found.
        assertTrue(unicode.getWidthPoint("\u03b1\u03b2", 12) > 0);
        BaseFont plain = map(false);
        assertEquals(BaseFont.CP1252, plain.getEncoding());
        // A delta of 0 demands exactly zero: under Cp1252 neither letter has a width.
        assertEquals(0, plain.getWidthPoint("\u03b1\u03b2", 12), 0);
    }
}
