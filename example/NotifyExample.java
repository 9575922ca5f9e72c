/*
 * Builds one NotificationConfig from the four command-line arguments (SMTP host, SMTP port, serial
 * port name, baud rate) and initialises and starts a mail service and an SMS service from it. Both
 * services go under one WatchDog. One alarm is then queued on each service, and after a fixed wait
 * both statuses are printed and everything is stopped.
 */
import cn.com.eldatro.notification.MailNotifyMessage;
import cn.com.eldatro.notification.MailNotifyService;
import cn.com.eldatro.notification.NotificationConfig;
import cn.com.eldatro.notification.SmsNotifyMessage;
import cn.com.eldatro.notification.SmsNotifyService;
import cn.com.eldatro.notification.WatchDog;

/**
 * 嵌入通知库的程序示例：启动邮件、短信服务和监视线程，各发送一条通知后停止。
 * 参数：SMTP主机 SMTP端口 短信串口名 波特率
 */
public class NotifyExample {

	/**
	 * Needs at least four arguments: with fewer, the args[...] reads throw
	 * ArrayIndexOutOfBoundsException before any service starts.
	 */
	public static void main(String[] args) throws InterruptedException {
		NotificationConfig config = new NotificationConfig();
		config.setEnableEmailService(true);
		config.setSmtpHost(args[0]);
		config.setSmtpPort(args[1]);
		config.setSmtpAuthUser("notifyuser");
		config.setSmtpAuthPwd("PASSWORD");
		config.setFromAddress("notifyuser@mail.example");
		config.setEnableSmsService(true);
		config.setSmsPortName(args[2]);
		config.setSmsBaudRate(args[3]);

		MailNotifyService mailService = new MailNotifyService();
		mailService.init(config);
		mailService.startService();
		SmsNotifyService smsService = new SmsNotifyService();
		smsService.init(config);
		smsService.startService();
		WatchDog watchDog = new WatchDog();
		watchDog.addWatch(mailService);
		watchDog.addWatch(smsService);
		watchDog.start();

		mailService.addMessage(new MailNotifyMessage(new String[] { "zhang@mail.example", "li@mail.example" }, "机房告警", "1号机房温度超过35度，请及时处理。", 1));
		smsService.addMessage(new SmsNotifyMessage(new String[] { "13800000001", "13800000002" }, "机房告警", "1号机房温度超过35度，请及时处理。", 1));
		// Sending is done off the main thread, so these statuses show whatever state the services
		// reached within the five seconds, not necessarily a finished send.
		Thread.sleep(5000); //等待发送

		System.out.println("邮件服务状态：" + mailService.getStatus());
		System.out.println("短信服务状态：" + smsService.getStatus());
		mailService.stopService();
		smsService.stopService();
		watchDog.cancel();
	}
}
