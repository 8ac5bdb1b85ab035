/*
 * Base callback with an empty default; subclasses override onWlanChanged to react.
 */
package com.quararex.system.network;

public class WlanListener {

    public void onWlanChanged() {

    }
}
