/*
 * Stand-in for the EAM procedures of the SQL Server (COMMONDB.comm_user), bound in H2 by eam.sql.
 */
package eam;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

public class EamProcedures {

	private static final String LOG_COLUMNS = "SYS_CD, USER_ID, SSO_USER_ID, MENU_URL, IP_ADDRESS, IP_ADDRESS_SVR, SYS_SUB1_CD, SYS_SUB2_CD, MENU_MODE";

	/**
	 * LCMAP_ACCESS_LOG_CHK_INS: checks the user's authority for the menu URL, logs the access,
	 * returns RET (Y/N) and the menu's PRIVACY_MENU_FG.
	 */
	public static ResultSet accessLogChkIns(Connection conn, String sysCd, String userId, String ssoUserId, String menuUrl,
			String ipAddress, String ipAddressSvr, String sysSub1Cd, String sysSub2Cd, String menuMode) throws SQLException {
		SimpleResultSet result = new SimpleResultSet();
		result.addColumn("RET", Types.VARCHAR, 1, 0);
		result.addColumn("PRIVACY_MENU_FG", Types.VARCHAR, 1, 0);
		//H2 asks for the columns alone while preparing
		if (conn.getMetaData().getURL().equals("jdbc:columnlist:connection")) {
			return result;
		}
		PreparedStatement ps = conn.prepareStatement("SELECT PRIVACY_MENU_FG FROM \"comm_user\".LCMAP_MENU_AUTH WHERE SYS_CD = ? AND USER_ID = ? AND MENU_URL = ?");
		ps.setString(1, sysCd);
		ps.setString(2, userId);
		ps.setString(3, menuUrl);
		ResultSet rs = ps.executeQuery();
		String ret = rs.next() ? "Y" : "N";
		String privacyMenuFg = ret.equals("Y") ? rs.getString(1) : "N";
		insert(conn, "INSERT INTO \"comm_user\".LCMAP_ACCESS_LOG (" + LOG_COLUMNS + ", RET) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				sysCd, userId, ssoUserId, menuUrl, ipAddress, ipAddressSvr, sysSub1Cd, sysSub2Cd, menuMode, ret);
		result.addRow(ret, privacyMenuFg);
		return result;
	}

	/**
	 * LCMAP_PRIVACY_ACCESS_LOG_CHK_INS: logs the access to a privacy menu with its data.
	 */
	public static int privacyAccessLogChkIns(Connection conn, String sysCd, String userId, String ssoUserId, String menuUrl,
			String ipAddress, String ipAddressSvr, String sysSub1Cd, String sysSub2Cd, String menuMode, String privacyData) throws SQLException {
		return insert(conn, "INSERT INTO \"comm_user\".LCMAP_PRIVACY_ACCESS_LOG (" + LOG_COLUMNS + ", PRIVACY_DATA) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				sysCd, userId, ssoUserId, menuUrl, ipAddress, ipAddressSvr, sysSub1Cd, sysSub2Cd, menuMode, privacyData);
	}

	private static int insert(Connection conn, String sql, String... values) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			ps.setString(i + 1, values[i]);
		}
		return ps.executeUpdate();
	}
}
