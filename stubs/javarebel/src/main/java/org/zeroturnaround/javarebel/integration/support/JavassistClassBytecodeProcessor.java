/* Stand-in for the class-reloading agent (stubs/javarebel): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.LoggerFactory;

/** A processor that edits the class with javassist, in a pool on the system path and the class's loader. */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

    public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {
        try {
            ClassPool cp = new ClassPool(true);
            cp.appendClassPath(new LoaderClassPath(cl));
            CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
            process(cp, cl, ctClass);
            return ctClass.toBytecode();
        } catch (Exception e) {
            LoggerFactory.getInstance().error(e);
            return bytecode;
        }
    }

    public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;
}
