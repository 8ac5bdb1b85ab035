/*
 * Plain HTTP requests through HttpURLConnection, which follows the JVM's proxy settings.
 */
package com.datatests.utility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

    public static class HttpResult {
        /**
         * True when the request failed or the server answered with another status than 200.
         */
        public boolean has_exception = false;
        public String reply = "";
    }

    /**
     * Checks the status before reading, then copies the body in 4096-byte chunks into memory. Any
     * exception, a timeout included, is caught and reported through has_exception, so no exception
     * leaves the call.
     */
    public static HttpResult executeHttpGet(String url) {
        HttpResult result = new HttpResult();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Both the connect and each read give up after 5 seconds and then end up in the catch
            // below.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // getResponseCode sends the request; any status other than 200 returns here with reply
            // still empty.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                result.has_exception = true;
                return result;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the server declares; reply is set only here, so it
            // stays empty on every failure path.
            result.reply = out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            result.has_exception = true;
        } finally {
            // Runs on every path, including the early return for a status other than 200.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }
}
