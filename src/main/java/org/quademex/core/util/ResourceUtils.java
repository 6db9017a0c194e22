package org.quademex.core.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ResourceUtils {

	/**
	 * @param resource the full name of a class-path resource, such as "org/quademex/Foo.xml"
	 * @param clazz the class whose loader finds the resource
	 * @throws NullPointerException when there is no such resource
	 */
	public static InputStream getResourceAsStream(String resource, Class clazz) {
		// The class loader takes the name without a leading slash; a class from the bootstrap
		// loader has a null loader here and also ends in NullPointerException.
		InputStream in = clazz.getClassLoader().getResourceAsStream(resource);
		if (in == null) {
			throw new NullPointerException("resource [" + resource + "] not found");
		}
		return in;
	}

	/**
	 * Accepts null, and close errors are dropped so this can sit in finally blocks.
	 */
	public static void closeResource(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Loads a class-path resource, else the file of that path.
	 * @throws IOException when there is neither
	 */
	public static Properties getResourceAsProperties(String resource, Class clazz) throws IOException {
		InputStream in;
		try {
			in = getResourceAsStream(resource, clazz);
		} catch (NullPointerException notOnClassPath) {
			in = new FileInputStream(resource);
		}
		try {
			Properties properties = new Properties();
			// Properties.load reads the stream as ISO 8859-1.
			properties.load(in);
			return properties;
		} finally {
			closeResource(in);
		}
	}
}
