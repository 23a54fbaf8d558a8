/*
 * JDBC driver that registers an instance with DriverManager in its static initializer and turns a
 * jdbc:msteams: URL plus Properties into an MSTeamsConnection. connect first copies every
 * Properties entry and then sets the URL's pairs, so a URL pair is applied after a Properties
 * entry with the same name.
 */
package cdata.jdbc.msteams;

import BelnoTix.ConnectionProperties;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver: takes jdbc:msteams:Name=Value;Name=Value; merged with the given Properties.
 */
public class MSTeamsDriver implements Driver {
    private static final String PREFIX = "jdbc:msteams:";

    static {
        try {
            DriverManager.registerDriver(new MSTeamsDriver());
        } catch (SQLException e) {
            // If registration fails, class loading fails with an initializer error instead of
            // leaving an unregistered driver.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            // The Driver contract uses null, not an exception, so that DriverManager can try
            // another driver for a URL that is not ours.
            return null;
        }
        ConnectionProperties properties = new ConnectionProperties();
        if (info != null) {
            for (String name : info.stringPropertyNames()) {
                properties.set(name, info.getProperty(name));
            }
        }
        // For example, "jdbc:msteams:PageSize=2;Url=a=b;" gives PageSize=2 and Url=a=b, because
        // only the first '=' splits the pair; pieces such as "" or "=v" are skipped because equals
        // must be above 0.
        for (String pair : url.substring(PREFIX.length()).split(";")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                properties.set(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
            }
        }
        return new MSTeamsConnection(properties);
    }

    @Override
    public boolean acceptsURL(String url) {
        // The prefix is matched ignoring case, so JDBC:MSTEAMS: is accepted too.
        return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("The driver does not use java.util.logging's parent logger.");
    }
}
