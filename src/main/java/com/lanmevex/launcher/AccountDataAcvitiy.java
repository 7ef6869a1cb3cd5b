/*
 * Account screen: the user can choose a new header image by camera or gallery, crop it and show
 * it, open the password screen, or log out. Image selection uses startActivityForResult with code
 * 1 for gallery and 2 for camera, both of which lead to startPhotoZoom, then code 3 for the crop
 * result, which is shown in headerView. As a CHttpCallback for task MODIFY_HEADER, the class posts
 * the user's signed parameters to HttpUtils.FEEDBACK on a CHttpAsyncTask and reports the server's
 * reply in a dialog. Logout clears the stored password, saves the user and ends the process.
 */
package com.lanmevex.launcher;

import alert.BottomListButtonDialog;
import alert.CDialogHelper;
import alert.HuzAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.android.launcher2.LauncherApplication;
import com.common.SharedPrefHelper;
import com.lanmevex.http.HttpUtils;
import com.lanmevex.http.ReqResultDTO;
import com.lanmevex.http.UserDTO;
import com.welnerel.http.CHttpAsyncTask;
import com.welnerel.http.CHttpCallback;
import com.welnerel.http.CResultBlockDTO;
import com.welnerel.utils.LogMi;
import com.welnerel.utils.SDUtils;

import java.io.File;
import java.util.Map;

import org.json.JSONException;

public class AccountDataAcvitiy extends AbstractTaskActivity implements
		CHttpCallback, View.OnClickListener {
	private static final String TAG = "AboutLamicAcvitiy";
	private ImageView headerView;
	private AlertDialog progressDialog;
	private UserDTO userDTO = null;
	private static final int MODIFY_HEADER = 1;

	/**
	 * Builds the progress dialog on the first request and shows the same instance again on later
	 * ones.
	 */
	@Override
	public void onRequestBegin(int taskId) {
		if (MODIFY_HEADER==taskId) {
			if (this.progressDialog == null) {
				progressDialog = new HuzAlertDialog.Builder(this)
						.setMessage(R.string.please_wating).create();
				progressDialog.show();
			} else {
				progressDialog.show();
			}
		}
	}

	@Override
	public Object onTaskExecuting(int taskId) {
		CResultBlockDTO resultBlockDTO = null;
		if (taskId==MODIFY_HEADER) {
			Map<String, String> map = userDTO.toSignLoginPara();
			map.put("suggestion", "");
			resultBlockDTO = HttpUtils.postRequestCommon(HttpUtils.FEEDBACK, map);
		}
		return resultBlockDTO;
	}

	@Override
	public void onRequestComplete(int taskId, CResultBlockDTO blockDTO) {
		// hide() keeps the dialog alive for reuse by the next onRequestBegin instead of dismissing
		// it.
		if (progressDialog != null) {
			progressDialog.hide();
		}
		if (MODIFY_HEADER==taskId) {
			// A failed request goes to the shared error dialog, and a response that fails JSON
			// parsing shows the link-server error. Otherwise the server's own result flag chooses
			// between the success text and the server's message.
			if (blockDTO.isRequestResult()) {
				LogMi.d(TAG, "feedback result:" + blockDTO.getResultFromServer());
				try {
					ReqResultDTO reqResultDTO = new ReqResultDTO(
							blockDTO.getResultFromServer());
					if (reqResultDTO.isResultTrue()) {
						CDialogHelper
								.showSimpleMessageDialog(this, "", getString(R.string.feedback_ok));
					} else {
						CDialogHelper.showSimpleMessageDialog(this, "", reqResultDTO.getResultMsg());
					}
				} catch (JSONException e) {
					CDialogHelper.showSimpleMessageDialog(this, "",
							getString(R.string.error_3_link_server));
					e.printStackTrace();
				}
			} else {
				showHttpErrorMessageDialog(this, blockDTO);
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_data);
		// Set before any request can start, since onTaskExecuting reads userDTO.
		userDTO=LauncherApplication.getDefaultApplication().getUserInfo();
		initComponent();
	}
	private void initComponent() {
		initTopBar(getString(R.string.account_data));
		findViewById(R.id.header_layout).setOnClickListener(this);
		findViewById(R.id.pass_modify_layout).setOnClickListener(this);
		headerView=(ImageView) findViewById(R.id.header);
		findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clears the in-memory user and saves the stored copy with its password removed.
				// It then kills the process, which ends every activity and static field of this
				// session.
				UserDTO userDTO = LauncherApplication.getDefaultApplication().getUserInfo();
				LauncherApplication.getDefaultApplication().setUserInfo(null);
				userDTO.setPwd(null);
				SharedPrefHelper.saveUserInfo(userDTO);
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

	}

	private void handleSubmit() {
		handleModifyHeader();
	}

	/**
	 * Registering the task lets onDestroy cancel it if the screen closes before the reply arrives.
	 */
	private void handleModifyHeader() {
		CHttpAsyncTask httpAsyncTask=new CHttpAsyncTask(MODIFY_HEADER, this);
		httpAsyncTask.execute();
		this.addAsyncTask(httpAsyncTask);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.header_layout:
				modifyLocalHeader();
				break;
			case R.id.pass_modify_layout:
				Intent intent = new Intent(this, ModifyPassAcvitiy.class);
				startActivity(intent);
				break;
		}

	}
	private void modifyLocalHeader() {
		final BottomListButtonDialog buttonDialog=new BottomListButtonDialog(this);
		buttonDialog.showButton(0, getString(R.string.take_capture), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
				buttonDialog.dismiss();
			}
		});
		buttonDialog.showButton(1, getString(R.string.select_from_gallary), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPic();
				buttonDialog.dismiss();
			}
		});
		buttonDialog.show();
	}
	/*拍照*/
	private void takePhoto(){
		// The camera writes the full image to temp.jpg under the internal SD path; the handler for
		// request code 2 reads that same file back, so both paths must stay identical.
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(SDUtils.getJustInternalSDPath(this),"temp.jpg")));
		startActivityForResult(openCameraIntent, 2);
	}
	/*
	 * 从相册中取
	 */
	private void selectPic(){
		// Request code 1 marks a gallery pick; the picked image's Uri is then passed to cropping.
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, 1);
	
	}
    private void setPicToView(Intent picdata) {  
        // The crop activity returns the bitmap inline under "data" because startPhotoZoom asks for
        // return-data. A missing extras bundle leaves the header image unchanged.
        Bundle extras = picdata.getExtras();  
        if (extras != null) {  
            Bitmap photo = extras.getParcelable("data"); 
            headerView.setImageBitmap(photo);  
        }  
    }
    public void saveAppIcon(String bitName,Bitmap bitmap){
    	
    }
    public void startPhotoZoom(Uri uri) {  
        // Asks for a square 1:1 crop scaled to 150 by 150 pixels and returned inline in the result
        // Intent under request code 3.
        Intent intent = new Intent("com.android.camera.action.CROP");  
        intent.setDataAndType(uri, "image/*");  
        intent.putExtra("crop", "true");  
        intent.putExtra("aspectX", 1);  
        intent.putExtra("aspectY", 1);  
        intent.putExtra("outputX", 150);  
        intent.putExtra("outputY", 150);  
        intent.putExtra("return-data", true);  
        startActivityForResult(intent, 3);  
    }  
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored. Case 2 does not need data because the camera's
		// output is the temp file, while cases 1 and 3 need the returned Intent.
		if (resultCode == RESULT_OK) {  
            switch (requestCode) {  
            case 1:  
                if (data != null) {  
                    startPhotoZoom(data.getData());  
                }  
                break;  
            case 2:
            	File temp=new File(SDUtils.getJustInternalSDPath(this)+"/temp.jpg");
            	startPhotoZoom(Uri.fromFile(temp));
            	break;
            case 3:  
                if (data != null) {
                    setPicToView(data);  
                }  
                break;  
            default:  
                break;  
            }  
        }  
		super.onActivityResult(requestCode, resultCode, data);
	}

}
