/* Stand-in for the class-reloading agent (stubs/javarebel): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the registered processors and class loaders' resource sources. */
public class Integration {

    private final List<Object[]> processors = new CopyOnWriteArrayList<Object[]>();

    private final Map<ClassLoader, ClassResourceSource> sources = new Hashtable<ClassLoader, ClassResourceSource>();

    /** For the named class when it is defined by that loader or a loader below it. */
    public void addIntegrationProcessor(ClassLoader cl, String classname, ClassBytecodeProcessor processor) {
        processors.add(new Object[] { cl, classname, processor });
    }

    /** For the named class in any loader. */
    public void addIntegrationProcessor(String classname, ClassBytecodeProcessor processor) {
        addIntegrationProcessor(null, classname, processor);
    }

    /** For every class; the stand-in does not use the flag. */
    public void addIntegrationProcessor(ClassBytecodeProcessor processor, boolean flag) {
        addIntegrationProcessor(null, null, processor);
    }

    public void registerClassLoader(ClassLoader cl, ClassResourceSource source) {
        sources.put(cl, source);
    }

    public boolean isResourceReplaced(ClassLoader cl, String name) {
        return findResource(cl, name) != null;
    }

    public URL findResource(ClassLoader cl, String name) {
        ClassResourceSource source = sources.get(cl);
        Resource resource = source == null ? null : source.getLocalResource(name);
        return resource == null ? null : resource.toURL();
    }

    /** The stand-in reloads nothing. */
    public Class<?> findReloadableClass(ClassLoader cl, String name) {
        return null;
    }

    /** Runs the matching processors in the order registered; className is internal (a/b/C). */
    byte[] process(ClassLoader cl, String className, byte[] bytecode) {
        String name = className.replace('/', '.');
        for (Object[] p : processors) {
            if ((p[1] == null || p[1].equals(name)) && (p[0] == null || isBelow(cl, (ClassLoader) p[0]))) {
                bytecode = ((ClassBytecodeProcessor) p[2]).process(cl, className, bytecode);
            }
        }
        return bytecode;
    }

    private static boolean isBelow(ClassLoader cl, ClassLoader ancestor) {
        for (; cl != null; cl = cl.getParent()) {
            if (cl == ancestor) {
                return true;
            }
        }
        return false;
    }
}
