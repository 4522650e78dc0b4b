/*
 * Registers two load-time bytecode processors for the Seam Wicket instrumentor and class loader
 * classes. If the instrumentor class is already loaded by this plugin's class loader, it prints a
 * warning banner about agent order and registers neither. checkDependencies enables the plugin
 * only where the instrumentor's class file is visible. The other getters return fixed strings or
 * null.
 */
package org.zeroturnaround.javarebel.seamwicket;

import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.seamwicket.cbp.JavassistInstrumentorCBP;
import org.zeroturnaround.javarebel.seamwicket.cbp.WicketClassLoaderCBP;

/**
 * Plugin to enable Wicket components enhancement at load time by JBoss Seam.
 * 
 */
public class SeamWicketPlugin implements Plugin {

	private static final String INSTRUMENTER_CLASS = "org.jboss.seam.wicket.ioc.JavassistInstrumentor";
	private static final String CLASSLOADER_CLASS = "org.jboss.seam.wicket.ioc.WicketClassLoader";

	public void preinit() {
		ClassLoader cl = SeamWicketPlugin.class.getClassLoader();
		// A class that is already loaded can no longer be patched as it loads, so the method warns
		// and returns before either processor is registered.
		if (findLoadedClass(cl, INSTRUMENTER_CLASS) != null) {
			Logger log = LoggerFactory.getInstance();
			log.echo("");
			log.echo("#################################################################");
			log.echo("!!! Move jrebel agent before seam-wicket agent in jvm arguments.");
			log.echo("#################################################################");
			log.echo("");
			return;
		}
		// The two processors are meant to be used together: code injected into the class loader
		// writes to fields that the instrumentor processor makes public and adds.
		IntegrationFactory.getInstance().addIntegrationProcessor(cl,
				INSTRUMENTER_CLASS, new JavassistInstrumentorCBP());
		IntegrationFactory.getInstance().addIntegrationProcessor(cl,
				CLASSLOADER_CLASS, new WicketClassLoaderCBP());
	}

	/**
	 * Looks only for the class file through the resource source, so the check itself loads
	 * nothing.
	 */
	public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
		return crs.getClassResource(INSTRUMENTER_CLASS) != null;
	}

	public String getAuthor() {
		return null;
	}

	public String getDescription() {
		return "<li>Lets Seam Wicket integration load-time-weave Wicket components</li>";
	}

	public String getId() {
		return "seam_wicket_plugin";
	}

	public String getName() {
		return "Seam-Wicket plugin";
	}

	public String getSupportedVersions() {
		return null;
	}

	public String getTestedVersions() {
		return null;
	}

	public String getWebsite() {
		return null;
	}
	
	/**
	 * ClassLoader.findLoadedClass is protected, so it is reached by reflection. It reports only
	 * classes already recorded for that loader and never triggers loading. Any reflective failure
	 * is logged and returns null, so preinit goes on to register the processors.
	 */
	private static Class<?> findLoadedClass(ClassLoader cl, String name) {
		try {
			Method m = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
			m.setAccessible(true);
			return (Class<?>) m.invoke(cl, name);
		} catch (Exception e) {
			LoggerFactory.getInstance().error(e);
			return null;
		}
	}

}
