/*
 * Shows a merchant the goods of one refund request and lets them agree to it or refuse it.
 * onCreate reads payId from the intent and fetches the refund info. The reply fills
 * goodsDetailList and goodsCountMap, picks one of two bottom layouts by the apply type, and starts
 * background image loading whose results reach the list through mHandler. Refusing needs a remark
 * and posts at once. Agreeing first asks for the login password, posts it for verification, and
 * posts the agree request only if verification succeeds. Every request goes through startTask and
 * the CHttpCallback methods, which share the isDoing flag, and a finished agree or refuse returns
 * a nextStatus extra and closes the screen.
 */
package com.lanmevex.launcher;

import alert.BottomInputDialog;
import alert.HuzAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.CommonListAdapter;
import com.common.DataInfo;
import com.common.DialogHelper;
import com.common.LauncherHelper;
import com.lanmevex.http.HttpUtils;
import com.lanmevex.http.NewOrderTypeEnum;
import com.lanmevex.http.OrderRefundDTO;
import com.lanmevex.http.RefundGoodsDTO;
import com.welnerel.commonlibrary.views.TopBar;
import com.welnerel.dto.CReqResultDTO;
import com.welnerel.http.CHttpAsyncTask;
import com.welnerel.http.CHttpCallback;
import com.welnerel.http.CResultBlockDTO;
import com.welnerel.utils.CDesUtil;
import com.welnerel.utils.HnStringUtils;
import com.welnerel.utils.StringUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 商家处理用户申请补偿界面
 */
public class CompensationActivity extends AbstractTaskActivity implements View.OnClickListener, CHttpCallback, CommonListAdapter.ListViewCallBacks {
    /**
     * Request codes given to CHttpAsyncTask; the same code comes back to onRequestBegin,
     * onTaskExecuting and onRequestComplete, where it selects the URL, the body and how the reply
     * is handled.
     */
    private static final int REQ_REFUND_INFO = 100;
    private static final int REQ_AGREE_REFUND_MONEY = 101;
    private static final int REQ_AGREE_REFUND_MONEY_GOODS = 102;
    private static final int REQ_REFUSE_REFUND_MONEY = 103;
    private static final int REQ_REFUSE_REFUND_MONEY_GOODS = 104;
    private static final int REQ_REFUND_PWD_VERIFY = 105;
    private static final String TAG = "DD_TAG";

    private AlertDialog progressDialog;
    /**
     * True from onRequestBegin until onRequestComplete; while it is set, startTask ignores new
     * requests, so a double tap cannot post the same action twice.
     */
    private boolean isDoing;

    private ListView goodsList;
    private RelativeLayout rootLayout;
    private CommonListAdapter cmptListAdapter;
    /**
     * Refund count chosen per goods item. A missing key counts as zero. After the refund info
     * arrives, each item starts at its full quantity.
     */
    private Map<RefundGoodsDTO, Integer> goodsCountMap = new HashMap<RefundGoodsDTO, Integer>();
    private List<DataInfo> goodsDetailList = new ArrayList<DataInfo>();
    private OrderRefundDTO orderRefundDTO;
    private String payId;
    private Intent resultIntent = new Intent();//指定返回Activity的状态信息

    private TextView refundCount;
    private Button refuseBtn;
    private Button agreeBtn;
    private EditText remarksEdt;
    private TextView compensationWhat;
    private TextView checkMsg;
    /**
     * Set by the password dialog and read only when the verify request body is built.
     */
    private String refundPassword;

    /**
     * Only the names matter here: they are compared with the apply type string from the server to
     * choose the layout and the agree or refuse request.
     */
    enum RefundTypeEnum {
        ONLY_MONEY,
        REFUND_GOODSANDMONEY;
    }

    /**
     * Runs on the main thread; message -1 is posted by the image loading thread after each picture
     * so the list redraws with the new drawable.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == -1) {
                cmptListAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Drops queued refresh messages so none reaches the adapter after the screen is gone.
        mHandler.removeMessages(-1);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compensation_layout);
        // payId is appended to every refund URL except the password verification one.
        payId = getIntent().getStringExtra("payId");
        setupViews();

        // The screen starts with an empty list; all goods and the matching layout come from this
        // request's reply.
        startTask(REQ_REFUND_INFO);
    }

    private void startTask(int reqCode) {
        // A code passed while another request is running is dropped, not queued.
        if (!isDoing) {
            CHttpAsyncTask httpAsyncTask = new CHttpAsyncTask(reqCode, this);
            this.addAsyncTask(httpAsyncTask);
            httpAsyncTask.execute();
        }
    }

    private void setupViews() {
        TopBar topBar = (TopBar) findViewById(R.id.main_topbar);
        topBar.setBackgroundResource(R.color.lamic_topbar_bg_color);
        topBar.setTitle(R.string.compensation);

        compensationWhat = (TextView) findViewById(R.id.compensation_what);
        // The goods-and-money wording is shown until the refund info says which type applies.
        compensationWhat.setText(getString(R.string.compensation_what, getString(R.string.compensation_refund2)));

        checkMsg = (TextView) findViewById(R.id.check_msg);
        checkMsg.setOnClickListener(this);

        // The first call runs with an empty goodsDetailList, so it only wires up the views and
        // starts no image loading.
        initContentArea(R.id.cmpt_bottom_area);

        // Must run after initContentArea, which is what assigns remarksEdt.
        LauncherHelper.hideSoftInputFromWindow(this, remarksEdt);
    }

    /**
     * 初始化界面内容部分
     */
    private void initContentArea(int bottomLayoutId) {
        // Each call reassigns rootLayout, so the later lookup of the isReceiveGoods checkbox
        // searches the layout chosen for this refund type.
        rootLayout = (RelativeLayout) findViewById(bottomLayoutId);
        rootLayout.setVisibility(View.VISIBLE);
        goodsList = (ListView) rootLayout.findViewById(R.id.goods_list);
        goodsList.setEmptyView(rootLayout.findViewById(R.id.emptyView));
        remarksEdt = (EditText) rootLayout.findViewById(R.id.remarks_edt);

        refundCount = (TextView) rootLayout.findViewById(R.id.refund_count);
        refundCount.setText(getString(R.string.compensation_refund3, "0.00"));
        refuseBtn = (Button) rootLayout.findViewById(R.id.refuse);
        refuseBtn.setOnClickListener(this);
        agreeBtn = (Button) rootLayout.findViewById(R.id.agree);
        agreeBtn.setOnClickListener(this);

        //listView...
        cmptListAdapter = new CommonListAdapter(this);
        // Each call builds a new adapter over the same goodsDetailList, and the chosen ListView
        // gets that adapter.
        cmptListAdapter.setListViewCallBacks(this);
        cmptListAdapter.setItems(goodsDetailList);
        // The first call shows 0.00 because the map is still empty. The call made after the reply
        // shows the full total of all items.
        setRefundCount();
        goodsList.setAdapter(cmptListAdapter);
        if (!goodsDetailList.isEmpty()) {
            // Images load one after another off the main thread. Items with no image URL keep the
            // default icon drawn in updateViewInfo.
            new Thread() {
                @Override
                public void run() {
                    for (DataInfo info : goodsDetailList) {
                        RefundGoodsDTO dto = (RefundGoodsDTO) info;
                        if (StringUtils.hasText(dto.getImage())) {
                            Drawable drawable = LauncherHelper.loadImageFromNetwork(dto.getImage());
                            dto.setImgDrawable(drawable);
                            // One message per loaded image, so the list refreshes as each picture
                            // arrives instead of waiting for all of them.
                            mHandler.sendEmptyMessage(-1);
                        }
                    }
                }
            }.start();
        }
    }

    @Override
    public void onClick(View view) {
        // Row buttons carry their RefundGoodsDTO as the view tag, so one listener serves every
        // row; the other ids belong to the bottom area.
        switch (view.getId()) {
            case R.id.multi_count:
                // The tag is the same instance used as a key in goodsCountMap, so the lookup finds
                // the row's current count.
                RefundGoodsDTO multiObject = (RefundGoodsDTO) view.getTag();
                int multiCount = 0;
                if (goodsCountMap.get(multiObject) != null) {
                    multiCount = goodsCountMap.get(multiObject);
                }
                // The count stops at zero: from 1 a tap stores 0; from 0 nothing changes and the
                // list is not redrawn.
                if (multiCount > 0) {
                    goodsCountMap.put(multiObject, --multiCount);
                    cmptListAdapter.notifyDataSetChanged();
                }
                setRefundCount();
                break;
            case R.id.add_count:
                RefundGoodsDTO addObject = (RefundGoodsDTO) view.getTag();
                int addCount = 0;
                if (goodsCountMap.get(addObject) != null) {
                    addCount = goodsCountMap.get(addObject);
                }
                // The count never goes past the item's own quantity; at the limit the tap only
                // redraws and recomputes.
                if (addCount < addObject.getQuantity()) {
                    goodsCountMap.put(addObject, ++addCount);
                }
                cmptListAdapter.notifyDataSetChanged();
                setRefundCount();
                break;
            case R.id.refuse:
                // A remark is required for any refusal; an empty field stops here before a request
                // is sent.
                if (!StringUtils.hasText(remarksEdt.getText().toString())) {
                    DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.refuse_remark_invalid));
                    break;
                }
                // The refusal request is chosen by the server's type string. If the refund info has
                // not arrived, or the string matches neither enum name, nothing is sent.
                if (orderRefundDTO != null && RefundTypeEnum.ONLY_MONEY.name().equals(orderRefundDTO.getApplyRefundType())) {
                    startTask(REQ_REFUSE_REFUND_MONEY);
                } else if (orderRefundDTO != null && RefundTypeEnum.REFUND_GOODSANDMONEY.name().equals(orderRefundDTO.getApplyRefundType())) {
                    startTask(REQ_REFUSE_REFUND_MONEY_GOODS);
                }
                LauncherHelper.hideSoftInputFromWindow(this, remarksEdt);
                break;
            case R.id.agree:
                // Agreeing is blocked when the total is zero, for example when every count was
                // lowered to 0.
                if (getRefundCount() <= 0) {
                    DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.refund_money_is_zero));
                    break;
                }
                if (RefundTypeEnum.REFUND_GOODSANDMONEY.name().equals(orderRefundDTO.getApplyRefundType())) {
                    if (!StringUtils.hasChildren(getGoodsList())) {
                        DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.refuse_goods_list_invalid));
                    }
                }
                // Agreeing continues through the password dialog, then the verify request, and
                // only then the agree request chosen in onRequestComplete.
                showPasswordDlg();
                break;
            case R.id.check_msg://用户留言查看
                if (orderRefundDTO != null) {
                    // Shows the user's message, or a fixed text when the message is empty or the
                    // refund info has not arrived.
                    DialogHelper.showSimpleMessageDialog(this, "",
                            StringUtils.hasText(orderRefundDTO.getUserRemarks()) ? orderRefundDTO.getUserRemarks() : getString(R.string.no_messagae));
                } else {
                    DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.no_messagae));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Two fixed decimals for the displayed total; the amount sent to the server does not use this
     * format.
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("0.00");

    /**
     * Sums count times actual price over the map. For example, 2 of an item at 10.5 and 1 at 3.0
     * give 24.0, shown as 24.00.
     */
    private void setRefundCount() {
        double count = 0;
        if (null != goodsCountMap && !goodsCountMap.isEmpty()) {
            int goodsCount = 0;
            RefundGoodsDTO refundGoodsDTO;
            for (Map.Entry<RefundGoodsDTO, Integer> integerEntry : goodsCountMap.entrySet()) {
                refundGoodsDTO = integerEntry.getKey();
                goodsCount = integerEntry.getValue();
                count += goodsCount * refundGoodsDTO.getActualPrice();
            }
        }
        refundCount.setText(getString(R.string.compensation_refund3, mDecimalFormat.format(count)));
    }

    /**
     * Same sum as setRefundCount, but returned as a raw double; it gates the agree button and
     * fills the amt field.
     */
    private double getRefundCount() {
        double count = 0;
        if (null != goodsCountMap && !goodsCountMap.isEmpty()) {
            int goodsCount = 0;
            RefundGoodsDTO refundGoodsDTO;
            for (Map.Entry<RefundGoodsDTO, Integer> integerEntry : goodsCountMap.entrySet()) {
                refundGoodsDTO = integerEntry.getKey();
                goodsCount = integerEntry.getValue();
                count += goodsCount * refundGoodsDTO.getActualPrice();
            }
        }
        return count;
    }

    /**
     * Builds the goods sent with a goods-and-money agreement. Items whose count is 0 are left out,
     * and each kept item is passed through clone4Server with its chosen count.
     */
    private List<RefundGoodsDTO> getGoodsList() {
        List<RefundGoodsDTO> refundGoodsDTOList = new ArrayList<RefundGoodsDTO>();

        if (null != goodsCountMap && !goodsCountMap.isEmpty()) {
            int goodsCount = 0;
            RefundGoodsDTO refundGoodsDTO;
            for (Map.Entry<RefundGoodsDTO, Integer> integerEntry : goodsCountMap.entrySet()) {
                refundGoodsDTO = integerEntry.getKey();
                goodsCount = integerEntry.getValue();
                if (goodsCount > 0) {
                    refundGoodsDTO = refundGoodsDTO.clone4Server(goodsCount);
                    refundGoodsDTOList.add(refundGoodsDTO);
                }
            }
        }
        return refundGoodsDTOList;
    }

    @Override
    public void onRequestBegin(int reqCode) {
        // One dialog is created lazily and reused for every request; onRequestComplete hides it
        // rather than dismissing it.
        if (progressDialog == null) {
            progressDialog = new HuzAlertDialog.Builder(this).create();
        }
        progressDialog.setMessage(this.getString(R.string.loading));

        // All six request codes show the dialog and set isDoing; any other code does neither.
        switch (reqCode) {
            case REQ_AGREE_REFUND_MONEY:
            case REQ_AGREE_REFUND_MONEY_GOODS:
            case REQ_REFUND_INFO:
            case REQ_REFUSE_REFUND_MONEY:
            case REQ_REFUSE_REFUND_MONEY_GOODS:
            case REQ_REFUND_PWD_VERIFY:
                progressDialog.show();
                isDoing = true;
                break;
            default:
                break;
        }
    }

    @Override
    public Object onTaskExecuting(int taskId) {
        // Returns null for an unknown code; otherwise it returns the result of the POST built for
        // that code.
        CResultBlockDTO resultBlockDTO = null;
        switch (taskId) {
            case REQ_REFUND_INFO:
                // The info request sends no body; payId in the URL identifies the refund.
                resultBlockDTO = HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_REFUND_INFO + payId, null);
                break;
            case REQ_AGREE_REFUND_MONEY:
                resultBlockDTO = HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_AGREE_MONEY + payId,
                        JSON.toJSONString(getRequestMap(REQ_AGREE_REFUND_MONEY)));
                break;
            case REQ_AGREE_REFUND_MONEY_GOODS:
                resultBlockDTO = HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_AGREE_MONEY_GOODS + payId,
                        JSON.toJSONString(getRequestMap(REQ_AGREE_REFUND_MONEY_GOODS)));
                break;
            case REQ_REFUSE_REFUND_MONEY:
                resultBlockDTO = HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_REFUSE_MONEY + payId,
                        JSON.toJSONString(getRequestMap(REQ_REFUSE_REFUND_MONEY)));
                break;
            case REQ_REFUSE_REFUND_MONEY_GOODS:
                resultBlockDTO = HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_REFUSE_MONEY + payId,
                        JSON.toJSONString(getRequestMap(REQ_REFUSE_REFUND_MONEY_GOODS)));
                break;
            case REQ_REFUND_PWD_VERIFY:
                // Verification is not tied to one refund, so its URL carries no payId.
                resultBlockDTO = HttpUtils.postJson4Admin(HttpUtils.REQ_4_MALL_REFUND_VERIFY,
                        JSON.toJSONString(getRequestMap(REQ_REFUND_PWD_VERIFY)));
                break;
            default:
                break;
        }
        return resultBlockDTO;
    }

    /**
     * Builds the string fields of each request body. Codes with no case, including
     * REQ_REFUND_INFO, get an empty map.
     */
    private Map<String, String> getRequestMap(int reqCode) {
        Map<String, String> requestMap = new HashMap<String, String>();
        switch (reqCode) {
            case REQ_REFUSE_REFUND_MONEY:
            case REQ_REFUSE_REFUND_MONEY_GOODS:
                requestMap.put("remarks", remarksEdt.getText().toString());
                break;
            case REQ_AGREE_REFUND_MONEY:
                // The amount is the double's plain string form, so a total of 24.0 is sent as
                // "24.0", not "24.00".
                requestMap.put("amt", getRefundCount() + "");
                requestMap.put("remarks", remarksEdt.getText().toString());
                break;
            // The goods list is embedded as a JSON string inside the outer map. The outer map is
            // then serialized again in onTaskExecuting.
            case REQ_AGREE_REFUND_MONEY_GOODS:
                requestMap.put("amt", getRefundCount() + "");
                requestMap.put("remarks", remarksEdt.getText().toString());
                // Holds the positive counts only, as built by getGoodsList.
                requestMap.put("goods", JSON.toJSONString(getGoodsList()));
                // Sent as the text "true" or "false" from the checkbox in the layout chosen for
                // this refund type.
                requestMap.put("isReceiveGoods", ((CheckBox) rootLayout.findViewById(R.id.isReceiveGoods)).isChecked() + "");
                break;
            case REQ_REFUND_PWD_VERIFY:
                // The password is not put in the body as typed; CDesUtil.encrypt is applied to it
                // first.
                requestMap.put("pwd", CDesUtil.encrypt(refundPassword));
                break;
            default:
                break;
        }
        return requestMap;
    }

    @Override
    public void onRequestComplete(int requestCode, CResultBlockDTO blockDTO) {
        // Cleared first so that the agree request started below, after a successful verification,
        // is not dropped by startTask.
        isDoing = false;
        if (progressDialog != null) {
            progressDialog.hide();
        }

        Log.d(TAG, "blockDTO=" + blockDTO + "\ntaskId=" + requestCode);

        // A block rejected by isrequestUriOk, or a reply with no text, ends here with no message
        // to the user.
        if (isrequestUriOk(blockDTO)) {
            if (StringUtils.hasText(blockDTO.getResultFromServer())) {
                try {
                    // A reply that cannot be parsed falls through to the JSONException handler,
                    // which shows a connection error.
                    CReqResultDTO resultDTO = new CReqResultDTO(blockDTO.getResultFromServer());
                    if (resultDTO.isResultTrue()) {
                        switch (requestCode) {
                            case REQ_REFUND_PWD_VERIFY:
                                // The result object says whether the password matched; only a
                                // match moves on to the agree request for the current apply type.
                                if (resultDTO.getResultObjectByBoolean()) {
                                    if (RefundTypeEnum.ONLY_MONEY.name().equals(orderRefundDTO.getApplyRefundType())) {
                                        startTask(REQ_AGREE_REFUND_MONEY);
                                    } else if (RefundTypeEnum.REFUND_GOODSANDMONEY.name().equals(orderRefundDTO.getApplyRefundType())) {
                                        startTask(REQ_AGREE_REFUND_MONEY_GOODS);
                                    }
                                } else {
                                    DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.refund_password_error));
                                }
                                break;
                            case REQ_REFUND_INFO:
                                // The goods come as a JSON string inside the refund object and are
                                // parsed a second time below into RefundGoodsDTO items.
                                orderRefundDTO = JSON.parseObject(resultDTO.getResultObject(), OrderRefundDTO.class);
                                // The map keys are the same instances held in goodsDetailList.
                                // Lookups from list rows and button tags therefore use those same
                                // objects.
                                goodsDetailList.addAll(JSON.parseArray(orderRefundDTO.getGoodsDetail(), RefundGoodsDTO.class));
                                if (!goodsDetailList.isEmpty()) {
                                    for (DataInfo info : goodsDetailList) {
                                        RefundGoodsDTO refundGoods = (RefundGoodsDTO) info;
                                        // Each item starts at its full quantity, so by default the
                                        // whole order is refunded and the merchant can only lower
                                        // counts.
                                        goodsCountMap.put(refundGoods, refundGoods.getQuantity());
                                    }
                                }
                                Log.d(TAG, "RefundTypeEnum = " + orderRefundDTO.getApplyRefundType());
                                //1.退款,
                                if (RefundTypeEnum.ONLY_MONEY.name().equals(orderRefundDTO.getApplyRefundType())) {
                                    // For money-only refunds the other bottom area is hidden, and
                                    // the content is rebuilt in the money-only area.
                                    compensationWhat.setText(getString(R.string.compensation_what, getString(R.string.compensation_refund1)));
                                    // This second call is the one that starts image loading,
                                    // because goodsDetailList is only filled just above.
                                    initContentArea(R.id.cmpt_bottom_area_only);
                                    findViewById(R.id.cmpt_bottom_area).setVisibility(View.GONE);
                                } else { //2.退货退款
                                    compensationWhat.setText(getString(R.string.compensation_what, getString(R.string.compensation_refund2)));
                                    initContentArea(R.id.cmpt_bottom_area);
                                    findViewById(R.id.cmpt_bottom_area_only).setVisibility(View.GONE);
                                }
                                break;
                            case REQ_AGREE_REFUND_MONEY:
                                // The caller receives the next order status; setResult is called
                                // before the dialog so the result is in place when finishListener
                                // closes the screen.
                                resultIntent.putExtra("nextStatus", NewOrderTypeEnum.REFUND.name());
                                this.setResult(RESULT_OK, resultIntent);
                                // The screen closes only when the user presses the dialog button.
                                DialogHelper.showSimpleMessageDialog(this, "", resultDTO.getResultMsg(), finishListener);
                                break;
                            case REQ_AGREE_REFUND_MONEY_GOODS:
                                resultIntent.putExtra("nextStatus", NewOrderTypeEnum.REFUND.name());
                                this.setResult(RESULT_OK, resultIntent);
                                DialogHelper.showSimpleMessageDialog(this, "", resultDTO.getResultMsg(), finishListener);
                                break;
                            case REQ_REFUSE_REFUND_MONEY:
                            case REQ_REFUSE_REFUND_MONEY_GOODS:
                                resultIntent.putExtra("nextStatus", NewOrderTypeEnum.COMPLETE.name());
                                this.setResult(RESULT_OK, resultIntent);
                                DialogHelper.showSimpleMessageDialog(this, "", resultDTO.getResultMsg(), finishListener);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // A reply that parsed but reports failure shows the server's message and
                        // leaves the screen open for another try.
                        DialogHelper.showSimpleMessageDialog(this, "", resultDTO.getResultMsg());
                    }
                } catch (JSONException e) {
                    // Parse failures show a generic connection error; the exception goes only to
                    // the log.
                    DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.error_3_link_server));
                    Log.e(TAG, "JSONException e", e);
                }
            }
        }
    }

    /**
     * Shared by every successful agree and refuse reply so that the screen closes after the
     * message is read.
     */
    private View.OnClickListener finishListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    /**
     * Caches one row's views in the row's tag so recycled rows skip the findViewById lookups.
     */
    private class CmptHolder {
        public TextView goodsMoney;
        public TextView goodsMoneyDiscounted;
        public TextView goodsName;
        public ImageView goodsIcon;
        public EditText refundGoodsEdt;
        public EditText refundMoneyEdt;
        public ImageButton multiCountBtn;
        public ImageButton addCount;
    }

    @Override
    public View updateViewInfo(DataInfo listItem, final int position, View convertView, ViewGroup parent) {
        CmptHolder holder;
        if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.cmpt_list_item, parent, false);
            holder = new CmptHolder();
            holder.goodsName = (TextView) convertView.findViewById(R.id.goods_name);
            holder.goodsMoney = (TextView) convertView.findViewById(R.id.goods_money);
            holder.goodsMoneyDiscounted = (TextView) convertView.findViewById(R.id.goods_money_discounted);
            holder.goodsIcon = (ImageView) convertView.findViewById(R.id.goods_icon);
            holder.refundGoodsEdt = (EditText) convertView.findViewById(R.id.refund_goods_edt);
            holder.refundMoneyEdt = (EditText) convertView.findViewById(R.id.refund_money_edt);
            holder.multiCountBtn = (ImageButton) convertView.findViewById(R.id.multi_count);
            holder.addCount = (ImageButton) convertView.findViewById(R.id.add_count);

            convertView.setTag(holder);
        } else {
            holder = (CmptHolder) convertView.getTag();
        }

        RefundGoodsDTO refundGoodsDTO = (RefundGoodsDTO) listItem;

        // Rows whose item has a count show that count and its money. Other rows show only hints,
        // so the field text stays empty.
        if (goodsCountMap.get(refundGoodsDTO) != null) {
            int goodsCount = goodsCountMap.get(refundGoodsDTO);
            holder.refundGoodsEdt.setText(String.valueOf(goodsCountMap.get(refundGoodsDTO)));
            // The row money is the raw double product, so 2 at 10.5 shows "21.0" without the
            // two-decimal formatting of the total.
            holder.refundMoneyEdt.setText(goodsCount * refundGoodsDTO.getActualPrice() + "");
        } else {
            holder.refundGoodsEdt.setHint("0");
            holder.refundMoneyEdt.setHint("0.00");
        }

        if (refundGoodsDTO.getImgDrawable() != null) {
            holder.goodsIcon.setImageDrawable(refundGoodsDTO.getImgDrawable());
        } else {
            // Recycled rows fall back to the default icon until their own image is loaded, so they
            // never keep the previous row's picture.
            holder.goodsIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon));
        }
        // The current item is stored on both buttons on every bind, because a recycled row may now
        // show a different item.
        holder.multiCountBtn.setTag(listItem);
        holder.multiCountBtn.setOnClickListener(this);
        holder.addCount.setTag(listItem);
        holder.addCount.setOnClickListener(this);

        // The original price is struck through next to the actual price, which is the one used in
        // every refund amount.
        holder.goodsMoney.setPaintFlags(holder.goodsMoney.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        holder.goodsName.setText(refundGoodsDTO.getGoodsName());
        holder.goodsMoney.setText(refundGoodsDTO.getOriginalPrice() + "");
        holder.goodsMoneyDiscounted.setText(refundGoodsDTO.getActualPrice() + "");
        return convertView;
    }

    /**
     * 输入登录密码框
     */
    private void showPasswordDlg() {
        // Asks for the login password, masked; the typed text feeds the verify request.
        final BottomInputDialog dialog = new BottomInputDialog(this, getString(R.string.login_password));
        dialog.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        String btnText = getString(R.string.confirm);
        dialog.setConfirmBtn(btnText,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored in the field because getRequestMap reads it later, when
                        // onTaskExecuting builds the verify body.
                        refundPassword = dialog.getInputMsg();
                        if (HnStringUtils.hasText(refundPassword)) {
                            LauncherHelper.hideSoftInputFromWindow(CompensationActivity.this, dialog.getInputEdit());
                            startTask(REQ_REFUND_PWD_VERIFY);
                        } else {
                            Toast.makeText(getBaseContext(), getString(R.string.refund_password_null), 500).show();
                        }
                        // The dialog closes in both branches, so an empty entry needs a new tap on
                        // agree.
                        dialog.dismiss();
                    }
                },
                false);
        dialog.show();
    }
}
