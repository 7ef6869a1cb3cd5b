/*
 * Shows the about screen: the app version from LauncherHelper, a phone number that dials when
 * tapped, and a link that opens WebActivity with title and URL extras. Repeated taps on the
 * version text are counted in clickTime, which onPause clears. Enough taps open a dialog that
 * edits the server host. A confirmed host is written to the static HttpUtils.HOST_DNS and
 * HttpUtils.HOST fields and saved through SharedPrefHelper, so later requests use it.
 */
package com.lanmevex.launcher;

import alert.BottomInputDialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.common.LauncherHelper;
import com.common.SharedPrefHelper;
import com.common.StringUtils;
import com.lanmevex.http.HttpUtils;
import com.welnerel.utils.HnStringUtils;

public class AboutMeAcvitiy extends AbstractTaskActivity {
	private static final String TAG = "AboutMeAcvitiy";
	private TextView	lanmeVexTxt;
	int clickTime=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_lamic);
		initComponent();
	}

	private void initComponent(){
		initTopBar(getString(R.string.about_lamic));
		TextView versionTextView =(TextView) findViewById(R.id.version);
		versionTextView.setText("V"+LauncherHelper.getVersionName(getPackageName()));
		versionTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// more than five taps open the hidden domain setting
				if(++clickTime>5){
					showDomainSettingDlg();
				}
			}
		});
		lanmeVexTxt=(TextView) findViewById(R.id.lamic_phone);
		lanmeVexTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callLamic();
			}
		});
		findViewById(R.id.tv_service).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutMeAcvitiy.this, WebActivity.class);
				intent.putExtra("title","隐私保护声明");
				intent.putExtra("url","http://app.example/static/policy.html");
				startActivity(intent);
			}
		});

	}
	private void showDomainSettingDlg(){
		final BottomInputDialog dialog = new BottomInputDialog(AboutMeAcvitiy.this, getString(R.string.setting_domain));
		dialog.setInputTxtEnable(true);
		// A saved host takes priority; when none is stored, the dialog starts from the current
		// HttpUtils.HOST_DNS.
		String url= SharedPrefHelper.getNewDomain();
		if(!StringUtils.hasText(url)){
			url=HttpUtils.HOST_DNS;
		}
		dialog.setInputTxt(url);
		dialog.setInputHint("like dev-gateway.app.example");
		dialog.setInputType(InputType.TYPE_CLASS_TEXT);
		String btnText=getString(R.string.confirm);
		dialog.setConfirmBtn(btnText, new View.OnClickListener() {
			public void onClick(View v) {
				String url = dialog.getInputMsg();
				if(HnStringUtils.hasText(url)&&!url.contains("http://")){
					HttpUtils.HOST_DNS=url;
					HttpUtils.HOST="http://"+url+"/";
					Toast toast = Toast.makeText(AboutMeAcvitiy.this.getBaseContext(), AboutMeAcvitiy.this.getString(R.string.setting_domain_success), 200);
					toast.show();
					SharedPrefHelper.modifyDomain(url);
					dialog.dismiss();
				}else{
					Toast toast = Toast.makeText(AboutMeAcvitiy.this.getBaseContext(), AboutMeAcvitiy.this.getString(R.string.setting_domain_error), 200);
					toast.show();

				}
			}
		});
		dialog.show();
	}
	private void callLamic(){
		String phone= lanmeVexTxt.getText().toString();
		// The number is whatever text the view shows; blank text dials nothing, and the number is
		// trimmed before dialing.
		if(phone!=null&&phone.trim().length()>0) {
			LauncherHelper.callNumber(this, phone.trim());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		clickTime=0;
	}
}
