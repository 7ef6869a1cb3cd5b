/*
 * Shows the records tab. It inflates main_recorders, gives each of four feature tiles a click
 * handler that opens its activity and then reports a named StatService event, and styles the top
 * bar. The fragment keeps no state of its own, and newInstance() only wraps the constructor.
 */
package com.lanmevex.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobstat.StatService;
import com.lanmevex.account.ClosingAccountActivity;
import com.lanmevex.card.CardListActivity;
import com.welnerel.commonlibrary.views.TopBar;

public class MainRecordersFragment extends Fragment {

    public static MainRecordersFragment newInstance() {
        return new MainRecordersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Opens the given activity class from the host activity. The fragment must be attached,
     * because getActivity() is used without a check.
     */
    private void startLamicActivity(Class<?> cls) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), cls);
        getActivity().startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.main_recorders, container, false);

        View message = v.findViewById(R.id.feature_message);
        message.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startLamicActivity(MessageListActivity.class);
                // Each tile sends its own event id and label with a count of 1 after starting its
                // screen.
                StatService.onEvent(getActivity(), "msgCheckId", "msgCheckLable", 1);
            }
        });

        View closing = v.findViewById(R.id.feature_closingAccount);
        closing.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startLamicActivity(ClosingAccountActivity.class);
                StatService.onEvent(getActivity(), "tieOffId", "tieOffLable", 1);
            }
        });

        View deal = v.findViewById(R.id.feature_deal);
        deal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startLamicActivity(PayHistoryActivity.class);
                StatService.onEvent(getActivity(), "payHistoryId", "payHistoryLabel", 1);
            }
        });

        View cardCheck = v.findViewById(R.id.feature_hexiao);
        cardCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startLamicActivity(CardListActivity.class);
                StatService.onEvent(getActivity(), "cardCheckId", "cardCheckLabel", 1);
            }
        });

        // The top bar is part of the inflated layout, so it is looked up on v rather than on the
        // activity.
        TopBar topBar = (TopBar) v.findViewById(R.id.main_topbar);
        topBar.setBackgroundResource(R.color.lamic_topbar_bg_color);
        topBar.setTitle(R.string.recorders);
        return v;
    }

}
