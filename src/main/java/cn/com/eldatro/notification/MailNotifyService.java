/*
 * Queued mail service. Callers add messages with addMessage, and the worker thread started by
 * startService empties the queue through process, sending each message with sendMail. msgList is
 * shared by callers and the worker and guarded by locking on it; messages with equal MessageIDs
 * are merged rather than queued twice. SMTP settings flow from serverConfig into mailProps through
 * initializeService. onMailCommParamterChange stops, restarts or reloads the service when the
 * config changes at runtime.
 */
package cn.com.eldatro.notification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailNotifyService extends ANotifyService {
 	Session session =null; 
 	private LinkedList<MailNotifyMessage> msgList = new LinkedList<MailNotifyMessage>();//消息列表
 	private Properties mailProps =  new Properties(); //邮件相关属性
 	
 	/**
 	 * Consecutive send failures; only a successful send resets it to 0.
 	 */
 	private int errCount=0;
 	/**
 	 * 添加邮件消息到队列中，消息ID相同时只保留最新的。
 	 * @param message
 	 */
 	public void addMessage(MailNotifyMessage message){
 		synchronized(msgList){
 			boolean isFound=false;
 			for(int i=0;i<msgList.size();i++){
 				MessageID mid = msgList.get(i).getId();
 				if(mid!=null&&mid.equals(message.getId())){
 					// The queued entry keeps its position, so the updated recipients, content and
 					// title go out where the older entry stood.
 					msgList.get(i).setToMailAddr(message.getToMailAddrList());
 					msgList.get(i).setMsgContent(message.getMsgContent());
 					msgList.get(i).setMsgTitle(message.getMsgTitle());
 					isFound=true;
 					break;
 				}
 			}
 			if(!isFound)
 				msgList.add(message);
 			msgList.notify();
 		}
 	}
 	
 	/**
	 * 根据string类型接收邮件地址，转换为Address对象，并输出无效地址。以供邮件发送
	 * */
	private Address[] convertAddress(String[] addressList){
		List<Address> list = new ArrayList<Address>();
		StringBuilder sb = new StringBuilder("不合法的邮件地址:");
		for(String address :addressList) {
			try {
				list.add(new InternetAddress(address));
			} catch (AddressException e) {
				sb.append(address).append("\n");
			}
		}
		
		if(sb.length()>9)
			log.warn(new StringBuilder("发送邮件转换接收邮件地址列表出错，有部分地址不合法，").append(sb.toString()).toString());

		return list.toArray(new Address[list.size()]);

	}
 	/**
	 * 发送邮件操作
	 * @param message - 邮件消息载体
	 * @throws NotifyMessageException - 发送出错抛出此异常
	 */
 	private void sendMail(MailNotifyMessage message) throws NotifyMessageException {
 		log.info(new StringBuilder("发送通知邮件到地址：[").append(Arrays.toString(message.getToMailAddrList())).append("]").toString());
		Address[] toList = convertAddress(message.getToMailAddrList());
		if(toList.length == 0 ){ //没有合法地址
			throw new NotifyMessageException("发送邮件出错，接收邮件地址为空或都不合法");
		}
		Session session = Session.getInstance(mailProps, null);//创建邮件信息
		Transport transport = null;
		
 		try {
			transport = session.getTransport (); //取得代理邮件处理器
			session.setDebug(true);
			transport.connect(serverConfig.getSmtpAuthUser(), serverConfig.getSmtpAuthPwd());//连接邮件服务器
			
			MimeMessage mail = new MimeMessage(session); //创建邮件对象
			
			mail.setFrom(new InternetAddress(serverConfig.getFromAddress()));//设发件人
			
			mail.setSubject(message.getMsgTitle());//设置邮件标题
			MimeBodyPart bodyPart = new MimeBodyPart();//邮件正文对象
			bodyPart.setText(message.getMsgContent());// 邮件正文内容
			MimeMultipart part = new MimeMultipart();// 邮件内容对象
			part.addBodyPart(bodyPart);//邮件内容里添加正文
			mail.setContent(part); // 添加内容到邮件对象
			
			//收件人类型
			mail.addRecipients(Message.RecipientType.TO, toList);//接收邮件地址列表
				
			mail.setSentDate(new Date()); // 设置发送时间
			mail.setHeader("X-mailer", " e-Patch mail Notify"); //设置头部

			transport.sendMessage(mail, mail.getAllRecipients()); //发送邮件			
		
 		} catch (NoSuchProviderException e) { //邮件协议异常，无法取得smtp协议器
			log.error("发送邮件出错，无法获取Provider",e);
			throw new NotifyMessageException("发送邮件出错，无法获取Provider!");
		} catch (MessagingException e) { //邮件消息异常，无法连接
			log.error("连接邮件服务器发生错误",e);
			throw new NotifyMessageException("发送邮件出错，连接邮件服务器出错!");
		}finally{
			if(transport!=null)
				try {
					transport.close(); //邮件处理器代理关闭。
				} catch (MessagingException e) {
				}
		}
 	}

	@Override
	protected void initializeService() {
		// Properties is a Hashtable and rejects null values, which is why null config strings
		// become empty ones before this runs. Keys are overwritten in place on reload.
		mailProps.put("mail.transport.protocol", "smtp");
		mailProps.put("mail.host", this.serverConfig.getSmtpHost());
		mailProps.put("mail.smtp.port", this.serverConfig.getSmtpPort());
		mailProps.put("mail.user", this.serverConfig.getSmtpAuthUser());
		mailProps.put("mail.from", this.serverConfig.getFromAddress());
		
 	}

	@Override
	protected void process() {
		// Empties the whole queue in one call with a 500 ms pause between messages; run's
		// sleepTime pause only comes after this returns.
		while(!msgList.isEmpty()){
			// In STATUS_ERROR the queue is left as it is and run keeps calling process; sending
			// resumes once onMailCommParamterChange sets STATUS_RUN.
			if(status==ANotifyService.STATUS_ERROR){
 				return;
			}
			MailNotifyMessage message=null;
			synchronized(msgList){
				message=msgList.removeFirst();
 			}
			if(message==null)
 				continue;
			try {
				sendMail(message);
				this.errCount=0;
			} catch (NotifyMessageException e1) {
				
					// A failed message goes back to the head and is retried; after maxErrCount
					// failures in a row it is dropped and the status becomes STATUS_ERROR.
					errCount++;
					// With maxErrCount 3, the first and second failures put the message back at
					// the head for another try after 500 ms. The third failure sets STATUS_ERROR
					// without putting it back. errCount stays at 3, so after recovery a single
					// failure reaches the limit again.
					if(errCount>=maxErrCount){
						setStatus(ANotifyService.STATUS_ERROR);
						return;
					}
					synchronized(msgList){
						msgList.addFirst(message);
					}
					log.error(new StringBuilder("发送邮件出错").append(e1.toString()).toString());
			}
 			try {
				Thread.sleep(500); //休息500毫秒
			} catch (InterruptedException e) {
 				break;
			}
		}
		
		
	}

	@Override
	public void startService() {
		// While a worker is alive, repeated calls don't start a second thread.
		if(serviceThread!=null&&serviceThread.isAlive())
			return ;
		try {
			Session.getInstance(mailProps, null);
			serviceThread=new Thread(this);
			serviceThread.setName("邮件服务线程");
			isStop=false;
			serviceThread.start();
			startErrCount=0;
		} catch (Exception e) {
			setStatus(STATUS_ERROR);
			startErrCount++;
			log.warn("启动邮件发送线程出错",e);
		}
		
	}
	@Override
	public void stopService() {
		isStop=true;
		if(serviceThread!=null&&serviceThread.isAlive()){
			// The interrupt wakes the worker from either sleep; run then leaves its loop because
			// isStop is already true.
			serviceThread.interrupt();
			try {
				serviceThread.join();
				serviceThread=null;
			} catch (InterruptedException e) {
 			}	
			// Pending messages are discarded only when a live worker was stopped; a queue filled
			// while stopped is kept.
			synchronized(msgList){
				msgList.clear();
			}
		}
		setStatus(STATUS_STOP);
	}
	public synchronized void onMailCommParamterChange(NotificationConfig config) {
		if(config.getFromAddress()==null)
			config.setFromAddress("");
		if(config.getSmtpAuthPwd()==null)
			config.setSmtpAuthPwd("");
		if(config.getSmtpAuthUser()==null)
			config.setSmtpAuthUser("");
		if(config.getSmtpHost()==null)
			config.setSmtpHost("");
		if(config.getSmtpPort()==null)
			config.setSmtpPort("");
		if(this.serverConfig.isEnableEmailService()&&!config.isEnableEmailService()){ //参数发生关闭邮件服务
			this.serverConfig = config;
 			stopService();
 			return;
 		}else if(!this.serverConfig.isEnableEmailService()&&config.isEnableEmailService()){ //参数启用邮件服务
			// Enabling: stop any old worker, then init with the new config. It is a different
			// object, so mailProps is reloaded.
			stopService();
 			this.init(config);
 			this.startService();
 			return;
 		} 
 		try {
			// Neither side is null here, because config was normalized above and serverConfig was
			// normalized when it was stored. Equal SMTP fields with the same enable flag leave
			// nothing to apply.
			if(config.getFromAddress().equals(this.serverConfig.getFromAddress())
 				&&config.getSmtpAuthPwd().equals(this.serverConfig.getSmtpAuthPwd())
 				&&config.getSmtpAuthUser().equals(this.serverConfig.getSmtpAuthUser())
 				&&config.getSmtpHost().equals(this.serverConfig.getSmtpHost())
 				&&config.getSmtpPort().equals(this.serverConfig.getSmtpPort())){//配置没有发生改变，不需要做任何改变。
 				return ;
 			}
 			log.info("***********邮件服务参数发生变化，正在应用新参数****************");
 			this.serverConfig = config;
 			this.initializeService();
 			Session.getInstance(mailProps, null);
  			// Resetting to STATUS_RUN is what lets process send again after STATUS_ERROR, but only
  			// while the worker isn't stopped.
  			if(!isStop)
 				setStatus(ANotifyService.STATUS_RUN);
		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
		}
		
		
	}
}
