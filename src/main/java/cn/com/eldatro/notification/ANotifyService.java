/*
 * Runs a subclass's process() over and over on its own thread until isStop is set. Subclasses
 * supply initializeService, process, startService and stopService. init turns null SMTP strings in
 * the config into empty strings, stores the config and calls initializeService; run does the same
 * initialization itself if init was never called. Each pass of the loop marks the service busy,
 * calls process, logs anything thrown so the loop keeps going, then sleeps sleepTime milliseconds.
 * An interrupt during that sleep ends the loop. Status is read and written through synchronized
 * accessors.
 */
package cn.com.eldatro.notification;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 通知服务基类，实现线程管理
 * */
public abstract class ANotifyService implements Runnable{
	protected NotificationConfig serverConfig; //服务器配置
	public static final int STATUS_STARTING=5; //服务启动中
 	public static final int STATUS_RUN=1; //服务状态运行中
	public static final int STATUS_STOP=0; //服务状态停止中
	public static final int STATUS_ERROR=2; //服务状态错误
	public static final int RETRY_ALLWAYS=-1;//重试总是
	protected int sleepTime=2000; //循环体里停顿时间
	/**
	 * Volatile because stopService sets it from another thread while run polls it.
	 */
	protected volatile boolean isStop=false;//是否停止标志
	protected Log log = LogFactory.getLog(ANotifyService.class);
	protected int startErrCount=0; //一次启动错误计数
	protected int maxErrCount=3; //最大错误次数
	protected volatile int status=STATUS_STOP; //服务初始为关闭状态
	protected Thread serviceThread; //服务线程
	protected abstract void initializeService(); //初始化服务
 	protected abstract void process(); //在循环条件中处理
	protected boolean isInited=false ; //服务是否已初始化
 	public abstract void startService ();   //启动
 	public abstract void stopService(); //停止
	protected boolean isFree=true; //服务是否当前空闲
 	/**
	* 初始化服务
	* @param config
 	*/
	public void init(NotificationConfig config) {
		// NotificationConfig defines no equals, so this is an identity check. Passing the same
		// object again after initialization does nothing, while any other object, even with equal
		// fields, reinitializes.
		if(!isInited||!config.equals(this.serverConfig)){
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
			this.serverConfig = config;
			initializeService(); //加载配置参数
  			isInited=true;
		}
	}
 	public void run() {
		if(!isInited){
			initializeService();
			isInited=true;
		}
		setStatus(STATUS_RUN);
		while (!isStop) {
 			try {
 				isFree=false;
 				process();
 				isFree=true;
 			} catch (Throwable e) {
 				log.error("Service运行出错",e);
 			}
			try {
				Thread.sleep(sleepTime); //最小休息
			} catch (InterruptedException e) {
 				break;
			}
		}
   	}
	/**
	 * 取得最大错误计数
	 * @return
	 */
	public int getMaxErrCount() {
		return maxErrCount;
	}
	/**
	 * 设置最大错误计数
	 * @param maxErrCount
	 */
	public void setMaxErrCount(int maxErrCount) {
		this.maxErrCount = maxErrCount;
	}
 	public synchronized int getStatus() {
		return status;
	}
	public synchronized void setStatus(int status) {
		this.status = status;
	}
 	/**
	 * 取得一次启动错误计数
	 * @return
	 */
	public int getStartErrCount() {
		return startErrCount;
	}
 	/**
	 * 设置一次启动错误计数
	 * @param startErrCount
	 */
	public void setStartErrCount(int startErrCount) {
		this.startErrCount = startErrCount;
	}
 	/**
	 * 是否空闲
	 * @return
	 */
	public boolean isFree() {
 		return isFree;
	}
 
 }
