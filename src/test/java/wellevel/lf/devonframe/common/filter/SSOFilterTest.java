/*
 * Tests when SSOFilter sends a request to the SSO page and when it lets it through. Each filter is
 * configured with a host-to-SSID mapping, the SSO forward URL, a context path, excluded paths and
 * an excluded domain. A request whose session has no SSO id gets a script redirect to the context
 * path plus forward URL, with a returnUrl built from host, servlet path and encoded query, and the
 * SSID for the host is put in the session. A session with an SSO id, the dev profile, the SSO page
 * itself, the root path, the excluded domain, an excluded path prefix or extension all pass.
 */
package wellevel.lf.devonframe.common.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static wellevel.FilterTests.config;
import static wellevel.FilterTests.request;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SSOFilterTest {

  private MockFilterChain chain = new MockFilterChain();

  private SSOFilter filter(String profile) throws Exception {
    SSOFilter filter = new SSOFilter();
    // "ssid" maps a host name to an SSID value; "filter-exclude-url" mixes a path prefix and a
    // "*.css" extension pattern.
    filter.init(config(profile, "ssid", "app.example=SSID1", "sso-forward-url", "/sso/login.jsp", "jndi-name", "jdbc/eam",
        "context-path", "/ctx", "filter-exclude-url", "/public, *.css", "filter-exclude-domain", "static.example"));
    return filter;
  }

  private MockHttpServletRequest requestTo(String host, String servletPath) {
    MockHttpServletRequest request = request(servletPath, null);
    request.setServerName(host);
    return request;
  }

  @Test
  public void sendsUserWithoutSsoIdToSsoPageAndSetsSsid() throws Exception {
    MockHttpServletRequest request = requestTo("app.example", "/lf/menu.html");
    request.setQueryString("menuNm=a/b");
    MockHttpServletResponse response = new MockHttpServletResponse();
    filter("prod").doFilter(request, response, chain);
    // Only the query value is encoded in returnUrl ("a/b" becomes "a%2Fb"); scheme, host and
    // servlet path appear as they are.
    assertEquals(true, response.getContentAsString().contains(
        "location.href='/ctx/sso/login.jsp?returnUrl=http://app.example/lf/menu.html?menuNm=a%2Fb';"));
    assertNull(chain.getRequest());
    assertEquals("SSID1", request.getSession().getAttribute("SSID"));

    MockHttpServletRequest other = requestTo("other.example", "/lf/menu.html");
    filter("prod").doFilter(other, new MockHttpServletResponse(), new MockFilterChain());
    // For a host absent from the ssid mapping the session attribute is an empty string, not null.
    assertEquals("", other.getSession().getAttribute("SSID"));
  }

  @Test
  public void passesUserWithSsoId() throws Exception {
    MockHttpServletRequest request = requestTo("app.example", "/lf/menu.html");
    // A session that already holds SSO_ID_SESSION_KEY counts as signed in.
    request.getSession().setAttribute(AbstractCommonFilter.SSO_ID_SESSION_KEY, "kim");
    filter("prod").doFilter(request, new MockHttpServletResponse(), chain);
    assertNotNull(chain.getRequest());
  }

  @Test
  public void passesInDev() throws Exception {
    filter("dev").doFilter(requestTo("app.example", "/lf/menu.html"), new MockHttpServletResponse(), chain);
    assertNotNull(chain.getRequest());
  }

  @Test
  public void passesSsoPageButNotPageComingFromIt() throws Exception {
    MockHttpServletRequest request = requestTo("app.example", "/lf/menu.html");
    // A referer from the SSO page does not exempt the request: it is still redirected.
    request.addHeader("referer", "http://app.example/ctx/sso/login.jsp");
    MockHttpServletResponse response = new MockHttpServletResponse();
    filter("prod").doFilter(request, response, new MockFilterChain());
    assertEquals(true, response.getContentAsString().contains("location.href='/ctx/sso/login.jsp?returnUrl="));

    // Only a request for the forward URL path itself passes.
    filter("prod").doFilter(requestTo("app.example", "/sso/login.jsp"), new MockHttpServletResponse(), chain);
    assertNotNull(chain.getRequest());
  }

  @Test
  public void passesRootAndExcludedDomainPathAndExtension() throws Exception {
    SSOFilter filter = filter("prod");
    // Root path, excluded domain, a path under "/public" and a ".css" path each pass through the
    // same filter instance.
    MockHttpServletRequest[] requests = { requestTo("app.example", "/"), requestTo("static.example", "/lf/menu.html"),
        requestTo("app.example", "/public/notice.html"), requestTo("app.example", "/lf/css/main.css") };
    for (MockHttpServletRequest request : requests) {
      // A fresh chain per request, with the servlet path as the assertion message, shows which
      // request was blocked.
      MockFilterChain chain = new MockFilterChain();
      filter.doFilter(request, new MockHttpServletResponse(), chain);
      assertNotNull(request.getServletPath(), chain.getRequest());
    }
  }
}
