/*
 * Holds one received message: sender device, test item, event id, payload and parsed key/value
 * pairs.
 */
package com.quararex.utility;

import java.util.Map;

public class NetWorkEvent {
    public String dev;
    public int test_item;
    public int event_id;
    public String sub_event;
    public String data;
    public int data_len;
    public Map<String, String> map_key_values;
}
