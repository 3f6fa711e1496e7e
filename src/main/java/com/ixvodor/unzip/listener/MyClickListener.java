/*
 * Turns a tap on a list item's extract button into a SHOW_DIALOG_VER_EXTRACT message that carries
 * this item's path under filePath, the key the main handler reads.
 */
package com.ixvodor.unzip.listener;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.box.unzip.R;
import com.ixvodor.unzip.entity.Constant;

public class MyClickListener implements View.OnClickListener {

    private String operatePath;
    private Handler handler;

    public MyClickListener(String operatePath, Handler handler) {
        this.operatePath = operatePath;
        this.handler = handler;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clicks from any other view are ignored.
            case R.id.item_unrarBtn:
                Message msg = new Message();
                msg.getData().putString("filePath", operatePath);
                msg.what = Constant.SHOW_DIALOG_VER_EXTRACT;
                handler.sendMessage(msg);
                break;
        }
    }
}
