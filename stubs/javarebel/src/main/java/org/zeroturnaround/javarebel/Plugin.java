/* Stand-in for the class-reloading agent (stubs/javarebel): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

/** A plug-in that the agent enables once its dependencies are found. */
public interface Plugin {

    void preinit();

    boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);

    String getAuthor();

    String getDescription();

    String getId();

    String getName();

    String getSupportedVersions();

    String getTestedVersions();

    String getWebsite();
}
