/*
 * Checks whether the logged-in user may open a filtered menu URL by running a database procedure
 * that both logs the access and returns a verdict. initFilter reads the init parameters once.
 * doFilter then handles only non-root URLs on a filtered domain that match the filter URL rules:
 * it reads the user map from the session, builds a parameter map and calls isAccessAllowed. A
 * denied request gets a small HTML page whose script sends the browser to contextPath plus the
 * configured redirect URL, and every other request continues down the chain.
 */
package wellevel.lf.devonframe.common.filter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class MenuAuthFilter extends AbstractCommonFilter {

  /**
   * The #{...} placeholders are filled from the keys of the map built in doFilter, and
   * isAccessAllowed reads RET and PRIVACY_MENU_FG from the first row this returns.
   */
  private static final String DEFAULT_MENU_ACCESS_LOG_INS_QUERY = "EXEC [COMMONDB].[comm_user].[LCMAP_ACCESS_LOG_CHK_INS] @SYS_CD =#{eamSysCd}, @USER_ID = #{userId}, @SSO_USER_ID = #{ssoUserId}, @MENU_URL = #{menuUrl}, @IP_ADDRESS = #{requestIp}, @IP_ADDRESS_SVR = #{serverIp}, @SYS_SUB1_CD = null, @SYS_SUB2_CD = null, @MENU_MODE = #{menuMode}";
  /**
   * Runs only after access is allowed on a menu flagged as privacy, with the same parameters plus
   * privacyData.
   */
  private static final String DEFAULT_PRIVACY_MENU_ACCESS_LOG_INS_QUERY = "EXEC [COMMONDB].[comm_user].[LCMAP_PRIVACY_ACCESS_LOG_CHK_INS] @SYS_CD =#{eamSysCd}, @USER_ID = #{userId}, @SSO_USER_ID = #{ssoUserId}, @MENU_URL = #{menuUrl}, @IP_ADDRESS = #{requestIp}, @IP_ADDRESS_SVR = #{serverIp}, @SYS_SUB1_CD = null, @SYS_SUB2_CD = null, @MENU_MODE = #{menuMode}, @PRIVACY_DATA = #{privacyData}";

  private String eamSysCd;
  private String eamMenuMode;
  private String userSessionAttrName;
  private String userIdPropName;
  private String authRedirectUrl;

  @Override
  protected void initFilter() {
    // Each missing init parameter becomes an empty string, so none of these fields is ever null.
    this.eamSysCd = filterConfig.getInitParameter("eam-sys-cd") == null ? ""
        : filterConfig.getInitParameter("eam-sys-cd");
    this.eamMenuMode = filterConfig.getInitParameter("eam-menu-mode") == null ? ""
        : filterConfig.getInitParameter("eam-menu-mode");
    this.userSessionAttrName = filterConfig.getInitParameter("user-session-attr-name") == null ? ""
        : filterConfig.getInitParameter("user-session-attr-name");
    this.userIdPropName = filterConfig.getInitParameter("user-id-prop-name") == null ? ""
        : filterConfig.getInitParameter("user-id-prop-name");
    this.authRedirectUrl = filterConfig.getInitParameter("auth-redirect-url") == null ? ""
        : filterConfig.getInitParameter("auth-redirect-url");

  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    context.log("+++++++++++++++++++++++++++++++++++++++++++++++++++++");
    HttpServletRequest req = (HttpServletRequest) request;
    String requestUrl = req.getRequestURL().toString();
    requestUrl += req.getQueryString() == null ? "" : "?" + req.getQueryString();
    context.log("MenuAuthFilter.doFilter ==> requestUrl : " + requestUrl);
    if (!isRootUrl(req) && isFilterDomain(req)) {
      if (isFilterUrl(req)) {
        /*************** check session ***************/
        // get session...
        HttpSession session = req.getSession();

        // get userinfo from session...
        Map param;
        Map userSessionMap = getUserSessionMap(session);
        // An empty map means no user is in the session, so the check is skipped and the request
        // proceeds unchecked.
        if (userSessionMap.size() > 0) {
          param = new HashMap();
          param.put("eamSysCd", eamSysCd);
          param.put("menuId", "");
          // userIdPropName picks which key of the converted user map holds the user id.
          param.put("userId", userSessionMap.get(userIdPropName));
          param.put("ssoUserId", session.getAttribute(SSO_ID_SESSION_KEY));
          param.put("requestIp", request.getRemoteAddr());
          param.put("serverIp", InetAddress.getLocalHost().getHostAddress());
          param.put("menuMode", eamMenuMode);
          // The servlet path excludes the context path and query string, so the logged menu URL is
          // the page path alone.
          param.put("menuUrl", req.getServletPath());
          // The query is decoded as EUC-KR, so "a=1&b=x%20y" is logged as "a=1&b=x y".
          param.put("privacyData", req.getQueryString() == null ? "" : URLDecoder.decode(req.getQueryString(), "EUC-KR"));
          if (!isAccessAllowed(param)) {
            // The page is written directly and the chain is never called, so the target resource
            // does not run; the redirect happens in the browser.
            response.getWriter().write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\r\n");
            response.getWriter().write("<html xmlns=\"http://www.w3.org/1999/xhtml\">\r\n");
            response.getWriter().write("<head><script>location.href='");
            response.getWriter().write(contextPath);
            response.getWriter().write(authRedirectUrl);
            response.getWriter().write("';</script></head>\r\n");
            response.getWriter().write("</html>");
            response.getWriter().flush();
            return;
          }
        }

        // do Process...
        chain.doFilter(request, response);
      } else {
        // do Process...
        chain.doFilter(request, response);
      }
    } else {
      // do Process...
      chain.doFilter(request, response);
    }
  }

  private boolean isAccessAllowed(Map param) {
    List resultList = executeQuery(DEFAULT_MENU_ACCESS_LOG_INS_QUERY, param);
    Map rowMap;
    boolean isAccessAllowed = false;
    // only the first result row is evaluated
    for(int i=0,z=resultList.size();i<z;i++) {
      rowMap = (Map) resultList.get(i);
      // RET is compared ignoring case, so "y" also allows access, while the PRIVACY_MENU_FG check
      // below is case-sensitive.
      isAccessAllowed = ((String) rowMap.get("RET")).equalsIgnoreCase("Y");
      if (isAccessAllowed) {
        if (((String) rowMap.get("PRIVACY_MENU_FG")).equals("Y")) {
          executeQuery(DEFAULT_PRIVACY_MENU_ACCESS_LOG_INS_QUERY, param);
        }
      }
      // Leaving after the first row means an empty result list keeps the value false and denies
      // access.
      break;
    }
    return isAccessAllowed;
  }

  /**
   * Returns an empty map when there is no session or no user attribute, which doFilter treats as
   * not logged in.
   */
  private Map getUserSessionMap(HttpSession session) {
    Map userMap = new HashMap();
    if (session != null && session.getAttribute(userSessionAttrName) != null) {
      userMap = convertObjToMap(session.getAttribute(userSessionAttrName));
    }
    return userMap;
  }
}
