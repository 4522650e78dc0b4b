/*
 * Rewrites Seam's WicketClassLoader as it loads so that it works with javarebel. The loader
 * registers itself and serves classes and resources from rebel source directories through
 * ClassResourceSource. findClass and getResource consult the integration first. During instrument,
 * component classes are handed to the instrumentor as per-class processors instead of being
 * instrumented up front. process first adjusts the pool's copy of JavassistInstrumentor, then
 * applies the patches in a fixed order.
 */
package org.zeroturnaround.javarebel.seamwicket.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.seamwicket.SeamWicketHelper;

/**
 * Patches Seam org.jboss.seam.wicket.ioc.WicketClassLoader which loads and
 * enhances Wicket components supposed to be enhanced.
 * 
 */
public class WicketClassLoaderCBP extends JavassistClassBytecodeProcessor {

    private static final String JR_LOG = "LoggerFactory.getInstance().productPrefix(\"Seam-Wicket\")";

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("java.io");
        cp.importPackage("java.net");
        cp.importPackage("java.util");
        
        // This runs first because later snippets compile against instrumentor members: the public
        // fields, __classpath, and the ClassBytecodeProcessor cast. Without it those snippets
        // would fail to compile in this pool.
        createStubsInJavassistInstrumentor(cp);
        
        // This must precede patchConstructor, whose injected registerClassLoader call passes the
        // loader as a ClassResourceSource.
        implementClassResourceSource(cp, ctClass);
        
        patchConstructor(ctClass);
        
        patchLoadClassMethod(ctClass);
        
        patchFindClassMethod(ctClass);
        
        patchGetResource(ctClass);
        
        patchInstrumentMethod(ctClass);
    }

    /**
     * When the integration reports the resource as replaced, its version is returned; otherwise
     * the method's own body runs. getDeclaredMethod requires WicketClassLoader itself to declare
     * getResource.
     */
    private void patchGetResource(CtClass ctClass) throws CannotCompileException, NotFoundException {
        CtMethod getResource = ctClass.getDeclaredMethod("getResource");
        getResource.insertBefore(
              "Integration integration = IntegrationFactory.getInstance(); "
            + "if (integration.isResourceReplaced($0, $1)) { "
            + "  return integration.findResource($0, $1);"
            + "}");
    }

    /**
     * The reloadable version of a class wins. A null result falls back to the superclass
     * findClass, which may still throw ClassNotFoundException.
     */
    private void patchFindClassMethod(CtClass ctClass) throws CannotCompileException {
        ctClass.addMethod(CtNewMethod.make(
              "protected Class findClass(String name) { "
            + " Class result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" 
            + " if (result != null) {"
            + "   return result;"
            + " }"
            + " return super.findClass($1);" 
        + "}", ctClass));
    }

    private void patchLoadClassMethod(CtClass ctClass) throws NotFoundException,
            CannotCompileException {
        // getMethod also finds an inherited loadClass(String, boolean). Copying it makes it a
        // member of WicketClassLoader so that it can be instrumented.
        CtMethod loadClassMethod = ctClass.getMethod("loadClass", "(Ljava/lang/String;Z)Ljava/lang/Class;");
        loadClassMethod = CtNewMethod.copy(loadClassMethod, ctClass, null);
        ctClass.addMethod(loadClassMethod);
        
        // Inside the copy, a ClassNotFoundException from loadClassByDelegation becomes a null
        // result, so the rest of loadClass runs instead of the exception propagating.
        loadClassMethod.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                if (m.getMethodName().equals("loadClassByDelegation")) {
                    m.replace("try { $_ = $proceed($$);" +
                    "} catch (ClassNotFoundException e) {" +
                    "  $_ = null;" +
                        "}");
                }
            }
        });
    }

    private void patchInstrumentMethod(CtClass ctClass) throws NotFoundException, CannotCompileException {
        CtMethod method = ctClass.getDeclaredMethod("instrument");
        method.instrument(
            new ExprEditor() {
                public void edit(MethodCall m) throws CannotCompileException {
                    // instrumentClassSet is not proceeded, so no classes are instrumented here.
                    // Instead, each rebel source directory goes into both this loader's pool and
                    // __classpath, and the class set is stored in onlyTheseClasses for transform
                    // to use later.
                    if (m.getMethodName().equals("instrumentClassSet")) {
                        m.replace("RebelSource[] rebelSources = " + SeamWicketHelper.class.getName() + ".getRebelSources(this, wicketComponentDirectory);" + 
                            "for (int i = 0; i < rebelSources.length; i++) {" +
                            "  RebelSource rebelSource = rebelSources[i];" +
                            JR_LOG + ".log(\"Adding rebel source to ClassPool classpath: \" + rebelSource.getDir().getAbsolutePath());" +
                            "  this.classPool.insertClassPath(rebelSource.getDir().getAbsolutePath());" +
                            "  this.instrumentor.__classpath.add(rebelSource.getDir().getAbsolutePath());" +
                            "}" +
                            "this.instrumentor.onlyTheseClasses = $1;");
                    } else if (m.getMethodName().equals("loadClass")) {
                        // The package is derived from the class name, for example
                        // "com.acme.HomePage" becomes "com.acme" and then "com/acme". A name with
                        // no dot gives lastIndexOf -1, which max clamps to 0, giving "". The
                        // instrumentor is registered for that class before the load proceeds, so
                        // it processes the bytes as they load. This matches any call named
                        // loadClass in instrument.
                        m.replace(
                           "String packageName = $1.substring(0, Math.max(0, $1.lastIndexOf('.')));" +
                              "this.instrumentor.packagesToInstrument.add(packageName.replace('.', '/'));" +
                              JR_LOG + ".log(\"Adding instrumenter as CBP for class \" + $1);" +
                              "IntegrationFactory.getInstance().addIntegrationProcessor($1, ("
                                  + ClassBytecodeProcessor.class.getName() +") this.instrumentor);" +
                              "$_ = $proceed($$);");
                    } else if (m.getMethodName().equals("insertClassPath")) {
                        // Each entry is recorded before the call proceeds, so pools rebuilt in
                        // transform see the same path. Entries that are neither String nor
                        // LoaderClassPath are only logged there.
                        m.replace(
                              "this.instrumentor.__classpath.add($1);"
                            + "$_ = $proceed($$);");
                    }
                }
            }
        );
    }

    /**
     * Only constructors that call super are patched; constructors delegating through this(...)
     * reach one that does. So each instance is registered once, and packagesToInstrument is reset
     * to a fresh empty HashSet after construction.
     */
    private void patchConstructor(CtClass ctClass) throws CannotCompileException {
        CtConstructor[] constructors = ctClass.getDeclaredConstructors();
        for (CtConstructor constructor : constructors) {
            if (constructor.callsSuper()) {
                constructor.insertAfter(
                    "IntegrationFactory.getInstance().registerClassLoader($0, this);" + 
                    "this.instrumentor.packagesToInstrument = new HashSet();");
            }
        }
    }

    private void implementClassResourceSource(ClassPool cp, CtClass ctClass) throws NotFoundException,
            CannotCompileException {
        CtClass crsClass = cp.get(ClassResourceSource.class.getName());
        ctClass.addInterface(crsClass);
        
        // Add field
        CtField rebelSourcesField = CtField.make(
            "public RebelSource[] rebelSources = null;", ctClass);
        // The field starts null and is filled on first use by getRebelSources under the loader's
        // own monitor. If the helper returns null, it is asked again on the next call.
        ctClass.addField(rebelSourcesField);
        
        // Add methods
        
        ctClass.addMethod(CtNewMethod.make(
            "private synchronized RebelSource[] getRebelSources() { " + 
            " if (this.rebelSources == null) { " + 
            "  this.rebelSources = " + SeamWicketHelper.class.getName() + ".getRebelSources(this, this.wicketComponentDirectory);" +
            " }" +
            " return this.rebelSources;" + 
        "}", ctClass));
        
        // The classpath directories are searched in order, and the first existing file wins. A
        // malformed URL is logged and the search moves to the next directory; null means no
        // directory has the file.
        ctClass.addMethod(CtNewMethod.make(
              "private Resource getLocalResourceImpl(String resourceName) {" 
            + "  RebelSource[] rebelSources = getRebelSources(); "
            + "  File[] classpath = " + SeamWicketHelper.class.getName() + ".getClasspath(rebelSources, this.wicketComponentDirectory);"
            + "  for (int i = 0; i < classpath.length; i++) {"
            + "    File file = new File(classpath[i], resourceName);"
            + "    if (file.exists()) {"
            + JR_LOG + ".log(\"Found resource: \" + file.getAbsolutePath());"
            + "      try {"
            + "        return ResourceUtil.asResource(file.toURL());"
            + "      } catch (MalformedURLException e) {"
            + JR_LOG + ".error(e);"
            + "      }"
            + "    }"
            + "  }"
            + "  return null;" + "}", ctClass));
        
        // A class name maps to a relative file path, for example "a.b.C" becomes "a/b/C.class",
        // which is then searched like any resource.
        ctClass.addMethod(CtNewMethod.make(
              "public Resource getClassResource(String className) { "
            + "  String classResourceName = className.replace('.', '/') + \".class\"; "
            + "  return getLocalResourceImpl(classResourceName);"
            + "}", ctClass));
        
        ctClass.addMethod(CtNewMethod.make(
              "public Resource getLocalResource(String name) { "
            + "  return getLocalResourceImpl(name);"
            + "}", ctClass));
        
        // Unlike getLocalResourceImpl, this collects a match from every directory in order. It
        // returns an empty array when none match.
        ctClass.addMethod(CtNewMethod.make(
              "public Resource[] getLocalResources(String name) {"
            + "  List foundResources = new ArrayList(); "
            + "  RebelSource[] rebelSources = getRebelSources(); "
            + "  File[] classpath = " + SeamWicketHelper.class.getName() + ".getClasspath(rebelSources, this.wicketComponentDirectory);"
            + "  for (int i = 0; i < classpath.length; i++) {"
            + "    File file = new File(classpath[i], name);"
            + "    if (file.exists()) {"
            + JR_LOG + ".log(\"Found local resource: \" + file.getAbsolutePath());"
            + "      try {"
            + "        foundResources.add(ResourceUtil.asResource(file.toURL()));"
            + "      } catch (MalformedURLException e) {"
            + JR_LOG + ".error(e);"
            + "      }"
            + "    }"
            + "  }"
            + "  return foundResources.toArray(new Resource[foundResources.size()]);"
            + "}", ctClass));
    }
    
    private void createStubsInJavassistInstrumentor(ClassPool cp) throws NotFoundException,
            CannotCompileException {
        CtClass instrumentorClass = cp.get("org.jboss.seam.wicket.ioc.JavassistInstrumentor");
        
        CtField onlyTheseClassesField = instrumentorClass.getDeclaredField("onlyTheseClasses");
        onlyTheseClassesField.setModifiers(Modifier.PUBLIC);
        
        CtField packagesToInstrumentField = instrumentorClass.getDeclaredField("packagesToInstrument");
        packagesToInstrumentField.setModifiers(Modifier.PUBLIC);
        
        instrumentorClass.addField(CtField.make(
            "public java.util.List __classpath = new java.util.ArrayList();", instrumentorClass));
        
        instrumentorClass.addInterface(cp.get(ClassBytecodeProcessor.class.getName()));
        
        // The empty-array body exists only so this pool's copy of the instrumentor satisfies the
        // interface for compiling the snippets. The loaded class receives the delegating process
        // from JavassistInstrumentorCBP.
        instrumentorClass.addMethod(CtNewMethod.make(
            "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) { " +
            " return new byte[0];" +
        "}", instrumentorClass));
    }
}
