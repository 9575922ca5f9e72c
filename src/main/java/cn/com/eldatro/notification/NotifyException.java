/*
 * Checked exception for notification-service failures, carrying a message, a cause, or both.
 */
package cn.com.eldatro.notification;

/**
 * 通知服务异常基类
 */
public class NotifyException extends Exception {

	private static final long serialVersionUID = -4650286311860476214L;

	public NotifyException(String message){
		super(message);
	}
	public NotifyException(Throwable t){
		super(t);
	}
	public NotifyException(String message,Throwable t){
		super(message,t);
	}

}
