/* Stand-in for the class-reloading agent (stubs/javarebel): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

import java.io.File;

/** A directory that classes and resources are served from. */
public class RebelSource {

    private final File dir;

    public RebelSource(File dir) {
        this.dir = dir;
    }

    public File getDir() {
        return dir;
    }
}
