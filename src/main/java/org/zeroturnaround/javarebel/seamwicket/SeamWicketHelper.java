package org.zeroturnaround.javarebel.seamwicket;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;

/**
 * Finds the rebel source directories of a Wicket component directory, called from the code that
 * WicketClassLoaderCBP injects.
 */
public class SeamWicketHelper {

	/**
	 * One RebelSource per dir inside classpath of the rebel.xml in the component directory, in
	 * document order. Empty when there is no rebel.xml or it cannot be read.
	 */
	public static RebelSource[] getRebelSources(ClassLoader loader, File wicketComponentDirectory) {
		List<RebelSource> rebelSources = new ArrayList<RebelSource>();
		File rebelXml = new File(wicketComponentDirectory, "rebel.xml");
		if (rebelXml.isFile()) {
			try {
				NodeList classpaths = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(rebelXml).getElementsByTagName("classpath");
				for (int i = 0; i < classpaths.getLength(); i++) {
					// getElementsByTagName searches all descendants, so a dir anywhere inside a
					// classpath element counts, while a dir outside one (as under web) does not.
					NodeList dirs = ((Element) classpaths.item(i)).getElementsByTagName("dir");
					for (int j = 0; j < dirs.getLength(); j++) {
						rebelSources.add(new RebelSource(new File(((Element) dirs.item(j)).getAttribute("name"))));
					}
				}
			} catch (Exception e) {
				// A parse or I/O failure is logged, not thrown. Sources added before the failure
				// stay in the result.
				LoggerFactory.getInstance().error(e);
			}
		}
		// The result is never null. With no rebel.xml or no dir elements it is a zero-length
		// array.
		return rebelSources.toArray(new RebelSource[rebelSources.size()]);
	}

	/**
	 * The directory of each rebel source in order, then the component directory. rebelSources may
	 * be null.
	 */
	public static File[] getClasspath(RebelSource[] rebelSources, File wicketComponentDirectory) {
		List<File> classpath = new ArrayList<File>();
		if (rebelSources != null) {
			for (RebelSource rebelSource : rebelSources) {
				classpath.add(rebelSource.getDir());
			}
		}
		// The component directory always comes last, after every rebel source, and appears even
		// when rebelSources is null or empty.
		classpath.add(wicketComponentDirectory);
		return classpath.toArray(new File[classpath.size()]);
	}
}
