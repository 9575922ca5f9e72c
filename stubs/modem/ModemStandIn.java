/*
 * Stand-in for a GSM modem, which is a device: a plain program that sits on one end of a pty pair
 * made by socat, answers OK to AT commands and "> " to AT+CMGS, and decodes, records and prints
 * each SMS-SUBMIT PDU (UCS2) that it is sent. It does nothing more.
 */
package modem;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ModemStandIn extends Thread {

	/**
	 * 收到的一条短信（长短信的一部分）
	 */
	public static class Sms {
		public final String number;
		public final String text;
		public final int part;
		public final int parts;

		Sms(String number, String text, int part, int parts) {
			this.number = number;
			this.text = text;
			this.part = part;
			this.parts = parts;
		}

		public String toString() {
			return "SMS to " + number + " (" + part + "/" + parts + "): " + text;
		}
	}

	private final String portPath;
	private final List<Sms> messages = new ArrayList<Sms>();

	public ModemStandIn(String portPath) {
		this.portPath = portPath;
		setDaemon(true);
	}

	/**
	 * @param args pty的路径
	 */
	public static void main(String[] args) {
		new ModemStandIn(args[0]).run();
	}

	/**
	 * 取得至今收到的短信
	 * @return
	 */
	public List<Sms> getMessages() {
		synchronized (messages) {
			return new ArrayList<Sms>(messages);
		}
	}

	/**
	 * 记录并打印收到的短信
	 * @param sms
	 */
	protected void received(Sms sms) {
		System.out.println(sms);
		synchronized (messages) {
			messages.add(sms);
		}
	}

	public void run() {
		int reference = 0;
		try (RandomAccessFile port = new RandomAccessFile(portPath, "rw")) {
			StringBuilder line = new StringBuilder();
			int c;
			while ((c = port.read()) >= 0) {
				if (c == 0x1A) { //Ctrl-Z结束PDU
					received(decode(line.toString().trim()));
					line.setLength(0);
					reference = (reference + 1) % 256;
					port.write(("\r\n+CMGS: " + reference + "\r\n\r\nOK\r\n").getBytes(StandardCharsets.US_ASCII));
				} else if (c == '\r') {
					String command = line.toString().trim();
					line.setLength(0);
					if (command.startsWith("AT+CMGS=")) {
						port.write("\r\n> ".getBytes(StandardCharsets.US_ASCII));
					} else if (command.startsWith("AT")) {
						port.write("\r\nOK\r\n".getBytes(StandardCharsets.US_ASCII));
					}
				} else if (c != '\n') {
					line.append((char) c);
				}
			}
		} catch (IOException e) {
			System.out.println("Modem stand-in stopped: " + e.getMessage());
		}
	}

	/**
	 * 解码SMS-SUBMIT PDU：目的号码、UCS2内容、长短信的序号和总条数
	 */
	static Sms decode(String pdu) {
		byte[] b = new byte[pdu.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(pdu.substring(2 * i, 2 * i + 2), 16);
		}
		int p = 1 + (b[0] & 0xFF); //跳过短信中心
		int first = b[p++] & 0xFF;
		p++; //消息参考号
		int digits = b[p++] & 0xFF;
		StringBuilder number = new StringBuilder((b[p++] & 0xFF) == 0x91 ? "+" : "");
		for (int i = 0; i < digits; i++) {
			int o = b[p + i / 2] & 0xFF;
			number.append(i % 2 == 0 ? o & 0x0F : o >> 4);
		}
		p += (digits + 1) / 2 + 2; //号码、PID、DCS
		int vpf = (first >> 3) & 3;
		p += vpf == 2 ? 1 : vpf == 0 ? 0 : 7; //有效期
		int end = p + 1 + (b[p] & 0xFF);
		p++;
		int part = 1, parts = 1;
		if ((first & 0x40) != 0) { //用户数据头
			if (b[p + 1] == 0) { //长短信，8位参考号
				parts = b[p + 4] & 0xFF;
				part = b[p + 5] & 0xFF;
			}
			p += 1 + (b[p] & 0xFF);
		}
		return new Sms(number.toString(), new String(b, p, end - p, StandardCharsets.UTF_16BE), part, parts);
	}
}
