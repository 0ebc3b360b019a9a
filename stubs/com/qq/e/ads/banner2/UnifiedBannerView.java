// Stand-in for the Tencent ad SDK (com.qq.e): a banner view that never shows an ad. loadAD reports
// "no ad" to its listener, as the real banner does when no ad fills the slot.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

public class UnifiedBannerView extends FrameLayout {
    public static final int NO_AD = 5004;
    private UnifiedBannerADListener listener;

    /**
     * posId is ignored here, while the Tencent SDK loads ads for that placement.
     */
    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.listener = listener;
    }

    public void loadAD() {
        if (listener != null) {
            post(() -> {
                if (listener != null) listener.onNoAD(new AdError(NO_AD, "no ad"));
            });
        }
    }

    public void destroy() {
        listener = null;
    }
}
