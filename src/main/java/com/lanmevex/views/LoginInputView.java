/*
 * A login form view that binds its children by id once inflation finishes. It forwards a tap on
 * the login button to a callback set through setOnInputViewCallback. The tap's only effect is the
 * callback's hideLoginView(), and with no callback set it does nothing.
 */
package com.lanmevex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanmevex.launcher.R;

public class LoginInputView extends LinearLayout implements View.OnClickListener {

	private static final String TAG = "LoginInputView";
	private static final String SHARE_PREFERENCE_NAME = "login_account";

	private Context mContext;
	private Button mLoginEnter;
	private EditText mLoginUserName;
	private EditText mLoginPassword;
	private OnInputViewCallback mCallBack;
	private ImageView mAllUserName;
	private CheckBox mRememberPassword;
	private RelativeLayout mAllAccountLayout;
	private ListPopupWindow mPop = null;
	private ListView listView;

	public LoginInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children can be found only after inflation, so binding happens here rather than in the
		// constructor. A layout without R.id.login makes the next line throw.
		mLoginEnter = (Button) findViewById(R.id.login);
		mLoginEnter.setOnClickListener(this);
		mLoginUserName = (EditText) findViewById(R.id.login_username);
		mLoginPassword = (EditText) findViewById(R.id.login_password);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case (R.id.login):
			startLogin();
			break;
		}
	}

	private void startLogin() {
		if (mCallBack != null) {
			mCallBack.hideLoginView();
		}
	}

	public void makeToast(int resId) {
		Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes every touch on the form's own area, including gaps between
		// fields, so the touch is not passed on to the parent.
		return true;
	}

	public void setOnInputViewCallback(OnInputViewCallback callback) {
		mCallBack = callback;
	}

	interface OnInputViewCallback {
		public void hideLoginView();
	}
}
