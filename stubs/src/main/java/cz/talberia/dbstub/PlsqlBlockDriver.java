package cz.talberia.dbstub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the PL/SQL engine of the Oracle database (stubs/), which HSQLDB does not have: a JDBC
 * driver over HSQLDB for URLs {@code jdbc:colman:<HSQLDB URL without "jdbc:">}. Its connections run
 * the anonymous PL/SQL blocks that the code prepares as calls of the routines of
 * {@code META-INF/colman-db.sql}: a block that calls one procedure ({@code begin pkg.proc(:1); end;})
 * becomes {@code { call pkg.proc(?) }}, and the block that reads the dbms_output buffer line by line
 * becomes a call of {@code dbms_output.read_buffer} with the block's binds in their order. Every
 * other statement goes to HSQLDB unchanged.
 */
public final class PlsqlBlockDriver implements Driver {

    private static final String PREFIX = "jdbc:colman:";
    private static final Pattern BIND = Pattern.compile(":\\w+");
    private static final Pattern CALL_BLOCK = Pattern.compile(
            "\\s*begin\\s+([\\w.$#]+)\\s*(?:\\((.*)\\))?\\s*;\\s*end\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern READ_BUFFER_BLOCK = Pattern.compile(
            "\\s*declare\\s.*\\bdbms_output\\.get_line\\b.*\\bend\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Driver hsqldb = new org.hsqldb.jdbc.JDBCDriver();

    static {
        try {
            DriverManager.registerDriver(new PlsqlBlockDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection connection = hsqldb.connect("jdbc:" + url.substring(PREFIX.length()), info);
        return (Connection) Proxy.newProxyInstance(PlsqlBlockDriver.class.getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "prepareCall":
                            args[0] = translate((String) args[0]);
                            break;
                        default:
                            break;
                    }
                    try {
                        return method.invoke(connection, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /** The HSQLDB call that does what the PL/SQL block does; other statements unchanged. */
    static String translate(String sql) {
        Matcher call = CALL_BLOCK.matcher(sql);
        if (call.matches()) {
            String args = call.group(2) == null ? "" : BIND.matcher(call.group(2)).replaceAll("?");
            return "{ call " + call.group(1) + "(" + args + ") }";
        }
        if (READ_BUFFER_BLOCK.matcher(sql).matches()) {
            return "{ call dbms_output.read_buffer(?, ?, ?) }";
        }
        return sql;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return hsqldb.getPropertyInfo("jdbc:" + url.substring(PREFIX.length()), info);
    }

    @Override
    public int getMajorVersion() {
        return hsqldb.getMajorVersion();
    }

    @Override
    public int getMinorVersion() {
        return hsqldb.getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
