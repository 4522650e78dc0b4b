/* Stand-in for the class-reloading agent (stubs/javarebel): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

import java.net.URL;

/** A resource found by a ClassResourceSource. */
public interface Resource {

    URL toURL();
}
