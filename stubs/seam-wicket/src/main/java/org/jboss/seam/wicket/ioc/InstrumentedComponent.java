/* Stand-in for Seam's wicket module (stubs/seam-wicket): only the members the plug-in's patches name. */
package org.jboss.seam.wicket.ioc;

/** Marks an enhanced component class. */
public interface InstrumentedComponent {
}
