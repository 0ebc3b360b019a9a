/*
 * Decides access to paid features from private SharedPreferences, using a permanent unlock flag, a
 * time-limited channel promotion and per-feature free-trial counters. Construction first copies an
 * old purchase flag and an old usage count into the current store. Every read of permanentUnlocked
 * repeats the purchase copy. canUse and markSucceeded both check the unlock first, then the
 * promotion, then the trial count. Pending merchant orders are kept as a head entry plus a
 * newline-joined list until they are cleared or an unlock is granted. refreshChannelPromotion
 * queries ChannelAccess on the IO dispatcher and feeds its decision back through
 * applyChannelAuthorization.
 */
package com.gallabex.matlab

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UsageQuotaManager(
    context: Context,
    private val nowMillis: () -> Long = System::currentTimeMillis
) {
    private val appContext = context.applicationContext
    private val accessPreferences = appContext.getSharedPreferences(ACCESS_PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val legacyUsagePreferences = appContext.getSharedPreferences(LEGACY_USAGE_PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val legacyPurchasePreferences = appContext.getSharedPreferences(LEGACY_PURCHASE_PREFERENCES_NAME, Context.MODE_PRIVATE)

    init {
        // Runs before any property can be read, so the first entitlement check already sees
        // migrated values.
        migrateLegacyState()
    }

    val permanentUnlocked: Boolean
        get() {
            // Repeating the purchase migration here means a legacy flag written after construction
            // still unlocks on the next read.
            migrateLegacyPurchase()
            return accessPreferences.getBoolean(PERMANENT_UNLOCKED_KEY, false)
        }

    val isPremium: Boolean
        get() = permanentUnlocked

    val channelPromotionActive: Boolean
        get() {
            val refreshedAt = accessPreferences.getLong(PROMOTION_REFRESHED_AT_KEY, 0L)
            val cacheAge = nowMillis() - refreshedAt
            // The cache counts only if a refresh was recorded and its age is between 0 and 8 hours
            // inclusive. For example, with refreshedAt = 1,000 and now = 500 the age is negative,
            // so the cache fails.
            val cacheInTime = refreshedAt > 0L && cacheAge in 0L..PROMOTION_CACHE_TTL_MILLIS
            // With no stored expiry the default is refreshedAt + 8h, so the server limit then
            // equals the cache limit. A disabled promotion stores 0 here, which makes the `now <
            // expiry` test fail.
            val serverExpiresAt = accessPreferences
                .getLong(PROMOTION_EXPIRES_AT_KEY, refreshedAt + PROMOTION_CACHE_TTL_MILLIS)
            return cacheInTime &&
                nowMillis() < serverExpiresAt &&
                accessPreferences.getBoolean(PROMOTION_ENABLED_KEY, false)
        }

    /**
     * Each field is a separate preferences read, taken at the moment the snapshot is built.
     */
    val state: EntitlementState
        get() = EntitlementState(
            permanentUnlocked = permanentUnlocked,
            channelPromotionActive = channelPromotionActive,
            localSuccessfulUses = successfulUses(PaidFeature.LOCAL_EXECUTION),
            cloudSuccessfulUses = successfulUses(PaidFeature.CLOUD_RUN),
            professionalSuccessfulUses = successfulUses(PaidFeature.PROFESSIONAL_TOOLS)
        )

    /**
     * `&&` binds tighter than `||`, so the promotion only applies to eligible features. For
     * example, with trialLimit 3, two recorded uses gives true and three gives false.
     */
    fun canUse(feature: PaidFeature): Boolean =
        permanentUnlocked ||
            feature.channelPromotionEligible && channelPromotionActive ||
            successfulUses(feature) < feature.trialLimit

    fun successfulUses(feature: PaidFeature): Int {
        // Clamping makes a stored negative count read as 0 and a count above the limit read as the
        // limit.
        return accessPreferences.getInt(trialCountKey(feature), 0)
            .coerceIn(0, feature.trialLimit)
    }

    /**
     * 同一成功操作只能计数一次；永久用户和仍有效的频道促销不消耗免费额度。
     */
    @Synchronized
    fun markSucceeded(feature: PaidFeature, operationId: String): Boolean {
        // A blank id cannot be deduplicated, so it never consumes a trial.
        if (operationId.isBlank()) return false
        if (permanentUnlocked ||
            feature.channelPromotionEligible && channelPromotionActive
        ) {
            return false
        }
        // The key is scoped by trialBucket, so the same operationId in another bucket counts
        // separately. Features sharing a bucket share both dedupe entries and the counter.
        val completedKey = "${feature.trialBucket}:$operationId"
        val completed = accessPreferences
            .getStringSet(COMPLETED_OPERATIONS_KEY, emptySet())
            .orEmpty()
        if (completedKey in completed) return false

        val used = successfulUses(feature)
        if (used >= feature.trialLimit) return false
        // At most 64 entries are kept, taken by takeLast over the set's iteration order. An id
        // that falls out of the set is no longer recognised as completed.
        val updatedCompleted = (completed + completedKey)
            .toList()
            .takeLast(MAX_RETAINED_OPERATIONS)
            .toSet()
        // The counter and the completed set go in one synchronous edit. The result is true only
        // when commit reports the write succeeded.
        return accessPreferences.edit()
            .putInt(trialCountKey(feature), used + 1)
            .putStringSet(COMPLETED_OPERATIONS_KEY, updatedCompleted)
            .commit()
    }

    @Synchronized
    fun grantPermanentUnlock(
        source: UnlockSource,
        verifiedMerchantOrderNo: String? = null
    ) {
        // Granting the unlock also drops both pending-order keys, since those orders no longer
        // gate access.
        val edit = accessPreferences.edit()
            .putBoolean(PERMANENT_UNLOCKED_KEY, true)
            .putString(PERMANENT_UNLOCK_SOURCE_KEY, source.name)
            .remove(PENDING_ORDER_KEY)
            .remove(PENDING_ORDER_HISTORY_KEY)
        // The verified order number is stored only when it is non-null and non-blank.
        verifiedMerchantOrderNo
            ?.takeIf { it.isNotBlank() }
            ?.let { edit.putString(LAST_VERIFIED_ORDER_KEY, it) }
        edit.commit()
        // 同步写入遗留购买字段。
        legacyPurchasePreferences.edit()
            .putString(LEGACY_PURCHASE_KEY, LEGACY_PURCHASED_VALUE)
            .commit()
    }

    val pendingMerchantOrderNo: String?
        get() = pendingMerchantOrderNos.firstOrNull()

    val pendingMerchantOrderNos: List<String>
        get() {
            // The head key comes first, then the history lines. Blank lines and the head's repeat
            // in the history are removed. For example, head "A" and history "A\nB\n" give [A, B];
            // the result is capped at 10.
            val orders = listOfNotNull(accessPreferences.getString(PENDING_ORDER_KEY, null)) +
                accessPreferences
                .getString(PENDING_ORDER_HISTORY_KEY, "")
                .orEmpty()
                .lines()
            return orders.filter { it.isNotBlank() }.distinct().take(MAX_PENDING_ORDERS)
        }

    /** 持久化待核验的商户订单号。 */
    @Synchronized
    fun savePendingMerchantOrder(orderNo: String): Boolean {
        // The history is newline-separated, so an order number containing a line break would split
        // into separate entries.
        require(orderNo.isNotBlank() && '\n' !in orderNo && '\r' !in orderNo) {
            "订单号无效"
        }
        // The new order moves to the front. An existing copy is dropped by distinct, and the
        // oldest entries beyond 10 are cut.
        val updated = (listOf(orderNo) + pendingMerchantOrderNos)
            .distinct()
            .take(MAX_PENDING_ORDERS)
        return accessPreferences.edit()
            .putString(PENDING_ORDER_KEY, orderNo)
            .putString(PENDING_ORDER_HISTORY_KEY, updated.joinToString("\n"))
            .commit()
    }

    @Synchronized
    fun clearPendingMerchantOrder(orderNo: String) {
        // The next remaining order becomes the head. When none remain, putString with null removes
        // the head key and the history becomes empty.
        val remaining = pendingMerchantOrderNos.filterNot { it == orderNo }
        accessPreferences.edit()
            .putString(PENDING_ORDER_KEY, remaining.firstOrNull())
            .putString(PENDING_ORDER_HISTORY_KEY, remaining.joinToString("\n"))
            .commit()
    }

    @Synchronized
    fun updateChannelPromotion(enabled: Boolean, expiresAtEpochSeconds: Long? = null) {
        // A disabled promotion stores expiry 0. Server seconds are converted to milliseconds, so
        // 100 becomes 100,000. Without a server value, the expiry is now + 8h.
        val expiresAt = when {
            !enabled -> 0L
            expiresAtEpochSeconds != null -> TimeUnit.SECONDS.toMillis(expiresAtEpochSeconds)
            else -> nowMillis() + PROMOTION_CACHE_TTL_MILLIS
        }
        // refreshedAt is always reset to now. A later server expiry therefore still ends at the
        // 8-hour cache window unless refreshed again.
        accessPreferences.edit()
            .putBoolean(PROMOTION_ENABLED_KEY, enabled)
            .putLong(PROMOTION_REFRESHED_AT_KEY, nowMillis())
            .putLong(PROMOTION_EXPIRES_AT_KEY, expiresAt)
            .commit()
    }

    /** 执行渠道授权决策：永久解锁或更新临时促销。 */
    internal fun applyChannelAuthorization(decision: ChannelAuthorizationDecision) {
        // GrantPermanent records no order number, and NoChange writes nothing.
        when (decision) {
            ChannelAuthorizationDecision.GrantPermanent ->
                grantPermanentUnlock(source = UnlockSource.CHANNEL)
            is ChannelAuthorizationDecision.SetTemporary ->
                updateChannelPromotion(
                    enabled = decision.enabled,
                    expiresAtEpochSeconds = decision.expiresAtEpochSeconds
                )
            ChannelAuthorizationDecision.NoChange -> Unit
        }
    }

    suspend fun refreshChannelPromotion(force: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        // Without current consent this returns false before any local or network check, even for a
        // permanently unlocked user.
        if (!PrivacyConsentStore.hasCurrentConsent(appContext)) return@withContext false
        if (permanentUnlocked) true
        else {
            val checkedAt = accessPreferences.getLong(CHANNEL_CHECKED_AT_KEY, 0L)
            // Within 5 minutes of the last successful check, the stored promotion state is
            // returned without querying, unless force is set.
            if (!force && checkedAt > 0L && nowMillis() - checkedAt < PROMOTION_MIN_REFRESH_INTERVAL_MILLIS) {
                channelPromotionActive
            } else {
                // A null response is turned into a failure. runCatching also captures any
                // exception the query throws.
                val response = runCatching {
                    ChannelAccess.query(
                        applicationId = "com.gallabex.matlab",
                        nowEpochSeconds = TimeUnit.MILLISECONDS.toSeconds(nowMillis())
                    )
                        ?: throw IllegalStateException("渠道授权响应缺少明确状态")
                }
                // The check time is stamped only on success, so a failed query is retried on the
                // next call without the 5-minute wait.
                response.onSuccess { decision ->
                    applyChannelAuthorization(decision)
                    accessPreferences.edit()
                        .putLong(CHANNEL_CHECKED_AT_KEY, nowMillis())
                        .commit()
                }
                // Read back from storage after any update. On failure this reflects the previously
                // stored state.
                permanentUnlocked || channelPromotionActive
            }
        }
    }

    private fun migrateLegacyState() {
        migrateLegacyPurchase()
        val policyVersion = accessPreferences.getInt(POLICY_VERSION_KEY, 0)
        // The count copy runs once; after policy_version reaches 2 it is skipped.
        if (policyVersion >= POLICY_VERSION) return
        // The legacy count overwrites the LOCAL_EXECUTION counter and is clamped to that feature's
        // limit.
        val legacyLocalUses = legacyUsagePreferences.getInt(LEGACY_COUNT_KEY, 0)
            .coerceIn(0, PaidFeature.LOCAL_EXECUTION.trialLimit)
        accessPreferences.edit()
            .putInt(trialCountKey(PaidFeature.LOCAL_EXECUTION), legacyLocalUses)
            .putInt(POLICY_VERSION_KEY, POLICY_VERSION)
            .commit()
    }

    @Synchronized
    private fun migrateLegacyPurchase() {
        // Reading through `all` lets the value be inspected whatever type it was stored as,
        // without a typed getter failing on a mismatch.
        val legacyValue = legacyPurchasePreferences.all[LEGACY_PURCHASE_KEY]
        // 按“非空且不等于明确未支付/清零值”判定遗留购买状态。
        val legacyPermanent = when (legacyValue) {
            is String -> legacyValue.isNotBlank() &&
                legacyValue != "0" &&
                !legacyValue.equals("false", ignoreCase = true) &&
                !legacyValue.equals("not_payed", ignoreCase = true) &&
                !legacyValue.equals("not_paid", ignoreCase = true) &&
                !legacyValue.equals("unpaid", ignoreCase = true)
            is Boolean -> legacyValue
            is Number -> legacyValue.toInt() != 0
            else -> false
        }
        val currentPermanent = accessPreferences.getBoolean(PERMANENT_UNLOCKED_KEY, false)
        // Migration only ever sets the unlock; it never clears an existing one.
        if (legacyPermanent && !currentPermanent) {
            accessPreferences.edit()
                .putBoolean(PERMANENT_UNLOCKED_KEY, true)
                .putString(PERMANENT_UNLOCK_SOURCE_KEY, "MIGRATED")
                .commit()
        }
        // The legacy key is rewritten to "1" whenever either store says unlocked, so both agree.
        // It is skipped when already "1", which avoids a write on every permanentUnlocked read.
        if ((legacyPermanent || currentPermanent) && legacyValue != LEGACY_PURCHASED_VALUE) {
            legacyPurchasePreferences.edit()
                .putString(LEGACY_PURCHASE_KEY, LEGACY_PURCHASED_VALUE)
                .commit()
        }
    }

    /**
     * Features with the same trialBucket map to the same counter key.
     */
    private fun trialCountKey(feature: PaidFeature): String =
        TRIAL_COUNT_PREFIX + feature.trialBucket

    companion object {
        const val ACCESS_PREFERENCES_NAME = "matlab_access_v2"
        const val LEGACY_USAGE_PREFERENCES_NAME = "app_settings"
        const val LEGACY_PURCHASE_PREFERENCES_NAME = "default"
        const val LEGACY_COUNT_KEY = "COMPILE_COUNT"
        const val LEGACY_PURCHASE_KEY = "payed"
        const val PAYMENT_RESULT_KEY = "payment_unlocked_feature"
        const val PAYMENT_PAYLOAD_KEY = "payment_resume_payload"
        private const val LEGACY_PURCHASED_VALUE = "1"
        private const val PERMANENT_UNLOCKED_KEY = "permanent_unlocked"
        private const val PERMANENT_UNLOCK_SOURCE_KEY = "permanent_unlock_source"
        private const val LAST_VERIFIED_ORDER_KEY = "last_verified_order_no"
        private const val PENDING_ORDER_KEY = "pending_merchant_order_no"
        private const val PENDING_ORDER_HISTORY_KEY = "pending_merchant_orders"
        private const val PROMOTION_ENABLED_KEY = "channel_promotion_enabled"
        private const val PROMOTION_REFRESHED_AT_KEY = "channel_promotion_refreshed_at"
        private const val PROMOTION_EXPIRES_AT_KEY = "channel_promotion_expires_at"
        private const val CHANNEL_CHECKED_AT_KEY = "channel_authorization_checked_at"
        private const val COMPLETED_OPERATIONS_KEY = "completed_operations"
        private const val POLICY_VERSION_KEY = "policy_version"
        private const val TRIAL_COUNT_PREFIX = "successful_uses_"
        private const val POLICY_VERSION = 2
        private const val MAX_RETAINED_OPERATIONS = 64
        private const val MAX_PENDING_ORDERS = 10
        /**
         * The 8-hour cache window is 28,800,000 ms; the 5-minute refresh interval is 300,000 ms.
         */
        private val PROMOTION_CACHE_TTL_MILLIS = TimeUnit.HOURS.toMillis(8)
        private val PROMOTION_MIN_REFRESH_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(5)

        const val ARG_BLOCKED_FEATURE = "blocked_feature"
        const val ARG_RESUME_PAYLOAD = "resume_payload"
    }
}
