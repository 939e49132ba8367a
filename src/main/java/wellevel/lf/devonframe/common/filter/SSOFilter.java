/*
 * Servlet filter that requires a user id in the HTTP session before passing a request on. Requests
 * without it get a small HTML page whose script sends the browser to the configured forward URL,
 * with the current URL as returnUrl. Five cases go straight down the chain: the dev profile, paths
 * ending in /sso/login.jsp, the root path, excluded domains and excluded URLs. For every filtered
 * request, an SSID chosen by server name is stored in the session. The SSID table is built once in
 * initFilter from the "ssid" parameter.
 */
package wellevel.lf.devonframe.common.filter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SSOFilter extends AbstractCommonFilter {

  /**
   * Static, so it is shared by every instance of this filter and is filled again each time an
   * instance is initialised.
   */
  private static final Map ssidMap = new HashMap();

  private final String DEFAULT_SSID_MAP_KEY = "all";

  public static final String SSO_ID_SESSION_KEY = "HTTP_SA_UID";

  /**
   * The "ssid" parameter must be set, because it is used without a null check. "hostA=x,hostB=y"
   * gives one entry per host, "hostA=x" gives one entry, and a bare "x" is stored under the key
   * "all". Entries that do not split into exactly two parts are skipped.
   */
  @Override
  protected void initFilter() {
    String ssid = filterConfig.getInitParameter("ssid");
    if (ssid.indexOf(",") >= 0) {
      String[] ssidInfos = splitString(ssid, ",");
      String[] ssidSubs;
      for(int i=0,z=ssidInfos.length;i<z;i++) {
        ssidSubs = splitString(ssidInfos[i], "=");
        if (ssidSubs.length == 2) {
          ssidMap.put(ssidSubs[0], ssidSubs[1]);
        }
      }
    } else {
      if (ssid.indexOf("=") >= 0) {
        String[] ssidSubs = splitString(ssid, "=");
        if (ssidSubs.length == 2) {
          ssidMap.put(ssidSubs[0], ssidSubs[1]);
        }
      } else {
        this.ssidMap.put(DEFAULT_SSID_MAP_KEY, ssid);
      }
    }
  }

  /**
   * An "all" entry wins for every host. Otherwise the SSID is looked up by server name, and "" is
   * returned when that host has no entry.
   */
  private String getSSID(ServletRequest request) {
    if (this.ssidMap.containsKey(DEFAULT_SSID_MAP_KEY)) {
      return (String) this.ssidMap.get(DEFAULT_SSID_MAP_KEY);
    }
    return this.ssidMap.get(request.getServerName()) == null ? "" : (String) this.ssidMap.get(request.getServerName());
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    context.log("+++++++++++++++++++++++++++++++++++++++++++++++++++++");
    // SSO login 기능 사용시 development 환경은 패스한다...
    if (!super.isAppTypeDev()) {
      HttpServletRequest req = (HttpServletRequest) request;
      String servletPath = req.getServletPath();
      // The login page itself always passes through, so it is never answered with the redirect
      // page.
      if (servletPath != null && servletPath.endsWith("/sso/login.jsp")) {
        chain.doFilter(request, response);
      } else {
        // Rebuilds the full URL with its query string, so the browser can be sent back to the same
        // address after login.
        String requestUrl = req.getRequestURL().toString();
        requestUrl += req.getQueryString() == null ? "" : "?" + req.getQueryString();
        context.log("SSOFilter.doFilter ==> requestUrl : " + requestUrl);
        // Root requests and requests to excluded domains pass through without a session check or
        // SSID.
        if (!super.isRootUrl(req) && super.isFilterDomain(req)) {
          if (super.isFilterUrl(req)) {
            /*************** check session ***************/
            // get session...
            HttpSession session = req.getSession();

            // put SSID to session...
            // default ID : all
            session.setAttribute("SSID", getSSID(request));

            // get userid from session.... if uid :
            // sso_id_session_key...
            if (session.getAttribute(SSO_ID_SESSION_KEY) == null) {
              // The redirect target is contextPath followed by the sso-forward-url parameter, with
              // the encoded original URL as returnUrl. The chain is not called, so the requested
              // resource is not served on this response.
              response.getWriter().write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\r\n");
              response.getWriter().write("<html xmlns=\"http://www.w3.org/1999/xhtml\">\r\n");
              response.getWriter().write("<head><script>location.href='");
              response.getWriter().write(contextPath);
              response.getWriter().write(filterConfig.getInitParameter("sso-forward-url"));
              response.getWriter().write("?returnUrl=");
              response.getWriter().write(super.encodeUrlParam(requestUrl));
              response.getWriter().write("';</script></head>\r\n");
              response.getWriter().write("</html>");
              response.getWriter().flush();
            } else {
              // do Process...
              chain.doFilter(request, response);
            }
          } else {
            // do Process...
            chain.doFilter(request, response);
          }
        } else {
          // do Process...
          chain.doFilter(request, response);
        }
      }
    } else {
      chain.doFilter(request, response);
    }
  }
}
