/*
 * Lets a request continue down the filter chain only when its remote address matches an entry of
 * the comma-separated allow-ip-list init parameter, which initFilter reads once; any other request
 * gets status 407 with the return-fail-msg text as a plain-text body.
 */
package wellevel.itgroup.framework.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import wellevel.itgroup.framework.filter.core.AbstractCommonFilter;

public class AuthIpCheckFilter extends AbstractCommonFilter{

	private List<String> allowIpList = new ArrayList<String>();
	private String returnFailMsg;
	
	@Override protected void initFilter() {
		
		// A missing parameter leaves the list empty, and an empty list rejects every request.
		String allowIpStr = super.getInitParameter("allow-ip-list") == null ? "" : super.getInitParameter("allow-ip-list");
		if(!allowIpStr.equals("")) {
			String[] allowIpArr = allowIpStr.replace(" ", "").split(",");
			if(allowIpArr != null && allowIpArr.length > 0) {
				allowIpList = Arrays.asList(allowIpArr);
			}
		}
		
		returnFailMsg = super.getInitParameter("return-fail-msg") == null ? "" : super.getInitParameter("return-fail-msg");
	}
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
	throws IOException, ServletException {
		super.writeLog("AuthIpCheckFilter doFilter - allowIpList : " + allowIpList);
		super.writeLog("request ip : " + request.getRemoteAddr());
		
		boolean isAllow = false;
		for(String allowIp : allowIpList) {
			// an entry matches exactly, or as a prefix when it ends in ".*" wildcards
			String allowPrefix = allowIp.replace(".*", "");
			String remoteAddr = request.getRemoteAddr();
			if(remoteAddr.equals(allowPrefix) || (!allowPrefix.equals(allowIp) && remoteAddr.startsWith(allowPrefix + "."))) {
				isAllow = true;
				break;
			}
		}
			
		// On rejection the chain is not called, so the fail message is the whole response.
		if(!isAllow) {
			((HttpServletResponse)response).setStatus(HttpServletResponse.SC_PROXY_AUTHENTICATION_REQUIRED);
			response.setContentType("text/plain");		
			response.getWriter().write(returnFailMsg);
		} else {
			chain.doFilter(request, response);
		}
		
	}
	
}
