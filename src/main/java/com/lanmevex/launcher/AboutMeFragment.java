/*
 * Builds the "me" tab. onCreateView inflates the layout, styles the TopBar and calls initViews,
 * which wires each settings row to its action. onResume fills the profile row from the
 * application's current user. The rows share a recommendation text through LauncherHelper, dial
 * the support number from resources, or start the account, feedback, about and account-manager
 * activities. openBrowser is a static helper that views a URL through a chooser.
 */
package com.lanmevex.launcher;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.launcher2.LauncherApplication;
import com.common.LauncherHelper;
import com.lanmevex.http.UserDTO;
import com.lanmevex.views.SettingItemView;
import com.welnerel.commonlibrary.views.TopBar;

public class AboutMeFragment extends Fragment {

    private SettingItemView about_me;

    public AboutMeFragment() {
    }

    /**
     * Takes no arguments, so no Bundle is set on the new fragment.
     */
    public static AboutMeFragment newInstance() {
        return new AboutMeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Stores the about_me row that initMeInfo later fills, so it must run first; onCreateView
     * calls it, and onResume comes after onCreateView in the fragment lifecycle.
     */
    private void initViews(View parent) {
        about_me = (SettingItemView) parent.findViewById(R.id.item_about_me);
        View item_share = parent.findViewById(R.id.item_share);
        item_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the third argument carries text, the recommendation string from resources;
                // the other two are empty strings.
                LauncherHelper.shareMsg(getActivity(),"",getString(R.string.lamic_recommand),"");
            }
        });
        View item_info = parent.findViewById(R.id.item_info);
        item_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), AccountDataAcvitiy.class);
                getActivity().startActivity(intent);
            }
        });
        View item_service = parent.findViewById(R.id.item_service);
        item_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dials the number kept in string resources, not one read from a view as
                // AboutMeAcvitiy does.
                LauncherHelper.callNumber(getActivity(), getString(R.string.about_lamic_phone));
            }
        });

        View item_feedback = parent.findViewById(R.id.item_feedback);
        item_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), FeedbackAcvitiy.class);
                startActivity(intent);
            }
        });

        View item_about_lamic = parent.findViewById(R.id.item_about_lamic);
        item_about_lamic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AboutMeAcvitiy.class);
                startActivity(intent);
            }
        });

        View item_setting = parent.findViewById(R.id.item_setting);
        item_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AccountManagerActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Static, so it works with any Context. When no installed activity handles ACTION_VIEW for the
     * parsed URI, it shows a long toast instead of starting the chooser, so startActivity is never
     * called without a target.
     */
    public static void openBrowser(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        if (intent.resolveActivity(context.getPackageManager()) != null){
            //查看是否有能够用来打开网页的APP
            intent.resolveActivity(context.getPackageManager());
            context.startActivity(Intent.createChooser(intent,"请选择浏览器"));
        }else{
            Toast.makeText(context,"链接错误或无浏览器",Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Fills the summary with the uid and terminal number and the title with the merchant name,
     * using formatted string resources, then loads the user's header image into the row's left
     * icon.
     */
    public void initMeInfo(UserDTO userDTO) {
        about_me.setSummary(getString(R.string.merchant_and_no,userDTO.getUid(),userDTO.getTerminalNo()));
        about_me.setTitle(getString(R.string.merchant_name,userDTO.getMerchant()));
        ImageView imageView = about_me.getLeftIcon();
        LauncherHelper.loadHeaderBitmap(userDTO,imageView);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The user is read on every resume, so changes made on other screens show up when the user
        // returns; a null user leaves the row as it was inflated.
        UserDTO userDTO = LauncherApplication.getDefaultApplication().getUserInfo();
        if (userDTO != null) {
            initMeInfo(userDTO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.main_about_me, container, false);
        TopBar topBar = (TopBar)v.findViewById(R.id.main_topbar);
        topBar.setBackgroundResource(R.color.lamic_topbar_bg_color);
        topBar.setTitle(R.string.about_me);
        initViews(v);
        return v;
    }

}
