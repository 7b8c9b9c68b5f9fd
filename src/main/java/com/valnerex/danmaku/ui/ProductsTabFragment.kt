/*
 * Shows a searchable list of products fetched from the backend and lets the user add, open and
 * delete them. onViewCreated binds the views and calls loadProducts, which fetches on the view
 * lifecycle scope, stores the items in `products` and passes them to renderList, which builds or
 * refreshes ProductListAdapter. Row taps open a detail activity through productDetailLauncher, and
 * an OK result from it reloads the list. The add dialog validates a ProductDraft before
 * createProduct posts it and reloads, while deleteProduct asks for confirmation, calls the API and
 * removes the row from `products` locally. The lateinit views are assigned only in onViewCreated,
 * so every load or render path must run after it.
 */
package com.valnerex.danmaku.ui

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.valnerex.danmaku.R
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.Product
import com.valnerex.danmaku.api.ProductDraft
import com.valnerex.danmaku.api.ProductDraftField
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.api.userFacingError
import com.valnerex.danmaku.util.RemoteImageLoader
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout

import kotlinx.coroutines.launch

class ProductsTabFragment : Fragment() {
    private lateinit var etSearch: EditText
    private lateinit var tvHint: TextView
    private lateinit var lvProducts: ListView
    /**
     * Null until the first successful load; renderList builds it on demand.
     */
    private var productAdapter: ProductListAdapter? = null

    private var products: List<Product> = emptyList()
    /**
     * Registered as a field initializer, so registration happens before the fragment is created.
     */
    private val productDetailLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && view != null) {
            loadProducts()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_products, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        etSearch = view.findViewById(R.id.et_search)
        tvHint = view.findViewById(R.id.tv_hint)
        lvProducts = view.findViewById(R.id.lv_products)

        view.findViewById<View>(R.id.btn_query).setOnClickListener { loadProducts() }
        view.findViewById<View>(R.id.btn_add_product).setOnClickListener { showAddDialog() }

        loadProducts()
    }

    private fun loadProducts() {
        // Blank or whitespace-only input becomes null, so no search filter is sent; "  tea "
        // becomes "tea".
        val q = etSearch.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        tvHint.text = "正在加载商品..."
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Requests one page of up to 100 products, so anything beyond that page is not
                // listed.
                val resp = ApiClient.get().products("active", query = q, pageSize = 100)
                val data = resp.dataOrNull()
                // A null payload means the API reported an error; the previous list stays on
                // screen and only the hint changes.
                if (data == null) {
                    tvHint.text = "加载商品失败: ${resp.apiErrorMessage()}"
                    return@launch
                }
                products = data.items
                // With 3 items and the query "tea", this shows the count 3 followed by the search
                // suffix; without a query the suffix is empty.
                tvHint.text = "商品 ${products.size} 个" + if (q != null) "（搜索：$q）" else ""
                renderList()
            } catch (e: Exception) {
                tvHint.text = e.userFacingError()
            }
        }
    }

    private fun renderList() {
        // The adapter is created once per list view and then refreshed in place, so later loads do
        // not reattach the ListView.
        val adapter = productAdapter
        // After the view is recreated, the new ListView has no adapter while productAdapter still
        // refers to the old one, so a fresh adapter is built and attached.
        if (adapter == null || lvProducts.adapter == null) {
            productAdapter = ProductListAdapter(requireContext(), products)
            lvProducts.adapter = productAdapter
        } else {
            adapter.update(products)
        }
    }

    /**
     * Inner so each row can call openProduct and deleteProduct on the enclosing fragment.
     */
    private inner class ProductListAdapter(
        context: Context,
        rows: List<Product>,
    ) : SimpleArrayAdapter<Product>(context, R.layout.item_product, rows) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row view when one is offered and inflates only when none exists.
            val v = if (convertView == null) {
                LayoutInflater.from(context).inflate(R.layout.item_product, parent, false)
            } else {
                convertView
            }
            val p = rows[position]
            v.findViewById<TextView>(R.id.tv_product_title).text = p.title
            v.findViewById<TextView>(R.id.tv_product_price).apply {
                // Null or blank prices both render as empty text.
                text = p.priceText?.takeIf { it.isNotBlank() }.orEmpty()
            }
            v.findViewById<TextView>(R.id.tv_product_points).apply {
                text = p.sellingPoints?.takeIf { it.isNotBlank() }.orEmpty()
            }
            v.findViewById<ImageView>(R.id.iv_product_image).apply {
                // The description differs depending on whether an image URL exists, so
                // accessibility services can tell that a product has no main image.
                contentDescription = if (p.imageUrl.isNullOrBlank()) {
                    "${p.title}，暂无商品主图"
                } else {
                    "${p.title}的商品主图"
                }
                RemoteImageLoader.load(p.imageUrl, this)
            }

            // Listeners are set again on every bind because a recycled view still carries the
            // listeners of the product it showed before.
            v.setOnClickListener { openProduct(p) }
            v.findViewById<View>(R.id.btn_view).setOnClickListener { openProduct(p) }
            v.findViewById<View>(R.id.btn_delete).setOnClickListener { deleteProduct(p) }
            return v
        }
    }

    private fun openProduct(p: Product) {
        productDetailLauncher.launch(ProductDetailActivity.openIntent(requireContext(), p.id))
    }

    private fun showAddDialog() {
        val form = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_product_form, null)
        // Category keys in the same order as the spinner labels below
        val categoryValues = listOf(
            "",
            "beauty",
            "fashion",
            "food",
            "digital",
            "home",
            "baby",
            "pet",
            "jewelry",
            "sports",
        )
        // The labels must match categoryValues index for index, because the selected position is
        // used directly as an index into that list on save.
        form.findViewById<Spinner>(R.id.reply_category).adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            listOf(
                "未设置，仅通用规则",
                "美妆护肤",
                "服饰鞋包",
                "食品生鲜",
                "数码3C",
                "家居百货",
                "母婴",
                "宠物",
                "珠宝饰品",
                "运动户外",
            ),
        )
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle("新增商品")
            .setView(form)
            .setPositiveButton("保存", null)
            .setNegativeButton("取消", null)
            .create()
        // getButton only returns the button once the dialog is showing, so the save listener is
        // attached here.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // coerceAtLeast(0) maps a missing selection (position -1) to the first category
                // key.
                val draft = ProductDraft(
                    replyCategory = categoryValues[
                        form.findViewById<Spinner>(R.id.reply_category)
                            .selectedItemPosition
                            .coerceAtLeast(0)
                    ],
                    title = form.findViewById<EditText>(R.id.et_title).text.toString(),
                    sellingPoints = form.findViewById<EditText>(R.id.et_selling_points).text.toString(),
                    priceText = form.findViewById<EditText>(R.id.et_price).text.toString(),
                    imageUrl = form.findViewById<EditText>(R.id.et_image_url).text.toString(),
                    productUrl = form.findViewById<EditText>(R.id.et_product_url).text.toString(),
                )
                // Errors are cleared first, so a field the user has corrected loses its old
                // message.
                clearDraftErrors(form)
                // Only the first validation error is shown, and focus moves to that field.
                draft.validationError()?.let { error ->
                    val layout = when (error.field) {
                        ProductDraftField.TITLE -> R.id.til_title
                        ProductDraftField.SELLING_POINTS -> R.id.til_selling_points
                        ProductDraftField.PRICE_TEXT -> R.id.til_price
                        ProductDraftField.IMAGE_URL -> R.id.til_image_url
                        ProductDraftField.PRODUCT_URL -> R.id.til_product_url
                    }
                    form.findViewById<TextInputLayout>(layout).apply {
                        this.error = error.message
                        editText?.requestFocus()
                    }
                    return@setOnClickListener
                }

                // The dialog closes only after validation passes; a later failure in createProduct
                // appears only in the hint.
                dialog.dismiss()
                createProduct(draft)
            }
        }
        dialog.show()
    }

    /**
     * These ids match the layouts targeted by the error mapping in showAddDialog.
     */
    private fun clearDraftErrors(form: View) {
        listOf(
            R.id.til_title,
            R.id.til_selling_points,
            R.id.til_price,
            R.id.til_image_url,
            R.id.til_product_url,
        ).forEach { form.findViewById<TextInputLayout>(it).error = null }
    }

    /**
     * Runs after the dialog is dismissed, so all of its feedback goes to tvHint.
     */
    private fun createProduct(draft: ProductDraft) {
        tvHint.text = "正在创建商品..."
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = ApiClient.get().createProduct(draft.toRequest())
                if (resp.dataOrNull() != null) {
                    tvHint.text = "商品已创建"
                    // Reloads rather than inserting locally, so the new row's id and position come
                    // from the server, and the current search text still applies.
                    loadProducts()
                } else {
                    tvHint.text = "创建失败: ${resp.apiErrorMessage()}"
                }
            } catch (e: Exception) {
                tvHint.text = e.userFacingError()
            }
        }
    }

    private fun deleteProduct(p: Product) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("删除商品")
            .setMessage("确定删除「${p.title}」吗？删除后将从列表移除。")
            .setPositiveButton("删除") { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    tvHint.text = "正在删除..."
                    try {
                        val resp = ApiClient.get().deleteProduct(p.id)
                        if (resp.dataOrNull() != null) {
                            // Removes the row locally without refetching; products with ids 1, 2
                            // and 3 become 1 and 3 after id 2 is deleted.
                            products = products.filterNot { it.id == p.id }
                            renderList()
                            tvHint.text = "已删除"
                        } else {
                            // On failure `products` stays unchanged, so the row remains visible.
                            tvHint.text = "删除失败: ${resp.apiErrorMessage()}"
                        }
                    } catch (e: Exception) {
                        tvHint.text = e.userFacingError()
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
