/* Stand-in for the class-reloading agent (stubs/javarebel): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

/** The agent: loads the plug-ins of -Drebel.plugins, enables them and runs the processors on each class. */
public class Agent implements ClassFileTransformer {

    private final Integration integration = IntegrationFactory.getInstance();

    private final List<Plugin> plugins = new ArrayList<Plugin>();

    public static void premain(String args, Instrumentation inst) throws Exception {
        Agent agent = new Agent();
        String paths = System.getProperty("rebel.plugins");
        if (paths != null) {
            for (String path : paths.split(File.pathSeparator)) {
                JarFile jar = new JarFile(path);
                inst.appendToSystemClassLoaderSearch(jar);
                String name = jar.getManifest().getMainAttributes().getValue("JavaRebel-Plugin");
                agent.plugins.add((Plugin) ClassLoader.getSystemClassLoader().loadClass(name).newInstance());
            }
        }
        inst.addTransformer(agent);
    }

    public byte[] transform(final ClassLoader loader, String className, Class<?> redefined,
            ProtectionDomain domain, byte[] bytecode) {
        if (loader == null || className == null) {
            return null;
        }
        try {
            enablePlugins(loader);
            return integration.process(loader, className, bytecode);
        } catch (Throwable e) {
            LoggerFactory.getInstance().error(e);
            return null;
        }
    }

    /** Asks each plug-in not yet enabled whether its dependencies are found through this loader. */
    private synchronized void enablePlugins(final ClassLoader loader) {
        ClassResourceSource source = new ClassResourceSource() {
            public Resource getLocalResource(String name) {
                return ResourceUtil.asResource(loader.getResource(name));
            }

            public Resource[] getLocalResources(String name) {
                Resource resource = getLocalResource(name);
                return resource == null ? new Resource[0] : new Resource[] { resource };
            }

            public Resource getClassResource(String className) {
                return getLocalResource(className.replace('.', '/') + ".class");
            }
        };
        for (Iterator<Plugin> i = plugins.iterator(); i.hasNext();) {
            Plugin plugin = i.next();
            if (plugin.checkDependencies(loader, source)) {
                i.remove();
                plugin.preinit();
                LoggerFactory.getInstance().echo(plugin.getName() + " (" + plugin.getId() + ") enabled");
            }
        }
    }
}
