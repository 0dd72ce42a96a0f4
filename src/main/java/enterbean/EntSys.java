package enterbean;

import common.utils.Utils;

/**
 * 系统设置（entsoft.properties，同名系统属性优先）
 */
public class EntSys {

	// 一套系统在线服务多个租户
	public static boolean getSysOnline() {
		return "true".equalsIgnoreCase(Utils.getSetting("SysOnline"));
	}

	// 应用服务器目录，以 / 结尾
	public static String getJbossPath() {
		return Utils.getSetting("JbossPath");
	}

	// 邮件存储方式：E 另存 .eml 文件；D 只存数据库
	public static String getMailStorage() {
		return Utils.getSetting("MailStorage");
	}
}
