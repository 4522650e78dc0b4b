/* Stand-in for the class-reloading agent (stubs/javarebel): only what the plug-in calls. */
package org.zeroturnaround.javarebel.integration.util;

import java.net.URL;

import org.zeroturnaround.javarebel.Resource;

/** Makes Resources. */
public class ResourceUtil {

    /** The URL as a Resource; null for null. */
    public static Resource asResource(final URL url) {
        if (url == null) {
            return null;
        }
        return new Resource() {
            public URL toURL() {
                return url;
            }
        };
    }
}
