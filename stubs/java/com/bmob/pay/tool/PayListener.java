package com.bmob.pay.tool;

/**
 * Stand-in for the pay SDK's result callback.
 */
public interface PayListener {

    void unknow();

    void succeed();

    void orderId(String orderId);

    void fail(int code, String msg);
}
