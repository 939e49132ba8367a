/*
 * Checks AuthIpCheckFilter's allow list, which here holds one exact address and one ending in a *
 * part. Each check builds and initialises a new filter, sets the remote address on a request and
 * runs doFilter once. A pass means the chain received the request; a refusal means status 407 with
 * the configured message as the body.
 */
package wellevel.itgroup.framework.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static wellevel.FilterTests.config;
import static wellevel.FilterTests.request;

import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class AuthIpCheckFilterTest {

	private MockHttpServletResponse check(String remoteAddr, MockFilterChain chain) throws Exception {
		AuthIpCheckFilter filter = new AuthIpCheckFilter();
		filter.init(config("prod", "allow-ip-list", "10.1.1.1, 192.168.0.*", "return-fail-msg", "not allowed"));
		MockHttpServletRequest request = request("/admin/index.html", null);
		request.setRemoteAddr(remoteAddr);
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(request, response, chain);
		return response;
	}

	@Test
	public void passesExactAndWildcardEntries() throws Exception {
		for (String remoteAddr : new String[] { "10.1.1.1", "192.168.0.7" }) {
			MockFilterChain chain = new MockFilterChain();
			check(remoteAddr, chain);
			assertNotNull(remoteAddr, chain.getRequest());
		}
	}

	@Test
	public void refusesOtherAddressesWith407() throws Exception {
		// an exact entry is no prefix, a wildcard entry matches whole parts only
		for (String remoteAddr : new String[] { "10.1.1.10", "192.168.01.7" }) {
			// A fresh chain per address keeps a pass from an earlier address from hiding a
			// refusal.
			MockFilterChain chain = new MockFilterChain();
			MockHttpServletResponse response = check(remoteAddr, chain);
			assertNull(remoteAddr, chain.getRequest());
			// SC_PROXY_AUTHENTICATION_REQUIRED is 407, and the body must equal the return-fail-msg
			// value exactly.
			assertEquals(HttpServletResponse.SC_PROXY_AUTHENTICATION_REQUIRED, response.getStatus());
			assertEquals("not allowed", response.getContentAsString());
		}
	}
}
