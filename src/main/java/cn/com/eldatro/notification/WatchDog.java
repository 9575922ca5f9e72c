/*
 * Monitors registered notification services from its own thread and checks them every five
 * seconds. A service found in STATUS_ERROR is restarted by stopService, STATUS_STARTING and
 * startService, as long as its startErrCount is below maxErrCount or maxErrCount equals
 * RETRY_ALLWAYS. cancel ends the loop and waits for the thread to finish.
 */
package cn.com.eldatro.notification;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 内置服务线程监视
 */
public class WatchDog extends Thread {

	private volatile boolean isStop = false;

	private List<ANotifyService> serviceList = new ArrayList<ANotifyService>();

	private Log log = LogFactory.getLog(WatchDog.class);

	public WatchDog() {
		
	}

	/**
	 * 增加监视器
	 * 
	 * @param targetserv
	 */
	public void addWatch(ANotifyService targetserv) {
		// A service is registered once; adding it again has no effect.
		if (serviceList.contains(targetserv) == false) {
			serviceList.add(targetserv);
		}
	}

	/**
	 * 移除监视器
	 * 
	 * @param targetserv
	 */
	public void removeWatch(ANotifyService targetserv) {
		serviceList.remove(targetserv);
	}

	public void cancel() {
		isStop = true;
		// The interrupt cuts the five-second sleep short, so join returns promptly.
		this.interrupt();
		try {
			this.join();
		} catch (InterruptedException e) {
		}		
	}

	/*
	 * 默认过程
	 */
	public void run() {
		/*
		 * 在工作线程中需要添加一个sleep，否则：<br> 1.cancel对interrupt不起作用<br>
		 * 2.占用CPU<br>
		 */

		log.info("通知服务状态监视线程启动....");
		while (isStop == false) {
			try {
				// The sleep comes first, so the first check happens five seconds after the thread
				// starts.
				sleep(5000);
				for (int i = 0; i < serviceList.size(); i++) {
					ANotifyService service = serviceList.get(i);
					if (service.getStatus() == ANotifyService.STATUS_ERROR) {
						// 如果发现异常，并且启动异常次数未达到最大值则重启该服务
						if (service.startErrCount < service.maxErrCount
								|| service.maxErrCount == ANotifyService.RETRY_ALLWAYS) {
							log.warn("服务[" + service.getClass().getName()
									+ "]发生异常！重新启动服务...");
							try {
								service.stopService();
								service.setStatus(ANotifyService.STATUS_STARTING);
								service.startService();
							} catch (Exception ex) {
								log.warn("重启服务["
										+ service.getClass().getName() + "]发生错误"
										+ ex.toString());
							}
						}
					}
				}
			} catch (InterruptedException e) {
				// An interrupt during the sleep ends monitoring even if cancel was not called.
				isStop = true;
			}
		}
	}
}
