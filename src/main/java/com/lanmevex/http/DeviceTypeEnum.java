/*
 * Maps each client device type to a display name and an integer code, with a static lookup from
 * code to name.
 */
package com.lanmevex.http;

public enum DeviceTypeEnum {
	LAMIC_EXE("星禾PC端", 1),
	LAMIC_ANDROID("星禾android端", 2),
	LAMIC_IOS("星禾IOS端", 3),
	LAMIC_AGENT_ANDROID("星禾代理商android端", 4),
	LAMIC_AGENT_IOS("星禾代理商ios端", 5),
	LAMIC_SDK_DLL("星禾SDK", 6),
	LAMIC_SDK_WEBAPI("星禾SDK_WEBAPI", 7),
    LAMIC_STANDCARD("星禾立牌", 8),
    TIANFU_ANDROID("云帆商户管家android端", 9),
    TIANFU_IOS("云帆商户管家ios端", 10),
    TIANFU_STANDCARD("云帆立牌", 11);
	private String name;
	private int index;

	private DeviceTypeEnum(String name, int index) {
		this.name = name;
		this.index = index;
	}

	/**
	 * Scans values() in declaration order and returns the first matching name, or null for an
	 * unknown code such as 0 or 12. setName and setIndex change the shared constant for every
	 * caller, so they alter later lookups.
	 */
	public static String getName(int index) {
		for (DeviceTypeEnum c : DeviceTypeEnum.values()) {
			if (c.getIndex() == index) {
				return c.name;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
