/*
 * Starts the daemon, GReportWriter and ShowSystemProperty the way a user would, and judges them by
 * socket replies, exit codes, console text and which files appear in a temporary folder. The
 * daemon tests launch a child JVM through start and talk to it with sendJob. That JVM gets the
 * test classpath, GREDIR pointing at the stubs folder, and all its output collected in log.txt.
 * Child processes are killed in finally blocks, so a failing assertion leaves no listener or X
 * server running.
 */
package com.torberex.pxml.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.torberex.pxml.RunMain;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The daemon, the GReportWriter driver and ShowSystemProperty, started as a user starts them. */
public class DaemonAndToolsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final String STUBS = new File("stubs").getAbsolutePath();
    /**
     * Its processing instruction names out.xml, so a check that this file stays absent shows the
     * job was never processed.
     */
    static final String JOB = "line one\nline two\n<?PrettyPrinterStyleSheet writeToFile=\"out.xml\"?><a/>\n";

    /**
     * Runs a class from the test classpath with the same Java installation, working in the
     * temporary folder, with standard error merged into log.txt. A null display removes DISPLAY
     * from the inherited environment, so the child has no X server.
     */
    private Process start(String display, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true)
                .redirectOutput(new File(tmp.getRoot(), "log.txt"));
        pb.environment().put("GREDIR", STUBS);
        if (display != null) pb.environment().put("DISPLAY", display); else pb.environment().remove("DISPLAY");
        return pb.start();
    }

    /**
     * Binding port 0 lets the system pick a free port. The socket is closed on return so the
     * daemon can bind that number itself.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** Sends JOB and returns the daemon's reply, read until the daemon closes the connection. */
    private static String sendJob(int port) throws Exception {
        // A refused connection means the daemon is not listening yet. The loop retries every 500
        // ms and rethrows on the refusal with i = 61, so it gives up after 62 attempts and about
        // 30.5 seconds. Any other I/O failure ends the test at once.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("localhost", port)) {
                OutputStream o = s.getOutputStream();
                o.write(JOB.getBytes(StandardCharsets.UTF_8));
                // Half-closing the output marks the end of the job for the daemon, while the
                // socket can still read the reply.
                s.shutdownOutput();
                s.setSoTimeout(10000);
                try (InputStream in = s.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
            } catch (java.net.ConnectException e) {
                if (i > 60) throw e;
                Thread.sleep(500);
            }
        }
    }

    private String log() throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), "log.txt").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void daemonRefusesEachConnectionAtTheLicenceCheckAndGoesOn() throws Exception {
        int port = freePort();
        Process p = start(null, "-Djava.awt.headless=true", "StyleSheetMain", "-useGSTErrorFormat", "-compatibility", "6",
                "-debuglevel", "2", "-systemId", "file:///job.xml", "-screenResolution", "96", "-stringMeasuringMethod", "1",
                "-maximizeIsUnreliable", "-reuseViewerInstance", "-listen", "" + port);
        try {
            // a refused job gets its error line, then the connection is closed
            assertTrue(sendJob(port).contains("GS-33141"));
            sendJob(port);
            Thread.sleep(1000);
            assertTrue("daemon still running", p.isAlive());
            String log = log();
            // The split with limit -1 keeps a trailing empty piece, so the count of pieces minus
            // one counts occurrences even at the end of the log. For example, "xGS-33141yGS-33141"
            // gives three pieces, so the count is 2, one per job.
            assertEquals(log, 2, log.split("GS-33141", -1).length - 1);
            assertTrue(!new File(tmp.getRoot(), "out.xml").exists());
        } finally {
            p.destroyForcibly();
        }
    }

    @Test
    public void daemonShowsItsTrayIconUnderXvfb() throws Exception {
        assumeTrue(new File("/usr/bin/Xvfb").exists() && new File("/usr/bin/trayer").exists()
                && new File("/usr/bin/xwininfo").exists());
        // (int)(Math.random()*9) is 0 to 8, so the display is one of :90 to :98.
        String display = ":" + (90 + (int) (Math.random() * 9));
        Process x = new ProcessBuilder("/usr/bin/Xvfb", display, "-screen", "0", "800x200x24").start();
        Process tray = null, daemon = null;
        try {
            Thread.sleep(1500);
            ProcessBuilder tb = new ProcessBuilder("/usr/bin/trayer", "--edge", "top", "--align", "right");
            tb.environment().put("DISPLAY", display);
            tray = tb.start();
            Thread.sleep(1500);
            daemon = start(display, "StyleSheetMain", "-listen", "" + freePort());
            String tree = "";
            // Polls the window tree up to 40 times at 500 ms intervals, about 20 seconds, and
            // stops as soon as a JavaEmbeddedFrame window shows the icon was docked.
            for (int i = 0; i < 40 && !tree.contains("JavaEmbeddedFrame"); i++) {
                Thread.sleep(500);
                ProcessBuilder xb = new ProcessBuilder("/usr/bin/xwininfo", "-root", "-tree").redirectErrorStream(true);
                xb.environment().put("DISPLAY", display);
                Process xw = xb.start();
                tree = new String(xw.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            }
            assertTrue("tray icon embedded in the tray: " + tree, tree.contains("JavaEmbeddedFrame"));
            // and the icon in that slot can be seen: its pixels are not transparent
            java.awt.image.BufferedImage icon = javax.imageio.ImageIO.read(StyleSheetMain.class.getResource("/com/torberex/pxml/resources/trayicon.png"));
            // Shifting the ARGB value right by 24 without sign extension leaves the alpha byte. A
            // value of 0xff at the centre pixel means the icon is fully opaque there.
            assertEquals(0xff, icon.getRGB(icon.getWidth() / 2, icon.getHeight() / 2) >>> 24);
        } finally {
            if (daemon != null) daemon.destroyForcibly();
            if (tray != null) tray.destroyForcibly();
            x.destroyForcibly();
        }
    }

    @Test
    public void greportWriterVersionHelpFileAndStdin() throws Exception {
        File dir = tmp.getRoot();
        RunMain r = RunMain.run(dir, (String) null, "GReportWriter", "-V");
        assertEquals(0, r.exitCode);
        assertTrue(r.out, r.out.contains("build-"));
        r = RunMain.run(dir, (String) null, "GReportWriter", "-h");
        // Unlike StyleSheetMain, GReportWriter answers -h with exit code 1 and prints its usage on
        // standard error.
        assertEquals(1, r.exitCode);
        assertTrue(r.err, r.err.contains("usage : java GReportWriter"));
        Files.write(new File(dir, "job.xml").toPath(),
                "<?PrettyPrinterStyleSheet writeToFile=\"out.xml\"?><a><b/></a>".getBytes(StandardCharsets.UTF_8));
        r = RunMain.run(dir, (String) null, "GReportWriter", "-f", "job.xml");
        assertEquals(r.toString(), 0, r.exitCode);
        assertTrue(new String(Files.readAllBytes(new File(dir, "out.xml").toPath()), StandardCharsets.UTF_8).contains("<b"));
        new File(dir, "out.xml").delete();
        // With GREDIR on the stubs and the job on standard input, the run stops at the same
        // GS-33141 error as the daemon and writes no out.xml.
        r = RunMain.run(dir, java.util.Collections.singletonMap("GREDIR", STUBS), JOB, "GReportWriter");
        assertTrue(r.toString(), (r.out + r.err).contains("GS-33141"));
        assertTrue(!new File(dir, "out.xml").exists());
    }

    @Test
    public void settingsAndGzippedSource() throws Exception {
        File dir = tmp.getRoot();
        try (OutputStream o = new java.util.zip.GZIPOutputStream(new java.io.FileOutputStream(new File(dir, "job.xml.gz")))) {
            o.write("<?PrettyPrinterStyleSheet writeToFile=\"out.xml\"?><a><b/></a>".getBytes(StandardCharsets.UTF_8));
        }
        RunMain r = RunMain.main(dir, "-batchMode", "-haveGZippedSources", "-debuglevel", "1", "-file", "job.xml.gz");
        assertEquals(r.toString(), 0, r.exitCode);
        assertTrue(new String(Files.readAllBytes(new File(dir, "out.xml").toPath()), StandardCharsets.UTF_8).contains("<b"));
        r = RunMain.main(dir, "-batchMode", "-listen", "1");
        assertEquals(1, r.exitCode);
        assertTrue(r.err, r.err.contains("mutually exclusive"));
    }

    @Test
    public void showSystemProperty() throws Exception {
        RunMain r = RunMain.run(tmp.getRoot(), (String) null, "ShowSystemProperty", "java.version", "user.dir");
        assertEquals(0, r.exitCode);
        // Each requested property is printed as name="value" on its own line, in argument order.
        // user.dir is the child's working directory, compared by its canonical path.
        assertEquals("java.version=\"" + System.getProperty("java.version") + "\"\nuser.dir=\""
                + tmp.getRoot().getCanonicalPath() + "\"\n", r.out);
        r = RunMain.run(tmp.getRoot(), (String) null, "ShowSystemProperty");
        assertEquals(1, r.exitCode);
        assertTrue(r.err.contains("usage"));
    }
}
