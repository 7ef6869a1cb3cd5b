/*
 * Shows a paged list of messages for the signed-in user, fetching each page through an
 * HttpAsyncTask whose callbacks come back to this activity. onRequestBegin shows a loading dialog,
 * onTaskExecuting advances the shared page counter and posts the signed request, and
 * onRequestComplete parses the reply and appends its items to the adapter. The adapter calls
 * updateViewInfo to bind each row. The scroll listener asks for the next page when the last row
 * comes to rest in view, until the page count from the last reply is reached. Each message's
 * collapsed or expanded state is kept by id in currentStatus, so recycled rows show the right
 * state.
 */
package com.lanmevex.launcher;

import alert.HuzAlertDialog;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.launcher2.LauncherApplication;
import com.common.CommonListAdapter;
import com.common.DataInfo;
import com.common.DialogHelper;
import com.common.StringUtils;
import com.lanmevex.http.HttpAsyncTask;
import com.lanmevex.http.HttpCallback;
import com.lanmevex.http.HttpUtils;
import com.lanmevex.http.MessageDetailDTO;
import com.lanmevex.http.MessageResultDTO;
import com.lanmevex.http.PageCommonDTO;
import com.lanmevex.http.ResultBlockDTO;
import com.lanmevex.http.UserDTO;
import com.welnerel.commonlibrary.views.TopBar;
import com.welnerel.utils.LogMi;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class MessageListActivity extends AbstractTaskActivity implements HttpCallback, CommonListAdapter.ListViewCallBacks, AdapterView.OnItemClickListener {
    /**
     * Task id for the message-list request; every callback checks it before acting.
     */
    final private static int REQ_3_MSG_LIST = 0x321B;
    private static final String TAG = "LamicTag";

    private ListView msgList;
    private CommonListAdapter msgListAdapter;
    private TextView emptyView;

    private android.app.AlertDialog progressDialog;
    /**
     * Holds the paging and sign-in parameters sent with each request; nextPage is called on it
     * before every fetch, so the page advances once per request.
     */
    private PageCommonDTO pageCommonDTO = new PageCommonDTO();
    /**
     * Parsed reply from the most recent page; the scroll listener reads its page count to decide
     * whether another page exists.
     */
    private MessageResultDTO msgResultDTO;
    /**
     * Collapse state per message id: true keeps the text at two lines and false expands it; an id
     * not present counts as collapsed.
     */
    private Map<String, Boolean> currentStatus = new HashMap<String, Boolean>();

    /**
     * Views and the adapter are set up before the first request, so its result has somewhere to
     * go.
     */
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.main_message_layout);
        initEvent();
        request3MsgList();
    }

    private void initEvent() {
        topBar = (TopBar) findViewById(R.id.main_topbar);
        initTopBar(getString(R.string.message_title));
        msgList = (ListView) findViewById(R.id.message_list);
        emptyView = (TextView) findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);
        // The empty view starts hidden; ListView shows it by itself once the adapter has no items.
        msgList.setEmptyView(emptyView);
        msgListAdapter = new CommonListAdapter(this);
        // The adapter asks this activity to build each row through updateViewInfo.
        msgListAdapter.setListViewCallBacks(this);
        msgList.setAdapter(msgListAdapter);
        msgList.setOnScrollListener(new AutoLoadListener());
        msgList.setOnItemClickListener(this);
    }

    /**
     * Starts a fetch of the next page; the task is passed to addAsyncTask before execute, and its
     * callbacks report REQ_3_MSG_LIST as their id.
     */
    private void request3MsgList() {
        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(REQ_3_MSG_LIST, this);
        addAsyncTask(httpAsyncTask);
        httpAsyncTask.execute();
    }


    @Override
    public void onRequestBegin(int taskId) {
        if (taskId == REQ_3_MSG_LIST) {
            // The loading dialog is built once and reused by later page loads.
            if (progressDialog == null) {
                progressDialog = new HuzAlertDialog.Builder(this)
                        .setMessage(R.string.loading).create();
                progressDialog.show();
            } else {
                progressDialog.show();
            }
        }

    }

    @Override
    public Object onTaskExecuting(int taskId) {
        ResultBlockDTO resultBlockDTO = null;
        if (taskId == REQ_3_MSG_LIST) {
            // The page advances before posting, so every call, including the first, asks for the
            // page after the counter's current value; the user id and token are read again each
            // time so they match the current login.
            pageCommonDTO.nextPage();
            UserDTO userDTO = LauncherApplication.getDefaultApplication().getUserInfo();
            pageCommonDTO.setUid(userDTO.getUid());
            pageCommonDTO.setToken(userDTO.getToken());
            resultBlockDTO = HttpUtils.postRequest(HttpUtils.MESSAGE_LIST_URL, pageCommonDTO.toSignPageCommonPara());
        }
        // Stays null for any other task id.
        return resultBlockDTO;
    }

    @Override
    public void onRequestComplete(int taskId, ResultBlockDTO blockDTO) {
        // The dialog is hidden whatever the outcome.
        if (progressDialog != null) {
            progressDialog.hide();
        }
        if (taskId == REQ_3_MSG_LIST) {
            if (blockDTO.isRequestResult()) {
                LogMi.w(TAG, "msg result:" + blockDTO.getResultFromServer());
                try {
                    // A reply without the text list is dropped without notice: nothing is added
                    // and no dialog appears.
                    if (StringUtils.hasText(blockDTO.getResultFromServer()) && blockDTO.getResultFromServer().contains("list")) {
                        msgResultDTO = new MessageResultDTO(blockDTO.getResultFromServer());

                        LogMi.w(TAG, "" + msgResultDTO);
                        if (msgResultDTO.isResultTrue()) {
                            // Items are appended, not replaced, so pages build up in load order.
                            msgListAdapter.addItems(msgResultDTO.getMsgDetailDTOs());
                            LogMi.i(TAG, "msgOrderResultDTO=" + msgResultDTO.getMsgDetailDTOs().size());
                        } else {
                            DialogHelper.showSimpleMessageDialog(this, "", msgResultDTO.getResultMsg());
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON in the reply shows the generic server-link error.
                    DialogHelper.showSimpleMessageDialog(this, "", getString(R.string.error_3_link_server));
                    e.printStackTrace();
                }
            } else {
                // Failures reported by the request itself go to the shared HTTP error dialog.
                DialogHelper.showHttpErrorMessageDialog(this, blockDTO);
            }

        }
    }

    @Override
    public View updateViewInfo(DataInfo listItem, int position, View convertView, ViewGroup parent) {
        MsgViewHolder holder = null;
        if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.message_item, parent, false);
            holder = new MsgViewHolder();
            assert convertView != null;
            holder.msgHide = (ToggleButton) convertView.findViewById(R.id.msg_hide);
            holder.msgReaded = (ImageView) convertView.findViewById(R.id.msg_readed);
            holder.msgTitle = (TextView) convertView.findViewById(R.id.msg_title);
            holder.msgTime = (TextView) convertView.findViewById(R.id.msg_time);
            holder.msgContent = (TextView) convertView.findViewById(R.id.msg_content);
            convertView.setTag(holder);
        } else {
            holder = (MsgViewHolder) convertView.getTag();
        }
        MessageDetailDTO msgDetailDTO = (MessageDetailDTO) listItem;
        holder.msgTitle.setText(msgDetailDTO.getTitle());
        holder.msgTime.setText(msgDetailDTO.getTime());
        holder.msgContent.setText(msgDetailDTO.getContent());
        // Type 1 and any unmatched type use the default admin icon; types 3 and 4 share the
        // placeholder.
        Drawable drawable = getDrawable(R.drawable.lamicadmin);
        if ("1".equals(msgDetailDTO.getType())) {
            drawable = getDrawable(R.drawable.lamicadmin);
        } else if ("2".equals(msgDetailDTO.getType())) {
            drawable = getDrawable(R.drawable.shangjiaadmin);
        } else if ("3".equals(msgDetailDTO.getType())) {
            drawable = getDrawable(R.drawable.skin_livewallpaper_placeholder);
        } else if ("4".equals(msgDetailDTO.getType())) {
            drawable = getDrawable(R.drawable.skin_livewallpaper_placeholder);
        }
        // setCompoundDrawables draws nothing without explicit bounds, so the icon is sized to a
        // square of the workspace text-size dimension.
        int size = (int)getResources().getDimension(R.dimen.workspace_icon_text_size);
        drawable.setBounds(0, 0, size, size);
        holder.msgTitle.setCompoundDrawables(drawable, null, null, null);
        // The unread marker shows only while the message is still flagged new.
        if (msgDetailDTO.getIsnew()) {
            holder.msgReaded.setVisibility(View.VISIBLE);
        } else {
            holder.msgReaded.setVisibility(View.GONE);
        }
        // Content and toggle are tagged onto the row so onItemClick can reach them from the
        // clicked view alone.
        convertView.setTag(R.string.open_msg, holder.msgContent);
        convertView.setTag(R.string.close_msg, holder.msgHide);
        // Recycled rows get their saved state back here; an id never clicked defaults to true, so
        // each message starts collapsed at two lines with the open icon.
        Boolean oldStatus = currentStatus.get(msgDetailDTO.getId());
        if (oldStatus == null) {
            oldStatus = true;
        }
        boolean isChecked = oldStatus;
        holder.msgHide.setChecked(isChecked);
        if (isChecked) {
            holder.msgContent.setMaxLines(2);
            holder.msgHide.setButtonDrawable(R.drawable.open_msg);
        } else {
            holder.msgContent.setMaxLines(100);
            holder.msgHide.setButtonDrawable(R.drawable.close_msg);
        }
        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    private class MsgViewHolder {
        TextView msgTitle;
        TextView msgTime;
        TextView msgContent;
        ImageView msgReaded;
        ToggleButton msgHide;

    }

    /**
     * Loads the next page when scrolling stops with the last row visible.
     */
    public class AutoLoadListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    if ((view.getLastVisiblePosition() == (view.getCount() - 1))) {
                        // Example: with pageCount 3 and page already at 3 the toast shows; at page
                        // 2 a request starts, and onTaskExecuting moves the page to 3.
                        if (msgResultDTO.getPageCount() <= pageCommonDTO.getPage()) {
                            Toast.makeText(view.getContext(), getString(R.string.no_more_datas), 500)
                                    .show();
                        } else {
                            request3MsgList();
                        }
                    }
                    break;

                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    break;
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MessageDetailDTO msgDetailDTO =
                (MessageDetailDTO) msgListAdapter.getItem(position);
        handleNewMsg(msgDetailDTO);
        TextView textView = (TextView) view.getTag(R.string.open_msg);
        ToggleButton toggleButton = (ToggleButton) view.getTag(R.string.close_msg);
        toggleButton.toggle();
        // Saving the state by id lets updateViewInfo restore it when this row is recycled.
        currentStatus.put(msgDetailDTO.getId(), toggleButton.isChecked());
        if (!toggleButton.isChecked()) {
            textView.setMaxLines(100);
        } else {
            textView.setMaxLines(2);
        }

    }

    /**
     * Clears the new flag and refreshes the adapter so the unread marker disappears on the next
     * bind.
     */
    private void handleNewMsg(MessageDetailDTO msgDetailDTO) {
        msgDetailDTO.setIsnew(false);
        msgListAdapter.notifyDataSetChanged();
        for (int i = 0; i < msgListAdapter.getCount(); i++) {
            MessageDetailDTO detailDTO = (MessageDetailDTO) msgListAdapter.getItem(i);
            if (detailDTO.getIsnew()) {
                break;
            }
        }
    }
}
