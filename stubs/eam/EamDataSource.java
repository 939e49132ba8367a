/*
 * Stand-in for the SQL Server that holds the EAM database (COMMONDB): it cannot be had here.
 * Hands on to an in-memory H2 database in MSSQLServer mode, loaded once from eam.sql, and
 * rewrites the two T-SQL forms that H2 does not run as written.
 */
package eam;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;

public class EamDataSource implements DataSource {

	private static final Pattern EXEC = Pattern.compile("\\s*EXEC\\s+(\\S+)\\s+(.*?)\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/*string literals are kept, "@NAME =" prefixes are dropped*/
	private static final Pattern ARG_NAME = Pattern.compile("('(?:[^']|'')*')|@\\w+\\s*=\\s*");
	private static final Pattern CONVERT_STYLE = Pattern.compile("(CONVERT\\s*\\(\\s*VARCHAR\\s*\\(\\d+\\)\\s*,[^,()]+),\\s*\\d+\\s*\\)", Pattern.CASE_INSENSITIVE);

	private static boolean loaded = false;

	private final JdbcDataSource h2 = new JdbcDataSource();

	public EamDataSource() {
		h2.setURL("jdbc:h2:mem:COMMONDB;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
	}

	@Override
	public Connection getConnection() throws SQLException {
		Connection conn = h2.getConnection();
		synchronized (EamDataSource.class) {
			if (!loaded) {
				RunScript.execute(conn, new InputStreamReader(EamDataSource.class.getResourceAsStream("eam.sql"), StandardCharsets.UTF_8));
				loaded = true;
			}
		}
		return (Connection) Proxy.newProxyInstance(EamDataSource.class.getClassLoader(), new Class[] { Connection.class }, (proxy, method, args) -> {
			if (method.getName().equals("prepareStatement")) {
				args[0] = toH2((String) args[0]);
			}
			try {
				return method.invoke(conn, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	/**
	 * EXEC proc @A = x, @B = y becomes CALL proc(x, y); CONVERT(VARCHAR(n), d, style) loses its style.
	 */
	private static String toH2(String sql) {
		Matcher exec = EXEC.matcher(sql);
		if (exec.matches()) {
			Matcher arg = ARG_NAME.matcher(exec.group(2));
			StringBuffer args = new StringBuffer();
			while (arg.find()) {
				arg.appendReplacement(args, arg.group(1) == null ? "" : Matcher.quoteReplacement(arg.group(1)));
			}
			arg.appendTail(args);
			sql = "CALL " + exec.group(1) + "(" + args + ")";
		}
		return CONVERT_STYLE.matcher(sql).replaceAll("$1)");
	}

	@Override
	public Connection getConnection(String user, String password) throws SQLException {
		return getConnection();
	}

	@Override
	public PrintWriter getLogWriter() {
		return h2.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) {
		h2.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) {
		h2.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() {
		return h2.getLoginTimeout();
	}

	@Override
	public Logger getParentLogger() {
		return h2.getParentLogger();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return h2.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return h2.isWrapperFor(iface);
	}
}
