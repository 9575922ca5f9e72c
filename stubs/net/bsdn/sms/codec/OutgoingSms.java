/*
 * Stand-in for the outside SMS library net.bsdn.sms, which no registry serves: a small working
 * replacement with only the members that this project calls.
 */
package net.bsdn.sms.codec;

import java.util.ArrayList;
import java.util.List;

/**
 * 待发送的短信，编码为一个或多个SMS-SUBMIT PDU（十六进制）。
 * 只支持数据编码8（UCS2）；超过70个字符的短信拆为每条最多67个字符的长短信，各带用户数据头。
 */
public class OutgoingSms {

	private static int lastReference = 0; //长短信参考号

	private final List<String> pdus = new ArrayList<String>();

	/**
	 * @param destination 接收手机号，以+开头为国际号码
	 * @param smsc 短信中心号码，为空时使用Modem自身的短信中心
	 * @param text 短信内容
	 * @param dataCoding 数据编码，8为UCS2
	 */
	public OutgoingSms(String destination, String smsc, String text, int dataCoding) {
		if (dataCoding != 8) {
			throw new IllegalArgumentException("只支持UCS2编码(8)：" + dataCoding);
		}
		int parts = text.length() <= 70 ? 1 : (text.length() + 66) / 67;
		int reference = nextReference();
		for (int i = 0; i < parts; i++) {
			String part = parts == 1 ? text : text.substring(i * 67, Math.min(text.length(), (i + 1) * 67));
			StringBuilder ud = new StringBuilder();
			if (parts > 1) { //用户数据头：长短信、参考号、总条数、序号
				ud.append("050003").append(octet(reference)).append(octet(parts)).append(octet(i + 1));
			}
			for (char c : part.toCharArray()) {
				ud.append(String.format("%04X", (int) c));
			}
			// 短信中心、首字节(SMS-SUBMIT，有用户数据头时置UDHI)、参考号、目的地址、PID、DCS、用户数据长度、用户数据
			pdus.add(smscAddress(smsc) + (parts > 1 ? "41" : "01") + "00" + octet(digits(destination).length())
					+ address(destination) + "00" + octet(dataCoding) + octet(ud.length() / 2) + ud);
		}
	}

	/**
	 * 取得各条PDU，按发送顺序
	 * @return
	 */
	public List<String> getPdus() {
		return pdus;
	}

	private static synchronized int nextReference() {
		lastReference = (lastReference + 1) % 256;
		return lastReference;
	}

	private static String smscAddress(String smsc) {
		if (smsc == null || smsc.isEmpty()) {
			return "00";
		}
		return octet((digits(smsc).length() + 1) / 2 + 1) + address(smsc);
	}

	/**
	 * 号码类型（91国际，81其他）和按半字节交换的号码，奇数位补F
	 */
	private static String address(String number) {
		String digits = digits(number);
		if (digits.length() % 2 == 1) {
			digits += "F";
		}
		StringBuilder sb = new StringBuilder(number.startsWith("+") ? "91" : "81");
		for (int i = 0; i < digits.length(); i += 2) {
			sb.append(digits.charAt(i + 1)).append(digits.charAt(i));
		}
		return sb.toString();
	}

	private static String digits(String number) {
		return number.startsWith("+") ? number.substring(1) : number;
	}

	private static String octet(int value) {
		return String.format("%02X", value);
	}
}
