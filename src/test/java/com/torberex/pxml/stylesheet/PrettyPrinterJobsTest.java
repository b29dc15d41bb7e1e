/*
 * Runs the pretty-printer stage through the command-line entry point and checks where the
 * serialized XML ends up: standard output, XHTML output, a compressed file, or a TCP socket. Each
 * test writes a one-line document whose processing instruction carries the attributes under test,
 * and the shared helper insists on a zero exit code. The socket test starts a listener thread
 * before the run, so the writer has something to connect to.
 */
package com.torberex.pxml.stylesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberex.pxml.RunMain;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.InflaterInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PrettyPrinterStyleSheet writes the document to standard output, a host and port, compressed, or as HTML. */
public class PrettyPrinterJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Overwrites doc.xml in the temp root on every call, so one test can run the stage twice. The
     * pi string goes straight into the processing instruction, and an empty string gives the stage
     * with no attributes.
     */
    private RunMain run(String pi) throws Exception {
        File doc = new File(tmp.getRoot(), "doc.xml");
        Files.write(doc.toPath(), ("<?PrettyPrinterStyleSheet " + pi + "?>\n<doc><p a=\"1\">text</p></doc>\n")
                .getBytes(StandardCharsets.UTF_8));
        RunMain r = RunMain.main(tmp.getRoot(), "-file", "doc.xml");
        assertEquals(r.toString(), 0, r.exitCode);
        return r;
    }

    @Test
    public void toStandardOutputAndAsHtml() throws Exception {
        // With no attributes the output goes to standard output, as an XML declaration followed by
        // the element unchanged.
        String out = run("").out;
        assertTrue(out, out.startsWith("<?xml") && out.contains("<p a=\"1\">text</p>"));
        out = run("html=\"true\"").out;
        assertTrue(out, out.contains("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\""));
    }

    @Test
    public void compressedToFile() throws Exception {
        run("writeToFile=\"out.z\" writeCompressed=\"true\"");
        // InflaterInputStream with its default Inflater reads zlib-wrapped deflate data, so the
        // file written with writeCompressed="true" must use that format to decompress here.
        try (InflaterInputStream in = new InflaterInputStream(new FileInputStream(new File(tmp.getRoot(), "out.z")))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<p a=\"1\">text</p>"));
        }
    }

    @Test
    public void toHostAndPort() throws Exception {
        // Port 0 lets the system pick a free port, and the run is then told that number through
        // writeToPort.
        try (ServerSocket server = new ServerSocket(0)) {
            // A one-element array lets the lambda store its result. On failure the catch stores
            // the exception text, so the assertion message shows what went wrong.
            String[] received = new String[1];
            Thread t = new Thread(() -> {
                try (Socket s = server.accept()) {
                    // readAllBytes returns only at end of stream, so this completes only once the
                    // writer closes its connection.
                    received[0] = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                } catch (Exception e) { received[0] = e.toString(); }
            });
            t.start();
            run("writeToHost=\"localhost\" writeToPort=\"" + server.getLocalPort() + "\"");
            // Waits at most 20 seconds; if the listener has not finished, received[0] may still be
            // null and the assertion fails.
            t.join(20000);
            assertTrue(received[0], received[0].contains("<p a=\"1\">text</p>"));
        }
    }
}
