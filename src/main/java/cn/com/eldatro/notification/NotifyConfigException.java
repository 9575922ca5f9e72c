/*
 * Configuration error in the NotifyException family; each of the three constructors passes its
 * message and cause straight to the superclass.
 */
package cn.com.eldatro.notification;

/**
 * 定义通知服务配置异常
 */
public class NotifyConfigException extends NotifyException {

	private static final long serialVersionUID = 3227198905509142441L;
	public NotifyConfigException(String message) {
		super(message);
	}

	public NotifyConfigException(Throwable cause) {
		super(cause);
	}

	public NotifyConfigException(String message, Throwable cause) {
		super(message, cause);
	}

}
