/*
 * Base for both IPC roles. It declares the JNI entry points for server and client, loads the
 * native libraries when constructed, and turns each incoming native callback into a NetWorkEvent
 * for the listener. Subclasses only add handle bookkeeping and message formatting on top of these
 * natives.
 */
package com.quararex.utility;

import com.datatests.utility.LoggerUtils;
import com.datatests.utility.StrUtil;

public class NetWorkTransport {
    private static final String TAG = "NetWorkTransport";
    /**
     * Static and shared by all instances; 0 selects the 32-bit library names, and anything else
     * the 64-bit ones.
     */
    private static int mPlatform = 0;

    //初始化服务端
    public native int ipc_init_server(String serv_addr, String callback);

    //反初始化服务端
    public native void ipc_uninit_server(int handle);

    //运行测试程序
    public native int ipc_run_test(int handle, String exe_path, String dev, String arg);

    //发送字符串消息
    public native void ipc_send_command(int handle, String dev, int test_item, int event_id, String data, int data_len);

    public native void ipc_send_command_new(int handle, String dev, int test_item, int event_id, String data, int data_len, Object obj);
    //发送数据流
    public native void ipc_send_command_stream(int handle, String dev, int test_item, int event_id, byte [ ]data);

    //执行测试程序时指定su命令和ld_library_path等环境设置
    public native void ipc_set_su_file_path(int handle, String su_cmd, String env_cmd);

    public native int ipc_init_client(String serv_addr, String dev, int test_item, String callback);

    public native void ipc_uninit_client(int handle);

    public native void ipc_send_message(int handle, int event_id, String data, int data_len);

    public native void ipc_send_message_stream(int handle, int event_id, byte [ ]data);

    private NetWorkEventListener mListener;

    /**
     * Reads the static mPlatform, not its parameter; the constructor sets both to the same value
     * first.
     */
    private void LoadLibrary(int platform) {
        LoggerUtils.Log_i(TAG, "load library platfrom:" + mPlatform);
        try {
            if (mPlatform == 0) {
                System.loadLibrary("gnustl_shared");
                System.loadLibrary("ipc2tool");
                System.loadLibrary("ipc2tooljni");
                LoggerUtils.Log_i(TAG, "load library ok");
            } else {
                System.loadLibrary("gnustl_shared");
                System.loadLibrary("ipc2tool64");
                System.loadLibrary("ipc2tool_jni_64");
                LoggerUtils.Log_i(TAG, "load library 64 ok");
                // Resets to 0 after a 64-bit load, so the field reads 0 afterwards until the next
                // constructor sets it again.
                mPlatform = 0;
            }
        } catch (Throwable tt) {
            // A load failure is only logged; any native call made afterwards then fails with
            // UnsatisfiedLinkError.
            LoggerUtils.Log_e(TAG, "load library exception:" + tt.getMessage());
        } 
    }
    public NetWorkTransport(NetWorkEventListener listener, int platform){
        mPlatform = platform;
        mListener = listener;
        LoadLibrary(mPlatform);
    }

    public void msg_callback(int test_item, int event_id, String dev, int tv_sec, int tv_usec, String data, int data_len){
        LoggerUtils.Log_i(TAG, "msg_callback dev:" + dev + " event_id:" + event_id + "data:" + data + " data_length:" + data_len);
        String recv_data = "";
        // A length of 0 or less gives empty data, but the key/value map below is still parsed from
        // the raw data argument.
        if (data_len > 0)
            recv_data = data;
        NetWorkEvent curMsg = new NetWorkEvent();
        curMsg.dev = dev;
        curMsg.test_item = test_item;
        curMsg.event_id = event_id;
        curMsg.data = recv_data;
        curMsg.data_len = data_len;
        curMsg.map_key_values = StrUtil.spilt_keyvalues(data);
        if (curMsg.map_key_values.containsKey("sub_event")) {
            // sub_event stays null when the payload has no such key.
            curMsg.sub_event = curMsg.map_key_values.get("sub_event");
        }
        // The listener runs synchronously on whatever thread invoked this callback.
        mListener.do_recvmsg(curMsg);
    }
}
