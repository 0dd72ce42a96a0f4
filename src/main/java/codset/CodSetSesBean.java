/*
 * Looks up one customer's number and name on the 'usr' source and returns the raw query result
 * under the single key gesdtl, leaving row handling to the caller.
 */
package codset;

import common.db.DBManipulation1;
import common.utils.Utils;

import java.util.HashMap;

/**
 * 客户资料（tba_gescod）
 */
public class CodSetSesBean {

	/** gesdtl：一行客户资料（0 c_gesnum，1 c_gesnam），无此客户时为空列表 */
	public HashMap getOneGesCodforJSP(String tenantID, String gesnum) {
		String strSql = "select c_gesnum, c_gesnam from tba_gescod where c_gesnum = '"
				+ Utils.pasteStr(gesnum) + "';";
		HashMap hm = new HashMap();
		hm.put("gesdtl", DBManipulation1.query("usr", tenantID, strSql, 2));
		return hm;
	}
}
