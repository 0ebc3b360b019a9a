/*
 * Turns raw payment-server text into a PaymentOrder and checks whether a status reply confirms
 * that order was paid. parseOrder accepts either a JSON order or a form-encoded string carrying
 * biz_content JSON, and returns null when neither yields an order number. parseOrderStatus reports
 * PAID only when the JSON marks it paid and the order number, app id, product id and entitlement
 * all match. parsePaidStatus reduces that status to a Boolean.
 */
package com.gallabex.matlab

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

import org.json.JSONObject

object LegacyPaymentProtocol {
    private const val PERMANENT_ENTITLEMENT = "permanent"

    fun parseOrder(rawResponse: String): PaymentOrder? {
        val text = rawResponse.trim()
        if (text.isBlank()) return null
        // The JSON path needs both sdk_order_info and an order number; if either is blank, parsing
        // falls through to the form-encoded path instead of returning null.
        runCatching { JSONObject(text) }.getOrNull()?.let { json ->
            val orderInfo = json.optString("sdk_order_info")
            // merchant_order_no wins, and out_trade_no is used only when the first is absent or
            // blank.
            val merchantOrderNo = json.optString("merchant_order_no").ifBlank { json.optString("out_trade_no") }
            if (orderInfo.isNotBlank() && merchantOrderNo.isNotBlank()) {
                val amount = json.optString("price").ifBlank { json.optString("total_amount") }
                val currency = json.optString("currency").ifBlank { "CNY" }
                return PaymentOrder(merchantOrderNo, amount, currency, orderInfo)
            }
        }
        // Otherwise expect a form-encoded order string whose biz_content parameter holds the order JSON.
        val encoded = Regex("(?:^|&)biz_content=([^&]+)").find(text)?.groupValues?.getOrNull(1) ?: return null
        val decoded = runCatching {
            URLDecoder.decode(encoded, StandardCharsets.UTF_8.name())
        }.getOrNull() ?: return null
        val bizContent = runCatching { JSONObject(decoded) }.getOrNull() ?: return null
        val merchantOrderNo = bizContent.optString("out_trade_no")
        if (merchantOrderNo.isBlank()) return null
        // The whole raw text is kept as order info. For example,
        // "a=1&biz_content=%7B%22out_trade_no%22%3A%22X1%22%7D" yields order X1 with a blank
        // amount.
        return PaymentOrder(merchantOrderNo, bizContent.optString("total_amount"), "CNY", text)
    }

    fun parsePaidStatus(
        rawResponse: String,
        expectedMerchantOrderNo: String,
        expectedApplicationId: String,
        expectedProductId: String,
    ): Boolean {
        return parseOrderStatus(
            rawResponse,
            expectedMerchantOrderNo,
            expectedApplicationId,
            expectedProductId,
        ) == OrderPaymentStatus.PAID
    }

    fun parseOrderStatus(
        rawResponse: String,
        expectedMerchantOrderNo: String,
        expectedApplicationId: String,
        expectedProductId: String,
    ): OrderPaymentStatus {
        val text = rawResponse.trim()
        // A plain boolean response cannot be matched to the order, so only "false" is taken as it is.
        if (text.equals("true", ignoreCase = true)) return OrderPaymentStatus.INVALID_RESPONSE
        if (text.equals("false", ignoreCase = true)) return OrderPaymentStatus.UNPAID
        val json = runCatching { JSONObject(text) }.getOrNull()
            ?: return OrderPaymentStatus.INVALID_RESPONSE
        // paid must be a real JSON boolean, so a missing key or the string "true" gives
        // INVALID_RESPONSE.
        val paid = json.opt("paid") as? Boolean ?: return OrderPaymentStatus.INVALID_RESPONSE
        if (!paid) return OrderPaymentStatus.UNPAID
        val merchantOrderNo = json.optString("merchant_order_no").ifBlank { json.optString("out_trade_no") }
        // Any mismatch in a paid reply gives INVALID_RESPONSE rather than UNPAID.
        return if (
            merchantOrderNo == expectedMerchantOrderNo &&
            json.optString("app_id") == expectedApplicationId &&
            json.optString("product_id") == expectedProductId &&
            json.optString("entitlement") == PERMANENT_ENTITLEMENT
        ) {
            OrderPaymentStatus.PAID
        } else {
            OrderPaymentStatus.INVALID_RESPONSE
        }
    }
}
