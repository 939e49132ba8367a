/*
 * Checks menu access for requests that are not the root URL, fall in a filtered domain, match a
 * filtered URL, and whose session user map holds the configured user id key. doFilter gathers the
 * system code, user ids, client and server IPs, menu mode and decoded servlet path into one
 * parameter map. isAccessAllowed then runs a logging stored procedure whose first result row
 * decides access. A denied request gets a small HTML page whose script redirects the browser, and
 * every other request goes on down the chain.
 */
package wellevel.itgroup.framework.filter;

import java.io.IOException;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import wellevel.itgroup.framework.filter.core.AbstractSessionBeanCheckFilter;

public class MenuAuthFilter extends AbstractSessionBeanCheckFilter
{
	/**
	 * The #{...} placeholders are filled from the parameter map built in doFilter, under the same
	 * key names.
	 */
	private static final String DEFAULT_MENU_ACCESS_LOG_INS_QUERY = 
	"EXEC [COMMONDB].[comm_user].[LCMAP_ACCESS_LOG_CHK_INS]"+
	 " @SYS_CD =#{eamSysCd},"+
	 " @USER_ID = #{userId},"+
	 " @SSO_USER_ID = #{ssoUserId},"+
	 " @MENU_URL = #{menuUrl},"+
	 " @IP_ADDRESS = #{requestIp},"+
	 " @IP_ADDRESS_SVR = #{serverIp},"+
	 " @SYS_SUB1_CD = null,"+
	 " @SYS_SUB2_CD = null,"+
	 " @MENU_MODE = #{menuMode} ";
	
	/**
	 * This takes the same arguments as the menu log plus the decoded query string as privacy data,
	 * and it runs only for rows flagged as privacy menus.
	 */
	private static final String DEFAULT_PRIVACY_MENU_ACCESS_LOG_INS_QUERY = 
	"EXEC [COMMONDB].[comm_user].[LCMAP_PRIVACY_ACCESS_LOG_CHK_INS]"+
	 " @SYS_CD =#{eamSysCd},"+
	 " @USER_ID = #{userId},"+
	 " @SSO_USER_ID = #{ssoUserId},"+
	 " @MENU_URL = #{menuUrl},"+
	 " @IP_ADDRESS = #{requestIp},"+
	 " @IP_ADDRESS_SVR = #{serverIp},"+
	 " @SYS_SUB1_CD = null,"+
	 " @SYS_SUB2_CD = null,"+
	 " @MENU_MODE = #{menuMode},"+
	 " @PRIVACY_DATA = #{privacyData} ";
	 
	private static final String DEFAULT_EAM_MENU_MODE = "0";

	private String eamSysCd;
	private String eamMenuMode;
	private String userIdPropName;  
	private String authRedirectUrl; 
	
	@Override protected void init() {
		
		this.eamSysCd = super.getInitParameter("eam-sys-cd")==null?"":super.getInitParameter("eam-sys-cd");
		// An absent or empty eam-menu-mode falls back to "0", while the other parameters default
		// to empty strings.
		this.eamMenuMode = super.getInitParameter("eam-menu-mode") == null || super.getInitParameter("eam-menu-mode").equals("")  ? DEFAULT_EAM_MENU_MODE : super.getInitParameter("eam-menu-mode");
		this.userIdPropName = super.getInitParameter("user-id-prop-name")==null?"":super.getInitParameter("user-id-prop-name");
		this.authRedirectUrl = super.getInitParameter("auth-redirect-url")==null?"":super.getInitParameter("auth-redirect-url");
	}
	
	@Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
	throws IOException, ServletException {
		super.writeLog("+++++++++++++++++++++++++++++++++++++++++++++++++++++");
        super.writeLog("Filter initialized : "+this.toString());
        
		HttpServletRequest req = (HttpServletRequest)request;
		
		String requestUrl = req.getRequestURL().toString();
		// The query string is appended only for the log line; the access check itself uses the
		// servlet path.
		requestUrl = requestUrl + (req.getQueryString() == null ? "" : ( "?" + req.getQueryString() ));
		super.writeLog ("SSOFilter.doFilter ==> requestUrl : " + requestUrl);
		
		if( !super.isRootUrl(req) && super.isFilterDomain(req) ) {
			if( super.isFilterUrl(req) ) {
				HttpSession session = req.getSession();
				
				Map userSessionMap = super.getUserSessionMap(session);
				// Without the user id key in the session map, no check or log call is made and the
				// request passes on.
				if(userSessionMap.containsKey(this.userIdPropName)) {
					java.util.Map param = new java.util.HashMap();
					
					param.put("eamSysCd", eamSysCd);
					param.put("userId", userSessionMap.get(this.userIdPropName));
					param.put("ssoUserId", session.getAttribute(AbstractSessionBeanCheckFilter.getSSOIdSessionKey()));
					param.put("requestIp", request.getRemoteAddr());
					param.put("serverIp", java.net.InetAddress.getLocalHost().getHostAddress());
					param.put("menuMode", eamMenuMode);
					// The path is URL-decoded and one trailing slash is dropped, so "/menu/list/"
					// is logged as "/menu/list".
					String servletPath = java.net.URLDecoder.decode(req.getServletPath(), "UTF-8");
					if(servletPath.endsWith("/")) {
						servletPath = servletPath.substring(0,servletPath.length()-1);
					}
					param.put("menuUrl", servletPath);			
					String queryString = req.getQueryString() == null ? "" : java.net.URLDecoder.decode(req.getQueryString(), "UTF-8");
					param.put("privacyData", queryString);
					
					boolean isAccessAllowed = isAccessAllowed( param );
					
					// On denial the chain is skipped, and the page's script sends the browser to
					// the context path followed by auth-redirect-url, for example "/app" +
					// "/auth/denied.do".
					if(!isAccessAllowed) {
	                	response.getWriter().write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\r\n");
	        			response.getWriter().write("<html xmlns=\"http://www.w3.org/1999/xhtml\">\r\n");
	        			response.getWriter().write("<head><script>location.href='");
	        			response.getWriter().write(req.getContextPath());
	        			response.getWriter().write(authRedirectUrl);
	        			response.getWriter().write("';</script></head>\r\n");
	        			response.getWriter().write("</html>");
	        			response.getWriter().flush();
	        			return;
					} 
				}
				
				chain.doFilter(request, response);
				
			} else {
				chain.doFilter(request, response);	
			}
		} else {
			chain.doFilter(request, response);
		}
	}
	
	/**
	 * Only the first result row is read, because the loop breaks after it, so an empty result
	 * denies access. A RET of "Y" in any case allows access, and a PRIVACY_MENU_FG of exactly "Y"
	 * then also runs the privacy log procedure with the same parameters.
	 */
	private boolean isAccessAllowed(java.util.Map param) {
		
		java.util.List resultList = super.executeQuery(DEFAULT_MENU_ACCESS_LOG_INS_QUERY, param);		
		boolean isAccessAllowed = false;
		for(int i=0, z=resultList.size(); i<z; i++) {
			java.util.Map rowMap = (java.util.Map)resultList.get(i);
			isAccessAllowed = ((String)rowMap.get("RET")).equalsIgnoreCase("Y");
			
			if(isAccessAllowed) {
				if(((String)rowMap.get("PRIVACY_MENU_FG")).equals("Y")) {
					super.executeUpdate(DEFAULT_PRIVACY_MENU_ACCESS_LOG_INS_QUERY, param);	
				}			
			}
			break;
		}
		
		return isAccessAllowed;
	}
}
