/*
 * Runs SQL for the filters against a DataSource found through JNDI, opening and closing one
 * connection per call. SQL text may hold #{name} placeholders. replaceQueryByParam and
 * getQueryParamValues scan it with the same pattern in the same order, so the n-th "?" written by
 * the first lines up with the n-th value listed by the second, and bindParams sets them in that
 * order. Failures are logged through the owning filter instead of being thrown.
 */
package wellevel.itgroup.framework.filter.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

class FilterDao {
	
	private static final Pattern PARAM_PATTERN = Pattern.compile("#\\{([^}]*)\\}");
	
	private String jndiDataSourceName;
	private DataSource dataSource;
	private AbstractCommonFilter filter = null;
	
	FilterDao(AbstractCommonFilter filter) {
		this.filter = filter;
	}
	
	public void setJndiDataSourceName(String jndiDataSourceName) {
		this.jndiDataSourceName = jndiDataSourceName;
	}

	/**
	 * The DataSource is looked up once and cached; if the lookup fails it stays null and is
	 * retried on the next call, and a null connection is returned so callers skip the work.
	 */
	private Connection getConnection() {
		if(dataSource == null){
			try {
				InitialContext context = new InitialContext();
				dataSource = (DataSource) context.lookup(jndiDataSourceName);
			} catch (NamingException e) {
				filter.writeErrorLog(e.getMessage(), e);
			}
		}
		
		Connection conn = null;
		if(dataSource != null){
			try {
				conn = dataSource.getConnection();
			} catch (SQLException e) {
				filter.writeErrorLog(e.getMessage(), e);
			}
		}
		
		return conn;
	}

	private void close(Connection conn){
		try {
			if (conn != null && !conn.isClosed()) {
				conn.close();
				conn = null;
			}
		} catch (SQLException e) {
			filter.writeErrorLog(e.getMessage(), e);
		}
	}
	
	/**
	 * Every column is read as a string and stored under its column name in column order. On
	 * SQLException the connection is rolled back and the error logged; rows read before the
	 * failure stay in the returned list.
	 */
	protected List executeQuery(String sql, Object param){
		List result = new ArrayList(); 
		
		Connection conn = getConnection();
		if(conn != null){
			try {
				PreparedStatement ps = conn.prepareStatement(replaceQueryByParam(sql, param));
				bindParams(ps, getQueryParamValues(sql, param));
				ResultSet rs = ps.executeQuery();
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnSize = rsmd.getColumnCount();
				while (rs.next()) {
					Map oneRow = new LinkedHashMap();
					for (int i = 0; i < columnSize; i++) {
						oneRow.put(rsmd.getColumnName(i+1), rs.getString(i+1));
					}
					result.add(oneRow);
				}
				conn.commit();
				close(conn);
			} catch (SQLException e) {
				try {
					conn.rollback();
				} catch (SQLException e1) {}
				
				filter.writeErrorLog(e.getMessage(), e);
			}finally{
				close(conn);
			}
		}
		
		return result;
	}

	protected void executeUpdate(String sql, Object param){
		Connection conn = getConnection();
		if(conn != null){
			try {
				PreparedStatement ps = conn.prepareStatement(replaceQueryByParam(sql, param));
				bindParams(ps, getQueryParamValues(sql, param));
				ps.executeUpdate();
				conn.commit();
				close(conn);
			} catch (SQLException e) {
				try {
					conn.rollback();
				} catch (SQLException e1) {}
				
				filter.writeErrorLog(e.getMessage(), e);
			}finally{
				close(conn);
			}
		}
	}
	
	/**
	 * With param {id: "a"}, "where id = #{id} and x = #{y}" becomes "where id = ? and x = #{y}";
	 * placeholders with no matching key stay as text, quoted so a '$' or '\' inside them is not
	 * read as a group reference.
	 */
	private String replaceQueryByParam(String sql, Object param){
		Map paramMap = filter.convertObjToMap(param);
		Matcher matcher = PARAM_PATTERN.matcher(sql);
		StringBuffer buffer = new StringBuffer();
		while(matcher.find()){
			//파라미터로 전달된 키는 바인드 변수로 치환
			String replacement = paramMap.containsKey(matcher.group(1)) ? "?" : Matcher.quoteReplacement(matcher.group());
			matcher.appendReplacement(buffer, replacement);
		}
		matcher.appendTail(buffer);
		String result = buffer.toString();
		System.out.println("sql : " + result);
		return result;
	}
	
	private List getQueryParamValues(String sql, Object param){
		List values = new ArrayList();
		Map paramMap = filter.convertObjToMap(param);
		Matcher matcher = PARAM_PATTERN.matcher(sql);
		while(matcher.find()){
			// A key used twice adds its value twice, matching the two "?" marks written for it.
			if(paramMap.containsKey(matcher.group(1))){
				values.add(paramMap.get(matcher.group(1)));
			}
		}
		return values;
	}
	
	private void bindParams(PreparedStatement ps, List values) throws SQLException{
		for(int i = 0; i < values.size(); i++){
			Object value = values.get(i);
			if(value == null){
				ps.setNull(i + 1, Types.VARCHAR);
			}else{
				// Non-null values must be Strings; a null is bound as a VARCHAR null.
				ps.setString(i + 1, (String)value);
			}
		}
	}
}
