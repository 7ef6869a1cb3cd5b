/*
 * Shows a list of apps fetched from a server, narrows it by typed text, and opens a detail screen
 * for a tapped entry. onCreate wires up the views and starts an HttpAsyncTask with id
 * REQ_3_APP_LIST, and the activity itself is its HttpCallback: onRequestBegin shows a loading
 * dialog, onTaskExecuting posts the request, and onRequestComplete parses the reply into MarketDTO
 * objects kept in marketItems and handed to the adapter. A background thread then fetches each
 * icon, and both it and AppReceiver install notifications post REFRESH_LIST to mHandler so the
 * adapter is redrawn on the UI thread. The filter methods swap the adapter's items between
 * marketItems and a filtered copy.
 */
package com.lanmevex.launcher;

import alert.HuzAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.CommonListAdapter;
import com.common.DataInfo;
import com.common.DialogHelper;
import com.common.LauncherHelper;
import com.lanmevex.http.HttpAsyncTask;
import com.lanmevex.http.HttpCallback;
import com.lanmevex.http.HttpUtils;
import com.lanmevex.http.MarketDTO;
import com.lanmevex.http.ReqResultDTO;
import com.lanmevex.http.ResultBlockDTO;
import com.welnerel.commonlibrary.views.TopBar;
import com.welnerel.utils.LogMi;
import com.welnerel.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class LamicMarketActivity extends AbstractTaskActivity implements AppReceiver.AppInstallCallback, CommonListAdapter.ListViewCallBacks, HttpCallback, AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = "LamicMarketActivity";

    private ListView listView;
    private TextView emptyView;
    private EditText searchEdit;
    private ImageButton searchApp;
    private CommonListAdapter listAdapter;

    private AlertDialog progressDialog;

    /**
     * REQ_3_APP_LIST is the task id the HTTP callbacks switch on; REFRESH_LIST is the only message
     * what that mHandler acts on.
     */
    private final int REQ_3_APP_LIST = 13330;
    private final int REFRESH_LIST = 13331;

    /**
     * The full, unfiltered result set; filtering builds separate lists and never removes from it,
     * so clearTextFilter can restore every entry, and containsApp edits its entries in place.
     */
    private List<DataInfo> marketItems = new ArrayList<>();

    /**
     * Created with the activity on the UI thread, so messages sent from the icon thread or the
     * install callback run notifyDataSetChanged on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_LIST:
                    listAdapter.notifyDataSetChanged();
                    break;
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.market_main);

        // initEvent later points listView at R.id.searchList, and that is the view that gets the
        // adapter and click listener.
        listView = (ListView) findViewById(R.id.listView);

        initEvent();

        // Must follow initEvent, because onRequestComplete fills listAdapter and the icon thread
        // posts refreshes that call it.
        requestAppList();

        // Paired with removeInstallCallback in onDestroy, so AppReceiver stops calling into this
        // activity once it is gone.
        AppReceiver.addInstallCallback(this);


    }

    private void initEvent() {
        topBar = (TopBar) findViewById(R.id.main_topbar);
        topBar.setBackgroundResource(R.color.lamic_topbar_bg_color);
        topBar.getLeftButton().setBackgroundResource(R.drawable.ic_return);
        topBar.setLeftBtnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        topBar.setTitle(R.string.lamic_market);

        listView = (ListView) findViewById(R.id.searchList);

        // The adapter calls back into updateViewInfo for every row it draws.
        listAdapter = new CommonListAdapter(this);
        listAdapter.setListViewCallBacks(this);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        emptyView = (TextView) findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);
        // From here on the ListView shows emptyView only while the adapter holds no items.
        listView.setEmptyView(emptyView);


        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchApp = (ImageButton) findViewById(R.id.search_app);

        searchApp.setOnClickListener(this);

        initSearchView();
    }

    private void initSearchView() {
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs on every keystroke: text that StringUtils.hasText rejects restores the full
                // list, anything else filters immediately, so the search button is not needed for
                // filtering.
                if (!StringUtils.hasText(charSequence) || charSequence.length() == 0) {
                    clearTextFilter();
                } else {
                    setFilterText(charSequence.toString());
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Keeps the entries whose MarketDTO.contains accepts the lowercased text, so typing "Map"
     * tests "map"; does nothing when marketItems is empty, leaving the current list shown.
     */
    public void setFilterText(String filterText) {
        if (StringUtils.hasChildren(marketItems)) {
            ArrayList<DataInfo> tmpList = new ArrayList<>();
            for (DataInfo dataInfo : marketItems) {
                MarketDTO marketDTO = (MarketDTO) dataInfo;
                if (marketDTO.contains(filterText.toLowerCase())) {
                    tmpList.add(marketDTO);
                }
            }
            listAdapter.setItems(tmpList);
            // Reassigning the adapter makes the ListView rebuild its rows from the new item set.
            listView.setAdapter(listAdapter);
        }
    }

    public void clearTextFilter() {
        listAdapter.setItems(marketItems);
        listView.setAdapter(listAdapter);
    }

    private void requestAppList() {
        // REQ_3_APP_LIST is the id that onRequestBegin, onTaskExecuting and onRequestComplete
        // switch on.
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(REQ_3_APP_LIST, LamicMarketActivity.this);
        addAsyncTask(httpAsyncTask);
        httpAsyncTask.execute();
    }

    @Override
    public void notifyAppInstall(String packageName) {
        if (containsApp(packageName)) {
            mHandler.sendEmptyMessage(REFRESH_LIST);
            LogMi.i(TAG, "notifyAppInstall reload");
        }
    }

    /**
     * Finds the first entry with the same package name and copies its server version code and name
     * into the local fields and sets installed; returns false for an empty list or no match.
     */
    private boolean containsApp(String packageName) {
        if (StringUtils.hasChildren(marketItems)) {
            for (DataInfo dataInfo : marketItems) {
                MarketDTO marketDTO = (MarketDTO) dataInfo;
                if (marketDTO.getPackageName().equals(packageName)) {
                    marketDTO.setLocalVersionCode(marketDTO.getVersionCode());
                    marketDTO.setLocalVersionName(marketDTO.getVersionName());
                    marketDTO.setInstalled(true);
                    return true;
                }
            }
            return false;

        }


        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.search_app:
                // Applies the same filter as typing; blank text shows the search_null toast
                // instead and leaves the list unchanged.
                if (StringUtils.hasText(searchEdit.getText().toString())) {
                    setFilterText(searchEdit.getText().toString());
                } else {
                    Toast.makeText(this, R.string.search_null, 1000).show();
                }

                break;
        }

    }

    @Override
    public View updateViewInfo(DataInfo listItem, int position, View convertView, ViewGroup parent) {
        MarketViewHolder holder;
        if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.main_market_item, parent, false);
            holder = new MarketViewHolder();
            assert convertView != null;
            holder.marketIcon = (ImageView) convertView.findViewById(R.id.market_icon);
            holder.appName = (TextView) convertView.findViewById(R.id.app_name);
            holder.appInstalled = (TextView) convertView.findViewById(R.id.app_installed);
            holder.downTimes = (TextView) convertView.findViewById(R.id.app_download_times);
            holder.appInfo = (ImageButton) convertView.findViewById(R.id.app_info);
            convertView.setTag(holder);
        } else {
            holder = (MarketViewHolder) convertView.getTag();
        }
        MarketDTO item = (MarketDTO) listItem;
        holder.appName.setText(item.getAppName());
        holder.downTimes.setText(getString(R.string.app_down_times, item.getDownloadTimes()));
        if (item.isInstalled()) {
            holder.appInstalled.setVisibility(View.VISIBLE);
        } else {
            holder.appInstalled.setVisibility(View.GONE);
        }
        if (item.getAppIcon() == null) {
            holder.marketIcon.setImageResource(R.drawable.icon);
        } else {
            holder.marketIcon.setImageDrawable(item.getAppIcon());
        }
        return convertView;

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes the adapter's current items, so under a filter it refers to the
        // filtered list, not marketItems. MarketDTO goes into the intent as an object extra under
        // "app", so it must implement Serializable or Parcelable for putExtra to accept it.
        MarketDTO marketDTO = (MarketDTO) listAdapter.getItem(position);
        Intent intent = new Intent(getBaseContext(), AppInfoActivity.class);
        intent.putExtra("app", marketDTO);
        startActivity(intent);
    }

    @Override
    public void onRequestBegin(int taskId) {
        switch (taskId) {
            case REQ_3_APP_LIST:

                if (progressDialog == null) {
                    progressDialog = new HuzAlertDialog.Builder(this)
                            .setMessage(R.string.loading).create();
                    progressDialog.show();
                } else {
                    progressDialog.setMessage(getString(R.string.loading));
                    progressDialog.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Object onTaskExecuting(int taskId) {
        ResultBlockDTO resultBlockDTO = null;
        switch (taskId) {
            case REQ_3_APP_LIST:
                Map<String, String> params = new HashMap<>();
                resultBlockDTO = HttpUtils.postRequest(HttpUtils.MARKET_APPS_URL, params);
                break;

        }
        return resultBlockDTO;
    }

    @Override
    public void onRequestComplete(int taskId, ResultBlockDTO blockDTO) {
        if (progressDialog != null) {
            progressDialog.hide();
        }

        switch (taskId) {
            case REQ_3_APP_LIST:
                // isRequestResult is checked first; its false case goes to handleHttpException,
                // while server-side failures come back in ReqResultDTO.
                if (blockDTO.isRequestResult()) {
                    LogMi.w(TAG, "pay history result:" + blockDTO.getResultFromServer());
                    try {
                        ReqResultDTO appListResultDTO = new ReqResultDTO(blockDTO.getResultFromServer());
                        LogMi.w(TAG, appListResultDTO + "");
                        if (appListResultDTO.isResultTrue()) {
                            // On success the result message holds a JSON array that fastjson maps
                            // onto MarketDTO objects.
                            final List<MarketDTO> marketDTOs = JSON.parseArray(appListResultDTO.getResultMsg(), MarketDTO.class);
                            // New entries are appended to marketItems, so a repeated request adds
                            // to what is already listed.
                            marketItems.addAll(marketDTOs);
                            listAdapter.addItems(marketItems);
                            if (StringUtils.hasChildren(marketDTOs)) {
                                // Load the app icons off the UI thread, refreshing the list after each one
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // Icons load one at a time and a refresh is posted after
                                        // each, so they appear progressively; a null drawable
                                        // keeps the placeholder because updateViewInfo checks for
                                        // null.
                                        for (MarketDTO marketDTO : marketDTOs) {
                                            Drawable drawable = LauncherHelper.loadImageFromNetwork(marketDTO.getAppIconUrl());
                                            marketDTO.setAppIcon(drawable);
                                            mHandler.sendEmptyMessage(REFRESH_LIST);
                                        }
                                    }
                                }.start();

                            }
                        } else {
                            // The server's own message is shown when it reports failure.
                            DialogHelper.showSimpleMessageDialog(this, "", appListResultDTO.getResultMsg());
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON gets the generic error_3_link_server
                        // message.
                        DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.error_3_link_server));
                        e.printStackTrace();
                    }
                } else {
                    handleHttpException(blockDTO);
                }

                break;
        }
    }

    @Override
    protected void onDestroy() {
        AppReceiver.removeInstallCallback(this);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Caches one row's child views in the row's tag so updateViewInfo skips findViewById on
     * recycled rows.
     */
    private class MarketViewHolder {
        public ImageView marketIcon;
        public TextView appName;
        public TextView appInstalled;
        public TextView downTimes;
        public ImageButton appInfo;
    }
}
