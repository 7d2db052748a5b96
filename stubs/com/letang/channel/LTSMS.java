// 计费SDK的替身(stand-in): 真实的短信计费服务不在此重建。
// 始终回答未付费; 只有测试自己可以把 paid 设为 true。
package com.letang.channel;

import javax.microedition.midlet.MIDlet;

public final class LTSMS {

	public static boolean paid;

	public static boolean sendSMS(MIDlet midlet) {
		return paid;
	}
}
