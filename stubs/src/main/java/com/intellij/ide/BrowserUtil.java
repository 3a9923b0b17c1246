// Stand-in for the IDE's BrowserUtil: there is no system browser here, so it logs the URL it would
// open.
package com.intellij.ide;

import com.intellij.openapi.diagnostic.Logger;

public class BrowserUtil {
    public static void browse(String url) {
        Logger.getInstance(BrowserUtil.class).info("browse " + url);
    }
}
