/*
 * Sends composed mail through SMTP, or queues it in the outbox for a scheduled time, then stores
 * the mail record, one tracking row per recipient and the attachment data. doMailsend, mailSendSet
 * and mailSendCRMSet share one flow: build the body with tracking and partition markers and the
 * :current-to: name, merge To, Cc and Bcc into a tracking list, and choose immediate or scheduled
 * mode. Each then removes the outbox or draft copy being resent and saves a new record whose id
 * from addOneMailEx names later folders and tracking entries. The latter two report progress
 * through MailSendState under temp_id, and the CRM variant also updates follow-up and plan
 * records.
 */
package alridex;

import codset.CodSetSesBean;

import com.gexin.rp.sdk.base.uitls.StringUtils;

import common.db.DBConnectionManager;
import common.db.DBManipulation1;
import common.mail.Mail;
import common.mail.ReceiveMimeMessage;
import common.utils.Utils;

import doclib.DocInfSesBean;
import doclib.PlanDefineData;

import enterbean.EntAsp;
import enterbean.EntSys;
import enterbean.RandomGUID;

import enterepknl.OptSesEJBBean;

import gesman.GesManSesBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;

import javax.ejb.EJBException;

import org.json.JSONObject;

import staticobject.MailSendState;

public class MailSend {
	/**
	 * Supplies tenant and user options such as MAILSENDMODE, EMAILTRACKINGADDRSET,
	 * EMAILCOPYADDRESSSET and LANGUAGEFLG; every send path reads at least one of them before
	 * deciding how to send.
	 */
	private OptSesEJBBean optSesEJB = null;

	/**
	 * Owns the mail table operations used after a send: new mail ids, deleting the outbox or draft
	 * source, inserting the stored record and the separate group-mail body, and clearing the
	 * realtime save row.
	 */
	private DocInfSesBean docInfSes = null;

	/**
	 * Contact and follow-up bean: resolves a contact name for :current-to:, writes the
	 * per-recipient tracking rows and updates follow-up status and next-follow-up values.
	 */
	private GesManSesBean gesManSes = null;

	private MailInfSesBean mailInfSesLocal = null;

	/**
	 * Progress store keyed by the caller's temp_id; mailSendSet and mailSendCRMSet create the
	 * entry before sending and write the final user message into it on the way out.
	 */
	private MailSendState mailSendState = null;

	/**
	 * Wraps the sent MIME message so it can be saved as an .eml file when mail storage is "E". It
	 * is replaced on every save and, being an instance field, is shared by all calls on the same
	 * MailSend object.
	 */
	private ReceiveMimeMessage pmm = null;

	public MailSend() {
		// The beans are created directly here; any failure is printed and rethrown as an
		// EJBException, so construction fails instead of leaving null beans behind.
		try {
			optSesEJB = new OptSesEJBBean();
			docInfSes = new DocInfSesBean();
			gesManSes = new GesManSesBean();
			mailInfSesLocal = new MailInfSesBean();
			mailSendState = new MailSendState();
		} catch (Exception ex) {
			System.out
					.println("Error!!!!!! MailSend-->MailSend() catch Exception： "
							+ ex.getMessage());
			throw new EJBException(
					"Error!!!!!! MailSend-->MailSend() 初始化出错！"
							+ ex.getMessage());
		}
	}

	/**
	 * Handles the compose form's send button: hm holds raw request values, each read with a null
	 * check and trimmed, so a missing key acts as an empty string. Nothing is returned; results
	 * show only in stored records and the mail log. Any exception inside is printed and rethrown
	 * as an EJBException, while a setter failure on the Mail object returns quietly without saving
	 * anything.
	 */
	public void doMailsend(String tenantID, HashMap hm) throws Exception {

		String usr_id = "";
		String usrnam = "";
		String c_folder = "";
		String buttonID = "";
		String taskNum = "";
		String needrt = "";
		String method = "";

		try {
			// 账户ID
			if (tenantID == null)
				tenantID = "DBA";
			else
				tenantID = tenantID.trim();

			// 发件人ID
			usr_id = hm.get("usr_id") == null ? "" : hm.get("usr_id")
					.toString().trim();
			// 用户姓名
			usrnam = hm.get("usrnam") == null ? "" : hm.get("usrnam")
					.toString().trim();

			// 返回信息
			String message = "";
			String pathid = "";

			// 项目附件目录
			String jbosspath = EntSys.getJbossPath();
			String strPath = "";
			// Uploaded attachments are read from the user's entTmp folder inside the web app for
			// the user's language: "en-us" selects the English deployment and any other value the
			// default one, so names in AttName are relative to strPath.
			String language = optSesEJB.getOptUsrSet(tenantID, usr_id,
					"LANGUAGEFLG");
			if (language.equals("en-us")) {
				strPath = jbosspath
						+ "EnterCRM/server/default/deploy/entsoft_en.war/entTmp/"
						+ usr_id + "/";
			} else {
				strPath = jbosspath
						+ "EnterCRM/server/default/deploy/entsoft.war/entTmp/"
						+ usr_id + "/";
			}
			// 文件夹
			c_folder = hm.get("c_folder") == null ? "" : hm.get("c_folder")
					.toString().trim();
			// 点击按钮信息
			buttonID = hm.get("buttonID") == null ? "" : hm.get("buttonID")
					.toString().trim();

			// 群发时，具体群发任务号
			taskNum = hm.get("taskNum") == null ? "" : hm.get("taskNum")
					.toString().trim();
			taskNum = Utils.nullToSpace(taskNum);
			// 是否需要回执
			needrt = hm.get("needrt") == null ? "" : hm.get("needrt").toString()
					.trim();
			// The form checkbox posts "on" when a read receipt is wanted; the value is normalised
			// to "1" or "0", and only "1" later calls setReplySign and is stored as c_needrtflag.
			if (needrt != null && needrt.equals("on"))
				needrt = "1";
			else
				needrt = "0";

			// 获得操作方法
			method = hm.get("strMethod") == null ? "" : hm.get("strMethod")
					.toString().trim();
			method = Utils.nullToSpace(method);

			String needTrace = hm.get("needTrace") == null ? "" : hm.get(
					"needTrace").toString().trim();
			needTrace = Utils.nullToSpace(needTrace);

			// CRM信息
			String bcc = hm.get("bcc") == null ? "" : hm.get("bcc").toString()
					.trim();
			if (bcc == null)
				bcc = "";

			String priority = hm.get("priority") == null ? "" : hm.get(
					"priority").toString().trim();
			if (priority == null)
				priority = "3";

			String trkfolder = hm.get("trkfolder") == null ? "" : hm.get(
					"trkfolder").toString().trim();
			if (trkfolder == null)
				trkfolder = "";

			String attachSize = hm.get("attachSize") == null ? "" : hm.get(
					"attachSize").toString().trim();
			attachSize = Utils.nullToDefault(attachSize, "0");

			String remark = hm.get("remark") == null ? "" : hm.get("remark")
					.toString().trim();
			if (remark == null)
				remark = "";

			// 临时保存邮件ID
			String realtimeID = hm.get("realtimeID") == null ? "" : hm.get(
					"realtimeID").toString().trim();
			// Defaults to "0" because every branch later calls delOneRealSaveMail with
			// Integer.parseInt(realtimeID), which would throw on an empty string.
			if (realtimeID == null || realtimeID.equals(""))
				realtimeID = "0";

			// 原邮件ID
			String idd = hm.get("c_id") == null ? "" : hm.get("c_id").toString()
					.trim();
			// The original mail id defaults to "0", meaning "no source mail"; the idd_temp choice
			// below and the outbox deletions parse it as an integer.
			idd = Utils.nullToDefault(idd, "0");

			// 本次发送使用的邮件ID：发件箱或草稿重发时沿用原ID，否则新取一个
			String idd_temp = "";
			// The original id is reused only when it is not "0", the folder is the outbox (发件箱) or
			// drafts (草稿), and the method is resend (重发); every other case, including reply,
			// reply-all, forward and sendbyatt, takes a fresh id from getMailId. Example: folder
			// 草稿, method 重发, c_id "57" gives idd_temp "57"; the same request from the inbox gets a
			// new id.
			boolean isReply = (c_folder.equals("发件箱") || c_folder.equals("草稿"))
					&& method.equals("重发");
			if (idd.equals("0") || method.equals("回复")
					|| method.equals("回复全部") || method.equals("转发")
					|| method.equals("sendbyatt") || !isReply) {
				idd_temp = String.valueOf(docInfSes.getMailId(tenantID));
			} else {
				idd_temp = idd;
			}

			// sendvalue
			String from1 = hm.get("sendvalue") == null ? "" : hm.get(
					"sendvalue").toString().trim();

			// 定时发送
			String dssendtime = hm.get("dssendtime") == null ? "" : hm.get(
					"dssendtime").toString().trim();

			// 处理已读回执的邮件带出原邮件body
			String tmpreturnFlg = hm.get("returnFlg") == null ? "" : hm.get(
					"returnFlg").toString().trim();

			// 已读回执时bodytold
			String bodytold = "";
			// For a read-receipt reply (returnFlg "9"), bodytold comes from the stored record when
			// the folder is neither the inbox (收件箱) nor a value made only of digits; otherwise the
			// original id itself is used. It is later stored as c_bodytold and passed to
			// updmailReturnFlg.
			if (!"".equals(c_folder) && "9".equals(tmpreturnFlg)) {
				if (!"收件箱".equals(c_folder) && !c_folder.matches("[0-9]*")) {
					bodytold = docInfSes.getBodytoldById(tenantID, Integer
							.parseInt(idd), false);
				} else {
					bodytold = idd;
				}
			}

			bodytold = Utils.nullToSpace(bodytold);

			String addd = "";
			String popUser = "";
			String mailpassword = "";
			String tmpsmtp = "";
			String mailsendusr = "";
			String mailsmtpsslflg = "";
			String mailsmtpport = "";

			// 根据发件邮箱地址查找SMTP配置信息
			Connection connectionCommon = null;
			DBConnectionManager manager = DBConnectionManager.getInstance();

			// sendvalue carries the sender address before the first "~~"; the placeholder text
			// offered by the form is treated like no selection, leaving the SMTP fields empty.
			if (from1 != null && !from1.equals("")
					&& !from1.equals("请选择发件邮箱地址")) {

				String[] sendvalue = from1.split("~~");
				addd = sendvalue[0];

				// The connection is taken per tenant and handed back in the finally block; if
				// several ts_mailparam rows match the address, the loop keeps the values of the
				// last row read.
				connectionCommon = manager.getConnection("enter", tenantID);
				String sql = "";
				try {
					sql = "select c_mailsmtpadd,c_mailusr,c_mailpsw,c_mailsendusr,c_mailsmtpsslflg,c_mailsmtpport from "
							+ tenantID + ".ts_mailparam where c_mailadd = ? ";

					PreparedStatement cs = connectionCommon.prepareStatement(sql);
					cs.setString(1, addd);
					ResultSet rs = cs.executeQuery();
					while (rs.next()) {

						tmpsmtp = rs.getString("c_mailsmtpadd") == null ? ""
								: rs.getString("c_mailsmtpadd").trim();
						popUser = rs.getString("c_mailusr") == null ? "" : rs
								.getString("c_mailusr").trim();
						mailpassword = rs.getString("c_mailpsw") == null ? ""
								: rs.getString("c_mailpsw").trim();
						mailsendusr = rs.getString("c_mailsendusr") == null ? ""
								: rs.getString("c_mailsendusr").trim();
						mailsmtpsslflg = rs.getString("c_mailsmtpsslflg") == null ? ""
								: rs.getString("c_mailsmtpsslflg").trim();
						mailsmtpport = rs.getString("c_mailsmtpport") == null ? ""
								: rs.getString("c_mailsmtpport").trim();
					}
					rs.close();
					cs.close();
				} catch (Exception e) {
					System.out.println("mail_send.java mailsend() error:"
							+ e.getMessage());
				} finally {
					if (connectionCommon != null) {
						manager.freeConnection("enter" + tenantID,
								connectionCommon);
					}
				}
			}

			// An empty tmpsmtp also disables the send branch below, so a sender without SMTP
			// settings produces no mail, no stored record and no exception.
			if (tmpsmtp.equals(""))
				message = "请先到“选项设置”中设置SMTP服务器！";

			// 自定义模块
			String Qzlkmod = "";
			// The third element of the returned vector is appended to the HTML body of every mail
			// sent through this form; an empty vector appends nothing.
			Vector QzlkVct = docInfSes.getmailmoduleFineByUsr(tenantID,
					"Admin", 3);
			if (QzlkVct.size() > 0) {
				Qzlkmod = QzlkVct.get(2).toString().trim();
			} else
				Qzlkmod = "";

			// A missing MAILSENDMODE option defaults to "S" (send now); any other value, or a
			// scheduled time set below, routes the mail to the outbox instead.
			String strMailSendMode = optSesEJB.getOptVal(tenantID,
					"MAILSENDMODE");
			if (strMailSendMode == null)
				strMailSendMode = "S";

			// Everything after this point needs both the send button and a resolved SMTP server;
			// other button values only run the lookups above.
			if ("send".equals(buttonID) && !(tmpsmtp.trim().equals(""))) // 用户单击“发送”按钮
			{
				String to = hm.get("to") == null ? "" : hm.get("to").toString()
						.trim();// 收件人
				to = Utils.getRealMailAddress(to); // 将user<email>转换为email
				String cc = hm.get("cc") == null ? "" : hm.get("cc").toString()
						.trim();// 抄送人
				String subject = hm.get("subject") == null ? "" : hm.get(
						"subject").toString().trim();
				// 邮件内容处理 ---begin---
				String bodyHtml = hm.get("content1") == null ? "" : hm.get(
						"content1").toString().trim();
				// The body is cleaned by processMailBody before the module text is appended, so
				// the appended text is not passed through that processing.
				bodyHtml = Utils.processMailBody(bodyHtml);
				bodyHtml = bodyHtml + Qzlkmod;
				String mailbody = bodyHtml;

				String bodyText = hm.get("bodyText") == null ? "" : hm.get(
						"bodyText").toString().trim();
				if (bodyText == null)
					bodyText = "";
				else
					bodyText = bodyText.trim();
				// 邮件内容处理 ---end----

				// 邮件追踪
				String mailTraceURL = "";
				// With tracking on, a zero-size image pointing at EtAction with the mail id,
				// tenant and task number is built; each value is URL-encoded with UTF-8 so
				// characters such as "&" or spaces cannot break the query string.
				if (needTrace.equals("on")) {
					String emailTrackingSet = optSesEJB.getOptVal(tenantID,
							"EMAILTRACKINGADDRSET");
					emailTrackingSet = Utils.regStr(emailTrackingSet, "");
					emailTrackingSet = emailTrackingSet
							+ "/entsoft/EtAction.entcrm";
					mailTraceURL = "<img alt=\"\" src=\""
							+ emailTrackingSet
							+ "?method=te&mailID="
							+ URLEncoder.encode(idd_temp, "utf-8")
							+ "&asp_cod="
							+ URLEncoder.encode(tenantID, "utf-8")
							+ "&c_taskNum="
							+ URLEncoder.encode(taskNum, "utf-8")
							+ "\" height=0 width=0>";

					// The trace marker is appended only once, so resending a mail that already
					// carries it does not stack markers; with tracking off every copy is removed.
					if (!mailbody.contains("-$-=entsoftmailTraceLabel=-$-")) {
						// 将邮件追踪的标签添加至邮件内容末尾。用于截取邮件实际内容使用
						mailbody += "-$-=entsoftmailTraceLabel=-$-";
					}
				} else {
					// 如果内容包含该标签，则移除之进行不追踪邮件设置
					mailbody = mailbody.replace("-$-=entsoftmailTraceLabel=-$-",
							"");
				}

				// 分隔邮件正文为htmltext，text，方便邮件主体转换内网消息
				mailbody += "-$-=entsoftmailbodypartitionflag=-$-";
				// The stored body becomes HTML, the partition marker, then the plain text, and
				// this same combined string is passed to setBody and saved with the record.
				mailbody += bodyText;

				// 智能替换邮件内容中的:current-to:标识为联系人姓名
				if (mailbody.indexOf(":current-to:") != -1) {
					// 取第一个收件人地址
					String cto = to;
					if (to.contains(";")) {
						cto = to.substring(0, to.indexOf(";"));
					}
					String currentto = "";

					String connam = gesManSes.GetGesConnamByEml(tenantID, cto);
					if (!connam.equals("")) {
						currentto = connam;
					} else {
						if (to.indexOf("@") != -1) {
							currentto = to.substring(0, to.indexOf("@"));
						}
					}
					// replaceAll treats ":current-to:" as a regular expression, which here matches
					// the literal text; every occurrence gets the same name.
					mailbody = mailbody.replaceAll(":current-to:", currentto);
				}
				// 附件名称
				String AttName = hm.get("AttName") == null ? "" : hm.get(
						"AttName").toString().trim();
				// The literal text "null" is treated like no attachment, so it is neither attached
				// nor moved later.
				if (AttName == null || AttName.equals("null"))
					AttName = "";

				// 以下开始发送
				Timestamp senddate_S = new Timestamp(System.currentTimeMillis()); // 邮件发送时间

				String strTos = to;
				String from = addd;

				// 合并密抄送
				if (cc.indexOf(";") != -1) {
					// 判断抄送人电子邮件地址是否存在要发送人名单中，如果不存在则增加到要发送人名单中
					StringTokenizer st = new StringTokenizer(cc, ";");
					while (st.hasMoreTokens()) {
						String strCur = st.nextToken();
						if (strTos.indexOf(strCur) == -1)
							strTos += ";" + strCur;
					}
				} else {
					// 判断抄送人电子邮件地址是否存在要发送人名单中，如果不存在则增加到要发送人名单中
					if (strTos.indexOf(cc) == -1)
						strTos = strTos + ";" + cc;
				}

				// An empty Bcc (or Cc above) is never appended, because indexOf("") returns 0.
				if (bcc.indexOf(";") != -1) {
					// 判断密送人电子邮件地址是否存在要发送人名单中，如果不存在则增加到要发送人名单中
					StringTokenizer st = new StringTokenizer(bcc, ";");
					while (st.hasMoreTokens()) {
						String strCur = st.nextToken();
						if (strTos.indexOf(strCur) == -1)
							strTos += ";" + strCur;
					}
				} else {
					// 判断密送人电子邮件地址是否存在要发送人名单中，如果不存在则增加到要发送人名单中
					if (strTos.indexOf(bcc) == -1)
						strTos = strTos + ";" + bcc;
				}

				// 发送方式(定时 or 直接 )
				if (!dssendtime.equals(""))
					strMailSendMode = "D";

				// A non-empty dssendtime has already forced mode "D", so a direct send happens
				// only when no schedule was given and the option is "S".
				if (strMailSendMode.trim().equals("S")) {
					// 获取页面上邮箱的字符集
					String charset = hm.get("charset") == null ? "" : hm.get(
							"charset").toString().trim();
					if (charset == null)
						charset = "";

					// 下面进行判断mailsmtpsslflg
					Mail themail = null;
					mailInfSesLocal.addMailLog(tenantID, usr_id, from, "S",
							"正在设置smtp服务器：" + tmpsmtp + "......");
					// An SSL flag of "Y" uses the four-argument constructor; any other flag
					// configures the same server, user, password and port through setMailParm with
					// "N".
					if (mailsmtpsslflg.equals("Y")) {
						themail = new Mail(tmpsmtp, popUser, mailpassword,
								mailsmtpport);
					} else {
						themail = new Mail(tmpsmtp);
						themail
								.setMailParm(tmpsmtp, popUser, mailpassword,
										mailsmtpport, "N");
					}
					themail.setMailCharacter(charset); // 设置邮件字符集
					themail.setNeedAuth(true); // 设置验证
					// Each setter reports failure by returning false, and this method then returns
					// at once, before any record is saved or the source outbox or draft row is
					// removed.
					if (!(themail.setSubject(subject)))
						return;

					if (!(themail.setBody(mailbody)))
						return;
					if (!(themail.setMailTraceURL(mailTraceURL)))
						return;

					// A separate SMTP sender user, when configured, is passed along with the
					// mailbox address; otherwise the mailbox address alone is the sender.
					if (mailsendusr.trim().equals("")) {
						// 如果没有单独设置SMTP用户

						if (!(themail.setFrom(from)))
							return;
					} else {
						// 如果有单独设置SMTP用户

						if (!(themail.setFrom(mailsendusr, from)))
							return;
					}
					// 5.request read receipt(requestReadReceipt)
					if (needrt.equals("1"))
						themail.setReplySign();
					// 6.set the message priority (setPriority)
					if (priority.equals(""))
						priority = "3";
					// An empty priority becomes "3" before it is set, and the same value is stored
					// in the record and tracking rows.
					themail.setPriority(priority);
					// Each name in AttName is resolved against strPath; a missing file is only
					// logged, and the outcome of addFileAffix decides whether sending goes on.
					if (!AttName.equals("")) {
						if (AttName.indexOf(";") != -1) {
							// 邮件有多个附件
							StringTokenizer st = new StringTokenizer(AttName,
									";");
							while (st.hasMoreTokens()) {
								// 判断附件是否存在，不存在提示丢失
								String tmp = strPath + st.nextToken();
								File fileTmp = new File(tmp);
								if (fileTmp.exists())
									System.out
											.println("mail_send-->mailsend 邮件发送时多附件存在："
													+ fileTmp);
								else
									System.out
											.println("mail_send-->mailsend 邮件发送时多附件丢失*****："
													+ fileTmp);

								if (!(themail.addFileAffix(tmp)))
									return;
							}
						} else {
							// 邮件只有一个附件
							// 判断附件是否存在，不存在提示丢失
							File tmp = new File(strPath + AttName);
							if (tmp.exists())
								System.out
										.println("mail_send-->mailsend 邮件发送时单附件存在："
												+ tmp);
							else
								System.out
										.println("mail_send-->mailsend 邮件发送时单附件丢失*****："
												+ tmp);

							if (!(themail.addFileAffix(strPath + AttName)))
								return;
						}
					}

					// 8.login the mail pop server,send the email
					themail.setNamePass(popUser, mailpassword); // 身份验证
					// Recipients are checked in order To, Cc, Bcc, and the first rejected list
					// sets the message and skips sending entirely. Bcc is first extended by
					// getAutoBCC, so the configured copy address goes out with the mail, while the
					// stored c_secretto keeps the user's own Bcc.
					if (!(themail.setTo(to))) {
						message = "收件人输入错误！";
					} else if (!(themail.setCopyTo(cc))) {
						message = "抄送人输入错误！";
					} else if (!(themail.setBCC(getAutoBCC(tenantID, bcc,
							subject)))) {
						message = "密抄人输入错误！";
					} else {
						mailInfSesLocal.addMailLog(tenantID, usr_id, from, "S",
								"开始发送邮件......");
						mailInfSesLocal.addMailLog(tenantID, usr_id, from, "S",
								"正在发送主题为：[ " + subject + " ]的邮件！");
						// sendoutEx returns an empty string on success and an error text
						// otherwise; only that text chooses between the sent and failed paths
						// below.
						String strReturnMsg = themail.sendoutEx();
						if ("".equals(strReturnMsg)) {
							// 发送成功时就删除发件箱中的邮件
							String strMethod = "";
							// When resending from the outbox or drafts, the source row is removed:
							// resend goes through quitedelOneEx with the task number, other
							// methods through delOneEx.
							if (c_folder.equals("发件箱") || c_folder.equals("草稿")) {
								strMethod = hm.get("strMethod") == null ? ""
										: hm.get("strMethod").toString().trim();
								if (strMethod == null) {
									strMethod = "";
								}

								if (strMethod.trim().equals("重发")) {
									docInfSes.quitedelOneEx(tenantID, Integer
											.parseInt(idd), taskNum);
								} else {
									docInfSes.delOneEx(tenantID, Integer
											.parseInt(idd), "1");
								}
							}

							// 草稿发送时更新跟进记录状态
							if (c_folder.equals("草稿") && idd != "") {
								// A draft can carry a follow-up record id in trkid; after a
								// successful send that record is marked "Y" with the user's name.
								HashMap map_tmp = docInfSes
										.getSpecificField(tenantID, Integer
												.parseInt(idd));
								String trkid = map_tmp.get("trkid") == null ? ""
										: map_tmp.get("trkid").toString().trim();
								if (!(trkid.equals("")))
									gesManSes.setTrkSta(tenantID, Integer
											.parseInt(trkid), "Y", usrnam);
							}
							System.out.println("保存邮件信息...");
							// A group send (non-empty taskNum) stores the body separately under a
							// fresh GUID tied to the mail id; the same GUID is saved as c_bodyid.
							String bodyid = RandomGUID.GUID();

							if (!taskNum.equals("")) {
								// 针对群发的邮件正文单独存表
								docInfSes
										.insertMailBody(tenantID,bodyid,mailbody,idd_temp);
							}

							JSONObject jo = new JSONObject();
							try {
								jo.put("strMethod", strMethod);
								jo.put("c_id", idd_temp);
								jo.put("id_type", "new");
								jo.put("c_user", usr_id);
								jo.put("c_mailadd", from);
								jo.put("c_folder", "已发送的邮件");
								jo.put("c_from", to);
								jo.put("c_copycc", cc);
								jo.put("c_subject", subject);
								jo.put("c_body", mailbody);
								jo.put("c_filenam", AttName);
								// c_size adds the body length to the attachment size counted in
								// KB, e.g. a 500-character body with attachSize "12" gives 500 +
								// 12 × 1024 = 12788. attachSize must be an integer string,
								// otherwise parseInt throws here and the catch below leaves the
								// later keys unset.
								jo.put("c_size", mailbody.length()
										+ Integer.parseInt(attachSize) * 1024);
								jo.put("c_secretflg", "2");
								jo.put("c_senddate", senddate_S);
								jo.put("c_needrtflag", needrt);
								jo.put("c_ex5", remark);
								jo.put("c_secretto", bcc);
								jo.put("c_priority", priority);
								jo.put("c_trkfolder", trkfolder);
								jo.put("c_bodyid", bodyid);
								jo.put("c_bodytold", bodytold);
								jo.put("c_tasknum", taskNum);

							} catch (Exception e) {
								System.out
										.println("error in mail_send.java-->mailsend");
								e.printStackTrace();
							}
							// 邮件已发送成功，保存邮件记录
							pathid = docInfSes.addOneMailEx(tenantID, jo
									.toString());

							// 添加发送记录
							StringTokenizer st = new StringTokenizer(strTos,
									";");
							// addOneMailEx has returned the new record id as pathid, and each
							// non-blank address in strTos gets its own tracking row whose mail
							// address is "from/pathid".
							while (st.hasMoreTokens()) {
								String strCur = st.nextToken();
								if (!strCur.trim().equals(""))
									gesManSes.addmailtrk(tenantID, "Y", usr_id,
											from + "/" + pathid, strCur, subject,
											mailbody, senddate_S, AttName, "",
											remark, cc, "0", priority,
											trkfolder, 0, to);
							}

							// For a read-receipt reply, the original mail identified by bodytold
							// gets return flag "9".
							if ("9".equals(tmpreturnFlg))
								docInfSes.updmailReturnFlg(tenantID, bodytold,
										tmpreturnFlg);

							// 删除临时保存表
							docInfSes.delOneRealSaveMail(tenantID, Integer
									.parseInt(realtimeID));
							message = "发送成功";
							mailInfSesLocal.addMailLog(tenantID, usr_id, from,
									"S", "邮件发送成功");
							// The message id produced by this send is recorded against the sender
							// address through setRepMsgID.
							mailInfSesLocal.setRepMsgID(tenantID, from,
									themail.getMsgID());// 设置邮件id
						} else {
							// 邮件发送失败时记录日志
							mailInfSesLocal.addMailLog(tenantID, usr_id, from,
									"S", "邮件发送失败：" + strReturnMsg);
							// On failure the source row is removed in the same way as on success,
							// and the mail is stored in the outbox (发件箱) with secret flag "0"
							// rather than in the sent folder.
							if ("".equals(message)) {
								message = "邮件发送失败,邮件已存入发件箱,系统将在一定的时间内自动发送.如果发送失败,以消息方式提醒你!";
								System.out
										.println("mail_send-->mailsend 邮件发送失败*****：strReturnMsg="
												+ strReturnMsg
												+ "message = "
												+ message);

								// 发送失败时也删除发件箱
								String strMethod1 = "";
								if (c_folder.equals("发件箱") || c_folder.equals("草稿")) {
									strMethod1 = hm.get("strMethod") == null ? ""
											: hm.get("strMethod").toString()
													.trim();
									if (strMethod1 == null) {
										strMethod1 = "";
									}

									if (strMethod1.trim().equals("重发")) {
										docInfSes.quitedelOneEx(tenantID,
												Integer.parseInt(idd), taskNum);
									} else {
										docInfSes.delOneEx(tenantID, Integer
												.parseInt(idd), "1");
									}
								}

								String bodyid = RandomGUID.GUID();

								// 发送失败时也保存邮件记录
								if (!taskNum.equals("")) {
									// 针对群发的邮件正文单独存表

									docInfSes.insertMailBody(tenantID, bodyid,
											mailbody, idd_temp);
								}

								JSONObject jo = new JSONObject();
								try {
									jo.put("strMethod", strMethod1);
									jo.put("c_id", idd_temp);
									jo.put("id_type", "new");
									jo.put("c_user", usr_id);
									jo.put("c_mailadd", from);
									jo.put("c_folder", "发件箱");
									jo.put("c_from", to);
									jo.put("c_copycc", cc);
									jo.put("c_subject", subject);
									jo.put("c_body", mailbody);
									jo.put("c_filenam", AttName);
									jo
											.put("c_size", mailbody.length()
													+ Integer
															.parseInt(attachSize)
													* 1024);
									jo.put("c_secretflg", "0");
									jo.put("c_senddate", senddate_S);
									jo.put("c_needrtflag", needrt);
									jo.put("c_ex5", remark);
									jo.put("c_secretto", bcc);
									jo.put("c_priority", priority);
									jo.put("c_trkfolder", trkfolder);
									jo.put("c_bodyid", bodyid);
									jo.put("c_bodytold", bodytold);
									jo.put("c_tasknum", taskNum);
								} catch (Exception e) {
									System.out
											.println("error in mail_send.java-->mailsend");
									e.printStackTrace();
								}
								pathid = docInfSes.addOneMailEx(tenantID, jo
										.toString());
								// 删除临时保存表
								docInfSes.delOneRealSaveMail(tenantID, Integer
										.parseInt(realtimeID));
							}
						}
					}
				} else {
					// 从发件箱或草稿中删除原邮件
					if (c_folder.equals("发件箱") || c_folder.equals("草稿"))
						docInfSes.delOneEx(tenantID, Integer.parseInt(idd), "1");

					// Scheduled mode: the source is deleted with delOneEx regardless of method,
					// and dssendtime must match Timestamp.valueOf's "yyyy-[m]m-[d]d
					// hh:mm:ss[.f...]" form, otherwise the IllegalArgumentException reaches the
					// outer catch and becomes an EJBException.
					Timestamp plansenddate = null;
					if (!dssendtime.equals(""))
						plansenddate = Timestamp.valueOf(dssendtime);

					// For scheduled group mail the separate body is stored with Integer.MAX_VALUE
					// as the mail id instead of idd_temp.
					String bodyid = RandomGUID.GUID();

					if (!taskNum.equals("")) {
						// 针对群发的邮件正文单独存表

						docInfSes.insertMailBody(tenantID, bodyid, mailbody,
								Integer.MAX_VALUE);// 生成一个最大的整数
					}

					// The scheduled record holds no strMethod, c_id or id_type, unlike the
					// immediate-send records, and adds c_plansenddate.
					JSONObject jo = new JSONObject();
					try {
						jo.put("c_user", usr_id);
						jo.put("c_mailadd", from);
						jo.put("c_folder", "发件箱");
						jo.put("c_from", to);
						jo.put("c_copycc", cc);
						jo.put("c_subject", subject);
						jo.put("c_body", mailbody);
						jo.put("c_filenam", AttName);
						jo.put("c_size", mailbody.length()
								+ Integer.parseInt(attachSize) * 1024);
						jo.put("c_secretflg", "2");
						jo.put("c_senddate", senddate_S);
						jo.put("c_needrtflag", needrt);
						jo.put("c_ex5", remark);
						jo.put("c_secretto", bcc);
						jo.put("c_plansenddate", plansenddate);
						jo.put("c_priority", priority);
						jo.put("c_trkfolder", trkfolder);
						jo.put("c_bodyid", bodyid);
						jo.put("c_bodytold", bodytold);
						jo.put("c_tasknum", taskNum);

					} catch (Exception e) {
						System.out
								.println("error in mail_send.java-->mailsend");
						e.printStackTrace();
					}
					pathid = docInfSes.addOneMailEx(tenantID, jo.toString());
					message = "已成功将您的邮件放入发送列表!!!";
					// 删除临时保存表
					docInfSes.delOneRealSaveMail(tenantID, Integer
							.parseInt(realtimeID));
				}

				// 如果是转发的邮件，将转发标志位修改为9
				String tmptransferFlg = hm.get("transferFlg") == null ? ""
						: hm.get("transferFlg").toString().trim();
				String tmpid = hm.get("c_id") == null ? "" : hm.get("c_id")
						.toString().trim();
				// A forward (transferFlg "9") marks the original mail, taken from c_id, with
				// transfer flag "9" in every mode that reaches here.
				if ("9".equals(tmptransferFlg)) {
					docInfSes.updmailTransferFlg(tenantID, tmpid,
							tmptransferFlg);
				}

				// 获取时间串,用于区分用户邮件的存放目录
				String strmaildate = "";
				// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f…", so characters 0–4, 5–7 and
				// 8–10 join into an eight-digit yyyyMMdd folder name; a shorter string leaves it
				// empty.
				String senddate_ls = String.valueOf(senddate_S);
				if (senddate_ls.length() > 16) {
					strmaildate = senddate_ls.substring(0, 4)
							+ senddate_ls.substring(5, 7)
							+ senddate_ls.substring(8, 10);
				}
				// 更改发件记录的mailid（已发邮件）
				gesManSes.updTrkidInCCInfo(tenantID, usr_id, idd, "M", pathid);

				// 移动附件到正确目录
				if (!AttName.equals("")) {
					// Attachments are moved out of the user's temporary folder into a per-mail
					// folder, also after a failed send or when scheduling.
					String entsoftpath = EntAsp.getEntsoftPath(tenantID);
					if (entsoftpath == null) {
						entsoftpath = "";
					} else {
						entsoftpath = entsoftpath.trim();
					}
					String filepath = "";
					String filepathdoc = "";
					// An empty tenant or "DBA" uses the shared /enterdoc.war folder; any other
					// tenant uses its own tenant.war/enterdoc.
					if (tenantID.equals("") || tenantID.equals("DBA")) {
						filepath = "/enterdoc";
						filepathdoc = "/enterdoc.war";
					} else {
						filepath = "/" + tenantID + "/enterdoc";
						filepathdoc = "/" + tenantID + ".war/enterdoc";
					}
					File file = null;
					// Files land in EnterMail/yyyyMMdd/sender/pathid/, so each stored record id
					// has its own attachment folder.
					String filpath = entsoftpath + "Entsoft" + filepathdoc
							+ "/EnterMail/" + strmaildate + "/" + from + "/"
							+ pathid + "/";
					File theFile = new File(filpath);
					if (!theFile.exists()) {
						theFile.mkdirs();
					}
					StringTokenizer st = new StringTokenizer(AttName, ";");
					while (st.hasMoreTokens()) {
						String straffix = st.nextToken();
						file = new File(strPath + straffix);
						if (file.exists()) {
							File dest = new File(filpath + straffix);
							// A file is copied only when the destination is absent; because the
							// stream opens in append mode, skipping existing files keeps a
							// repeated send from appending the same bytes twice.
							if (!dest.exists()) {
								// 不存在时才拷贝文件，避免重复发件产生重复文件
								// 采用二进制操作方式，可兼容所有文件格式

								try (FileInputStream fis = new FileInputStream(
											file);
										FileOutputStream fos = new FileOutputStream(
											dest, true)) {
									byte[] buf = new byte[512];
									int size = fis.read(buf);
									while (size != -1) {
										fos.write(buf, 0, size);
										size = fis.read(buf);
									}
									fis.close();
									fos.close();

									if (dest.exists())
										System.out
												.println("mail_send-->mailsend 文件从"
														+ file
														+ "拷贝到"
														+ dest
														+ "成功");
									else
										System.out
												.println("mail_send-->mailsend 文件从"
														+ file
														+ "拷贝到"
														+ dest
														+ "失败*****");

									// 将原文件删除。避免占用空间
									System.out
											.println("mail_send-->mailsend 开始删除附件："
													+ file);
									// The temporary source is deleted only after a copy; when the
									// destination already existed, the source stays in entTmp.
									file.delete();
									System.out
											.println("mail_send-->mailsend 删除附件完成："
													+ file);
								} catch (Exception e) {
									System.out.println("保存附件出错2:"
											+ e.getMessage());
								}
							}
						} else
							System.out
									.println("mail_send-->mailsend  *****原附件丢失："
											+ file);
					}
				}
			}
		} catch (Exception ex) {
			// Every exception from the body, including parse and database errors, is printed and
			// rethrown as an EJBException carrying only the message text.
			System.out
					.println("Error!!!!!! MailSend-->doMailSend() catch Exception： "
							+ ex.getMessage());
			throw new EJBException(
					"Error!!!!!! MailSend-->doMailSend() catch Exception："
							+ ex.getMessage());
		}
	}

	/**
	 * MailSend的入口方法
	 * 
	 * @param paramMap
	 */
	public String mailSendSet(Map paramMap) {
		// 返回信息
		String pathid = "";
		String message = "";

		// Values are cast straight from paramMap, and many are dereferenced without null checks
		// (temp_id, attachSize, needTrace, cc, bcc, dssendtime, c_folder, needrt, priority,
		// mailsendusr, mailsmtpsslflg, strMethod), so callers must supply them, empty strings
		// allowed. realtimeID and idd must parse as integers where used.
		String tenantID = (String) paramMap.get("tenantID");
		String usr_id = (String) paramMap.get("usr_id");
		String usrnam = (String) paramMap.get("usrnam");
		String taskNum = (String) paramMap.get("taskNum");
		String idd_temp = (String) paramMap.get("idd_temp");
		String idd = (String) paramMap.get("idd");
		String to = (String) paramMap.get("to");
		to = Utils.getRealMailAddress(to);
		String cc = (String) paramMap.get("cc");
		String subject = (String) paramMap.get("subject");
		String bodyHtml = (String) paramMap.get("bodyHtml");
		String bodyText = (String) paramMap.get("bodyText");
		String Qzlkmod = (String) paramMap.get("Qzlkmod");
		String needTrace = (String) paramMap.get("needTrace");
		String AttName = (String) paramMap.get("AttName");
		AttName = Utils.nullToSpace(AttName);
		String addd = (String) paramMap.get("addd");
		String bcc = (String) paramMap.get("bcc");
		String priority = (String) paramMap.get("priority");
		String strMailSendMode = (String) paramMap.get("strMailSendMode");
		String charset = (String) paramMap.get("charset");
		String tmpsmtp = (String) paramMap.get("tmpsmtp");
		String mailsmtpsslflg = (String) paramMap.get("mailsmtpsslflg");
		String mailpassword = (String) paramMap.get("mailpassword");
		String popUser = (String) paramMap.get("popUser");
		String mailsmtpport = (String) paramMap.get("mailsmtpport");
		String mailsendusr = (String) paramMap.get("mailsendusr");
		String dssendtime = (String) paramMap.get("dssendtime");
		String needrt = (String) paramMap.get("needrt");
		String strPath = (String) paramMap.get("strPath");
		String c_folder = (String) paramMap.get("c_folder");
		String attachSize = (String) paramMap.get("attachSize");
		// Only the integer part of attachSize is kept, because later Integer.parseInt would reject
		// a decimal: "12.7" becomes "12".
		if (attachSize.indexOf(".") > -1)
			attachSize = attachSize.substring(0, attachSize.indexOf("."));
		String remark = (String) paramMap.get("remark");
		String trkfolder = (String) paramMap.get("trkfolder");
		String bodytold = (String) paramMap.get("bodytold");
		String realtimeID = (String) paramMap.get("realtimeID");
		String tmpreturnFlg = (String) paramMap.get("tmpreturnFlg");
		String tmptransferFlg = (String) paramMap.get("transferFlg");
		String temp_id = (String) paramMap.get("temp_id"); // 邮件发送状态id
		String bodyID = (String) paramMap.get("bodyID");
		// 邮件发送时间
		Timestamp senddate_S = (Timestamp) paramMap.get("senddate_S");
		String strMethod1 = (String) paramMap.get("strMethod");
		String scheduletype = (String) paramMap.get("scheduletype");
		String DTSTART = (String) paramMap.get("DTSTART");
		String DTEND = (String) paramMap.get("DTEND");
		String LOCATION = (String) paramMap.get("LOCATION");

		// The state entry is created before the try block, so a null temp_id throws before any
		// send; an empty temp_id skips creation.
		if (!(temp_id.equals(""))) {
			mailSendState.createMailSendState(temp_id);
		}

		// 文件路径设置
		String filepathFile = "";
		String filepathdoc = "";
		// filepathFile holds the .eml store and filepathdoc the document and image folders; an
		// empty tenant or "DBA" maps to shared war folders, any other tenant to its own
		// tenant.war.
		if (tenantID.equals("") || tenantID.equals("DBA")) {
			filepathFile = "/EnterFile" + ".war";
			filepathdoc = "/enterdoc" + ".war";
		} else {
			filepathFile = "/" + tenantID + ".war/EnterFile";
			filepathdoc = "/" + tenantID + ".war/enterdoc";
		}
		try {
			// 邮件内容处理
			bodyHtml = Utils.processMailBody(bodyHtml);
			bodyHtml = bodyHtml + Qzlkmod;
			String mailbody = bodyHtml;

			if (bodyText == null)
				bodyText = "";
			else
				bodyText = bodyText.trim();
			// 邮件内容处理 end

			// 邮件追踪
			String mailTraceURL = "";
			if (needTrace.equals("on")) {
				String emailTrackingSet = optSesEJB.getOptVal(tenantID,
						"EMAILTRACKINGADDRSET");
				emailTrackingSet = Utils.regStr(emailTrackingSet, "");
				emailTrackingSet = emailTrackingSet + "/entsoft/EtAction.entcrm";
				mailTraceURL = "<img alt=\"\" src=\""
						+ emailTrackingSet + "?method=te&mailID="
						+ URLEncoder.encode(idd_temp, "utf-8") + "&asp_cod="
						+ URLEncoder.encode(tenantID, "utf-8")
						+ "&c_taskNum="
						+ URLEncoder.encode(taskNum, "utf-8")
						+ "\" height=0 width=0>";

				if (!mailbody.contains("-$-=entsoftmailTraceLabel=-$-")) {
					// 将邮件追踪的标签添加至邮件内容末尾。用于截取邮件实际内容使用
					mailbody += "-$-=entsoftmailTraceLabel=-$-";
				}
			} else {
				// 如果内容包含该标签，则移除之进行不追踪邮件设置
				mailbody = mailbody.replace("-$-=entsoftmailTraceLabel=-$-", "");
			}
			// Every "entsoftmailgoodLabel" placeholder in the body is replaced by this mail's id
			// before the markers are added.
			mailbody = mailbody.replaceAll("entsoftmailgoodLabel", idd_temp);
			// 分隔邮件正文为htmltext，text，方便邮件主体转换内网消息
			mailbody += "-$-=entsoftmailbodypartitionflag=-$-";
			mailbody += bodyText;

			// 智能替换邮件内容中的:current-to:标识为联系人姓名
			if (mailbody.indexOf(":current-to:") != -1) {
				// 取第一个收件人地址
				String cto = to;
				if (to.contains(";")) {
					cto = to.substring(0, to.indexOf(";"));
				}
				String currentto = "";

				String connam = gesManSes.GetGesConnamByEml(tenantID, cto);
				if (!connam.equals("")) {
					currentto = connam;
				} else {
					if (to.indexOf("@") != -1) {
						currentto = to.substring(0, to.indexOf("@"));
					}
				}
				mailbody = mailbody.replaceAll(":current-to:", currentto);
			}

			// 以下开始发送
			String strTos = to;
			String from = addd;
			// 合并密抄送
			if (cc.indexOf(";") != -1) {
				// 判断抄送人电子邮件地址是否存在要发送人名单中，如果不存在则增加到要发送人名单中
				StringTokenizer st = new StringTokenizer(cc, ";");
				while (st.hasMoreTokens()) {
					String strCur = st.nextToken();
					if (strTos.indexOf(strCur) == -1)
						strTos += ";" + strCur;
				}
			} else {
				// 判断抄送人电子邮件地址是否存在要发送人名单中，如果不存在则增加到要发送人名单中
				if (strTos.indexOf(cc) == -1)
					strTos = strTos + ";" + cc;
			}

			if (bcc.indexOf(";") != -1) {
				// 判断密送人电子邮件地址是否存在要发送人名单中，如果不存在则增加到要发送人名单中
				StringTokenizer st = new StringTokenizer(bcc, ";");
				while (st.hasMoreTokens()) {
					String strCur = st.nextToken();
					if (strTos.indexOf(strCur) == -1)
						strTos += ";" + strCur;
				}
			} else {
				// 判断密送人电子邮件地址是否存在要发送人名单中，如果不存在则增加到要发送人名单中
				if (strTos.indexOf(bcc) == -1)
					strTos = strTos + ";" + bcc;
			}

			// 发送方式(定时 or 直接 )
			if (!dssendtime.equals(""))
				strMailSendMode = "D";

			if (strMailSendMode.trim().equals("S")) // 直接发送
			{
				// 下面进行判断mailsmtpsslflg
				Mail themail = null;
				mailInfSesLocal.addMailLog(tenantID, usr_id, from, "S",
						"正在设置smtp服务器：" + tmpsmtp + "......");
				// Unlike doMailsend, the caller's SSL flag is passed through to setMailParm
				// instead of a fixed "N".
				if (mailsmtpsslflg.equals("Y")) {
					themail = new Mail(tmpsmtp, popUser, mailpassword,
							mailsmtpport);
				} else {
					themail = new Mail(tmpsmtp);
					themail.setMailParm(tmpsmtp, popUser, mailpassword,
							mailsmtpport, mailsmtpsslflg);
				}
				themail.setMailCharacter(charset); // 设置邮件字符集
				themail.setNeedAuth(true); // 设置默认需要验证(otherwise,javamail will send null to server side)
				// These early returns give "" and skip the final setMailSendRemarkById call, so
				// the state entry keeps no message.
				if (!(themail.setSubject(subject)))
					return "";

				if (!(themail.setBody(mailbody)))
					return "";

				if (!(themail.setMailTraceURL(mailTraceURL)))
					return "";

				// When scheduletype is "Y", an iCalendar request built from DTSTART, DTEND and
				// LOCATION is attached; a false result from setMpMainBycalendar stops the send.
				if (StringUtils.isNotBlank(scheduletype)
						&& "Y".equals(scheduletype)) {
					StringBuffer calendar = getCalendarBySend(DTSTART, DTEND,
							LOCATION, subject);
					if (!themail.setMpMainBycalendar(calendar))
						return "";
				}

				if (mailsendusr.trim().equals("")) {
					// 如果没有单独设置SMTP用户
					if (!(themail.setFrom(from)))
						return "";
				} else {
					// 如果有单独设置SMTP用户
					if (!(themail.setFrom(mailsendusr, from)))
						return "";
				}
				// 5.request read receipt(requestReadReceipt)
				if (needrt.equals("1"))
					themail.setReplySign();
				// 6.set the message priority (setPriority)
				if (priority.equals(""))
					priority = "3";
				themail.setPriority(priority);

				// 设置References邮件头，关联原邮件
				HashMap<String, Object> map = new HashMap<String, Object>();
				// tenantID is replaced by Utils.getTenantID here, so all later calls in this
				// method use the returned value, while filepathFile and filepathdoc were built
				// from the value passed in.
				tenantID = Utils.getTenantID(tenantID);
				map.put("tenantID", tenantID);
				map.put("c_id", bodytold);
				MailInfSesBean mailInf = new MailInfSesBean();
				// The References header threads this mail to the original: element 3 of the result
				// holds earlier references and element 1 the original message id. Example: "<a@x>"
				// and "<b@x>" give "<a@x>,<b@x>"; with no earlier references only the message id
				// is used.
				Vector v = mailInf.getMailExpendFlag(map);
				if (v.size() > 0) {
					String strbodytold = "";
					if (v.get(3) != null) {
						strbodytold = (String) v.get(3);
					}
					String msgId = "";
					if (v.get(1) != null) {
						msgId = (String) v.get(1);
					}
					// Carriage returns, line feeds and tabs are stripped so the stored reference
					// list fits on one header line.
					strbodytold = strbodytold.replaceAll("\r", "").replaceAll(
							"\n", "").replaceAll("\t", "");
					if (!("".equals(strbodytold))) {
						themail.setHeader("References", strbodytold + ","
								+ msgId);
					} else {
						themail.setHeader("References", msgId);
					}
				}

				if (!AttName.equals("")) {
					if (AttName.indexOf(";") != -1) {
						// 邮件有多个附件
						StringTokenizer st = new StringTokenizer(AttName, ";");
						while (st.hasMoreTokens()) {
							// 判断附件是否存在，不存在提示丢失
							String tmp = strPath + st.nextToken();
							File fileTmp = new File(tmp);
							if (fileTmp.exists())
								System.out
										.println("mail_send-->mailsend 邮件发送时多附件存在："
												+ fileTmp);
							else
								System.out
										.println("mail_send-->mailsend 邮件发送时多附件丢失*****："
												+ fileTmp);

							if (!(themail.addFileAffix(tmp)))
								return "";
						}
					} else {
						// 邮件只有一个附件
						// 判断附件是否存在，不存在提示丢失
						File tmp = new File(strPath + AttName);
						if (tmp.exists())
							System.out
									.println("mail_send-->mailsend 邮件发送时单附件存在："
											+ tmp);
						else
							System.out
									.println("mail_send-->mailsend 邮件发送时单附件丢失*****："
											+ tmp);

						if (!(themail.addFileAffix(strPath + AttName)))
							return "";
					}
				}

				// 获取时间串,用于区分用户邮件的存放目录
				String senddate_ls = String.valueOf(senddate_S);
				String strmaildate = "";
				if (senddate_ls.length() > 16) {
					strmaildate = senddate_ls.substring(0, 4)
							+ senddate_ls.substring(5, 7)
							+ senddate_ls.substring(8, 10);
				}
				// 内联图片路径
				String strImgPath = EntAsp.getEntsoftPath(tenantID) + "Entsoft"
						+ filepathdoc + "/EnterMail/" + strmaildate + "/"
						+ bodyID + "/img/";
				// 群发 内联图片处理
				if (!("".equals(taskNum))) {
					strImgPath = EntAsp.getEntsoftPath(tenantID) + "Entsoft"
							+ filepathdoc + "/EnterMail/GroupMail/" + taskNum
							+ "/img/";
				}
				// Inline images are read from EnterMail/yyyyMMdd/bodyID/img/, or from
				// GroupMail/taskNum/img/ for group sends, so all mails of one task share one image
				// folder.
				themail.setinLineResourcePath("", "", strImgPath);
				themail.setNamePass(popUser, mailpassword); // 身份验证
				// The first rejected recipient list sets the message and skips sending; that
				// message is then returned and written to the state entry.
				if (!(themail.setTo(to)))
					message = "收件人输入错误！";
				else if (!(themail.setCopyTo(cc)))
					message = "抄送人输入错误！";
				else if (!(themail.setBCC(getAutoBCC(tenantID, bcc, subject))))
					message = "密抄人输入错误！";
				else {
					mailInfSesLocal.addMailLog(tenantID, usr_id, from, "S",
							"开始发送邮件......");
					mailInfSesLocal.addMailLog(tenantID, usr_id, from, "S",
							"正在发送主题为：[ " + subject + " ]的邮件！");
					String strReturnMsg = themail.sendoutEx();
					if ("".equals(strReturnMsg)) {
						message = "发送成功";
						String strMethod = "";
						// 发送成功时就删除发件箱中的邮件
						if (c_folder.equals("发件箱") || c_folder.equals("草稿")
								|| c_folder.equals("")) {
							// Here an empty folder also counts as outbox or draft, so mail
							// composed without a folder still deletes the row idd points to.
							strMethod = (String) paramMap.get("strMethod");
							if (strMethod == null) {
								strMethod = "";
							}

							if (strMethod.trim().equals("重发")) {
								docInfSes.quitedelOneEx(tenantID, Integer
										.parseInt(idd), taskNum);
							} else {
								docInfSes.delOneEx(tenantID, Integer
										.parseInt(idd), "1");
							}
						}

						// 草稿发送时更新跟进记录状态
						if (c_folder.equals("草稿") && idd != "") {
							HashMap map_tmp = docInfSes.getSpecificField(
									tenantID, Integer.parseInt(idd));
							String trkid = map_tmp.get("trkid") == null ? "" : map_tmp
									.get("trkid").toString().trim();
							if (!(trkid.equals("")))
								gesManSes.setTrkSta(tenantID, Integer
										.parseInt(trkid), "Y", usrnam);
						}
						System.out.println("保存邮件信息...");

						// 已发送的邮件重发时，不按群发处理
						if (strMethod1.trim().equals("重发")
								&& c_folder.trim().equals("已发送的邮件")) {
							// A resend from the sent folder (已发送的邮件) is stored as a single mail:
							// clearing taskNum skips the separate body and empties c_tasknum. The
							// deletion above has already received the original taskNum.
							taskNum = "";
						}
						if (!taskNum.equals("")) {
							// 针对群发的邮件正文单独存表
							docInfSes.insertMailBody(tenantID, bodyID, mailbody,
									idd_temp);
						}

						JSONObject jo = new JSONObject();
						try {
							jo.put("strMethod", strMethod);
							jo.put("c_id", idd_temp);
							jo.put("id_type", "new");
							jo.put("c_user", usr_id);
							jo.put("c_mailadd", from);
							jo.put("c_folder", "已发送的邮件");
							jo.put("c_from", to);
							jo.put("c_copycc", cc);
							jo.put("c_subject", subject);
							jo.put("c_body", mailbody);
							jo.put("c_filenam", AttName);
							jo.put("c_size", mailbody.length()
									+ Integer.parseInt(attachSize) * 1024);
							jo.put("c_secretflg", "2");
							jo.put("c_senddate", senddate_S);
							jo.put("c_needrtflag", needrt);
							jo.put("c_ex5", remark);
							jo.put("c_secretto", bcc);
							jo.put("c_priority", priority);
							jo.put("c_trkfolder", trkfolder);
							jo.put("c_bodyid", bodyID);
							jo.put("c_bodytold", bodytold);
							jo.put("c_tasknum", taskNum);
							// The message id from this send is kept in the record so later replies
							// can build their References header from it.
							jo.put("c_messageid", themail.getMsgID());

							if (StringUtils.isNotBlank(scheduletype)
									&& "Y".equals(scheduletype)) {
								jo.put("DTSTART", DTSTART);
								jo.put("DTEND", DTEND);
								jo.put("LOCATION", LOCATION);
								jo.put("scheduletype", scheduletype);
							}

							// With mail storage "E" the sent MIME message is written as bodyID.eml
							// under EnterFile/EnterMail/yyyyMMdd/; otherwise the record is flagged
							// "Store" = "D". An exception while writing is caught below, so
							// addOneMailEx still runs.
							if ("E".equals(EntSys.getMailStorage())) {
								pmm = new ReceiveMimeMessage(themail
										.getMimeMsg());
								pmm.subjectProcess(subject);
								String emlName = bodyID + ".eml";

								DateFormat dateFormat = new SimpleDateFormat(
										"yyyyMMdd");
								DateFormat parseFormat = new SimpleDateFormat(
										"yyyy-MM-dd");
								// DateFormat.parse reads only the leading yyyy-MM-dd of the
								// timestamp text and ignores the time, so the folder is named
								// yyyyMMdd.
								String sendDate = dateFormat.format(parseFormat
										.parse(senddate_S.toString()));

								String path = EntAsp.getEntsoftPath(tenantID)
										+ "Entsoft" + filepathFile
										+ "/EnterMail/" + sendDate + "/";
								pmm.setAttachPath(path);
								pmm.saveEmlAsFile(emlName);
							} else {
								jo.put("Store", "D");
							}
						} catch (Exception e) {
							System.out
									.println("error in mail_send.java-->mailsend");
							e.printStackTrace();
						}
						// 邮件已发送成功，保存邮件记录
						pathid = docInfSes.addOneMailEx(tenantID, jo.toString());
						// 发送成功后向ts_mailfilemsg添加文件信息
						if (StringUtils.isNotBlank(AttName)) {
							// When there are attachments, one metadata row per file is written
							// with direction "out", reusing the record's JSON.
							jo.put("direct", "out");
							addOneMailFileMsg(tenantID, jo);
						}

						// 添加发送记录
						StringTokenizer st = new StringTokenizer(strTos, ";");
						while (st.hasMoreTokens()) {
							String strCur = st.nextToken();
							if (!strCur.trim().equals("")) {
								// With storage "E" the tracking row is sent as one JSON string
								// that includes c_dtlid = bodyID; otherwise the positional
								// addmailtrk form is used with sale chance 0.
								if ("E".equals(EntSys.getMailStorage())) {
									JSONObject json = new JSONObject();
									json.put("c_trksta", "Y");
									json.put("c_user", usr_id);
									json.put("c_mailadd", from + "/" + pathid);
									json.put("c_maifrm", strCur);
									json.put("c_subjct", subject);
									json.put("c_dtl", mailbody);
									json.put("c_senddate", senddate_S);
									json.put("c_filename", AttName);
									json.put("c_purpos", "");
									json.put("c_ourvier", remark);
									json.put("c_ex5", cc);
									json.put("c_ex2", "0");
									json.put("c_priority", priority);
									json.put("c_trkfolder", trkfolder);
									json.put("c_salechanceid", 0);
									json.put("c_direction", to);
									json.put("c_dtlid", bodyID);

									gesManSes.addmailtrk(tenantID, json
											.toString());
								} else {
									gesManSes.addmailtrk(tenantID, "Y", usr_id,
											from + "/" + pathid, strCur,
											subject, mailbody, senddate_S,
											AttName, "", remark, cc, "0",
											priority, trkfolder, 0, to);
								}

							}

						}

						// 如果是已读回执的邮件
						if ("9".equals(tmpreturnFlg)) {
							docInfSes.updmailReturnFlg(tenantID, bodytold,
									tmpreturnFlg);
						}

						// 删除临时保存表
						docInfSes.delOneRealSaveMail(tenantID, Integer
								.parseInt(realtimeID));

						// On success the realtime save row is removed and the send's message id is
						// recorded against the sender address.
						message = "发送成功";
						mailInfSesLocal.addMailLog(tenantID, usr_id, from, "S",
								"邮件发送成功");
						mailInfSesLocal.setRepMsgID(tenantID, from, themail
								.getMsgID());
					} else {
						// 邮件发送失败时记录日志
						mailInfSesLocal.addMailLog(tenantID, usr_id, from, "S",
								"邮件发送失败：" + strReturnMsg);
						// On failure the mail is kept in the outbox with secret flag "0", and the
						// source row is removed just as after a successful send.
						if ("".equals(message)) {
							message = "邮件发送失败,邮件已存入发件箱,系统将在一定的时间内自动发送.如果发送失败,以消息方式提醒你!";
							System.out
									.println("mail_send-->mailsend 邮件发送失败*****：strReturnMsg="
											+ strReturnMsg + "message = " + message);

							String strMethod = "";
							// 发送失败时也删除发件箱
							if (c_folder.equals("发件箱") || c_folder.equals("草稿")
									|| c_folder.equals("")) {
								strMethod = (String) paramMap.get("strMethod");
								if (strMethod == null) {
									strMethod = "";
								}

								if (strMethod.trim().equals("重发")) {
									docInfSes.quitedelOneEx(tenantID, Integer
											.parseInt(idd), taskNum);
								} else {
									docInfSes.delOneEx(tenantID, Integer
											.parseInt(idd), "1");
								}
							}

							// 发送失败时也保存邮件记录
							if (!taskNum.equals("")) {
								// 针对群发的邮件正文单独存表
								docInfSes.insertMailBody(tenantID, bodyID,
										mailbody, idd_temp);
							}

							JSONObject jo = new JSONObject();
							try {
								jo.put("strMethod", strMethod);
								jo.put("c_id", idd_temp);
								jo.put("id_type", "new");
								jo.put("c_user", usr_id);
								jo.put("c_mailadd", from);
								jo.put("c_folder", "发件箱");
								jo.put("c_from", to);
								jo.put("c_copycc", cc);
								jo.put("c_subject", subject);
								jo.put("c_body", mailbody);
								jo.put("c_filenam", AttName);
								jo.put("c_size", mailbody.length()
										+ Integer.parseInt(attachSize) * 1024);
								jo.put("c_secretflg", "0");
								jo.put("c_senddate", senddate_S);
								jo.put("c_needrtflag", needrt);
								jo.put("c_ex5", remark);
								jo.put("c_secretto", bcc);
								jo.put("c_priority", priority);
								jo.put("c_trkfolder", trkfolder);
								jo.put("c_bodyid", bodyID);
								jo.put("c_bodytold", bodytold);
								jo.put("c_tasknum", taskNum);

								if (StringUtils.isNotBlank(scheduletype)
										&& "Y".equals(scheduletype)) {
									jo.put("DTSTART", DTSTART);
									jo.put("DTEND", DTEND);
									jo.put("LOCATION", LOCATION);
									jo.put("scheduletype", scheduletype);
								}
								if ("E".equals(EntSys.getMailStorage())) {
									pmm = new ReceiveMimeMessage(themail
											.getMimeMsg());
									pmm.subjectProcess(subject);
									String emlName = bodyID + ".eml";
									DateFormat dateFormat = new SimpleDateFormat(
											"yyyyMMdd");
									DateFormat parseFormat = new SimpleDateFormat(
											"yyyy-MM-dd");
									String sendDate = dateFormat
											.format(parseFormat
													.parse(senddate_S
															.toString()));

									String path = EntAsp.getEntsoftPath(tenantID)
											+ "Entsoft" + filepathFile
											+ "/EnterMail/" + sendDate + "/";
									pmm.setAttachPath(path);
									pmm.saveEmlAsFile(emlName);
								} else {
									jo.put("Store", "D");
								}
							} catch (Exception e) {
								System.out
										.println("error in mail_send.java-->mailsend");
								e.printStackTrace();
							}
							pathid = docInfSes.addOneMailEx(tenantID, jo
									.toString());
							// 删除临时保存表
							docInfSes.delOneRealSaveMail(tenantID, Integer
									.parseInt(realtimeID));

						}
					}
				}
			} else // 定时发送
			{
				// 从发件箱或草稿中删除原邮件
				if (c_folder.equals("发件箱") || c_folder.equals("草稿")
						|| c_folder.equals("")) {
					// Scheduled mode removes the outbox, draft or folderless source with delOneEx
					// and never calls quitedelOneEx.
					docInfSes.delOneEx(tenantID, Integer.parseInt(idd), "1");
				}

				Timestamp plansenddate = null;
				if (!dssendtime.equals(""))
					plansenddate = Timestamp.valueOf(dssendtime);

				// 已发送的邮件重发时，不按群发处理
				if (strMethod1.trim().equals("重发")
						&& c_folder.trim().equals("已发送的邮件")) {
					taskNum = "";
				}
				// The scheduled group body is stored with Integer.MAX_VALUE as the mail id.
				if (!taskNum.equals("")) {
					// 针对群发的邮件正文单独存表
					docInfSes.insertMailBody(tenantID, bodyID, mailbody,
							Integer.MAX_VALUE);// 生成一个最大的整数
				}

				JSONObject jo = new JSONObject();
				try {
					jo.put("c_user", usr_id);
					jo.put("c_mailadd", from);
					jo.put("c_folder", "发件箱");
					jo.put("c_from", to);
					jo.put("c_copycc", cc);
					jo.put("c_subject", subject);
					jo.put("c_body", mailbody);
					jo.put("c_filenam", AttName);
					jo.put("c_size", mailbody.length()
							+ Integer.parseInt(attachSize) * 1024);
					jo.put("c_secretflg", "2");
					jo.put("c_senddate", senddate_S);
					jo.put("c_needrtflag", needrt);
					jo.put("c_ex5", remark);
					jo.put("c_secretto", bcc);
					jo.put("c_plansenddate", plansenddate);
					jo.put("c_priority", priority);
					jo.put("c_trkfolder", trkfolder);
					jo.put("c_bodyid", bodyID);
					jo.put("c_bodytold", bodytold);
					jo.put("c_tasknum", taskNum);
					

					if (StringUtils.isNotBlank(scheduletype)
							&& "Y".equals(scheduletype)) {
						jo.put("DTSTART", DTSTART);
						jo.put("DTEND", DTEND);
						jo.put("LOCATION", LOCATION);
						jo.put("scheduletype", scheduletype);
					}
					// With storage "E", a Mail built without a server only composes the message so
					// the scheduled mail can be saved as bodyID.eml; the folder is created first
					// when missing.
					if ("E".equals(EntSys.getMailStorage())) {
						Mail themail = new Mail("");
						themail.setSubject(subject);
						themail.setBody(mailbody);
						themail.setFrom(from);
						themail.setTo(to);
						if (StringUtils.isNotBlank(scheduletype)
								&& "Y".equals(scheduletype)) {
	                           // A false result here returns "" from inside the try, skipping both
	                           // the record insert and the final remark update.
	                           StringBuffer calendar=getCalendarBySend(DTSTART, DTEND, LOCATION, subject);
	                           if (!themail.setMpMainBycalendar(calendar))
	                        	   return "";
	                    }
						DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
						DateFormat parseFormat = new SimpleDateFormat(
								"yyyy-MM-dd");
						String sendDate = dateFormat.format(parseFormat
								.parse(senddate_S.toString()));

						String path = EntAsp.getEntsoftPath(tenantID)
								+ "Entsoft" + filepathFile + "/EnterMail/"
								+ sendDate + "/";
						File filePath = new File(path);
						if (!filePath.exists())
							filePath.mkdirs();
						themail.saveEmlAsFile(path, bodyID + ".eml");
					} else {
						jo.put("Store", "D");
					}
				} catch (Exception e) {
					System.out.println("error in mail_send.java-->mailsend");
					e.printStackTrace();
				}catch(Throwable e){
					e.printStackTrace();
				}
				pathid = docInfSes.addOneMailEx(tenantID, jo.toString());
				message = "已成功将您的邮件放入发送列表!!!";
				// 删除临时保存表
				docInfSes.delOneRealSaveMail(tenantID, Integer
						.parseInt(realtimeID));
			}

			// 如果是转发的邮件，将转发标志位修改为9
			if ("9".equals(tmptransferFlg)) {
				// A forward (transferFlg "9") marks the original mail idd with transfer flag "9".
				docInfSes.updmailTransferFlg(tenantID, idd, tmptransferFlg);
			}

			// 获取时间串,用于区分用户邮件的存放目录
			String strmaildate = "";
			String senddate_ls = String.valueOf(senddate_S);
			if (senddate_ls.length() > 16) {
				strmaildate = senddate_ls.substring(0, 4)
						+ senddate_ls.substring(5, 7)
						+ senddate_ls.substring(8, 10);
			}
			// 更改发件记录的mailid（已发邮件）
			gesManSes.updTrkidInCCInfo(tenantID, usr_id, idd, "M", pathid);

			// 判断文件夹是否为空，如果为空则删除文件夹
			String filpath = EntAsp.getEntsoftPath(tenantID) + "Entsoft" + filepathdoc
					+ "/EnterMail/" + strmaildate + "/" + bodyID + "/";
			File file = new File(filpath);

			// The per-mail folder under enterdoc is removed when it holds no files, so sends
			// without inline content leave no empty directories.
			if (file.exists() && file.list().length <= 0) {
				file.delete();
				System.err
						.println("MailSend.mailSendSet()-------------------->空目录"
								+ filpath + "已被删除");
			}

			// The message-remind flag from valuemsg is stored against the new record id pathid.
			HashMap readMsg = new HashMap();
			readMsg.put("tenantID", tenantID);
			readMsg.put("c_id", pathid);
			readMsg.put("c_msgremindflg", paramMap.get("valuemsg"));
			mailInfSesLocal.updateMailExpendFlag(readMsg);
		} catch (Exception e) {
			// On an exception the message built so far is written to the state entry and also
			// returned.
			mailSendState.setMailSendRemarkById(temp_id, message);
			e.printStackTrace();
		} catch(Throwable e){
			e.printStackTrace();
		}

		// The state entry under temp_id receives the final user message, which is also the return
		// value.
		mailSendState.setMailSendRemarkById(temp_id, message);

		return message;
	}
	
	/*
	  * 邮件Calendar生成（时间减8小时转为UTC）
	  */
	 public StringBuffer getCalendar(String DTSTART,String DTEND,String LOCATION,String subject){
	  // The result is a complete VCALENDAR text; DTSTART and DTEND go through getUtc, which
	  // subtracts eight hours, while the block still declares a +0800 zone.
	  StringBuffer calendar =new StringBuffer();
	  String startTime=getUtc(DTSTART);
	  String endTime=getUtc(DTEND);
	  // A new random UID is generated on each call, and LOCATION and subject are inserted as
	  // given, so a line break inside them would split a property line.
	  calendar.append("BEGIN:VCALENDAR\n"
	    +"VERSION:2.0\n"
	    +"PRODID:-//Tencent Inc//MailApp Client//CN\n"
	    +"METHOD:REQUEST\n"
	    +"BEGIN:VTIMEZONE\n"
	    +"TZID:Asia/Shanghai\n"
	    +"BEGIN:STANDARD\n"
	    +"TZOFFSETFROM:+0800\n"
	    +"TZOFFSETTO:+0800\n"
	    +"END:STANDARD\n"
	    +"END:VTIMEZONE\n"
	    +"BEGIN:VEVENT\n"
	    +"UID:"+UUID.randomUUID().toString()+"\n"
	    +"DTSTAMP:20211104T160013\n"
	    +"DTSTART:"+startTime+"\n"
	    +"DTEND:"+endTime+"\n"
	    +"CREATED:20211104T160013\n"
	    +"LOCATION:"+LOCATION+"\n"
	    +"DESCRIPTION:\n"
	    +"CLASS:PUBLIC\n"
	    +"STATUS:CONFIRMED\n"
	    +"SUMMARY:"+subject+"\n"
	    +"END:VEVENT\n"
	    +"END:VCALENDAR");
	  return calendar;
	 }
	 
	/*
	  * 邮件Calendar发送生成
	  */
	 public StringBuffer getCalendarBySend(String DTSTART,String DTEND,String LOCATION,String subject){
	  // The send paths in this class use this variant, which only reformats "yyyy-MM-dd HH:mm" to
	  // yyyyMMddTHHmmss without shifting the time.
	  StringBuffer calendar =new StringBuffer();
	  String startTime=getUtcBysend(DTSTART);
	  String endTime=getUtcBysend(DTEND);
	  calendar.append("BEGIN:VCALENDAR\n"
	    +"VERSION:2.0\n"
	    +"PRODID:-//Tencent Inc//MailApp Client//CN\n"
	    +"METHOD:REQUEST\n"
	    +"BEGIN:VTIMEZONE\n"
	    +"TZID:Asia/Shanghai\n"
	    +"BEGIN:STANDARD\n"
	    +"TZOFFSETFROM:+0800\n"
	    +"TZOFFSETTO:+0800\n"
	    +"END:STANDARD\n"
	    +"END:VTIMEZONE\n"
	    +"BEGIN:VEVENT\n"
	    +"UID:"+UUID.randomUUID().toString()+"\n"
	    +"DTSTAMP:20211104T160013\n"
	    +"DTSTART:"+startTime+"\n"
	    +"DTEND:"+endTime+"\n"
	    +"CREATED:20211104T160013\n"
	    +"LOCATION:"+LOCATION+"\n"
	    +"DESCRIPTION:\n"
	    +"CLASS:PUBLIC\n"
	    +"STATUS:CONFIRMED\n"
	    +"SUMMARY:"+subject+"\n"
	    +"END:VEVENT\n"
	    +"END:VCALENDAR");
	  return calendar;
	 }

	 /** 
	 * CRM模块邮件发送入口方法，c_ex4、c_ex5字段分别存放c_purpos和c_ourview的说明
	 * @param paramMap 传入的参数Map
	 * @return
	 */
	public String mailSendCRMSet(Map paramMap) {
		// 返回信息
		String pathid = "";
		String message = "";
		
		// In the CRM variant the tenant arrives as asp_cod and is used wherever the other methods
		// use tenantID.
		String asp_cod = (String) paramMap.get("asp_cod");
		String usr_id = (String) paramMap.get("usr_id");
		String usrnam = (String) paramMap.get("usrnam");
		// 邮件发送状态id
		String temp_id = (String) paramMap.get("temp_id");
		// 阶段任务id
		String c_trkid =(String)paramMap.get("c_trkid");
		// A missing or blank follow-up id becomes "0", which the later checks read as "no
		// follow-up record"; any other value must parse as an integer.
		if(c_trkid == null || c_trkid.trim().equals(""))
		{
			c_trkid = "0";
		}
		int int_trkid = Integer.parseInt(c_trkid);
		// 原邮件的bodytold，用于设置References邮件头
		String bodytold = (String) paramMap.get("bodytold");
		// 获取文件夹,以此判断是否删除发件箱的邮件信息
		String c_folder = (String) paramMap.get("c_folder");

		// 原邮件id，用于删除发件箱或草稿中的邮件
		String c_mail_id = (String) paramMap.get("c_mail_id");
		// 本次发送使用的邮件id
		String c_mail_id_temp = (String) paramMap.get("c_mail_id_temp");

		// 获取“是否追踪邮件”checkbox的状态
		String needTrace = (String) paramMap.get("needTrace");

		String purpos = (String)paramMap.get("purpos");
		String strRemark = (String)paramMap.get("strRemark");
		
		// 定时发送时间
		String dssendtime = (String) paramMap.get("dssendtime");
		// 获取邮件重要级别
		String priority = (String) paramMap.get("priority");
		// 获取附件大小
		String attachSize = (String) paramMap.get("attachSize");
		// Only the integer part of attachSize is kept so the later Integer.parseInt accepts it,
		// e.g. "3.9" becomes "3".
		if(attachSize.indexOf(".")>-1)
		{
			attachSize = attachSize.substring(0,attachSize.indexOf("."));
		}
		String trkfolder = (String) paramMap.get("trkfolder");
		String salechanceid = (String) paramMap.get("salechanceid");

		// 回执
		String needrt = (String) paramMap.get("needrt");
		String strMethod = (String) paramMap.get("strMethod");
		
		String nexttrk = (String) paramMap.get("nexttrk");
		// 若为空，则表明未选择追踪计划，因此要置0
		if(nexttrk==null||nexttrk.equals("")){nexttrk="0";}
		// A missing or empty next-follow-up value was set to "0" just above; a positive value
		// later updates the contact and creates or moves a plan entry that many days ahead.
		int intnexttrk = Integer.parseInt(nexttrk);
		// 原邮件id
		String mail_id = (String) paramMap.get("mail_id");
		// 邮件其他操作标志
		String tempmaifrm = (String) paramMap.get("tempmaifrm");
		String tempsenddate = (String) paramMap.get("tempsenddate");
		String gesnum = (String) paramMap.get("gesnum");
		String addd = (String) paramMap.get("addd");
		String tmpsmtp = (String) paramMap.get("tmpsmtp");
		String posusr = (String) paramMap.get("posusr");
		String password = (String) paramMap.get("password");
		String mailsendusr = (String) paramMap.get("mailsendusr");
		String mailsmtpsslflg = (String) paramMap.get("mailsmtpsslflg");
		String mailsmtpport = (String) paramMap.get("mailsmtpport");

		// 密抄人
		String bcc = (String) paramMap.get("bcc");
		
		// 获取邮件任务号
		String taskNum = (String) paramMap.get("taskNum");

		String realtimeID = (String) paramMap.get("realtimeID");
		
		String Qzlkmod = (String) paramMap.get("Qzlkmod");
		String from = (String) paramMap.get("from");
		String to = (String) paramMap.get("to");

		String cc = (String) paramMap.get("cc");
		
		
		String subject = (String) paramMap.get("subject");
		
		String bodyHtml = (String) paramMap.get("bodyHtml");
		String bodyText = (String) paramMap.get("bodyText");
		
		String trksta = (String) paramMap.get("trksta");
		String AttName = (String) paramMap.get("AttName");
		
		String charset = (String) paramMap.get("charset");// 调用邮件字符集
		String strPath = (String) paramMap.get("strPath");

		String bodyID =(String) paramMap.get("bodyID");
		Timestamp senddate_S = (Timestamp) paramMap.get("senddate_S");
		String strMethod1 = (String)paramMap.get("strMethod");
		String scheduletype=(String) paramMap.get("scheduletype");
		String DTSTART=(String) paramMap.get("DTSTART");
		String DTEND=(String) paramMap.get("DTEND");
		String LOCATION=(String) paramMap.get("LOCATION");
		
		// 查询原邮件所在文件夹
		HashMap hm=new HashMap();
		hm.put("tenantID", asp_cod);
		hm.put("mail_id", mail_id);
		// The original mail's folder is read from ts_mail, so the resend-from-sent check below
		// relies on the stored folder, not on the folder sent by the caller.
		String c_folder1 = mailFolder(hm);
		
		String filepathFile = "";
		// filepathFile holds the .eml store and filepathdoc the document and image folders, shared
		// for "" or "DBA" and tenant-specific otherwise.
		String filepathdoc = "";
		if (asp_cod.equals("") || asp_cod.equals("DBA")) {
			filepathFile = "/EnterFile" + ".war";
			filepathdoc = "/enterdoc" + ".war";
		} else {
			filepathFile = "/" + asp_cod + ".war/EnterFile";
			filepathdoc = "/" + asp_cod + ".war/enterdoc";
		}
		// 从发件箱或草稿发送时记录的操作方法
		String strMethodtrk = "";

		// The state entry is created before the try block, so a null temp_id throws before
		// anything is sent.
		if(!(temp_id.equals("")))
		{
			mailSendState.createMailSendState(temp_id);
		}
		try {
			// 邮件内容处理
			bodyHtml = Utils.processMailBody(bodyHtml);
			bodyHtml = bodyHtml + Qzlkmod;
			String mailbody = bodyHtml;
			// 邮件追踪
			String mailTraceURL = "";
			// The tracking image carries c_mail_id_temp, the id this send is stored under.
			if (needTrace.equals("on")) {
				// 邮件追踪
				String emailTrackingSet = optSesEJB.getOptVal(asp_cod, "EMAILTRACKINGADDRSET");
				emailTrackingSet = Utils.regStr(emailTrackingSet, "");
				emailTrackingSet = emailTrackingSet + "/entsoft/EtAction.entcrm";
				mailTraceURL = "<img alt=\"\" src=\"" + emailTrackingSet
						+ "?method=te&mailID="
						+ URLEncoder.encode(c_mail_id_temp, "utf-8")
						+ "&asp_cod="
						+ URLEncoder.encode(asp_cod, "utf-8")
						+ "&c_taskNum="
						+ URLEncoder.encode(taskNum, "utf-8")
						+ "\" height=0 width=0>";

				// 将邮件追踪的标签添加至邮件内容末尾。用于截取邮件实际内容使用
				if (!mailbody.contains("-$-=entsoftmailTraceLabel=-$-")) {
					mailbody += "-$-=entsoftmailTraceLabel=-$-";
				}
			} else {
				// 如果内容包含该标签，则移除之进行不追踪邮件设置
				mailbody = mailbody.replace("-$-=entsoftmailTraceLabel=-$-", "");
			}

			// 分隔邮件正文，便于转换成消息
			mailbody += "-$-=entsoftmailbodypartitionflag=-$-";
			mailbody += bodyText;

			// 智能替换邮件内容中的:current-to:标识为联系人姓名
			if (mailbody.indexOf(":current-to:") != -1) {
				// 取第一个收件人地址
				String cto = to;
				if (to.contains(";")) {
					cto = to.substring(0, to.indexOf(";"));
				}
				String currentto = "";

				String connam = gesManSes.GetGesConnamByEml(asp_cod, cto);
				if (!connam.equals("")) {
					currentto = connam;
				} else {
					if (to.indexOf("@") != -1) {
						currentto = to.substring(0, to.indexOf("@"));
					}
				}
				mailbody = mailbody.replaceAll(":current-to:", currentto);
			}

			// 以下开始发送
			String strTos = to;
			// 合并密抄送
			if (cc.indexOf(";") != -1) {
				// 判断抄送人电子邮件地址是否存在要发送人名单中，如果不存在则增加到要发送人名单中
				StringTokenizer st = new StringTokenizer(cc, ";");
				while (st.hasMoreTokens()) {
					String strCur = st.nextToken();
					if (strTos.indexOf(strCur) == -1)
						strTos += ";" + strCur;
				}
			} else {
				// 判断抄送人电子邮件地址是否存在要发送人名单中，如果不存在则增加到要发送人名单中
				if (strTos.indexOf(cc) == -1)
					strTos = strTos + ";" + cc;
			}

			if (bcc.indexOf(";") != -1) {
				// 判断密送人电子邮件地址是否存在要发送人名单中，如果不存在则增加到要发送人名单中
				StringTokenizer st = new StringTokenizer(bcc, ";");
				while (st.hasMoreTokens()) {
					String strCur = st.nextToken();
					if (strTos.indexOf(strCur) == -1)
						strTos += ";" + strCur;
				}
			} else {
				// 判断密送人电子邮件地址是否存在要发送人名单中，如果不存在则增加到要发送人名单中
				if (strTos.indexOf(bcc) == -1)
					strTos = strTos + ";" + bcc;
			}

			// 发送方式(定时 or 直接 )
			String strMailSendMode = optSesEJB.getOptVal(asp_cod, "MAILSENDMODE");
			if (strMailSendMode == null)
				strMailSendMode = "S";

			if (!dssendtime.equals(""))
				strMailSendMode = "D";

			if (strMailSendMode.trim().equals("S")) // 直接发送
			{
				// 下面进行判断mailsmtpsslflg
				Mail themail = null;
				mailInfSesLocal.addMailLog(asp_cod, usr_id, from, "S", "正在设置smtp服务器：" + tmpsmtp + "......");
				
				// SSL flag "Y" uses the four-argument constructor; otherwise the caller's flag is
				// passed to setMailParm.
				if (mailsmtpsslflg.equals("Y")) {
					themail = new Mail(tmpsmtp, posusr, password, mailsmtpport);
				} else {
					themail = new Mail(tmpsmtp);
					themail.setMailParm(tmpsmtp, posusr, password,mailsmtpport, mailsmtpsslflg);
				}
				themail.setMailCharacter(charset); // 设置邮件字符集
				themail.setNeedAuth(true); // 设置默认需要验证(otherwise,javamail will send null to server side)

				if (!(themail.setSubject(subject)))
					return "";

				if (!(themail.setBody(mailbody)))
					return "";

				if (!(themail.setMailTraceURL(mailTraceURL)))
					return "";

				if (StringUtils.isNotBlank(scheduletype)
						&& "Y".equals(scheduletype)) {
					StringBuffer calendar = getCalendarBySend(DTSTART, DTEND,
							LOCATION, subject);
					if (!themail.setMpMainBycalendar(calendar))
						return "";
				}

				if (mailsendusr.trim().equals("")) {
					// 如果没有单独设置SMTP用户
					if (!(themail.setFrom(from)))
						return "";
				} else {
					// 如果有单独设置SMTP用户
					if (!(themail.setFrom(mailsendusr, from)))
						return "";
				}
				// 5.request read receipt(requestReadReceipt)
				if (needrt.equals("1"))
					themail.setReplySign();
				// 6.set the message priority (setPriority)
				if (priority.equals(""))
					priority = "3";
				themail.setPriority(priority);

				// 设置References邮件头，关联原邮件
				HashMap<String, Object> map = new HashMap<String, Object>();
				// asp_cod is replaced by Utils.getTenantID, so the reference lookup, image path,
				// auto Bcc and all later database calls use the returned value.
				asp_cod = Utils.getTenantID(asp_cod);
				map.put("tenantID", asp_cod);
				map.put("c_id", bodytold);
				MailInfSesBean mailInf = new MailInfSesBean();
				Vector v = mailInf.getMailExpendFlag(map);
				if (v.size() > 0) {
					String strbodytold = "";
					if (v.get(3) != null) {
						strbodytold = (String) v.get(3);
					}
					String msgId = "";
					if (v.get(1) != null) {
						msgId = (String) v.get(1);
					}
					strbodytold = strbodytold.replaceAll("\r", "").replaceAll(
							"\n", "").replaceAll("\t", "");
					if (!("".equals(strbodytold))) {
						themail.setHeader("References", strbodytold + ","
								+ msgId);
					} else {
						themail.setHeader("References", msgId);
					}
				}

				if (!AttName.equals("")) {
					if (AttName.indexOf(";") != -1) {
						// 邮件有多个附件
						StringTokenizer st = new StringTokenizer(AttName, ";");
						// Attachments are added without the existence logging of the other paths;
						// a false from addFileAffix returns "" without saving.
						while (st.hasMoreTokens())
							if (!(themail.addFileAffix(strPath
									+ st.nextToken())))
								return "";
					} else {
						// 邮件只有一个附件
						if (!(themail.addFileAffix(strPath + AttName)))
							return "";
					}
				}

				// 获取时间串,用于区分用户邮件的存放目录
				String senddate_ls = String.valueOf(senddate_S);
				String strmaildate = "";
				if (senddate_ls.length() > 16) {
					strmaildate = senddate_ls.substring(0, 4)
							+ senddate_ls.substring(5, 7)
							+ senddate_ls.substring(8, 10);
				}
				// 内联图片路径
				String strImgPath = EntAsp.getEntsoftPath(asp_cod) + "Entsoft"
						+ filepathdoc + "/EnterMail/" + strmaildate + "/"
						+ bodyID + "/img/";
				// 群发 内联图片处理
				if (!("".equals(taskNum))) {
					strImgPath = EntAsp.getEntsoftPath(asp_cod) + "Entsoft"
							+ filepathdoc + "/EnterMail/GroupMail/" + taskNum
							+ "/img/";
				}
				themail.setinLineResourcePath("", "", strImgPath);

				themail.setNamePass(posusr, password); // 身份验证
				if (!(themail.setTo(to)))
					message = "收件人输入错误！";
				else if (!(themail.setCopyTo(cc)))
					message = "抄送人输入错误！";
				else if (!(themail.setBCC(getAutoBCC(asp_cod, bcc, subject))))
					message = "密抄人输入错误！";
				else {
					mailInfSesLocal.addMailLog(asp_cod, usr_id, from, "S",
							"开始发送邮件......");
					mailInfSesLocal.addMailLog(asp_cod, usr_id, from, "S",
						"正在发送主题为：[ " + subject + " ]的邮件！");
					String strReturnMsg = themail.sendoutEx();
					if ("".equals(strReturnMsg)) {
						message = "发送成功";
						// 发送成功时就删除发件箱中的邮件
						if (c_folder.equals("发件箱") || c_folder.equals("草稿")
								|| c_folder.equals("")) {
							// strMethodtrk records the method only when a source outbox or draft
							// row was removed; otherwise it stays empty in the stored JSON.
							strMethodtrk = strMethod;
							if (strMethod.trim().equals("重发")) {
								docInfSes.quitedelOneEx(asp_cod, Integer
										.parseInt(c_mail_id), taskNum);
							} else {
								docInfSes.delOneEx(asp_cod, Integer
										.parseInt(c_mail_id), "1");
							}
						}

						// 草稿发送时更新跟进记录状态
						if (c_folder.equals("草稿") && c_mail_id != "") {
							HashMap map_tmp = docInfSes.getSpecificField(asp_cod,
									Integer.parseInt(c_mail_id));
							String trkid = map_tmp.get("trkid") == null ? ""
									: map_tmp.get("trkid").toString().trim();
							if (!(trkid.equals("")))
								gesManSes
										.setTrkSta(asp_cod,Integer.parseInt(trkid), "Y",usrnam);
						}
						System.out.println("保存邮件信息...");
						
						// 已发送的邮件重发时，不按群发处理
						if((strMethod1.trim().equals("重发"))&&(c_folder1.trim().equals("已发送的邮件"))) {
							// A resend of a mail that was stored in the sent folder is treated as
							// a single mail, so no separate group body is written.
							taskNum = "";
						}
						if (!taskNum.equals("")) {
							// 针对群发的邮件正文单独存表

							docInfSes.insertMailBody(asp_cod, bodyID,	mailbody, c_mail_id_temp);
						}
						 

						JSONObject jo = new JSONObject();
						try {
							jo.put("strMethod", strMethodtrk);
							jo.put("c_id", c_mail_id_temp);
							jo.put("id_type", "new");
							jo.put("c_user", usr_id);
							jo.put("c_mailadd", from);
							jo.put("c_folder", "已发送的邮件");
							jo.put("c_from", to);
							jo.put("c_copycc", cc);
							jo.put("c_subject", subject);
							jo.put("c_body", mailbody);
							jo.put("c_filenam", AttName);
							jo.put("c_size", mailbody.length() + Integer.parseInt(attachSize) * 1024);
							jo.put("c_secretflg", "2");
							jo.put("c_senddate", senddate_S);
							jo.put("c_needrtflag", needrt);
							// The CRM record keeps the follow-up id in c_ex3, the purpose in c_ex4
							// and the remark in c_ex5, plus follow-up state, next follow-up days
							// and sale chance.
							jo.put("c_ex3", c_trkid);
							jo.put("c_ex4", purpos);
							jo.put("c_ex5", strRemark);
							jo.put("c_secretto", bcc);
							jo.put("c_priority", priority);
							jo.put("c_trkfolder", trkfolder);
							jo.put("c_trksta", trksta);
							jo.put("c_nexttrk", intnexttrk);
							jo.put("c_salechanceid", salechanceid);
							jo.put("c_bodyid", bodyID);
							jo.put("c_bodytold",bodytold);
							jo.put("c_tasknum", taskNum);
							jo.put("c_messageid",themail.getMsgID());
						   
							if (StringUtils.isNotBlank(scheduletype)
									&& "Y".equals(scheduletype)) {
									jo.put("DTSTART", DTSTART);
									jo.put("DTEND", DTEND);
									jo.put("LOCATION", LOCATION);
									jo.put("scheduletype", scheduletype);
							}
							
							if ("E".equals(EntSys.getMailStorage())) {
							pmm = new ReceiveMimeMessage(themail.getMimeMsg());
							pmm.subjectProcess(subject);
							String emlName = bodyID + ".eml";
							DateFormat dateFormat = new SimpleDateFormat(
									"yyyyMMdd");
							DateFormat parseFormat = new SimpleDateFormat(
									"yyyy-MM-dd");
							String sendDate = dateFormat.format(parseFormat
									.parse(senddate_S.toString()));

							String path = EntAsp.getEntsoftPath(asp_cod)
									+ "Entsoft" + filepathFile
									+ "/EnterMail/" + sendDate + "/";
								pmm.setAttachPath(path);
								pmm.saveEmlAsFile(emlName);
							} else {
								jo.put("Store", "D");
							}
						} catch (Exception e) {
							System.out.println("error in mail_send.java-->saveDraft");
							e.printStackTrace();
						}
						pathid = docInfSes.addOneMailEx(asp_cod,jo.toString());

						// 发送成功后向ts_mailfilemsg添加文件信息
						if (StringUtils.isNotBlank(AttName)) {
							jo.put("direct", "out");
							addOneMailFileMsg(asp_cod, jo);
						}

						// 添加发送记录
						StringTokenizer st = new StringTokenizer(strTos, ";");
						while (st.hasMoreTokens()) {
							String strCur = st.nextToken();
							if (!strCur.trim().equals("")) {
								if ("E".equals(EntSys.getMailStorage())) {
									JSONObject json = new JSONObject();
									json.put("c_trksta", trksta);
									json.put("c_user", usr_id);
									json.put("c_mailadd", from + "/" + pathid);
									json.put("c_maifrm", strCur);
									json.put("c_subjct", subject);
									json.put("c_dtl", mailbody);
									json.put("c_senddate", senddate_S);
									json.put("c_filename", AttName);
									json.put("c_purpos", purpos);
									json.put("c_ourvier", strRemark);
									json.put("c_ex5", cc);
									json.put("c_ex2", nexttrk);
									json.put("c_priority", priority);
									json.put("c_trkfolder", trkfolder);
									// salechanceid is parsed as an integer only when building
									// tracking rows; the stored record keeps the raw string.
									json.put("c_salechanceid", Integer
											.parseInt(salechanceid));
									json.put("c_direction", to);
									json.put("c_dtlid", bodyID);
									
									// Inside the "E" branch the sent message is saved again as
									// bodyID.eml for each recipient, each time to the same path,
									// before the JSON tracking row is written.
									if ("E".equals(EntSys.getMailStorage())) {
									pmm = new ReceiveMimeMessage(themail.getMimeMsg());
									pmm.subjectProcess(subject);
									String emlName = bodyID + ".eml";
									DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd"); 
									DateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd");
									String sendDate = dateFormat.format(parseFormat.parse(senddate_S.toString()));

									String path = EntAsp.getEntsoftPath(asp_cod) + "Entsoft" + filepathFile + "/EnterMail/" + sendDate + "/";
									pmm.setAttachPath(path);
									pmm.saveEmlAsFile(emlName);
									}
									
									gesManSes.addmailtrk(asp_cod, json.toString());
								} else {
									gesManSes.addmailtrk(asp_cod, trksta, usr_id, from + "/" + pathid, strCur, subject, mailbody, senddate_S,
													AttName, purpos, strRemark,cc, nexttrk, priority,trkfolder, Integer
																	.parseInt(salechanceid),to);
								}
							}
						}

						// The follow-up record is marked "Y" only when one was given and the mail
						// is neither a forward (转发) nor sendbyatt.
						if (!c_trkid.equals("0")&& !strMethod.equals("转发")&& !strMethod.equals("sendbyatt")) {
							gesManSes.setTrkSta(asp_cod, int_trkid, "Y");
						}

						// A forward marks the original with transfer flag "9"; otherwise, when
						// both tempmaifrm and tempsenddate are non-blank, the reply flag of the
						// mail from that sender at that date is updated. Both values must be
						// non-null, since trim is called before the null checks.
						if (!mail_id.equals("0") && strMethod.equals("转发")) {
							docInfSes.updmailTransferFlg(asp_cod,mail_id, "9");
						} else {
							// 更新原邮件的回复标志
							if (!tempmaifrm.trim().equals("")&& tempmaifrm != null&& !tempsenddate.trim().equals("")&& tempsenddate != null) {
								docInfSes.updmailReturnFlg(asp_cod,usr_id, tempmaifrm,tempsenddate);
							}
						}

						// 不是转发时更新下次跟进信息
						if (!strMethod.equals("转发") && !strMethod.equals("sendbyatt")) {
							// Except for forwards and sendbyatt, the contact's next follow-up days
							// are saved and the follow-up record is set back to "0".
							gesManSes.updOneGesNexttrk(asp_cod,gesnum,intnexttrk);
							gesManSes.updTrk(asp_cod,int_trkid, "0");
						}

						// 更新阶段计划
						if (intnexttrk > 0) {
							// A positive nexttrk creates or moves a plan entry keyed by this
							// mail's id, nexttrk days from today, using the plain-text body.
							insertOrUpdatePlanDefine(asp_cod,c_mail_id_temp,
									intnexttrk + "", subject,bodyText,usr_id,gesnum);
						}
						// 删除临时保存表
						docInfSes.delOneRealSaveMail(asp_cod,Integer.parseInt(realtimeID));
						message = "发送成功";
						mailInfSesLocal.addMailLog(asp_cod, usr_id, from, "S",
								"邮件发送成功");
						mailInfSesLocal.setRepMsgID(asp_cod, from, themail.getMsgID());//设置邮件id
					} else {
						// 邮件发送失败时记录日志
						mailInfSesLocal.addMailLog(asp_cod, usr_id, from, "S",
								"邮件发送失败：" + strReturnMsg);
						if ("".equals(message)) {
							// On failure the mail is saved in the outbox with secret flag "0", and
							// the next follow-up, plan entry and forward flag are still updated as
							// after a success.
							message = "邮件发送失败,邮件已存入发件箱,\n系统将在一定的时间内将自动发送.\n如果发送失败,将以消息方式提醒你!";
							System.out
									.println("mail_send_crm.java-->mailsend 邮件发送失败*****：strReturnMsg="
											+ strReturnMsg + "message = " + message);

							// 发送失败时也删除发件箱
							if (c_folder.equals("发件箱") || c_folder.equals("草稿")
									|| c_folder.equals("")) {
								strMethodtrk = strMethod;
								if (strMethod.trim().equals("重发")) {
									docInfSes
											.quitedelOneEx(asp_cod,Integer.parseInt(c_mail_id), taskNum);
								} else {
									docInfSes.delOneEx(asp_cod, Integer.parseInt(c_mail_id), "1");										
								}
							}

							// 发送失败时也保存邮件记录
							if (!taskNum.equals("")) {
								// 针对群发的邮件正文单独存表
								docInfSes.insertMailBody(asp_cod, bodyID,mailbody, c_mail_id_temp);
							}

							JSONObject jo = new JSONObject();
							try {
								jo.put("strMethod", strMethodtrk);
								jo.put("c_id", c_mail_id_temp);
								jo.put("id_type", "new");
								jo.put("c_user", usr_id);
								jo.put("c_mailadd", from);
								jo.put("c_folder", "发件箱");
								jo.put("c_from", to);
								jo.put("c_copycc", cc);
								jo.put("c_subject", subject);
								jo.put("c_body", mailbody);
								jo.put("c_filenam", AttName);
								jo.put("c_size", mailbody.length() + Integer.parseInt(attachSize) * 1024);
								jo.put("c_secretflg", "0");
								jo.put("c_senddate", senddate_S);
								jo.put("c_needrtflag", needrt);
								jo.put("c_ex3", c_trkid);
								jo.put("c_ex4", purpos);
								jo.put("c_ex5", strRemark);
								jo.put("c_secretto", bcc);
								jo.put("c_priority", priority);
								jo.put("c_trkfolder", trkfolder);
								jo.put("c_trksta", trksta);
								jo.put("c_nexttrk", intnexttrk);
								jo.put("c_salechanceid", salechanceid);
								jo.put("c_bodyid", bodyID);
								jo.put("c_bodytold", bodytold);
								jo.put("c_tasknum", taskNum);
								
								if (StringUtils.isNotBlank(scheduletype)
										&& "Y".equals(scheduletype)) {
									jo.put("DTSTART", DTSTART);
									jo.put("DTEND", DTEND);
									jo.put("LOCATION", LOCATION);
									jo.put("scheduletype", scheduletype);
								}
								if ("E".equals(EntSys.getMailStorage())) {
								pmm = new ReceiveMimeMessage(themail
										.getMimeMsg());
								pmm.subjectProcess(subject);
								String emlName = bodyID + ".eml";
								DateFormat dateFormat = new SimpleDateFormat(
										"yyyyMMdd");
								DateFormat parseFormat = new SimpleDateFormat(
										"yyyy-MM-dd");
								String sendDate = dateFormat
										.format(parseFormat
												.parse(senddate_S
														.toString()));

								String path = EntAsp.getEntsoftPath(asp_cod)
										+ "Entsoft" + filepathFile
										+ "/EnterMail/" + sendDate + "/";
									pmm.setAttachPath(path);
									pmm.saveEmlAsFile(emlName);
								} else {
									jo.put("Store", "D");
								}
							} catch (Exception e) {
								System.out
										.println("error in mail_send.java-->saveDraft");
								e.printStackTrace();
							}
							pathid = docInfSes.addOneMailEx(asp_cod, jo
									.toString());
							// 更新nexttrk信息
							gesManSes.updOneGesNexttrk(asp_cod, gesnum, intnexttrk);

							// 更新阶段计划
							if (intnexttrk > 0) {
								// The plan entry is kept in step even after a failed send, so the
								// scheduled follow-up does not depend on delivery.
								insertOrUpdatePlanDefine(asp_cod,c_mail_id_temp,
										intnexttrk + "", subject,bodyText,usr_id,gesnum);
							}

							// 转发的邮件将原邮件标记为已转发
							if (!mail_id.equals("")&& !mail_id.equals("0")&& strMethod.equals("转发")) {
								// Here the forward flag also requires a non-empty mail_id, unlike
								// the success path, which only excludes "0".
								docInfSes.updmailTransferFlg(asp_cod,mail_id, "9");
							}

							// 删除临时保存表
							docInfSes.delOneRealSaveMail(asp_cod,Integer.parseInt(realtimeID));
						}
					}
				}
			} else // 定时发送
			{
				// 从发件箱或草稿中删除原邮件
				if (c_folder.equals("发件箱") || c_folder.equals("草稿")
						|| c_folder.equals("")) {
					// Scheduled mode removes the outbox, draft or folderless source with delOneEx
					// whatever the method.
					docInfSes.delOneEx(asp_cod, Integer.parseInt(c_mail_id), "1");

				}

				Timestamp plansenddate = null;
				if (!dssendtime.equals(""))
					plansenddate = Timestamp.valueOf(dssendtime);

				// 已发送的邮件重发时，不按群发处理
				if((strMethod1.trim().equals("重发"))&&(c_folder1.trim().equals("已发送的邮件"))) {
					taskNum = "";
				}
				// The scheduled group body is stored with Integer.MAX_VALUE as the mail id.
				if (!taskNum.equals("")) {
					// 针对群发的邮件正文单独存表
					docInfSes.insertMailBody(asp_cod, bodyID, mailbody,
							Integer.MAX_VALUE);// 生成一个最大的整数
				}

				JSONObject jo = new JSONObject();
				try {
					jo.put("c_user", usr_id);
					jo.put("c_mailadd", from);
					jo.put("c_folder", "发件箱");
					jo.put("c_from", to);
					jo.put("c_copycc", cc);
					jo.put("c_subject", subject);
					jo.put("c_body", mailbody);
					jo.put("c_filenam", AttName);
					jo.put("c_size", mailbody.length()
							+ Integer.parseInt(attachSize) * 1024);
					jo.put("c_secretflg", "2");
					jo.put("c_senddate", senddate_S);
					jo.put("c_needrtflag", needrt);
					jo.put("c_ex3", c_trkid);
					jo.put("c_ex4", purpos);
					jo.put("c_ex5", strRemark);
					jo.put("c_secretto", bcc);
					jo.put("c_plansenddate", plansenddate);
					jo.put("c_priority", priority);
					jo.put("c_trkfolder", trkfolder);
					jo.put("c_trksta", trksta);
					jo.put("c_nexttrk", intnexttrk);
					jo.put("c_salechanceid", salechanceid);
					jo.put("c_bodyid", bodyID);
					jo.put("c_bodytold", bodytold);
					jo.put("c_tasknum", taskNum);

					
					  if (StringUtils.isNotBlank(scheduletype) && "Y".equals(scheduletype))
					  { jo.put("DTSTART", DTSTART); jo.put("DTEND", DTEND);
					  jo.put("LOCATION", LOCATION); jo.put("scheduletype",
					  scheduletype); }
					 

					if ("E".equals(EntSys.getMailStorage())) {
						Mail themail = new Mail("");
						themail.setSubject(subject);
						themail.setBody(mailbody);
						themail.setFrom(from);
						themail.setTo(to);
						if (StringUtils.isNotBlank(scheduletype)
								&& "Y".equals(scheduletype)) {
		                           StringBuffer calendar=getCalendarBySend(DTSTART, DTEND, LOCATION, subject);
		                           if (!themail.setMpMainBycalendar(calendar))
		                        	   return "";
		                    }
						
						DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
						DateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd");
						String sendDate = dateFormat.format(parseFormat.parse(senddate_S.toString()));

						String path = EntAsp.getEntsoftPath(asp_cod) + "Entsoft" + filepathFile + "/EnterMail/" + sendDate + "/";
						File filePath = new File(path);
						if (!filePath.exists())
							filePath.mkdirs();
						themail.saveEmlAsFile(path, bodyID + ".eml");
					} else {
						jo.put("Store", "D");
					}
				} catch (Exception e) {
					System.out.println("error in mail_send.java-->saveDraft");
					e.printStackTrace();
				}
				pathid = docInfSes.addOneMailEx(asp_cod, jo.toString());
				// For scheduled mail a given follow-up record is marked "Y" and then set to "0" by
				// updTrk, which runs even when the id is 0.
				if(!c_trkid.equals("0"))
				{
					gesManSes.setTrkSta(asp_cod, int_trkid, "Y");
				}
				// 更新跟进记录
				gesManSes.updTrk(asp_cod, int_trkid, "0");
				message = "已成功将您的邮件放入发送列表!!!";
			}
			// 获取时间串,用于区分用户邮件的存放目录
			String strmaildate = "";
			// The date string again takes the yyyyMMdd digits from the timestamp text; the CC info
			// update that follows is keyed by c_trkid, while the other two send methods pass the
			// source mail id.
			String senddate_ls = String.valueOf(senddate_S);
			if (senddate_ls.length() > 16) {
				strmaildate = senddate_ls.substring(0, 4)
						+ senddate_ls.substring(5, 7)
						+ senddate_ls.substring(8, 10);
			}
			// 更改发件记录的mailid（已发邮件）
			gesManSes.updTrkidInCCInfo(asp_cod, usr_id, c_trkid, "M", pathid);

			// 判断文件夹是否为空，如果为空则删除文件夹
			String filpath = EntAsp.getEntsoftPath(asp_cod) + "Entsoft" + filepathdoc
					+ "/EnterMail/" + strmaildate + "/" + bodyID + "/";
			File file = new File(filpath);

			// The empty per-mail folder under enterdoc is removed, as in mailSendSet.
			if (file.exists() && file.list().length <= 0) {
				file.delete();
				System.err
						.println("MailSend.mailSendSet()-------------------->空目录"
								+ filpath + "已被删除");
			}

			// The message-remind flag from valuemsg is stored against the new record id.
			HashMap readMsg = new HashMap();
			readMsg.put("tenantID", asp_cod);
			readMsg.put("c_id", pathid);
			readMsg.put("c_msgremindflg", paramMap.get("valuemsg"));
			mailInfSesLocal.updateMailExpendFlag(readMsg);
		} catch (Exception e) {
			mailSendState.setMailSendRemarkById(temp_id, message);
			
					
			e.printStackTrace();
		}catch(Throwable e){
			
			e.printStackTrace();
		}
		// The final user message goes to the state entry under temp_id and is returned; an early
		// return "" skips this step.
		mailSendState.setMailSendRemarkById(temp_id, message);

		return message;

	}
    
	
	/**
	 * 返回autoBCC地址
	 * @param 传入的已有BCC地址bcc
	 *        邮件主题 subject
	 * @return 返回 autoBCC地址
	 */
	public String getAutoBCC(String tenantID,String bcc, String subject) {
		tenantID = Utils.getTenantID(tenantID);
		bcc = Utils.nullToSpace(bcc);
		// 剔除所有空格
		bcc = bcc.replaceAll(" ", "");
		subject = Utils.nullToSpace(subject);

		try {
			// 获取autobcc信息参数
			String strEmailCopyAddressSet = optSesEJB.getOptVal(tenantID,
					"EMAILCOPYADDRESSSET");
			strEmailCopyAddressSet = Utils.nullToSpace(strEmailCopyAddressSet);
			// An empty EMAILCOPYADDRESSSET option leaves bcc as given; an error while reading it
			// is printed and bcc is returned cleaned.
			if ("".equals(strEmailCopyAddressSet)) {

			} else {
				// 已读回执或自动回复邮件不添加自动密送地址
				if (subject.indexOf("已读:") == 0
						|| subject.indexOf("已读：") == 0
						|| subject.toLowerCase().indexOf("read:") == 0
						|| subject.indexOf("的回执") != -1
						|| subject.indexOf("Auto reply") != -1
						|| subject.indexOf("自动回复:") != -1) {

				} else {
					if ("".equals(bcc)) {
						bcc = strEmailCopyAddressSet;
					} else {
						if (bcc.contains(strEmailCopyAddressSet + ";")
								|| bcc.contains(";" + strEmailCopyAddressSet
										+ ";")
								|| bcc.contains(";" + strEmailCopyAddressSet)
								|| bcc.equals(strEmailCopyAddressSet)) {
						} else {
							if (bcc.charAt(bcc.length() - 1) == ';')
								bcc = bcc.substring(0, bcc.length() - 1);
							bcc = bcc + ";" + strEmailCopyAddressSet;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bcc;
	}
	
	/**
	 * 返回mailFolder
	 * 
	 * @param 传入的
	 *            邮件id标识
	 * @return 邮件所在文件夹类型
	 */
	public String mailFolder(HashMap hm){
		//获取mailfolder类型
		String mailFolder = "";
		//获取邮件id标识
		String mailId = (String)hm.get("mail_id");
		String tenantID = (String)hm.get("tenantID");
		DBManipulation1 dbManipulation = null;
		ResultSet rs = null;
		String strSql = "";
		
		try {
			// The folder is read from ts_mail through the tenant's "enter" connection, with the id
			// cast to integer in SQL; no row or any error returns "".
			dbManipulation = new DBManipulation1("enter", tenantID);
			strSql = " select c_folder from ts_mail  where 1 = 1 "
					+ " and c_id = cast(? as integer)";
			rs = dbManipulation.execSQL(strSql, new String[] { mailId });
			if (rs.next()) {
				mailFolder = rs.getString("c_folder");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try{
				// disConnect runs in finally even when the constructor failed; the resulting
				// exception is printed and the method still returns.
				dbManipulation.disConnect();
			} catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return mailFolder;

	}
		/**
		 * 发件成功后，向ts_mailfilemsg添加文件消息信息
		 * */
		public void addOneMailFileMsg(String tenantID,JSONObject json) {
			DBManipulation1 dbManipulation = null;
			try {
				String mailadd = "";
				// Each field falls back to "" when absent, so a record without attachments or
				// dates only fails later, when the date is cut into yyyyMMdd.
				String filename = json.has("c_filenam")?json.getString("c_filenam"):"";
				String senddate = json.has("c_senddate")?json.getString("c_senddate"):"";
				String mailid = json.has("c_id")?json.getString("c_id"):"";
				String bodyid = json.has("c_bodyid")?json.getString("c_bodyid"):"";
				String user = json.has("c_user")?json.getString("c_user"):"";
				String direct = json.has("direct")?json.getString("direct"):"";
				String from = json.has("c_from")?json.getString("c_from"):"";
				String c_mailadd = json.has("c_mailadd")?json.getString("c_mailadd"):"";
				String tasknum = json.has("c_tasknum")?json.getString("c_tasknum"):"";

				String filesize = "";
				// For outgoing mail the row's c_mailadd is the record's c_from, which the callers
				// fill with the recipient list; incoming mail uses c_mailadd.
				if(direct.equals("out")){
					mailadd = from;
				}else{
					mailadd = c_mailadd;
				}

				dbManipulation = new DBManipulation1("enter",tenantID);
				
				// The send date text must start with yyyy-MM-dd; characters 0–4, 5–7 and 8–10 form
				// the yyyyMMdd folder name, and a shorter string throws here and is printed.
				String senddatepath = senddate.substring(0, 4)+ senddate.substring(5, 7)+ senddate.substring(8, 10);
				
				// 非默认租户的邮件文件在其自己的目录下
				String filepathdoc = (tenantID.equals("") || tenantID.equals("DBA")) ? "/enterdoc.war" : "/" + tenantID + ".war/enterdoc";
				// Outgoing files are looked up under EnterMail/yyyyMMdd/bodyid/, with a fallback
				// folder named by the mailbox address; incoming files sit under the mail address
				// and bodyid.
				String filpath_out = EntAsp.getEntsoftPath(tenantID)+ "Entsoft"+ filepathdoc+ "/EnterMail/"+ senddatepath+"/"+bodyid+"/";
				String filpath_out2 = EntAsp.getEntsoftPath(tenantID)+ "Entsoft"+ filepathdoc+ "/EnterMail/"+ senddatepath+"/"+c_mailadd+"/";
				String filpath_in = EntAsp.getEntsoftPath(tenantID)+ "Entsoft"+ filepathdoc+ "/EnterMail/"+ senddatepath+"/"+mailadd+"/"+bodyid+"/";

				String[] docType = { "DOC","DOCX","XLS","XLSX","TXT","PPTX","PPT","PDF" };// 文档类型
				Vector docTypeVec = new Vector(Arrays.asList(docType));
				String[] zipType = { "ZIP","RAR" };// 压缩文件类型
				Vector zipTypeVec = new Vector(Arrays.asList(zipType));
				String[] photoType = { "JPEG","TIFF","GIF","FPX","RAW","TGA","BMP","PNGX","PNG","JPG" };// 图片类型
				Vector photoTypeVec = new Vector(Arrays.asList(photoType));
				String[] mediaType = { "AVI","MOV","RMVB","RM","FLV","MP3","MP4","3GP" };// 媒体类型
				Vector mediaTypeVec = new Vector(Arrays.asList(mediaType));
				// A name list containing "UnknownFileName" anywhere skips every file of the mail,
				// not just that entry.
				if (!filename.contains("UnknownFileName")) {
					String[] filenameArr = filename.split(";");
					for (int i = 0; i < filenameArr.length; i++) {
						if("in".equals(direct.toLowerCase())){
							 filesize = getFileSize(filpath_in+filenameArr[i]);
						}else{
							File file = new File(filpath_out+filenameArr[i]);
							if(file.exists()&&file.isFile()){
								 filesize = getFileSize(filpath_out+filenameArr[i]);
							}else {
								// When the outgoing file is missing under the bodyid folder it is
								// copied there from the mailbox-address folder first; if that copy
								// finds nothing, getFileSize returns "".
								copyfile(filpath_out2+filenameArr[i],filpath_out+filenameArr[i],true);
								filesize = getFileSize(filpath_out+filenameArr[i]);
							}
						}
						// Group mails take their size from the shared GroupMail/tasknum/ folder,
						// overriding the size found above.
						if(StringUtils.isNotBlank(tasknum)){
							String filpath_outGroup = EntAsp.getEntsoftPath(tenantID)+ "Entsoft"+ filepathdoc+ "/EnterMail/GroupMail/"+tasknum+"/";

							filesize = getFileSize(filpath_outGroup+filenameArr[i]);
						}
						String typeTmp = "";
						// The extension after the last "." is compared in upper case: documents
						// give "1", archives "2", images "3", media "4", and anything else or no
						// dot gives "5". Example: "plan.PDF" gives "1" and "a.tar.gz" gives "5".
						String type = "5";
						if (filenameArr[i].indexOf(".") != -1) {
							typeTmp = filenameArr[i].substring(filenameArr[i].lastIndexOf(".") + 1);
							if (docTypeVec.contains(typeTmp.toUpperCase())) { // 类型属于文档类型
								type = "1";
							} else if (zipTypeVec.contains(typeTmp.toUpperCase())) { // 类型属于压缩文件类型
								type = "2";
							} else if (photoTypeVec.contains(typeTmp.toUpperCase())) { // 类型属于照片类型
								type = "3";
							} else if (mediaTypeVec.contains(typeTmp.toUpperCase())) { // 类型属于媒体资源文件类型
								type = "4";
							} else {
								type = "5";
							}
						} 
						// One row per file is inserted, with the send date cast to timestamp in
						// SQL and the size as the "KB" text from getFileSize.
						String sql = "insert into ts_mailfilemsg (c_filename, c_senddate, c_mailid, c_bodyid, c_mailadd, c_user, c_size, c_direct, c_type) values "+
						"(?, cast(? as timestamp), ?, ?, ?, ?, ?, ?, ?)";
						dbManipulation.execUpdate(sql, new String[] { filenameArr[i], senddate, mailid, bodyid, mailadd, user, filesize, direct, type });
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					dbManipulation.disConnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	}
		/*
		 * 复制文件
		 * */
		private void copyfile(String from, String to, boolean overwrite) {
			File src = new File(from);
			// A missing source makes the copy a no-op, and the target's parent folders are created
			// as needed.
			if (!src.exists())
				return;
			
			String toDirStr = to.substring(0, to.lastIndexOf("/") + 1);
			File toDir = new File(toDirStr);
			System.out.println("MailSend.copyfile()" + toDir.getAbsolutePath());
			if (!toDir.exists())
				toDir.mkdirs();
			
			File dest = new File(to);
			
			// overwrite true opens the target with append false, which truncates it; overwrite
			// false appends to any existing file.
			try (FileInputStream fis = new FileInputStream(src);
					FileOutputStream fos = new FileOutputStream(dest, !overwrite)) {
				byte[] buf = new byte[512];
				int size = fis.read(buf);
				while (size != -1) {
					fos.write(buf, 0, size);
					size = fis.read(buf);
				}
			} catch (FileNotFoundException e) {
				// 不存在
			} catch (IOException e) {
				// A missing file while opening is ignored, while any other I/O error is rethrown
				// as an EJBException.
				throw new EJBException(e.getMessage());
			}
		}
		/*
		 * 获取文件大小（KB）
		 * */
		public static String getFileSize(String path){
			String FileSize = "";
			try {
				File file = new File(path);
				FileInputStream fis = null;
				// When the path is not an existing regular file the stream stays null, the
				// exception this causes is caught, and "" is returned.
				if (file.exists() && file.isFile()) {
		             fis = new FileInputStream(file);
		        }
				DecimalFormat df = new DecimalFormat("#.##");
				// Size in KB with at most two decimals: 1536 bytes give "1.5KB" and 2048 bytes
				// give "2KB", because the "#.##" pattern drops trailing zeros.
				FileSize = df.format((double) fis.available() / 1024) + "KB";
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return FileSize;
		}
		
		/**
		 * 将yyyy-MM-dd HH:mm格式的北京时间转换为UTC时间串（yyyyMMddTHHmmss）
		 * */
		private static String  getUtc(String str){

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			long milliseconds = 0;
			try {
				// A text not in "yyyy-MM-dd HH:mm" form is printed and leaves milliseconds at 0,
				// so the result is built from the epoch instead of failing.
				milliseconds = sdf.parse(str).getTime();
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			// 28,800,000 ms is eight hours, so a local time ending "09:30" becomes "…T013000", and
			// "03:00" falls back to the previous day at "…T190000"; both parsing and formatting
			// use the JVM's default time zone.
			long currentTime=milliseconds-28800000;
			Date date = new Date(currentTime);
		    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    String nowTime = df.format(date);
		    String utcTime=nowTime.replace("-", "").replace(" ", "T").replace(":", "");
		    return utcTime;
		}
		/**
		 * 将yyyy-MM-dd HH:mm格式的时间转换为yyyyMMddTHHmmss格式时间串
		 * */
		private static String  getUtcBysend(String str){

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			long milliseconds = 0;
			try {
				milliseconds = sdf.parse(str).getTime();
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			// The time is reformatted without shifting, so "… 09:30" becomes "…T093000"; seconds
			// are always "00" because the input has only minutes.
			Date date = new Date(milliseconds);
		    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    String nowTime = df.format(date);
		    String utcTime=nowTime.replace("-", "").replace(" ", "T").replace(":", "");
		    return utcTime;
		}
		
	 public void insertOrUpdatePlanDefine(String tenantID,String c_id,String trktxdat,String subjec,String mailbody,String usrnam,String gesnum) {
		    
			ArrayList al = null;
			String gesnam = "";
			// The contact name from the first row, second column of the code record is appended to
			// the plan title as "-name"; gesnum "0" or blank adds nothing.
			if (StringUtils.isNotBlank(gesnum) && !"0".equals(gesnum)) {
				CodSetSesBean codSetSes = new CodSetSesBean();
				HashMap hm = codSetSes.getOneGesCodforJSP(tenantID, gesnum);
				if (hm != null) {
					al = (ArrayList) hm.get("gesdtl");
				}
				if ((al != null) && (al.size() > 0)) {
					String gesnam1 = ((ArrayList) al.get(0)).get(1).toString().trim();
					if (StringUtils.isNotBlank(gesnam1))
						gesnam = "-" + gesnam1;
				}
			}

		    // One plan entry exists per mail id (kept in c_finista): an existing entry only gets
		    // new begin and end days, otherwise a new entry starts from today. The callers pass
		    // the user id as usrnam and the plain-text body as mailbody.
		    Boolean b=isExistPlanDefine(tenantID,c_id);
		    if(b){
		      updatePlanDefine(tenantID,c_id,trktxdat);
		    }
		    else{
		            String c_wrtdat = "";
		            SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");
		            c_wrtdat = formatter1.format(new Date());
		            addOneintoplanDefine(tenantID,c_id, c_wrtdat, trktxdat, (Utils.pasteStr(subjec) + Utils.pasteStr(gesnam)), mailbody,usrnam);
		    }
		   
		  }

		  private Boolean isExistPlanDefine(String tenantID,String c_id) {
		    
		    DBManipulation1 dbManipulation=null;
		    try { 
		      dbManipulation=new DBManipulation1("enter",tenantID);
		      // The count comes back as text, and only "0" means no entry; any error is rethrown
		      // as an EJBException prefixed with the current time.
		      String strSql="select count(1) from ts_planDefine  where  c_finista='"+c_id+"'";
		      List li = dbManipulation.execSQL(strSql, 1);
		      String count=(String)((ArrayList)li.get(0)).get(0);
		      if("0".equals(count)) {
		        return false;
		      }
		    }
		    catch (Exception e) {
		      throw new EJBException(new Date()+e.getMessage());
		    }
		    finally{
		      try {
		        dbManipulation.disConnect();
		      }
		      catch (Exception e) {
		      }
		    }
		    return true;
		  }

		  public void updatePlanDefine(String tenantID,String c_id,String trktxdat) {
		 
		    DBManipulation1 dbManipulation=null;
		    try {
		      dbManipulation=new DBManipulation1("enter",tenantID);
		      
		      String ts_Tmp = "";
		      String strSql = "";
		      
		      SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");
		      ts_Tmp = formatter1.format(new Date());
		      Calendar now = Calendar.getInstance();
		      now.setTime(formatter1.parse(ts_Tmp));
		      // Today is cut to midnight by formatting and re-parsing, then trktxdat days are
		      // added through the lenient calendar, so day 30 plus 3 rolls into the next month.
		      now.set(Calendar.DATE, now.get(Calendar.DATE) + Integer.parseInt(trktxdat));
		      Date da = now.getTime();
		      
		      String bday = formatter1.format(da); 
		      // Begin and end day are set to the same date for every plan entry of this mail id.
		      strSql = "update ts_planDefine set c_bday='"+bday+"',c_eday='"+bday+"' where  c_finista='"+c_id+"'";
		      dbManipulation.execUpdate(strSql);
		    }
		    catch (Exception e) {
		      throw new EJBException(new Date()+e.getMessage());
		    }
		    finally{
		      try {
		        dbManipulation.disConnect();
		      }
		      catch (Exception e) {
		      }
		    }
		  }

		  private void addOneintoplanDefine(String tenantID,String c_id,String ts_Tmp,String trktxdat,String title,String body,String usrnam){
		   
		    try {
		      PlanDefineData planDefineData = new PlanDefineData();
		      String strUsrid = Utils.nullToDefault(usrnam,"");
		   
		      // 获取当前系统时间
		      Date date = new Date();

		      // 添加一条计划
		      planDefineData.setC_creator(strUsrid);
		      // Formatting and re-parsing the current time drops milliseconds, so creation and
		      // last-update dates are whole seconds.
		      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		      SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");
		      String currentdate = formatter.format(date);

		      Timestamp c_creadate = Timestamp.valueOf(currentdate);
		      Calendar now = Calendar.getInstance();
		      now.setTime(formatter1.parse(ts_Tmp));
		      // ts_Tmp is today's yyyy-MM-dd, and trktxdat days are added the same lenient way as
		      // in updatePlanDefine.
		      now.set(Calendar.DATE, now.get(Calendar.DATE) + Integer.parseInt(trktxdat));
		      Date da = now.getTime();
		      
		      String bday = formatter1.format(da);
		      planDefineData.setC_creadate(c_creadate);
		      planDefineData.setC_usr(strUsrid);

		      planDefineData.setC_cls("P");
		      
		      // The plan covers the whole target day from 00:00 to 23:30 with no reminder ("N" and
		      // zero offsets).
		      planDefineData.setC_bday(bday);
		      planDefineData.setC_bhour("00");
		      planDefineData.setC_bminute("00");
		      planDefineData.setC_eday(bday);
		      planDefineData.setC_ehour("23");
		      planDefineData.setC_eminute("30");
		      planDefineData.setC_awokeflg("N");
		      planDefineData.setC_awokeday("0");
		      planDefineData.setC_awokehour("0");
		      planDefineData.setC_awokeminute("0");
		      planDefineData.setC_title(title);
		      planDefineData.setC_body(body);
		      planDefineData.setC_planflg("I");
		      
		      planDefineData.setC_sort("02");

		      planDefineData.setC_regularmode("N");
		      planDefineData.setC_modetyp("D");
		      planDefineData.setC_lastupddate(c_creadate);
		      planDefineData.setC_lastediter(strUsrid);
		      // c_finista holds the mail id, which is how isExistPlanDefine and updatePlanDefine
		      // find this entry again.
		      planDefineData.setC_finista(c_id+"");
		      planDefineData.setC_ex6("N");
		      planDefineData.setC_ex9("0");
		      planDefineData.setC_ex10("0");
		      HashMap hmpa=new HashMap();
		      hmpa.put("tenantID", tenantID);
		      hmpa.put("planDefineData", planDefineData);
		      new DocInfSesBean().addOneintoplanDefine(hmpa);
		    }
		    catch (ParseException e) {
		      // Only a date ParseException is caught and printed; a non-numeric trktxdat throws
		      // NumberFormatException to the caller.
		      e.printStackTrace();
		    }
		  }
}
