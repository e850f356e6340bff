/*
 * Starts a GreenMail SMTP server on a dynamic loopback port with one user before each test and
 * stops it after. It then sends Mail objects through MailSender and inspects what was delivered:
 * the subject, an HTML first part and a file attachment, or nothing at all when there is no
 * recipient.
 */
package com.obdavio.mail;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MailSenderTest {
	private GreenMail greenMail;

	@Before
	public void setUp() {
		// dynamicPort picks a free port, so the real port is only known after start().
		greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		greenMail.start();
		greenMail.setUser("app@report.example", "app", "secret");
		// The port reaches MailSender only through this system property, which must be set after
		// start() once the dynamic port is known.
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
	}

	@After
	public void tearDown() {
		greenMail.stop();
	}

	/**
	 * Builds a message whose host, user, password and sender match the account registered in
	 * setUp.
	 */
	private Mail mail(String to) {
		Mail mail = new Mail();
		mail.setSmtpHost("127.0.0.1");
		mail.setUsername("app");
		mail.setPassword("secret");
		mail.setFrom("app@report.example");
		mail.setTo(to);
		mail.setSubject("Crash report");
		mail.setContent("<b>Model:</b>  test\n<br/>");
		return mail;
	}

	@Test
	public void sendsSubjectHtmlBodyAndAttachment() throws Exception {
		File log = File.createTempFile("report", ".txt");
		log.deleteOnExit();
		FileWriter writer = new FileWriter(log);
		writer.write("stack trace");
		writer.close();
		// Two recipients in one comma-separated string; GreenMail stores one copy per recipient,
		// hence 2 messages received below.
		Mail mail = mail("dev@report.example, qa@report.example");
		mail.setAttachement(log.getAbsolutePath());

		assertTrue(MailSender.send(mail));

		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(2, received.length);
		assertEquals("Crash report", received[0].getSubject());
		// The message is multipart: the HTML body first, then the attachment.
		Multipart parts = (Multipart) received[0].getContent();
		assertEquals(2, parts.getCount());
		assertTrue(parts.getBodyPart(0).getContentType().startsWith("text/html"));
		// Line ends are normalized because the transfer may turn "\n" into "\r\n".
		assertEquals("<b>Model:</b>  test\n<br/>", parts.getBodyPart(0).getContent().toString().replace("\r\n", "\n"));
		// The attachment keeps the file's base name, not its full path.
		assertEquals(log.getName(), parts.getBodyPart(1).getFileName());
	}

	@Test
	public void nullRecipientSendsNothing() {
		// With a null recipient, send returns false and nothing is delivered.
		assertFalse(MailSender.send(mail(null)));
		assertEquals(0, greenMail.getReceivedMessages().length);
	}
}
