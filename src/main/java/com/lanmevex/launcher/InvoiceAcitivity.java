/*
 * Lets the user split the current invoice order into line items, each row a spinner choice of item
 * name plus an amount, and submit them. Rows are children of linearLayout: every row loop stops
 * before the last child, and new rows are inserted just in front of it. Typing an amount
 * recomputes the total and may append a row. The edit button toggles delete mode. The top-bar
 * submit button checks the rows, fills mapPara with a JSON item array, the total and the order id,
 * and posts it through a CHttpAsyncTask. A successful reply closes the screen. spinnerItems and
 * mapPara are shared by all rows and by the request.
 */
package com.lanmevex.launcher;

import alert.HuzAlertDialog;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher2.LauncherApplication;
import com.common.DialogHelper;
import com.common.StringUtils;
import com.lanmevex.http.HttpUtils;
import com.lanmevex.http.InvoiceItemDTO;
import com.lanmevex.http.InvoiceOrderDTO;
import com.lanmevex.http.UserDTO;
import com.welnerel.commonlibrary.views.TopBar;
import com.welnerel.dto.CReqResultDTO;
import com.welnerel.http.CHttpAsyncTask;
import com.welnerel.http.CHttpCallback;
import com.welnerel.http.CResultBlockDTO;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 发票
 * 
 */
public class InvoiceAcitivity extends AbstractTaskActivity implements CHttpCallback, View.OnClickListener {

    /**
     * Sole task id; doRequest passes it, and onTaskExecuting and onRequestComplete switch on it.
     */
    private final static int      REQ_3_INVOICE        = 1;

    private TextView              payerInfo;
    private TextView              payerCode;
    private TextView              invoiceTime;
    private TextView              totalPrice;
    private Button                invoiceBtn;
    private Button                rightBtn;
    private Spinner              firstSpinner;
    
    /**
     * Filled when the instance is built; onCreate inserts the placeholder at index 0 of this list,
     * so position 0 in every spinner means no item is chosen.
     */
    private List<String> spinnerItems=LamicModel.getLamicModel().getInvoiceItemStrings();
    
    private UserDTO userDTO=LauncherApplication.getDefaultApplication().getUserInfo();
 
    private InvoiceOrderDTO       invoiceOrderDTO;

    /**
     * Two fixed decimals, e.g. 12.5 becomes "12.50"; used for both the shown total and the posted
     * prices.
     */
    private DecimalFormat decimalFormat=new DecimalFormat("0.00");       
    
    private AlertDialog         progressDialog;
    
    private LinearLayout        linearLayout;

    /**
     * Built once per activity; each submit puts inv_item, totalAmount and id into it, so a later
     * submit overwrites the same keys.
     */
    private Map<String, String> mapPara=userDTO.toNewLoginPara();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invoice_layout);
        invoiceOrderDTO=LamicModel.getLamicModel().getCurrentInvoiceOrderDTO();
        // Without a current order the screen closes and no view is wired.
        if(invoiceOrderDTO==null){
            finish();
        }else{
            // Inserted before initEvent so that every spinner adapter is built over a list that
            // already starts with the placeholder.
            spinnerItems.add(0, getString(R.string.please_select));
            initEvent();
        }
    }

    private void initEvent() {
        topBar=(TopBar)findViewById(R.id.main_topbar);
        initTopBar(getString(R.string.invoice));
        rightBtn=topBar.getRightBtn();
        rightBtn.setText(R.string.submit);
        rightBtn.setBackgroundResource(R.drawable.left_btn_bg);
        rightBtn.setOnClickListener(this);
        linearLayout=(LinearLayout)findViewById(R.id.content_scroll_area_line);
        findViewById(R.id.click_area).setOnClickListener(this);
        // The first row already exists in the layout, so its spinner and amount field are wired
        // here; later rows are wired in checkAddOneLine.
        firstSpinner=(Spinner)linearLayout.getChildAt(0).findViewById(R.id.spinner);
        if(StringUtils.hasChildren(spinnerItems)){
            initSpinner(spinnerItems, firstSpinner);
            EditText editText=(EditText)linearLayout.getChildAt(0).findViewById(R.id.editText);
            addTextWatcher(editText);
        }
        payerInfo=(TextView)findViewById(R.id.payer_info);
        payerInfo.setText(invoiceOrderDTO.getCustomerName());
        payerCode=(TextView)findViewById(R.id.payer_code);
        payerCode.setText(invoiceOrderDTO.getCustomerCode());
        invoiceTime=(TextView)findViewById(R.id.invoice_time);
        invoiceTime.setText(invoiceOrderDTO.getInvoiceDate());
        totalPrice=(TextView)findViewById(R.id.total_price);
        // The total starts at 0.00 and follows the typed amounts; the order's own total amount is
        // only logged.
        totalPrice.setText(getString(R.string.footing)+"0.00");
        Log.i("InvoiceTag", "totolCount="+invoiceOrderDTO.getTotalAmount());
        invoiceBtn=(Button)findViewById(R.id.invoice_edit);
        invoiceBtn.setOnClickListener(this);
        TextView codeLabel=(TextView)findViewById(R.id.code_label);
        // Customer type "0" gets the payer-code label; any other value, null included, gets the
        // tax-code label.
        if("0".equals(invoiceOrderDTO.getCustType())){
            codeLabel.setText(R.string.payer_code);
        }else{
            codeLabel.setText(R.string.tax_code_person1);
        }
    }
    
    private void initSpinner(List<String> datas,Spinner spinner) {
        // Each dropdown entry inflates a fresh spinner_item_layout view and does not reuse
        // convertView; the closed spinner uses spinner_checked_text.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(InvoiceAcitivity.this, R.layout.spinner_checked_text,
                datas) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = getLayoutInflater().inflate(R.layout.spinner_item_layout, null, false);
                TextView label=(TextView)view.findViewById(R.id.spinner_item_label);
                label.setText(datas.get(position));
                return view;
            }
        };
        spinner.setAdapter(adapter);
        // Every spinner starts on the placeholder.
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a real item (position above 0) tries to add a row; choosing the placeholder
                // does nothing.
                if (position != 0) {
                    checkAddOneLine();
                    Log.e("InvoiceTag", parent.toString() + " view=" + view.toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /* (non-Javadoc)
     * @see com.welnerel.http.CHttpCallback#onRequestBegin(int)
     */
    @Override
    public void onRequestBegin(int taskId) {
        // Built once, and its message is reset on each request before it is shown.
        if (progressDialog == null) {
            progressDialog = new HuzAlertDialog.Builder(this).setMessage(R.string.please_wating).create();
        }
        progressDialog.setMessage(getString(R.string.please_wating));
        progressDialog.show();
    }

    /* (non-Javadoc)
     * @see com.welnerel.http.CHttpCallback#onTaskExecuting(int)
     */
    @Override
    public Object onTaskExecuting(int taskId) {
        CResultBlockDTO resultBlockDTO = null;
        switch (taskId) {
            case REQ_3_INVOICE:
                // Posts mapPara, as filled by the last submit click, through the variant that adds
                // no signature.
                resultBlockDTO = HttpUtils.postRequestCommonNoSign(HttpUtils.REQ_4_INVOICE_REQUEST,mapPara);
                break;
        }
        return resultBlockDTO;
    }

    /* (non-Javadoc)
     * @see com.welnerel.http.CHttpCallback#onRequestComplete(int, com.welnerel.http.CResultBlockDTO)
     */
    @Override
    public void onRequestComplete(int taskId, CResultBlockDTO blockDTO) {
        // Hidden before the result is checked, so any completion dismisses it.
        if (progressDialog != null) {
            progressDialog.hide();
        }
        Log.d("InvoiceTag", "blockDTO=" + blockDTO);
        // Only a result that passes isrequestUriOk is parsed here.
        if (isrequestUriOk(blockDTO)) {
            switch (taskId) {
                case REQ_3_INVOICE:
                    parseReqDatas(blockDTO.getResultFromServer());
                    break;
            }
        }
    }

    private void parseReqDatas(String resultFromServer) {
        try {
            CReqResultDTO reqResultDTO = new CReqResultDTO(resultFromServer);
            // On success the submit button is disabled and the dialog's button closes the screen.
            // On failure a fixed failure tip is shown, not the server message.
            if (reqResultDTO.isResultTrue()) {
                rightBtn.setEnabled(false);
                DialogHelper.showSimpleMessageDialog(InvoiceAcitivity.this, "", reqResultDTO.getResultMsg(),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                InvoiceAcitivity.this.finish();
                            }
                        });
            } else {
                DialogHelper.showSimpleMessageDialog(InvoiceAcitivity.this, "", getString(R.string.invoice_failure_tip));
            }
        } catch (JSONException e) {
            DialogHelper.showSimpleMessageDialog(InvoiceAcitivity.this, "", getString(R.string.error_3_link_server));
            Log.e("InvoiceTag", "parseReqDatas e=", e);
        }catch (Exception e) {
            DialogHelper.showSimpleMessageDialog(InvoiceAcitivity.this, "", getString(R.string.error_3_link_server));
            Log.e("InvoiceTag", "parseReqDatas e=", e);
        }
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        Log.i("InvoiceTag", "R.id.click_area click?" + (v.getId() == R.id.click_area));
        if (v.getId() == R.id.invoice_edit) {
            // Each row flips its own delete button. Turning it visible enters delete mode: the add
            // area is hidden, and the inputs and the submit button are disabled. Turning it
            // invisible restores them, and shows the add area again only while there are at most 3
            // children (2 rows).
            for (int i = 0; i < linearLayout.getChildCount() - 1; i++) {
                ImageButton delBtn = (ImageButton) linearLayout.getChildAt(i).findViewById(R.id.item_delete);
                Spinner spinner = (Spinner) linearLayout.getChildAt(i).findViewById(R.id.spinner);
                EditText editText = (EditText) linearLayout.getChildAt(i).findViewById(R.id.editText);
                int visible = delBtn.getVisibility();
                if (visible == View.INVISIBLE) {
                    delBtn.setVisibility(View.VISIBLE);
                    delBtn.setOnClickListener(this);
                    findViewById(R.id.click_area).setVisibility(View.GONE);
                    spinner.setEnabled(false);
                    editText.setEnabled(false);
                    rightBtn.setEnabled(false);
                } else {
                    delBtn.setVisibility(View.INVISIBLE);
                    delBtn.setOnClickListener(null);
                    if (linearLayout.getChildCount() <= 3) {
                        findViewById(R.id.click_area).setVisibility(View.VISIBLE);
                    }
                    spinner.setEnabled(true);
                    editText.setEnabled(true);
                    rightBtn.setEnabled(true);
                }
            }
            // The label decides the next state; leaving edit mode also calls checkAddOneLine,
            // which may add a row under its usual limits.
            if (invoiceBtn.getText().equals(getString(R.string.apps_edit))) {
                invoiceBtn.setText(R.string.complete);
            } else if (invoiceBtn.getText().equals(getString(R.string.complete))) {
                invoiceBtn.setText(R.string.apps_edit);
                checkAddOneLine();
            }
            calculateMoney();
        } else if (v.getId()==rightBtn.getId()) {
            // Rows are checked in order, and the first failing row stops the submit with a dialog.
            // A placeholder row with an amount above 0 names its 1-based row (row 2 with "5"
            // reports 2). A placeholder row with no amount is skipped. A repeated item gives the
            // repeat error, and an amount under 0.01 gives the invalid-amount error.
            calculateMoney();
            JSONArray items=new JSONArray();
            double moneyCount=0;
            List<String> selects=new ArrayList<String>();
            for(int i=0;i<linearLayout.getChildCount()-1;i++){
                Spinner spinner = (Spinner) linearLayout.getChildAt(i).findViewById(R.id.spinner);
                EditText editText = (EditText) linearLayout.getChildAt(i).findViewById(R.id.editText);
                double money=0;
                // Empty text leaves the amount at 0, and so does unparseable text through
                // parseMoney.
                if(StringUtils.hasText(editText.getText())){
                    money=parseMoney(editText.getText().toString());
                }
                if(getString(R.string.please_select).equals(spinner.getSelectedItem().toString())){
                    if(money>0){
                        DialogHelper.showSimpleMessageDialog(this, "",  getString(R.string.invoice_no_select,(i+1)));
                        return;
                    }
                    continue;
                }
                if(selects.contains(spinner.getSelectedItem().toString())){
                    DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.invoice_repeat));
                    return;
                }
                if(money<0.01){
                    DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.invoice_money_invalid,(i+1)));
                    return;
                }
                selects.add(spinner.getSelectedItem().toString());
                Log.i("InvoiceTag","spinner="+spinner.getSelectedItem()+" editText="+editText.getText());
                // An item name the model cannot resolve adds nothing to the array or the total,
                // but it still counts toward duplicate detection.
                InvoiceItemDTO invoiceItem=LamicModel.getLamicModel().getInvoiceItemByName(spinner.getSelectedItem().toString());
                if(invoiceItem!=null){
                    try {
                        JSONObject jsonObject = invoiceItem.toJSON();
                        moneyCount+=money;
                        // Each item's JSON gets its amount as a two-decimal price and a fixed
                        // quantity of 1.
                        jsonObject.put("price", decimalFormat.format(money));
                        jsonObject.put("quantity", "1");
                        items.put(jsonObject);
                        Log.i("InvoiceTag","item="+jsonObject.toString());
                    } catch (JSONException e) {
                        Log.i("InvoiceTag","spinner ex=",e);
                    }
                }
            }
            // The request goes out only if some valid row added a positive amount; for example,
            // all rows left on the placeholder with no amounts gives the toast instead.
            if(moneyCount>0){
                mapPara.put("inv_item", items.toString());
                mapPara.put("totalAmount", decimalFormat.format(moneyCount));
                mapPara.put("id", invoiceOrderDTO.getId());
                Log.i("InvoiceTag","id="+invoiceOrderDTO.getId()+" totalAmount"+moneyCount);
                doRequest();
            }else{
                Toast.makeText(this, R.string.invoice_money_check, 1000).show();
            }
            
        } else if (v.getId() == R.id.click_area) {
            // Tapping the add area tries to append a row under the same rules used after typing.
            checkAddOneLine();
            Log.i("InvoiceTag", "R.id.content_scroll_area_line click");
        } else if (v.getId() == R.id.item_delete) {
            // Deletion needs at least 2 rows (more than 2 children), so one row always remains.
            // The removed view is the button's parent row. The add area stays hidden until edit
            // mode is left, which shows it again.
            if (linearLayout.getChildCount() > 2) {
                linearLayout.removeView((View) v.getParent());
                calculateMoney();
            } else {
                Toast.makeText(this, R.string.invoice_item_tip, 2000).show();
            }
        }
    }

    /**
     * A row is added only if there are items, the child count is at most spinnerItems.size() and
     * at most 3, and the last row holds an amount above 0. For example, with 1 row (2 children)
     * holding "20" and at least two list entries, a row goes in at index 1. With 2 rows (3
     * children) a third row is added, which makes 4 children and hides the add area, so at most 3
     * rows exist. If the count limits already fail, the add area is hidden.
     */
    private void checkAddOneLine() {
        if (StringUtils.hasChildren(spinnerItems) && linearLayout.getChildCount() <= spinnerItems.size()
                && linearLayout.getChildCount() <= 3) {
            int childCount = linearLayout.getChildCount();
            // The last row sits at childCount-2, because the final child is not a row.
            EditText editText = (EditText) linearLayout.getChildAt(childCount-2).findViewById(R.id.editText);
            if (StringUtils.hasText(editText.getText().toString())&&parseMoney(editText.getText().toString())>0) {
                LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.invoice_goods_item, null, false);
                editText = (EditText) view.findViewById(R.id.editText);
                // A new row gets the same text watcher and spinner adapter as the first row.
                addTextWatcher(editText);
                initSpinner(spinnerItems, (Spinner) view.findViewById(R.id.spinner));
                linearLayout.addView(view, childCount - 1);
                calculateMoney();
            }
            if (linearLayout.getChildCount() > 3) {
                findViewById(R.id.click_area).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.click_area).setVisibility(View.GONE);
        }
    }

    private void addTextWatcher(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit updates the total first and then may append a row.
                calculateMoney();
                checkAddOneLine();
            }
        });
    }

    /**
     * Sums the amount fields of all rows, skipping the final child; for example "10", "2.5" and
     * "." give 12.50, since "." parses to 0.
     */
    public void calculateMoney() {
        double moneyCount = 0;
        for (int i = 0; i < linearLayout.getChildCount() - 1; i++) {
            EditText editText = (EditText) linearLayout.getChildAt(i).findViewById(R.id.editText);
            if (StringUtils.hasText(editText.getText().toString())) {
                double money = parseMoney(editText.getText().toString());
                moneyCount += money;
            }
        }
        totalPrice.setText(getString(R.string.footing)+decimalFormat.format(moneyCount));
    }

    /**
     * A row's amount, or 0 for text that is no number, such as a lone decimal point.
     */
    private static double parseMoney(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void doRequest() {
        // The task is registered with addAsyncTask and then started; its callbacks are this
        // activity's methods, with the REQ_3_INVOICE id.
        CHttpAsyncTask httpAsyncTask = new CHttpAsyncTask(REQ_3_INVOICE, this);
        addAsyncTask(httpAsyncTask);
        httpAsyncTask.execute();
    }
}
