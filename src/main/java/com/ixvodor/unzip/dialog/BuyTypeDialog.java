/*
 * Shows a dialog with two payment choices and starts a fixed payment through BmobPayHelper when
 * one is tapped. getInstance keeps one shared instance and builds a new one whenever it is asked
 * with a Context object other than the stored one. The Context lives in a static field, so each
 * instance reads the Context passed to the most recent constructor call.
 */
package com.ixvodor.unzip.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.box.unzip.R;
import com.ixvodor.unzip.utils.BmobPayHelper;

public class BuyTypeDialog implements View.OnClickListener {

    private static BuyTypeDialog instance = null;
    /**
     * Static, so constructing any instance overwrites it for every instance.
     */
    private static Context mContext;
    
    private Dialog dialog;

    public BuyTypeDialog(Context context) {
        mContext = context;
        initUI();
    }

    /**
     * Both rows share this object as their click listener, and onClick tells them apart by view
     * id.
     */
    private void initUI() {
        dialog = new Dialog(mContext, R.style.dialog);
        LinearLayout root = (LinearLayout) LinearLayout.inflate(mContext, R.layout.dialog_buy_type, null);
        RelativeLayout alipay = (RelativeLayout) root.findViewById(R.id.alipay_btn);
        RelativeLayout weixinPay = (RelativeLayout) root.findViewById(R.id.weixin_btn);

        alipay.setOnClickListener(this);
        weixinPay.setOnClickListener(this);

        dialog.setContentView(root);
    }

    /**
     * The Context check compares identity, so any other Context object, even one for the same
     * screen, yields a new dialog.
     */
    public static BuyTypeDialog getInstance(Context mContext) {
        if (instance == null) {
            instance = new BuyTypeDialog(mContext);
        } else if (mContext != instance.getContext()) {
            instance = new BuyTypeDialog(mContext);
        }
        return instance;
    }

    public BuyTypeDialog show() {
        if (dialog != null || !dialog.isShowing()) {
            dialog.show();
        }
        return instance;
    }

    public void hide() {
        if (dialog != null || dialog.isShowing()) {
            dialog.cancel();
        }
    }

    private Context getContext() {
        return mContext;
    }

    @Override
    public void onClick(View v) {
        // Both choices pass the amount 10.0 and the same text as both string arguments; only the
        // pay type differs.
        switch (v.getId()) {
            case R.id.alipay_btn:
                BmobPayHelper.shareInstance(mContext).pay(BmobPayHelper.PayType.PAY_ALIPAY, 10.0f, "去除广告", "去除广告");
                break;
            case R.id.weixin_btn:
                BmobPayHelper.shareInstance(mContext).pay(BmobPayHelper.PayType.PAY_WECHAT, 10.0f, "去除广告", "去除广告");
                break;
            default:
                break;
        }
    }
}
