/*
 * Appends URLs to a URLClassLoader's search path at runtime by calling its protected addURL
 * through reflection.
 */
package com.zalvono.lang;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader specific tools
 *
 */
public class ClassLoaderTools {

  public static void addURL(ClassLoader classLoader, URL... urls) {
    if (!(classLoader instanceof URLClassLoader)) {
      throw new IllegalArgumentException("Provided classloader needs to be of type URLClassLoader");
    }

    // Any reflection failure, including refused access, is rethrown wrapped in a RuntimeException;
    // URLs added before the failure stay added.
    try {
      final Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
      method.setAccessible(true);
      for (URL url : urls) {
        method.invoke(classLoader, url);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
