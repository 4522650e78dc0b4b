/* Stand-in for the class-reloading agent (stubs/javarebel): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

/** Gives the agent's Integration. */
public class IntegrationFactory {

    private static final Integration INSTANCE = new Integration();

    public static Integration getInstance() {
        return INSTANCE;
    }
}
