/*
 * Adds recipient mobile numbers to NotifyMessage's title, content and priority. The three-argument
 * constructor leaves mobiles null until setMobiles is called, and no constructor here sets a
 * MessageID.
 */
package cn.com.eldatro.notification;

public class SmsNotifyMessage extends NotifyMessage{
	
	private String[] mobiles; //接收信息的手机号
	
    int sentOffset;
   
	public SmsNotifyMessage(){
		
	}
	
	public String[] getMobiles(){
 		return mobiles;
	}
   /**
    * 设置接收信息的手机号
    * @param mobiles 手机号
    */
 	public void setMobiles(String[] mobiles) {
		this.mobiles = mobiles;
	}

	public SmsNotifyMessage(String[] mobiles,String msgTitle,String msgContent,int priorityLevel) {
		super(msgTitle,msgContent,priorityLevel);
 		this.mobiles=mobiles;
	}
	
	/**
	 * 创建不含手机号的短信消息
	 * @param msgTitle
	 * @param msgContent
	 * @param priorityLevel
	 */
	public SmsNotifyMessage(String msgTitle,String msgContent,int priorityLevel) {
		super(msgTitle,msgContent,priorityLevel);
 	}
	
	 
   
}
