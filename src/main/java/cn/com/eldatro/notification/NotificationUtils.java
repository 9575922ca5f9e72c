/*
 * Lists serial port names by delegating to CommUtils.getComports.
 */
package cn.com.eldatro.notification;

import net.bsdn.sms.CommUtils;

public class NotificationUtils {
	/**
	 * 取得所有串口名称
	 * @return
	 */
	public final static String[] getSerialPorts(){
		return CommUtils.getComports();
	}
}
