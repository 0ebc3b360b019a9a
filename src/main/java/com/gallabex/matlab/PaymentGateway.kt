/*
 * Sells one product through an order service reached over OkHttp and the Alipay SDK. createOrder
 * posts the app and product ids and returns a PaymentOrder. Its sdkOrderInfo goes to
 * launchPayment, and its merchant order number is later checked by isOrderPaid or restorePurchase,
 * which run the same GET status query. Every network and SDK call blocks, so each one is moved
 * onto Dispatchers.IO. paymentRequest wraps failures in a Result, and paymentVerificationError
 * turns a failure into a message for the user.
 */
package com.gallabex.matlab

import android.app.Activity
import com.alipay.sdk.app.PayTask
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

/**
 * The default client caps each whole call at 25 seconds, so a stalled order service fails instead
 * of suspending the caller indefinitely.
 */
class PaymentGateway(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()
) : PaymentService {

    companion object {
        const val ORDER_ENDPOINT = "http://www.orderhost.example/matlabpay4.php"
        const val STATUS_ENDPOINT = "http://www.orderhost.example/check_order.php"
        const val PRODUCT_ID = "matlab_permanent_unlock"
    }

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    override suspend fun createOrder(): PaymentOrder = withContext(Dispatchers.IO) {
        val json = JSONObject()
            .put("app_id", "com.gallabex.matlab")
            .put("product_id", PRODUCT_ID)
            .put("channel", "mi")
        val request = Request.Builder()
            .url(ServiceEndpoints.resolve(ORDER_ENDPOINT))
            .post(json.toString().toRequestBody(jsonMediaType))
            .build()

        // use closes the response on every path. A non-2xx code throws IllegalStateException, and
        // so does a body that parseOrder rejects by returning null.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            check(response.isSuccessful) { "创建订单失败（${response.code}）" }
            LegacyPaymentProtocol.parseOrder(body)
                ?: error("订单服务返回格式无效")
        }
    }

    override suspend fun launchPayment(activity: Activity, sdkOrderInfo: String): PaymentSdkResult = withContext(Dispatchers.IO) {
        // payV2 blocks until the SDK returns, which is why this runs on the IO dispatcher.
        val result = PayTask(activity).payV2(sdkOrderInfo, true)
        // A key missing from the SDK's result map becomes an empty string, not null.
        PaymentSdkResult(
            status = result["resultStatus"].orEmpty(),
            memo = result["memo"].orEmpty()
        )
    }

    /**
     * Both public checks delegate to verifyOrder, so confirming a fresh payment and restoring an
     * old one send the identical query.
     */
    override suspend fun isOrderPaid(merchantOrderNo: String): Boolean = verifyOrder(merchantOrderNo)

    override suspend fun restorePurchase(merchantOrderNo: String): Boolean = verifyOrder(merchantOrderNo)

    private suspend fun verifyOrder(merchantOrderNo: String): Boolean = withContext(Dispatchers.IO) {
        // A blank number throws IllegalArgumentException before any request is built.
        require(merchantOrderNo.isNotBlank()) { "订单号不能为空" }
        // The same order number is sent under both merchant_order_no and out_trade_no.
        val url = ServiceEndpoints.resolve(STATUS_ENDPOINT).toHttpUrl().newBuilder()
            .addQueryParameter("merchant_order_no", merchantOrderNo)
            .addQueryParameter("out_trade_no", merchantOrderNo)
            .addQueryParameter("app_id", "com.gallabex.matlab")
            .addQueryParameter("product_id", PRODUCT_ID)
            .build()
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // A failed HTTP status throws instead of returning false, so an outage is never
                // reported as unpaid.
                throw PaymentVerificationException("订单服务暂时不可用（HTTP ${response.code}），请稍后重试；如已付款，请勿重复支付")
            }
            val body = response.body?.string().orEmpty()
            when (LegacyPaymentProtocol.parseOrderStatus(
                rawResponse = body,
                expectedMerchantOrderNo = merchantOrderNo,
                expectedApplicationId = "com.gallabex.matlab",
                expectedProductId = PRODUCT_ID
            )) {
                // Only PAID yields true. INVALID_RESPONSE throws rather than mapping to false, so
                // an unreadable body never counts as a definite answer.
                OrderPaymentStatus.PAID -> true
                OrderPaymentStatus.UNPAID -> false
                OrderPaymentStatus.INVALID_RESPONSE -> {
                    throw PaymentVerificationException("订单服务返回异常，暂时无法确认权益，请稍后重试；如已付款，请勿重复支付")
                }
            }
        }
    }
}

// Wraps failures in a Result while still propagating coroutine cancellation.
internal suspend fun <T> paymentRequest(block: suspend () -> T): Result<T> {
    return try {
        Result.success(block())
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Exception) {
        // Throwables that are not Exceptions are not caught here and still propagate.
        Result.failure(error)
    }
}

internal fun Throwable.paymentVerificationError(): String {
    val error = this
    // Only PaymentVerificationException carries its own user-facing text. Any other failure, such
    // as a plain network IOException, gets the generic network-check message.
    return if (error is PaymentVerificationException) {
        error.message ?: "订单服务返回异常，请稍后重试"
    } else {
        "订单核验未完成，请检查网络后重试；如已付款，请勿重复支付"
    }
}
