/* Stand-in for the class-reloading agent (stubs/javarebel): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

/** Changes the bytes of a class as it loads. */
public interface ClassBytecodeProcessor {

    byte[] process(ClassLoader cl, String classname, byte[] bytecode);
}
