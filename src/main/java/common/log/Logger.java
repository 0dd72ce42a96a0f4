/*
 * Formats one line with the current local time, level, tenant, user and Class.method, and prints
 * it to standard error.
 */
package common.log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

	/**
	 * 写一行日志到标准错误
	 */
	public void writeLog(String level, String tenantID, String usr, String className,
			String methodName, String message) {
		String strTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		System.err.println(strTime + " " + level + " [" + tenantID + "][" + usr + "] "
				+ className + "." + methodName + ": " + message);
	}
}
