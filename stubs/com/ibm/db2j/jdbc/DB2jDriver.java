// Stand-in for the embedded database driver com.ibm.db2j.jdbc.DB2jDriver, which is
// not available. It hands jdbc:db2j:<directory>[;create=true] on to an H2
// database kept inside that directory (so "the directory exists" still means "the database
// exists"), and translates only what H2 needs for the history store's SQL: the column type
// LONG BINARY becomes BLOB, and H2's duplicate key state 23505 is
// reported as the embedded database's 23500.
package com.ibm.db2j.jdbc;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public final class DB2jDriver implements Driver
{
    private static final String URL_PREFIX = "jdbc:db2j:";
    private static final String H2_DUPLICATE_KEY = "23505";
    private static final String DUPLICATE_KEY = "23500";

    private final Driver m_h2Driver = new org.h2.Driver();

    static
    {
        try
        {
            DriverManager.registerDriver(new DB2jDriver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
            return null;

        // The attributes after ';' (create=true) need no counterpart: H2 creates a missing
        // database, and its directory, on connection.
        String directory = url.substring(URL_PREFIX.length());
        int attributes = directory.indexOf(';');
        if (attributes >= 0)
            directory = directory.substring(0, attributes);

        Connection connection = m_h2Driver.connect("jdbc:h2:file:" + new File(directory, "db").getAbsolutePath(), info);
        return (Connection)translate(connection, Connection.class);
    }

    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(URL_PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 5;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Wraps a connection or statement so that the SQL it is given and the errors it throws are
     * translated; statements it makes are wrapped the same way.
     */
    private static Object translate(final Object target, Class type)
    {
        return Proxy.newProxyInstance(DB2jDriver.class.getClassLoader(), new Class[] { type },
            new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                {
                    if (args != null && args.length > 0 && args[0] instanceof String)
                        args[0] = ((String)args[0]).replaceAll("LONG BINARY", "BLOB");
                    try
                    {
                        Object result = method.invoke(target, args);
                        if (result instanceof Statement && Statement.class.isAssignableFrom(method.getReturnType()))
                            return translate(result, method.getReturnType());
                        return result;
                    }
                    catch (InvocationTargetException e)
                    {
                        Throwable cause = e.getCause();
                        if (cause instanceof SQLException && H2_DUPLICATE_KEY.equals(((SQLException)cause).getSQLState()))
                            throw new SQLException(cause.getMessage(), DUPLICATE_KEY, ((SQLException)cause).getErrorCode(), cause);
                        throw cause;
                    }
                }
            });
    }
}
