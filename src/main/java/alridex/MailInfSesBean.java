/*
 * Reads and writes mail-related rows for one tenant through DBManipulation1 on the 'enter' source.
 * It appends log lines, records the latest Message-ID per sending address, and reads or sets the
 * reminder flag of a stored mail. Each text value goes through Utils.pasteStr before it is quoted
 * into the SQL.
 */
package alridex;

import common.db.DBManipulation1;
import common.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * 邮件日志（ts_maillog）、发件地址最近的 Message-ID（ts_mailparam）与邮件扩展字段（ts_mail）
 */
public class MailInfSesBean {

	/** 添加一行邮件日志 */
	public void addMailLog(String tenantID, String usr, String mailadd, String type, String text) {
		String strSql = "insert into ts_maillog (c_user, c_mailadd, c_type, c_text, c_logdate) values ('"
				+ Utils.pasteStr(usr) + "', '" + Utils.pasteStr(mailadd) + "', '" + Utils.pasteStr(type)
				+ "', '" + Utils.pasteStr(text) + "', current_timestamp);";
		DBManipulation1.update("enter", tenantID, strSql);
	}

	/** 记录该地址最近发出邮件的 Message-ID */
	public void setRepMsgID(String tenantID, String mailadd, String msgID) {
		// Only an existing ts_mailparam row is changed; an address without a row gets none
		// inserted here.
		String strSql = "update ts_mailparam set c_repmsgid = '" + Utils.pasteStr(msgID)
				+ "' where c_mailadd = '" + Utils.pasteStr(mailadd) + "';";
		DBManipulation1.update("enter", tenantID, strSql);
	}

	/**
	 * 邮件扩展字段：0 c_id，1 c_messageid，2 c_msgremindflg，3 c_references；无此邮件时为空
	 */
	public Vector getMailExpendFlag(HashMap map) {
		String c_id = Utils.nullToSpace((String) map.get("c_id"));
		Vector v = new Vector();
		// A missing or empty c_id returns an empty Vector without querying.
		if (c_id.equals(""))
			return v;
		String strSql = "select c_id, c_messageid, c_msgremindflg, c_references from ts_mail "
				+ "where cast(c_id as varchar) = '" + Utils.pasteStr(c_id) + "';";
		ArrayList al_Tmp = DBManipulation1.query("enter", (String) map.get("tenantID"), strSql, 4);
		// Only the first matching row is copied into the Vector.
		if (al_Tmp.size() > 0)
			v.addAll((ArrayList) al_Tmp.get(0));
		return v;
	}

	/** 设置邮件的消息提醒标志 */
	public void updateMailExpendFlag(HashMap map) {
		// A null flag or id becomes an empty string through pasteStr.
		String strSql = "update ts_mail set c_msgremindflg = '"
				+ Utils.pasteStr((String) map.get("c_msgremindflg")) + "' where cast(c_id as varchar) = '"
				+ Utils.pasteStr((String) map.get("c_id")) + "';";
		DBManipulation1.update("enter", (String) map.get("tenantID"), strSql);
	}
}
