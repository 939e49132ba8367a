package wellevel;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

import eam.EamDataSource;
import wellevel.lf.devonframe.common.filter.AbstractCommonFilter;

/**
 * What the container gives the filters in the tests: JNDI with java:comp/env/jdbc/eam bound to
 * the EAM stand-in, filter configs, requests and a signed-in session; and the EAM tables to read.
 */
public class FilterTests {

	/**
	 * The itgroup filters are given this full name, while the lf filters are given "jdbc/eam" and
	 * still find the same binding.
	 */
	public static final String JNDI_EAM = "java:comp/env/jdbc/eam";

	private static final DataSource EAM = new EamDataSource();

	static {
		try {
			// Runs once, on first use of this class. Since config() is called before any filter's
			// init, the name is bound before a filter looks it up.
			SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind(JNDI_EAM, EAM);
		} catch (NamingException e) {
			// A failed bind stops this class from loading, so every test that uses it fails, not
			// just the first.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * params: init-param names and values, in turn
	 */
	public static MockFilterConfig config(String profile, String... params) {
		MockServletContext context = new MockServletContext();
		// The tests use "dev" to see a filter let everything through and "prod" to see it check.
		context.addInitParameter("spring.profiles.active", profile);
		MockFilterConfig config = new MockFilterConfig(context);
		// Names and values must come in pairs; an odd count throws on the last name.
		for (int i = 0; i < params.length; i += 2) {
			config.addInitParameter(params[i], params[i + 1]);
		}
		return config;
	}

	public static MockHttpServletRequest request(String servletPath, String queryString) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", servletPath);
		// The mock's constructor sets only the request URI, and the filters match on the servlet
		// path.
		request.setServletPath(servletPath);
		request.setQueryString(queryString);
		return request;
	}

	/**
	 * the session that the SSO sign-in leaves: the SSO id and the user map under "userInfo"
	 */
	public static void signIn(MockHttpServletRequest request, String userId) {
		Map user = new HashMap();
		user.put("userId", userId);
		request.getSession().setAttribute(AbstractCommonFilter.SSO_ID_SESSION_KEY, userId);
		request.getSession().setAttribute("userInfo", user);
	}

	public static List<String> column(String sql) throws SQLException {
		List<String> values = new ArrayList<String>();
		// Returns only the first column of each row, as text, in whatever order the query gives.
		try (Connection conn = EAM.getConnection()) {
			ResultSet rs = conn.createStatement().executeQuery(sql);
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	public static void update(String sql) throws SQLException {
		try (Connection conn = EAM.getConnection()) {
			conn.createStatement().executeUpdate(sql);
		}
	}
}
