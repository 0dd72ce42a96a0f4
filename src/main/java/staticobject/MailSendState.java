/*
 * Keeps one static table of send id to remark, shared by every instance; createMailSendState must
 * run first, since a remark for an unknown id is ignored.
 */
package staticobject;

import java.util.Hashtable;

/**
 * 邮件发送状态：页面在 mailSendSet 运行时按 id 查询，整个应用共享，保存在内存中
 */
public class MailSendState {

	private static Hashtable states = new Hashtable();

	public void createMailSendState(String id) {
		states.put(id, "");
	}

	public void setMailSendRemarkById(String id, String message) {
		if (id != null && states.containsKey(id))
			states.put(id, message == null ? "" : message);
	}

	// 页面查询发送结果
	public String getMailSendRemarkById(String id) {
		return (String) states.get(id);
	}
}
