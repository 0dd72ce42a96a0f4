/*
 * Runs a local SMTP server, registers one mailbox user on it, then calls the mail backend the way
 * the web page would. It first runs an address-occupancy check. It then makes two mailSendSet
 * calls whose parameter maps come from page, and only the second has dssendtime filled in.
 * Afterwards it prints every message the local server received, with subject, sender, To header
 * and Message-ID. It stops the server in finally, so the port is released even when a call throws.
 */
package alridex;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import doclib.DocInfSesBean;

import enterbean.RandomGUID;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

/**
 * 示例：代替网页调用邮件后台。GreenMail 在本机端口上充当SMTP服务器。
 */
public class MailExample {

	public static void main(String[] args) throws Exception {
		GreenMail greenMail = new GreenMail(new ServerSetup(0, "localhost", "smtp"));
		greenMail.start();
		// The user name and password match the popUser and mailpassword values that page submits.
		greenMail.setUser("sales@crm.com", "sales", "secret");
		try {
			// 编辑员工资料时检查邮箱地址是否已被占用
			MailAddCheckBean check = new MailAddCheckBean("DBA");
			check.setMailAddress("alice@example.com");
			check.setMailPosition("STF");
			// The quotes around the result keep an empty-string result visible in the output.
			System.out.println("checkAllMailAdd: \"" + check.checkAllMailAdd() + "\"");

			MailSend mailSend = new MailSend();
			// The port is read back from the running server and passed into page, so the send goes
			// to whatever port this setup uses rather than a hard-coded one.
			Map now = page(greenMail.getSmtp().getPort(), "报价单");
			System.out.println("mailSendSet (send now): " + mailSend.mailSendSet(now));
			Map later = page(greenMail.getSmtp().getPort(), "下周例会");
			// Only this map gets a non-empty dssendtime; apart from subject and the freshly
			// generated ids it matches the first map.
			later.put("dssendtime", "2026-12-20 09:00:00");
			System.out.println("mailSendSet (queued): " + mailSend.mailSendSet(later));

			// Lists what actually reached the local server, so the output shows which of the two
			// calls produced a delivered message.
			for (MimeMessage msg : greenMail.getReceivedMessages())
				System.out.println("SMTP server received: " + msg.getSubject() + " from " + msg.getFrom()[0]
						+ " to " + msg.getHeader("To", ",") + " " + msg.getMessageID());
		} finally {
			greenMail.stop();
		}
	}

	/** 网页提交的参数 */
	private static Map page(int port, String subject) {
		// Raw map keyed by form field name; values are Strings except senddate_S, which holds a
		// Timestamp.
		Map m = new HashMap();
		String[] empty = { "taskNum", "cc", "bcc", "needTrace", "AttName", "mailsendusr", "dssendtime", "c_folder",
				"remark", "trkfolder", "bodytold", "tmpreturnFlg", "transferFlg", "strMethod", "scheduletype",
				"DTSTART", "DTEND", "LOCATION", "charset", "strPath", "Qzlkmod" };
		// Each optional field is present with an empty string rather than left absent.
		for (String key : empty)
			m.put(key, "");
		m.put("tenantID", "DBA");
		m.put("usr_id", "sales");
		m.put("usrnam", "销售");
		// Draws a new id from the mail sequence, so every call to page yields a different
		// idd_temp.
		m.put("idd_temp", String.valueOf(new DocInfSesBean().getMailId("DBA")));
		m.put("idd", "0");
		m.put("to", "Alice<alice@example.com>");
		m.put("subject", subject);
		m.put("bodyHtml", "<p>:current-to:，您好！</p>");
		m.put("bodyText", "您好！");
		m.put("addd", "sales@crm.com");
		m.put("priority", "3");
		m.put("strMailSendMode", "S");
		m.put("tmpsmtp", "localhost");
		m.put("mailsmtpsslflg", "N");
		m.put("popUser", "sales");
		m.put("mailpassword", "secret");
		m.put("mailsmtpport", String.valueOf(port));
		m.put("needrt", "0");
		m.put("attachSize", "0");
		m.put("realtimeID", "0");
		// Built from idd_temp already in the map, so this put must stay after it.
		m.put("temp_id", "example-" + m.get("idd_temp"));
		// Uppercase random UUID, different on each call.
		m.put("bodyID", RandomGUID.GUID());
		m.put("senddate_S", new Timestamp(System.currentTimeMillis()));
		m.put("valuemsg", "0");
		return m;
	}
}
