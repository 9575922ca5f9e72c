/*
 * Stand-in for the outside SMS library net.bsdn.sms, which no registry serves: a small working
 * replacement with only the members that this project calls.
 */
package net.bsdn.sms;

/**
 * 与短信Modem通讯出错时抛出此异常
 */
public class TransportException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransportException(String message){
		super(message);
	}
	public TransportException(String message,Throwable t){
		super(message,t);
	}

}
