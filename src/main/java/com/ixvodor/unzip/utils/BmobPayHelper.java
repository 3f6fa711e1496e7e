/*
 * Wraps the BmobPay SDK to sell ad removal by Alipay or WeChat. A shared instance keeps the latest
 * context given to shareInstance. initSDK must run before pay. pay shows a progress dialog and
 * sends the request with a listener. The listener updates the dialog, removes ads on success, or
 * installs the pay plugin from assets when the failure code asks for it.
 */
package com.ixvodor.unzip.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bmob.pay.tool.BmobPay;
import com.bmob.pay.tool.PayListener;
import com.ixvodor.unzip.dialog.BuyTypeDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class BmobPayHelper {
    private ProgressDialog dialog;
    private static BmobPayHelper instance = null;
    private BmobPay bmobPay;
    /**
     * Static and replaced on every shareInstance call, so all methods use the latest context.
     */
    private static Context mContext;

    public static BmobPayHelper shareInstance(Context context) {
        mContext = context;
        // Created lazily on first call, without locking.
        if (instance == null) instance = new BmobPayHelper();
        return instance;
    }

    //1.初始化支付SDK
    public void initSDK() {
        BmobPay.init(mContext, "YOUR_BMOB_APP_ID");
        // The context must be an Activity; pay uses bmobPay, so this has to run first.
        bmobPay = new BmobPay((Activity) mContext);
    }

    //2.支付
    public void pay(PayType payType, float price, String goods_name, String desc) {
        BmobPay.ForceFree();
        // Not cancelable until an order id arrives and the message changes.
        showDialog("正在获取订单...", false);
        PayListener payListener = new PayListener() {

            @Override
            public void unknow() {
                hideDialog();
            }

            @Override
            public void succeed() {
                hideDialog();
                Tools.removeAD(mContext);
                // Posted to the main looper so the dialog and toast run on the UI thread, whatever
                // thread calls succeed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        BuyTypeDialog.getInstance(mContext).hide();
                        android.widget.Toast.makeText(mContext, "成功去除广告，应用重启后生效",
                                android.widget.Toast.LENGTH_LONG).show();
                    }
                });

            }

            @Override
            public void orderId(String arg0) {
                showDialog("获取订单成功,正在跳转支付页面...", true);
            }

            @Override
            public void fail(int code, String msg) {
                Log.i("eee", "error code==" + code + " info=" + msg);
                hideDialog();
                //判断是否未安装
                if (code == -3) {
                    installBmobPayPlugin("BmobPayPlugin.apk");
                } else if (code == 10077) {
                    BmobPay.ForceFree();
                } else {
                    android.widget.Toast.makeText(mContext, "支付中断", android.widget.Toast.LENGTH_SHORT).show();
                }
            }

        };
        // The enum has only these two values, and both send a request.
        switch (payType) {
            case PAY_ALIPAY:
                //支付请求
                bmobPay.pay(price, goods_name, desc, payListener);
                break;
            case PAY_WECHAT:
                //支付请求
                bmobPay.payByWX(price, goods_name, desc, payListener);
                break;
        }
    }

    public void close() {
    }

    //用来安装支付服务所需要的apk文件
    void installBmobPayPlugin(String fileName) {
        try {
            InputStream is = mContext.getAssets().open(fileName);
            File file = new File(mContext.getFilesDir(), fileName);
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            byte[] temp = new byte[1024];
            int i = 0;
            // Copies the asset in 1 KB chunks until read returns 0 or less.
            while ((i = is.read(temp)) > 0) {
                fos.write(temp, 0, i);
            }
            fos.close();
            is.close();
            // Made readable by all so the package installer can read the file from the private
            // files directory.
            file.setReadable(true, false);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Needed when mContext is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + file), "application/vnd.android.package-archive");
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 支付方式
     */
    public enum PayType {
        PAY_ALIPAY,
        PAY_WECHAT
    }


    void showDialog(String message, boolean isCancleable) {
        // One dialog is created on first use and reused for every later message.
        if (dialog == null) {
            dialog = new ProgressDialog(mContext);
        }
        dialog.setCancelable(isCancleable);
        dialog.setMessage(message);
        dialog.show();
    }


    void hideDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
