/*
 * Client side of the native IPC link. It connects to a server path for one device and test item,
 * then sends messages through the handle it gets back. Incoming messages go up to the base class
 * for conversion and delivery.
 */
package com.quararex.utility;

import com.datatests.utility.LoggerUtils;

public class NetWorkClient extends NetWorkTransport {
    private final static String TAG = "NetWorkClient";
    private String mServPath;
    private String mDev;
    private int mTestItem;
    /**
     * Each client's own handle; 0 until init_client succeeds.
     */
    private int mIpcClientHandle = 0;

    public NetWorkClient(NetWorkEventListener listener, String serv_path, String dev, int test_item, int platform) {

        super(listener, platform);
        mServPath = serv_path;
        mDev = dev;
        mTestItem = test_item;

        mIpcClientHandle = 0;
    }

    public boolean init_client() {
        LoggerUtils.Log_i(TAG, "init_client " + mServPath);
        // A handle of 0 means failure; uninit_client and send_message do nothing while it is 0.
        mIpcClientHandle = ipc_init_client(mServPath, mDev, mTestItem, "msg_callback");
        if (mIpcClientHandle == 0) {
            LoggerUtils.Log_e(TAG, "ipc_init_client failed!");
            return false;
        }

        return true;
    }

    public void uninit_client() {
        LoggerUtils.Log_i(TAG, "uninit_client");
        if (mIpcClientHandle != 0) {
            ipc_uninit_client(mIpcClientHandle);
            mIpcClientHandle = 0;
        }
    }

    public void send_message(int event_id, String data, int data_len) {
        // data_len is passed through unchanged, not derived from data.
        LoggerUtils.Log_i(TAG, "send_message " + event_id + data);
        if (mIpcClientHandle != 0) {
            ipc_send_message(mIpcClientHandle, event_id, data, data_len);
        }
    }

    @Override
    public void msg_callback(int test_item, int event_id, String dev, int tv_sec, int tv_usec, String data, int data_len) {
        super.msg_callback(test_item, event_id, dev, tv_sec, tv_usec, data, data_len);
    }
}
