/*
 * Wraps a given MimeMessage so its subject can be reset and the message written out as an .eml
 * file under attachPath.
 */
package common.mail;

import java.io.File;
import java.io.FileOutputStream;

import javax.mail.internet.MimeMessage;

/**
 * 将邮件保存为 .eml 文件
 */
public class ReceiveMimeMessage {

	private MimeMessage mimeMessage = null;

	private String attachPath = "";

	public ReceiveMimeMessage(MimeMessage mimeMessage) {
		this.mimeMessage = mimeMessage;
	}

	/**
	 * 按邮件原主题的字符集重设主题，使保存的文件中主题显示正确
	 */
	public void subjectProcess(String subject) throws Exception {
		String charset = "UTF-8";
		String strRaw = mimeMessage.getHeader("Subject", null);
		// Takes the charset from an encoded-word raw Subject, so "=?GBK?B?...?=" gives "GBK". Any
		// other subject, or an empty charset between the first two "?", keeps UTF-8.
		if (strRaw != null && strRaw.startsWith("=?") && strRaw.indexOf('?', 2) > 2)
			charset = strRaw.substring(2, strRaw.indexOf('?', 2));
		mimeMessage.setSubject(subject, charset);
	}

	public void setAttachPath(String attachPath) {
		this.attachPath = attachPath;
	}

	public void saveEmlAsFile(String name) throws Exception {
		File dir = new File(attachPath);
		if (!dir.exists())
			dir.mkdirs();
		// attachPath and name are joined as is, so attachPath needs a trailing separator; mkdirs
		// above creates the folder when it is missing.
		FileOutputStream fos = new FileOutputStream(attachPath + name);
		try {
			mimeMessage.writeTo(fos);
		} finally {
			fos.close();
		}
	}
}
