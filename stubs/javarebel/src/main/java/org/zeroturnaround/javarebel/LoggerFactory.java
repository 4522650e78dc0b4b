/* Stand-in for the class-reloading agent (stubs/javarebel): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

/** Gives the agent's Logger. */
public class LoggerFactory {

    private static final Logger INSTANCE = new Logger("Agent");

    public static Logger getInstance() {
        return INSTANCE;
    }
}
