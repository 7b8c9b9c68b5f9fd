/*
 * Runs the entry screen: it confirms that the server configuration is ready, runs a startup update
 * check, and then either goes straight to the main screen or sets up the login and register forms.
 * If ApiClient or AppRemoteConfig is not ready, a non-cancelable dialog keeps retrying the config
 * fetch on the IO dispatcher until it works or the user exits. The form views are lateinit and are
 * bound only in startNormalFlow, so every tab, SMS, login and register handler depends on that
 * step having run. Login and register each call ApiClient inside lifecycleScope, save tokens
 * through TokenManager on success and finish into MainActivityNew. setLoading and the SMS cooldown
 * job share control of the send button's enabled state.
 */
package com.valnerex.danmaku.ui

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.valnerex.danmaku.R
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.AppRemoteConfig
import com.valnerex.danmaku.api.BusinessIdentity
import com.valnerex.danmaku.api.LoginRequest
import com.valnerex.danmaku.api.RegisterRequest
import com.valnerex.danmaku.api.SmsRequest
import com.valnerex.danmaku.api.TokenResponse
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.businessIdentityLabel
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.api.userFacingError
import com.valnerex.danmaku.auth.TokenManager
import com.valnerex.danmaku.sls.SlsLogger
import com.valnerex.danmaku.update.StartupUpdateManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    private lateinit var tokenManager: TokenManager
    /**
     * Nullable because it is created only in beginStartup; until then the safe call in onResume
     * does nothing.
     */
    private var startupUpdateManager: StartupUpdateManager? = null

    private lateinit var etMobile: EditText
    private lateinit var etPassword: EditText
    private lateinit var etMobileReg: EditText
    private lateinit var etPasswordReg: EditText
    private lateinit var etSmsCode: EditText
    private lateinit var etNickname: EditText
    private lateinit var etBusinessIdentity: EditText
    private lateinit var etInviteCode: EditText
    private lateinit var btnLogin: Button
    private lateinit var btnRegister: Button
    private lateinit var btnSendSms: Button
    /**
     * Holds the running countdown; setLoading checks isActive so that a finished login or register
     * request does not re-enable the send button partway through a countdown.
     */
    private var smsCooldown: Job? = null
    private lateinit var loginConsent: CheckBox
    private lateinit var registerConsent: CheckBox
    private lateinit var tvStatus: TextView
    private lateinit var tabLogin: TextView
    private lateinit var tabRegister: TextView
    private lateinit var layoutLogin: View
    private lateinit var layoutRegister: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        tokenManager = TokenManager(this)
        // Both must be ready before any startup work; otherwise control passes to the retry dialog
        // and the form views stay unbound.
        if (!ApiClient.isReady() || !AppRemoteConfig.isReady) {
            promptConfigRetry(savedInstanceState)
            return
        }
        beginStartup(savedInstanceState)
    }

    private fun beginStartup(savedInstanceState: Bundle?) {
        // The callback runs once the update manager finishes its check, so token routing is
        // decided only after update handling, on both the main and the form path.
        startupUpdateManager = StartupUpdateManager(this) {
            if (LoginStartupPolicy.shouldOpenMain(tokenManager.getAccessToken())) {
                goToMain()
            } else {
                startNormalFlow(savedInstanceState)
            }
        }
        startupUpdateManager?.checkForUpdate()
    }

    private fun promptConfigRetry(savedInstanceState: Bundle?) {
        MaterialAlertDialogBuilder(this)
            .setTitle("无法读取服务器配置")
            .setMessage("未能读取完整的服务器与协议配置，请检查网络后重试。")
            .setCancelable(false)
            .setPositiveButton("重试") { _, _ ->
                lifecycleScope.launch {
                    // Fetch and initialize run off the main thread; runCatching turns an exception
                    // from either call into isSuccess false, after logging it with the app_config
                    // stage tag.
                    val ready = withContext(Dispatchers.IO) {
                        runCatching {
                            val remoteConfig = AppRemoteConfig.fetch()
                            AppRemoteConfig.initialize(this@LoginActivity, remoteConfig, "prd")
                        }.onFailure {
                            SlsLogger.networkError(
                                "https://config.example/appconfig.json",
                                it,
                                mapOf("stage" to "app_config")
                            )
                        }.isSuccess
                    }
                    // On success the normal startup path restarts with the original saved state;
                    // on failure the same dialog appears again, so the loop ends only when config
                    // loads or the user taps the button that finishes the activity.
                    if (ready) {
                        beginStartup(savedInstanceState)
                    } else {
                        promptConfigRetry(savedInstanceState)
                    }
                }
            }
            .setNegativeButton("退出") { _, _ -> finish() }
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Forwarded so the update manager can act when the activity returns to the foreground; it
        // stays null while the config retry dialog is showing.
        startupUpdateManager?.onResume()
    }

    private fun startNormalFlow(savedInstanceState: Bundle?) {
        etMobile = findViewById(R.id.et_mobile)
        etPassword = findViewById(R.id.et_password)
        etMobileReg = findViewById(R.id.et_mobile_reg)
        etPasswordReg = findViewById(R.id.et_password_reg)
        etSmsCode = findViewById(R.id.et_sms_code)
        etNickname = findViewById(R.id.et_nickname)
        etBusinessIdentity = findViewById(R.id.et_business_identity)
        etInviteCode = findViewById(R.id.et_invite_code)
        btnLogin = findViewById(R.id.btn_login)
        btnRegister = findViewById(R.id.btn_register)
        btnSendSms = findViewById(R.id.btn_send_sms)
        loginConsent = findViewById(R.id.cb_login_consent)
        registerConsent = findViewById(R.id.cb_register_consent)
        // Both checkboxes bind to the same two protocol keys, and the callback opens the dialog
        // for whichever key it is passed.
        ProtocolConsent.bind(loginConsent, listOf("user", "privacy")) { ProtocolDialog.show(supportFragmentManager, it) }
        ProtocolConsent.bind(registerConsent, listOf("user", "privacy")) { ProtocolDialog.show(supportFragmentManager, it) }
        tvStatus = findViewById(R.id.tv_status)
        tabLogin = findViewById(R.id.tab_login)
        tabRegister = findViewById(R.id.tab_register)
        layoutLogin = findViewById(R.id.layout_login)
        layoutRegister = findViewById(R.id.layout_register)

        // The saved state is null only on first creation. After recreation the restored field text
        // is kept, not overwritten. Only a debuggable build is prefilled with the test account.
        if (savedInstanceState == null && applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            etMobile.setText("13800138000")
            etPassword.setText("123456")
        }

        tabLogin.setOnClickListener { switchTab(true) }
        tabRegister.setOnClickListener { switchTab(false) }
        findViewById<TextView>(R.id.tv_go_login).setOnClickListener { switchTab(true) }
        findViewById<TextView>(R.id.tv_go_register).setOnClickListener { switchTab(false) }
        btnSendSms.setOnClickListener { sendSms() }
        btnLogin.setOnClickListener { login() }
        btnRegister.setOnClickListener { register() }
        etBusinessIdentity.setOnClickListener { pickBusinessIdentity(etBusinessIdentity) }

        // The login tab is shown first on every start, including after recreation.
        switchTab(true)
    }

    private fun switchTab(login: Boolean) {
        layoutLogin.visibility = if (login) View.VISIBLE else View.GONE
        layoutRegister.visibility = if (login) View.GONE else View.VISIBLE
        tabLogin.setTextColor(getColor(if (login) R.color.color_primary else R.color.text_secondary))
        tabRegister.setTextColor(getColor(if (login) R.color.text_secondary else R.color.color_primary))
        tabLogin.setBackgroundResource(if (login) R.color.surface else android.R.color.transparent)
        tabRegister.setBackgroundResource(if (!login) R.color.surface else android.R.color.transparent)
        // Clears any status text left over from the other tab.
        tvStatus.text = ""
    }

    private fun pickBusinessIdentity(target: EditText) {
        // labels keeps the order of ALL, so the index that the dialog returns maps straight back
        // into ALL.
        val labels = BusinessIdentity.ALL.map(::businessIdentityLabel).toTypedArray()
        // indexOf gives -1 when the field is blank or holds an unknown label, which leaves no item
        // preselected.
        val current = BusinessIdentity.ALL.indexOf(selectedBusinessIdentity(target))

        MaterialAlertDialogBuilder(this)
            .setTitle("选择经营身份")
            .setSingleChoiceItems(labels, current) { dialog, which ->
                target.setText(businessIdentityLabel(BusinessIdentity.ALL[which]))
                dialog.dismiss()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The field holds a display label rather than the key, so this maps it back by comparing
     * against each label; blank or unmatched text returns null, which register treats as no
     * selection.
     */
    private fun selectedBusinessIdentity(target: EditText): String? {
        val label = target.text.toString().trim()
        if (label.isEmpty()) return null
        return BusinessIdentity.ALL.firstOrNull { businessIdentityLabel(it) == label }
    }

    private fun sendSms() {
        if (!requireConsent(registerConsent)) return
        val mobile = etMobileReg.text.toString().trim()
        // Only the length is checked, not the digits; a 10-character entry such as 1380013800 is
        // rejected before any request is sent.
        if (mobile.length != 11) {
            tvStatus.text = "请输入11位手机号"
            return
        }

        // Disabled before the request to block duplicate sends; both failure paths re-enable it,
        // and on success the cooldown re-enables it instead.
        btnSendSms.isEnabled = false
        lifecycleScope.launch {
            try {
                val api = ApiClient.get()
                val response = api.sendSms(SmsRequest(mobile))
                val sendResult = dataOrNull(response)
                if (sendResult != null) {
                    tvStatus.text = "验证码已发送"
                    // The countdown length comes from the server's reply rather than a local
                    // constant.
                    startSmsCooldown(sendResult.cooldownSec)
                } else {
                    tvStatus.text = "发送失败: ${apiErrorMessage(response)}"
                    btnSendSms.isEnabled = true
                }
            } catch (e: Exception) {
                tvStatus.text = userFacingError(e)
                btnSendSms.isEnabled = true
            }
        }
    }

    private fun login() {
        if (!requireConsent(loginConsent)) return
        val mobile = etMobile.text.toString().trim()
        val password = etPassword.text.toString().trim()
        // Both values are trimmed first, so whitespace-only input counts as empty.
        if (mobile.isEmpty() || password.isEmpty()) {
            tvStatus.text = "请输入手机号和密码"
            return
        }

        setLoading(true)
        lifecycleScope.launch {
            try {
                val api = ApiClient.get()
                val response = api.login(LoginRequest(mobile, password, tokenManager.getDeviceId()))
                val data = dataOrNull(response)
                if (data != null) {
                    handleLoginSuccess(data)
                } else {
                    // Uses the body's message when there is one, falling back to the HTTP status
                    // code, so a 401 with no body shows 401.
                    val errMsg = response.body()?.message ?: "${response.code()}"
                    tvStatus.text = "登录失败: $errMsg"
                }
            } catch (e: Exception) {
                tvStatus.text = userFacingError(e)
            }
            // Runs on success as well, after goToMain has already called finish, and on failure it
            // lets the user try again.
            setLoading(false)
        }
    }

    private fun register() {
        if (!requireConsent(registerConsent)) return
        val mobile = etMobileReg.text.toString().trim()
        val smsCode = etSmsCode.text.toString().trim()
        val password = etPasswordReg.text.toString().trim()
        // A blank nickname becomes null, so it is passed as null rather than as an empty string.
        val nickname = etNickname.text.toString().trim().ifEmpty { null }
        val businessIdentity = selectedBusinessIdentity(etBusinessIdentity)
        val inviteCode = etInviteCode.text.toString().trim()

        // Register reports validation problems with toasts, while login and SMS write to the
        // status text.
        if (mobile.isEmpty() || smsCode.isEmpty() || password.isEmpty()) {
            showToast("请输入手机号、验证码和密码")
            return
        }

        // Checked in order, so only the first missing item is reported per tap.
        if (businessIdentity == null) {
            showToast("请选择经营身份")
            return
        }
        if (inviteCode.isEmpty()) {
            showToast("请输入邀请码")
            return
        }

        setLoading(true)
        showToast("请求中...")
        lifecycleScope.launch {
            try {
                val api = ApiClient.get()
                val response = api.register(
                    RegisterRequest(
                        mobile = mobile,
                        smsCode = smsCode,
                        password = password,
                        nickname = nickname,
                        businessIdentity = businessIdentity,
                        inviteCode = inviteCode,
                        deviceId = tokenManager.getDeviceId()
                    )
                )
                val data = dataOrNull(response)
                if (data != null) {
                    showToast("登录成功")
                    handleLoginSuccess(data)
                } else {
                    showToast("注册失败: ${apiErrorMessage(response)}")
                }
            } catch (e: Exception) {
                showToast(userFacingError(e))
            }
            setLoading(false)
        }
    }

    /**
     * On failure the message goes to both the status text and a toast, and the caller stops before
     * sending any request.
     */
    private fun requireConsent(consent: CheckBox): Boolean {
        if (consent.isChecked) return true
        val message = ProtocolConsent.requiredMessage(listOf("user", "privacy"))
        tvStatus.text = message
        showToast(message)
        return false
    }

    private fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    private fun handleLoginSuccess(data: TokenResponse) {
        // Saving tokens before navigating means the access token that beginStartup checks on the
        // next launch is already stored.
        tokenManager.saveTokens(data.accessToken, data.refreshToken)
        // The user block may be null; in that case only the tokens are saved.
        data.user?.let {
            tokenManager.saveUser(it.id, it.mobile, it.nickname)
        }
        tvStatus.text = "登录成功"
        goToMain()
    }

    private fun startSmsCooldown(seconds: Int) {
        smsCooldown = lifecycleScope.launch {
            // coerceAtLeast(1) guarantees at least one tick: a cooldownSec of 0 or less gives a
            // one-second countdown, while 60 shows labels from 60 down to 1 over roughly sixty
            // seconds before the button resets.
            var remaining = seconds.coerceAtLeast(1)
            while (remaining > 0) {
                btnSendSms.text = "${remaining}秒后重试"
                delay(1000)
                remaining -= 1
            }
            btnSendSms.text = "发送验证码"
            btnSendSms.isEnabled = true
        }
    }

    private fun goToMain() {
        startActivity(Intent(this, MainActivityNew::class.java))
        // Finishing removes this screen from the back stack, so pressing back from the main screen
        // does not return here.
        finish()
    }

    private fun setLoading(loading: Boolean) {
        btnLogin.isEnabled = !loading
        btnRegister.isEnabled = !loading
        // The send button stays disabled while loading or while a cooldown is active; for example,
        // if register finishes with 30 seconds left, it stays disabled and the cooldown job
        // re-enables it at zero.
        btnSendSms.isEnabled = !loading && smsCooldown?.isActive != true
        // The status text is set only when loading starts; each result path writes its own message
        // afterwards.
        if (loading) tvStatus.text = "请求中..."
    }
}
