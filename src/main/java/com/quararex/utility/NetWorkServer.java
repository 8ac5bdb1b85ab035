/*
 * Server side of the native IPC link. It binds a TCP listening address, launches test programs
 * through su with a chosen library path, and sends them commands addressed by device and test
 * item. Command payloads are CRLF-separated key=value text with a sub_event line first.
 * init_server must succeed before commands go out, since every sending method is skipped while the
 * handle is 0.
 */
package com.quararex.utility;

import com.datatests.utility.LoggerUtils;

public class NetWorkServer extends NetWorkTransport{

    private final String TAG = "NetWorkServer";
    private String mServAddr = "";
    /**
     * 0 means no server; the sending methods check it, while the Run methods pass it to native
     * code as it is.
     */
    private int mIpcServerHandle = 0;

    public NetWorkServer(NetWorkEventListener listener) {

        super(listener, 0);
    }

    public boolean init_server() {
        mServAddr = "";
        for (int i = 0; i < 100; i ++) {
            String serv_addr = "tcp://:" + (9201 + i);
            LoggerUtils.Log_i(TAG, "ipc_init_server:" + serv_addr);
            mIpcServerHandle = ipc_init_server(serv_addr, "msg_callback");
            if (mIpcServerHandle != 0) {
                mServAddr = serv_addr;
                break;
            }
        }
        // All 100 attempts failed, leaving mServAddr empty.
        if (mIpcServerHandle == 0) {
            LoggerUtils.Log_e(TAG, "init server failed");
            return false;
        }
        LoggerUtils.Log_i(TAG, "init_server ok " + mServAddr);
        return true;
    }

    public void uninit_server() {
        if (mIpcServerHandle != 0) {
            ipc_uninit_server(mIpcServerHandle);
            mIpcServerHandle = 0;
            LoggerUtils.Log_i(TAG, "uninit_server");
        }
    }

    /**
     * Empty until init_server succeeds.
     */
    public String getServAddr() {
        return mServAddr;
    }

    public boolean RunAppAnalysis(String dll_path, String exe_path, String app_analysis_dev) {
        LoggerUtils.Log_i(TAG, "dll_path:" + dll_path);
        LoggerUtils.Log_i(TAG, "exe_path:" + exe_path);
        // Programs run through "su -c" with LD_LIBRARY_PATH exported as dll_path, so the launched
        // binary finds its shared libraries there.
        ipc_set_su_file_path(mIpcServerHandle, "su -c", "export LD_LIBRARY_PATH=" + dll_path);
        // exe_path is joined directly to the file name, so it needs a trailing separator:
        // "/data/bin/" gives "/data/bin/multipleappanalysis".
        int success = ipc_run_test(mIpcServerHandle, exe_path + "multipleappanalysis", app_analysis_dev, "");
        if (success == 0) {
            LoggerUtils.Log_e(TAG, "RunAppAnalysis failed");
            return false;
        }
        
        LoggerUtils.Log_i(TAG, "RunAppAnalysis ok");
        return true;
    }

    public boolean RunTest(String libPath, String exeFile, String dev, String args) {
        ipc_set_su_file_path(mIpcServerHandle, "su -c", "export LD_LIBRARY_PATH=" + libPath);
        int success = ipc_run_test(mIpcServerHandle, exeFile, dev, args);
        if (success == 0) {
            LoggerUtils.Log_e(TAG, "RunTest failed");
            return false;
        }

        LoggerUtils.Log_i(TAG, "RunTest ok");
        return true;
    }

    public boolean run_client(String client_path, String dev, String args) {
        LoggerUtils.Log_i(TAG, "ipc_run_test");
        LoggerUtils.Log_i(TAG, "client path=" + client_path);
        // Unlike RunTest, this does not set the su prefix or library path before launching.
        int success = ipc_run_test(mIpcServerHandle, client_path, dev, args);
        if (success == 0) {
            LoggerUtils.Log_e(TAG, "run test failed");
            return false;
        }

        return true;
    }

    /**
     * Sends the same event id 1001 command as send_starttest.
     */
    public void StartTest(String dev, int test_item, String msg) {
        LoggerUtils.Log_i(TAG, "StartTest " + msg);
        if (mIpcServerHandle != 0) {
            ipc_send_command(mIpcServerHandle, dev, test_item, 1001, msg, msg.length());
        }
    }
    
    public void StopAnalysisData(String app_analysis_dev, int app_analysis_test, int app_analysis_send_comd) {
        LoggerUtils.Log_i(TAG, "StopAnalysis");
        // Fixed payload: a STOP_ANALYSIS sub_event with stop_analysis=1, sent under the caller's
        // event id.
        String event_data = "sub_event=STOP_ANALYSIS\r\nstop_analysis=1\r\n";
        if (mIpcServerHandle != 0) {
            ipc_send_command(mIpcServerHandle, app_analysis_dev, app_analysis_test, app_analysis_send_comd, event_data, event_data.length());
        }
    }

    public void StopAppAnalysis(String app_analysis_dev, int app_analysis_test, int app_analysis_stop_test) {
        LoggerUtils.Log_i(TAG, "StopAppAnalysis");
        if (mIpcServerHandle != 0) {
            // Sends an empty payload with length 0, so only the event id carries the request.
            ipc_send_command(mIpcServerHandle, app_analysis_dev, app_analysis_test, app_analysis_stop_test, "", 0);
        }
    }

    public void StopTest(String dev, int test_item) {
        LoggerUtils.Log_i(TAG, "StopTest");
        if (mIpcServerHandle != 0) {
            ipc_send_command(mIpcServerHandle, dev, test_item, 1006, "", 0);
        }
    }
    public void send_analysis_starttest(String msg, String app_analysis_dev, int app_analysis_test, int app_analysis_start_test) {
        LoggerUtils.Log_i(TAG, "send_analysis_starttest " + msg);
        if (mIpcServerHandle != 0) {
            ipc_send_command(mIpcServerHandle, app_analysis_dev, app_analysis_test, app_analysis_start_test, msg, msg.length());
        }
    }

    public void send_starttest(String dev, int test_item, String msg) {
        LoggerUtils.Log_i(TAG, "send_starttest " + msg);
        if (mIpcServerHandle != 0) {
            ipc_send_command(mIpcServerHandle, dev, test_item, 1001, msg, msg.length());
        }
    }

    public void send_starttest_new(String dev, int test_item, String msg, Object obj) {
        LoggerUtils.Log_i(TAG, "send_starttest_new " + msg);
        if (mIpcServerHandle != 0) {
            // Same 1001 command as send_starttest, with an extra object handed to the native
            // layer.
            ipc_send_command_new(mIpcServerHandle, dev, test_item, 1001, msg, msg.length(), obj);
        }
    }

    public void SetAppActionType(int app_type, int action_type, String app_analysis_dev, int app_analysis_test, int app_analysis_send_comd) {
        LoggerUtils.Log_i(TAG, "SetAppActionType:" + action_type);
        // For action_type 2 the payload is "sub_event=SET_MPACTION_TYPE\r\naction_type=2\r\n".
        String event_data = "sub_event=SET_MPACTION_TYPE\r\naction_type=" + action_type + "\r\n";
        if (mIpcServerHandle != 0) {
            ipc_send_command(mIpcServerHandle, app_analysis_dev, app_analysis_test, app_analysis_send_comd, event_data, event_data.length());
        }
    }

    public void send_command(String dev, int test_item, String sub_event, String msg) {
        LoggerUtils.Log_i(TAG, "send_command " + msg);
        // The sub_event line is put in front of msg. For example, sub_event PAUSE and msg a=1 give
        // "sub_event=PAUSE\r\na=1\r\n", which is sent as event 1002 with its character count as
        // the length.
        String cmd = "sub_event=" + sub_event + "\r\n" + msg + "\r\n";
        if (mIpcServerHandle != 0) {
            ipc_send_command(mIpcServerHandle, dev, test_item, 1002, cmd, cmd.length());
        }
    }

    @Override
    public void msg_callback(int test_item, int event_id, String dev, int tv_sec, int tv_usec, String data, int data_len) {
        // Only forwards to the base handler, which builds the NetWorkEvent.
        super.msg_callback(test_item, event_id, dev, tv_sec, tv_usec, data, data_len);
    }
}
