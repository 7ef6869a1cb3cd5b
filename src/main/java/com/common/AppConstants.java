/*
 * Shared constants: four consecutive HTTP request codes built on 561 (561 to 564), so a new code
 * takes the next offset, plus three log tag strings.
 */
package com.common;

public abstract class AppConstants {
	
	public static final int HTTP_REQ_UPDATE = 561;
	public static final int HTTP_REQ_UPDATE_AUTO_STATUS = HTTP_REQ_UPDATE+1;//自动检测状态更新
	public static final int HTTP_REQ_AUTO_CANCEL_STATUS = HTTP_REQ_UPDATE+2;
	public static final int HTTP_REQ_AUTO_CANCEL_SETTING = HTTP_REQ_UPDATE+3;

	public static final String COMMON_TAG = "LamicTag";
	public static final String BANK_TAG = "BankPayTag";
	public static final String INVOICE_TAG = "InvoiceTag";
}
