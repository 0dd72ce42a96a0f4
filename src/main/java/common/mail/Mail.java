/*
 * Collects the parts of one outgoing mail through setters; buildMessage then turns them into a
 * MimeMessage. That message holds a text/HTML alternative, plus a calendar part when one is set,
 * wrapped in a mixed multipart when files are attached. sendoutEx builds and sends over SMTP and
 * reports failure as a returned string instead of throwing, while saveEmlAsFile builds and writes
 * the message to a file. The last built message is kept in mimeMsg, which getMsgID and getMimeMsg
 * read, so getMsgID gives "" until a build has happened. Setters may be called in any order, and
 * each build reads the fields as they stand at that moment.
 */
package common.mail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

/**
 * 组装邮件（文本与HTML两部分、追踪图片、内联图片、会议邀请、附件）并通过SMTP发送
 */
public class Mail {

	// 正文中HTML与纯文本的分隔标记
	private static final String PARTITION_FLAG = "-$-=entsoftmailbodypartitionflag=-$-";

	// HTML实际内容的结束处，邮件追踪图片放在这里
	private static final String TRACE_LABEL = "-$-=entsoftmailTraceLabel=-$-";

	/**
	 * Group 1 runs from <img up to and including the opening quote of src, group 2 is the URL, and
	 * group 3 is the closing quote. htmlPart rebuilds the tag from the three groups, so only the
	 * URL can change. Matching ignores case, so <IMG and SRC= also match.
	 */
	private static final Pattern IMG_SRC = Pattern.compile("(<img[^>]*?src\\s*=\\s*[\"'])([^\"']+)([\"'])",
			Pattern.CASE_INSENSITIVE);

	private String smtp = "";
	private String user = "";
	private String password = "";
	/**
	 * Kept as text; an empty port makes sendoutEx pass -1, which tells the transport to use its
	 * default port.
	 */
	private String port = "";
	private boolean sslFlag = false;
	/**
	 * While false, sendoutEx connects with null user and password even if setNamePass supplied
	 * them.
	 */
	private boolean needAuth = false;
	private String charset = "UTF-8";
	private String subject = "";
	private String htmlBody = "";
	private String textBody = "";
	/**
	 * Replaces TRACE_LABEL in the HTML at build time; the empty default simply removes the marker.
	 */
	private String mailTraceURL = "";
	/**
	 * null means no calendar part; unlike most text fields it is not defaulted to "".
	 */
	private String calendar = null;
	/**
	 * Prefix joined directly to an image file name, so it needs its trailing separator: "/tmp/img"
	 * plus "a.png" becomes "/tmp/imga.png".
	 */
	private String inLinePath = "";
	private InternetAddress from = null;
	/**
	 * Set only by the two-argument setFrom; when present it becomes both the Sender header and the
	 * envelope sender through mail.smtp.from.
	 */
	private InternetAddress sender = null;
	private InternetAddress[] to = new InternetAddress[0];
	private InternetAddress[] copyTo = new InternetAddress[0];
	private InternetAddress[] bcc = new InternetAddress[0];
	private boolean replySign = false;
	private String priority = "";
	/**
	 * Insertion order is kept; setting a name again overwrites its value but keeps its original
	 * position.
	 */
	private Map headers = new LinkedHashMap();
	/**
	 * Holds File objects that passed the isFile check when they were added.
	 */
	private ArrayList affixes = new ArrayList();
	/**
	 * Last message built by buildMessage; null until the first build.
	 */
	private MimeMessage mimeMsg = null;

	public Mail(String smtp) {
		// Properties.put in buildMessage rejects null values, so a null host is stored as "".
		this.smtp = smtp == null ? "" : smtp;
	}

	// SSL方式的SMTP
	public Mail(String smtp, String user, String password, String port) {
		this(smtp);
		// Always switches SSL on; plain SMTP needs setMailParm with a flag other than "Y".
		setMailParm(smtp, user, password, port, "Y");
	}

	public void setMailParm(String smtp, String user, String password, String port, String sslflag) {
		this.smtp = smtp == null ? "" : smtp;
		setNamePass(user, password);
		this.port = port == null ? "" : port.trim();
		// Only exactly "Y" enables SSL; "y", "N" or null leave it off.
		this.sslFlag = "Y".equals(sslflag);
	}

	public void setNeedAuth(boolean needAuth) {
		this.needAuth = needAuth;
	}

	public void setNamePass(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public void setMailCharacter(String charset) {
		// A null or blank charset falls back to UTF-8; anything else is trimmed, so " GBK "
		// becomes "GBK".
		this.charset = (charset == null || charset.trim().equals("")) ? "UTF-8" : charset.trim();
	}

	public boolean setSubject(String subject) {
		// A null subject keeps the previous subject and reports false.
		if (subject == null)
			return false;
		this.subject = subject;
		return true;
	}

	/**
	 * 分隔标记前为HTML，后为纯文本
	 */
	public boolean setBody(String body) {
		if (body == null)
			return false;
		// For body "A" + flag + "B" the HTML is "A" and the text is "B". Without the flag the
		// whole body is HTML and the text part is empty. Only the first flag splits the body; any
		// later one stays inside the text.
		int i = body.indexOf(PARTITION_FLAG);
		htmlBody = i == -1 ? body : body.substring(0, i);
		textBody = i == -1 ? "" : body.substring(i + PARTITION_FLAG.length());
		return true;
	}

	public boolean setMailTraceURL(String mailTraceURL) {
		this.mailTraceURL = mailTraceURL == null ? "" : mailTraceURL;
		return true;
	}

	public boolean setFrom(String from) {
		try {
			// The true argument asks for strict parsing; on failure from keeps its previous value
			// and false is returned.
			this.from = new InternetAddress(from, true);
			return true;
		} catch (Exception ex) {
			System.out.println("Mail.setFrom error:" + from);
			return false;
		}
	}

	// 单独设置的SMTP用户作为Sender与信封发件人
	public boolean setFrom(String sendusr, String from) {
		try {
			// If sendusr fails to parse, from is left untouched; if sendusr parses but from fails,
			// sender stays set while false is returned.
			this.sender = new InternetAddress(sendusr, true);
		} catch (Exception ex) {
			System.out.println("Mail.setFrom error sendusr:" + sendusr);
			return false;
		}
		return setFrom(from);
	}

	public boolean setTo(String to) {
		try {
			// Returns false both for a parse error and for a list with no usable address; a parse
			// error leaves the previous recipients in place.
			this.to = parseAddress(to);
			return this.to.length > 0;
		} catch (Exception ex) {
			System.out.println("Mail.setTo error:" + to);
			return false;
		}
	}

	public boolean setCopyTo(String copyTo) {
		try {
			// Unlike setTo, an empty or null list succeeds and clears the CC recipients.
			this.copyTo = parseAddress(copyTo);
			return true;
		} catch (Exception ex) {
			System.out.println("Mail.setCopyTo error:" + copyTo);
			return false;
		}
	}

	public boolean setBCC(String bcc) {
		try {
			this.bcc = parseAddress(bcc);
			return true;
		} catch (Exception ex) {
			System.out.println("Mail.setBCC error:" + bcc);
			return false;
		}
	}

	// 地址以 ; 或 , 分隔
	private static InternetAddress[] parseAddress(String list) throws AddressException {
		ArrayList al = new ArrayList();
		// Splits on either separator and skips blank pieces, so "A; ,B" gives the two entries A
		// and B. One bad entry throws, and the whole list is rejected.
		String[] arrAdd = (list == null ? "" : list).split("[;,]");
		for (int i = 0; i < arrAdd.length; i++) {
			if (!arrAdd[i].trim().equals(""))
				al.add(new InternetAddress(arrAdd[i].trim(), true));
		}
		return (InternetAddress[]) al.toArray(new InternetAddress[0]);
	}

	public boolean addFileAffix(String path) {
		// Only regular files are accepted; a directory or a missing path is logged and refused.
		File file = new File(path);
		if (!file.isFile()) {
			System.out.println("Mail.addFileAffix 附件不存在:" + path);
			return false;
		}
		affixes.add(file);
		return true;
	}

	// 会议邀请
	public boolean setMpMainBycalendar(StringBuffer calendar) {
		if (calendar == null)
			return false;
		// Stores the buffer's content at this moment, so later changes to the buffer are not
		// picked up.
		this.calendar = calendar.toString();
		return true;
	}

	// 请求已读回执
	public void setReplySign() {
		replySign = true;
	}

	public void setPriority(String priority) {
		this.priority = priority == null ? "" : priority;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	// 内联图片所在目录
	public void setinLineResourcePath(String a, String b, String path) {
		// A null path becomes "", which turns inline embedding off in htmlPart.
		inLinePath = path == null ? "" : path;
	}

	/**
	 * 组装邮件
	 */
	private MimeMessage buildMessage() throws Exception {
		// A fresh Session is created on each build from the current fields, so setter changes
		// between builds take effect.
		Properties props = new Properties();
		props.put("mail.smtp.host", smtp);
		props.put("mail.smtp.auth", String.valueOf(needAuth));
		if (sslFlag)
			props.put("mail.smtp.ssl.enable", "true");
		// mail.smtp.from sets the envelope sender used during the SMTP exchange, separate from the
		// From header.
		if (sender != null)
			props.put("mail.smtp.from", sender.getAddress());
		MimeMessage msg = new MimeMessage(Session.getInstance(props));
		if (from != null)
			msg.setFrom(from);
		if (sender != null)
			msg.setSender(sender);
		msg.setRecipients(Message.RecipientType.TO, to);
		msg.setRecipients(Message.RecipientType.CC, copyTo);
		msg.setRecipients(Message.RecipientType.BCC, bcc);
		msg.setSubject(subject, charset);
		// The sent date is stamped on every build, so a rebuild gets a new time.
		msg.setSentDate(new Date());
		// The read-receipt header is added only when a From address exists, and it carries that
		// address.
		if (replySign && from != null)
			msg.setHeader("Disposition-Notification-To", from.toString());
		if (!priority.equals(""))
			msg.setHeader("X-Priority", priority);
		// Custom headers are applied after the standard ones, so a custom X-Priority, for example,
		// replaces the value set just above.
		for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			msg.setHeader((String) entry.getKey(), (String) entry.getValue());
		}

		// Parts go from plainest to richest, text then HTML then calendar, matching the
		// multipart/alternative rule that the last part is preferred.
		MimeMultipart alternative = new MimeMultipart("alternative");
		MimeBodyPart textPart = new MimeBodyPart();
		textPart.setText(textBody, charset);
		alternative.addBodyPart(textPart);
		// The trace marker is replaced before inline-image handling, so an img tag brought in by
		// the trace URL is also checked against inLinePath.
		alternative.addBodyPart(htmlPart(htmlBody.replace(TRACE_LABEL, mailTraceURL)));
		if (calendar != null) {
			MimeBodyPart calendarPart = new MimeBodyPart();
			calendarPart.setDataHandler(new DataHandler(new ByteArrayDataSource(calendar,
					"text/calendar; method=REQUEST; charset=" + charset)));
			alternative.addBodyPart(calendarPart);
		}

		// Without attachments the alternative multipart is the whole message body.
		if (affixes.size() == 0) {
			msg.setContent(alternative);
		} else {
			// 附件与正文并列
			MimeMultipart mixed = new MimeMultipart("mixed");
			// wrap turns the alternative multipart into a body part, so it can sit first inside
			// mixed, before the attachments.
			mixed.addBodyPart(wrap(alternative));
			for (int i = 0; i < affixes.size(); i++) {
				File file = (File) affixes.get(i);
				MimeBodyPart affix = new MimeBodyPart();
				affix.attachFile(file);
				// Non-ASCII file names are encoded as base64 encoded-words in the current charset;
				// plain ASCII names come back unchanged.
				affix.setFileName(MimeUtility.encodeText(file.getName(), charset, "B"));
				mixed.addBodyPart(affix);
			}
			msg.setContent(mixed);
		}
		// saveChanges fills in the derived headers, including the Message-ID that getMsgID reads;
		// storing the message next means getMsgID always reflects the latest build.
		msg.saveChanges();
		mimeMsg = msg;
		return msg;
	}

	/**
	 * HTML部分：图片文件在内联目录中时作为内联部分，img 指向其 Content-ID
	 */
	private MimeBodyPart htmlPart(String html) throws Exception {
		// Stays empty unless an image is embedded; in that case the HTML is inserted at index 0 so
		// it becomes the first part.
		MimeMultipart related = new MimeMultipart("related");
		StringBuffer sb = new StringBuffer();
		Matcher m = IMG_SRC.matcher(html);
		while (m.find()) {
			String src = m.group(2);
			// Only the last path segment of src is used, so "img/logo.png" looks for inLinePath +
			// "logo.png". A src without "/" gives lastIndexOf -1, and +1 makes it 0, so the whole
			// string is used.
			File img = new File(inLinePath + src.substring(src.lastIndexOf('/') + 1));
			// An empty inLinePath disables embedding even when a file of that name exists in the
			// working directory.
			if (!inLinePath.equals("") && img.isFile()) {
				// A new Content-ID for each match, so an image referenced twice is attached twice.
				String cid = UUID.randomUUID().toString();
				MimeBodyPart imgPart = new MimeBodyPart();
				imgPart.attachFile(img);
				imgPart.setContentID("<" + cid + ">");
				imgPart.setDisposition(MimeBodyPart.INLINE);
				related.addBodyPart(imgPart);
				src = "cid:" + cid;
			}
			// quoteReplacement keeps any "$" or "\" in the URL literal during appendReplacement.
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + src + m.group(3)));
		}
		m.appendTail(sb);
		MimeBodyPart part = new MimeBodyPart();
		part.setText(sb.toString(), charset, "html");
		// With no embedded images the plain HTML part is returned directly instead of a one-part
		// related multipart.
		if (related.getCount() == 0)
			return part;
		related.addBodyPart(part, 0);
		return wrap(related);
	}

	private static MimeBodyPart wrap(Multipart mp) throws MessagingException {
		MimeBodyPart part = new MimeBodyPart();
		part.setContent(mp);
		return part;
	}

	/**
	 * 发送邮件，成功返回 ""，否则返回错误信息
	 */
	public String sendoutEx() {
		Transport transport = null;
		try {
			MimeMessage msg = buildMessage();
			// The transport comes from the message's own session, which carries the SSL and
			// envelope-sender properties set in buildMessage.
			transport = msg.getSession().getTransport("smtp");
			// A non-numeric port makes Integer.parseInt throw, and the catch turns that into the
			// returned error text.
			transport.connect(smtp, port.equals("") ? -1 : Integer.parseInt(port), needAuth ? user : null,
					needAuth ? password : null);
			// getAllRecipients gathers TO, CC and BCC, so each of them receives the message.
			transport.sendMessage(msg, msg.getAllRecipients());
			return "";
		} catch (Exception ex) {
			System.out.println("Mail.sendoutEx error:" + ex);
			// When the exception has a null message, its toString is returned instead, so the
			// caller still gets the exception class name.
			return ex.getMessage() == null ? ex.toString() : ex.getMessage();
		} finally {
			// Close errors are swallowed so they cannot replace the result already chosen.
			try {
				if (transport != null)
					transport.close();
			} catch (Exception e) {
			}
		}
	}

	public String getMsgID() {
		try {
			// Any exception while reading the header becomes "".
			return mimeMsg == null ? "" : mimeMsg.getMessageID();
		} catch (Exception ex) {
			return "";
		}
	}

	public MimeMessage getMimeMsg() throws Exception {
		// Builds only when nothing has been built yet; otherwise it returns the stored message, so
		// later setter calls are not reflected.
		return mimeMsg == null ? buildMessage() : mimeMsg;
	}

	/**
	 * 不发送，组装后保存为 .eml 文件
	 */
	public boolean saveEmlAsFile(String path, String name) {
		try {
			// path and name are joined as is, so path needs its trailing separator; the build
			// below also replaces mimeMsg.
			FileOutputStream fos = new FileOutputStream(path + name);
			try {
				buildMessage().writeTo(fos);
			} finally {
				fos.close();
			}
			return true;
		} catch (Exception ex) {
			System.out.println("Mail.saveEmlAsFile error:" + path + name + " " + ex.getMessage());
			return false;
		}
	}
}
