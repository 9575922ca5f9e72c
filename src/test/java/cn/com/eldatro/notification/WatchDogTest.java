/*
 * Tests that WatchDog restarts services in STATUS_ERROR only while their error count permits.
 * failedService() puts a MailNotifyService into STATUS_ERROR by sending to a port with no server,
 * then sets its start and maximum error counts. tearDown stops every service created.
 */
package cn.com.eldatro.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * 监视线程测试：邮件服务器拒绝连接使服务进入错误状态
 */
public class WatchDogTest {

	private final List<MailNotifyService> services = new ArrayList<MailNotifyService>();

	@After
	public void tearDown() {
		for (MailNotifyService service : services) {
			service.stopService();
		}
	}

	@Test
	public void restartsServicesInErrorWithinMaxErrCount() throws Exception {
		// With counts of 0 against a limit of 3, the service is expected back in STATUS_RUN. With
		// 4 against 3, it stays in error. With RETRY_ALLWAYS, it is restarted despite a count of
		// 4.
		MailNotifyService within = failedService(0, 3);
		MailNotifyService past = failedService(4, 3);
		MailNotifyService always = failedService(4, ANotifyService.RETRY_ALLWAYS);
		WatchDog watchDog = new WatchDog();
		watchDog.addWatch(within);
		watchDog.addWatch(past);
		watchDog.addWatch(always);
		watchDog.start();

		SmsNotifyServiceTest.awaitStatus(within, ANotifyService.STATUS_RUN);
		SmsNotifyServiceTest.awaitStatus(always, ANotifyService.STATUS_RUN);
		assertEquals(ANotifyService.STATUS_ERROR, past.getStatus());

		watchDog.cancel();
		// cancel is expected to have ended the watchdog thread by the time it returns.
		assertFalse(watchDog.isAlive());
	}

	/**
	 * 向无服务器监听的端口发送邮件，服务进入错误状态
	 */
	private MailNotifyService failedService(int startErrCount, int maxErrCount) throws Exception {
		NotificationConfig config = new NotificationConfig();
		config.setEnableEmailService(true);
		config.setSmtpHost("127.0.0.1");
		config.setSmtpPort("3026");
		config.setFromAddress("notify@example.cn");
		MailNotifyService service = new MailNotifyService();
		services.add(service);
		service.init(config);
		service.startService();
		service.addMessage(new MailNotifyMessage(new String[] { "a@example.cn" }, "标题", "内容", 1));
		SmsNotifyServiceTest.awaitStatus(service, ANotifyService.STATUS_ERROR);
		// The counts are set only once the service is already in STATUS_ERROR, so they govern only
		// what the watchdog does next.
		service.setStartErrCount(startErrCount);
		service.setMaxErrCount(maxErrCount);
		return service;
	}
}
