/*
 * Keeps process-wide payment screen state in one lazily created instance: the current invoice
 * order and its items, the current BeOrder, quick-pay amounts with usage counts, and callbacks for
 * bank results. The constructor loads saved quick-pay records from DatabaseManager into fastPayMap
 * keyed by amount. updateFastPayData counts each use in memory only, and persistFastPayDatas
 * writes the map back. bankPayReceiver routes result broadcasts to one of three callbacks by
 * transType, but it receives nothing until some caller registers it with a Context via
 * getBankPayReceiver.
 */
package com.lanmevex.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.launcher2.LauncherApplication;
import com.common.DataInfo;
import com.common.StringUtils;
import com.lanmevex.db.DatabaseManager;
import com.lanmevex.db.FastPayDomain;
import com.lanmevex.http.BeOrderDTO;
import com.lanmevex.http.InvoiceItemDTO;
import com.lanmevex.http.InvoiceOrderDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LamicModel {

    /**
     * Of these action strings, only SUNMI_PAY_RESULT is matched in this class, by bankPayReceiver.
     */
    public static final String SUNMI_PAY_TYPE = "sunmi.pay";
    public static final String SUNMI_PAY_QUERY = "sunmi.query";
    public static final String SUNMI_PAY_RETURN = "sunmi.return";
    public static final String SUNMI_PAY_RESULT = "sunmi.payment.L3.RESULT";
    private static LamicModel lamicModel;

    private InvoiceOrderDTO currentInvoiceOrderDTO;
    private List<DataInfo> invoiceItems;

    /**
     * One entry per distinct amount string; the same amount always maps to the same FastPayDomain.
     */
    private Map<String, FastPayDomain> fastPayMap;

    private BeOrderDTO currentBeOrder;

    private Context mContext;

    private BankCallback bankPayCallback;
    private BankCallback bankReturnCallback;
    private BankCallback bankQueryCallback;


    /**
     * transType 0 goes to bankPayCallback, 1 to bankReturnCallback and 18 to bankQueryCallback; a
     * missing extra (default -1), any other value, an unset callback or any other action is
     * ignored.
     */
    BroadcastReceiver bankPayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("BankPayTag", "action=" + action);
            if (SUNMI_PAY_RESULT.equals(action)) {
                int transType = intent.getIntExtra("transType", -1);
                Log.i("BankPayTag", "transType=" + transType);
                if (0 == transType && bankPayCallback != null) {
                    bankPayCallback.onResult(transType, intent);
                } else if (1 == transType && bankReturnCallback != null) {
                    bankReturnCallback.onResult(transType, intent);
                } else if (18 == transType && bankQueryCallback != null) {
                    bankQueryCallback.onResult(transType, intent);
                }
            }
        }
    };

    /**
     * Private so instances come only from getLamicModel. Records sharing an amount collapse to one
     * map entry, with the later record winning.
     */
    private LamicModel() {
        invoiceItems = new ArrayList<>();
        currentInvoiceOrderDTO = null;
        fastPayMap = new HashMap<>();
        currentBeOrder = new BeOrderDTO();
        mContext = LauncherApplication.getDefaultApplication();
        List<DataInfo> fastPayRecords = DatabaseManager.getInstance().fetch10FastPayrecord();
        if (StringUtils.hasChildren(fastPayRecords)) {
            for (DataInfo dataInfo : fastPayRecords) {
                FastPayDomain fastPayDomain = (FastPayDomain) dataInfo;
                fastPayMap.put(fastPayDomain.getPayMoney(), fastPayDomain);
            }
        }
    }

    public void setBankPayCallback(BankCallback bankPayCallback) {
        this.bankPayCallback = bankPayCallback;
    }

    public void setBankReturnCallback(BankCallback bankReturnCallback) {
        this.bankReturnCallback = bankReturnCallback;
    }

    public void setBankQueryCallback(BankCallback bankQueryCallback) {
        this.bankQueryCallback = bankQueryCallback;
    }

    /**
     * Receives the whole intent so each handler reads the result extras it needs.
     */
    public interface BankCallback {
        public void onResult(int transType, Intent data);
    }

    /**
     * Copies the map values into a list before looping. An entry with a uuid is updated; one
     * without gets a new uuid and is inserted, so the next persist updates that row instead of
     * inserting it again. An empty map writes nothing.
     */
    public void persistFastPayDatas() {
        if (!fastPayMap.isEmpty()) {
            Collection<FastPayDomain> values = fastPayMap.values();
            List<FastPayDomain> fastPayDomains = new ArrayList<>(values);
            for (FastPayDomain fastPayDomain : fastPayDomains) {
                Log.i("LamicTag", "uuid=" + fastPayDomain.getUuid() + " " + fastPayDomain.getPayTimes());
                if (StringUtils.hasText(fastPayDomain.getUuid())) {
                    DatabaseManager.getInstance().updateFastPayData(fastPayDomain);
                } else {
                    fastPayDomain.generateNewUuid();
                    DatabaseManager.getInstance().insertFastPayData(fastPayDomain);
                }
            }
        }
    }

    public BroadcastReceiver getBankPayReceiver() {
        return bankPayReceiver;
    }

    /**
     * Synchronized so concurrent first calls cannot construct two instances.
     */
    public synchronized static LamicModel getLamicModel() {
        if (lamicModel == null) {
            lamicModel = new LamicModel();
        }
        return lamicModel;
    }

    public InvoiceOrderDTO getCurrentInvoiceOrderDTO() {
        return currentInvoiceOrderDTO;
    }

    public void setCurrentInvoiceOrderDTO(InvoiceOrderDTO currentInvoiceOrderDTO) {

        this.currentInvoiceOrderDTO = currentInvoiceOrderDTO;
    }

    public List<DataInfo> getInvoiceItems() {
        return invoiceItems;
    }

    /**
     * Returns null rather than an empty list when there are no items; the order matches
     * invoiceItems.
     */
    public List<String> getInvoiceItemStrings() {
        List<String> strings = null;
        if (StringUtils.hasChildren(invoiceItems)) {
            strings = new ArrayList<>();
            for (DataInfo dataInfo : invoiceItems) {
                strings.add(((InvoiceItemDTO) dataInfo).getSubjectName());
            }
        }

        return strings;
    }


    /**
     * Returns the first item whose subject name equals the argument exactly, or null.
     */
    public InvoiceItemDTO getInvoiceItemByName(String subjectName) {
        if (StringUtils.hasChildren(invoiceItems)) {
            for (DataInfo dataInfo : invoiceItems) {
                InvoiceItemDTO invoiceItemDTO = (InvoiceItemDTO) dataInfo;
                if (invoiceItemDTO.getSubjectName().equals(subjectName)) {
                    return invoiceItemDTO;
                }
            }
        }

        return null;
    }

    public void setInvoiceItems(List<DataInfo> invoiceItems) {
        this.invoiceItems = invoiceItems;
    }


    public Map<String, FastPayDomain> getFastPayMap() {
        return fastPayMap;
    }

    /**
     * First use of an amount such as "50" creates an entry with its use counted once, the current
     * time, and an empty uuid so persistFastPayDatas inserts it; later uses increment and re-time
     * that entry. Nothing reaches the database until persistFastPayDatas runs.
     */
    public void updateFastPayData(String lastPayMoney) {
        if (fastPayMap.containsKey(lastPayMoney)) {
            FastPayDomain fastPayDomain = fastPayMap.get(lastPayMoney);
            fastPayDomain.addPayTimes();
            fastPayDomain.setLastUseTime(System.currentTimeMillis());
        } else {
            FastPayDomain fastPayDomain = new FastPayDomain();
            fastPayDomain.setLastUseTime(System.currentTimeMillis());
            fastPayDomain.setPayMoney(lastPayMoney);
            fastPayDomain.addPayTimes();
            fastPayDomain.setUuid("");
            fastPayMap.put(lastPayMoney, fastPayDomain);
        }
    }


    /**
     * Replaces the map wholesale; later updates and persistFastPayDatas act on the new map.
     */
    public void setFastPayMap(Map<String, FastPayDomain> fastPayMap) {
        this.fastPayMap = fastPayMap;
    }

    public BeOrderDTO getCurrentBeOrder() {
        return currentBeOrder;
    }

    public void setCurrentBeOrder(BeOrderDTO currentBeOrder) {
        this.currentBeOrder = currentBeOrder;
    }
}
