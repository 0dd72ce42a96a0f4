/*
 * Reads and writes mail records for one tenant through DBManipulation1 on the 'enter' source. It
 * draws mail ids from ts_mail_seq, inserts a mail from JSON, flags or deletes mails, stores
 * bulk-mail bodies separately, and adds plan rows. Ids passed as int are written into the SQL as
 * bare numbers. Ids passed as String are quoted and compared with c_id cast to text. Most text
 * values go through Utils.pasteStr before they are quoted.
 */
package doclib;

import common.db.DBManipulation1;
import common.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.ejb.EJBException;

import org.json.JSONObject;

/**
 * 邮件文件夹（ts_mail）：收件箱、发件箱、草稿、已发送的邮件，
 * 以及群发正文（ts_mailbody）、邮件模块（ts_mailmodule）、实时保存（ts_mailrealsave）与计划（ts_planDefine）
 */
public class DocInfSesBean {

	/** 取一个尚未使用的邮件ID */
	public int getMailId(String tenantID) {
		// nextval advances the sequence on each call, so an id drawn but never used is skipped,
		// not reused. A value outside int range makes parseInt throw.
		ArrayList al_Tmp = DBManipulation1.query("enter", tenantID, "select nextval('ts_mail_seq');", 1);
		return Integer.parseInt((String) ((ArrayList) al_Tmp.get(0)).get(0));
	}

	/**
	 * 按JSON保存一封邮件，返回其ID；JSON无c_id时新取一个
	 */
	public String addOneMailEx(String tenantID, String json) {
		String strCols = "";
		String strValues = "";
		String c_id = "";
		try {
			JSONObject jo = new JSONObject(json);
			// Only an absent key gets a new id; a c_id that is present, even as an empty value, is
			// inserted as given.
			if (!jo.has("c_id"))
				jo.put("c_id", String.valueOf(getMailId(tenantID)));
			c_id = jo.getString("c_id");
			// Each remaining key becomes a column name written into the SQL as is. Columns and
			// values are appended in the same loop, so they stay aligned in whatever order keys()
			// yields.
			Iterator it = jo.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				// 非表字段不保存
				if (key.equals("strMethod") || key.equals("id_type") || key.equals("Store")
						|| key.equals("direct"))
					continue;
				// For example, c_id "5" and c_subject "Hi" give columns "c_id, c_subject" and
				// values "'5', 'Hi'"; the empty checks decide whether a comma is needed.
				strCols += ("".equals(strCols) ? "" : ", ") + key;
				strValues += ("".equals(strValues) ? "'" : ", '") + Utils.pasteStr(jo.getString(key)) + "'";
			}
		} catch (Exception ex) {
			System.out.println("DocInfSesBean.addOneMailEx error json=" + json);
			// Any parse or value error is rethrown as EJBException with the current time in front
			// of the message, and nothing is inserted.
			throw new EJBException(new java.util.Date() + ex.getMessage());
		}
		// Sits outside the try, so database errors propagate as they are instead of being wrapped.
		DBManipulation1.update("enter", tenantID, "insert into ts_mail (" + strCols + ") values (" + strValues + ");");
		return c_id;
	}

	/** 从文件夹中删除邮件：置删除标志，记录仍可按ID读取 */
	public void delOneEx(String tenantID, int id, String delflg) {
		// Only the flag changes; the row itself stays.
		DBManipulation1.update("enter", tenantID, "update ts_mail set c_delflg = '" + Utils.pasteStr(delflg)
				+ "' where c_id = " + id + ";");
	}

	/** 重发时彻底删除原邮件，群发时连同其正文 */
	public void quitedelOneEx(String tenantID, int id, String taskNum) {
		// The ts_mailbody rows are deleted only when taskNum is non-empty.
		DBManipulation1.update("enter", tenantID, "delete from ts_mail where c_id = " + id + ";");
		if (!Utils.nullToSpace(taskNum).equals(""))
			DBManipulation1.update("enter", tenantID, "delete from ts_mailbody where c_mailid = " + id + ";");
	}

	public String getBodytoldById(String tenantID, int id, boolean flag) {
		ArrayList al_Tmp = DBManipulation1.query("enter", tenantID,
				"select c_bodytold from ts_mail where c_id = " + id + ";", 1);
		// Returns "" both when the mail does not exist and when c_bodytold is null.
		return al_Tmp.size() > 0 ? Utils.nullToSpace((String) ((ArrayList) al_Tmp.get(0)).get(0)) : "";
	}

	/**
	 * 用户定义的邮件模块（附加在正文末尾）：0 c_user，1 c_type，2 c_module
	 */
	public Vector getmailmoduleFineByUsr(String tenantID, String usr, int type) {
		String strSql = "select c_user, c_type, c_module from ts_mailmodule where c_user = '"
				+ Utils.pasteStr(usr) + "' and c_type = " + type + ";";
		ArrayList al_Tmp = DBManipulation1.query("enter", tenantID, strSql, 3);
		Vector v = new Vector();
		// Only the first matching row is returned; the Vector is empty when the user has none of
		// this type.
		if (al_Tmp.size() > 0)
			v.addAll((ArrayList) al_Tmp.get(0));
		return v;
	}

	/** 邮件的指定字段：trkid 为跟进记录ID（c_ex3） */
	public HashMap getSpecificField(String tenantID, int id) {
		ArrayList al_Tmp = DBManipulation1.query("enter", tenantID,
				"select c_ex3 from ts_mail where c_id = " + id + ";", 1);
		HashMap hm = new HashMap();
		// trkid is absent when the mail does not exist; otherwise it holds whatever c_ex3
		// contains.
		if (al_Tmp.size() > 0)
			hm.put("trkid", ((ArrayList) al_Tmp.get(0)).get(0));
		return hm;
	}

	/** 群发邮件的正文单独存表 */
	public void insertMailBody(String tenantID, String bodyid, String body, String mailid) {
		// A non-numeric mailid throws NumberFormatException before any SQL runs.
		insertMailBody(tenantID, bodyid, body, Integer.parseInt(mailid));
	}

	public void insertMailBody(String tenantID, String bodyid, String body, int mailid) {
		DBManipulation1.update("enter", tenantID, "insert into ts_mailbody (c_bodyid, c_body, c_mailid) values ('"
				+ Utils.pasteStr(bodyid) + "', '" + Utils.pasteStr(body) + "', " + mailid + ");");
	}

	/** 设置已读回执标志 */
	public void updmailReturnFlg(String tenantID, String id, String flag) {
		DBManipulation1.update("enter", tenantID, "update ts_mail set c_returnflg = '" + Utils.pasteStr(flag)
				+ "' where cast(c_id as varchar) = '" + Utils.pasteStr(id) + "';");
	}

	/** 将用户收到的来自 from、发送时间为 senddate 的邮件标记为已回复 */
	public void updmailReturnFlg(String tenantID, String usr, String from, String senddate) {
		// Unlike the id-based overload, this one matches by user, sender and send date compared as
		// text, always sets c_replyflg to "1", and updates every matching row.
		DBManipulation1.update("enter", tenantID, "update ts_mail set c_replyflg = '1' where c_user = '"
				+ Utils.pasteStr(usr) + "' and c_from = '" + Utils.pasteStr(from) + "' and c_senddate = '"
				+ Utils.pasteStr(senddate) + "';");
	}

	/** 设置转发标志 */
	public void updmailTransferFlg(String tenantID, String id, String flag) {
		DBManipulation1.update("enter", tenantID, "update ts_mail set c_transferflg = '" + Utils.pasteStr(flag)
				+ "' where cast(c_id as varchar) = '" + Utils.pasteStr(id) + "';");
	}

	/** 删除写信时自动保存的副本（ID为0时没有） */
	public void delOneRealSaveMail(String tenantID, int id) {
		DBManipulation1.update("enter", tenantID, "delete from ts_mailrealsave where c_id = " + id + ";");
	}

	/**
	 * 添加一条计划；标题已由 Utils.pasteStr 处理，不再转义
	 */
	public void addOneintoplanDefine(HashMap hm) {
		// The map must carry a PlanDefineData under planDefineData and the tenant under tenantID;
		// without planDefineData the first getter call throws NullPointerException.
		PlanDefineData pd = (PlanDefineData) hm.get("planDefineData");
		// Columns and values follow the same order, 26 of each, so a new field must be added at
		// the same position in both lists. The two Timestamps are written through toString inside
		// quotes. Null strings passed through pasteStr become "".
		String strSql = "insert into ts_planDefine (c_creator, c_creadate, c_usr, c_cls, c_bday, c_bhour, c_bminute, "
				+ "c_eday, c_ehour, c_eminute, c_awokeflg, c_awokeday, c_awokehour, c_awokeminute, c_title, c_body, "
				+ "c_planflg, c_sort, c_regularmode, c_modetyp, c_lastupddate, c_lastediter, c_finista, c_ex6, c_ex9, c_ex10) "
				+ "values ('" + Utils.pasteStr(pd.getC_creator()) + "', '" + pd.getC_creadate() + "', '"
				+ Utils.pasteStr(pd.getC_usr()) + "', '" + Utils.pasteStr(pd.getC_cls()) + "', '"
				+ Utils.pasteStr(pd.getC_bday()) + "', '" + Utils.pasteStr(pd.getC_bhour()) + "', '"
				+ Utils.pasteStr(pd.getC_bminute()) + "', '" + Utils.pasteStr(pd.getC_eday()) + "', '"
				+ Utils.pasteStr(pd.getC_ehour()) + "', '" + Utils.pasteStr(pd.getC_eminute()) + "', '"
				+ Utils.pasteStr(pd.getC_awokeflg()) + "', '" + Utils.pasteStr(pd.getC_awokeday()) + "', '"
				+ Utils.pasteStr(pd.getC_awokehour()) + "', '" + Utils.pasteStr(pd.getC_awokeminute()) + "', '"
				+ pd.getC_title() + "', '" + Utils.pasteStr(pd.getC_body()) + "', '"
				+ Utils.pasteStr(pd.getC_planflg()) + "', '" + Utils.pasteStr(pd.getC_sort()) + "', '"
				+ Utils.pasteStr(pd.getC_regularmode()) + "', '" + Utils.pasteStr(pd.getC_modetyp()) + "', '"
				+ pd.getC_lastupddate() + "', '" + Utils.pasteStr(pd.getC_lastediter()) + "', '"
				+ Utils.pasteStr(pd.getC_finista()) + "', '" + Utils.pasteStr(pd.getC_ex6()) + "', '"
				+ Utils.pasteStr(pd.getC_ex9()) + "', '" + Utils.pasteStr(pd.getC_ex10()) + "');";
		DBManipulation1.update("enter", (String) hm.get("tenantID"), strSql);
	}
}
