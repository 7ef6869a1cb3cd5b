/*
 * Stores and reads app operation logs, bank payment records and quick-pay amount records in a
 * local SQLite database through one lazily created shared instance. Every public data method calls
 * open() first, so work done after close() reopens the writable database through the helper.
 * Writes build ContentValues from a domain object and insert into app_log, bank_data or
 * fast_pay_record. Reads run a select and map each cursor row by column position into domain
 * objects, returning null rather than an empty list when no rows come back.
 */
package com.lanmevex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.launcher2.LauncherApplication;
import com.common.DataInfo;
import com.common.StringUtils;
import com.lanmevex.bank.BankPayDomain;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * <ul type="disc">
 * <li>[描述]: 自定义日志记录管理</li>
 * </ul>
 * 
 */
public class DatabaseManager {
	private final String TAG = "LAMIC_DB_TAG";
	private static DatabaseManager dbManager = null;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDatabase;
	/**
	 * Turns a log's millisecond timestamp into text in the device's default time zone for the
	 * times column; one formatter is shared by every createLog call on the singleton.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * The application object must already exist here, because the helper is built from it and the
	 * database is opened during construction.
	 */
	private DatabaseManager() {
		mDbHelper = new DatabaseHelper(LauncherApplication
				.getDefaultApplication());
		open();
	}

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static DatabaseManager getInstance() {
		if (dbManager == null) {
			dbManager = new DatabaseManager();
		}
		return dbManager;
	}

	/**
	 * Reopens only when there is no handle yet or the handle reports closed, so the repeated calls
	 * from every data method cost little; a failure to open propagates as SQLException.
	 */
	public void open() throws SQLException {
		if (!StringUtils.isObjNotNull(mDatabase) || !mDatabase.isOpen()) {
			mDatabase = mDbHelper.getWritableDatabase();
		}
	}

	/**
	 * Closes the helper and its database; the next data method reopens it through open().
	 */
	public void close() {
		mDbHelper.close();
	}

	/**
	 * Returns false without inserting when the domain or its uid fails the checks; otherwise
	 * inserts one app_log row and returns true only for a positive row id, since insert gives -1
	 * on failure.
	 */
	public boolean createLog(LogDomain logDomain) {
		open();
		if (!StringUtils.isObjNotNull(logDomain)
				|| !StringUtils.hasText(logDomain.getUid())) {
			Log.w(TAG, "createLog paras null");
			return false;
		}

		Log.e(TAG, "Insert log=" + logDomain.toString());

		ContentValues initialValues = new ContentValues();

		initialValues.put("_uuid", logDomain.getUuid());
		initialValues.put("timeStanp",
				logDomain.getTimeStamp());
		// Stores the same instant as timeStanp a second time, as formatted text.
		initialValues.put("times", dateFormat
				.format(new Date(logDomain.getTimeStamp())));
		initialValues.put(DatabaseHelper.LogTable.UID, logDomain.getUid());
		initialValues.put(DatabaseHelper.LogTable.TOKEN, logDomain.getToken());
		initialValues.put(DatabaseHelper.LogTable.CLASS_NAME,
				logDomain.getClassName());
		initialValues.put(DatabaseHelper.LogTable.OPERATION,
				logDomain.getOperationType());
		initialValues.put(DatabaseHelper.LogTable.DATA, logDomain.getData());
		initialValues.put(DatabaseHelper.LogTable.EXTRA, logDomain.getExtra());
		long result = mDatabase.insert("app_log", null,
				initialValues);
		Log.e(TAG, "createLog result=" + result);
		return result > 0;

	}

	/**
	 * Takes uid and token from the application's current user info, so createLog rejects the entry
	 * when that user has no uid.
	 */
	public boolean persistOperation(String operationType, String className, String data,
			String extra) {
		LogDomain logDomain = new LogDomain();
		logDomain.setOperationType(operationType);
		logDomain.setClassName(className);
		logDomain.setData(data);
		logDomain.setExtra(extra);
		logDomain.setUid(LauncherApplication.getDefaultApplication()
				.getUserInfo().getUid());
		logDomain.setToken(LauncherApplication.getDefaultApplication()
				.getUserInfo().getToken());
		return createLog(logDomain);
	}

	/**
	 * Inserts each entry and ANDs the outcomes; &= does not short-circuit, so with three entries
	 * where the second fails, all three are still attempted and false is returned. A list that
	 * fails hasChildren inserts nothing and yields true.
	 */
	public boolean persistOperation(List<LogDomain> logDomains) {
		boolean result = true;
		if (StringUtils.hasChildren(logDomains)) {
			for (LogDomain domain : logDomains) {
				result &= createLog(domain);
			}
		}
		return result;

	}

	/**
	 * 
	 * [方法说明]: 获取全部日志
	 */
	public List<LogDomain> fetchAllLog() throws SQLException {
		open();
		// Stays null when the query has no rows, so callers must check for null as well as for an
		// empty list.
		List<LogDomain> list = null;
		String sqlString = "select * from app_log";
		Cursor c = mDatabase.rawQuery(sqlString, null);
		if (StringUtils.isObjNotNull(c) && c.getCount() > 0) {
			list = generateLogDomains(c);
		}
		c.close();
		return list;
	}

	/**
	 * Columns are read by position, so these indexes must match the app_log column order that
	 * select * returns; moveToNext on a fresh cursor lands on the first row.
	 */
	private List<LogDomain> generateLogDomains(Cursor cursor) {
		List<LogDomain> list = new ArrayList<LogDomain>();
		while (cursor.moveToNext()) {
			LogDomain log = new LogDomain();
			log.setUuid(cursor.getString(0));
			log.setTimeStamp(cursor.getLong(1));
			log.setTime(cursor.getString(2));
			log.setUid(cursor.getString(3));
			log.setToken(cursor.getString(4));
			log.setClassName(cursor.getString(5));
			log.setOperationType(cursor.getString(6));
			log.setData(cursor.getString(7));
			log.setExtra(cursor.getString(8));
			list.add(log);
		}
		return list;
	}

	/**
	 * Deletes every log whose timeStanp is strictly below time: with time 1000, a row at 999 is
	 * removed and one at 1000 is kept. Returns true only when at least one row was deleted.
	 */
	public boolean deleteLogByTime(long time) throws SQLException {
		open();
		int result = mDatabase
				.delete("app_log",
						"timeStanp<?",
						new String[] { String.valueOf(time) });
		Log.d(TAG, "deleteLogByTime timeStamp=" + time + " result=" + result);
		return result > 0;
	}

	/**
	 * [方法说明]：创建银行收银记录
	 */
	public boolean createBankData(BankPayDomain bankPayDomain) {
		open();
		// A bank record needs a non-empty transId; otherwise nothing is written and false is
		// returned.
		if (!StringUtils.isObjNotNull(bankPayDomain)
				|| !StringUtils.hasText(bankPayDomain.getTransId())) {
			Log.w(TAG, "createLog paras null");
			return false;
		}

		Log.e(TAG, "Insert bank data=" + bankPayDomain.toString());

		ContentValues initialValues = new ContentValues();

		initialValues.put("_uuid", bankPayDomain.getUuid());
		initialValues.put("timeStanp",
				bankPayDomain.getTimeStamp());
		initialValues.put(DatabaseHelper.BankTable.TRANS_ID,
				bankPayDomain.getTransId());
		initialValues.put(DatabaseHelper.BankTable.AMOUNT,
				bankPayDomain.getAmount());
		initialValues.put(DatabaseHelper.BankTable.VOUCHER_NO,
				bankPayDomain.getVoucherNo());
		initialValues.put(DatabaseHelper.BankTable.REFERENCE_NO,
				bankPayDomain.getReferenceNo());
		initialValues.put(DatabaseHelper.BankTable.CARD_NO,
				bankPayDomain.getCardNo());
		initialValues.put(DatabaseHelper.BankTable.PAYMENT_TYPE,
				bankPayDomain.getPaymentType());
		initialValues.put(DatabaseHelper.BankTable.TRANS_DATE,
				bankPayDomain.getTransDate());
		initialValues.put(DatabaseHelper.BankTable.TRANS_TIME,
				bankPayDomain.getTransTime());
		initialValues.put(DatabaseHelper.BankTable.OTHER_INFO,
				bankPayDomain.getOtherInfos());
		initialValues.put(DatabaseHelper.BankTable.EXTRA, bankPayDomain.getExtra());
		initialValues.put(DatabaseHelper.BankTable.TRANS_BANK,
				bankPayDomain.getIssueBK());
		initialValues.put(DatabaseHelper.BankTable.TRANSACTION_TYPE,
				bankPayDomain.getTransactionType());
		long result = mDatabase.insert("bank_data", null,
				initialValues);
		Log.e(TAG, "createLog bank data=" + result);
		return result > 0;

	}

	public List<DataInfo> fetchAllBankData() throws SQLException {
		open();
		List<DataInfo> list = null;
		// Newest records come first; the result is null when the table is empty.
		String sqlString = "select * from bank_data order by timeStanp desc";
		Cursor c = mDatabase.rawQuery(sqlString, null);
		if (StringUtils.isObjNotNull(c) && c.getCount() > 0) {
			list = generateBankDatas(c);
		}
		c.close();
		return list;
	}

	/**
	 * Positions follow bank_data's column order from select *, which differs from the order
	 * createBankData puts values in: issuing bank at 10 and transaction type at 11 come before
	 * other info and extra.
	 */
	private List<DataInfo> generateBankDatas(Cursor cursor) {
		List<DataInfo> list = new ArrayList<DataInfo>();
		while (cursor.moveToNext()) {
			BankPayDomain domain = new BankPayDomain();
			domain.setUuid(cursor.getString(0));
			domain.setTimeStamp(cursor.getLong(1));
			domain.setTransId(cursor.getString(2));
			domain.setAmount(cursor.getLong(3));
			domain.setVoucherNo(cursor.getString(4));
			domain.setReferenceNo(cursor.getString(5));
			domain.setCardNo(cursor.getString(6));
			domain.setPaymentType(cursor.getInt(7));
			domain.setTransDate(cursor.getString(8));
			domain.setTransTime(cursor.getString(9));
			domain.setIssueBK(cursor.getString(10));
			domain.setTransactionType(cursor.getInt(11));
			domain.setOtherInfos(cursor.getString(12));
			domain.setExtra(cursor.getString(13));
			list.add(domain);
		}
		return list;
	}

	/**
	 * Overwrites amount and transaction type on the row with the domain's uuid; the values are
	 * bound as strings, and a uuid that matches no row changes nothing without an error.
	 */
	public void updateBankPayStatus(BankPayDomain bankPayDomain) {
		open();
		String sql = "update bank_data set "
				+ DatabaseHelper.BankTable.AMOUNT + "=?, "
				+ DatabaseHelper.BankTable.TRANSACTION_TYPE + "=? where _uuid=?";
		mDatabase.execSQL(
				sql,
				new String[] { "" + bankPayDomain.getAmount(),
						"" + bankPayDomain.getTransactionType(), bankPayDomain.getUuid() });

	}

	/**
	 * Returns at most ten quick-pay records, highest trade count first, or null when there are
	 * none.
	 */
	public List<DataInfo> fetch10FastPayrecord() throws SQLException {
		open();
		List<DataInfo> list = null;
		String sqlString = "select * from fast_pay_record order by "
				+ DatabaseHelper.TRADE_RECORD_TABLE.TRADE_TIMES + " desc limit 10";
		Cursor c = mDatabase.rawQuery(sqlString, null);
		if (StringUtils.isObjNotNull(c) && c.getCount() > 0) {
			Log.e(TAG, "fetch10FastPayrecord data=" +c.getCount());
			list = generatePayFastRecords(c);
		}
		c.close();
		return list;
	}

	private List<DataInfo> generatePayFastRecords(Cursor cursor) {
		List<DataInfo> list = new ArrayList<DataInfo>();
		while (cursor.moveToNext()) {
			FastPayDomain domain = new FastPayDomain();
			domain.setUuid(cursor.getString(0));
			domain.setTimeStamp(cursor.getLong(1));
			domain.setPayMoney(cursor.getString(2));
			domain.setPayTimes(cursor.getInt(3));
			domain.setLastUseTime(cursor.getLong(4));
			Log.e(TAG, "fetch10FastPayrecord data=" +domain.getPayTimes()+" "+domain.getPayMoney()+" "+domain.getUuid()); 
					
			list.add(domain);
		}
		return list;
	}

	/**
	 * Sets last use time and trade count on every fast_pay_record row whose amount equals
	 * payMoney; the uuid is not used for matching, and the affected row count is only logged.
	 */
	public void updateFastPayData(FastPayDomain domain) {
		open();
		ContentValues initialValues = new ContentValues();
		initialValues.put(DatabaseHelper.TRADE_RECORD_TABLE.LAST_USE_DATE,
				domain.getLastUseTime());
		initialValues.put(DatabaseHelper.TRADE_RECORD_TABLE.TRADE_TIMES,
				domain.getPayTimes());
		int result = mDatabase.update(
				"fast_pay_record",
				initialValues,
				DatabaseHelper.TRADE_RECORD_TABLE.AMOUNT+"=?",
				new String[] { domain.getPayMoney() });
		
		Log.e(TAG, "updateFastPayData data=" +domain.getPayMoney()+" "+domain.getPayTimes()+" "+domain.getUuid()+" "+domain.getLastUseTime()+" result="+result); 
	}

	/**
	 * Returns silently when the domain or its payMoney fails the checks; the row id from insert is
	 * only logged, so callers cannot see a failed insert.
	 */
	public void insertFastPayData(FastPayDomain domain) {
		open();
		if (!StringUtils.isObjNotNull(domain)
				|| !StringUtils.hasText(domain.getPayMoney())) {
			Log.w(TAG, "insertFastPayData paras null");
			return ;
		}

		ContentValues initialValues = new ContentValues();

		initialValues.put("_uuid", domain.getUuid());
		initialValues.put("timeStanp",
				domain.getTimeStamp());
		initialValues.put(DatabaseHelper.TRADE_RECORD_TABLE.AMOUNT,domain.getPayMoney());
		initialValues.put(DatabaseHelper.TRADE_RECORD_TABLE.LAST_USE_DATE,domain.getLastUseTime());
		initialValues.put(DatabaseHelper.TRADE_RECORD_TABLE.TRADE_TIMES,domain.getPayTimes());
		initialValues.put(DatabaseHelper.TRADE_RECORD_TABLE.EXTRA,
				domain.getExtra());
		
		long result = mDatabase.insert("fast_pay_record", null,
				initialValues);
		Log.e(TAG, "insertFastPayData bank data=" + result+" "+domain.getPayMoney()+" "+domain.getPayTimes());

		
	}
}
