/* Stand-in for Seam's wicket module (stubs/seam-wicket): only the members the plug-in's patches name. */
package org.jboss.seam.wicket.ioc;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

/** Enhances component classes (they implement InstrumentedComponent); also a -javaagent. */
public class JavassistInstrumentor implements ClassFileTransformer {

    private ClassPool classPool;

    /** Packages in internal form (a/b). */
    private Set<String> packagesToInstrument;

    private Set<String> onlyTheseClasses;

    public JavassistInstrumentor(ClassPool classPool) {
        this(classPool, new HashSet<String>());
    }

    public JavassistInstrumentor(ClassPool classPool, Set<String> packagesToInstrument) {
        this.classPool = classPool;
        this.packagesToInstrument = packagesToInstrument;
    }

    public void instrumentClassSet(Set<String> classes) throws NotFoundException {
        onlyTheseClasses = classes;
        CtClass marker = classPool.get(InstrumentedComponent.class.getName());
        for (String name : classes) {
            instrumentClass(classPool.get(name), marker);
        }
    }

    public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
            ProtectionDomain domain, byte[] bytes) {
        int i = className.lastIndexOf('/');
        if (i < 0 || !packagesToInstrument.contains(className.substring(0, i))) {
            return null;
        }
        try {
            CtClass marker = classPool.get(InstrumentedComponent.class.getName());
            CtClass ctClass = classPool.makeClass(new ByteArrayInputStream(bytes));
            return instrumentClass(ctClass, marker) ? ctClass.toBytecode() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This stub only adds the InstrumentedComponent marker interface; Seam's instrumentor also
     * rewrites the class's fields and methods for injection.
     */
    private boolean instrumentClass(CtClass ctClass, CtClass marker) throws NotFoundException {
        if (ctClass.isInterface() || ctClass.subtypeOf(marker)
                || (onlyTheseClasses != null && !onlyTheseClasses.contains(ctClass.getName()))) {
            return false;
        }
        ctClass.addInterface(marker);
        return true;
    }

    public static void premain(String args, Instrumentation instrumentation) {
        initAgent(instrumentation);
    }

    private static void initAgent(Instrumentation instrumentation) {
        Set<String> packages = new HashSet<String>();
        String names = System.getProperty("org.jboss.seam.wicket.instrumented-packages");
        if (names != null) {
            for (String name : names.split(",")) {
                packages.add(name.trim().replace('.', '/'));
            }
        }
        instrumentation.addTransformer(new JavassistInstrumentor(new ClassPool(true), packages));
    }
}
