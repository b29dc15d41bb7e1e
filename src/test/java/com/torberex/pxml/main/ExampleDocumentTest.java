/*
 * Runs StyleSheetMain on the example document and checks that a non-empty hello.pdf with exactly
 * one page object appears in the working folder.
 */
package com.torberex.pxml.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberex.pxml.RunMain;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The README starts the program on examples/hello.xml: it must give a one-page PDF. */
public class ExampleDocumentTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readmeExampleIsLaidOutIntoPdf() throws Exception {
        RunMain r = RunMain.main(tmp.getRoot(), "-file", new File("examples/hello.xml").getAbsolutePath());
        assertEquals(r.toString(), 0, r.exitCode);
        File pdf = new File(tmp.getRoot(), "hello.pdf");
        assertTrue(pdf.length() > 0);
        String text = new String(java.nio.file.Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        // ISO-8859-1 maps every byte to one char, so the binary PDF can be searched. The \b keeps
        // /Type /Pages from being counted.
        assertEquals(1, text.split("/Type\\s*/Page\\b", -1).length - 1);
    }
}
