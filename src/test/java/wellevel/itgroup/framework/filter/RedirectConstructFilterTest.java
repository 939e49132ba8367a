/*
 * Tests the maintenance redirect for system APP: each call initialises a new filter with a
 * profile, the full JNDI name and eam-sys-cd, signs a user into the test's shared session and runs
 * doFilter once. A user outside the allowed list during the window gets a script redirect to the
 * maintenance page plus session attributes describing the window; an allowed user, a time outside
 * the window, a row with another system code or the dev profile lets the request through. Tests
 * that change the table restore it in finally, because later tests read the same database.
 */
package wellevel.itgroup.framework.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static wellevel.FilterTests.JNDI_EAM;
import static wellevel.FilterTests.config;
import static wellevel.FilterTests.request;
import static wellevel.FilterTests.signIn;
import static wellevel.FilterTests.update;

import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The sample data puts system APP under maintenance from an hour ago for three hours, with kim allowed.
 */
public class RedirectConstructFilterTest {

	private MockHttpServletResponse response = new MockHttpServletResponse();
	private MockFilterChain chain = new MockFilterChain();
	/**
	 * Shared by both calls in passesSessionOnceMaintenanceIsRemoved, so the second call sees
	 * whatever the first redirect left in the session.
	 */
	private MockHttpSession session = new MockHttpSession();

	private MockHttpServletRequest filter(String profile, String userId) throws Exception {
		RedirectConstructFilter filter = new RedirectConstructFilter();
		filter.init(config(profile, "jndi-datasource-name", JNDI_EAM, "eam-sys-cd", "APP"));
		MockHttpServletRequest request = request("/app/menu.html", null);
		// Set before signIn so the sign-in attributes land in the shared session rather than a new
		// one.
		request.setSession(session);
		signIn(request, userId);
		filter.doFilter(request, response, chain);
		return request;
	}

	@Test
	public void sendsUserNotAllowedToMaintenancePage() throws Exception {
		HttpSession session = filter("prod", "lee").getSession();
		assertNull(chain.getRequest());
		assertTrue(response.getContentAsString().contains("location.href='/construct.html'"));
		// Both window bounds are stored as twelve-digit strings, and totalHour "3" matches the
		// three-hour window of the sample data.
		assertTrue(((String) session.getAttribute("constStartDate")).matches("\\d{12}"));
		assertTrue(((String) session.getAttribute("constEndDate")).matches("\\d{12}"));
		assertEquals("3", session.getAttribute("totalHour"));
		assertEquals("02-1234-5678", session.getAttribute("helpdeskTelNo"));
	}

	@Test
	public void passesAllowedUser() throws Exception {
		filter("prod", "kim");
		assertNotNull(chain.getRequest());
	}

	@Test
	public void passesOutsideWindow() throws Exception {
		// Moves the window to end an hour ago; the finally block restores it to one hour back and
		// two ahead, the three-hour window the other tests expect.
		update("UPDATE LFCMT_REDIRECT_CONSTRUCT_INFO SET START_DATE = DATEADD(HOUR, -3, GETDATE()), END_DATE = DATEADD(HOUR, -1, GETDATE())");
		try {
			filter("prod", "lee");
			assertNotNull(chain.getRequest());
		} finally {
			update("UPDATE LFCMT_REDIRECT_CONSTRUCT_INFO SET START_DATE = DATEADD(HOUR, -1, GETDATE()), END_DATE = DATEADD(HOUR, 2, GETDATE())");
		}
	}

	@Test
	public void passesSessionOnceMaintenanceIsRemoved() throws Exception {
		filter("prod", "lee");
		assertNull(chain.getRequest());
		// With no row for APP left, the same session that was redirected before now passes.
		update("UPDATE LFCMT_REDIRECT_CONSTRUCT_INFO SET EAM_SYS_CD = 'OLD'");
		try {
			filter("prod", "lee");
			assertNotNull(chain.getRequest());
		} finally {
			update("UPDATE LFCMT_REDIRECT_CONSTRUCT_INFO SET EAM_SYS_CD = 'APP'");
		}
	}

	@Test
	public void passesInDev() throws Exception {
		// Under the dev profile even a user not allowed during maintenance passes.
		filter("dev", "lee");
		assertNotNull(chain.getRequest());
	}
}
