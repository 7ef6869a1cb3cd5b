/*
 * The constants are lower case so that name() gives the exact text sent, e.g. all.
 */
package com.lanmevex.http;

/**
 * QR pay types; name() is what the server gets.
 */
public enum PayTypeEnum {
	wxpay, alipay, tenpay, all
}
