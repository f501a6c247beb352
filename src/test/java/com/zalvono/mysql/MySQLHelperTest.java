/*
 * Tests fetching the MySQL connector jar into web/WEB-INF/lib under a temporary home, with every
 * https request served by a stub that sends two bytes and then fails. Each call goes through a
 * proxy configuration whose class is defined by a child URLClassLoader, and the test checks what
 * the fetch adds to that loader. When there is no lib directory nothing is added; an existing jar
 * is left untouched; and a broken download leaves no file but still adds the jar's URL.
 * ClassLoaderTools.addURL is expected to refuse the system loader.
 */
package com.zalvono.mysql;

import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.example.Example;
import com.zalvono.lang.ClassLoaderTools;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MySQLHelperTest {
  @TempDir
  Path home;

  /**
   * The download host sends two bytes and then drops the connection.
   */
  @BeforeAll
  static void dropDownloads() {
    // The stream handler factory can be set only once per JVM, hence a static @BeforeAll;
    // returning null for other protocols leaves their default handlers in place.
    URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
      @Override
      protected URLConnection openConnection(URL url) {
        return new URLConnection(url) {
          @Override
          public void connect() {
          }

          @Override
          public InputStream getInputStream() {
            return new InputStream() {
              private int sent;

              @Override
              public int read() throws IOException {
                // Sends two bytes, then fails each later read, so the copy breaks partway.
                if (sent++ < 2) {
                  return 'P';
                }
                throw new IOException("Connection reset");
              }
            };
          }
        };
      }
    });
  }

  /**
   * Fetches the connector for a configuration whose class the given loader defined, as a web container's loader
   * defines the application's classes.
   */
  private void download(URLClassLoader loader) {
    Example.Settings settings = new Example.Settings("jdbc:mysql://127.0.0.1:3306/test", "root", "");
    settings.home = home;
    // The proxy's class is defined in loader, and method.invoke forwards each interface call to
    // settings.
    MySQLHelper.downloadMySQLConnector((ZalvonoConfiguration) Proxy.newProxyInstance(loader,
        new Class<?>[]{ZalvonoConfiguration.class}, (proxy, method, args) -> method.invoke(settings, args)));
  }

  @Test
  void connectorFetch() throws IOException {
    URLClassLoader loader = new URLClassLoader(new URL[0], getClass().getClassLoader());
    download(loader);
    // Without the lib directory the fetch adds nothing and creates no web directory.
    assertArrayEquals(new URL[0], loader.getURLs());
    assertFalse(Files.exists(home.resolve("web")));

    Path lib = Files.createDirectories(home.resolve("web/WEB-INF/lib"));
    Path jar = lib.resolve("mysql-connector-java-9.5.0.jar");
    Files.writeString(jar, "jar");
    download(loader);
    assertArrayEquals(new URL[0], loader.getURLs());
    // An existing jar is neither overwritten nor added to the loader.
    assertEquals("jar", Files.readString(jar));

    // The download drops partway: the failure is logged, no partial jar stays and the jar's path still joins the loader.
    Files.delete(jar);
    download(loader);
    // Exactly one URL, the jar's path, is expected even though the file is gone.
    assertArrayEquals(new URL[]{jar.toUri().toURL()}, loader.getURLs());
    assertFalse(Files.exists(jar));
  }

  @Test
  void addURLRefusesOtherLoaders() {
    assertThrows(IllegalArgumentException.class,
        () -> ClassLoaderTools.addURL(ClassLoader.getSystemClassLoader(), home.toUri().toURL()));
  }
}
