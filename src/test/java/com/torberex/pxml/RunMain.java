/*
 * Starts a fresh JVM from the running one's java.home with the same class path and headless AWT,
 * so the program is exercised through its real entry point and exit status. Both output streams
 * are drained on threads while input is written, then the exit code and the UTF-8 text are stored
 * in the returned instance.
 */
package com.torberex.pxml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs a main class of the program in a child JVM, as a user starts it,
 * on the test's own class path, and collects its exit code and output.
 */
public class RunMain {
    public int exitCode;
    public String out;
    public String err;

    /** Runs {@code mainClass args...} in {@code dir}, feeding {@code stdin} (may be null). */
    public static RunMain run(File dir, String stdin, String mainClass, String... args) throws Exception {
        return run(dir, null, stdin, mainClass, args);
    }

    /** As above, with extra environment variables {@code env} (may be null) for the child. */
    public static RunMain run(File dir, java.util.Map<String, String> env, String stdin, String mainClass, String... args) throws Exception {
        // The main class name follows the JVM options and precedes the program arguments, so args
        // reach the child's main unchanged.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir);
        if (env != null) pb.environment().putAll(env);
        Process p = pb.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        // Both streams are read at once so a child that writes a lot cannot block on a full pipe
        // while this thread waits for it.
        Thread t1 = pump(p.getInputStream(), out), t2 = pump(p.getErrorStream(), err);
        // Closing the stream, even with no input, gives the child end of input; a write failure,
        // for example when the child has already exited, is ignored.
        try (OutputStream in = p.getOutputStream()) {
            if (stdin != null) in.write(stdin.getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException ignored) { }
        if (!p.waitFor(120, TimeUnit.SECONDS)) { p.destroyForcibly(); throw new AssertionError("timeout: " + cmd); }
        // The readers are joined after exit so every byte is in the buffers before they are turned
        // into strings.
        t1.join(); t2.join();
        RunMain r = new RunMain();
        r.exitCode = p.exitValue();
        r.out = out.toString("UTF-8");
        r.err = err.toString("UTF-8");
        return r;
    }

    /** Runs StyleSheetMain with {@code args} in {@code dir}. */
    public static RunMain main(File dir, String... args) throws Exception {
        return run(dir, null, "StyleSheetMain", args);
    }

    private static Thread pump(InputStream in, OutputStream out) {
        Thread t = new Thread(() -> { try { in.transferTo(out); } catch (Exception ignored) { } });
        t.start();
        return t;
    }

    @Override public String toString() { return "rc=" + exitCode + "\nout:\n" + out + "\nerr:\n" + err; }
}
