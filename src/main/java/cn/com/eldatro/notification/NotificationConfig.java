package cn.com.eldatro.notification;

/**
 * 通知服务器配置类，任何一个服务器均使用此配置类
 */
public class NotificationConfig {
	
	/**
	 * The email fields feed the mail service; the service compares them field by field to detect
	 * parameter changes.
	 */
	private boolean isEnableEmailService; //是否启用邮件
 	private String smtpHost; //smtp主机地址	
 	/**
 	 * Stored as text. It is compared for changes and placed into the mail properties as
 	 * mail.smtp.port.
 	 */
 	private String smtpPort; //  smtp端口	
 	private String smtpAuthUser; //认证时smtp用户名
 	private String smtpAuthPwd; // 认证时smtp密码
 	private String fromAddress; //邮件所使用的发信地址
 	
 	private boolean isEnableSmsService; //是否启用手机短信
 	private String smsPortName; //短信使用的RS232串口名
    private String smsBaudRate; //短信使用的RS232串口波特率
 	
    /**
     * 是否开启邮件服务
     * @return
     */
	public boolean isEnableEmailService() {
		return isEnableEmailService;
	}
	/**
	 * 是否开启邮件服务
	 * @param isEnableEmailService
	 */
	public void setEnableEmailService(boolean isEnableEmailService) {
		this.isEnableEmailService = isEnableEmailService;
	}
	/***
	 * 是否开启短信服务
	 * @return
	 */
	public boolean isEnableSmsService() {
		return isEnableSmsService;
	}
	/**
	 * 是否开启短信服务
	 * @param isEnableSmsService
	 */
	public void setEnableSmsService(boolean isEnableSmsService) {
		this.isEnableSmsService = isEnableSmsService;
	}
	/**
	 * 短信波特率
	 * @return
	 */
	public String getSmsBaudRate() {
		return smsBaudRate;
	}
	/***
	 * 短信波特率
	 * @param smsBaudRate
	 */
	public void setSmsBaudRate(String smsBaudRate) {
		this.smsBaudRate = smsBaudRate;
	}
	/***
	 * 短信串口名
	 * @return
	 */
	public String getSmsPortName() {
		return smsPortName;
	}
	/***
	 * 短信串口名
	 * @param smsPortName
	 */
	public void setSmsPortName(String smsPortName) {
		this.smsPortName = smsPortName;
	}
	/**
	 * smtp密码
	 * @return
	 */
	public String getSmtpAuthPwd() {
		return smtpAuthPwd;
	}
	/**
	 * smtp密码
	 * @param smtpAuthPwd
	 */
	public void setSmtpAuthPwd(String smtpAuthPwd) {
		this.smtpAuthPwd = smtpAuthPwd;
	}
	/**
	 * smtp用户名
	 * @return
	 */
	public String getSmtpAuthUser() {
		return smtpAuthUser;
	}
	 /**
	  * smtp用户名
	  * @param smtpAuthUser
	  */
	public void setSmtpAuthUser(String smtpAuthUser) {
		this.smtpAuthUser = smtpAuthUser;
	}
	/**
	 * smtp主机
	 * @return
	 */
	public String getSmtpHost() {
		return smtpHost;
	}
	/**
	 * smtp主机
	 * @param smtpHost
	 */
	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}
	/**
	 * smtp端口
	 * @return
	 */
	public String getSmtpPort() {
		return smtpPort;
	}
	/**
	 * smtp端口
	 * @param smtpPort
	 */
	public void setSmtpPort(String smtpPort) {
		this.smtpPort = smtpPort;
	}
	
	/**
	 * 取得邮件发件人地址
	 * @return
	 */
	public String getFromAddress() {
		return fromAddress;
	}
	/**
	 * 邮件发件人地址
	 * @param fromAddress
	 */
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}
   
}
