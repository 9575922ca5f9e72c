/*
 * Tests MailNotifyService end to end against GreenMail's SMTP server on the loopback address. It
 * covers delivery to valid recipients, merging of queued messages with equal IDs, and the error
 * status when no address is usable. It also covers retrying up to the maximum error count and
 * runtime changes through onMailCommParamterChange. Each test builds its settings with config(),
 * which also creates the matching GreenMail account, then calls init before startService; tearDown
 * stops the service so its thread does not outlive the test. The inbox and body helpers are static
 * so the provider test can reuse them.
 */
package cn.com.eldatro.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.base.GreenMailOperations;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * 邮件服务测试，SMTP服务器为本机回环地址上的GreenMail
 */
public class MailNotifyServiceTest {

	@Rule
	public GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP);

	/**
	 * JUnit creates a new test instance per method, so each test gets a fresh service and tearDown
	 * stops exactly that one.
	 */
	private final MailNotifyService service = new MailNotifyService();

	@After
	public void tearDown() {
		service.stopService();
	}

	@Test
	public void queuedMailReachesEveryValidAddress() throws Exception {
		start(config(ServerSetupTest.SMTP.getPort(), "notify@example.cn"));
		// The address containing a space is expected to be skipped, not to fail the whole message;
		// the other two still receive it.
		service.addMessage(new MailNotifyMessage(new String[] { "a@example.cn", "无效 地址", "b@example.cn" }, "设备告警", "设备温度超过阈值，请及时处理。", 1));

		assertTrue(greenMail.waitForIncomingEmail(10000, 1)); //一封邮件，投递到两个邮箱
		for (String address : new String[] { "a@example.cn", "b@example.cn" }) {
			MimeMessage mail = inbox(greenMail, address).get(0);
			assertEquals("设备告警", mail.getSubject());
			assertEquals("设备温度超过阈值，请及时处理。", body(mail));
			assertEquals("notify@example.cn", mail.getFrom()[0].toString());
		}
	}

	@Test
	public void messagesWithEqualIdMergeIntoOneMail() throws Exception {
		service.init(config(ServerSetupTest.SMTP.getPort(), "notify@example.cn"));
		// equals(MessageID) compares by identity, so only messages holding this very instance
		// count as equal.
		MessageID id = new MessageID() {
			public boolean equals(MessageID mid) {
				return mid == this;
			}
		};
		MailNotifyMessage older = new MailNotifyMessage(new String[] { "a@example.cn" }, "旧标题", "旧内容", 1);
		older.setId(id);
		MailNotifyMessage newer = new MailNotifyMessage(new String[] { "b@example.cn" }, "新标题", "新内容", 1);
		newer.setId(id);
		service.addMessage(older);
		service.addMessage(newer);
		service.addMessage(new MailNotifyMessage(new String[] { "c@example.cn" }, "其他", "内容", 1));
		service.startService();

		assertTrue(greenMail.waitForIncomingEmail(10000, 2));
		assertEquals(0, inbox(greenMail, "a@example.cn").size());
		assertEquals("新内容", body(inbox(greenMail, "b@example.cn").get(0)));
		assertEquals(1, inbox(greenMail, "c@example.cn").size());
	}

	@Test
	public void messageWithNoValidAddressSetsError() throws Exception {
		start(config(ServerSetupTest.SMTP.getPort(), "notify@example.cn"));
		service.addMessage(new MailNotifyMessage(new String[] { "无效 地址" }, "标题", "内容", 1));

		// With no usable recipient left, the message is expected to put the service into
		// STATUS_ERROR without anything reaching the server.
		SmsNotifyServiceTest.awaitStatus(service, ANotifyService.STATUS_ERROR);
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	public void failedMailIsRetriedUntilMaxErrCount() throws Exception {
		// 端口上暂无服务器，发送失败的邮件留在队列中重试
		service.init(config(ServerSetupTest.SMTP.getPort() + 1, "notify@example.cn"));
		// A limit of 20 keeps the service in STATUS_RUN through the repeated failures during the
		// one-second sleep, so the mail stays queued instead of the service giving up.
		service.setMaxErrCount(20);
		service.addMessage(new MailNotifyMessage(new String[] { "a@example.cn" }, "标题", "重试", 1));
		service.startService();
		Thread.sleep(1000);
		assertEquals(ANotifyService.STATUS_RUN, service.getStatus());

		// Pointing at the port GreenMail listens on is expected to let the still-queued mail
		// through without re-adding it.
		service.onMailCommParamterChange(config(ServerSetupTest.SMTP.getPort(), "notify@example.cn"));
		assertTrue(greenMail.waitForIncomingEmail(10000, 1));
		assertEquals("重试", body(inbox(greenMail, "a@example.cn").get(0)));
	}

	@Test
	public void settingsApplyAtRuntime() throws Exception {
		// 端口上没有服务器，发送失败
		start(config(ServerSetupTest.SMTP.getPort() + 1, "notify@example.cn"));
		service.addMessage(new MailNotifyMessage(new String[] { "a@example.cn" }, "标题", "失败", 1));
		SmsNotifyServiceTest.awaitStatus(service, ANotifyService.STATUS_ERROR);

		// A settings change while in STATUS_ERROR is expected to put the service straight back
		// into STATUS_RUN.
		service.onMailCommParamterChange(config(ServerSetupTest.SMTP.getPort(), "notify@example.cn"));
		assertEquals(ANotifyService.STATUS_RUN, service.getStatus());
		service.addMessage(new MailNotifyMessage(new String[] { "a@example.cn" }, "标题", "新端口", 1));
		assertTrue(greenMail.waitForIncomingEmail(10000, 1));
		assertEquals("新端口", body(inbox(greenMail, "a@example.cn").get(0)));

		NotificationConfig off = config(ServerSetupTest.SMTP.getPort(), "notify@example.cn");
		off.setEnableEmailService(false);
		// Disabling email in the config is expected to stop the service and clear its thread
		// reference.
		service.onMailCommParamterChange(off);
		assertNull(service.serviceThread);
		assertEquals(ANotifyService.STATUS_STOP, service.getStatus());

		// Re-enabling with a different sender restarts the service with that sender.
		// waitForIncomingEmail counts every mail received in this test, so 2 means the earlier one
		// plus this one.
		service.onMailCommParamterChange(config(ServerSetupTest.SMTP.getPort(), "other@example.cn"));
		service.addMessage(new MailNotifyMessage(new String[] { "b@example.cn" }, "标题", "重新启用", 1));
		assertTrue(greenMail.waitForIncomingEmail(10000, 2));
		assertEquals("other@example.cn", inbox(greenMail, "b@example.cn").get(0).getFrom()[0].toString());
	}

	private void start(NotificationConfig config) {
		service.init(config);
		service.startService();
	}

	/**
	 * 启用邮件服务的配置，GreenMail中建立配置所用的认证用户
	 */
	private NotificationConfig config(int port, String from) {
		// Creates the GreenMail account whose login and password match the auth settings below, so
		// SMTP authentication can succeed; the address is also used as the sender.
		greenMail.setUser(from, "notifyuser", "secret");
		NotificationConfig config = new NotificationConfig();
		config.setEnableEmailService(true);
		config.setSmtpHost("127.0.0.1");
		config.setSmtpPort(String.valueOf(port));
		config.setSmtpAuthUser("notifyuser");
		config.setSmtpAuthPwd("secret");
		config.setFromAddress(from);
		return config;
	}

	/**
	 * Returns the INBOX mails of the GreenMail user registered under the address, or an empty list
	 * when no such user exists; a size of 0 therefore covers both cases.
	 */
	static List<MimeMessage> inbox(GreenMailOperations greenMail, String address) throws Exception {
		List<MimeMessage> mails = new ArrayList<MimeMessage>();
		GreenMailUser user = greenMail.getUserManager().getUserByEmail(address);
		if (user != null) {
			for (StoredMessage stored : greenMail.getManagers().getImapHostManager().getInbox(user).getMessages()) {
				mails.add(stored.getMimeMessage());
			}
		}
		return mails;
	}

	static String body(MimeMessage mail) throws Exception {
		// Assumes a multipart mail whose first part holds the text; a single-part mail would make
		// this cast throw ClassCastException.
		return (String) ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent();
	}
}
