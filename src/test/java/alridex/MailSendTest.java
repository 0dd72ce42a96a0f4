/*
 * Integration tests for MailSend and related classes, run against the database through TestDb and
 * an in-process GreenMail SMTP server. setUp empties the tables, makes a temporary root directory
 * and points the EntsoftPath and JbossPath settings at it, selects database-only mail storage and
 * starts GreenMail with one login. page builds the full parameter map that mailSendSet reads, and
 * crmPage extends it for mailSendCRMSet. Each test adjusts that map and then checks the delivered
 * messages, the rows written and the files placed under the root.
 */
package alridex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import enterbean.RandomGUID;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import doclib.DocInfSesBean;
import staticobject.MailSendState;

public class MailSendTest {

	private GreenMail greenMail;

	private File root;

	/**
	 * Date as yyyyMMdd, the folder name under EnterMail where the tests expect today's attachments
	 * and .eml files.
	 */
	private String today;

	@Before
	public void setUp() throws Exception {
		TestDb.clean();
		root = Files.createTempDirectory("entsoft").toFile();
		// The trailing slash is kept because these settings are paths that end in a slash.
		System.setProperty("EntsoftPath", root + "/");
		System.setProperty("JbossPath", root + "/jboss/");
		// D keeps mail only in the database; tests that check an .eml file set E, and tearDown
		// clears the property again.
		System.setProperty("MailStorage", "D");
		today = new SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
		// A dynamic port avoids clashes; page reads the actual port into mailsmtpport.
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		// This login must match popUser and mailpassword in page, or authentication fails.
		greenMail.setUser("sender@crm.com", "sender", "secret");
	}

	@After
	public void tearDown() {
		greenMail.stop();
		System.clearProperty("MailStorage");
	}

	/** 页面调用 mailSendSet 时传入的全部参数 */
	private Map page(String to, String subject) {
		Map m = new HashMap();
		// Every key starts as an empty string, so no lookup in the map returns null.
		String[] keys = { "taskNum", "cc", "bcc", "bodyText", "Qzlkmod", "needTrace", "AttName", "mailsendusr",
				"dssendtime", "c_folder", "remark", "trkfolder", "bodytold", "tmpreturnFlg", "transferFlg",
				"strMethod", "scheduletype", "DTSTART", "DTEND", "LOCATION", "charset", "strPath" };
		for (String key : keys)
			m.put(key, "");
		m.put("tenantID", "DBA");
		m.put("usr_id", "u1");
		m.put("usrnam", "张三");
		// A fresh mail ID, which the tests later use as the c_id of the ts_mail row.
		m.put("idd_temp", String.valueOf(new DocInfSesBean().getMailId("DBA")));
		// 0 marks a new mail; tests that send a stored mail put that mail's ID here instead.
		m.put("idd", "0");
		m.put("to", to);
		m.put("subject", subject);
		// :current-to: is a placeholder; the first test shows it replaced by the recipient's name,
		// 爱丽丝.
		m.put("bodyHtml", "<p>您好 :current-to:</p>");
		m.put("addd", "sender@crm.com");
		m.put("priority", "3");
		m.put("strMailSendMode", "S");
		m.put("tmpsmtp", "localhost");
		m.put("mailsmtpsslflg", "N");
		m.put("popUser", "sender");
		m.put("mailpassword", "secret");
		m.put("mailsmtpport", String.valueOf(greenMail.getSmtp().getPort()));
		m.put("needrt", "0");
		m.put("attachSize", "0");
		m.put("realtimeID", "0");
		// For example, an idd_temp of 12 gives T12, the key MailSendState looks the send result up
		// by.
		m.put("temp_id", "T" + m.get("idd_temp"));
		// Names the mail's attachment folder and its .eml file.
		m.put("bodyID", RandomGUID.GUID());
		m.put("senddate_S", new Timestamp(System.currentTimeMillis()));
		m.put("valuemsg", "0");
		return m;
	}

	/** 邮件各文本部分的类型与内容 */
	static String text(Part part) throws Exception {
		// Recurses so nested multiparts are flattened in order into one string.
		if (part.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) part.getContent();
			String s = "";
			for (int i = 0; i < mp.getCount(); i++)
				s += text(mp.getBodyPart(i));
			return s;
		}
		// Decodes the file name so an encoded name such as 报价.pdf compares as plain text.
		String name = part.getFileName() == null ? "" : javax.mail.internet.MimeUtility.decodeText(part.getFileName());
		Object content = part.getContent();
		// Content that is not a String, such as attachments or calendar streams, is read as UTF-8
		// bytes.
		return "[" + part.getContentType() + " " + name + "]"
				+ (content instanceof String ? content : new String(part.getInputStream().readAllBytes(), "UTF-8")) + "\n";
	}

	private int inbox(String email) throws Exception {
		GreenMailUser user = greenMail.getUserManager().getUserByEmail(email);
		// GreenMail has no user for an address that never received mail, which counts as 0.
		return user == null ? 0 : greenMail.getManagers().getImapHostManager().getInbox(user).getMessageCount();
	}

	private static File write(String path, int size) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		// Zero-filled file of the given size: 2048 bytes is recorded as 2KB, and 1536 bytes as
		// 1.5KB.
		Files.write(file.toPath(), new byte[size]);
		return file;
	}

	@Test
	public void sendNowReachesEveryRecipientAndFilesTheMail() throws Exception {
		TestDb.exec("insert into tba_gesconman values ('G01', '爱丽丝', 'alice@example.com', null);",
				"insert into ts_opt values ('EMAILCOPYADDRESSSET', 'audit@crm.com');",
				"insert into tba_ccinfo values ('u1', 'M', '0');");
		// The empty entry between the two semicolons must be skipped, not rejected.
		Map m = page("爱丽丝<alice@example.com>;;bob@example.com", "报价单");
		String folder = root + "/Entsoft/enterdoc.war/EnterMail/" + today + "/" + m.get("bodyID") + "/";
		write(folder + "报价.pdf", 2048);
		// The image that bodyHtml refers to by path, which the assertions expect to be sent as a
		// cid: part.
		write(folder + "img/logo.png", 10);
		m.put("cc", "carol@example.com");
		m.put("bcc", "dave@example.com");
		m.put("Qzlkmod", "<p>--签名--</p>");
		m.put("bodyHtml", "<p>您好 :current-to:</p><img src=\"/enterdoc.war/img/logo.png\">");
		m.put("bodyText", "您好");
		m.put("needTrace", "on");
		m.put("AttName", "报价.pdf");
		m.put("strPath", folder);

		assertEquals("发送成功", new MailSend().mailSendSet(m));
		assertEquals("发送成功", new MailSendState().getMailSendRemarkById((String) m.get("temp_id")));

		// Each of the five addresses, including bcc and the automatic bcc, gets exactly one copy.
		for (String rcpt : new String[] { "alice@example.com", "bob@example.com", "carol@example.com",
				"dave@example.com", "audit@crm.com" })
			assertEquals(rcpt, 1, inbox(rcpt));
		MimeMessage msg = greenMail.getReceivedMessages()[0];
		assertEquals("报价单", msg.getSubject());
		// Bcc recipients receive the mail without a Bcc header.
		assertEquals(null, msg.getHeader("Bcc"));
		String text = text(msg);
		// The placeholder became 爱丽丝, the image became a cid: reference, the Qzlkmod signature was
		// appended, and EtAction.entcrm appears because needTrace is on.
		assertTrue(text, text.matches("(?s).*text/html.*您好 爱丽丝</p><img src=\"cid:.*--签名--.*EtAction.entcrm.*"));
		assertTrue(text, text.contains("[text/plain; charset=UTF-8 ]您好"));
		assertTrue(text, text.contains("报价.pdf]"));
		// The -$- marker that separates the HTML and text parts of the body must not reach the
		// message.
		assertFalse(text, text.contains("-$-"));

		String id = (String) m.get("idd_temp");
		assertEquals("已发送的邮件", TestDb.value("select c_folder from ts_mail where c_id = " + id));
		assertEquals(msg.getMessageID(), TestDb.value("select c_messageid from ts_mail where c_id = " + id));
		assertEquals("4", TestDb.value("select count(*) from tba_gestrk where c_mailadd = 'sender@crm.com/" + id + "'"));
		// Only the PDF is recorded, not the inline logo: 2048 bytes as 2KB, type 1, direction out.
		assertEquals("[[报价.pdf, 2KB, 1, out]]",
				TestDb.rows("select c_filename, c_size, c_type, c_direct from ts_mailfilemsg", 4).toString());
		assertEquals("邮件发送成功", TestDb.value("select c_text from ts_maillog where c_text = '邮件发送成功'"));
		assertEquals(id, TestDb.value("select c_trkid from tba_ccinfo"));
	}

	@Test
	public void aStoredReplyInvitationKeepsItsEmlReferencesAndOptions() throws Exception {
		// E also writes an .eml copy under EnterFile.war/EnterMail/today.
		System.setProperty("MailStorage", "E");
		// Mail 900 is the one being replied to, and its References and Message-ID should carry
		// into the reply.
		TestDb.exec("insert into ts_mail (c_id, c_folder, c_messageid) values (900, '收件箱', '<orig@example.com>');",
				"update ts_mail set c_references = '<first@example.com>' where c_id = 900;");
		Map m = page("alice@example.com", "周会");
		m.put("bodytold", "900");
		m.put("scheduletype", "Y");
		m.put("DTSTART", "2026-12-15 10:00");
		m.put("DTEND", "2026-12-15 11:00");
		m.put("LOCATION", "一号会议室");
		m.put("needrt", "1");
		m.put("mailsendusr", "relay@crm.com");
		// The value is written to c_returnflg of the mail named by bodytold, 900.
		m.put("tmpreturnFlg", "9");

		assertEquals("发送成功", new MailSend().mailSendSet(m));
		assertEquals("9", TestDb.value("select c_returnflg from ts_mail where c_id = 900"));

		MimeMessage msg = greenMail.getReceivedMessages()[0];
		// The existing References come first, then the original Message-ID, joined by a comma.
		assertEquals("<first@example.com>,<orig@example.com>", msg.getHeader("References", null));
		// mailsendusr becomes the Sender header; needrt 1 adds Disposition-Notification-To with
		// the from address.
		assertEquals("relay@crm.com", msg.getHeader("Sender", null));
		assertEquals("sender@crm.com", msg.getHeader("Disposition-Notification-To", null));
		String text = text(msg);
		// scheduletype Y adds a text/calendar REQUEST part, and 10:00 on the 15th stays
		// 20261215T100000.
		assertTrue(text, text.matches("(?s).*text/calendar; method=REQUEST.*DTSTART:20261215T100000.*一号会议室.*"));
		File eml = new File(root + "/Entsoft/EnterFile.war/EnterMail/" + today + "/" + m.get("bodyID") + ".eml");
		assertTrue(eml.isFile());
		assertEquals("周会", new MimeMessage(null, new java.io.FileInputStream(eml)).getSubject());
	}

	@Test
	public void aFailedSendGoesToTheOutboxAndABadRecipientSendsNothing() throws Exception {
		// no-address has no @, so the whole send is refused before anything is stored.
		Map m = page("alice@example.com;no-address", "x");
		assertEquals("收件人输入错误！", new MailSend().mailSendSet(m));
		m = page("alice@example.com", "x");
		// A doubled @ in cc is refused too; neither refusal writes ts_mail or sends anything.
		m.put("cc", "carol@@example.com");
		assertEquals("抄送人输入错误！", new MailSend().mailSendSet(m));
		assertEquals("0", TestDb.value("select count(*) from ts_mail"));
		assertEquals(0, greenMail.getReceivedMessages().length);

		m = page("alice@example.com", "x");
		// With the server stopped the SMTP connection fails, so the mail is filed in 发件箱 and a
		// failure log is written.
		greenMail.stop();
		String message = new MailSend().mailSendSet(m);
		assertTrue(message, message.startsWith("邮件发送失败"));
		assertEquals("发件箱", TestDb.value("select c_folder from ts_mail where c_id = " + m.get("idd_temp")));
		// 邮件发送失败： is 7 characters, so a length above 7 means a cause follows the prefix.
		assertTrue(TestDb.value("select c_text from ts_maillog where c_text like '邮件发送失败：%'").length() > 7);
	}

	@Test
	public void aScheduledMailIsQueuedNotSent() throws Exception {
		System.setProperty("MailStorage", "E");
		Map m = page("alice@example.com", "稍后");
		// A planned send time queues the mail instead of sending it, and c_plansenddate keeps the
		// given time.
		m.put("dssendtime", "2026-12-20 09:00:00");
		assertEquals("已成功将您的邮件放入发送列表!!!", new MailSend().mailSendSet(m));
		assertEquals(0, greenMail.getReceivedMessages().length);
		File eml = new File(root + "/Entsoft/EnterFile.war/EnterMail/" + today + "/" + m.get("bodyID") + ".eml");
		assertEquals("稍后", new MimeMessage(null, new java.io.FileInputStream(eml)).getSubject());
		assertEquals("[[发件箱, 2026-12-20 09:00:00]]",
				TestDb.rows("select c_folder, c_plansenddate from ts_mail", 2).toString());

		// MAILSENDMODE D makes mailSendCRMSet queue as well; after the restart identity in clean,
		// this tba_gestrk row is c_trkid 1.
		TestDb.exec("insert into ts_opt values ('MAILSENDMODE', 'D');", "insert into tba_gestrk (c_trksta) values ('N');");
		m = crmPage("alice@example.com", "稍后");
		m.put("c_trkid", "1");
		assertEquals("已成功将您的邮件放入发送列表!!!", new MailSend().mailSendCRMSet(m));
		assertEquals(0, greenMail.getReceivedMessages().length);
		assertEquals("2", TestDb.value("select count(*) from ts_mail where c_folder = '发件箱'"));
		// Queuing still closes follow-up 1.
		assertEquals("Y", TestDb.value("select c_trksta from tba_gestrk where c_trkid = 1"));
	}

	@Test
	public void aMailSentFromTheOutboxOrDraftsLeavesIt() throws Exception {
		// 950 is an outbox mail with a task number; 960 is a draft whose c_ex3 names follow-up 1.
		TestDb.exec("insert into ts_mail (c_id, c_folder, c_tasknum) values (950, '发件箱', 'TASK1'), (960, '草稿', '');",
				"update ts_mail set c_ex3 = '1' where c_id = 960;",
				"insert into ts_mailbody values ('B950', '<p>群发</p>', 950);",
				"insert into ts_mailrealsave values (7);",
				"insert into tba_gestrk (c_trksta) values ('N');");
		Map m = page("alice@example.com", "群发");
		m.put("c_folder", "发件箱");
		m.put("strMethod", "重发");
		m.put("idd", "950");
		m.put("taskNum", "TASK1");
		m.put("realtimeID", "7");
		// Resending 950 files it as sent with TASK1 kept, points the body row at the new ID and
		// removes real-time row 7.
		assertEquals("发送成功", new MailSend().mailSendSet(m));
		// Leaving out draft 960, exactly one row remains, in the sent folder.
		assertEquals("[[已发送的邮件, TASK1]]", TestDb.rows("select c_folder, c_tasknum from ts_mail where c_id <> 960", 2)
				.toString());
		assertEquals(m.get("idd_temp"), TestDb.value("select c_mailid from ts_mailbody"));
		assertEquals("0", TestDb.value("select count(*) from ts_mailrealsave"));

		m = page("alice@example.com", "草稿");
		m.put("c_folder", "草稿");
		m.put("idd", "960");
		assertEquals("发送成功", new MailSend().mailSendSet(m));
		// The sent draft is flagged as deleted, and the follow-up its c_ex3 names is closed with
		// the sender's name.
		assertEquals("1", TestDb.value("select c_delflg from ts_mail where c_id = 960"));
		assertEquals("[[Y, 张三]]", TestDb.rows("select c_trksta, c_trkusr from tba_gestrk where c_trkid = 1", 2).toString());
	}

	@Test
	public void theAutoBccIsAddedOnceAndNotToReceiptsOrAutoReplies() {
		TestDb.exec("insert into ts_opt values ('EMAILCOPYADDRESSSET', 'audit@crm.com');");
		MailSend ms = new MailSend();
		// An empty tenant and a null bcc still give just the configured address.
		assertEquals("audit@crm.com", ms.getAutoBCC("", null, "报价"));
		// The trailing "; " is dropped before the address is appended.
		assertEquals("a@x.com;audit@crm.com", ms.getAutoBCC("DBA", "a@x.com; ", "报价"));
		// An address already present is not added twice.
		assertEquals("a@x.com;audit@crm.com", ms.getAutoBCC("DBA", "a@x.com;audit@crm.com", "报价"));
		// A read receipt (subject starting 已读:) gets no automatic bcc, and an auto reply keeps
		// only its own bcc.
		assertEquals("", ms.getAutoBCC("DBA", "", "已读: 报价"));
		assertEquals("a@x.com", ms.getAutoBCC("DBA", "a@x.com", "Auto reply: 报价"));
	}

	@Test
	public void theCalendarOfAMeetingIsInUtcOrAsGiven() {
		MailSend ms = new MailSend();
		String utc = ms.getCalendar("2026-12-15 06:30", "2026-12-15 07:00", "一号会议室", "周会").toString();
		// getCalendar shifts the times eight hours earlier: 06:30 on the 15th becomes 22:30 on the
		// 14th.
		assertTrue(utc, utc.contains("DTSTART:20261214T223000\nDTEND:20261214T230000\n"));
		// getCalendarBySend writes the times exactly as given.
		String local = ms.getCalendarBySend("2026-12-15 06:30", "2026-12-15 07:00", "一号会议室", "周会").toString();
		assertTrue(local, local.matches("(?s)BEGIN:VCALENDAR.*METHOD:REQUEST.*DTSTART:20261215T063000\nDTEND:20261215T070000\n"
				+ ".*LOCATION:一号会议室.*SUMMARY:周会\nEND:VEVENT\nEND:VCALENDAR"));
	}

	@Test
	public void theFolderOfAMailIsReadById() {
		TestDb.exec("insert into ts_mail (c_id, c_folder) values (5, '收件箱');");
		HashMap hm = new HashMap();
		// The row sits in DBA, so an empty tenantID must reach the DBA tables.
		hm.put("tenantID", "");
		hm.put("mail_id", "5");
		assertEquals("收件箱", new MailSend().mailFolder(hm));
		// An unknown ID gives an empty string, not null.
		hm.put("mail_id", "6");
		assertEquals("", new MailSend().mailFolder(hm));
	}

	@Test
	public void eachAttachmentIsRecordedWithItsSizeAndType() throws Exception {
		// The date folder follows c_senddate (2026-12-11), not today.
		String folder = root + "/Entsoft/enterdoc.war/EnterMail/20261211/B1/";
		// Covers an upper-case extension, several dots, an apostrophe that must survive into SQL,
		// and an unknown extension; the assertion expects types 1 to 5 in that order.
		String names = "a.DOCX;b.v1.2.rar;c.png;d'Artagnan.mp4;e.xyz";
		for (String name : names.split(";"))
			write(folder + name, 1536);
		org.json.JSONObject jo = new org.json.JSONObject();
		jo.put("c_filenam", names);
		jo.put("c_senddate", Timestamp.valueOf("2026-12-11 10:00:00"));
		jo.put("c_id", "31");
		jo.put("c_bodyid", "B1");
		jo.put("c_user", "u1");
		jo.put("c_from", "alice@example.com");
		// For an outgoing mail, c_mailadd records c_from.
		jo.put("direct", "out");
		new MailSend().addOneMailFileMsg("DBA", jo);
		assertEquals("[[a.DOCX, 1.5KB, 1, alice@example.com], [b.v1.2.rar, 1.5KB, 2, alice@example.com], "
				+ "[c.png, 1.5KB, 3, alice@example.com], [d'Artagnan.mp4, 1.5KB, 4, alice@example.com], "
				+ "[e.xyz, 1.5KB, 5, alice@example.com]]",
				TestDb.rows("select c_filename, c_size, c_type, c_mailadd from ts_mailfilemsg order by c_filename", 4)
						.toString());
	}

	@Test
	public void theFollowUpPlanIsMadeOnceAndMovedAfterwards() {
		TestDb.exec("insert into tba_gescod (c_gesnum, c_gesnam) values ('G01', '华为');");
		MailSend ms = new MailSend();
		// The second call with the same ID 77 moves the plan to 5 days ahead instead of adding a
		// row; the title is the subject plus the customer's name, apostrophe included.
		ms.insertOrUpdatePlanDefine("DBA", "77", "2", "O'Reilly 报价", "正文", "u1", "G01");
		ms.insertOrUpdatePlanDefine("DBA", "77", "5", "O'Reilly 报价", "正文", "u1", "G01");
		Calendar due = Calendar.getInstance();
		due.add(Calendar.DATE, 5);
		String day = new SimpleDateFormat("yyyy-MM-dd").format(due.getTime());
		assertEquals("[[O'Reilly 报价-华为, " + day + ", " + day + "]]",
				TestDb.rows("select c_title, c_bday, c_eday from ts_planDefine where c_finista = '77'", 3).toString());
	}

	@Test
	public void entFilesHoldsOnlyFilesThatExist() throws Exception {
		EntFiles files = new EntFiles();
		files.AddFile(write(root + "/a.txt", 1));
		// A file that does not exist is not added.
		files.AddFile(new File(root + "/missing.txt"));
		assertEquals(1, files.fileCount());
	}

	@Test
	public void theComposeFormSendsThroughTheSendersAccountAndMovesTheAttachments() throws Exception {
		int port = greenMail.getSmtp().getPort();
		// u1's account row supplies the SMTP settings, and the Admin module's HTML is appended to
		// the body.
		TestDb.exec("insert into ts_mailparam (c_listno, c_user, c_type, c_mailadd, c_mailsmtpadd, c_mailusr, c_mailpsw, "
				+ "c_mailsendusr, c_mailsmtpsslflg, c_mailsmtpport) values ('1', 'u1', 'U', 'sender@crm.com', "
				+ "'localhost', 'sender', 'secret', '', 'N', '" + port + "');",
				"insert into ts_mailmodule values ('Admin', 3, '<p>公司模块</p>');");
		// The upload sits under JbossPath's entTmp/u1, and after sending it must be moved to
		// EnterMail/today/sender/mail ID.
		File upload = write(root + "/jboss/EnterCRM/server/default/deploy/entsoft.war/entTmp/u1/a.txt", 10);
		HashMap hm = new HashMap();
		hm.put("usr_id", "u1");
		hm.put("buttonID", "send");
		// address~~listno selects u1's ts_mailparam row.
		hm.put("sendvalue", "sender@crm.com~~1");
		hm.put("to", "bob@example.com");
		hm.put("subject", "表单");
		hm.put("content1", "<p>正文</p>");
		hm.put("AttName", "a.txt");

		new MailSend().doMailsend("DBA", hm);

		assertTrue(text(greenMail.getReceivedMessages()[0]).contains("<p>正文</p><p>公司模块</p>"));
		String id = TestDb.value("select c_id from ts_mail where c_folder = '已发送的邮件'");
		assertFalse(upload.exists());
		assertTrue(new File(root + "/Entsoft/enterdoc.war/EnterMail/" + today + "/sender@crm.com/" + id + "/a.txt").isFile());

		// An address with no account row sends nothing, so the count stays at 1.
		hm.put("sendvalue", "stranger@crm.com~~1");
		new MailSend().doMailsend("DBA", hm);
		assertEquals(1, greenMail.getReceivedMessages().length);

		// 另一租户的草稿发出后，关闭该租户的跟进记录
		TestDb.tenant("T2");
		// Tenant T2 gets a copy of the account and a draft whose c_ex3 names follow-up 900.
		TestDb.exec("insert into T2.ts_mailparam select * from ts_mailparam;",
				"insert into T2.ts_mail (c_id, c_folder, c_ex3) values (960, '草稿', '900');",
				"insert into T2.tba_gestrk (c_trkid, c_trksta) values (900, 'N');");
		hm.put("sendvalue", "sender@crm.com~~1");
		hm.put("usrnam", "张三");
		hm.put("c_folder", "草稿");
		hm.put("c_id", "960");
		hm.remove("AttName");
		new MailSend().doMailsend("T2", hm);
		assertEquals(2, greenMail.getReceivedMessages().length);
		// The follow-up in T2 is closed with usrnam, and the DBA tables are untouched.
		assertEquals("[[Y, 张三]]", TestDb.rows("select c_trksta, c_trkusr from T2.tba_gestrk where c_trkid = 900", 2)
				.toString());
	}

	/** CRM页面调用 mailSendCRMSet 时另传的参数 */
	private Map crmPage(String to, String subject) {
		Map m = page(to, subject);
		// As in page, these keys start empty so none is null.
		String[] keys = { "purpos", "strRemark", "c_trkid", "nexttrk", "gesnum", "tempmaifrm", "tempsenddate" };
		for (String key : keys)
			m.put(key, "");
		m.put("asp_cod", "DBA");
		m.put("mail_id", "0");
		m.put("c_mail_id", "0");
		// Reuses page's fresh mail ID.
		m.put("c_mail_id_temp", m.get("idd_temp"));
		m.put("from", "sender@crm.com");
		m.put("posusr", "sender");
		m.put("password", "secret");
		m.put("salechanceid", "0");
		m.put("trksta", "Y");
		return m;
	}

	@Test
	public void theCrmSendClosesTheFollowUpAndPlansTheNext() throws Exception {
		// Follow-up 1 carries c_ex2 7, and inbox mail 901 is the one being answered.
		TestDb.exec("insert into tba_gescod (c_gesnum, c_gesnam, c_gesprop) values ('G01', '华为', 'C');",
				"insert into tba_gestrk (c_trksta, c_ex2) values ('N', '7');",
				"insert into ts_mail (c_id, c_user, c_folder, c_from, c_senddate) values "
						+ "(901, 'u1', '收件箱', 'ww@hw.com', '2026-12-01 10:00:00');");
		Map m = crmPage("ww@hw.com", "回复：报价");
		m.put("c_trkid", "1");
		m.put("nexttrk", "3");
		m.put("gesnum", "G01");
		m.put("tempmaifrm", "ww@hw.com");
		// The sender and send date identify mail 901, which the send must flag as replied.
		m.put("tempsenddate", "2026-12-01 10:00:00");

		assertEquals("发送成功", new MailSend().mailSendCRMSet(m));

		assertEquals(1, greenMail.getReceivedMessages().length);
		// The follow-up is closed, c_ex2 is reset to 0, and nexttrk 3 is stored on the customer
		// and gives a plan 3 days ahead.
		assertEquals("[[Y, 0]]", TestDb.rows("select c_trksta, c_ex2 from tba_gestrk where c_trkid = 1", 2).toString());
		assertEquals("3", TestDb.value("select c_nexttrk from tba_gescod"));
		assertEquals("1", TestDb.value("select c_replyflg from ts_mail where c_id = 901"));
		Calendar due = Calendar.getInstance();
		due.add(Calendar.DATE, 3);
		assertEquals("[[回复：报价-华为, " + new SimpleDateFormat("yyyy-MM-dd").format(due.getTime()) + "]]",
				TestDb.rows("select c_title, c_bday from ts_planDefine where c_finista = '" + m.get("idd_temp") + "'", 2)
						.toString());

		m = crmPage("ww@hw.com", "转发：报价");
		// Forwarding with mail_id 901 sets that mail's c_transferflg to 9.
		m.put("strMethod", "转发");
		m.put("mail_id", "901");
		assertEquals("发送成功", new MailSend().mailSendCRMSet(m));
		assertEquals("9", TestDb.value("select c_transferflg from ts_mail where c_id = 901"));
	}
}
