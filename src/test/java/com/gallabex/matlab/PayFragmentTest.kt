/*
 * Tests the pay screen against a StandInServer through AppWithServer. It covers loading the price,
 * an unpaid payment left pending, replacing a pending order and paying it, restoring by order
 * number, an unreachable server, and the dialog for a pending order. PayTask.answerForTests sets
 * what the payment SDK returns, and tearDown clears it after each test. Results are read from view
 * texts, the server's order numbers, UsageQuotaManager state, and the savedStateHandle of the
 * settings entry.
 */
package com.gallabex.matlab

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import com.alipay.sdk.app.PayTask
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PayFragmentTest {
    @get:Rule
    val app = AppWithServer()
    private val server get() = app.server
    private val activity get() = app.activity

    /**
     * Clears the PayTask answer so one test's answer does not carry into the next.
     */
    @After
    fun tearDown() = PayTask.answerForTests(null)

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Opens the pay screen over the settings screen, which keeps what the pay screen reports. */
    private fun openPay(feature: String? = "LOCAL_EXECUTION", payload: String? = "resume-me") {
        activity.nav.navigate(R.id.settingFragment)
        activity.nav.navigate(R.id.payFragment, bundleOf("blocked_feature" to feature, "resume_payload" to payload))
        idle()
    }

    @Test
    fun unpaidPaymentEndsUnconfirmedThenAPaidOneUnlocksAndReportsBack() {
        openPay()
        assertTrue(text(R.id.pay_reason).startsWith("你已经完成本地实验室的试用"))
        // The price comes from the order server, so the test waits for it to appear.
        waitUntil { text(R.id.pay_price) == "¥19.90" }

        // No PayTask answer is set yet, so the payment ends unconfirmed and its order number is
        // kept as pending.
        activity.findViewById<View>(R.id.pay_button).performClick()
        waitUntil { text(R.id.pay_status).startsWith("服务器暂未确认到账") }
        val order = server.orderNumbers().single()
        assertEquals(listOf(order), quota().pendingMerchantOrderNos)
        assertFalse(quota().permanentUnlocked)

        // The pending order now comes first; buying again fetches a new order and pays it.
        PayTask.answerForTests(mapOf("resultStatus" to "9000"))
        activity.findViewById<View>(R.id.pay_button).performClick()
        val pending = ShadowDialog.getLatestDialog() as AlertDialog
        // While an order is pending, the pay button's label changes to the pending-order action.
        assertEquals("处理待确认订单", text(R.id.pay_button))
        // The neutral button chooses a new purchase, so the server records a second order.
        pending.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        waitUntil { server.orderNumbers().size == 2 }
        // Both orders are marked paid, so whichever one the screen verifies is confirmed.
        server.orderNumbers().forEach(server::markPaid)
        waitUntil { activity.nav.currentDestination?.id == R.id.settingFragment }
        assertTrue(quota().permanentUnlocked)
        // The result comes back on the settings entry, which is current again after the pay screen
        // left.
        val handle = activity.nav.currentBackStackEntry!!.savedStateHandle
        assertEquals("LOCAL_EXECUTION", handle.get<String>("payment_unlocked_feature"))
        assertEquals("resume-me", handle.get<String>("payment_resume_payload"))
    }

    @Test
    fun unreachableOrderServerOffersARetry() {
        // Points later requests at a local port where nothing listens, so the order fetch fails
        // and the retry state shows.
        System.setProperty(ServiceEndpoints.PROPERTY, "http://127.0.0.1:1")
        // With no blocked feature, the reason falls back to the general text checked below.
        openPay(feature = null)
        waitUntil { text(R.id.pay_status) == "暂时无法获取价格，可重试；已付款可直接恢复购买" }
        assertEquals("价格以订单为准", text(R.id.pay_price))
        assertEquals("重新获取订单", text(R.id.pay_button))
        assertEquals("一次购买，永久解锁本地运行、云端计算与应用内进阶内容。", text(R.id.pay_reason))
    }

    @Test
    fun restoreChecksTheOrderNumber() {
        // The payload "7" must come back unchanged after the restore.
        openPay(feature = "CONTENT_ACCESS", payload = "7")
        waitUntil { text(R.id.pay_price) == "¥19.90" }
        activity.findViewById<View>(R.id.huifugoumai).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val layout = findLayout(dialog)
        val input = layout.editText as TextInputEditText
        val start = dialog.getButton(DialogInterface.BUTTON_POSITIVE)

        // "short" has 5 characters, fewer than 8, so it is rejected before any request is made.
        input.setText("short")
        start.performClick()
        assertEquals("请输入 8 至 64 位有效商户订单号", layout.error)

        // The server has not marked this order paid, so the error shows and the field stays
        // enabled for another try.
        input.setText("UNPAID-0001")
        start.performClick()
        waitUntil { layout.error == "服务器暂未确认到账。订单号已保存，可稍后再次核验或恢复购买；如已付款，请勿重复支付" }
        assertTrue(input.isEnabled)

        // This order is marked paid before it is entered, so the check succeeds and the screen
        // goes back to settings.
        server.markPaid("PAID-0002")
        input.setText("PAID-0002")
        start.performClick()
        waitUntil { activity.nav.currentDestination?.id == R.id.settingFragment }
        assertTrue(quota().permanentUnlocked)
        assertEquals("7", activity.nav.currentBackStackEntry!!.savedStateHandle.get<String>("payment_resume_payload"))
    }

    /**
     * Searches the dialog window's views depth-first for the first TextInputLayout; the !! fails
     * the test if there is none.
     */
    private fun findLayout(dialog: AlertDialog): TextInputLayout {
        fun find(view: View): TextInputLayout? = view as? TextInputLayout
            ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(dialog.window!!.decorView)!!
    }

    @Test
    fun aPendingOrderIsVerifiedFirstAndTheAgreementOpens() {
        // A pending order saved before the screen opens makes it show the pending state instead of
        // a price.
        quota().savePendingMerchantOrder("PENDING-0001")
        openPay()
        assertEquals("待确认订单", text(R.id.pay_price))
        waitUntil { text(R.id.pay_status).startsWith("服务器暂未确认到账") }
        activity.findViewById<View>(R.id.pay_button).performClick()
        val pending = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("再次核验", pending.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals("重新购买", pending.getButton(DialogInterface.BUTTON_NEUTRAL).text)
        assertEquals("稍后", pending.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        // The negative button closes the dialog, so the agreement link underneath can be clicked.
        pending.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        activity.findViewById<View>(R.id.member_service_agreement).performClick()
        idle()
        assertEquals(R.id.yinsiFragment, activity.nav.currentDestination?.id)
        // The agreement opens yinsiFragment with the canshu argument set to "huiyuan".
        assertEquals("huiyuan", activity.nav.currentBackStackEntry!!.arguments!!.getString("canshu"))
    }
}
