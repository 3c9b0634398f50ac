/*
 * Tests Delta as plain JVM code. repack must leave every entry deflated with unchanged contents.
 * apply must rebuild a package from its old one plus a delta made by Deltas.make, and refuse any
 * other old package. The main entry point must report how it ended through its exit code. Packages
 * come from Deltas.apk, which runs aapt against a framework resource package on the machine.
 */
package dev.gallanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Delta on the JVM, as its command line runs. */
public class DeltaTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Builds lines like "word 0" through "word n-1", which compress well.
     */
    private static String text(int lines, String word) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines; i++) text.append(word).append(' ').append(i).append('\n');
        return text.toString();
    }

    @Test public void repackedEntriesInflateToTheSameBytes() throws Exception {
        File in = dir.newFile("in.zip"), out = new File(dir.getRoot(), "out.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(in))) {
            zip.putNextEntry(new ZipEntry("lines.txt"));
            zip.write(text(5000, "line").getBytes());
            // No bytes are written, so this entry stays empty yet must still come out deflated.
            zip.putNextEntry(new ZipEntry("empty.txt"));
            zip.putNextEntry(new ZipEntry("words.txt"));
            zip.write(text(300, "word").getBytes());
        }
        Delta.repack(in, out);
        try (ZipFile before = new ZipFile(in); ZipFile after = new ZipFile(out)) {
            assertEquals(3, after.size());
            for (String name : new String[]{"lines.txt", "empty.txt", "words.txt"}) {
                // Each entry, the empty one included, must be DEFLATED after repacking, and must
                // inflate to its original bytes.
                assertEquals(ZipEntry.DEFLATED, after.getEntry(name).getMethod());
                assertArrayEquals(before.getInputStream(before.getEntry(name)).readAllBytes(),
                    after.getInputStream(after.getEntry(name)).readAllBytes());
            }
        }
    }

    @Test public void aDeltaRebuildsThePackageOnlyFromItsOwnOld() throws Exception {
        File old = Deltas.apk(dir.newFolder(), 1, text(400, "old"), "kept the same");
        // Both packages share the "kept the same" asset, so parts of them match.
        File fresh = Deltas.apk(dir.newFolder(), 2, text(420, "new"), "kept the same", text(50, "added"));
        File repacked = new File(dir.getRoot(), "new.apk");
        // Deltas.make reads the new package's deflated entries as deflate ranges, so the new
        // package is repacked first, and the rebuilt result is compared with these repacked bytes.
        Delta.repack(fresh, repacked);
        File delta = new File(dir.getRoot(), "delta");
        Files.write(delta.toPath(), Deltas.make(old, repacked));

        File made = new File(dir.getRoot(), "made.apk");
        Delta.apply(old, delta, made, dir.getRoot());
        assertArrayEquals(Files.readAllBytes(repacked.toPath()), Files.readAllBytes(made.toPath()));

        // Another old package is refused, and nothing is left where the output would go.
        File other = Deltas.apk(dir.newFolder(), 1, text(400, "odd"), "kept the same");
        File wrong = new File(dir.getRoot(), "wrong.apk");
        String why = assertThrows(java.io.IOException.class, () -> Delta.apply(other, delta, wrong, dir.getRoot()))
            .getMessage();
        assertTrue(why, why.contains("not the APK it was made for") || why.contains("sha256"));
        // A refused apply must leave no partial output file.
        assertFalse(wrong.exists());
    }

    @Test public void theCommandLineSaysHowItEnded() throws Exception {
        String java = ProcessHandle.current().info().command().orElse("java");
        String path = System.getProperty("java.class.path");
        // apply with no further arguments exits with 2.
        Process bad = new ProcessBuilder(java, "-cp", path, "dev.gallanor.Delta", "apply").start();
        assertEquals(2, bad.waitFor());
        // An empty file is not a zip, so repack fails and exits with 1.
        Process failed = new ProcessBuilder(java, "-cp", path, "dev.gallanor.Delta", "repack",
            dir.newFile("not-a-zip").getPath(), new File(dir.getRoot(), "out").getPath()).start();
        assertEquals(1, failed.waitFor());
    }
}
