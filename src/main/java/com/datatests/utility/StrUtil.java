/*
 * Parses the CRLF-separated key=value lines of an IPC payload.
 */
package com.datatests.utility;

import java.util.HashMap;
import java.util.Map;

public class StrUtil {

    /**
     * "sub_event=PAUSE\r\na=1\r\n" gives {sub_event=PAUSE, a=1}. A line without '=' is skipped,
     * and a value keeps any further '=' it holds.
     */
    public static Map<String, String> spilt_keyvalues(String data) {
        Map<String, String> key_values = new HashMap<>();
        for (String line : data.split("\r\n")) {
            int index = line.indexOf('=');
            if (index > 0) {
                key_values.put(line.substring(0, index), line.substring(index + 1));
            }
        }
        return key_values;
    }
}
