/*
 * Reads receivable records from the BEKTEST.XINEPAY table over JDBC and settles a merchant's
 * unpaid records against a received amount. Each public method loads the driver, opens its own
 * connection and closes it in finally, so no connection or statement is shared between calls. The
 * two paging methods return 10-row windows numbered with rownum. Settlement runs
 * updateBclientWithCvName, then queryListData, then calculateOrder, then updateBclientInfo, which
 * writes every changed record in one transaction.
 */
package com.lanmevex.db.bclienTool;

import android.util.Log;

import com.lanmevex.db.PageBean;
import com.lanmevex.launcher.settlerecord.model.BClient;
import com.lanmevex.launcher.settlerecord.model.BsumModel;
import com.lanmevex.utils.EmptyUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members; the connection settings below are the only shared state read by the
 * query and update methods.
 */
public class BksqlTool {

    /**
     * Message of the SQLException thrown when DriverManager yields no connection.
     */
    private static final String dbConnectionFailMsg = "\u6570\u636e\u5e93\u8fde\u63a5\u5931\u8d25";
    /**
     * Loaded by Class.forName at the start of every method; if it cannot be found, the
     * ClassNotFoundException is caught and the method returns null or false.
     */
    private static final String jdbcClassName = "oracle.jdbc.driver.OracleDriver";
    /**
     * Read once when the class initialises, so the lanmevex.erp.url system property must be set
     * before first use to take effect.
     */
    private static String url = System.getProperty("lanmevex.erp.url", "jdbc:oracle:thin:@203.0.113.10:21521:mbek");
    private static String user = "YOUR_DB_USER";
    private static String password = "YOUR_DB_PASSWORD";

    public static String shoperName = "";

    /**
     * Counts the records whose PAY_STATUS is not 1, then loads page number `page` of them, 10 rows
     * per page, newest CT first. A missing driver gives null; a SQLException reaches the caller
     * after the connection is closed.
     */
    public static PageBean<BClient> reqClientRecord(Integer page, Integer pageCount, Integer status) throws SQLException {
        Connection sqlConnection = null;
        try {
            Class.forName(jdbcClassName);
            sqlConnection = DriverManager.getConnection(url, user, password);
            if (sqlConnection == null) {
                throw new SQLException(dbConnectionFailMsg);
            }
            Statement statement = sqlConnection.createStatement();
            String countStr = "SELECT COUNT(*) FROM BEKTEST.XINEPAY WHERE PAY_STATUS != 1";
            ResultSet rs = statement.executeQuery(countStr);
            Integer rowCount = 0;
            PageBean<BClient> pageBean = new PageBean<BClient>();
            pageBean.setPageCount(0);
            // COUNT(*) yields a single row, so rowCount ends up with that value.
            while (rs.next()) {
                rowCount = rs.getInt(1);
            }
            // With no matching rows the bean keeps pageCount 0, and totalCount and pageData are
            // left unset.
            if (rowCount == 0) return pageBean;
            pageBean.setTotalCount(rowCount);
            pageBean.setPageCount(10);
            // first row number of the requested page (10 rows per page)
            int startpage = page - 1;
            // Example: page 3 gives startpage 2, startPageCount 21 and an upper bound of 30, so
            // rows 21 to 30 are returned; page 1 gives rows 1 to 10.
            int startPageCount = startpage * 10 + 1;
            // rownum is taken in the middle subquery, after the inner ORDER BY, so rn follows the
            // CT order; the outer query then filters on that alias.
            String queryStr = "SELECT  * FROM  (SELECT rownum rn,a.* FROM (SELECT * FROM BEKTEST.XINEPAY WHERE PAY_STATUS != 1 ORDER BY CT DESC) a) WHERE rn BETWEEN " + (startPageCount) + " AND " + (page * 10);
            ResultSet queryRs = statement.executeQuery(queryStr);
            List<BClient> bClients = new ArrayList<BClient>();
            while (queryRs.next()) {
                BClient bClient = new BClient();
                bClient.setCVID(queryRs.getString("CVID"));
                bClient.setCVNAME(queryRs.getString("CVNAME"));
                bClient.setPAY_STATUS(queryRs.getInt("PAY_STATUS"));
                bClient.setLM_NAME(queryRs.getString("LM_NAME"));
                bClient.setPOST_STATUS(queryRs.getInt("POST_STATUS"));
                bClient.setTHISRECEIVABLE(queryRs.getBigDecimal("THISRECEIVABLE").toString());
                bClient.setPAYED(EmptyUtils.checkEmptyToString(queryRs.getBigDecimal("PAYED")));
                bClient.setNOTPAY(EmptyUtils.checkEmptyToString(queryRs.getBigDecimal("NOTPAY")));
                bClient.setCT(queryRs.getString("CT"));
                bClients.add(bClient);
            }
            pageBean.setPageData(bClients);
            rs.close();
            queryRs.close();
            return pageBean;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e("\u5546\u6237\u5206\u9875\u6570\u636e--", e.getMessage());
            return null;
        } finally {
            if (sqlConnection != null) {
                sqlConnection.close();
            }
        }
    }

    /**
     * Sums NOTPAY of unpaid (PAY_STATUS 0) records per CVNAME and CVID, optionally filtered by
     * keyword, and returns one 10-row page. The count query groups by CVNAME only and does not
     * apply the keyword.
     */
    public static PageBean<BsumModel> reqClientSumRecord(Integer page, Integer pageCount, Integer status, String keyword) throws SQLException {
        Connection sqlConnection = null;
        try {
            Class.forName(jdbcClassName);
            sqlConnection = DriverManager.getConnection(url, user, password);
            if (sqlConnection == null) {
                throw new SQLException(dbConnectionFailMsg);
            }
            Statement statement = sqlConnection.createStatement();
            String countStr = "SELECT COUNT(*) FROM (SELECT  CVNAME, SUM(THISRECEIVABLE)" +
                    " FROM BEKTEST.XINEPAY " +
                    "WHERE PAY_STATUS = 0" +
                    "GROUP BY CVNAME)";
            ResultSet rs = statement.executeQuery(countStr);
            Integer rowCount = 0;
            PageBean<BsumModel> bsumModelPageBean = new PageBean<BsumModel>();
            bsumModelPageBean.setPageCount(0);
            while (rs.next()) {
                rowCount = rs.getInt(1);
            }
            if (rowCount == 0) return bsumModelPageBean;
            bsumModelPageBean.setTotalCount(rowCount);
            bsumModelPageBean.setPageCount(10);
            // first row number of the requested page (10 rows per page)
            int startpage = page - 1;
            int startPageCount = startpage * 10 + 1;
            // optional keyword filter on merchant name or id
            String extendStr = "";
            // A null or empty keyword means no filter, and the query then has no placeholders.
            if (keyword != null && !keyword.equals("")) {
                extendStr = " AND (CVNAME LIKE ? OR CVID LIKE ?)";
            }
            // The filter sits in the WHERE clause, so it narrows records before grouping. Example:
            // keyword "12" is bound as "%12%" and matches any name or id containing 12.
            String queryStr = "SELECT  * FROM  (SELECT rownum rn,a.* FROM (SELECT CVNAME,CVID, SUM(NOTPAY) as SUM_MONEY FROM BEKTEST.XINEPAY WHERE PAY_STATUS = 0 " + extendStr +
                    " GROUP BY CVNAME,CVID) a ) WHERE rn BETWEEN " + (startPageCount) + " AND " + (page * 10);
            PreparedStatement queryStatement = sqlConnection.prepareStatement(queryStr);
            // Both placeholders are bound only when the filter text was appended; binding them
            // otherwise would fail because the query has none.
            if (!extendStr.equals("")) {
                queryStatement.setString(1, "%" + keyword + "%");
                queryStatement.setString(2, "%" + keyword + "%");
            }
            ResultSet queryRs = queryStatement.executeQuery();
            List<BsumModel> bsumModels = new ArrayList<BsumModel>();
            while (queryRs.next()) {
                BsumModel bsumModel = new BsumModel();
                bsumModel.setCVNAME(queryRs.getString("CVNAME"));
                // SUM_MONEY is the alias of SUM(NOTPAY) in the grouped subquery.
                bsumModel.setSUM(queryRs.getBigDecimal("SUM_MONEY").toString());
                bsumModel.setCVID(queryRs.getString("CVID"));
                bsumModels.add(bsumModel);
            }
            bsumModelPageBean.setPageData(bsumModels);
            rs.close();
            queryRs.close();
            return bsumModelPageBean;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.i("\u5546\u6237\u5206\u9875\u6570\u636e--", e.getMessage());
            return null;
        } finally {
            if (sqlConnection != null) {
                sqlConnection.close();
            }
        }
    }


    /**
     * Unpaid records of exactly this merchant name, newest CT first. calculateOrder relies on this
     * order.
     */
    public static List<BClient> queryListData(String cvName) throws SQLException {
        // Returns an empty list when the merchant has no unpaid records, and null when the driver
        // class is missing.
        Connection sqlConnection = null;
        try {
            Class.forName(jdbcClassName);
            sqlConnection = DriverManager.getConnection(url, user, password);
            if (sqlConnection == null) {
                throw new SQLException(dbConnectionFailMsg);
            }
            String queryStr = "SELECT * FROM BEKTEST.XINEPAY WHERE PAY_STATUS = 0 AND CVNAME = ?" + " ORDER BY CT DESC";
            PreparedStatement statement = sqlConnection.prepareStatement(queryStr);
            // The name is bound as a parameter and compared with =, so only an exact CVNAME
            // matches.
            statement.setString(1, cvName);

            ResultSet rs = statement.executeQuery();

            List<BClient> bClients = new ArrayList<BClient>();
            while (rs.next()) {
                BClient bClient = new BClient();
                bClient.setCVID(rs.getString("CVID"));
                bClient.setCVNAME(rs.getString("CVNAME"));
                bClient.setPAY_STATUS(rs.getInt("PAY_STATUS"));
                bClient.setLM_NAME(rs.getString("LM_NAME"));
                bClient.setPOST_STATUS(rs.getInt("POST_STATUS"));
                bClient.setTHISRECEIVABLE(rs.getBigDecimal("THISRECEIVABLE").toString());
                bClient.setPAYED(EmptyUtils.checkEmptyToString(rs.getBigDecimal("PAYED")));
                bClient.setNOTPAY(EmptyUtils.checkEmptyToString(rs.getBigDecimal("NOTPAY")));
                bClient.setCT(rs.getString("CT"));
                // LINK_BILL is loaded only here; updateBclientInfo uses it as the key of each
                // UPDATE.
                bClient.setLINK_BILL(rs.getString("LINK_BILL"));
                bClients.add(bClient);
            }
            rs.close();
            return bClients;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.i("\u83b7\u53d6\u6536\u6b3e\u5217\u8868\u5931\u8d25---", e.getMessage());
        } finally {
            if (sqlConnection != null) {
                sqlConnection.close();
            }
        }
        return null;
    }


    /**
     * Writes the payment state of all given records in one transaction.
     * The transaction is rolled back if any update affects no row.
     */
    public static boolean updateBclientInfo(List<BClient> bClientList) throws SQLException {
        Connection sqlConnection = null;
        PreparedStatement statement = null;
        try {
            Class.forName(jdbcClassName);
            sqlConnection = DriverManager.getConnection(url, user, password);
            if (sqlConnection == null) {
                throw new SQLException(dbConnectionFailMsg);
            }
            statement = sqlConnection.prepareStatement("UPDATE BEKTEST.XINEPAY SET PAY_STATUS = ?, NOTPAY = ?, PAYED = ? where LINK_BILL = ?");

            // Auto-commit is turned off so that the commit or rollback below governs all the
            // batched rows together.
            sqlConnection.setAutoCommit(false);
            for (int i = 0;i < bClientList.size(); i++){
                BClient bClient = bClientList.get(i);
                statement.setString(1, String.valueOf(bClient.getPAY_STATUS()));
                statement.setString(2, String.valueOf(bClient.getNOTPAY()));
                statement.setString(3, String.valueOf(bClient.getPAYED()));
                statement.setString(4, String.valueOf(bClient.getLINK_BILL()));
                statement.addBatch();
            }
            // executeBatch returns one count per added record, in the order they were added.
            int[] updateCounts = statement.executeBatch();

            for (int i = 0;i<updateCounts.length;i++){
                int updateCount = updateCounts[i];
                // Example: counts [1, 0, 1] roll back at the second entry, so none of the three
                // updates is kept and false is returned. JDBC's SUCCESS_NO_INFO value is not 0 and
                // counts as success.
                if (updateCount==0){
                    sqlConnection.rollback();
                    return false;
                }
            }
            sqlConnection.commit();
            return true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.i("\u66f4\u65b0\u5546\u6237\u5217\u8868\u5931\u8d25--", e.getMessage());
        } catch (SQLException e) {
            // A failed batch is undone here, as the driver may commit pending work on close.
            if (sqlConnection != null && !sqlConnection.getAutoCommit()) {
                sqlConnection.rollback();
            }
            throw e;
        } finally {
            if (sqlConnection != null) {
                sqlConnection.close();
            }if (statement != null) {
                statement.close();
            }
        }
       // Reached only after a ClassNotFoundException has been logged.
       return false;
    }


    /**
     * Settles the unpaid records of cvname against the amount given as a decimal string. Negative
     * records are closed at once, and their total raises the money spread over the positive ones
     * by calculateOrder. new BigDecimal(money) throws NumberFormatException for non-numeric text.
     */
    public static boolean updateBclientWithCvName(String cvname,String money) throws SQLException {
        List<BClient> bClientList = queryListData(cvname);
        // negative, still unpaid records: settled right away
        List<BClient> minusClientList = new ArrayList<BClient>();
        // positive records to be paid from the received money
        List<BClient> preClientList = new ArrayList<BClient>();
        BigDecimal minusSum = new BigDecimal(0.00);
        for (int i = 0;i < bClientList.size(); i++){
            BClient bClient = bClientList.get(i);
            BigDecimal sumMoney = new BigDecimal(bClient.getTHISRECEIVABLE());
            BigDecimal payed = new BigDecimal(EmptyUtils.checkNullToEmptyStr(bClient.getPAYED()));
            // Only a negative receivable with nothing paid yet is closed here: PAYED becomes the
            // negative amount and NOTPAY 0. Records with a zero receivable go into neither list
            // and are not written.
            if (sumMoney.compareTo(new BigDecimal("0.00")) == -1 && payed.compareTo(new BigDecimal("0.00"))==0){
                bClient.setPAY_STATUS(1);
                bClient.setPAYED(sumMoney.toString());
                bClient.setNOTPAY("0.00");
                minusClientList.add(bClient);
                // Example: receivables -30 and -20 give minusSum -50.
                minusSum = minusSum.add(sumMoney);
            }
            if (sumMoney.compareTo(new BigDecimal("0.00"))>0){
                preClientList.add(bClient);
            }
        }
        Log.i("\u83b7\u5f97\u8d1f\u6570\u6536\u6b3e\u91d1\u989d--",minusSum.toString());
        BigDecimal orderSumMoney;
        // negative amounts raise the money available for the positive records
        if (minusSum.compareTo(new BigDecimal("0.00"))==-1) {
            // Example: money "100" with minusSum -50 gives orderSumMoney 150.
            orderSumMoney = new BigDecimal(money).subtract(minusSum);
        }else {
            orderSumMoney = new BigDecimal(money);
        }
        return calculateOrder(orderSumMoney,minusClientList,preClientList);
    }

    // Spreads the money over the positive records, starting from the last one in the list
    public static boolean calculateOrder(BigDecimal sumMoney,List<BClient> minusClientList,List<BClient> preClientList) throws SQLException {
        List<BClient> calculatedList = new ArrayList<BClient>();
        BigDecimal residueMoney = new BigDecimal(sumMoney.toString());
        for (int i = preClientList.size() -1;i >= 0; i--){
            BClient bClient = preClientList.get(i);
            BigDecimal preMoney = new BigDecimal(bClient.getTHISRECEIVABLE());
            BigDecimal payedMoney = new BigDecimal(bClient.getPAYED());
            // Once the money runs out, the remaining older-to-newer records are left out of
            // calculatedList and are not updated.
            if (residueMoney.compareTo(new BigDecimal("0.00"))==0){
                break;
            }
            BigDecimal notPay;
            // With nothing paid, the whole receivable is outstanding.
            if (payedMoney.compareTo(new BigDecimal("0.00"))==0){
                notPay = new BigDecimal(bClient.getTHISRECEIVABLE());
            }else {
                notPay = preMoney.subtract(payedMoney);
            }
            if (residueMoney.compareTo(notPay)==-1){
                // remaining money only covers part of this record
                bClient.setPAYED(residueMoney.add(payedMoney).toString());
                bClient.setNOTPAY(notPay.subtract(residueMoney).toString());
                // The remainder drops to zero, so the next iteration stops the loop.
                residueMoney = residueMoney.subtract(residueMoney);
            }else {
                // remaining money covers this record completely
                bClient.setPAYED(notPay.add(payedMoney).toString());
                // notPay equals preMoney minus payedMoney here, so NOTPAY comes out as 0.
                bClient.setNOTPAY(preMoney.subtract(notPay).subtract(payedMoney).toString());
                residueMoney = residueMoney.subtract(notPay);
            }
            // Status becomes 1 only when PAYED equals the receivable; a partly paid record keeps
            // the status it was loaded with.
            if (preMoney.compareTo(new BigDecimal(bClient.getPAYED()))==0){
                bClient.setPAY_STATUS(1);
            }
            calculatedList.add(bClient);
        }
        // Negative records go after the positive ones into the same batch, so they are written or
        // rolled back together with them. Money left after the last positive record is not stored
        // anywhere.
        if (minusClientList.size() > 0) {
            calculatedList.addAll(minusClientList);
        }

        return updateBclientInfo(calculatedList);
    }

}
