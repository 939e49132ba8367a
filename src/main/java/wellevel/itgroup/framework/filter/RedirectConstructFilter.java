/*
 * Redirects requests away from the application while a configured time window is active, except
 * for listed users. On non-development deployments and for filtered URLs, doFilter gets the window
 * row for the system code through getUnderConstructInfo, which caches it in a static map shared by
 * all requests. Inside the window, a user whose SSO id appears in the allow-user table passes on.
 * Anyone else gets the window details in session attributes and an HTML page whose script
 * navigates to TO_URL.
 */
package wellevel.itgroup.framework.filter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import wellevel.itgroup.framework.filter.core.AbstractCommonFilter;

public class RedirectConstructFilter extends AbstractCommonFilter
{
    private String eamSysCd;
    
    /**
     * IS_UNDER_CONSTRUCT is the string 'true' or 'false' for whether the database clock lies
     * between START_DATE and END_DATE. Style 121 cut to 16 characters and stripped of '-', ':' and
     * spaces yields yyyyMMddHHmm, and TOTAL_HOUR counts the hour boundaries between the two dates.
     */
    private static final String SELECT_CONSTRUCT_INFO_QUERY =
    		"SELECT A.TO_URL" + 
    		" ,(CASE WHEN GETDATE() BETWEEN A.START_DATE AND A.END_DATE THEN 'true' ELSE 'false' END) AS IS_UNDER_CONSTRUCT" + 
            " ,REPLACE(REPLACE(REPLACE(CONVERT(VARCHAR(16),A.START_DATE,121),'-',''),':',''),' ','') AS CONSTRUCT_START_DATE" + 
            " ,REPLACE(REPLACE(REPLACE(CONVERT(VARCHAR(16),A.END_DATE,121),'-',''),':',''),' ','') AS CONSTRUCT_END_DATE" + 
            " ,DATEDIFF(HH, A.START_DATE, A.END_DATE) AS TOTAL_HOUR" + 
            " ,A.HELPDESK_TEL_NO" + 
            " FROM LFCMT_REDIRECT_CONSTRUCT_INFO A WITH(NOLOCK)" + 
            " WHERE A.EAM_SYS_CD = #{eamSysCd};";
    
    private static final String SELECT_ALLOW_USER_INFO_QUERY =
    		"SELECT A.EMP_NO" + 
            " FROM LFCMT_REDIRECT_CONSTRUCT_ALLOW_USER A WITH(NOLOCK)" + 
            " WHERE A.EAM_SYS_CD = #{eamSysCd}" + 
            " AND A.EMP_NO = #{empNo}" + 
            " AND A.USE_YN = 'Y';";
    
    /**
     * Holds a copy of the last fetched window row, or nothing after a lookup found no row; because
     * it is static, every instance and session shares it.
     */
    private static final Map UNDER_CONSTRUCT_INFO = new HashMap();
    
	@Override protected void initFilter() {
	    this.eamSysCd = super.getInitParameter("eam-sys-cd")==null?"":super.getInitParameter("eam-sys-cd");	    
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
    private Map getUnderConstructInfo(Map param, HttpSession session, HttpServletRequest request) {
	    
	    // The query reruns when the session has not yet loaded the row, on a menu refresh path, or
	    // while the cached flag is "true", so the end of an active window is noticed on the next
	    // request; Boolean.valueOf on a missing flag gives false.
	    if( session.getAttribute("refreshUnderConstructInfo") == null
	        || super.isMenuRefreshUrl(request.getServletPath())
	        || Boolean.valueOf((String)UNDER_CONSTRUCT_INFO.get("IS_UNDER_CONSTRUCT")) ) {
	        List resultList = super.executeQuery(SELECT_CONSTRUCT_INFO_QUERY, param);
	        super.writeLog(">>>>>>>>>>>>>> getUnderConstructInfo : "+resultList);
	        if(resultList.size() > 0) {
	            synchronized(UNDER_CONSTRUCT_INFO) {
	                UNDER_CONSTRUCT_INFO.clear();
	                UNDER_CONSTRUCT_INFO.putAll((Map)resultList.get(0));
	            }
	            // The session is marked only when a row was found, so if there is no row, each
	            // request of that session queries again.
	            session.setAttribute("refreshUnderConstructInfo", "true");
	        } else {
	            synchronized(UNDER_CONSTRUCT_INFO) {
	                UNDER_CONSTRUCT_INFO.clear();
	            }
	        }
	    }
	    // The shared map itself is returned, so the caller sees any later changes that other
	    // requests make.
	    return UNDER_CONSTRUCT_INFO;
	}
	
	private boolean isAllowUser(Map param) {
        List resultList = super.executeQuery(SELECT_ALLOW_USER_INFO_QUERY, param);
        super.writeLog(">>>>>>>>>>>>>> isAllowUser : "+resultList);
        // Any active row for this system code and employee number exempts the user.
        return (resultList.size() > 0);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
    @Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
	throws IOException, ServletException { 
	    super.writeLog("********* RedirectConstructFilter.doFilter() start...");
		HttpServletRequest req = (HttpServletRequest)request;
		if(!super.isAppTypeDev() && super.isFilterUrl(req)) {
		    HttpSession session = req.getSession();
            Map param = new HashMap();
            param.put("eamSysCd", eamSysCd);
		    
		    Map underConstructInfoMap = getUnderConstructInfo(param, session, req);
		    super.writeLog("underConstructInfoMap : "+underConstructInfoMap);
		    if(underConstructInfoMap.get("IS_UNDER_CONSTRUCT") != null
		            && Boolean.valueOf((String)underConstructInfoMap.get("IS_UNDER_CONSTRUCT"))) {
		        // The employee number is the SSO id kept in the session; without it, nobody is
		        // exempted.
		        String empNo = null;
		        if(session.getAttribute(AbstractCommonFilter.getSSOIdSessionKey()) != null) {
		            empNo = (String)session.getAttribute(AbstractCommonFilter.getSSOIdSessionKey());
		        }
		        super.writeLog("empNo : "+empNo);
		        
		        if(empNo != null) {
		            param.put("empNo", empNo);
		            if(isAllowUser(param)) {
		                chain.doFilter(request, response);
		                return;
		            }
		        }
		        
	            // The window details stay in the session, where later requests of that session can
	            // read them.
	            session.setAttribute("constStartDate", underConstructInfoMap.get("CONSTRUCT_START_DATE"));
	            session.setAttribute("constEndDate", underConstructInfoMap.get("CONSTRUCT_END_DATE"));
	            session.setAttribute("totalHour", underConstructInfoMap.get("TOTAL_HOUR"));
	            session.setAttribute("helpdeskTelNo", underConstructInfoMap.get("HELPDESK_TEL_NO"));
		        
	            StringBuffer sb = new StringBuffer();
	            sb.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\r\n");
	            sb.append("<html>\r\n");
	            sb.append("<head><script type=\"text/javascript\">location.href='");
	            sb.append(underConstructInfoMap.get("TO_URL"));
	            sb.append("'");
	            sb.append("</script></head>\r\n");
	            sb.append("</html>");
	            
	            response.setContentType("text/html");
	            response.setContentLength(sb.length());
	            response.getWriter().print(sb.toString());
	            return;
		    }
		}
		// Development deployments, unfiltered URLs and requests outside an active window all reach
		// this line.
		chain.doFilter(request, response);
	}
	
}
