/*
 * Stand-in for the outside SMS library net.bsdn.sms, which no registry serves: a small working
 * replacement with only the members that this project calls, built on jSerialComm.
 */
package net.bsdn.sms;

import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import net.bsdn.sms.codec.OutgoingSms;

/**
 * 通过串口连接的GSM Modem发送短信（PDU模式的AT命令）
 */
public class SerialTransport {

	private static final int ANSWER_TIMEOUT = 5000; //等待Modem应答的最长毫秒数

	private final Log log = LogFactory.getLog(SerialTransport.class);
	private final String portName;
	private final int baudRate;
	private final int dataBits;
	private final int stopBits;
	private boolean debug = false;
	private SerialPort port;

	public SerialTransport(String portName, int baudRate, int dataBits, int stopBits) {
		this.portName = portName;
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
	}

	/**
	 * 是否记录收发的每一行
	 * @param debug
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * 打开串口，确认Modem应答AT，并设为PDU模式
	 * @throws TransportException
	 */
	public void openConnection() throws TransportException {
		try {
			port = SerialPort.getCommPort(portName);
		} catch (SerialPortInvalidPortException e) {
			throw new TransportException("无效的串口：" + portName, e);
		}
		port.setComPortParameters(baudRate, dataBits, stopBits == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0);
		if (!port.openPort()) {
			port = null;
			throw new TransportException("无法打开串口：" + portName);
		}
		command("AT\r", false);
		command("AT+CMGF=0\r", false);
	}

	/**
	 * 逐条发送短信的各个PDU
	 * @param sms
	 * @throws TransportException - 串口未打开、写入失败、Modem返回错误或超时未应答
	 */
	public void sendMessage(OutgoingSms sms) throws TransportException {
		for (String pdu : sms.getPdus()) {
			int smscOctets = Integer.parseInt(pdu.substring(0, 2), 16) + 1;
			command("AT+CMGS=" + (pdu.length() / 2 - smscOctets) + "\r", true);
			if (!command(pdu + "\u001A", false).contains("+CMGS")) {
				throw new TransportException("Modem未返回+CMGS");
			}
		}
	}

	/**
	 * 关闭串口
	 * @throws TransportException
	 */
	public void closeConnection() throws TransportException {
		if (port == null) {
			return;
		}
		boolean closed = port.closePort();
		port = null;
		if (!closed) {
			throw new TransportException("关闭串口出错：" + portName);
		}
	}

	/**
	 * 写出命令，读取应答直到OK（或prompt为真时的"> "提示符）
	 * @return 收到的各行
	 */
	private String command(String text, boolean prompt) throws TransportException {
		if (port == null) {
			throw new TransportException("串口未打开：" + portName);
		}
		if (debug) {
			log.info(">> " + text.trim());
		}
		byte[] out = text.getBytes(StandardCharsets.US_ASCII);
		if (port.writeBytes(out, out.length) != out.length) {
			throw new TransportException("写串口出错：" + portName);
		}
		StringBuilder answer = new StringBuilder();
		StringBuilder line = new StringBuilder();
		byte[] in = new byte[1];
		long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT;
		while (System.currentTimeMillis() < deadline) {
			int n = port.readBytes(in, 1);
			if (n < 0) {
				throw new TransportException("读串口出错：" + portName);
			}
			if (n == 0) {
				continue;
			}
			char c = (char) in[0];
			if (c != '\r' && c != '\n') {
				line.append(c);
				if (prompt && line.toString().equals("> ")) {
					return answer.toString();
				}
				continue;
			}
			String received = line.toString().trim();
			line.setLength(0);
			if (received.isEmpty()) {
				continue;
			}
			if (debug) {
				log.info("<< " + received);
			}
			if (received.equals("ERROR") || received.startsWith("+CMS ERROR") || received.startsWith("+CME ERROR")) {
				throw new TransportException("Modem返回错误：" + received);
			}
			if (received.equals("OK") && !prompt) {
				return answer.toString();
			}
			answer.append(received).append('\n');
		}
		throw new TransportException("等待Modem应答超时：" + portName);
	}
}
