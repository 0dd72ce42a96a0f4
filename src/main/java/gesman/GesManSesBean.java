/*
 * Reads and writes one tenant's customer contacts, tracking records, customer rows and cc entries
 * by building SQL text and passing it to DBManipulation1 under "usr" with the given tenant ID. The
 * long addmailtrk packs its arguments into a JSON object and hands the JSON text to the
 * two-argument overload, which builds the insert from a fixed column list. Each other method sends
 * one query or update.
 */
package gesman;

import common.db.DBManipulation1;
import common.utils.Utils;

import java.sql.Timestamp;
import java.util.ArrayList;

import javax.ejb.EJBException;

import org.json.JSONObject;

/**
 * 客户联系人、跟进记录（tba_gestrk）与抄送信息（tba_ccinfo）
 */
public class GesManSesBean {

	/** 按邮箱地址（c_eml 或 c_othereml 之一）取客户联系人姓名，无则为 "" */
	public String GetGesConnamByEml(String tenantID, String eml) {
		String mailAddress = Utils.pasteStr(eml);
		// c_othereml holds addresses joined by semicolons, so the last four conditions match the
		// address as the whole field, the first, a middle or the last entry; for "a@x", a value
		// "b@y;a@x" matches only through '%;a@x'. All comparisons are lowercased on both sides.
		String strSql = "select c_connam from tba_gesconman "
				+ "where lower(c_eml) = lower('" + mailAddress + "') "
				+ "or lower(c_othereml) = lower('" + mailAddress + "') "
				+ "or lower(c_othereml) like lower('" + mailAddress + ";%') "
				+ "or lower(c_othereml) like lower('%;" + mailAddress + ";%') "
				+ "or lower(c_othereml) like lower('%;" + mailAddress + "');";
		ArrayList al_Tmp = DBManipulation1.query("usr", tenantID, strSql, 1);
		// If several contacts match, the name in the first returned row is used.
		return al_Tmp.size() > 0 ? Utils.nullToSpace((String) ((ArrayList) al_Tmp.get(0)).get(0)).trim() : "";
	}

	/** 添加一条邮件跟进记录；mailadd 为 发件人/邮件ID，ex2 为距下次跟进的天数 */
	public void addmailtrk(String tenantID, String trksta, String usr, String mailadd, String maifrm,
			String subjct, String dtl, Timestamp senddate, String filename, String purpos, String ourvier,
			String ex5, String ex2, String priority, String trkfolder, int salechanceid, String direction) {
		JSONObject json = new JSONObject();
		try {
			json.put("c_trksta", trksta);
			json.put("c_user", usr);
			json.put("c_mailadd", mailadd);
			json.put("c_maifrm", maifrm);
			json.put("c_subjct", subjct);
			json.put("c_dtl", dtl);
			json.put("c_senddate", senddate);
			json.put("c_filename", filename);
			json.put("c_purpos", purpos);
			json.put("c_ourvier", ourvier);
			json.put("c_ex5", ex5);
			json.put("c_ex2", ex2);
			json.put("c_priority", priority);
			json.put("c_trkfolder", trkfolder);
			json.put("c_salechanceid", salechanceid);
			json.put("c_direction", direction);
		} catch (Exception ex) {
			System.out.println("GesManSesBean.addmailtrk error:" + ex.getMessage());
			throw new EJBException(new java.util.Date() + ex.getMessage());
		}
		// The keys put above must match the column names in the overload; c_dtlid is never put, so
		// this path stores it as null.
		addmailtrk(tenantID, json.toString());
	}

	public void addmailtrk(String tenantID, String json) {
		// The order of this array sets both the column list and the order of the values built
		// below, so a new column must be added in one place only.
		String[] cols = { "c_trksta", "c_user", "c_mailadd", "c_maifrm", "c_subjct", "c_dtl", "c_senddate",
				"c_filename", "c_purpos", "c_ourvier", "c_ex5", "c_ex2", "c_priority", "c_trkfolder",
				"c_salechanceid", "c_direction", "c_dtlid" };
		String strValues = "";
		try {
			JSONObject jo = new JSONObject(json);
			for (int i = 0; i < cols.length; i++) {
				// 未给出的字段存为 null
				strValues += (i == 0 ? "" : ", ")
						+ (jo.has(cols[i]) ? "'" + Utils.pasteStr(jo.getString(cols[i])) + "'" : "null");
			}
		} catch (Exception ex) {
			System.out.println("GesManSesBean.addmailtrk error json=" + json);
			// Any JSON failure stops the insert before the database is touched.
			throw new EJBException(new java.util.Date() + ex.getMessage());
		}
		DBManipulation1.update("usr", tenantID, "insert into tba_gestrk (" + String.join(", ", cols)
				+ ") values (" + strValues + ");");
	}

	/** 设置跟进记录状态（Y：已完成），并记录操作人 */
	public void setTrkSta(String tenantID, int trkid, String sta, String usrnam) {
		// Unlike the overload below, this also records who changed the status in c_trkusr.
		DBManipulation1.update("usr", tenantID, "update tba_gestrk set c_trksta = '" + Utils.pasteStr(sta)
				+ "', c_trkusr = '" + Utils.pasteStr(usrnam) + "' where c_trkid = " + trkid + ";");
	}

	/**
	 * Leaves c_trkusr as it was.
	 */
	public void setTrkSta(String tenantID, int trkid, String sta) {
		DBManipulation1.update("usr", tenantID, "update tba_gestrk set c_trksta = '" + Utils.pasteStr(sta)
				+ "' where c_trkid = " + trkid + ";");
	}

	/** 设置跟进记录距下次跟进的天数 */
	public void updTrk(String tenantID, int trkid, String nexttrk) {
		DBManipulation1.update("usr", tenantID, "update tba_gestrk set c_ex2 = '" + Utils.pasteStr(nexttrk)
				+ "' where c_trkid = " + trkid + ";");
	}

	/** 设置客户距下次跟进的天数 */
	public void updOneGesNexttrk(String tenantID, String gesnum, int days) {
		// days goes into the SQL unquoted, as a number.
		DBManipulation1.update("usr", tenantID, "update tba_gescod set c_nexttrk = " + days
				+ " where c_gesnum = '" + Utils.pasteStr(gesnum) + "';");
	}

	/** 用户该类型（M：邮件）指向 oldid 的抄送记录改指向 newid */
	public void updTrkidInCCInfo(String tenantID, String usr, String oldid, String type, String newid) {
		// Only entries matching all three of user, type and old id are moved; c_trkid is compared
		// here as quoted text.
		DBManipulation1.update("usr", tenantID, "update tba_ccinfo set c_trkid = '" + Utils.pasteStr(newid)
				+ "' where c_user = '" + Utils.pasteStr(usr) + "' and c_type = '" + Utils.pasteStr(type)
				+ "' and c_trkid = '" + Utils.pasteStr(oldid) + "';");
	}
}
