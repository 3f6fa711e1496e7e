package com.bmob.pay.tool;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the pay SDK, which is not rebuilt. It answers unpaid: every payment ends in the
 * listener's fail, and ForceFree changes nothing.
 */
public class BmobPay {
    /** The pay SDK's code for a payment the user did not complete. */
    public static final int CODE_UNPAID = -2;

    public BmobPay(Activity activity) {
    }

    public static void init(Context context, String appId) {
    }

    public static void ForceFree() {
    }

    public void pay(float price, String goodsName, String desc, PayListener listener) {
        listener.fail(CODE_UNPAID, "unpaid");
    }

    public void payByWX(float price, String goodsName, String desc, PayListener listener) {
        listener.fail(CODE_UNPAID, "unpaid");
    }
}
