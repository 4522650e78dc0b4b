/* Stand-in for Seam's wicket module (stubs/seam-wicket): only the members the plug-in's patches name. */
package org.jboss.seam.wicket.ioc;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javassist.ClassPool;
import javassist.Loader;
import javassist.LoaderClassPath;
import javassist.NotFoundException;

/** Loads the enhanced component classes of a directory (WEB-INF/wicket) from its pool. */
public class WicketClassLoader extends Loader {

    private File wicketComponentDirectory;

    private ClassPool classPool;

    private JavassistInstrumentor instrumentor;

    private ClassLoader parent;

    private Set<String> classes = new HashSet<String>();

    public WicketClassLoader(ClassLoader parent, ClassPool classPool, File wicketComponentDirectory) {
        super(parent, classPool);
        this.parent = parent;
        this.classPool = classPool;
        this.wicketComponentDirectory = wicketComponentDirectory;
        this.instrumentor = new JavassistInstrumentor(classPool);
    }

    public WicketClassLoader instrument() throws NotFoundException, ClassNotFoundException {
        classPool.insertClassPath(wicketComponentDirectory.getAbsolutePath());
        classPool.insertClassPath(new LoaderClassPath(parent));
        collectClasses(wicketComponentDirectory, "");
        instrumentor.instrumentClassSet(classes);
        for (String name : classes) {
            loadClass(name);
        }
        return this;
    }

    private void collectClasses(File dir, String prefix) {
        for (File file : dir.listFiles()) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                collectClasses(file, name + ".");
            } else if (name.endsWith(".class")) {
                classes.add(name.substring(0, name.length() - ".class".length()));
            }
        }
    }

    /** Component classes are loaded here, everything else by the parent. */
    protected Class<?> loadClassByDelegation(String name) throws ClassNotFoundException {
        return classes.contains(name) ? null : delegateToParent(name);
    }

    public URL getResource(String name) {
        File file = new File(wicketComponentDirectory, name);
        if (!file.exists()) {
            return parent.getResource(name);
        }
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }
}
