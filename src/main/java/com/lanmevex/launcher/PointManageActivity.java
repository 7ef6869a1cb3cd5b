/*
 * Shows a member card's name, level, phone and points from the CreditCard passed as the
 * "card_info" extra, and returns RESULT_OK when the submit button is pressed. The caller picks the
 * button label through the "from" extra. Without a card, the activity shows an error toast and
 * closes before building its views.
 */
package com.lanmevex.launcher;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmevex.http.CreditCard;

public class PointManageActivity extends AbstractTaskActivity  {

    private static final String TAG = "PointManageActivity";

    /** 检查点数。 */
    private static final int POINT_CHECK = 16;

    /** 点数管理。 */
    private static final int POINT_MANAGER = 17;

    private CreditCard creditCard;

    private AlertDialog progressDialog = null;

    /** 来自哪个窗口。 */
    private int from = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_manage_layout);

        creditCard = getIntent().getParcelableExtra("card_info");
        if (creditCard == null) {
            Toast.makeText(this, R.string.credit_card_error , Toast.LENGTH_SHORT).show();
            finish();
            // Returning here keeps initComponent from running with a null card.
            return;
        }

        // Defaults to 0, which keeps the button text from the layout.
        from = getIntent().getIntExtra("from", 0);
        initTopBar(getString(R.string.member_details ));
        initComponent();
    }

    private void initComponent() {
        Button submit = (Button) findViewById(R.id.submit);

        // 1 labels the button continue_pay and 2 labels it confirm; any other value leaves the
        // layout text.
        if (from == 1) {
            submit.setText(R.string.continue_pay);
        } else if (from == 2) {
            submit.setText(R.string.confirm);
        }

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every value of from gives the same result: RESULT_OK with no data.
                setResult(RESULT_OK);
                finish();
            }
        });

        TextView userName = (TextView) findViewById(R.id.username1);
        TextView userLevel = (TextView) findViewById(R.id.user_level);
        TextView userTel = (TextView) findViewById(R.id.user_tel);
        TextView userPoint = (TextView) findViewById(R.id.user_point);

        userName.setText(creditCard.getName());
        userLevel.setText(creditCard.getVipLevel());
        userTel.setText(creditCard.getTel());
        userPoint.setText(creditCard.getCredit());
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the window goes away.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }
}
