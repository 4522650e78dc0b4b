/* Stand-in for the class-reloading agent (stubs/javarebel): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

/** Finds the resources and class files of a class loader. */
public interface ClassResourceSource {

    Resource getLocalResource(String name);

    Resource[] getLocalResources(String name);

    Resource getClassResource(String className);
}
