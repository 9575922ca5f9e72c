/*
 * Tests SmsNotifyService over a real serial link. ptyPair() starts a socat process joining two
 * pseudo-terminals; the service opens one end and a ModemStandIn thread on the other end answers
 * AT commands and records every SMS part. The tests cover splitting long texts, merging messages
 * with equal IDs, keeping a failed message until the port changes, a port change mid-send, and
 * switching the service on and off through settings. Services and socat processes are kept in
 * lists so tearDown stops every service first and kills socat even if a stop throws.
 */
package cn.com.eldatro.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import modem.ModemStandIn;
import net.bsdn.sms.SerialTransport;

/**
 * 短信服务测试：服务在socat所建pty对的一端，GSM Modem替身在另一端
 */
public class SmsNotifyServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<Process> socats = new ArrayList<Process>();
	private final List<SmsNotifyService> services = new ArrayList<SmsNotifyService>();

	@After
	public void tearDown() throws Exception {
		try {
			for (SmsNotifyService service : services) {
				service.stopService();
			}
		} finally {
			for (Process socat : socats) {
				socat.destroy();
				// Waits for socat to exit so its pseudo-terminals are gone before the next test
				// starts.
				socat.waitFor();
			}
		}
	}

	@Test
	public void queuedSmsReachesEveryMobileInParts() throws Exception {
		String[] pty = ptyPair("q");
		ModemStandIn modem = modem(new ModemStandIn(pty[1]));
		SmsNotifyService service = service(config(pty[0], true));
		service.startService();
		// The content is 75 characters. Sent as title, newline and content, it becomes 4 + 1 + 75
		// = 80 characters, over the single-SMS limit. The test therefore expects 2 parts per
		// mobile, and 4 parts in total for the two mobiles.
		String content = "设备温度超过阈值，请及时处理。设备温度超过阈值，请及时处理。设备温度超过阈值，请及时处理。设备温度超过阈值，请及时处理。设备温度超过阈值，请及时处理。";
		service.addMessage(new SmsNotifyMessage(new String[] { "+8613800000001", "13800000002" }, "告警通知", content, 1));

		awaitMessages(modem, 4);
		assertEquals(2, modem.getMessages().get(0).parts);
		// texts() joins the parts per number, so the full text is checked however it was split,
		// and the leading + of the international number must survive.
		assertEquals("告警通知\n" + content, texts(modem).get("+8613800000001"));
		assertEquals("告警通知\n" + content, texts(modem).get("13800000002"));
	}

	@Test
	public void messagesWithEqualIdMergeBeforeSending() throws Exception {
		String[] pty = ptyPair("m");
		ModemStandIn modem = modem(new ModemStandIn(pty[1]));
		SmsNotifyService service = service(config(pty[0], true));
		SmsNotifyMessage older = message("13800000001", "旧标题", "旧内容");
		older.sentOffset = 1; //已发给第一个号码后失败，回到队列
		// older and the next message share the "merge" ID. Only the newer one and the unrelated
		// third message are expected on the modem, so 13800000001 is never sent.
		service.addMessage(older);
		service.addMessage(message("13800000002", "新标题", "新内容"));
		service.addMessage(new SmsNotifyMessage(new String[] { "13800000003" }, "其他", "内容", 1));
		service.startService();

		awaitMessages(modem, 2);
		Map<String, String> expected = new LinkedHashMap<String, String>();
		expected.put("13800000002", "新标题\n新内容");
		expected.put("13800000003", "其他\n内容");
		assertEquals(expected, texts(modem));
	}

	@Test
	public void failedSendKeepsMessageUntilPortChanges() throws Exception {
		String[] first = ptyPair("f");
		// This is this test's only socat process so far; killing it from the modem callback cuts
		// the link while the service waits for a reply.
		final Process firstSocat = socats.get(0);
		// 收到第二个号码的短信时Modem断开，不再应答
		ModemStandIn gone = modem(new ModemStandIn(first[1]) {
			protected void received(Sms sms) {
				super.received(sms);
				if (sms.number.equals("13800000002")) {
					firstSocat.destroy();
				}
			}
		});
		SmsNotifyService service = service(config(first[0], true));
		service.startService();
		SmsNotifyMessage message = new SmsNotifyMessage(new String[] { "13800000001", "13800000002" }, "标题", "内容", 1);
		service.addMessage(message);

		// The first mobile was acknowledged, giving sentOffset 1. The second was recorded by the
		// modem but never answered, which is why the modem holds 2 messages while the offset stays
		// at 1.
		awaitStatus(service, ANotifyService.STATUS_ERROR);
		assertEquals(1, message.sentOffset);
		assertEquals(2, gone.getMessages().size());

		String[] second = ptyPair("s");
		ModemStandIn modem = modem(new ModemStandIn(second[1]));
		// A fresh pty pair is expected to bring the service back to STATUS_RUN and resume at
		// sentOffset, so the new modem sees only the second number.
		service.onSmsCommParamterChange(config(second[0], true));
		assertEquals(ANotifyService.STATUS_RUN, service.getStatus());
		awaitMessages(modem, 1);
		assertEquals("13800000002", modem.getMessages().get(0).number);
		// 替身先记录短信再应答，服务收到OK后才计数
		for (int i = 0; i < 100 && message.sentOffset < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(2, message.sentOffset);
	}

	@Test
	public void portChangeWhileSendingSendsEachMobileOnce() throws Exception {
		String[] first = ptyPair("b");
		String[] second = ptyPair("a");
		// 每条短信延迟应答，端口变更时服务正在发送
		ModemStandIn before = modem(new ModemStandIn(first[1]) {
			protected void received(Sms sms) {
				super.received(sms);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}
		});
		ModemStandIn after = modem(new ModemStandIn(second[1]));
		SmsNotifyService service = service(config(first[0], true));
		String[] mobiles = { "13800000001", "13800000002", "13800000003", "13800000004", "13800000005" };
		service.addMessage(new SmsNotifyMessage(mobiles, "标题", "内容", 1));
		service.startService();
		// Waits up to 300 × 10 ms for the first SMS, so that the port change below lands while the
		// service is still working through the five mobiles.
		for (int i = 0; i < 300 && before.getMessages().isEmpty(); i++) {
			Thread.sleep(10);
		}

		service.onSmsCommParamterChange(config(second[0], true));
		// Polls up to 100 × 50 ms until the two modems together hold one SMS per mobile.
		for (int i = 0; i < 100 && before.getMessages().size() + after.getMessages().size() < mobiles.length; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(500); //重复发送的号码也计入
		// Exact equality, not at least, checks that each mobile was sent once across both ports:
		// none skipped and none repeated.
		assertEquals(mobiles.length, before.getMessages().size() + after.getMessages().size());
		assertEquals(ANotifyService.STATUS_RUN, service.getStatus());
	}

	@Test
	public void settingsTurnSmsOnAndOff() throws Exception {
		String[] pty = ptyPair("r");
		ModemStandIn modem = modem(new ModemStandIn(pty[1]));
		SmsNotifyService service = service(config(pty[0], false));

		// The service was initialised with SMS disabled and never started; enabling it through a
		// settings change is expected to start it.
		service.onSmsCommParamterChange(config(pty[0], true));
		assertEquals(ANotifyService.STATUS_RUN, service.getStatus());
		service.addMessage(new SmsNotifyMessage(new String[] { "13800000001" }, "标题", "内容", 1));
		awaitMessages(modem, 1);

		service.onSmsCommParamterChange(config(pty[0], false));
		assertEquals(ANotifyService.STATUS_STOP, service.getStatus());
		assertNull(service.serviceThread);
		// 端口已释放，可再次打开
		SerialTransport again = new SerialTransport(pty[0], 9600, 8, 1);
		again.openConnection();
		again.closeConnection();
	}

	@Test
	public void serialPortsAreDeviceNames() {
		// Every name returned must be an existing device path, so it can be used directly as a
		// port name; an empty list passes trivially.
		for (String port : NotificationUtils.getSerialPorts()) {
			assertTrue(port, new File(port).exists());
		}
	}

	private String[] ptyPair(String name) throws Exception {
		// The name prefix keeps the two pairs of one test apart inside the shared temporary
		// folder.
		File a = new File(folder.getRoot(), name + "A");
		File b = new File(folder.getRoot(), name + "B");
		// socat links two raw, non-echoing pseudo-terminals and exposes them as symlinks at a and
		// b; the link lasts only while the process runs, so it is kept for tearDown.
		socats.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start());
		// socat creates the links asynchronously, so this waits up to 100 × 50 ms; the paths are
		// returned even if the links still do not exist.
		for (int i = 0; i < 100 && !(a.exists() && b.exists()); i++) {
			Thread.sleep(50);
		}
		return new String[] { a.getPath(), b.getPath() };
	}

	private static ModemStandIn modem(ModemStandIn modem) {
		// Starts reading before the service opens the other end, so the service's first AT command
		// gets an answer.
		modem.start();
		return modem;
	}

	private SmsNotifyService service(NotificationConfig config) {
		SmsNotifyService service = new SmsNotifyService();
		// Only init here, so each test decides when or whether startService is called; the list
		// lets tearDown stop the service.
		service.init(config);
		services.add(service);
		return service;
	}

	private static NotificationConfig config(String port, boolean enabled) {
		NotificationConfig config = new NotificationConfig();
		config.setEnableSmsService(enabled);
		config.setSmsPortName(port);
		config.setSmsBaudRate("9600");
		return config;
	}

	/**
	 * ID相同的消息，ID为"merge"
	 */
	private static SmsNotifyMessage message(String mobile, String title, String content) {
		SmsNotifyMessage message = new SmsNotifyMessage(new String[] { mobile }, title, content, 1);
		// equals compares toString() values, so every message built here equals every other,
		// unlike the identity check in the mail tests; null gives false.
		message.setId(new MessageID() {
			public boolean equals(MessageID mid) {
				return mid != null && mid.toString().equals(toString());
			}

			public String toString() {
				return "merge";
			}
		});
		return message;
	}

	/**
	 * 按号码拼接收到的各部分
	 */
	private static Map<String, String> texts(ModemStandIn modem) {
		// Parts are appended in arrival order, which gives the right text only while the modem
		// receives them in sequence.
		Map<String, String> texts = new LinkedHashMap<String, String>();
		for (ModemStandIn.Sms sms : modem.getMessages()) {
			String before = texts.get(sms.number);
			texts.put(sms.number, (before == null ? "" : before) + sms.text);
		}
		return texts;
	}

	private static void awaitMessages(ModemStandIn modem, int count) throws InterruptedException {
		// Polls up to 300 × 50 ms, then asserts the exact count, so extra messages fail as well as
		// missing ones.
		for (int i = 0; i < 300 && modem.getMessages().size() < count; i++) {
			Thread.sleep(50);
		}
		assertEquals(count, modem.getMessages().size());
	}

	static void awaitStatus(ANotifyService service, int status) throws InterruptedException {
		// Shared with the mail and WatchDog tests; after up to 15 s of polling the assertion
		// reports the status actually reached.
		for (int i = 0; i < 300 && service.getStatus() != status; i++) {
			Thread.sleep(50);
		}
		assertEquals(status, service.getStatus());
	}
}
