package example;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javassist.ClassPool;

import org.jboss.seam.wicket.ioc.WicketClassLoader;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;

/**
 * The example application run under the agent. With no arguments it loads its page in two
 * loaders; with {@code <component directory> <class name>...} it loads the classes through a
 * WicketClassLoader on that directory. Prints one line per class: its name, defining loader and
 * whether Seam enhanced it.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        ClassLoader loader = Main.class.getClassLoader();
        if (args.length == 0) {
            // HomePage is inside example.pages, so a Seam agent given that package enhances it
            // here.
            report(loader.loadClass("example.pages.HomePage"));
            // Main is outside example.pages, so it is the control that must stay not enhanced.
            report(Main.class);
            // These are the same class bytes defined again by a second loader, to show whether
            // enhancement happens in every loader and not only the application one.
            report(new PageLoader(loader).loadClass("example.pages.HomePage"));
            return;
        }
        // instrument() collects, enhances and loads every class file under the directory before
        // the named classes are asked for.
        WicketClassLoader wicketLoader = new WicketClassLoader(loader, new ClassPool(), new File(args[0])).instrument();
        for (int i = 1; i < args.length; i++) {
            report(wicketLoader.loadClass(args[i]));
        }
        // What the agent asks of the loader it registered as a ClassResourceSource.
        ClassResourceSource source = (ClassResourceSource) wicketLoader;
        // This needs at least one class name after the directory. args[1] is the first one.
        System.out.println("getClassResource: " + source.getClassResource(args[1]).toURL());
        // For example, example.pages.HomePage becomes example/pages/HomePage.html.
        String resource = args[1].replace('.', '/') + ".html";
        for (Resource found : source.getLocalResources(resource)) {
            System.out.println("getLocalResources: " + found.toURL());
        }
        System.out.println("getResource: " + wicketLoader.getResource(resource));
    }

    private static void report(Class<?> c) {
        boolean enhanced = false;
        for (Class<?> i : c.getInterfaces()) {
            // The check is by name, with no class literal, so Main still links when the Seam jar
            // is not on the class path. Only the class's own interfaces are checked, not its
            // superclasses' interfaces.
            enhanced |= i.getName().equals("org.jboss.seam.wicket.ioc.InstrumentedComponent");
        }
        System.out.println(c.getName() + " defined by " + c.getClassLoader().getClass().getName()
                + (enhanced ? ": enhanced" : ": not enhanced"));
    }

    /** Defines the example.pages classes itself from the same class files; the rest is its parent's. */
    private static class PageLoader extends ClassLoader {

        PageLoader(ClassLoader parent) {
            super(parent);
        }

        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Only example.pages classes are defined twice. Everything else, Main included, stays
            // shared with the parent.
            if (!name.startsWith("example.pages.")) {
                return super.loadClass(name, resolve);
            }
            try {
                // Paths.get needs a file: URL. If the class file sits in a jar, this throws and
                // surfaces as ClassNotFoundException.
                byte[] b = Files.readAllBytes(Paths.get(getParent().getResource(name.replace('.', '/') + ".class").toURI()));
                return defineClass(name, b, 0, b.length);
            } catch (Exception e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }
}
