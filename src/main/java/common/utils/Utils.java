/*
 * Static helpers shared by the beans: a cached settings lookup, null and blank defaults, quote
 * doubling for SQL text, and stripping display names from address lists.
 */
package common.utils;

import java.io.InputStream;
import java.util.Properties;

public class Utils {

	private static Properties settings = null;

	/**
	 * 取系统设置：同名的 Java 系统属性优先，其次为 entsoft.properties
	 */
	public static synchronized String getSetting(String name) {
		// The file is loaded on the first call only; synchronized stops two threads from loading
		// it twice. If loading fails, settings stays an empty Properties and is not retried.
		if (settings == null) {
			settings = new Properties();
			try {
				InputStream in = Utils.class.getResourceAsStream("/entsoft.properties");
				if (in != null) {
					settings.load(in);
					in.close();
				}
			} catch (Exception ex) {
				System.out.println("Utils.getSetting error:" + ex.getMessage());
			}
		}
		// A system property of the same name wins; when neither source has the name, null is
		// returned.
		return System.getProperty(name, settings.getProperty(name));
	}

	public static String nullToSpace(String s) {
		return s == null ? "" : s;
	}

	public static String nullToDefault(String s, String def) {
		return (s == null || s.equals("")) ? def : s;
	}

	public static String regStr(String s, String def) {
		return s == null ? def : s.trim();
	}

	public static String getTenantID(String tenantID) {
		return (tenantID == null || tenantID.trim().equals("")) ? "DBA" : tenantID.trim();
	}

	// SQL字符串字面量中的单引号转义
	public static String pasteStr(String s) {
		// Doubles each single quote, so it's becomes it''s; null becomes "".
		return s == null ? "" : s.replace("'", "''");
	}

	/**
	 * 将 user<email>;... 转换为 email;...
	 */
	public static String getRealMailAddress(String list) {
		// Only ";" separates entries here, unlike Mail.parseAddress: "Ann<A>;B" gives "A;B".
		String[] arrAdd = nullToSpace(list).split(";");
		String result = "";
		for (int i = 0; i < arrAdd.length; i++) {
			String strAdd = arrAdd[i];
			// The brackets are used only when ">" comes after "<"; otherwise the entry is kept,
			// trimmed, as it is.
			if (strAdd.indexOf("<") != -1 && strAdd.indexOf(">") > strAdd.indexOf("<")) {
				strAdd = strAdd.substring(strAdd.indexOf("<") + 1, strAdd.indexOf(">"));
			}
			result += (i == 0 ? "" : ";") + strAdd.trim();
		}
		return result;
	}

	public static String processMailBody(String html) {
		return html == null ? "" : html;
	}
}
