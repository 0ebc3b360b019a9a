// Stand-in for the Tencent ad SDK (com.qq.e), which no package registry here serves. No ad is ever served.
package com.qq.e.comm.managers;

import android.content.Context;

public final class GDTAdSdk {
    private GDTAdSdk() {
    }

    /** Records nothing and contacts no ad server. */
    public static void init(Context context, String appId) {
    }
}
