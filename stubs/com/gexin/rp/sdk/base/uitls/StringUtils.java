/*
 * 替身：个推（Getui）推送 SDK 的 com.gexin.rp.sdk.base.uitls.StringUtils，
 * 该 SDK 无公开仓库可取，这里只有 MailSend 调用的 isNotBlank。
 */
package com.gexin.rp.sdk.base.uitls;

public class StringUtils {

	// 非 null 且含非空白字符
	public static boolean isNotBlank(String str) {
		return str != null && str.trim().length() > 0;
	}
}
