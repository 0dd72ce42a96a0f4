/*
 * Returns the EntsoftPath setting through Utils.getSetting; the result is the same for every
 * tenant.
 */
package enterbean;

import common.utils.Utils;

public class EntAsp {

	// 租户文档与邮件文件的根目录，以 / 结尾
	public static String getEntsoftPath(String tenantID) {
		return Utils.getSetting("EntsoftPath");
	}
}
