package com.zalvono.mysql;

import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.lang.ClassLoaderTools;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Help ensure that the right MySQL JDBC connector jar is on the classpath.
 *
 */
public class MySQLHelper {
  private static final String MySQLConnectorBaseURL = "https://downloads.example/mysql/";

  private static final Logger logger = LoggerFactory.getLogger(MySQLHelper.class);

  /**
   * Downloads the MySQL connector jar into the WEB-INF/lib directory if it is not there yet and adds it to the
   * classpath.
   *
   * @param configuration The system configuration.
   */
  public static void downloadMySQLConnector(ZalvonoConfiguration configuration) {
    // Only a web/WEB-INF/lib directory under the home directory is used; if it is absent, nothing
    // is downloaded and nothing is added to the classpath.
    Path webLIBPath = configuration.homeDirectory().resolve("web/WEB-INF/lib");
    if (!Files.isDirectory(webLIBPath)) {
      logger.error("Unable to locate WEB-INF/lib directory so we won't try to download the MySQL connector jar. " +
          "This is unexpected when running in production. [" + webLIBPath + "] does not exist.");
      return;
    }

    // The file name carries the configured connector version, so a version change triggers a new
    // download while older jars stay in place.
    String connectorJarFileName = String.format("mysql-connector-java-%s.jar", configuration.databaseMySQLConnectorVersion());
    String downloadURL = MySQLConnectorBaseURL + connectorJarFileName;
    Path connectorJarPath = webLIBPath.resolve(connectorJarFileName);
    // When the jar already exists, no download happens and this method does not add it to the
    // classpath either.
    if (Files.notExists(connectorJarPath)) {
      try (InputStream is = new URL(downloadURL).openStream()) {
        Files.copy(is, connectorJarPath);
      } catch (IOException e) {
        // A download failure removes any partial jar, so the next startup downloads again, and is
        // only logged, not rethrown; execution still continues to the classpath step below.
        connectorJarPath.toFile().delete();
        String canonicalPathName = getCanonicalPathName(webLIBPath);
        logger.error("\n\n Error: An attempt to download the MySQL connector jar failed.\n\n" +
            " If you unable to provide outbound network access for this download to occur during the initial startup, you" +
            " may optionally download this jar ahead of time and add it to the classpath.\n\n" +
            " To do this, download the jar and place in the WEB-INF/lib directory.\n" +
            "    URL: [" + downloadURL + "]\n" +
            "    WEB-INF/lib directory: [" + canonicalPathName + "]\n\n" +
            " Note, the version of this jar is subject to change with product updates.", e);
      }

      // Add the jar to the classpath
      try {
        // The jar is added to the class loader that loaded the configuration class, so the driver
        // can be found without a restart.
        ClassLoaderTools.addURL(configuration.getClass().getClassLoader(), connectorJarPath.toUri().toURL());
      } catch (MalformedURLException e) {
        logger.error("Unable to add the MySQL jar to the classpath.", e);
      }
    }
  }

  /**
   * Falls back to the plain path text when the canonical path cannot be resolved, so the error
   * message can always name the directory.
   */
  private static String getCanonicalPathName(Path webLIBPath) {
    try {
      return webLIBPath.toFile().getCanonicalPath();
    } catch (IOException ee) {
      return webLIBPath.toString();
    }
  }
}
