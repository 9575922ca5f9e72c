/*
 * Sends queued SMS notifications through a serial modem on the service thread, one phone number at
 * a time. addMessage queues or updates messages under the msgList monitor, and process drains the
 * queue, sending each number through smsTransport under transportLock and recording progress in
 * sentOffset. A send failure puts the message back and sets STATUS_ERROR so WatchDog restarts the
 * service. onSmsCommParamterChange stops, starts or reopens the port when the configuration
 * changes, and the transport is swapped only while transportLock is held.
 */
package cn.com.eldatro.notification;

import java.util.LinkedList;

import net.bsdn.sms.SerialTransport;
import net.bsdn.sms.TransportException;
import net.bsdn.sms.codec.OutgoingSms;

/**
 * 短信服务线程，通过短信Modem发送短信
 */
public class SmsNotifyService extends ANotifyService{
	
	/**
	 * Built by initializeService from the configured port and baud rate, and null while SMS is
	 * disabled; onSmsCommParamterChange replaces it only while holding transportLock.
	 */
	private SerialTransport smsTransport;
	
	/**
	 * 发送短信与端口参数变更时更换smsTransport互斥
	 */
	private final Object transportLock = new Object();
	
	/**
	 * 短信消息队列
	 */
	private LinkedList<SmsNotifyMessage> msgList = new LinkedList<SmsNotifyMessage>();

	public SmsNotifyService()
	{
	}

	@Override
	protected void initializeService()
	{
		// With SMS disabled no transport is built; stopService then has no port to close.
		if(serverConfig.isEnableSmsService()==false)
		{
			this.isStop=true;
			return;
		}
		smsTransport = new SerialTransport(serverConfig.getSmsPortName(), Integer.valueOf(serverConfig.getSmsBaudRate()), 8, 1);
		smsTransport.setDebug(true);
	}
	
	/**
	 * 添加一条短信消息，若队列中已有相同ID的消息则更新该消息
	 * 
	 * @param message
	 */
	public void addMessage(SmsNotifyMessage message)
	{
		synchronized (msgList) {
			boolean exist = false;
			// Matching is by id, and a message whose id is null never matches and is always
			// appended; adding id 7 twice leaves one entry holding the newer numbers and text.
			for (int i = 0; i < msgList.size(); i++) {
				if (msgList.get(i).id != null && msgList.get(i).id.equals(message.id)) {
					msgList.get(i).setMobiles(message.getMobiles());
					msgList.get(i).setMsgContent(message.getMsgContent());
					msgList.get(i).setMsgTitle(message.getMsgTitle());
					msgList.get(i).sentOffset = 0; //号码列表已更换，从头发送
					exist = true;
					break;
				}
			}
			if (!exist) {
				msgList.add(message);
			}
			// Wakes one thread waiting on the msgList monitor, if any, so a new or updated message
			// is picked up.
			msgList.notify();
		}
	}

	@Override
	protected void process() {
		while (msgList.isEmpty() == false ) {
			// 如果线程状态发生了变化，则立即退出
			if (getStatus() == STATUS_ERROR) {
				return;
			}
			SmsNotifyMessage message = null;

			synchronized (msgList) {
				// The emptiness check runs outside the lock; only the removal itself is guarded.
				message = msgList.removeFirst();
			}

			if (message == null) {
				continue;
			}

			// Title and content joined by a newline form the text sent to every number of the
			// message.
			String msg = message.getMsgTitle()+"\n"+message.getMsgContent();

			// 从上次发送中断的位置继续发送
			for (int i=message.sentOffset;i<message.getMobiles().length;i++) {
				OutgoingSms sms = new OutgoingSms(message.getMobiles()[i], "", msg,8);
				try {
				  // Holding transportLock stops onSmsCommParamterChange from closing or replacing
				  // the port in the middle of a send.
				  synchronized (transportLock) {
					  smsTransport.sendMessage(sms);
				  }
				  // The offset advances only after a successful send; with three numbers and a
				  // failure on the second, sentOffset stays 1 and the requeued message resumes at
				  // the second number.
				  message.sentOffset++;
				} catch (TransportException e) {
				  log.error("发送短信出错",e);	
				  // The failed message goes back to the head so it is retried before newer ones;
				  // STATUS_ERROR then lets the watchdog restart the service.
				  synchronized (msgList) {
					  msgList.addFirst(message);
				  }
				  this.setStatus(STATUS_ERROR);
				  return;
				}
			}
			
			try {
				// Half-second pause between messages; an interrupt, as sent by stopService, ends
				// processing and leaves the rest of the queue in place.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}

		}
	}

	@Override
	public void startService() {
		if (this.serviceThread != null && this.serviceThread.isAlive()) {
			log.warn("线程已经启动...");
			return;
		}
		log.info("启动短信服务线程...");
		try {
			// The port opens before any thread is created; if it fails, status becomes
			// STATUS_ERROR and startErrCount grows, which WatchDog compares with maxErrCount
			// before retrying.
			smsTransport.openConnection();
			startErrCount = 0;
			serviceThread = new Thread(this);
			serviceThread.setName("短信服务线程");
			this.isStop = false;
			serviceThread.start();
			this.setStatus(STATUS_RUN);
			log.info("启动短信服务线程...成功！");

		} catch (Exception e) {
			this.setStatus(STATUS_ERROR);
			this.startErrCount++;
			log.warn("启动短信发送线程打开通信端口出错，错误内容：", e);
		}
	}

	@Override
	public void stopService() {
		    try {  
		    	this.isStop = true;
		    	if(this.serviceThread!=null&&this.serviceThread.isAlive())
		    	{
				  log.info("关闭服务线程....");
		    	  this.serviceThread.interrupt();
				  try {
							// Waits at most five seconds for the thread to end; the queue is
							// cleared only when a live thread was found.
							this.serviceThread.join(5000);
							serviceThread = null;
					} catch (InterruptedException e) {
							;
					}
				  synchronized (msgList) {
					  this.msgList.clear();
				  }
				  this.setStatus(STATUS_STOP);
				  log.info("关闭服务线程....完成。");
		    	}
		    	
		    	// The port is closed even when no thread was running; a close failure is logged
		    	// and skips the final status update.
		    	if(smsTransport!=null)
		    		smsTransport.closeConnection();
		    	this.setStatus(STATUS_STOP);
				log.info("关闭服务连接....完成。");
		    } catch (TransportException ex) {  
		        log.warn("关闭和Modem的通讯出错"+ex.toString());  
		    } 
	}

	public synchronized void onSmsCommParamterChange(NotificationConfig config) {
		// 关闭短信发送服务
		if (serverConfig.isEnableSmsService() && config.isEnableSmsService()==false) {
			// 发送关闭短信发送线程
			this.serverConfig = config;
			stopService();
		} else if (serverConfig.isEnableSmsService() == false
				&& config.isEnableSmsService()) {
			// 启动短信发送服务
			this.stopService();
			// init receives the new config before startService opens the port.
			this.init(config);
			this.startService();
		} else {
			try {
				// 如果参数未发生变化
				if(config.getSmsBaudRate().equals(serverConfig.getSmsBaudRate())&&config.getSmsPortName().equals(serverConfig.getSmsPortName())){
					return;
				}	
				log.info("***********短信服务参数发生变化，正在应用新参数****************");
				// 更换端口期间发送线程等待，不使用已关闭或为null的smsTransport
				synchronized (transportLock) {
				// Close, rebuild and reopen all run under transportLock, so a sending thread
				// blocks until the new port is open or its opening has failed.
				try {  
					smsTransport.closeConnection();
			    	smsTransport = null;
			    	Thread.sleep(500);
					log.info("关闭服务连接....完成。");
			    } catch (TransportException ex) {  
			        log.warn("关闭和Modem的通讯出错"+ex.toString());  
			        ex.printStackTrace();
			    }
			    this.serverConfig = config;
			    this.initializeService();
			    try {
					smsTransport.openConnection();
					log.info("连接服务连接....完成。");
					startErrCount = 0;
					// Status returns to STATUS_RUN only if the service is not stopped; a failed
					// open is only logged and leaves the status unchanged.
					if(!isStop)
						this.setStatus(STATUS_RUN);
				} catch (TransportException e) {
					e.printStackTrace();
					log.warn("打开通信端口出错，错误内容："+e.toString());
				}
				} //transportLock
			} catch (Exception e) {
				    log.error(e);
					e.printStackTrace();
			}
		    
		}
	}
}
