/*
 * Base MyBatis Guice setup for the Zalvono modules. Subclasses supply the data source through
 * installDataSourceProvider, which initialize calls first. The shared setup then registers type
 * handlers for five Java types, uses JDBC transactions, scopes the local cache to a statement,
 * maps underscore columns to camel case and picks a database id from the vendor.
 */
package com.zalvono.mybatis.guice;

import com.google.inject.name.Names;
import com.zalvono.mybatis.LocalDateTypeHandler;
import com.zalvono.mybatis.LocaleTypeHandler;
import com.zalvono.mybatis.URLTypeHandler;
import com.zalvono.mybatis.UUIDTypeHandler;
import com.zalvono.mybatis.ZonedDateTimeTypeHandler;

import java.net.URL;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.ibatis.mapping.VendorDatabaseIdProvider;
import org.apache.ibatis.session.LocalCacheScope;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.mybatis.guice.MyBatisModule;

/**
 * Shared code for Zalvono modules
 *
 */
public abstract class ZalvonoMyBatisModule extends MyBatisModule {
  protected abstract void installDataSourceProvider();

  @Override
  protected void initialize() {
    installDataSourceProvider();

    handleType(ZonedDateTime.class).with(ZonedDateTimeTypeHandler.class);
    handleType(Locale.class).with(LocaleTypeHandler.class);
    handleType(LocalDate.class).with(LocalDateTypeHandler.class);
    handleType(UUID.class).with(UUIDTypeHandler.class);
    handleType(URL.class).with(URLTypeHandler.class);

    environmentId("development");
    bindTransactionFactoryType(JdbcTransactionFactory.class);
    // STATEMENT scope clears the session's local cache after each statement, so repeated selects
    // in one session query the database again.
    localCacheScope(LocalCacheScope.STATEMENT);
    bindConstant().annotatedWith(Names.named("mybatis.configuration.mapUnderscoreToCamelCase")).to(true);

    // The JDBC product name is matched against these property keys, so MySQL yields "mysql" and
    // PostgreSQL "postgresql"; the properties are reset on every call before delegating.
    bindDatabaseIdProvider(new VendorDatabaseIdProvider() {
      @Override
      public String getDatabaseId(DataSource dataSource) {
        Properties p = new Properties();
        p.setProperty("MySQL", "mysql");
        p.setProperty("PostgreSQL", "postgresql");
        setProperties(p);
        return super.getDatabaseId(dataSource);
      }
    });
  }
}
