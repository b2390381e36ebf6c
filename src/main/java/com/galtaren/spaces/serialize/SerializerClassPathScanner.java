/*
 * Finds classes marked with ClassSerializer inside jars on the class path and registers them with
 * SerializerRegistry, which also builds their serialization info. findClassPaths turns each
 * java.class.path entry into a URL, and cacheAnnotatedClassesForSerialization opens every URL as a
 * jar. It reads each matching class file with javassist, so the annotation is checked from
 * bytecode, and only then loads the class by name. An unreadable jar or class file, or a class
 * that fails to load or register, is logged and the scan moves on.
 */
package com.galtaren.spaces.serialize;

import com.galtaren.log.Log;
import com.galtaren.log.LogFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;

public class SerializerClassPathScanner {
	private static Log logger = LogFactory.getLog(SerializerClassPathScanner.class);

	private static URL[] findClassPaths() {
		List<URL> list = new ArrayList<URL>();
		String classpath = System.getProperty("java.class.path");
		StringTokenizer tokenizer = new StringTokenizer(classpath, File.pathSeparator);
		while (tokenizer.hasMoreTokens()) {

			String path = tokenizer.nextToken();
			File fp = new File(path);
			// A missing entry is only warned about and is still added, so opening it later fails
			// and is logged for that jar.
			if (!fp.exists())
				logger.warn("File in java.class.path does not exist: " + fp);
			try {
				list.add(fp.toURL());
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		}

		return list.toArray(new URL[list.size()]);
	}

	@SuppressWarnings("unchecked")
	public void cacheAnnotatedClassesForSerialization(String packageName) {

		Class annotClass = ClassSerializer.class;
		// Jar entry names use slashes, so "a.b" becomes "a/b", and the prefix match also takes
		// classes in subpackages.
		String modifiedPackageName = packageName.replace(".", "/");

		logger.info("Looking for annotation: " + annotClass.getName() + " in packages: " + packageName);
		URL[] allUrls = findClassPaths();
		for (URL currentUrl : allUrls) {

			try (JarInputStream jis = new JarInputStream(currentUrl.openStream())) {
				for (JarEntry je = jis.getNextJarEntry(); je != null; je = jis.getNextJarEntry()) {
					if (je.getName().startsWith(modifiedPackageName) && je.getName().endsWith(".class")) {

						// The bytes are loaded through this class's loader by entry name, not from
						// the jar stream itself, so a same-named class earlier on the class path
						// wins.
						// A class file that cannot be read is logged and the scan goes on.
						ClassFile cf;
						try (InputStream is = this.getClass().getClassLoader().getResourceAsStream(je.getName())) {
							cf = new ClassFile(new DataInputStream(is));
						} catch (IOException ex) {
							logger.error("Unable to read class file: " + je.getName() + " ,will continue", ex);
							continue;
						}
						// Only runtime-visible annotations are read here, so ClassSerializer is
						// found only when it is retained at runtime.
						AnnotationsAttribute aInfo = (AnnotationsAttribute) cf.getAttribute(AnnotationsAttribute.visibleTag);
						if (aInfo != null) {
							if (aInfo.getAnnotation(annotClass.getName()) != null) {
								logger.debug("Annotation match found for class" + cf.getName());
								try {

									Class cls = Class.forName(cf.getName());

									SerializerRegistry.registerClass(cls);

								} catch (Exception ex) {

									logger.error("Unable to get the class for file: " + cf.getName() + " will Continue", ex);
								}

							}
						}
					}
				}

			} catch (IOException ex) {
				logger.error("Unable to read jar file at location: " + currentUrl.getFile() + " ,will continue", ex);
			}

		}
	}

	public static void registerClassManually(Class cls) throws Exception {
		try {
			SerializerRegistry.registerClass(cls);
		} catch (RuntimeException re) {
			// A duplicate is recognised by the message suffix that registerClass throws, so
			// registering one class twice is silently ignored, while any other runtime error is
			// rethrown.
			if (!re.getMessage().endsWith(" is already registered")) {
				throw re;
			}
		}
	}

}
