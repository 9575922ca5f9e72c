/*
 * Adds recipient addresses to the inherited title, content and priority. The four-argument
 * constructor sets no MessageID, so addMessage never matches a queued copy of it.
 */
package cn.com.eldatro.notification;

/**
 * 定义邮件消息对象。
 */
public class MailNotifyMessage extends NotifyMessage {
	
	private String[] toMailAddrList; //接收通知邮件的地址

    public MailNotifyMessage(){
    	
    }

	public MailNotifyMessage(String[] toMailAddrList,String msgTitle,String msgContent,int priorityLevel) {
		super(msgTitle,msgContent,priorityLevel);
		this.toMailAddrList=toMailAddrList;
	}
   
	public String[] getToMailAddrList(){
		return toMailAddrList;
	}
  	
	/**
	 * 设置接收通知邮件的地址
	 * @param toMailAddrList
	 */
	public void setToMailAddr(String[] toMailAddrList) {
		this.toMailAddrList = toMailAddrList;
	}
   
}
