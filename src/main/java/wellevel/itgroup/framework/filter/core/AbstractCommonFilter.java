/*
 * Base servlet filter that reads its settings from filter and context init parameters once in
 * init, then gives subclasses helpers to decide whether a request should be filtered and to query
 * a database. init fills the header, encoding, logging, exclusion and menu-refresh settings before
 * calling the subclass's initFilter, so subclasses can rely on them there. Requests are checked
 * through isFilterDomain, isFilterUrl and isRootUrl, and the URL checks reduce the servlet path
 * with getDetailPath. Database calls go to a FilterDao that exists only when the
 * jndi-datasource-name parameter is set. That DAO calls back into this class for logging and for
 * turning parameters into maps.
 */
package wellevel.itgroup.framework.filter.core;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeanWrapperImpl;

/**
 * 필터별 공통적인 기능을 구현하고 공통으로 사용되는 메소드 제공
 *
 */
public abstract class AbstractCommonFilter implements Filter{

	/**
	 * Set in init; writeLog and writeErrorLog both use it, so init must have run before either is
	 * called.
	 */
	private ServletContext context;
	/**
	 * 필터설정 정보
	 */
	private FilterConfig filterConfig;
	/**
	 * Active Spring profile from the context parameter spring.profiles.active, or empty when
	 * absent, in which case every isAppType check returns false.
	 */
	private String appType;

	/*‘X-Requested-With’ 헤더 이름/값*/
	private String ajaxHeaderName;
	private String ajaxHeaderValue;
	private final String DEFAULT_AJAX_HEADER_NAME = "X-Requested-With";
	private final String DEFAULT_AJAX_HEADER_VALUE = "XMLHttpRequest";
	private final String DEFAULT_CONTEXT_PATH = "";

	private String contextPath;

	/*URL Enoding 형식*/
	private final String DEFAULT_ENCODING = "UTF-8";
	private String encoding;

	/*로그 사용여부*/
	private boolean logEnable;

	/*Filter 제외 URL*/
	private List filterExclusionUrlList = new ArrayList();
	/*Filter 제외 Domain*/
	private List filterExclusionDomainList = new ArrayList();
	/*메뉴를 새로고침할 URL*/
	private List menuRefreshUrlList = new ArrayList();

	private static final String SSO_ID_SESSION_KEY = "HTTP_SA_UID";

	/**
	 * Stays null unless jndi-datasource-name is configured, so executeQuery and executeUpdate have
	 * a DAO to call only in that case.
	 */
	private FilterDao dao = null;

	/**
	 * Messages reach the servlet context log only when log-enable was set; writeErrorLog below
	 * logs regardless of that setting.
	 */
	public void writeLog(String log){
		if(logEnable){
			context.log(log);
		}
	}

	public void writeErrorLog(String log, Throwable e){
		context.log(log, e);
	}

	public String getAjaxHeaderName() {
		return ajaxHeaderName;
	}

	public void setAjaxHeaderName(String ajaxHeaderName) {
		this.ajaxHeaderName = ajaxHeaderName;
	}

	public String getAjaxHeaderValue() {
		return ajaxHeaderValue;
	}

	public void setAjaxHeaderValue(String ajaxHeaderValue) {
		this.ajaxHeaderValue = ajaxHeaderValue;
	}

	protected String getInitParameter(String param){
		return filterConfig.getInitParameter(param);
	}

	protected String getContextPath(){
		return this.contextPath;
	}


	public static String getSSOIdSessionKey() {
		return SSO_ID_SESSION_KEY;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
		this.context = filterConfig.getServletContext();

		this.appType = context.getInitParameter("spring.profiles.active") == null ? "" : context.getInitParameter("spring.profiles.active");
		this.contextPath =
			filterConfig.getInitParameter("context-path") == null ?
			DEFAULT_CONTEXT_PATH : filterConfig.getInitParameter("context-path");

		this.ajaxHeaderName =
			filterConfig.getInitParameter("ajax-header-name") == null ?
			DEFAULT_AJAX_HEADER_NAME : filterConfig.getInitParameter("ajax-header-name");
		this.ajaxHeaderValue =
			filterConfig.getInitParameter("ajax-header-value") == null ?
			DEFAULT_AJAX_HEADER_VALUE : filterConfig.getInitParameter("ajax-header-value");
		this.encoding =
			filterConfig.getInitParameter("encoding") == null ?
			DEFAULT_ENCODING : filterConfig.getInitParameter("encoding");

		// Boolean.parseBoolean gives true only for "true" ignoring case, so values such as "yes"
		// or "1" leave logging off.
		this.logEnable =
			filterConfig.getInitParameter("log-enable") == null ?
			false : Boolean.parseBoolean(filterConfig.getInitParameter("log-enable"));

		String jndiDatasourceName = filterConfig.getInitParameter("jndi-datasource-name");
		if(jndiDatasourceName != null){
			this.dao = new FilterDao(this);
			this.dao.setJndiDataSourceName(jndiDatasourceName);
		}

		String menuRefreshUrl =
			filterConfig.getInitParameter("menu-refresh-url") == null ?
			"" : filterConfig.getInitParameter("menu-refresh-url");

		// An empty or missing parameter keeps the empty list created at the field, so later
		// contains checks still work; Arrays.asList gives a fixed-size list.
		if(menuRefreshUrl.length() > 0){
			this.menuRefreshUrlList = Arrays.asList(splitString(menuRefreshUrl, ","));
		}

		initFilterExclusionInfoList();
		// Called last so the subclass hook sees every setting above already filled.
		initFilter();
	}


	private void initFilterExclusionInfoList(){
		String filterExclusionUrl =
			filterConfig.getInitParameter("filter-exclude-url") == null ?
			"" : filterConfig.getInitParameter("filter-exclude-url");

		if(filterExclusionUrl.length() > 0){
			this.filterExclusionUrlList = Arrays.asList(splitString(filterExclusionUrl, ","));
		}

		String filterExclusionDomain =
			filterConfig.getInitParameter("filter-exclude-domain") == null ?
			"" : filterConfig.getInitParameter("filter-exclude-domain");

		if(filterExclusionDomain.length() > 0){
			this.filterExclusionDomainList = Arrays.asList(splitString(filterExclusionDomain, ","));
		}
	}

	/**
	 * The delimiter is used as a regular expression, and spaces around it are removed before
	 * splitting, e.g. "/a , /b" becomes "/a,/b" and splits to ["/a", "/b"]; spaces at the very
	 * start or end of the whole string are kept.
	 */
	protected String[] splitString(String oriStr, String delimiter){
		return oriStr.replaceAll("[ ]*" + delimiter + "[ ]*", delimiter).split(delimiter);
	}

	protected boolean isAppTypeDev(){
		return "dev".equalsIgnoreCase(this.appType);
	}

	protected boolean isAppTypeQa(){
		return "qa".equalsIgnoreCase(this.appType);
	}

	protected boolean isAppTypeProd(){
		return "prod".equalsIgnoreCase(this.appType);
	}

	abstract protected void initFilter();

	/**
	 * 필터를 적용하지 않을 도메인인 경우 false
	 * @param request
	 * @return
	 */
	protected boolean isFilterDomain(HttpServletRequest request){
		// Exact, case-sensitive match of the request's server name against the excluded domains.
		return !(filterExclusionDomainList.contains(request.getServerName()));
	}

	/**
	 * filter가능한 URL인지 검사한다.
	 * URL Path 제외 및 확장자로 URL 제외 가능
	 * @param request
	 * @return
	 */
	protected boolean isFilterUrl(HttpServletRequest request){
		this.writeLog("this.getDetailPath(request.getServletPath()) : " + this.getDetailPath(request.getServletPath()));

		boolean filterUrl = true;	//filter 대상인지를 리턴(true 인 경우 filter대상)

		if(filterExclusionUrlList!= null && filterExclusionUrlList.size() > 0){
			this.writeLog("filterExclusionUrlList : " + filterExclusionUrlList.toString());
			int z = filterExclusionUrlList.size();

			// Each entry is tried two ways: as a prefix of the path, so "/static" excludes
			// "/static/x.js" and also "/staticfile", and, when it contains "*.", as an extension
			// rule. The first hit ends the loop.
			for (int i = 0; i < z; i++) {
				String exclusionUrl = (String)filterExclusionUrlList.get(i);
				//URL Path 제외
				if (this.getDetailPath(request.getServletPath()).startsWith(exclusionUrl)) {
					filterUrl = false;
					break;
				}
				//확장자로 URL 제외 ('*.' 이후 문자열을 확장자로 사용)
				int extensionIndex = exclusionUrl.indexOf("*.");
				if (extensionIndex > -1) {
					String extension = exclusionUrl.substring(extensionIndex + 2);
					// For "*.js" the extension is "js"; "app.min.js" matches because the unescaped
					// dot before the group matches any one character and the class covers
					// "app.min". The extension is inserted as regex text, so "*.js|css" covers
					// both.
					if (getSourceName(request.getServletPath()).matches("[0-9a-zA-Z._~-]*." + "(" + extension + ")")) {
						filterUrl = false;
						break;
					}
				}
			}
		}

		this.writeLog("filterUrl : " + filterUrl);
		return filterUrl;
	}

	protected String encodeUrlParam(String targetUrl){
		try {
			// If the encoding name is not supported the error is logged and the input is returned
			// unencoded; with UTF-8, "a b/c" becomes "a+b%2Fc".
			targetUrl = URLEncoder.encode(targetUrl, encoding);
		} catch (UnsupportedEncodingException e) {
			writeErrorLog("SSOFilter.encodeUrlParam - Exception occured...", e);
		}
		return targetUrl;
	}

	protected String getEncoding(){
		return encoding;
	}

	/**
	 * Servlet Path에서 '?' 이후의 문자열을 제거하고
	 * 앞,뒤 스페이스를 제거하여 상세 진입 URL만을 리턴한다.
	 * @param servletPath
	 * @return
	 */
	protected String getDetailPath(String servletPath){
		// Example: "/a/b.do?x=1 " becomes "/a/b.do".
		int qmIndex = servletPath.indexOf("?");
		if(qmIndex > -1){
			servletPath = servletPath.substring(0, qmIndex);
		}
		return servletPath.trim();
	}

	/**
	 * 상세 진입 URL에서 마지막 '/' 이후의 문자열을 Trim하여
	 * 파일명을 리턴한다.
	 * @param servletPath
	 * @return
	 */
	protected String getSourceName(String servletPath){
		servletPath = getDetailPath(servletPath);
		// For "/a/b.do" this yields "b.do"; a path with no slash is returned whole after trimming.
		int lastSlashIndex = servletPath.lastIndexOf("/");
		if(lastSlashIndex > -1){
			servletPath = servletPath.substring(lastSlashIndex + 1, servletPath.length());
		}
		return servletPath.trim();
	}

	/**
	 * Root URL 여부를 체크한다.
	 * @param request
	 * @return
	 */
	protected boolean isRootUrl(HttpServletRequest request){
		if("/".equals(getDetailPath(request.getServletPath()))){
			return true;
		}
		return false;
	}

	/**
	 * Only usable when init created a DAO.
	 */
	protected List executeQuery(String sql, Object param){
		return dao.executeQuery(sql, param);
	}

	protected void executeUpdate(String sql, Object param){
		dao.executeUpdate(sql, param);
	}

	/**
	 * Object Param을 Map형식으로 리턴한다.(param이 Map인 경우 그대로 리턴, 아닌 경우 field명을 Key로 field값을 value로 리턴함)
	 * @param param
	 * @return
	 */
	public Map convertObjToMap(Object param){
		// A Map param is copied shallowly into a new HashMap; any other object is read through
		// Spring's BeanWrapper, one entry per property name with its current value.
		Map returnMap = new HashMap();
		if(param instanceof Map){
			returnMap.putAll((Map)param);
		}else{
			BeanWrapperImpl beanWrapper = new BeanWrapperImpl(param);
			PropertyDescriptor[] pdr = beanWrapper.getPropertyDescriptors();
			int z = pdr.length;
			for(int i = 0; i < z; i++){
				returnMap.put(pdr[i].getName(), beanWrapper.getPropertyValue(pdr[i].getName()));
			}
		}
		return returnMap;
	}

	/**
	 * 해당 URL이 메뉴를 새로고침할 URL인 경우 true 리턴
	 * @param servletPath
	 * @return
	 */
	protected boolean isMenuRefreshUrl(String servletPath){
		// Exact match after dropping the query part and trimming, unlike the prefix match in
		// isFilterUrl.
		return menuRefreshUrlList.contains(getDetailPath(servletPath));
	}

	public abstract void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
			throws IOException, ServletException;

	/**
	 * Nothing is held here to release; the DAO opens and closes a connection per call.
	 */
	@Override
	public void destroy() {}

	@Override
	public String toString() {
		return "AbstractCommonFilter [context=" + context + ", filterConfig="
				+ filterConfig + ", appType=" + appType + ", ajaxHeaderName="
				+ ajaxHeaderName + ", ajaxHeaderValue=" + ajaxHeaderValue
				+ ", DEFAULT_CONTEXT_PATH=" + DEFAULT_CONTEXT_PATH
				+ ", contextPath=" + contextPath + ", filterExclusionUrlList="
				+ filterExclusionUrlList + ", filterExclusionDomainList="
				+ filterExclusionDomainList + ", menuRefreshUrlList="
				+ menuRefreshUrlList + ", dao=" + dao + "]";
	}

}
