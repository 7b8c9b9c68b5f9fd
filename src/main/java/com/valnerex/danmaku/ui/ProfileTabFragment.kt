/*
 * Renders the user's profile tab. It fills nickname and mobile from the TokenManager cache
 * straight away, then fetches the current user and the invitation summary in coroutines tied to
 * the view lifecycle and overwrites those fields. While the tab is started, a BillingBalanceEvents
 * subscription pushes balance changes into the credits field. Most controls just open other
 * activities. Copying reads the invite code from its displayed text, and logout notifies the
 * server, clears local state and returns to login. All views are bound in onViewCreated, and the
 * fetches, listeners and balance updates rely on that happening first.
 */
package com.valnerex.danmaku.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.valnerex.danmaku.R
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.RefreshRequest
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.businessIdentityLabel
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.api.userFacingError
import com.valnerex.danmaku.auth.TokenManager
import com.valnerex.danmaku.billing.BillingBalanceEvents
import com.valnerex.danmaku.billing.BillingPresentation
import com.valnerex.danmaku.billing.BillingV2
import com.valnerex.danmaku.live.LiveRuntimeService
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.launch

/** “我的”tab：用户信息、套餐、额度、退出登录 */
class ProfileTabFragment : Fragment() {

    private lateinit var tokenManager: TokenManager
    private lateinit var tvNickname: TextView
    private lateinit var tvMobile: TextView
    private lateinit var tvCredits: TextView
    private lateinit var tvExpireAt: TextView
    private lateinit var tvBusinessIdentity: TextView
    private lateinit var tvInviteCode: TextView
    private lateinit var tvSuccessfulInvites: TextView
    private lateinit var tvRewardCredits: TextView
    private lateinit var tvInviteIncome: TextView
    private lateinit var tvStatus: TextView
    /**
     * Non-null only between onStart and onStop, so each start gets a fresh subscription and each
     * stop releases it.
     */
    private var balanceEvents: BillingBalanceEvents? = null

    override fun onStart() {
        super.onStart()
        // onStart runs after onViewCreated, so tvCredits is already bound when the first balance
        // arrives. Each pushed balance is formatted with BillingPresentation.compact, the same
        // formatter loadMe uses.
        balanceEvents = BillingBalanceEvents(viewLifecycleOwner.lifecycleScope) { tvCredits.text = BillingPresentation.compact(it) }.also { it.start() }
    }

    override fun onStop() {
        // Closing here stops balance updates while the tab is hidden. Nulling the field keeps a
        // second onStop from closing the same instance again.
        balanceEvents?.close()
        balanceEvents = null
        super.onStop()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tvNickname = view.findViewById(R.id.tv_nickname)
        tvMobile = view.findViewById(R.id.tv_mobile)
        tvCredits = view.findViewById(R.id.tv_credits)
        // One listener is shared so tapping the credits figure and the billing button open the
        // same screen.
        val openBilling = View.OnClickListener { startActivity(Intent(requireContext(), BillingActivity::class.java)) }
        tvCredits.setOnClickListener(openBilling)
        view.findViewById<View>(R.id.btn_billing).setOnClickListener(openBilling)
        view.findViewById<View>(R.id.btn_settings).setOnClickListener {
            startActivity(
                Intent(requireContext(), SettingsActivity::class.java)
            )
        }
        tvExpireAt = view.findViewById(R.id.tv_expire_at)
        tvBusinessIdentity = view.findViewById(R.id.tv_business_identity)
        tvInviteCode = view.findViewById(R.id.tv_invite_code)
        tvSuccessfulInvites = view.findViewById(R.id.tv_successful_invites)
        tvRewardCredits = view.findViewById(R.id.tv_reward_credits)
        tvInviteIncome = view.findViewById(R.id.tv_invite_income)
        tvStatus = view.findViewById(R.id.tv_status)
        // Must be created before the cached render below and before any logout, since both read
        // from it.
        tokenManager = TokenManager(requireContext())
        view.findViewById<TextView>(R.id.tv_app_version).text = "20261029.102400"

        view.findViewById<View>(R.id.btn_copy_invite_code).setOnClickListener { copyInviteCode() }
        view.findViewById<View>(R.id.btn_recharge).setOnClickListener {
            startActivity(
                Intent(requireContext(), CreditPackagesActivity::class.java)
            )
        }
        view.findViewById<View>(R.id.btn_orders).setOnClickListener {
            startActivity(
                Intent(requireContext(), PaymentOrdersActivity::class.java)
            )
        }
        view.findViewById<View>(R.id.tv_successful_invites).setOnClickListener {
            startActivity(
                Intent(
                    requireContext(), InviteesActivity::class.java
                )
            )
        }
        // Nothing else in this fragment writes this text, so it stays a dash and serves as a tap
        // target for the income screen.
        tvInviteIncome.text = "—"
        tvInviteIncome.setOnClickListener {
            startActivity(
                Intent(
                    requireContext(), InviteIncomeActivity::class.java
                )
            )
        }
        view.findViewById<View>(R.id.card_feedback).setOnClickListener {
            startActivity(
                Intent(
                    requireContext(), FeedbackActivity::class.java
                )
            )
        }
        view.findViewById<View>(R.id.btn_logout).setOnClickListener { confirmLogout() }

        // 先用本地缓存立即渲染，再异步刷新
        tvNickname.text = tokenManager.getNickname()?.takeIf { it.isNotBlank() }
            ?: "未登录用户"
        // With no cached mobile the field is left empty instead of showing a bare prefix.
        tvMobile.text = tokenManager.getMobile()?.let { "手机号 $it" } ?: ""

        // The two requests run independently, so a failure in one leaves the other's fields
        // intact.
        loadMe()
        loadInvitationSummary()
    }

    private fun loadMe() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = ApiClient.get().me()
                // On a failed response only the status line changes, and the other fields keep
                // their cached values.
                val user = response.dataOrNull() ?: run {
                    tvStatus.text = "加载失败: ${response.apiErrorMessage()}"
                    return@launch
                }
                // A null or blank nickname falls back to the mobile number, so the name line is
                // never empty after a successful load.
                tvNickname.text = user.nickname?.takeIf { it.isNotBlank() } ?: user.mobile
                tvMobile.text = "手机号 ${user.mobile}"
                // Uses BillingV2.balance when it is non-null and falls back to the credits in this
                // response otherwise.
                tvCredits.text = BillingPresentation.compact(BillingV2.balance ?: user.credits)
                tvExpireAt.text = user.expireAt?.takeIf { it.isNotBlank() } ?: "—"
                tvBusinessIdentity.text = businessIdentityLabel(user.businessIdentity)
                tvInviteCode.text = user.inviteCode ?: "—"
                tvStatus.text = statusLabel(user.status)
            } catch (e: Exception) {
                // Network and parsing exceptions are reported only in the status line, through
                // userFacingError.
                tvStatus.text = e.userFacingError()
            }
        }
    }

    private fun copyInviteCode() {
        // Reads from the displayed text, so the code is only available after loadMe succeeds. An
        // empty value or the dash placeholder both count as having no code.
        val code = tvInviteCode.text.toString().trim()
        if (code.isEmpty() || code == "—") {
            Toast.makeText(requireContext(), "暂无邀请码", Toast.LENGTH_SHORT).show()
            return
        }
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("邀请码", code))
        Toast.makeText(requireContext(), "已复制邀请码", Toast.LENGTH_SHORT).show()
    }

    private fun loadInvitationSummary() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = ApiClient.get().invitationSummary()
                val summary = response.dataOrNull()
                // A missing payload shows dashes in both fields, matching the exception path
                // below.
                if (summary == null) {
                    tvSuccessfulInvites.text = "—"
                    tvRewardCredits.text = "—"
                    return@launch
                }
                // For example, 3 successful invites and 50 reward credits display as "3 人" and "50
                // 点".
                tvSuccessfulInvites.text = "${summary.successfulInvites} 人"
                tvRewardCredits.text = "${summary.rewardCredits} 点"
            } catch (_: Exception) {
                tvSuccessfulInvites.text = "—"
                tvRewardCredits.text = "—"
            }
        }
    }

    /**
     * Unknown values pass through unchanged, so a status such as "pending" is shown as its raw
     * string.
     */
    private fun statusLabel(status: String): String = when (status) {
        "active" -> "正常"
        "expired" -> "已过期"
        "disabled" -> "已禁用"
        else -> status
    }

    private fun confirmLogout() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("退出登录")
            .setMessage("确定退出当前账号吗？")
            .setPositiveButton("退出") { _, _ -> logout() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun logout() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The server logout is attempted only when a refresh token is stored. Any
                // Throwable is swallowed so local cleanup always runs.
                tokenManager.getRefreshToken()?.let {
                    ApiClient.get().logout(RefreshRequest(it))
                }
            } catch (_: Throwable) {
                // 退出接口失败不影响本地清理
            }
            // Cleanup order: tokens are cleared first, then the floating window is dismissed and
            // the live runtime service is stopped through its detach intent, before navigating
            // away.
            tokenManager.clear()
            LiveFloatWindow.dismiss()
            requireContext().stopService(LiveRuntimeService.detachIntent(requireContext()))
            startActivity(Intent(requireContext(), LoginActivity::class.java))
            // Finishing the host activity keeps Back from returning to the signed-in screens after
            // login opens.
            requireActivity().finish()
        }
    }
}
