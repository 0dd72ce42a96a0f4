/*
 * Test helpers that run SQL through DBManipulation1's static methods on the enter pool for tenant
 * DBA, so each call borrows a pooled connection and returns it.
 */
package alridex;

import common.db.DBManipulation1;

import java.util.ArrayList;

/** 测试数据：在默认租户 DBA 的表上执行SQL */
final class TestDb {

	/**
	 * Each statement runs in its own call, so a failure stops at that statement and the ones
	 * before it stay done.
	 */
	static void exec(String... sqls) {
		for (String sql : sqls)
			DBManipulation1.update("enter", "DBA", sql);
	}

	static ArrayList rows(String sql, int columns) {
		return DBManipulation1.query("enter", "DBA", sql, columns);
	}

	static String value(String sql) {
		ArrayList al = rows(sql, 1);
		// First column of the first row, or null when there are no rows.
		return al.isEmpty() ? null : (String) ((ArrayList) al.get(0)).get(0);
	}

	/** 另一个租户：schema 中建与 dba 相同的表 */
	static void tenant(String tenantID) {
		// Drops the schema first so reruns start empty, then copies every table of the dba schema
		// with LIKE … INCLUDING ALL; ts_mail_seq is created separately.
		exec("drop schema if exists " + tenantID + " cascade;", "create schema " + tenantID + ";",
				"create sequence " + tenantID + ".ts_mail_seq;",
				"do $$ declare t record; begin for t in select tablename from pg_tables where schemaname = 'dba' loop "
						+ "execute 'create table " + tenantID + ".' || t.tablename || ' (like dba.' || t.tablename"
						+ " || ' including all)'; end loop; end $$;");
	}

	static void clean() {
		// restart identity resets the serial columns, which is why the first tba_gestrk row in a
		// test is c_trkid 1.
		exec("truncate tb_lmtgesmail, ta_stfcod, ta_dptcod, tba_gescod, tba_usrges, tba_gesconman, tba_splcod,"
				+ " tba_splconman, tba_gestrk, tba_ccinfo, ts_mailparam, ts_mail, ts_mailbody, ts_mailrealsave,"
				+ " ts_mailmodule, ts_maillog, ts_mailfilemsg, ts_planDefine, ts_opt, ts_usropt restart identity;");
	}
}
