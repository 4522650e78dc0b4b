/* Stand-in for the class-reloading agent (stubs/javarebel): only what the plug-in calls. */
package org.zeroturnaround.javarebel;

/** Prints the agent's messages. */
public class Logger {

    private final String prefix;

    Logger(String prefix) {
        this.prefix = prefix;
    }

    public void echo(String message) {
        System.out.println(message);
    }

    public void log(String message) {
        System.out.println("[" + prefix + "] " + message);
    }

    public void error(Throwable e) {
        e.printStackTrace();
    }

    public Logger productPrefix(String prefix) {
        return new Logger(prefix);
    }
}
