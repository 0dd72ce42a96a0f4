/*
 * Wraps one borrowed connection for a series of queries and updates, and returns it to
 * DBConnectionManager in disConnect. The execSQL overloads that return a ResultSet keep their
 * statement and result in fields, and those are closed by the next such call or by disConnect, so
 * only one such result is open at a time. The list-returning query and the update methods close
 * their own statements. The static query and update methods borrow, run one statement and return
 * the connection, turning any failure into an EJBException.
 */
package common.db;

import common.utils.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.ejb.EJBException;

/**
 * 从连接池取一个连接执行SQL，用完后 disConnect 归还
 */
public class DBManipulation1 {

	private DBConnectionManager manager = DBConnectionManager.getInstance();

	private String poolName = "";

	private Connection conn = null;

	private Statement stmt = null;

	private ResultSet rs = null;

	public DBManipulation1(String pool, String tenantID) {
		tenantID = Utils.getTenantID(tenantID);
		// Must equal the key DBConnectionManager.getConnection reads, or freed connections land in
		// a list that is never reused.
		poolName = pool + tenantID;
		conn = manager.getConnection(pool, tenantID);
	}

	/**
	 * 返回每行前 columns 列的值（String）
	 */
	public ArrayList execSQL(String strSql, int columns) throws SQLException {
		ArrayList al_Rows = new ArrayList();
		// An empty result gives an empty list; if columns exceeds the result's column count,
		// getString throws SQLException and the statement is still closed.
		Statement stmtTmp = conn.createStatement();
		try {
			ResultSet rsTmp = stmtTmp.executeQuery(strSql);
			while (rsTmp.next()) {
				ArrayList al_Row = new ArrayList();
				for (int i = 1; i <= columns; i++) {
					al_Row.add(rsTmp.getString(i));
				}
				al_Rows.add(al_Row);
			}
			rsTmp.close();
		} finally {
			stmtTmp.close();
		}
		return al_Rows;
	}

	public ResultSet execSQL(String strSql) throws SQLException {
		// Closes the previously returned result first, so a ResultSet a caller still holds from an
		// earlier call stops working.
		closeResult();
		stmt = conn.createStatement();
		rs = stmt.executeQuery(strSql);
		return rs;
	}

	/**
	 * 带参数（?）的查询，参数按顺序以字符串传入
	 */
	public ResultSet execSQL(String strSql, String[] params) throws SQLException {
		closeResult();
		PreparedStatement pstmt = conn.prepareStatement(strSql);
		// Stored in stmt so closeResult closes the prepared statement too.
		stmt = pstmt;
		// Parameters bind 1-based in array order, all as strings; a null array throws
		// NullPointerException before the query runs.
		for (int i = 0; i < params.length; i++)
			pstmt.setString(i + 1, params[i]);
		rs = pstmt.executeQuery();
		return rs;
	}

	public int execUpdate(String strSql, String[] params) throws SQLException {
		PreparedStatement pstmt = conn.prepareStatement(strSql);
		try {
			for (int i = 0; i < params.length; i++)
				pstmt.setString(i + 1, params[i]);
			return pstmt.executeUpdate();
		} finally {
			pstmt.close();
		}
	}

	public int execUpdate(String strSql) throws SQLException {
		Statement stmtTmp = conn.createStatement();
		try {
			return stmtTmp.executeUpdate(strSql);
		} finally {
			stmtTmp.close();
		}
	}

	/**
	 * 取连接执行一条查询后归还，出错时打印SQL并抛出 EJBException
	 */
	public static ArrayList query(String pool, String tenantID, String strSql, int columns) {
		DBManipulation1 dbManipulation = null;
		try {
			// If the constructor throws, dbManipulation stays null, and the exception from
			// disConnect in finally is absorbed by the empty catch, so the EJBException below is
			// what propagates.
			dbManipulation = new DBManipulation1(pool, tenantID);
			return dbManipulation.execSQL(strSql, columns);
		} catch (Exception ex) {
			System.out.println("DBManipulation1.query error sql=" + strSql);
			throw new EJBException(new java.util.Date() + ex.getMessage());
		} finally {
			try {
				dbManipulation.disConnect();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 取连接执行一条 insert、update 或 delete 后归还，出错时打印SQL并抛出 EJBException
	 */
	public static int update(String pool, String tenantID, String strSql) {
		DBManipulation1 dbManipulation = null;
		try {
			dbManipulation = new DBManipulation1(pool, tenantID);
			return dbManipulation.execUpdate(strSql);
		} catch (Exception ex) {
			System.out.println("DBManipulation1.update error sql=" + strSql);
			throw new EJBException(new java.util.Date() + ex.getMessage());
		} finally {
			try {
				dbManipulation.disConnect();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Nulls both fields so that a second call, or disConnect after a failed query, does not close
	 * them again.
	 */
	private void closeResult() throws SQLException {
		if (rs != null)
			rs.close();
		if (stmt != null)
			stmt.close();
		rs = null;
		stmt = null;
	}

	/**
	 * The finally block returns the connection to the pool even if closing the result fails;
	 * nulling conn stops a second disConnect from freeing it twice.
	 */
	public void disConnect() throws SQLException {
		try {
			closeResult();
		} finally {
			if (conn != null)
				manager.freeConnection(poolName, conn);
			conn = null;
		}
	}
}
