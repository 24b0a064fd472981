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
 * becomes a call of {@code dbms_output.read_buffer} with the block's binds in their order. A select
 * that numbers its rows with Oracle's analytic {@code row_number() OVER (ORDER BY ...)}, which HSQLDB
 * does not have, becomes a select of the same rows in that order, numbered by HSQLDB's
 * {@code ROWNUM()}. Every other statement goes to HSQLDB unchanged.
 */
public final class PlsqlBlockDriver implements Driver {

    private static final String PREFIX = "jdbc:colman:";
    private static final Pattern BIND = Pattern.compile(":\\w+");
    private static final Pattern CALL_BLOCK = Pattern.compile(
            "\\s*begin\\s+([\\w.$#]+)\\s*(?:\\((.*)\\))?\\s*;\\s*end\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern READ_BUFFER_BLOCK = Pattern.compile(
            "\\s*declare\\s.*\\bdbms_output\\.get_line\\b.*\\bend\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ROW_NUMBER = Pattern.compile(
            "row_number\\s*\\(\\s*\\)\\s*over\\s*\\(\\s*order\\s+by\\s", Pattern.CASE_INSENSITIVE);
    private static final Pattern ALIAS_AND_FROM = Pattern.compile("\\s*(?:as\\s+)?(\\w+)\\s+from\\b", Pattern.CASE_INSENSITIVE);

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
                        case "prepareStatement":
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
        Matcher rowNumber = ROW_NUMBER.matcher(sql);
        return rowNumber.find() ? numberRows(sql, rowNumber.start(), rowNumber.end()) : sql;
    }

    /**
     * The select {@code SELECT <columns>, row_number() OVER (ORDER BY <order>) [AS] <alias> FROM ...} (the
     * analytic function from {@code start}, its order from {@code orderStart}) as {@code SELECT t.*, ROWNUM()
     * <alias> FROM (SELECT <columns> FROM ... ORDER BY <order> LIMIT 2147483647) t}: HSQLDB numbers the rows
     * of a derived table in its order. Another form stays as it is.
     */
    private static String numberRows(String sql, int start, int orderStart) {
        int orderEnd = closingParenthesis(sql, orderStart);
        Matcher alias = ALIAS_AND_FROM.matcher(sql).region(orderEnd + 1, sql.length());
        if (!alias.lookingAt()) {
            return sql;
        }
        int selectStart = start;
        for (int depth = 0; depth > 0 || !sql.regionMatches(true, selectStart, "select", 0, 6); selectStart--) {
            depth += sql.charAt(selectStart) == ')' ? 1 : sql.charAt(selectStart) == '(' ? -1 : 0;
        }
        int selectEnd = closingParenthesis(sql, alias.end());
        String columns = sql.substring(selectStart + 6, start).trim().replaceAll(",$", "");
        return sql.substring(0, selectStart) + "SELECT t.*, ROWNUM() " + alias.group(1) + " FROM (SELECT " + columns
                + " FROM" + sql.substring(alias.end(), selectEnd) + " ORDER BY " + sql.substring(orderStart, orderEnd)
                + " LIMIT 2147483647) t" + sql.substring(selectEnd);
    }

    /** The index of the parenthesis that closes the one open at {@code from} (or the end of the text). */
    private static int closingParenthesis(String sql, int from) {
        int depth = 0;
        for (int i = from; i < sql.length(); i++) {
            if (sql.charAt(i) == '(') {
                depth++;
            } else if (sql.charAt(i) == ')' && depth-- == 0) {
                return i;
            }
        }
        return sql.length();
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
