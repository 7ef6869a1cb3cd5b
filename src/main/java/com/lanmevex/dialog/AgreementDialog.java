/*
 * Shows a privacy-agreement dialog whose message turns the bracketed policy label into a blue,
 * tappable link that opens WebActivity with a title and a policy URL. Both buttons report to the
 * inherited mOnSaveClickListener, passing this dialog and the pressed view. Cancel dismisses the
 * dialog before notifying, but agree only notifies. The listener must therefore tell the buttons
 * apart by the view's id, and close the dialog itself after an agree.
 */
package com.lanmevex.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmevex.launcher.R;
import com.lanmevex.launcher.WebActivity;

public class AgreementDialog extends BaseDialog {


    /**
     * Returns true to the BaseDialog hook this class overrides.
     */
    @Override
    protected boolean isForcedNotCanBack() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_sure_agreement, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tv_content = view.findViewById(R.id.tv_content);
        String msg = "请你务必审慎阅读、充分理解“隐私政策”各条款，包括但不限于：为了向你提供共即时通讯、内容分享、移动支付等服务，我们需要收集你的设备信息、操作日志等个人信息。你可以在设置中查看、变更、删除个人信息，并管理你的授权.\n你可以阅读<隐私政策>了解详细信息.如你统一,请点击\"同意\"开始接受我们的服务.";
        // The label is 6 characters long: 4 characters plus the two angle brackets. Both spans run
        // from this index to index + 6, so they cover exactly the bracketed label.
        int privacyPolicyIndex = msg.indexOf("<隐私政策>");
        // If the label is missing from msg, neither span nor the link movement method is set, and
        // the text view keeps its layout text.
        if(privacyPolicyIndex != -1) {
            SpannableString sp = new SpannableString(msg);
            sp.setSpan(new ForegroundColorSpan(Color.parseColor("#2196F3")), privacyPolicyIndex, privacyPolicyIndex + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    // Removes the underline a ClickableSpan draws by default; the blue color span
                    // alone marks the link.
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(getContext(), WebActivity.class);
                    intent.putExtra("title", "信通服务隐私保护声明");
                    intent.putExtra("url", "http://policy.example/privacy.html");
                    startActivity(intent);
                }
            }, privacyPolicyIndex, privacyPolicyIndex + 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, and
            // onClick would never run.
            tv_content.setMovementMethod(LinkMovementMethod.getInstance());
            tv_content.setText(sp);
        }

        // 取消退出
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Runs after dismiss(), so the listener sees an already-dismissed dialog.
                if (mOnSaveClickListener != null) mOnSaveClickListener.onClick(AgreementDialog.this, v);
            }
        });

        //同意继续
        view.findViewById(R.id.tv_next).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Does not dismiss, so the dialog stays open unless the listener closes it.
                if (mOnSaveClickListener != null) mOnSaveClickListener.onClick(AgreementDialog.this, v);
            }
        });
    }
}
