/*
 * Sends one mail per call, synchronously, through JavaMail, using SMTP settings kept in its own
 * fields. init fills those fields and mailProps, and each send builds a fresh Session from
 * mailProps. sendNotifyMessage casts to MailNotifyMessage and passes it to sendMail. sendMail
 * parses recipients with convertAddress and reports every JavaMail failure as a
 * NotifyMessageException, logging the cause. main sends a test message to the host named by its
 * first argument.
 */
package cn.com.eldatro.notification;

import java.util.ArrayList;
import java.util.Date;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 实现对邮件消息载体协议的封装，创建、发送邮件通知信息
 * 目前属于同步发送方式，一条一条来
 */
public class MailNotifyProvider implements NotifyProvider {

	private Log log = LogFactory.getLog(MailNotifyProvider.class);//日志对象
	
	private String frmAddress = "notifyuser@mail.example"; //邮件储存发件人的地址
	private String smtpHost = "192.168.7.3"; //邮件服务器
	private String smtpUser = "notifyuser";    //邮件服务器用户名
	private String smtpPassword = "PASSWORD";//邮件服务器密码
	
	private Properties mailProps =  new Properties(); //邮件相关属性
	
	/**
	 * Must run before any send, since mailProps starts empty and only this method fills it;
	 * calling it again overwrites the same keys.
	 */
	public void init(String smtpHost,String smtpUser,String smtpPassword,String frmAddress){
		this.smtpHost = smtpHost;
		this.smtpUser = smtpUser;
		this.smtpPassword = smtpPassword;
		this.frmAddress = frmAddress;
		
		mailProps.put("mail.transport.protocol", "smtp");
		mailProps.put("mail.host", this.smtpHost);
		mailProps.put("mail.user", this.smtpUser);
		mailProps.put("mail.from", this.frmAddress);
	}
	
	public void sendNotifyMessage(NotifyMessage message) throws NotifyMessageException {
		// A message of any other NotifyMessage subclass fails here with ClassCastException before
		// any network work.
		sendMail((MailNotifyMessage)message);
	}

	public static void main(String[] args){
		MailNotifyMessage message = new MailNotifyMessage();
		message.setMsgTitle("测试邮件中英文");
		message.setMsgContent("测试邮件中文件正文message code s as 1234546677asd asdf asdf asf asf as \n\r \r\n");
		message.setToMailAddr(new String[]{"testuser@mail.example","notifyuser@mail.example"});
		
		MailNotifyProvider provider = new MailNotifyProvider();
		provider.init(args[0], "testuser", "PASSWORD", "testuser@mail.example"); //args[0]: smtp主机
		
		try {
			provider.sendNotifyMessage(message);
		} catch (NotifyMessageException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据string类型接收邮件地址，转换为Address对象，并输出无效地址。以供邮件发送
	 * */
	private Address[] convertAddress(String[] addressList){

		List<Address> list = new ArrayList<Address>();

		StringBuilder sb = new StringBuilder("不合法的邮件地址:");
		
		// Each string is parsed on its own, so if one of three addresses is bad it is logged and
		// the other two still receive the mail.
		for(String address :addressList) {
			try {
				list.add(new InternetAddress(address));
			} catch (AddressException e) {
				sb.append(address).append("\n");
			}
		}
		// The prefix holds 9 characters, so a longer builder means at least one rejected address
		// was appended.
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

		Address[] toList = convertAddress(message.getToMailAddrList());
		// Checked before any connection opens, so an empty or all-invalid list costs no server
		// round trip.
		if(toList.length == 0 ){ //没有合法地址
			throw new NotifyMessageException("发送邮件出错，接收邮件地址为空或都不合法");
		}

		Session session = Session.getInstance(mailProps, null);//创建邮件信息
		Transport transport = null;
		
 		try {
			transport = session.getTransport (); //取得代理邮件处理器
			// The host comes from mail.host in mailProps; only the credentials are passed here.
			transport.connect(smtpUser, smtpPassword);//连接邮件服务器
			
			MimeMessage mail = new MimeMessage(session); //创建邮件对象
			
			mail.setFrom(new InternetAddress(frmAddress));//设发件人
			
			mail.setSubject(message.getMsgTitle());//设置邮件标题
			MimeBodyPart bodyPart = new MimeBodyPart();//邮件正文对象
			bodyPart.setText(message.getMsgContent());// 邮件正文内容
			MimeMultipart part = new MimeMultipart();// 邮件内容对象
			part.addBodyPart(bodyPart);//邮件内容里添加正文
			mail.setContent(part); // 添加内容到邮件对象
			
			//收件人类型
			mail.addRecipients(Message.RecipientType.TO, toList);//接收邮件地址列表
				
			mail.setSentDate(new Date()); // 设置发送时间
			mail.setHeader("X-mailer", "e-Patch Notify"); //设置头部

			// Only TO recipients were added, so getAllRecipients returns the toList addresses.
			transport.sendMessage(mail, mail.getAllRecipients()); //发送邮件			
		
 		} catch (NoSuchProviderException e) { //邮件协议异常，无法取得smtp协议器
			log.error("发送邮件出错，无法获取Provider",e);
			throw new NotifyMessageException("发送邮件出错，无法获取Provider!");
		} catch (MessagingException e) { //邮件消息异常，无法连接
			log.error("连接邮件服务器发生错误",e);
			throw new NotifyMessageException("发送邮件出错，连接邮件服务器出错!");
		}finally{
			// Close errors are swallowed so they can't replace an exception already thrown from
			// the try block.
			if(transport!=null)
				try {
					transport.close(); //邮件处理器代理关闭。
				} catch (MessagingException e) {
				}
		}

 	}

}
