/*
 * Sends a mail through Mail over SMTPS to GreenMail, checking that the right login delivers it and
 * a wrong one delivers nothing.
 */
package common.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.icegreen.greenmail.util.DummyTrustManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.junit.Test;

public class MailTest {

	/**
	 * The body joins the HTML and text with the partition marker, and the two comma-separated
	 * recipients make each good send deliver 2 messages.
	 */
	private static Mail mail(String port, String password) {
		Mail mail = new Mail("localhost", "sender", password, port);
		mail.setNeedAuth(true);
		mail.setSubject("SSL");
		mail.setBody("<p>html</p>-$-=entsoftmailbodypartitionflag=-$-text");
		mail.setFrom("sender@crm.com");
		mail.setTo("alice@example.com, bob@example.com");
		return mail;
	}

	@Test
	public void sendsOverSslWithTheAccountsLogin() throws Exception {
		GreenMail greenMail = new GreenMail(ServerSetupTest.SMTPS.dynamicPort());
		greenMail.start();
		greenMail.setUser("sender@crm.com", "sender", "secret");
		SSLContext defaultContext = SSLContext.getDefault();
		// A trust-all context becomes the JVM default so the handshake accepts GreenMail's
		// certificate; setDefault is process-wide, which is why finally restores it.
		SSLContext trustAll = SSLContext.getInstance("TLS");
		trustAll.init(null, new TrustManager[] { new DummyTrustManager() }, null);
		SSLContext.setDefault(trustAll);
		try {
			String port = String.valueOf(greenMail.getSmtps().getPort());
			// sendoutEx returns an empty string on success and a message on failure.
			assertEquals("", mail(port, "secret").sendoutEx());
			assertEquals(2, greenMail.getReceivedMessages().length);
			assertNotEquals("", mail(port, "wrong").sendoutEx());
			// The failed login leaves the count at 2.
			assertEquals(2, greenMail.getReceivedMessages().length);
		} finally {
			SSLContext.setDefault(defaultContext);
			greenMail.stop();
		}
	}
}
