package cn.com.eldatro.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * 直接发送邮件测试。MailNotifyProvider没有端口设置，GreenMail监听本机25端口（需root）
 */
public class MailNotifyProviderTest {

	@Rule
	public GreenMailRule greenMail = new GreenMailRule(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

	@Test
	public void mainSendsOneTestMail() throws Exception {
		greenMail.setUser("testuser@mail.example", "testuser", "PASSWORD");
		// The host is main's only argument. The run is expected to leave one mail in the test
		// user's inbox and one in the sender account's inbox.
		MailNotifyProvider.main(new String[] { "127.0.0.1" });

		assertEquals("测试邮件中英文", MailNotifyServiceTest.inbox(greenMail, "testuser@mail.example").get(0).getSubject());
		assertEquals(1, MailNotifyServiceTest.inbox(greenMail, "notifyuser@mail.example").size());
	}

	@Test
	public void emptyListThrowsBeforeConnecting() throws Exception {
		// The server is stopped first, so getting the empty-address NotifyMessageException instead
		// of a connection failure shows the recipient check runs before any connection attempt.
		greenMail.stop();
		MailNotifyProvider provider = new MailNotifyProvider();
		provider.init("127.0.0.1", "testuser", "PASSWORD", "testuser@mail.example");
		try {
			provider.sendNotifyMessage(new MailNotifyMessage(new String[0], "标题", "内容", 1));
			fail();
		} catch (NotifyMessageException e) {
			assertTrue(e.getMessage().contains("接收邮件地址为空"));
		}
	}
}
