/*
 * Shows one product loaded by id from the API and lets the user edit and save it in place.
 * onCreate binds views, restores an unfinished edit from the saved Bundle into restoredDraft and
 * restoredBaseline, and then calls loadProduct. renderProduct fills the read-only views and, if a
 * restored draft is waiting, switches straight back into the editor. While editing, the current
 * inputs are compared with a baseline draft: this decides whether cancelling needs confirmation,
 * whether saving has anything to send, and whether an extra confirmation dialog appears. The
 * saving flag blocks back navigation and repeat saves, and a successful save sets RESULT_OK for
 * the caller.
 */
package com.valnerex.danmaku.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.valnerex.danmaku.R
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.Product
import com.valnerex.danmaku.api.ProductDraft
import com.valnerex.danmaku.api.ProductDraftField
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.api.productSourceLabel
import com.valnerex.danmaku.api.toDraft
import com.valnerex.danmaku.api.userFacingError
import com.valnerex.danmaku.util.RemoteImageLoader
import com.valnerex.danmaku.util.cutToMillis
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch

/**
 * 商品详情页：查看并编辑商品资料。
 */
class ProductDetailActivity : AppCompatActivity() {

    /**
     * Read lazily from the launch Intent. A missing extra becomes an empty string, which onCreate
     * rejects with an error that offers no retry.
     */
    private val productId: String by lazy { intent.getStringExtra(EXTRA_PRODUCT_ID).orEmpty() }

    private lateinit var loadingState: View
    private lateinit var errorState: View
    private lateinit var contentScroll: ScrollView
    private lateinit var loadError: TextView
    private lateinit var retryButton: MaterialButton
    private lateinit var editButton: MaterialButton
    private lateinit var viewGroup: View
    private lateinit var editGroup: View
    private lateinit var productImage: ImageView
    private lateinit var saveError: TextView
    private lateinit var cancelButton: MaterialButton
    private lateinit var saveButton: MaterialButton

    private lateinit var titleInput: EditText
    private lateinit var sellingPointsInput: EditText
    private lateinit var priceInput: EditText
    private lateinit var imageUrlInput: EditText
    private lateinit var productUrlInput: EditText
    private lateinit var replyCategoryInput: Spinner
    private lateinit var titleLayout: TextInputLayout
    private lateinit var sellingPointsLayout: TextInputLayout
    private lateinit var priceLayout: TextInputLayout
    private lateinit var imageUrlLayout: TextInputLayout
    private lateinit var productUrlLayout: TextInputLayout

    /**
     * Stays null until loadProduct succeeds. While it is null, beginEditing() and requestSave do
     * nothing, and requestCancelEditing offers to leave the screen instead.
     */
    private var product: Product? = null
    private var editing = false
    private var saving = false
    private var hasSavedChanges = false
    /**
     * Snapshot of the fields taken when editing began. hasChangesFrom compares against it, and it
     * is passed to toUpdateRequest on save. It is set only in beginEditing and cleared in
     * finishEditing.
     */
    private var editBaseline: ProductDraft? = null
    /**
     * Editor contents restored from a saved Bundle, held until the product has reloaded.
     * renderProduct uses them once and then clears them.
     */
    private var restoredDraft: ProductDraft? = null
    private var restoredBaseline: ProductDraft? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_detail)
        bindViews()
        bindActions()
        // Draft fields are restored only when the activity was editing when its state was saved.
        // Any missing key becomes an empty string.
        if (savedInstanceState?.getBoolean(STATE_EDITING) == true) {
            editing = true
            restoredDraft = ProductDraft(
                title = savedInstanceState.getString(STATE_TITLE).orEmpty(),
                sellingPoints = savedInstanceState.getString(STATE_SELLING_POINTS).orEmpty(),
                replyCategory = savedInstanceState.getString("reply_category").orEmpty(),
                priceText = savedInstanceState.getString(STATE_PRICE).orEmpty(),
                imageUrl = savedInstanceState.getString(STATE_IMAGE_URL).orEmpty(),
                productUrl = savedInstanceState.getString(STATE_PRODUCT_URL).orEmpty()
            )
            restoredBaseline = ProductDraft(
                title = savedInstanceState.getString(STATE_BASELINE_TITLE).orEmpty(),
                sellingPoints = savedInstanceState.getString(STATE_BASELINE_SELLING_POINTS).orEmpty(),
                replyCategory = savedInstanceState.getString("baseline_reply_category").orEmpty(),
                priceText = savedInstanceState.getString(STATE_BASELINE_PRICE).orEmpty(),
                imageUrl = savedInstanceState.getString(STATE_BASELINE_IMAGE_URL).orEmpty(),
                productUrl = savedInstanceState.getString(STATE_BASELINE_PRODUCT_URL).orEmpty()
            )
        }
        // A save still in flight when state was saved counts as saved changes. The caller then
        // still receives RESULT_OK, even though this instance never sees the result of that
        // request.
        hasSavedChanges = savedInstanceState?.getBoolean(STATE_SAVED_CHANGES) == true ||
            savedInstanceState?.getBoolean(STATE_SAVING) == true
        if (hasSavedChanges) setResult(Activity.RESULT_OK)
        // Back press is refused with a toast during a save, goes to the cancel-edit flow while
        // editing, and otherwise closes the screen. Registered with this activity as lifecycle
        // owner, so it is removed on destroy.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (saving) {
                    toast("正在保存，请稍候")
                } else if (editing) {
                    requestCancelEditing()
                } else {
                    finish()
                }
            }
        })

        // A blank id cannot be fetched, so the error state is shown without a retry button.
        if (productId.isBlank()) {
            showLoadError("商品参数无效", canRetry = false)
        } else {
            loadProduct()
        }
    }

    override fun onDestroy() {
        // Stops any pending image load that targets productImage before the activity is torn down.
        RemoteImageLoader.cancel(productImage)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_EDITING, editing)
        if (editing) {
            // After recreation and before the product has reloaded, beginEditing has not yet
            // filled the inputs, so they are still empty. The pending restoredDraft is saved
            // instead; otherwise a second recreation during loading would lose the user's text.
            val draft = if (product == null && restoredDraft != null) restoredDraft!! else draftFromInputs()
            outState.putString(STATE_TITLE, draft.title)
            outState.putString(STATE_SELLING_POINTS, draft.sellingPoints)
            outState.putString("reply_category", draft.replyCategory)
            outState.putString(STATE_PRICE, draft.priceText)
            outState.putString(STATE_IMAGE_URL, draft.imageUrl)
            outState.putString(STATE_PRODUCT_URL, draft.productUrl)
            // Uses the live baseline while editing, otherwise the one waiting to be restored. As a
            // last resort it uses the draft itself, which makes the restored draft count as
            // unchanged.
            val baseline = editBaseline ?: restoredBaseline ?: draft
            outState.putString(STATE_BASELINE_TITLE, baseline.title)
            outState.putString(STATE_BASELINE_SELLING_POINTS, baseline.sellingPoints)
            outState.putString("baseline_reply_category", baseline.replyCategory)
            outState.putString(STATE_BASELINE_PRICE, baseline.priceText)
            outState.putString(STATE_BASELINE_IMAGE_URL, baseline.imageUrl)
            outState.putString(STATE_BASELINE_PRODUCT_URL, baseline.productUrl)
        }
        // Written even when not editing, so RESULT_OK survives any number of recreations.
        outState.putBoolean(STATE_SAVED_CHANGES, hasSavedChanges)
        outState.putBoolean(STATE_SAVING, saving)
    }

    private fun bindViews() {
        loadingState = findViewById(R.id.state_loading)
        errorState = findViewById(R.id.state_error)
        contentScroll = findViewById(R.id.content_scroll)
        loadError = findViewById(R.id.tv_load_error)
        retryButton = findViewById(R.id.btn_retry)
        editButton = findViewById(R.id.btn_edit)
        viewGroup = findViewById(R.id.group_product_view)
        editGroup = findViewById(R.id.group_product_edit)
        productImage = findViewById(R.id.iv_product_image)
        saveError = findViewById(R.id.tv_save_error)
        cancelButton = findViewById(R.id.btn_cancel_edit)
        saveButton = findViewById(R.id.btn_save_product)

        titleInput = findViewById(R.id.et_title)
        sellingPointsInput = findViewById(R.id.et_selling_points)
        replyCategoryInput = findViewById(R.id.reply_category)
        // The spinner labels line up by position with replyCategories. Position 0 means no
        // category, and adding or reordering an entry requires the same change there.
        replyCategoryInput.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            listOf(
                "未设置，仅通用规则", "美妆护肤", "服饰鞋包", "食品生鲜",
                "数码3C", "家居百货", "母婴", "宠物", "珠宝饰品", "运动户外"
            )
        )
        priceInput = findViewById(R.id.et_price)
        imageUrlInput = findViewById(R.id.et_image_url)
        productUrlInput = findViewById(R.id.et_product_url)
        titleLayout = findViewById(R.id.til_title)
        sellingPointsLayout = findViewById(R.id.til_selling_points)
        priceLayout = findViewById(R.id.til_price)
        imageUrlLayout = findViewById(R.id.til_image_url)
        productUrlLayout = findViewById(R.id.til_product_url)
    }

    /**
     * Category codes stored in drafts, matched by index to the spinner labels. The empty string at
     * index 0 means no category.
     */
    private val replyCategories = listOf(
        "", "beauty", "fashion", "food", "digital",
        "home", "baby", "pet", "jewelry", "sports"
    )

    private fun bindActions() {
        // Routes through the dispatcher so the toolbar back button follows the same saving/editing
        // rules as the system back gesture.
        findViewById<View>(R.id.btn_back).setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        retryButton.setOnClickListener { loadProduct() }
        editButton.setOnClickListener { beginEditing() }
        cancelButton.setOnClickListener { requestCancelEditing() }
        saveButton.setOnClickListener { requestSave() }
        // Does nothing when productUrl is null; renderProduct also hides this button when the URL
        // is blank.
        findViewById<View>(R.id.btn_open_product).setOnClickListener {
            product?.productUrl?.let(::openProductUrl)
        }
    }

    /**
     * Uses two try blocks. The first catches failures of the request itself; the second catches
     * errors while unwrapping or rendering the response. The retry button calls this again from
     * the start.
     */
    private fun loadProduct() {
        showLoading()
        lifecycleScope.launch {
            val response = try {
                ApiClient.get().product(productId)
            } catch (e: Exception) {
                showLoadError(e.userFacingError("连接失败"))
                return@launch
            }
            try {
                // A null payload means the API reported an error, and its message is appended to
                // the load-failure text.
                val item = response.dataOrNull()
                if (item == null) {
                    showLoadError("加载商品失败：${response.apiErrorMessage()}")
                    return@launch
                }

                // Stored before rendering so that button handlers and the save path can see the
                // product.
                product = item
                renderProduct(item)
            } catch (e: Exception) {
                showLoadError(e.userFacingError("连接失败"))
            }
        }
    }

    private fun showLoading() {
        loadingState.isVisible = true
        errorState.isGone = true
        contentScroll.isGone = true
        editButton.isGone = true
    }

    /**
     * canRetry defaults to true; only the blank-id case in onCreate passes false.
     */
    private fun showLoadError(message: String, canRetry: Boolean = true) {
        loadingState.isGone = true
        errorState.isVisible = true
        contentScroll.isGone = true
        editButton.isGone = true
        loadError.text = message
        retryButton.isVisible = canRetry
    }

    /**
     * Used both after loading and after a successful save. Each call resets the screen to view
     * mode and scrolls to the top.
     */
    private fun renderProduct(item: Product) {
        loadingState.isGone = true
        errorState.isGone = true
        contentScroll.isVisible = true
        editing = false
        viewGroup.isVisible = true
        editGroup.isGone = true
        editButton.isVisible = true
        contentScroll.scrollTo(0, 0)

        findViewById<TextView>(R.id.tv_product_title).text = item.title
        findViewById<TextView>(R.id.tv_product_price).text =
            item.priceText?.ifBlank { null } ?: "未填写价格"
        findViewById<TextView>(R.id.tv_product_meta).text = buildString {
            append(productSourceLabel(item.source))
            append(" · ")
            append(item.platformCode?.ifBlank { null } ?: "未标记平台")
            append(" · ")
            // Any status other than the exact string "active", including null, is shown as
            // archived.
            append(if (item.status == "active") "可用" else "已归档")
        }
        findViewById<TextView>(R.id.tv_selling_points).text =
            item.sellingPoints?.ifBlank { null } ?: "未填写商品资料或卖点"
        findViewById<TextView>(R.id.tv_external_id).text =
            item.externalId?.ifBlank { null } ?: "未记录"
        findViewById<TextView>(R.id.tv_timestamps).text =
            getString(
                R.string.product_timestamps_value,
                formatTimestamp(item.createdAt),
                formatTimestamp(item.updatedAt)
            )

        val productUrl = item.productUrl?.ifBlank { null }
        findViewById<TextView>(R.id.tv_product_url).text = productUrl ?: "未填写"
        // The open-link button appears only when a non-blank URL exists.
        findViewById<View>(R.id.btn_open_product).isVisible = productUrl != null

        // The accessibility text says whether an image is present. A null or blank URL gives the
        // "no main image" wording.
        productImage.contentDescription = item.imageUrl.let { imageUrl ->
            if (imageUrl.isNullOrBlank()) "${item.title}，暂无商品主图" else "${item.title}的商品主图"
        }
        RemoteImageLoader.load(item.imageUrl, productImage)

        // 重建前正在编辑时，商品加载完成后恢复编辑状态
        restoredDraft?.let { draft ->
            val baseline = restoredBaseline ?: item.toDraft()
            // Cleared before beginEditing, so a later renderProduct (for example after a save)
            // does not reopen the editor with old text.
            restoredDraft = null
            restoredBaseline = null
            beginEditing(draft, baseline)
        }
    }

    /**
     * Starts a fresh edit with the draft and baseline equal, so nothing counts as changed until
     * the user types.
     */
    private fun beginEditing() {
        val item = product ?: return
        val draft = item.toDraft()
        beginEditing(draft, draft)
    }

    /**
     * Fills every input from draft and switches the layout to edit mode. It does not reload the
     * product, so the caller supplies both snapshots.
     */
    private fun beginEditing(draft: ProductDraft, baseline: ProductDraft) {
        editBaseline = baseline
        titleInput.setText(draft.title)
        sellingPointsInput.setText(draft.sellingPoints)
        // indexOf returns -1 for a code not in replyCategories, and maxOf clamps that to 0. For
        // example, an unknown code selects "no category" rather than crashing.
        replyCategoryInput.setSelection(maxOf(replyCategories.indexOf(draft.replyCategory), 0))
        priceInput.setText(draft.priceText)
        imageUrlInput.setText(draft.imageUrl)
        productUrlInput.setText(draft.productUrl)
        clearEditorErrors()
        editing = true
        viewGroup.isGone = true
        editGroup.isVisible = true
        editButton.isGone = true
        // Posted so the scroll runs after the next layout pass, when editGroup.top reflects the
        // group that has just become visible.
        contentScroll.post {
            contentScroll.smoothScrollTo(0, editGroup.top)
        }
    }

    private fun requestCancelEditing() {
        val item = product
        // Editing was restored but the product never loaded, so there is no view mode to return
        // to. Confirming closes the whole screen.
        if (item == null) {
            MaterialAlertDialogBuilder(this)
                .setTitle("放弃修改？")
                .setMessage("尚未保存的商品资料将丢失。")
                .setPositiveButton("放弃") { _, _ -> finish() }
                .setNegativeButton("继续等待", null)
                .show()
            return
        }
        val baseline = editBaseline ?: item.toDraft()
        // Unchanged inputs leave edit mode without asking.
        if (!draftFromInputs().hasChangesFrom(baseline)) {
            finishEditing()
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("放弃修改？")
            .setMessage("尚未保存的商品资料将丢失。")
            .setPositiveButton("放弃") { _, _ -> finishEditing() }
            .setNegativeButton("继续编辑", null)
            .show()
    }

    /**
     * Leaves the inputs as they are; the next beginEditing overwrites them. Hiding the keyboard
     * also clears focus from the input that held it.
     */
    private fun finishEditing() {
        editing = false
        editBaseline = null
        clearEditorErrors()
        viewGroup.isVisible = true
        editGroup.isGone = true
        editButton.isVisible = true
        hideKeyboard()
    }

    /**
     * The checks run in order: field validation first, then whether anything changed, then whether
     * the change is material enough to need confirmation.
     */
    private fun requestSave() {
        val item = product ?: return
        val baseline = editBaseline ?: item.toDraft()
        val draft = draftFromInputs()
        clearEditorErrors()

        val error = draft.validationError()
        if (error != null) {
            // This when has no else branch, so it must cover every ProductDraftField value. A new
            // field value needs a branch here before this compiles.
            val field = when (error.field) {
                ProductDraftField.TITLE -> titleLayout to titleInput
                ProductDraftField.SELLING_POINTS -> sellingPointsLayout to sellingPointsInput
                ProductDraftField.PRICE_TEXT -> priceLayout to priceInput
                ProductDraftField.IMAGE_URL -> imageUrlLayout to imageUrlInput
                ProductDraftField.PRODUCT_URL -> productUrlLayout to productUrlInput
            }
            // Only the single error returned by validationError is shown, on its field, and focus
            // moves there.
            field.first.error = error.message
            field.second.requestFocus()
            return
        }
        // Saving an unchanged draft sends no request; it just leaves edit mode.
        if (!draft.hasChangesFrom(baseline)) {
            finishEditing()
            toast("没有需要保存的修改")
            return
        }
        // The dialog text warns that changing name, selling points or price clears linked session
        // scripts and audio. Which changes trigger it is decided by hasMaterialChangesFrom.
        if (draft.hasMaterialChangesFrom(baseline)) {
            MaterialAlertDialogBuilder(this)
                .setTitle("确认更新核心商品资料？")
                .setMessage("修改名称、卖点或价格会清空关联场次的商品话术和音频，并使已准备场次退回草稿。商品正在直播或生成音频时无法修改。仍要保存吗？")
                .setPositiveButton("继续保存") { _, _ -> saveProduct(draft, baseline) }
                .setNegativeButton("取消", null)
                .show()
        } else {
            saveProduct(draft, baseline)
        }
    }

    private fun saveProduct(draft: ProductDraft, baseline: ProductDraft) {
        // Guards against a second tap or dialog confirmation starting a parallel request.
        if (saving) return
        saving = true
        setEditorEnabled(false)
        saveButton.text = "保存中…"
        saveError.isGone = true
        lifecycleScope.launch {
            try {
                // The baseline is passed along with the draft when building the update request.
                val response = ApiClient.get().updateProduct(productId, draft.toUpdateRequest(baseline))
                val item = response.dataOrNull()
                if (item == null) {
                    showSaveError("保存失败：${response.apiErrorMessage()}")
                    return@launch
                }
                // On success, renderProduct switches back to view mode with the server's copy. On
                // failure the editor stays open and the error text is shown.
                product = item
                // Persisted in onSaveInstanceState so the caller still sees RESULT_OK after
                // recreation.
                hasSavedChanges = true
                setResult(Activity.RESULT_OK)
                renderProduct(item)
                toast("商品资料已保存")
            } catch (e: Exception) {
                showSaveError(e.userFacingError("连接失败"))
            } finally {
                // Runs on success, failure and exception alike, so the editor never stays
                // disabled.
                saving = false
                setEditorEnabled(true)
                saveButton.text = "保存商品"
            }
        }
    }

    private fun showSaveError(message: String) {
        saveError.text = message
        saveError.isVisible = true
        // Focus moves to the message so the failure is noticed near the save controls.
        saveError.requestFocus()
    }

    /**
     * selectedItemPosition is -1 when nothing is selected, and maxOf clamps it to 0. That case
     * reads as the empty "no category" code.
     */
    private fun draftFromInputs(): ProductDraft = ProductDraft(
        title = titleInput.text.toString(),
        sellingPoints = sellingPointsInput.text.toString(),
        replyCategory = replyCategories[maxOf(replyCategoryInput.selectedItemPosition, 0)],
        priceText = priceInput.text.toString(),
        imageUrl = imageUrlInput.text.toString(),
        productUrl = productUrlInput.text.toString()
    )

    /**
     * Clears the error on every field layout as well as the save-failure text.
     */
    private fun clearEditorErrors() {
        listOf(titleLayout, sellingPointsLayout, priceLayout, imageUrlLayout, productUrlLayout)
            .forEach { it.error = null }
        saveError.isGone = true
    }

    /**
     * Disables Cancel and Save along with the inputs; back navigation is blocked separately
     * through the saving flag.
     */
    private fun setEditorEnabled(enabled: Boolean) {
        listOf(titleInput, sellingPointsInput, priceInput, imageUrlInput, productUrlInput)
            .forEach { it.isEnabled = enabled }
        replyCategoryInput.isEnabled = enabled
        cancelButton.isEnabled = enabled
        saveButton.isEnabled = enabled
    }

    private fun hideKeyboard() {
        // Does nothing when no view holds focus, since there is then no window token to hide the
        // keyboard from.
        currentFocus?.let { focused ->
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(focused.windowToken, 0)
            focused.clearFocus()
        }
    }

    private fun openProductUrl(value: String) {
        val uri = Uri.parse(value)
        // Only http and https links are opened, compared case-insensitively, so an upper-case
        // "HTTPS" passes. A value with no scheme gives null, which is not in the set and is
        // rejected.
        if (uri.scheme?.lowercase(Locale.ROOT) !in setOf("http", "https")) {
            toast("商品链接无效")
            return
        }
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            toast("未找到可打开链接的应用")
        }
    }

    private fun formatTimestamp(value: String?): String {
        // A null or blank timestamp shows the "not recorded" placeholder.
        if (value.isNullOrBlank()) return "未记录"
        return runCatching {
            // Expects millisecond precision (finer fractions are cut to it) with an ISO zone suffix
            // such as Z or +08. Values in other shapes fail to parse and are shown as received.
            val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
            // Parsing uses UTC only for values that lack a zone. A parse failure or exception
            // makes runCatching fall back to the raw string.
            val date = parser.parse(value.cutToMillis()) ?: return@runCatching value
            // The output formatter uses the device's default time zone and locale, so a value
            // ending in Z is shown in local time.
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date)
        }.getOrDefault(value)
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Bundle keys for the saved editor state. The reply-category keys are written as literals
     * inside onCreate and onSaveInstanceState, so both places must change together.
     */
    companion object {
        const val EXTRA_PRODUCT_ID = "product_id"
        private const val STATE_EDITING = "state_editing"
        private const val STATE_TITLE = "state_title"
        private const val STATE_SELLING_POINTS = "state_selling_points"
        private const val STATE_PRICE = "state_price"
        private const val STATE_IMAGE_URL = "state_image_url"
        private const val STATE_PRODUCT_URL = "state_product_url"
        private const val STATE_SAVED_CHANGES = "state_saved_changes"
        private const val STATE_SAVING = "state_saving"
        private const val STATE_BASELINE_TITLE = "state_baseline_title"
        private const val STATE_BASELINE_SELLING_POINTS = "state_baseline_selling_points"
        private const val STATE_BASELINE_PRICE = "state_baseline_price"
        private const val STATE_BASELINE_IMAGE_URL = "state_baseline_image_url"
        private const val STATE_BASELINE_PRODUCT_URL = "state_baseline_product_url"

        /**
         * Builds the launch Intent with the product id that the lazy productId reads.
         */
        fun openIntent(context: Context, productId: String): Intent =
            Intent(context, ProductDetailActivity::class.java)
                .putExtra(EXTRA_PRODUCT_ID, productId)
    }
}
