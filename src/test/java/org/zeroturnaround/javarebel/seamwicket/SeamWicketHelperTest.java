/*
 * Unit tests of SeamWicketHelper that write rebel.xml into a temporary folder and call the helper
 * directly, with no agent running.
 */
package org.zeroturnaround.javarebel.seamwicket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.RebelSource;

/** The rules by which SeamWicketHelper reads rebel.xml and orders the class path. */
public class SeamWicketHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Compared as File values only, so these directories need not exist.
     */
    private static final File A = new File("/ide/a");
    private static final File B = new File("/ide/b");

    @Test
    public void rebelSourcesAreTheClasspathDirsInOrder() throws Exception {
        // The dir inside web/link must be ignored; only dirs under classpath become sources.
        writeRebelXml("<application><classpath><dir name=\"/ide/a\"/><dir name=\"/ide/b\"/></classpath>"
                + "<web><link target=\"/\"><dir name=\"/ide/web\"/></link></web></application>");
        // The loader argument is passed as null because getRebelSources never reads it.
        RebelSource[] sources = SeamWicketHelper.getRebelSources(null, tmp.getRoot());
        assertEquals(2, sources.length);
        assertEquals(A, sources[0].getDir());
        assertEquals(B, sources[1].getDir());
    }

    @Test
    public void missingOrMalformedRebelXmlGivesNoSources() throws Exception {
        assertEquals(0, SeamWicketHelper.getRebelSources(null, tmp.getRoot()).length);
        // Truncated XML makes the parse fail; the error is logged and the result is empty, not an
        // exception.
        writeRebelXml("<application><classpath>");
        assertEquals(0, SeamWicketHelper.getRebelSources(null, tmp.getRoot()).length);
    }

    @Test
    public void classpathIsRebelDirsThenComponentDirectory() {
        File wicket = tmp.getRoot();
        RebelSource[] sources = { new RebelSource(A), new RebelSource(B) };
        assertArrayEquals(new File[] { A, B, wicket }, SeamWicketHelper.getClasspath(sources, wicket));
        // A null source array still yields the component directory alone.
        assertArrayEquals(new File[] { wicket }, SeamWicketHelper.getClasspath(null, wicket));
    }

    private void writeRebelXml(String text) throws Exception {
        Files.write(new File(tmp.getRoot(), "rebel.xml").toPath(), text.getBytes("UTF-8"));
    }
}
