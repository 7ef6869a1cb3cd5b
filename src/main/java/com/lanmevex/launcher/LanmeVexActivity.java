/*
 * Hosts the signed-in tab screen: a ViewPager whose pages, icons and titles are kept in three
 * parallel lists that PhoneMainUIAdapter reads by index. At startup, a stored user with a password
 * builds the pager at once and hides the welcome image after a delay. Without one, the login
 * screen is opened for a result, and the pager is built only when that screen returns OK. After
 * login, a repeating log timer starts and a notification-permission prompt may appear. onDestroy
 * undoes what onCreate and doAfterLogin set up: the handler messages, the timer, the bank-pay
 * receiver and the EventBus registration.
 */
package com.lanmevex.launcher;

import alert.BottomDialog;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.launcher2.LauncherApplication;
import com.common.LauncherHelper;
import com.common.SharedPrefHelper;
import com.common.StringUtils;
import com.lanmevex.cashier.CashierFragment;
import com.lanmevex.cashier.EventListener;
import com.lanmevex.dialog.AgreementDialog;
import com.lanmevex.dialog.OnSaveClickListener;
import com.lanmevex.http.LogTimerTask;
import com.lanmevex.http.UserDTO;
import com.lanmevex.launcher.settlerecord.model.BsumModel;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TabPageIndicator;
import com.welnerel.utils.LogMi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LanmeVexActivity extends FragmentActivity {

    private static final String TAG = "LamicTag";
    ViewPager pager;
    private ImageView welcomeView;
    /**
     * Icons, titles and fragments are looked up by the same position, so the three lists must stay
     * the same length and order.
     */
    private  List<Integer> iconList = new ArrayList<Integer>();
    private  List<String>   titleList = new ArrayList<String>();
    private List<Fragment> frgList = new ArrayList<Fragment>();
    private FragmentPagerAdapter adapter;
    private LauncherApplication app;
    private TabPageIndicator indicator;
    private final static int HIDE_WELCOME = 293;
    private final static int REQ_4_LOGIN = 292;
    private final static int EXIT_SIGNAL = 294;
    private final static int CHECK_SPEECH = 295;
    /**
     * Counts back presses still inside the 3-second exit window; EXIT_SIGNAL sets it back to zero.
     */
    private int exitTimes;
    public EventListener mListener = new EventListener();

    private Timer logTimer;
    private LogTimerTask logTimerTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any page exists, so refreshBModel can be delivered before initPager
        // has filled frgList.
        EventBus.getDefault().register(this);
        setContentView(R.layout.lamic_phone_main_tab);
        welcomeView = (ImageView) findViewById(R.id.welcome);
        app = (LauncherApplication) getApplication();
        app.setMainActivity(this);
        // A stored password skips login: HIDE_WELCOME later leads through the agreement check to
        // jump, which runs doAfterLogin.
        if (app.getUserInfo() != null && StringUtils.hasText(app.getUserInfo().getPwd())) {
            mHandler.sendEmptyMessageDelayed(HIDE_WELCOME, 2000);
            initPager();
        } else {
            // The login result arrives in onActivityResult. This path never sends HIDE_WELCOME, so
            // the agreement dialog is not shown from here.
            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            startActivityForResult(intent, REQ_4_LOGIN);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    welcomeView.setVisibility(View.GONE);
                }
            },500);
        }
        // The receiver is registered and unregistered under the same isSupportBankPay check, so
        // that check must keep giving the same answer until onDestroy.
        if (app.isSupportBankPay()) {
            IntentFilter bankFilter = new IntentFilter(LamicModel.SUNMI_PAY_RESULT);
            registerReceiver(LamicModel.getLamicModel().getBankPayReceiver(), bankFilter);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshBModel(BsumModel bsumModel) {
        // Casts index 0 because initPager always puts CashierFragment first, and the optional
        // order page is inserted at index 3.
        CashierFragment cashierFragment = (CashierFragment) frgList.get(0);
        cashierFragment.refreshBModel(bsumModel);
    }

    private void initPager() {
        UserDTO userInfo = app.getUserInfo();
        frgList.clear();
        frgList.add(CashierFragment.newInstance());
        frgList.add(MainRecordersFragment.newInstance());
        frgList.add(InvoiceFragment.newInstance());
        frgList.add(AboutMeFragment.newInstance());

        titleList.clear();
        titleList.addAll(Arrays.asList(getResources().getStringArray(R.array.bottom_bar_title)));

        indicator = (TabPageIndicator) findViewById(R.id.indicator);
        iconList.clear();
        iconList.add(R.drawable.collect_selector);
        iconList.add(R.drawable.recorders_selector);
        iconList.add(R.drawable.invoice_selector);
        iconList.add(R.drawable.me_selector);
        pager = (ViewPager) findViewById(R.id.pager);
        // With the shopping mall shown there are five pages, with the order page fourth and About
        // Me moved to index 4. Otherwise there are four pages.
        if(userInfo.showShoppingMall()){
            iconList.add(3,R.drawable.dingdan_selector);
            OrderFragment orderFragment = OrderFragment.newInstance();
            // The order fragment gets the indicator's page-change events so it can react when its
            // tab is selected.
            indicator.setOnPageChangeListener(orderFragment);
            frgList.add(3,orderFragment);
        } else {
            // Titles are read by the same index as icons and fragments, so dropping index 3 here
            // keeps getPageTitle in step when no order page is inserted.
            titleList.remove(3);
        }
        adapter = new PhoneMainUIAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one alive, so with at most five
        // pages, swiping between tabs does not destroy them.
        pager.setOffscreenPageLimit(3);
        indicator.setTitlePosition(3);
        indicator.setVisibility(View.VISIBLE);
        indicator.setViewPager(pager);
        // Switched once the pager has built its pages: the order tab's selection uses its views.
        pager.post(new Runnable() {
            @Override
            public void run() {
                switch2Tab(getIntent().getIntExtra("to_which", 0));
            }
        });
    }

    class PhoneMainUIAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
        public PhoneMainUIAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return frgList.get(i);
        }

        @Override
        public int getIconResId(int index) {
            return iconList.get(index);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titleList.get(position);
        }

        @Override
        public int getCount() {
            // The page count comes from iconList, so a fragment or title list shorter than it
            // would fail with an index error in getItem or getPageTitle.
            return iconList.size();
        }

    }

    /**
     * Called after the welcome delay and after the agreement is accepted. A user object, even
     * without a password, counts as logged in here.
     */
    private void jump() {
        if (app.getUserInfo() != null) {
            doAfterLogin();
        } else {
            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            startActivityForResult(intent, REQ_4_LOGIN);
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                welcomeView.setVisibility(View.GONE);
            }
        },500);
    }

    private void doAfterLogin(){
        // Runs before the permission prompt, so the log task is scheduled whether or not the
        // dialog appears.
        startLogTimer();
        // The prompt appears only when system notifications are off and the stored push status is
        // 1.
        if (!LauncherHelper.isNotificationEnabled(LauncherApplication.getDefaultApplication()) && SharedPrefHelper.getPushStatus() == 1) {
            BottomDialog bottomDialog = new BottomDialog(this, getResources().getString(R.string.notification_tip));
            bottomDialog.setCanceledOnTouchOutside(false);
            bottomDialog.setConfirmBtn(getResources().getString(R.string.goto_notify_setting), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LauncherHelper.toSetNotifyPermission(LanmeVexActivity.this);
                }
            })
                    .show();
            bottomDialog.setCancelBtn(getResources().getString(R.string.cancel), null);
        }
    }

    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        LogMi.i(TAG, "requestCode: " + requestCode + " resultCode=" + resultCode +" data="+data);
        // A login that returns OK but leaves no user info does nothing, which leaves the screen
        // without pages.
        if(resultCode == RESULT_OK && requestCode == REQ_4_LOGIN){
            if (app.getUserInfo() != null) {
                initPager();
                doAfterLogin();
            }
        } else if(resultCode == RESULT_CANCELED && requestCode == REQ_4_LOGIN){
            // Cancelling login ends the app: the activity finishes and its process is killed, so
            // no other screen stays open.
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        } else{
            super.onActivityResult(requestCode,resultCode,data);
        }
    }

    private void startLogTimer() {
        // Cancels any earlier timer first. A cancelled Timer cannot be scheduled again, so a new
        // one is always made.
        cancelTimerTask();
        logTimer = new Timer(false);
        UserDTO userDTO = LauncherApplication.getDefaultApplication().getUserInfo();
        if(userDTO != null) {
            logTimerTask = new LogTimerTask();
            // The first run comes after 3 seconds, then one run every 300000 ms, which is every 5
            // minutes.
            logTimer.schedule(logTimerTask, 3000, 300000);
        }
    }

    private void cancelTimerTask() {
        if (logTimer != null) {
            logTimer.cancel();
            logTimer = null;
        }
        if (logTimerTask != null) {
            logTimerTask.cancel();
            logTimerTask = null;
        }
    }

    /**
     * Created while the activity is built on the main thread, so its messages run there and may
     * touch views.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_WELCOME:
                    // On first run, jump waits until the agreement dialog's next button is
                    // pressed. Cancel finishes the activity without saving anything.
                    if (SharedPrefHelper.isFirstRun()) {
                        AgreementDialog agreementDialog = new AgreementDialog();
                        agreementDialog.setOnSaveClickListener(new OnSaveClickListener() {
                            @Override
                            public void onClick(DialogFragment dialog, View v) {
                                switch (v.getId()) {
                                    case R.id.tv_cancel:
                                        finish();
                                        break;
                                    case R.id.tv_next:
                                        dialog.dismiss();
                                        // The flag is cleared only on accept, so a cancelled
                                        // agreement is shown again on the next launch.
                                        SharedPrefHelper.setFirstRun(false);
                                        jump();
                                        break;

                                }
                            }
                        });
                        agreementDialog.show(getSupportFragmentManager(), "AgreementDialog");
                    } else {
                        jump();
                    }
                    break;
                case EXIT_SIGNAL:
                    exitTimes = 0;
                    break;
            }
        }
    };

    public void switch2Tab(int which) {
        // Takes a page index, so with no order page an index of 4 is past the last page.
        pager.setCurrentItem(which);
    }

    @Override
    public void onBackPressed() {
        // Exit needs two presses within 3 seconds. The delayed EXIT_SIGNAL sets the count back to
        // zero. For example, a press, a 4-second wait and a press shows the tip twice.
        if (++exitTimes < 2) {
            mHandler.sendEmptyMessageDelayed(EXIT_SIGNAL, 3000);
            Toast.makeText(LanmeVexActivity.this, getResources().getString(R.string.exit_tip), 2000).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops pending messages so that none of them runs against the destroyed activity.
        mHandler.removeMessages(HIDE_WELCOME);
        mHandler.removeMessages(EXIT_SIGNAL);
        mHandler.removeMessages(CHECK_SPEECH);
        cancelTimerTask();
        // Saves the fast-pay data every time the activity is destroyed, including after an exit
        // with the back button.
        LamicModel.getLamicModel().persistFastPayDatas();
        if(app.isSupportBankPay()) {
            unregisterReceiver(LamicModel.getLamicModel().getBankPayReceiver());
        }
        EventBus.getDefault().unregister(this);
        // Clears the application's reference so it does not hold on to the destroyed activity.
        app.setMainActivity(null);
        super.onDestroy();
    }
}
