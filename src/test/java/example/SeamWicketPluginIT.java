/*
 * Runs the example Main in a separate JVM for each test and checks its merged stdout and stderr by
 * substring. The agent, plug-in, Seam and application paths come from where each class was loaded
 * on the test class path, so the tests need the built jars and class directories but no fixed
 * paths. The tests vary only the agent order, the class path and the instrumented-packages
 * property. The last test also builds a component directory and an IDE output directory with javac
 * and links them through rebel.xml.
 */
package example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.tools.ToolProvider;

import org.jboss.seam.wicket.ioc.JavassistInstrumentor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.seamwicket.SeamWicketPlugin;

/** Starts the example under the agents as the README does, one test a job, and checks what it prints. */
public class SeamWicketPluginIT {

    /**
     * path gives the jar or class directory each class was loaded from, so these name the build
     * output of the agent, the plug-in, Seam and the test classes.
     */
    private static final String AGENT = "-javaagent:" + path(Plugin.class);
    private static final String PLUGIN = "-Drebel.plugins=" + path(SeamWicketPlugin.class);
    private static final String SEAM = path(JavassistInstrumentor.class);
    private static final String APP = path(Main.class);
    private static final String PACKAGES = "-Dorg.jboss.seam.wicket.instrumented-packages=example.pages";
    private static final String ENABLED = "Seam-Wicket plugin (seam_wicket_plugin) enabled";
    /**
     * Matches the line Main.report prints for a class defined by the JDK's application loader;
     * this class name is the one used since Java 9, as is the --add-opens option passed in run.
     */
    private static final String APP_LOADER = " defined by jdk.internal.loader.ClassLoaders$AppClassLoader: ";
    private static final String PAGE_LOADER = "example.pages.HomePage defined by example.Main$PageLoader: ";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void enabledOnlyWhereSeamIsFound() throws Exception {
        // With Seam on the class path the plug-in's dependencies are found and the agent echoes
        // ENABLED. In the second run neither the Seam jar nor its agent is present, so even with
        // PACKAGES set nothing may be enabled or enhanced.
        assertPrints(run(AGENT, PLUGIN, "-cp", APP + File.pathSeparator + SEAM, "example.Main"), ENABLED);
        String out = run(AGENT, PLUGIN, PACKAGES, "-cp", APP, "example.Main");
        assertFalse(out, out.contains(ENABLED) || out.contains(": enhanced"));
    }

    @Test
    public void seamAgentFirstOnlyWarns() throws Exception {
        // A -javaagent jar is added to the system class path, so Seam is found here without -cp.
        // With Seam's agent listed first, the run must print the warning, and the copy of HomePage
        // that PageLoader defines stays unenhanced.
        assertPrints(run("-javaagent:" + SEAM, AGENT, PLUGIN, PACKAGES, "-cp", APP, "example.Main"),
                "!!! Move jrebel agent before seam-wicket agent in jvm arguments.", PAGE_LOADER + "not enhanced");
    }

    @Test
    public void agentModeEnhancesListedPackagesInEveryLoader() throws Exception {
        // Main is outside example.pages and stays plain. PageLoader defines HomePage again from
        // the same bytes, so enhancement must happen for each defining loader, not once per class
        // file.
        assertPrints(run(AGENT, PLUGIN, "-javaagent:" + SEAM, PACKAGES, "-cp", APP, "example.Main"),
                "example.pages.HomePage" + APP_LOADER + "enhanced", "example.Main" + APP_LOADER + "not enhanced",
                PAGE_LOADER + "enhanced");
    }

    @Test
    public void wicketLoaderServesRebelSourcesFirst() throws Exception {
        File wicket = tmp.newFolder("wicket");
        File ide = tmp.newFolder("ide");
        // The source path is relative, so the test must run from the module root; HomePage goes
        // only into the component directory and NewPage (201) only into the IDE directory.
        assertTrue(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", wicket.getPath(),
                "src/test/java/example/pages/HomePage.java") == 0);
        assertTrue(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", ide.getPath(), "src/test/data/NewPage.java") == 0);
        // rebel.xml in the component directory names the IDE directory as its one classpath dir,
        // which the plug-in must put ahead of the component directory.
        write(new File(wicket, "rebel.xml"), "<application><classpath><dir name=\"" + ide + "\"/></classpath></application>");
        String oldMarkup = write(new File(wicket, "example/pages/HomePage.html"), "old");
        String newMarkup = write(new File(ide, "example/pages/HomePage.html"), "new");
        String loader = " defined by org.jboss.seam.wicket.ioc.WicketClassLoader: ";
        // The class file comes from the component directory, but markup from the IDE directory
        // wins: it is listed first by getLocalResources and returned by getResource. For NewPage
        // only the defining loader is checked.
        assertPrints(run(AGENT, PLUGIN, "-cp", APP + File.pathSeparator + SEAM, "example.Main", wicket.getPath(),
                "example.pages.HomePage", "example.pages.NewPage"),
                "Adding rebel source to ClassPool classpath: " + ide, "example.pages.HomePage" + loader + "enhanced",
                "example.pages.NewPage" + loader, "getClassResource: " + new File(wicket, "example/pages/HomePage.class").toURI(),
                "getLocalResources: " + newMarkup + "\ngetLocalResources: " + oldMarkup, "getResource: " + newMarkup);
    }

    private static String path(Class<?> c) {
        return c.getProtectionDomain().getCodeSource().getLocation().getPath();
    }

    /**
     * Returns the file's URI text so it compares equal to the URLs that Main prints.
     */
    private static String write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file.toURI().toString();
    }

    private static String run(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "--add-opens", "java.base/java.lang=ALL-UNNAMED"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The \A delimiter reads the whole stream as one token. Reading to the end before waitFor
        // keeps the child from blocking on a full pipe, and next throws if the child prints
        // nothing.
        String out = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        process.waitFor();
        return out;
    }

    private static void assertPrints(String out, String... lines) {
        // Each expected text may appear anywhere; order is checked only within one string joined
        // by a newline.
        for (String line : lines) {
            assertTrue(out, out.contains(line));
        }
    }
}
