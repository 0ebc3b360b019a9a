/*
 * Runs a purchase screen that fetches a payment order, opens payment through the gateway, then
 * asks the server whether the order is paid before granting a permanent unlock and popping back.
 * The flags preparingOrder, paymentInProgress, verificationInProgress and unlockCompleted are
 * shared by the coroutines, and refreshPayButton reads them all to enable or label the button.
 * Each merchant order number is saved as pending before payment opens, so a pending list found
 * when the view is created leads to verification instead of a new order. stopVerification bumps
 * verificationGeneration, and each polling job compares that counter to the value it captured, so
 * older jobs quit. A restore dialog checks a typed order number once.
 */
package com.gallabex.matlab

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The gateway is a constructor parameter with a default, so another PaymentService implementation
 * can be passed in.
 */
class PayFragment(
    internal val gateway: PaymentService = PaymentGateway()
) : Fragment() {
    /**
     * These are set in onViewCreated and nulled in onDestroyView, so no view is held after the
     * view is destroyed.
     */
    private var boundPriceView: TextView? = null
    private var boundStatusView: TextView? = null
    private var boundReasonView: TextView? = null
    private var boundPayButton: MaterialButton? = null

    /**
     * requireNotNull makes these accessors throw if they are used while no view is bound.
     */
    private val priceView: TextView get() = requireNotNull(boundPriceView)
    internal val statusView: TextView get() = requireNotNull(boundStatusView)
    private val reasonView: TextView get() = requireNotNull(boundReasonView)
    private val payButton: MaterialButton get() = requireNotNull(boundPayButton)

    /**
     * This is lazy because requireContext only works once the fragment is attached.
     */
    private val accessManager by lazy { UsageQuotaManager(requireContext()) }
    private var preparingOrder = false
    private var paymentInProgress = false
    private var unlockCompleted = false
    internal var verificationInProgress = false
    /**
     * A job keeps polling only while this still equals the value it captured at launch.
     */
    internal var verificationGeneration = 0
    /**
     * This is set when pay is tapped before an order exists, so payment opens as soon as the order
     * arrives.
     */
    private var purchaseRequested = false
    private var currentOrder: PaymentOrder? = null
    private var orderPreparationJob: Job? = null
    private var paymentJob: Job? = null
    private var verificationJob: Job? = null
    private var restoreDialog: AlertDialog? = null

    /**
     * A missing or unknown name gives null, because runCatching swallows the exception from
     * valueOf, and null selects the generic reason text.
     */
    private val blockedFeature: PaidFeature?
        get() = arguments?.getString("blocked_feature")
            ?.let { value -> runCatching { PaidFeature.valueOf(value) }.getOrNull() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_pay, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? MainActivity)?.hideBottomNavigationView()

        boundPriceView = view.findViewById(R.id.pay_price)
        boundStatusView = view.findViewById(R.id.pay_status)
        statusView.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        boundReasonView = view.findViewById(R.id.pay_reason)
        boundPayButton = view.findViewById(R.id.pay_button)

        reasonView.text = when (blockedFeature) {
            PaidFeature.LOCAL_EXECUTION -> "你已经完成本地实验室的试用。永久解锁后可继续运行代码，也可使用全部云端能力和进阶内容。"
            PaidFeature.CLOUD_RUN,
            PaidFeature.CLOUD_ANALYSIS -> "你已经完成专业分析的试用。永久解锁后可继续使用输出解读、代码分析及本地实验室。"
            PaidFeature.PROFESSIONAL_TOOLS -> "你已经完成专业工具的试用。永久解锁后可继续使用代码诊断、作业检查、性能优化和实验报告整理。"
            PaidFeature.CONTENT_ACCESS -> "这项内容属于进阶资料。永久解锁后可查看全部进阶教程、资料以及完整工作台能力。"
            null -> "一次购买，永久解锁本地运行、云端计算与应用内进阶内容。"
        }

        view.findViewById<ImageButton>(R.id.pay_back).setOnClickListener { findNavController().popBackStack() }
        view.findViewById<TextView>(R.id.member_service_agreement).setOnClickListener {
            findNavController().navigate(R.id.yinsiFragment, Bundle().apply { putString("canshu", "huiyuan") })
        }
        view.findViewById<TextView>(R.id.huifugoumai).setOnClickListener { showRestorePurchaseDialog() }
        payButton.setOnClickListener { launchPurchase() }

        // Saved pending numbers get a single verification pass instead of a new order, so an
        // earlier payment is not repeated.
        if (accessManager.pendingMerchantOrderNos.isEmpty()) {
            prepareOrder()
        } else {
            priceView.text = "待确认订单"
            startOrderVerification(accessManager.pendingMerchantOrderNos, attempts = 1)
        }
    }

    /**
     * This reuses a cached order if there is one. Otherwise it joins a fetch that is already
     * running or starts a new one. continuePurchase only ever sets purchaseRequested and never
     * clears it.
     */
    private fun prepareOrder(continuePurchase: Boolean = false) {
        if (continuePurchase) purchaseRequested = true
        val existingOrder = currentOrder
        if (existingOrder != null) {
            bindReadyOrder(existingOrder)
            if (purchaseRequested) {
                purchaseRequested = false
                startPayment(existingOrder)
            }
            return
        }
        // A second tap during a fetch only leaves purchaseRequested set, and the running job acts
        // on it.
        if (orderPreparationJob?.isActive == true) {
            if (continuePurchase) {
                statusView.text = "正在获取订单，完成后将继续打开支付宝…"
            }
            return
        }

        val loadingMessage = "正在获取订单价格…"
        preparingOrder = true
        refreshPayButton()
        statusView.text = loadingMessage
        orderPreparationJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                paymentRequest { gateway.createOrder() }
                    .onSuccess { order ->
                        currentOrder = order
                        bindReadyOrder(order)
                        // The status is cleared only if it still shows the loading text, so a
                        // message written during the fetch survives.
                        if (statusView.text.toString() == loadingMessage) statusView.text = ""
                        if (purchaseRequested) {
                            purchaseRequested = false
                            // The flag is cleared before startPayment so that the state describes
                            // the payment rather than the finished fetch. The finally block clears
                            // it again.
                            preparingOrder = false
                            startPayment(order)
                        }
                    }
                    .onFailure {
                        // Dropping the request means a later successful fetch does not open
                        // payment unasked.
                        purchaseRequested = false
                        priceView.text = "价格以订单为准"
                        if (statusView.text.toString() == loadingMessage) {
                            statusView.text = "暂时无法获取价格，可重试；已付款可直接恢复购买"
                        }
                    }
            } finally {
                // The finally block also runs when the job is cancelled, so the button is never
                // left disabled by a stale fetch.
                preparingOrder = false
                refreshPayButton()
            }
        }
    }

    private fun bindReadyOrder(order: PaymentOrder) {
        // A price of "12.00" shows as "¥12.00". A blank price shows the fallback text.
        priceView.text = order.price.takeIf { it.isNotBlank() }?.let { "¥$it" } ?: "价格以订单为准"
        refreshPayButton()
    }

    /**
     * This returns quietly when no view is bound, so callbacks arriving after onDestroyView are
     * harmless. For the label, pending orders come first, then a missing order, then the price.
     */
    internal fun refreshPayButton() {
        val payButton = boundPayButton ?: return
        payButton.isEnabled = !unlockCompleted && !preparingOrder && !paymentInProgress && !verificationInProgress
        payButton.text = when {
            accessManager.pendingMerchantOrderNos.isNotEmpty() -> "处理待确认订单"
            currentOrder == null -> "重新获取订单"
            currentOrder!!.price.isNotBlank() -> "¥${currentOrder!!.price}  永久解锁"
            else -> "永久解锁"
        }
    }

    private fun launchPurchase() {
        // Taps are ignored while any fetch, payment or verification is running.
        if (preparingOrder || paymentInProgress || verificationInProgress) return
        if (accessManager.pendingMerchantOrderNos.isNotEmpty()) {
            showPendingOrderActions()
            return
        }
        val order = currentOrder
        if (order == null) {
            prepareOrder(continuePurchase = true)
            return
        }
        startPayment(order)
    }

    private fun startPayment(order: PaymentOrder) {
        if (paymentInProgress || verificationInProgress) return
        // The number is saved before payment opens, so a payment that is interrupted can still be
        // verified later. If the save fails, no payment is started.
        if (!accessManager.savePendingMerchantOrder(order.merchantOrderNo)) {
            statusView.text = "无法保存待核验订单，请重试"
            refreshPayButton()
            return
        }

        paymentInProgress = true
        refreshPayButton()
        statusView.text = "正在打开支付宝…"
        paymentJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                val result = paymentRequest { gateway.launchPayment(requireActivity(), order.sdkOrderInfo) }.getOrNull()
                // Any of the three listed statuses gets MAX_STATUS_CHECKS polls, which is 12
                // checks 5 s apart, about 55 s plus request time. A null result or any other
                // status gets one check.
                val attempts = if (result?.status in setOf("9000", "8000", "6004")) MAX_STATUS_CHECKS else 1
                val unpaidMessage = if (result?.cancelled == true) {
                    "支付已取消，服务器暂未确认到账；如已付款，可通过商户订单号恢复购买"
                } else {
                    UNCONFIRMED_MESSAGE
                }
                // Every saved pending number is checked, not only this order's, because earlier
                // numbers may still be stored.
                startOrderVerification(
                    merchantOrderNos = accessManager.pendingMerchantOrderNos,
                    attempts = attempts,
                    unpaidMessage = unpaidMessage
                )
            } finally {
                // startOrderVerification returns right after launching its own job, so this clears
                // while polling continues under verificationInProgress.
                paymentInProgress = false
                refreshPayButton()
            }
        }
    }

    private fun showPendingOrderActions() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("待确认订单")
            .setMessage("已保存之前的商户订单号。若已付款，请再次核验或使用恢复购买；确认未付款后再重新购买。")
            .setPositiveButton("再次核验") { _, _ ->
                startOrderVerification(accessManager.pendingMerchantOrderNos)
            }
            .setNeutralButton("重新购买") { _, _ ->
                currentOrder = null
                // Clearing the cached order forces a fresh order before payment.
                prepareOrder(continuePurchase = true)
            }
            .setNegativeButton("稍后", null)
            .show()
    }

    private fun stopVerification() {
        // Bumping the counter invalidates jobs even where cancellation has not yet taken effect,
        // for example a request that has already returned.
        verificationGeneration += 1
        verificationJob?.cancel()
        verificationJob = null
        verificationInProgress = false
    }

    private fun startOrderVerification(
        merchantOrderNos: List<String>,
        attempts: Int = MAX_STATUS_CHECKS,
        unpaidMessage: String = UNCONFIRMED_MESSAGE
    ) {
        // An empty list leaves all state unchanged.
        if (merchantOrderNos.isEmpty()) return
        stopVerification()
        val generation = verificationGeneration
        verificationInProgress = true
        statusView.text = "正在核验订单…"
        refreshPayButton()
        verificationJob = viewLifecycleOwner.lifecycleScope.launch {
            // Poll the saved orders until one is confirmed or the attempts run out
            repeat(attempts) { attempt ->
                if (attempt > 0) delay(STATUS_CHECK_INTERVAL_MILLIS)
                for (merchantOrderNo in merchantOrderNos) {
                    // The counter is checked before each request so that a superseded job stops
                    // early.
                    if (generation != verificationGeneration) return@launch
                    val paid = paymentRequest { gateway.isOrderPaid(merchantOrderNo) }.getOrNull() == true
                    // The counter is checked again because it may have changed while the request
                    // was suspended.
                    if (paid && generation == verificationGeneration) {
                        verificationInProgress = false
                        finishUnlock(UnlockSource.PURCHASE, merchantOrderNo)
                        return@launch
                    }
                }
            }
            // This is reached only when every attempt found no paid order.
            if (generation == verificationGeneration) {
                verificationInProgress = false
                statusView.text = unpaidMessage
                refreshPayButton()
            }
        }
    }

    private fun showRestorePurchaseDialog() {
        if (paymentInProgress) return
        if (restoreDialog?.isShowing == true) return

        // Any polling is stopped so that only the restore check can be running.
        stopVerification()
        refreshPayButton()

        // 24 dp is converted to pixels. At density 3 that gives 72 px on the sides and 36 px on
        // top.
        val horizontalPadding = (24 * resources.displayMetrics.density).toInt()
        val inputLayout = TextInputLayout(requireContext()).apply {
            hint = "商户订单号"
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            setBoxCornerRadii(12f * resources.displayMetrics.density, 12f * resources.displayMetrics.density, 12f * resources.displayMetrics.density, 12f * resources.displayMetrics.density)
        }
        val input = TextInputEditText(inputLayout.context).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            isSingleLine = true
            textSize = 16f
            // The field is prefilled with pendingMerchantOrderNo, or left empty if that is null,
            // and the cursor is placed at the end.
            setText(accessManager.pendingMerchantOrderNo.orEmpty())
            setSelection(text?.length ?: 0)
        }
        inputLayout.addView(input)
        val container = FrameLayout(requireContext()).apply {
            setPadding(horizontalPadding, horizontalPadding / 2, horizontalPadding, 0)
            addView(inputLayout, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle("恢复购买")
            .setMessage("在支付宝账单详情中找到“商家订单号”或“商户订单号”，核验到账后恢复永久权益。请填写该编号，而不是支付宝交易号。")
            .setView(container)
            .setPositiveButton("开始核验", null)
            .setNegativeButton("取消", null)
            .create()

        // The positive listener is attached after the dialog is shown, replacing the builder's
        // null listener, so invalid input keeps the dialog open.
        dialog.setOnShowListener {
            val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            positiveButton.setOnClickListener {
                val orderNumber = input.text.toString().trim()
                // The whole trimmed text must match. "ABCD1234" passes, while "AB12-34" fails
                // because it has only seven characters.
                if (orderNumber.matches(MERCHANT_ORDER_PATTERN).not()) {
                    inputLayout.error = "请输入 8 至 64 位有效商户订单号"
                    return@setOnClickListener
                }
                if (!accessManager.savePendingMerchantOrder(orderNumber)) {
                    inputLayout.error = "无法保存待核验订单，请重试"
                    return@setOnClickListener
                }
                inputLayout.error = null
                inputLayout.helperText = "正在核验订单，请稍候…"
                input.isEnabled = false
                positiveButton.isEnabled = false
                statusView.text = "正在核验订单…"
                verificationInProgress = true
                // The current generation is captured here. Dismissing the dialog bumps the
                // counter, so a late result is then ignored.
                val generation = verificationGeneration
                refreshPayButton()
                verificationJob = viewLifecycleOwner.lifecycleScope.launch {
                    // The restore path makes one check with no retries.
                    val paid = paymentRequest { gateway.isOrderPaid(orderNumber) }.getOrNull() == true
                    if (generation != verificationGeneration) return@launch
                    verificationInProgress = false
                    if (paid) {
                        finishUnlock(UnlockSource.RESTORE, orderNumber)
                        return@launch
                    }
                    inputLayout.helperText = null
                    inputLayout.error = UNCONFIRMED_MESSAGE
                    input.isEnabled = true
                    positiveButton.isEnabled = true
                    statusView.text = UNCONFIRMED_MESSAGE
                    refreshPayButton()
                }
            }
        }
        dialog.setOnDismissListener {
            // The identity check keeps the dismissal of an older dialog from clearing a newer one.
            if (restoreDialog === dialog) {
                stopVerification()
                restoreDialog = null
                refreshPayButton()
            }
        }
        restoreDialog = dialog
        dialog.show()
    }

    internal fun finishUnlock(source: UnlockSource, merchantOrderNo: String) {
        // The unlock is granted once, only while the fragment is attached with a view and is the
        // current destination, so popBackStack removes this screen.
        if (unlockCompleted || !isAdded || view == null) return
        val navController = findNavController()
        if (navController.currentDestination?.id != R.id.payFragment) return
        unlockCompleted = true
        // The unlock is granted before navigating, so it is recorded even if the previous screen
        // reads nothing.
        accessManager.grantPermanentUnlock(source, merchantOrderNo)
        orderPreparationJob?.cancel()
        restoreDialog?.dismiss()
        val unlockedFeature = blockedFeature
        if (unlockedFeature != null) {
            // The feature name and the optional resume payload go to the previous entry's
            // savedStateHandle, so that screen can resume the blocked action.
            navController.previousBackStackEntry?.savedStateHandle?.apply {
                set("payment_unlocked_feature", unlockedFeature.name)
                arguments?.getString("resume_payload")
                    ?.let { payload -> set("payment_resume_payload", payload) }
            }
        }
        Toast.makeText(requireContext(), "永久解锁成功", Toast.LENGTH_SHORT).show()
        navController.popBackStack()
    }

    /**
     * Jobs are cancelled and flags reset, but currentOrder and unlockCompleted are kept, so a
     * recreated view reuses the order.
     */
    override fun onDestroyView() {
        orderPreparationJob?.cancel()
        paymentJob?.cancel()
        stopVerification()
        orderPreparationJob = null
        paymentJob = null
        preparingOrder = false
        paymentInProgress = false
        purchaseRequested = false
        restoreDialog?.dismiss()
        restoreDialog = null
        boundPriceView = null
        boundStatusView = null
        boundReasonView = null
        boundPayButton = null
        super.onDestroyView()
    }

    companion object {
        private const val MAX_STATUS_CHECKS = 12
        private const val STATUS_CHECK_INTERVAL_MILLIS = 5_000L
        private const val UNCONFIRMED_MESSAGE = "服务器暂未确认到账。订单号已保存，可稍后再次核验或恢复购买；如已付款，请勿重复支付"

        /**
         * Letters, digits, underscore and hyphen are allowed, 8 to 64 characters long.
         */
        private val MERCHANT_ORDER_PATTERN = Regex("[A-Za-z0-9_-]{8,64}")
    }
}
