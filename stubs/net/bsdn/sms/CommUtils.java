/*
 * Stand-in for the outside SMS library net.bsdn.sms, which no registry serves: a small working
 * replacement with only the members that this project calls.
 */
package net.bsdn.sms;

import com.fazecast.jSerialComm.SerialPort;

public class CommUtils {
	/**
	 * 取得本机所有串口名称，可直接作为SerialTransport的端口名
	 * @return
	 */
	public static String[] getComports(){
		SerialPort[] ports = SerialPort.getCommPorts();
		String[] names = new String[ports.length];
		for (int i = 0; i < ports.length; i++) {
			names[i] = ports[i].getSystemPortPath();
		}
		return names;
	}
}
