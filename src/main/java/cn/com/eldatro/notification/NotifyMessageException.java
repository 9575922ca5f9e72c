/*
 * Checked exception for a failed send; both mail senders throw it with a message only and log the
 * JavaMail cause separately.
 */
package cn.com.eldatro.notification;

/**
 * 消息异常，发送消息时出现失败抛出此异常
 */
public class NotifyMessageException extends Exception {

	private static final long serialVersionUID = 8761039240802585482L;
	public NotifyMessageException(){
		
	}
	public NotifyMessageException(String message){
		super(message);
	}
	public NotifyMessageException(Throwable t){
		super(t);
	}
	public NotifyMessageException(String message,Throwable t){
		super(message,t);
	}

}
