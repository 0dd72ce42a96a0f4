/*
 * Hands out JDBC connections per pool and tenant from a single shared instance, reusing idle ones
 * before opening new ones. getConnection looks in the idle list keyed by pool name plus tenant ID,
 * and otherwise opens a connection from the pool's url, user and password settings and points its
 * search_path at the tenant. freeConnection puts a connection back under whatever key the caller
 * passes, so callers must pass that same pool-plus-tenant key. Both methods synchronize on the
 * instance, which guards the map and its vectors.
 */
package common.db;

import common.utils.Utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Vector;

import javax.ejb.EJBException;

/**
 * 连接池管理：每个连接池（enter、usr）按租户各自保留空闲连接，
 * 租户的表在同名 schema 中（默认租户 DBA）
 */
public class DBConnectionManager {

	/**
	 * Created lazily by getInstance on first use.
	 */
	private static DBConnectionManager instance = null;

	// 键为 连接池名 + 租户ID
	private HashMap freeConnections = new HashMap();

	private DBConnectionManager() {
	}

	public static synchronized DBConnectionManager getInstance() {
		if (instance == null) {
			instance = new DBConnectionManager();
		}
		return instance;
	}

	public synchronized Connection getConnection(String pool, String tenantID) {
		// The key is built from the value Utils.getTenantID returns, the same way DBManipulation1
		// builds the name it later passes to freeConnection.
		tenantID = Utils.getTenantID(tenantID);
		Vector vct = (Vector) freeConnections.get(pool + tenantID);
		// A closed connection, or one whose isClosed throws, has already been removed from the
		// list, so it is dropped and the loop tries the next one.
		while (vct != null && vct.size() > 0) {
			Connection conn = (Connection) vct.remove(vct.size() - 1);
			try {
				if (!conn.isClosed())
					return conn;
			} catch (Exception e) {
			}
		}
		// Declared outside the try so the error log can show the statement; it is still empty if
		// DriverManager itself failed.
		String strSql = "";
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(Utils.getSetting(pool + ".url"),
					Utils.getSetting(pool + ".user"), Utils.getSetting(pool + ".password"));
			// 未限定的表名在租户的 schema 中解析
			strSql = "set search_path to " + tenantID + ";";
			Statement stmt = conn.createStatement();
			stmt.execute(strSql);
			stmt.close();
			return conn;
		} catch (Exception ex) {
			System.out.println("DBConnectionManager.getConnection error pool=" + pool + " sql=" + strSql);
			// 设置 search_path 失败时关闭已打开的连接
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
			}
			// Only the timestamp and the cause's message go into the unchecked exception; the
			// cause is not chained.
			throw new EJBException(new java.util.Date() + ex.getMessage());
		}
	}

	/**
	 * Nothing checks whether conn is closed or already listed, so freeing the same connection
	 * twice lists it twice.
	 */
	public synchronized void freeConnection(String name, Connection conn) {
		Vector vct = (Vector) freeConnections.get(name);
		if (vct == null) {
			vct = new Vector();
			freeConnections.put(name, vct);
		}
		vct.add(conn);
	}
}
