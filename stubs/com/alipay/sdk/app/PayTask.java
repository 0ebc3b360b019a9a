// Stand-in for the Alipay pay SDK's PayTask (billing): no payment is ever made. Every payV2 call answers
// that the payment did not complete (resultStatus 4000). Only a test's own call to answerForTests may
// set another answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static final Map<String, String> UNPAID = Map.of("resultStatus", "4000", "memo", "支付未完成");
    private static volatile Map<String, String> answer = UNPAID;

    public PayTask(Activity activity) {
    }

    /**
     * orderInfo and showLoading are ignored here, while Alipay's payV2 sends orderInfo into its
     * payment flow.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        return new HashMap<>(answer);
    }

    /** For tests only: the answer the next payments give; null restores the unpaid answer. */
    public static void answerForTests(Map<String, String> result) {
        answer = result == null ? UNPAID : Map.copyOf(result);
    }
}
