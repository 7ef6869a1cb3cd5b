/*
 * Owns the SQLite database app_db.db with three tables: an app log, bank payment data and fast-pay
 * records. The column names live in nested holder classes, and the CREATE statements are built
 * from them. A fresh install at version 2 creates all three tables in onCreate. Upgrading from
 * version 1 creates only the bank and fast-pay tables, so the log table is expected to exist
 * already.
 */
package com.lanmevex.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper{
	protected static final String TAG = "LAMIC_DB_TAG";

	//生成扫码的唯一标识
	public static final String KEY_ROW_UUID = "_uuid";
	public static final String KEY_ROW_TIMESTANP = "timeStanp";//时间戳
	public static final String KEY_ROW_TIME = "times";//普通的时间

	public static final String DATABASE_NAME = "app_db.db";
	public static final String APP_LOG = "app_log";
	public static final String BANK_DATA = "bank_data";//导航到银行支付的数据
	public static final String FAST_PAY_RECORD = "fast_pay_record";//快速收款的交易数据
	/**
	 * When this is raised, onUpgrade runs on existing databases, and it only acts when oldVersion
	 * is 1.
	 */
	private static final int DATABASE_VERSION = 2;
	//创建日志表
	private static String CREATE_LOG_TABLE = "create table " + APP_LOG
			+ "("+KEY_ROW_UUID+" char not null, "+KEY_ROW_TIMESTANP+" long not null, "+KEY_ROW_TIME+" char not null, "
			+LogTable.UID + " char not null, "
			+LogTable.TOKEN + " char not null, "

			+LogTable.CLASS_NAME+" char not null, "//className
			+LogTable.OPERATION+" char, "//operation
			+LogTable.DATA + " text not null, "//data
			+LogTable.EXTRA+" text)";//额外的信息
	/**
	 * Column names for app_log. These are non-final statics, so the CREATE strings capture their
	 * values when the class initialises.
	 */
	static final class LogTable{
		static String UID = "uid";
		static String TOKEN = "token";
		static String CLASS_NAME = "className";
		static String OPERATION = "operation";
		static String DATA = "data";
		static String EXTRA = "extra";
	}

	//快速收款交易成功列表
	public static final class TRADE_RECORD_TABLE{

		static String AMOUNT = "amount";//金额
		static String TRADE_TIMES = "tradeTimes";//交易次数
		static String LAST_USE_DATE = "lastUseDate";//最后一次交易日期
		static String EXTRA = "extra";
	}
	/**
	 * amount is UNIQUE with TEXT affinity (declared as char), so a second insert with the same
	 * amount text violates the constraint. "10" and "10.00" still count as distinct values. The
	 * extra column name comes from LogTable.EXTRA, which has the same text as
	 * TRADE_RECORD_TABLE.EXTRA.
	 */
	private static String CREATE_FAST_PAY_RECORD_TABLE = "create table " + FAST_PAY_RECORD
			+"("+KEY_ROW_UUID+" char not null, "+KEY_ROW_TIMESTANP+" long not null, "
			+TRADE_RECORD_TABLE.AMOUNT + " char not null UNIQUE, "
			+TRADE_RECORD_TABLE.TRADE_TIMES + " int not null, "
			+TRADE_RECORD_TABLE.LAST_USE_DATE + " long not null, "
			+ LogTable.EXTRA + " text)";//额外的信息
	//Bank
	static final class BankTable{
		static String UID = "uid";
		static String TRANS_ID = "transId";
		static String AMOUNT = "amount";
		static String VOUCHER_NO = "voucherNo";
		static String REFERENCE_NO = "referenceNo";
		static String CARD_NO = "cardNo";
		static String PAYMENT_TYPE = "paymentType";
		static String TRANS_DATE = "transDate";
		static String TRANS_TIME = "transTime";
		static String TRANS_BANK = "issueBK";
		static String TRANSACTION_TYPE = "transactionType";
		static String OTHER_INFO = "otherInfo";
		static String EXTRA = "extra";
	}
	/**
	 * Every column except extra is NOT NULL, so inserts must supply all bank fields. The amount is
	 * stored as an integer type, unlike the text amount in the fast-pay table.
	 */
	private static String CREATE_BANK_TABLE = "create table " + BANK_DATA
			+"("+KEY_ROW_UUID+" char not null, "+KEY_ROW_TIMESTANP+" long not null, "
			+BankTable.TRANS_ID + " char not null, "
			+BankTable.AMOUNT + " long not null, "
			+BankTable.VOUCHER_NO + " char  not null, "
            +BankTable.REFERENCE_NO + " char not null, "
            +BankTable.CARD_NO + " char not null, "
            +BankTable.PAYMENT_TYPE + " int not null, "
            +BankTable.TRANS_DATE + " char not null, "
            +BankTable.TRANS_TIME + " char not null, "
            +BankTable.TRANS_BANK + " char not null, "
            +BankTable.TRANSACTION_TYPE + " int not null, "
            +BankTable.OTHER_INFO + " text not null, "
			+ BankTable.EXTRA + " text)";//额外的信息

    /**
     * SQLiteOpenHelper creates or upgrades the file lazily, on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        // The statements run in order. If one throws, the remaining tables are not created and the
        // error is only logged, yet the database is still stamped with the new version.
        try{
            db.execSQL(CREATE_LOG_TABLE);
            db.execSQL(CREATE_BANK_TABLE);
			db.execSQL(CREATE_FAST_PAY_RECORD_TABLE);
        }catch(SQLException se){
            Log.e(TAG, "onCreate ex="+se.getMessage());
        }
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Any other oldVersion leaves the schema unchanged.
		if(oldVersion==1){
			db.execSQL(CREATE_BANK_TABLE);
			db.execSQL(CREATE_FAST_PAY_RECORD_TABLE);
		}
	}

}
