/*
 * Sending contract; MailNotifyProvider implements it by casting to MailNotifyMessage.
 */
package cn.com.eldatro.notification;

/**
 * 通知服务提供接口，定义一个消息提供通用基础操作
 */
public interface NotifyProvider {
	public void sendNotifyMessage(NotifyMessage message) throws NotifyMessageException;
}
