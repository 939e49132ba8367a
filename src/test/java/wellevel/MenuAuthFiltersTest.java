/*
 * Runs four scenarios against two MenuAuthFilter classes from different packages through the JUnit
 * Parameterized runner; each row gives a label, a filter instance and the init-param name and
 * value that filter reads its JNDI data source from. The constructor initialises the filter once
 * per test instance with the prod profile, and clearLogs empties both log tables before every
 * test. Each test builds a request, optionally signed in through FilterTests, runs doFilter once,
 * then checks whether the chain received the request and which rows the access procedures logged.
 */
package wellevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static wellevel.FilterTests.column;
import static wellevel.FilterTests.config;
import static wellevel.FilterTests.request;
import static wellevel.FilterTests.signIn;
import static wellevel.FilterTests.update;

import java.util.Arrays;
import java.util.Collections;

import javax.servlet.Filter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Both generations of MenuAuthFilter against the EAM procedures, which both call with bind variables.
 */
@RunWith(Parameterized.class)
public class MenuAuthFiltersTest {

	/**
	 * Joins user id, menu URL and RET with single spaces, so each log row compares as one string
	 * such as a user id followed by "/lf/menu.html Y".
	 */
	private static final String ACCESS_LOG = "SELECT USER_ID || ' ' || MENU_URL || ' ' || RET FROM \"comm_user\".LCMAP_ACCESS_LOG";

	/**
	 * The "{0}" pattern names each run after the first row element, "lf" or "itgroup".
	 */
	@Parameters(name = "{0}")
	public static Iterable<Object[]> filters() {
		// The rows differ in how the data source is named: one passes "jdbc/eam" relative to
		// java:comp/env, the other the full name that FilterTests binds.
		return Arrays.asList(new Object[][] {
			{ "lf", new wellevel.lf.devonframe.common.filter.MenuAuthFilter(), "jndi-name", "jdbc/eam" },
			{ "itgroup", new wellevel.itgroup.framework.filter.MenuAuthFilter(), "jndi-datasource-name", FilterTests.JNDI_EAM } });
	}

	private final Filter filter;
	private final MockHttpServletResponse response = new MockHttpServletResponse();
	/**
	 * chain.getRequest() stays null unless the filter passed the request on, which is how every
	 * test tells a pass from a block.
	 */
	private final MockFilterChain chain = new MockFilterChain();

	public MenuAuthFiltersTest(String generation, Filter filter, String jndiParam, String jndiName) throws Exception {
		this.filter = filter;
		// The user session attribute and id property names match what FilterTests.signIn stores,
		// and "/denied.html" is the target the denial test looks for in the response.
		filter.init(config("prod", jndiParam, jndiName, "eam-sys-cd", "LF", "eam-menu-mode", "0",
			"user-session-attr-name", "userInfo", "user-id-prop-name", "userId", "auth-redirect-url", "/denied.html"));
	}

	/**
	 * Every test in both runs writes to the same in-memory database held by FilterTests, so rows
	 * left by earlier tests would break the exact-list assertions.
	 */
	@Before
	public void clearLogs() throws Exception {
		update("DELETE FROM \"comm_user\".LCMAP_ACCESS_LOG");
		update("DELETE FROM \"comm_user\".LCMAP_PRIVACY_ACCESS_LOG");
	}

	private MockHttpServletRequest signedIn(String userId, String servletPath, String queryString) {
		MockHttpServletRequest request = request(servletPath, queryString);
		signIn(request, userId);
		return request;
	}

	@Test
	public void passesAllowedMenuAndLogsAccess() throws Exception {
		filter.doFilter(signedIn("kim", "/lf/menu.html", null), response, chain);
		assertNotNull(chain.getRequest());
		assertEquals(Arrays.asList("kim /lf/menu.html Y"), column(ACCESS_LOG));
	}

	@Test
	public void sendsDeniedMenuToAuthRedirectUrl() throws Exception {
		// The page has no authority for this user, so the filter writes a script redirect instead
		// of calling the chain, and still logs the refused access with RET N.
		filter.doFilter(signedIn("lee", "/lf/privacy.html", null), response, chain);
		assertNull(chain.getRequest());
		assertTrue(response.getContentAsString().contains("location.href='/denied.html';"));
		assertEquals(Arrays.asList("lee /lf/privacy.html N"), column(ACCESS_LOG));
	}

	@Test
	public void logsPrivacyMenuWithDecodedQueryHoldingQuoteAndParamName() throws Exception {
		// The query string is percent-encoded; the assertion expects PRIVACY_DATA to hold it
		// decoded, with the quote and the #{...} text kept literally.
		filter.doFilter(signedIn("kim", "/lf/privacy.html", "custNm=O%27Neil&custNo=%23%7BuserId%7D"), response, chain);
		assertNotNull(chain.getRequest());
		assertEquals(Arrays.asList("custNm=O'Neil&custNo=#{userId}"),
			column("SELECT PRIVACY_DATA FROM \"comm_user\".LCMAP_PRIVACY_ACCESS_LOG WHERE USER_ID = 'kim'"));
	}

	@Test
	public void passesWithoutUserAndNoQuery() throws Exception {
		// With no signed-in user the filter lets the request through and calls no procedure, so no
		// access row appears.
		filter.doFilter(request("/lf/privacy.html", null), response, chain);
		assertNotNull(chain.getRequest());
		assertEquals(Collections.emptyList(), column(ACCESS_LOG));
	}
}
