/*
 * Shows the original price, discount and amount to pay from a DiscountInfo passed in the
 * "discount" extra. On confirm it hands the same object back to the caller with RESULT_OK. Cancel
 * only finishes, so the caller gets the default RESULT_CANCELED.
 */
package com.lanmevex.code2d;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanmevex.http.DiscountInfo;
import com.lanmevex.launcher.AbstractTaskActivity;
import com.lanmevex.launcher.R;
import com.welnerel.utils.LogMi;

public class DiscountInfoActivity extends AbstractTaskActivity implements View.OnClickListener{

    private static final String TAG = "DiscountInfoActivity";
    private DiscountInfo discountInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initLayout reads this object, so starting the activity without the extra fails when the
        // text views are filled.
        discountInfo = getIntent().getParcelableExtra("discount");
        LogMi.d(TAG,"discountInfo=" + discountInfo);
        setContentView(R.layout.discount_info_layout);
        initLayout();
    }

    /**
     * Runs after setContentView, which findViewById needs to locate these views.
     */
    protected void initLayout() {
        initTopBar(getString(R.string.card_use_confirm));
        Button confirm = findViewById(R.id.confirm);
        confirm.setOnClickListener(this);
        Button cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        TextView originalPrice = findViewById(R.id.original_price);
        originalPrice.setText(discountInfo.getMoney());
        TextView discountPrice = findViewById(R.id.discount_price);
        discountPrice.setText(discountInfo.getDiscount());
        TextView realPay = findViewById(R.id.real_pay);
        realPay.setText(discountInfo.getRelPay());

    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.cancel){
            finish();
        }else if(v.getId()==R.id.confirm){
            // The object is returned under the same "discount" key, so the caller reads it back in
            // onActivityResult.
            Intent intent = new Intent();
            intent.putExtra("discount",discountInfo);
            setResult(Activity.RESULT_OK,intent);
            finish();
        }
    }
}
