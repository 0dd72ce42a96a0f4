/*
 * Reads one option value per call from ts_opt or ts_usropt on the 'enter' source, using the first
 * matching row.
 */
package enterepknl;

import common.db.DBManipulation1;
import common.utils.Utils;

import java.util.ArrayList;

/**
 * 租户选项（ts_opt）与用户设置（ts_usropt）
 */
public class OptSesEJBBean {

	/** 租户选项值，未设置时为 null */
	public String getOptVal(String tenantID, String code) {
		String strSql = "select c_optval from ts_opt where c_optcod = '" + Utils.pasteStr(code) + "';";
		ArrayList al_Tmp = DBManipulation1.query("enter", tenantID, strSql, 1);
		// A stored null and a missing row both give null here, while getOptUsrSet turns both into
		// "".
		return al_Tmp.size() > 0 ? (String) ((ArrayList) al_Tmp.get(0)).get(0) : null;
	}

	/** 用户自己的设置，未设置时为 "" */
	public String getOptUsrSet(String tenantID, String usr, String code) {
		String strSql = "select c_optval from ts_usropt where c_user = '" + Utils.pasteStr(usr)
				+ "' and c_optcod = '" + Utils.pasteStr(code) + "';";
		ArrayList al_Tmp = DBManipulation1.query("enter", tenantID, strSql, 1);
		return al_Tmp.size() > 0 ? Utils.nullToSpace((String) ((ArrayList) al_Tmp.get(0)).get(0)) : "";
	}
}
