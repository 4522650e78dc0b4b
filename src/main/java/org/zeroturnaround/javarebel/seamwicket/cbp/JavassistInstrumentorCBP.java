/*
 * Rewrites Seam's JavassistInstrumentor as it loads so that it serves as a javarebel
 * ClassBytecodeProcessor rather than a JVM transformer. process makes two fields public and adds a
 * __classpath list, which the patched WicketClassLoader fills. It adds a process method that
 * delegates to transform. Inside transform, every ClassPool.get call is redirected to a fresh pool
 * built from __classpath. In initAgent, addTransformer calls are swapped for registration with
 * IntegrationFactory.
 */
package org.zeroturnaround.javarebel.seamwicket.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Patches Seam org.jboss.seam.wicket.ioc.JavassistInstrumentor which enhances
 * Wicket components supposed to be enhanced.
 * 
 */
public class JavassistInstrumentorCBP extends JavassistClassBytecodeProcessor {
    
    /**
     * This is a source snippet, not a logger, and it is spliced into generated code. It compiles
     * unqualified only because process imports org.zeroturnaround.javarebel into the pool.
     */
    private static final String JR_LOG = "LoggerFactory.getInstance().productPrefix(\"Seam-Wicket\")";
    
    /**
     * The match is on javassist.ClassPool, the application's own Javassist, not the bundled copy
     * used here. Each matched get call builds a new ClassPool(true) and replays every __classpath
     * entry into it: Strings as paths and LoaderClassPath objects as loader paths. Any other entry
     * type is logged and skipped. The class is then looked up in that pool.
     */
    private class MethodCallReplaceExprEditorSupport extends ExprEditor {

        public void edit(MethodCall m) throws CannotCompileException {
            if ("get".equals(m.getMethodName()) && "javassist.ClassPool".equals(m.getClassName())) {
                m.replace("{" +
                    "    _this.classPool = new javassist.ClassPool(true);" +
                    "    for (java.util.Iterator iter = this.__classpath.iterator(); iter.hasNext();) {" +
                    "      Object o = iter.next();" +
                    "      if (o instanceof String) {" +
                    "        _this.classPool.insertClassPath((String) o);" +
                    "      } else if (o instanceof javassist.LoaderClassPath) {" +
                    "        _this.classPool.insertClassPath((javassist.LoaderClassPath) o);" +
                    "      } else {" +
                    JR_LOG + ".log(\"Unexpected classpath type: \" + o.getClass().getName());" +
                    "      }" +
                    "    }" +
                    "  $_ = _this.classPool.get($1);" +
                "}");
            }
        }
    }

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");
        
        // setModifiers replaces the whole modifier set, so the field ends up plain public. The
        // WicketClassLoader patch then assigns onlyTheseClasses and packagesToInstrument directly.
        CtField onlyTheseClassesField = ctClass.getDeclaredField("onlyTheseClasses");
        onlyTheseClassesField.setModifiers(Modifier.PUBLIC);
        
        CtField packagesToInstrumentField = ctClass.getDeclaredField("packagesToInstrument");
        packagesToInstrumentField.setModifiers(Modifier.PUBLIC);
        
        // The list starts empty. It records classpath entries as the patched WicketClassLoader
        // adds them, so every fresh pool sees the same path.
        ctClass.addField(CtField.make(
            "public java.util.List __classpath = new java.util.ArrayList();", ctClass));
        
        // The interface must be added before initAgent is patched, because the replacement code
        // there casts the instrumentor to ClassBytecodeProcessor.
        ctClass.addInterface(cp.get(ClassBytecodeProcessor.class.getName()));
        
        // transform is called with null for the class being redefined and for the protection
        // domain. A null result keeps the incoming bytes, so this process never returns null.
        ctClass.addMethod(CtNewMethod.make(
            "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) { " +
            " byte[] transformedBytes = this.transform(cl, classname, null, null, bytecode);" +
            " if (transformedBytes != null) {" +
            "   bytecode = transformedBytes;" +
            " }" +
            " return bytecode;" +
        "}", ctClass));
        
        // Patch method #1
        
        CtMethod m = ctClass.getDeclaredMethod("transform");
        // The local variable is declared and then assigned at method entry, so _this is set before
        // any replaced ClassPool.get call runs in the same method.
        m.addLocalVariable("_this", ctClass);
        m.insertBefore("_this = this;");
        m.instrument(new MethodCallReplaceExprEditorSupport());
        
        // Patch method #2
        
        CtMethod initAgent = ctClass.getDeclaredMethod("initAgent");
        // Each addTransformer call is replaced entirely: its first argument is cast to
        // ClassBytecodeProcessor and registered with IntegrationFactory, and the transformer is
        // never handed to the JVM.
        initAgent.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                if ("addTransformer".equals(m.getMethodName())) {
                    m.replace("{" +
                        "  IntegrationFactory.getInstance().addIntegrationProcessor((" + ClassBytecodeProcessor.class.getName() + ")$1, false);" +
                    "}");
                }
            }
        }
        );
        
    }
}
