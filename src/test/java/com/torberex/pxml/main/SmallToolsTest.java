/*
 * Runs the small diagnostic tools as separate programs and checks their output and exit codes. The
 * run helper fails the test unless the tool exits with 0.
 */
package com.torberex.pxml.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberex.pxml.RunMain;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The small tools of com.torberex.pxml.main, started through their default-package classes. */
public class SmallToolsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private RunMain run(String stdin, String tool, String... args) throws Exception {
        RunMain r = RunMain.run(tmp.getRoot(), stdin, tool, args);
        assertEquals(r.toString(), 0, r.exitCode);
        return r;
    }

    @Test
    public void listSystemPropertiesAndImageIOInfo() throws Exception {
        assertTrue(run(null, "ListSystemProperties").out.contains("java.version=\"" + System.getProperty("java.version") + "\""));
        String formats = run(null, "ImageIOInfo").out;
        assertTrue(formats, formats.contains("png") && formats.contains("jpg"));
    }

    @Test
    public void deflateCompressThenUncompress() throws Exception {
        // The text is 24 characters of repeated words, so a working compressor must write fewer
        // bytes than it read.
        String text = "hello hello hello hello\n";
        // The child JVMs are joined through a file, as the shell pipe would join them.
        File z = new File(tmp.getRoot(), "z");
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "DeflateCompress").redirectOutput(z);
        Process p = pb.start();
        // Closing standard input ends the data the compressor reads; waitFor is only called after
        // that.
        p.getOutputStream().write(text.getBytes("UTF-8"));
        p.getOutputStream().close();
        assertEquals(0, p.waitFor());
        assertTrue(z.length() > 0 && z.length() < text.length());
        ProcessBuilder pb2 = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "DeflateUncompress").redirectInput(z);
        Process p2 = pb2.start();
        // The decompressor's output must equal the original text exactly.
        assertEquals(text, new String(p2.getInputStream().readAllBytes(), "UTF-8"));
    }

    @Test
    public void fontInfoAndFontInfoPdf() throws Exception {
        assertTrue(run(null, "FontInfo").out.contains("Dialog"));
        String dir = "/usr/share/fonts/truetype/dejavu";
        String pdfFonts = run(null, "FontInfoPdf", dir).out;
        // This check only applies where the DejaVu folder exists; elsewhere the tool just has to
        // exit with 0.
        assertTrue(pdfFonts, !new File(dir).isDirectory() || pdfFonts.contains("DejaVu Sans"));
        // Called directly rather than through run, because this call is expected to fail with code
        // 1.
        RunMain r = RunMain.run(tmp.getRoot(), (String) null, "FontInfo", "-x");
        assertEquals(1, r.exitCode);
        assertTrue(r.err.contains("Unexpected parameter"));
    }
}
