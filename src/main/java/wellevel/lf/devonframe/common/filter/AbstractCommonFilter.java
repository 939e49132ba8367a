/*
 * Base servlet filter that loads shared settings once in init. It reads the active profile,
 * context path and JNDI data source name, looks up the DataSource, and splits the exclusion URL
 * and domain lists. Then it calls the subclass hook initFilter, so subclasses can rely on every
 * field being set. Subclasses use the helpers in doFilter to decide which requests to handle by
 * domain, path prefix, file extension or root path. They can also run SQL through executeQuery,
 * which turns #{name} placeholders into bind variables and returns each row as a map of column
 * name to string value.
 */
package wellevel.lf.devonframe.common.filter;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.springframework.beans.BeanWrapperImpl;

public abstract class AbstractCommonFilter implements Filter {

  protected ServletContext context;
  protected FilterConfig filterConfig;

  /**
   * Set from the context-wide spring.profiles.active parameter, or "" when it is absent; ""
   * matches none of the dev/qa/prod checks.
   */
  protected String appType;

  protected final String JNDI_PRIFIX = "java:comp/env/";

  /**
   * The name is looked up relative to the java:comp/env context, so it is given without that
   * prefix.
   */
  protected String jndiDataSourceName;

  /**
   * Stays null when the JNDI lookup fails, because init only logs the NamingException.
   */
  private DataSource dataSource;

  protected final String DEFAULT_CONTEXT_PATH = "";

  protected String contextPath;

  /**
   * Defaults to empty lists; init replaces them with fixed-size lists only when the matching
   * parameter is non-empty.
   */
  protected List filterExclusionUrlList = new ArrayList();

  protected List filterExclusionDomainList = new ArrayList();

  public static final String SSO_ID_SESSION_KEY = "HTTP_SA_UID";

  /**
   * Captures the text between "#{" and the first "}" as group 1, for example "id" from "#{id}".
   */
  private static final Pattern PARAM_PATTERN = Pattern.compile("#\\{([^}]*)\\}");

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    this.filterConfig = filterConfig;
    this.context = filterConfig.getServletContext();

    this.appType = context.getInitParameter("spring.profiles.active") == null ? ""
        : context.getInitParameter("spring.profiles.active");
    this.contextPath = filterConfig.getInitParameter("context-path") == null ? DEFAULT_CONTEXT_PATH
        : filterConfig.getInitParameter("context-path");
    this.jndiDataSourceName = filterConfig.getInitParameter("jndi-name") == null ? ""
        : filterConfig.getInitParameter("jndi-name");

    Context envCtx;
    try {
      envCtx = (Context) new InitialContext().lookup("java:comp/env");
      this.dataSource = (DataSource) envCtx.lookup(jndiDataSourceName);
    } catch (NamingException e) {
      context.log(e.getMessage(), e);
    }
    // The exclusion lists are filled before initFilter, so a subclass may use them during its own
    // setup.
    initFilterExclusionInfoList();
    initFilter();

    context.log("Filter initialized : " + toString());
  }

  private void initFilterExclusionInfoList() {
    String filterExclusionUrl = filterConfig.getInitParameter("filter-exclude-url") == null ? ""
        : filterConfig.getInitParameter("filter-exclude-url");
    if (filterExclusionUrl.length() > 0) {
      filterExclusionUrlList = Arrays.asList(splitString(filterExclusionUrl, ","));
    }

    String filterExclusionDomain = filterConfig.getInitParameter("filter-exclude-domain") == null ? ""
        : filterConfig.getInitParameter("filter-exclude-domain");
    if (filterExclusionDomain.length() > 0) {
      filterExclusionDomainList = Arrays.asList(splitString(filterExclusionDomain, ","));
    }
  }

  /**
   * First strips spaces around each delimiter, then splits on it, so "a , b ,c" yields [a, b, c].
   * The delimiter is used as a regex, which is literal for the "," and "=" used here. Spaces at
   * the very start or end of the whole string are kept.
   */
  protected String[] splitString(String oriStr, String delimiter) {
    return oriStr.replaceAll("[ ]*" + delimiter + "[ ]*", delimiter).split(delimiter);
  }

  protected boolean isAppTypeDev() {
    return "dev".equalsIgnoreCase(appType);
  }

  protected boolean isAppTypeQa() {
    return "qa".equalsIgnoreCase(appType);
  }

  protected boolean isAppTypeProd() {
    return "prod".equalsIgnoreCase(appType);
  }

  /**
   * Compares the server name by exact, case-sensitive match, so any host missing from the
   * exclusion list is filtered.
   */
  protected boolean isFilterDomain(HttpServletRequest request) {
    return !filterExclusionDomainList.contains(request.getServerName());
  }

  /**
   * Returns false on the first exclusion entry that either prefixes the query-stripped servlet
   * path or, for "*.ext" entries, matches the file extension. An empty or null list always gives
   * true.
   */
  protected boolean isFilterUrl(HttpServletRequest request) {
    boolean filterUrl = true;
    if (filterExclusionUrlList != null && filterExclusionUrlList.size() > 0) {
      context.log("filterExclusionUrlList : " + filterExclusionUrlList.toString());
      for(int i=0,z=filterExclusionUrlList.size();i<z;i++) {
        String exclusionUrl = (String) filterExclusionUrlList.get(i);
        if (getDetailPath(request.getServletPath()).startsWith(exclusionUrl)) {
          filterUrl = false;
          break;
        } else {
          // "*.ext" entries exclude by file extension
          int extensionIndex = exclusionUrl.indexOf("*.");
          if (extensionIndex > -1) {
            String extension = exclusionUrl.substring(extensionIndex + 2);
            // The extension is placed into a regex against the last path segment. For "*.css", the
            // path "/res/a.css" gives the source name "a.css", which matches
            // "[0-9a-zA-Z._~-]*.(css)". A "*.css" entry never matches as a prefix, so only this
            // branch applies to it.
            if (getSourceName(request.getServletPath()).matches("[0-9a-zA-Z._~-]*.(" + extension + ")")) {
              filterUrl = false;
              break;
            }
          }
        }
      }
    }
    return filterUrl;
  }

  /**
   * Splits on "&" and then "=", and URL-encodes only the value part of each pair, keeping keys and
   * separators as they are. For example, "p?q=a b&r=c" has the pairs "p?q"/"a b" and "r"/"c",
   * giving "p?q=a+b&r=c".
   */
  protected String encodeUrlParam(String targetUrl) {
    StringBuffer convertStr = new StringBuffer();
    String[] paramArr = targetUrl.split("&");
    String paramStr;
    String[] paramKeyValue;
    for(int i=0,z=paramArr.length;i<z;i++) {
      if (i > 0) {
        convertStr.append("&");
      }
      paramStr = paramArr[i];
      paramKeyValue = paramStr.split("=");
      convertStr.append(paramKeyValue[0]);
      if (paramKeyValue.length > 1) {
        convertStr.append("=");
        try {
          convertStr.append(URLEncoder.encode(paramKeyValue[1], "UTF-8"));
        } catch (UnsupportedEncodingException e) {
          context.log("SSOFilter.encodeUrlParam - Exception occured...", e);
        }
      }
    }
    return convertStr.toString();
  }

  /**
   * Drops everything from the first "?" and trims, so "/a/b.do?x=1" becomes "/a/b.do".
   */
  protected String getDetailPath(String servletPath) {
    int qmIndex = servletPath.indexOf("?");
    if (qmIndex > -1) {
      servletPath = servletPath.substring(0, qmIndex);
    }
    return servletPath.trim();
  }

  /**
   * Returns the text after the last "/" of the query-stripped path, for example "b.do" from
   * "/a/b.do?x=1"; a path with no slash is returned whole.
   */
  protected String getSourceName(String servletPath) {
    servletPath = getDetailPath(servletPath);
    int lastSlashIndex = servletPath.lastIndexOf("/");
    if (lastSlashIndex > -1) {
      servletPath = servletPath.substring(lastSlashIndex + 1, servletPath.length());
    }
    return servletPath.trim();
  }

  protected boolean isRootUrl(HttpServletRequest request) {
    context.log("isRootUrl ==> detail path : " + getDetailPath(request.getServletPath()));
    // True only when the stripped path is exactly "/"; an empty servlet path is not treated as
    // root.
    if ("/".equals(getDetailPath(request.getServletPath()))) {
      return true;
    }
    return false;
  }

  /**
   * Returns null instead of throwing when the pool cannot supply a connection, and callers check
   * for that.
   */
  private Connection getConnection() {
    Connection conn = null;
      try {
        conn = dataSource.getConnection();
      } catch (SQLException e) {
        context.log(e.getMessage(), e);
      }
    return conn;
  }

  private void close(Connection conn) {
    try {
      if (conn != null && !conn.isClosed()) {
        conn.close();
        conn = null;
      }
    } catch (SQLException e) {
      context.log(e.getMessage(), e);
    }
  }

  /**
   * Returns an empty list when no connection is available or when the query fails, since
   * SQLException is logged and not rethrown. Column values are read with getString, so every value
   * in a row map is a String or null, keyed by the column name from the metadata.
   */
  protected List executeQuery(String sql, Object param) {
    PreparedStatement ps;
    ResultSet rs;
    ResultSetMetaData rsmd;
    List result = new ArrayList();
    Connection conn = getConnection();
    if (conn != null) {
      try {
        List values = new ArrayList();
        ps = conn.prepareStatement(replaceQueryByParam(sql, param, values));
        for(int i=0,z=values.size();i<z;i++) {
          // Bind values are cast to String, so each value matched to a placeholder in param must
          // be a String or null.
          ps.setString(i + 1, (String) values.get(i));
        }
        rs = ps.executeQuery();
        rsmd = rs.getMetaData();
        int columnSize = rsmd.getColumnCount();
        while(rs.next()) {
          Map oneRow = new LinkedHashMap();
          for(int i=1;i<=columnSize;i++) {
            oneRow.put(rsmd.getColumnName(i), rs.getString(i));
          }
          result.add(oneRow);
        }
        // The finally block calls close again, and close skips connections that are already
        // closed, so the second call has no effect on success.
        close(conn);
      } catch (SQLException e) {
        context.log(e.getMessage(), e);
      } finally {
        close(conn);
      }
    }
    return result;
  }

  /**
   * A Map argument is copied into a new HashMap. Any other object is read through a Spring
   * BeanWrapper, with each property descriptor name mapped to its current value.
   */
  protected Map convertObjToMap(Object param) {
    Map returnMap = new HashMap();
    PropertyDescriptor[] pdr;
    if (!(param instanceof Map)) {
      BeanWrapperImpl beanWrapper =  new BeanWrapperImpl(param);
      pdr = beanWrapper.getPropertyDescriptors();
      for(int i=0,z=pdr.length;i<z;i++) {
        returnMap.put(pdr[i].getName(), beanWrapper.getPropertyValue(pdr[i].getName()));
      }
    } else {
      returnMap.putAll((Map) param);
    }

    return returnMap;
  }

  /**
   * Each #{key} found in param becomes "?", and its value is added to values in match order so the
   * bind indexes line up. Placeholders whose key is absent stay in the SQL as literal text. For
   * example, "id = #{id} and nm = #{nm}" with {id="7"} gives "id = ? and nm = #{nm}" and values
   * ["7"].
   */
  private String replaceQueryByParam(String sql, Object param, List values) {
    StringBuffer result = new StringBuffer();

    Map paramMap = convertObjToMap(param);
    Matcher matcher = PARAM_PATTERN.matcher(sql);
    String key;
    while(matcher.find()) {
      key = matcher.group(1);
      // keys given in param become bind variables, their values are bound in order
      if (paramMap.containsKey(key)) {
        values.add(paramMap.get(key));
        matcher.appendReplacement(result, "?");
      }
    }
    matcher.appendTail(result);
    return result.toString();
  }

  /**
   * Called at the end of init, after all base fields and exclusion lists are set.
   */
  protected abstract void initFilter() ;

  @Override
  public void destroy() {

  }

  @Override
  public String toString() {
    return "AbstractCommonFilter ["
        + "context=" + context + ", "
        + "filterConfig=" + filterConfig + ", "
        + "appType=" + appType + ", "
        + "JNDI_PRIFIX=" + JNDI_PRIFIX + ", "
        + "jndiName=" + jndiDataSourceName + ", "
        + "dataSource=" + dataSource + ", "
        + "DEFAULT_CONTEXT_PATH=" + DEFAULT_CONTEXT_PATH + ", "
        + "contextPath=" + contextPath + ", "
        + "filterExclusionUrlList=" + filterExclusionUrlList + ", "
        + "filterExclusionDomainList=" + filterExclusionDomainList + "]";
  }

  @Override
  public abstract void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException;
}
