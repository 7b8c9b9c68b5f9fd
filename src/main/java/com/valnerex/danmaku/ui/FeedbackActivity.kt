package com.valnerex.danmaku.ui

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.valnerex.danmaku.R
import com.valnerex.danmaku.api.ApiClient
import com.valnerex.danmaku.api.CreateFeedbackRequest
import com.valnerex.danmaku.api.FeedbackForm
import com.valnerex.danmaku.api.apiErrorMessage
import com.valnerex.danmaku.api.dataOrNull
import com.valnerex.danmaku.api.userFacingError
import com.valnerex.danmaku.util.UriBytes
import com.valnerex.danmaku.util.readBytesWithLimit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Feedback text plus up to three images: each image is uploaded, then the feedback is created.
 */
class FeedbackActivity : AppCompatActivity() {
    private val images = mutableListOf<UriBytes>()
    private lateinit var tilContent: TextInputLayout
    private lateinit var llImages: LinearLayout
    private lateinit var btnSubmit: MaterialButton

    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        lifecycleScope.launch {
            val image = withContext(Dispatchers.IO) {
                contentResolver.readBytesWithLimit(uri, FeedbackForm.MAX_IMAGE_BYTES, "image/jpeg")
            }
            if (image == null) {
                toast("图片读取失败或超过 5MB")
                return@launch
            }
            images += image
            llImages.addView(ImageView(this@FeedbackActivity).apply {
                setImageBitmap(BitmapFactory.decodeByteArray(image.bytes, 0, image.bytes.size))
                contentDescription = image.fileName
                layoutParams = LinearLayout.LayoutParams(dp(72), dp(72)).apply { marginEnd = dp(8) }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        tilContent = findViewById(R.id.til_content)
        llImages = findViewById(R.id.ll_images)
        btnSubmit = findViewById(R.id.btn_submit)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_add_image).setOnClickListener {
            val error = FeedbackForm.addImageError(images.size)
            if (error != null) toast(error) else pickImage.launch("image/*")
        }
        btnSubmit.setOnClickListener { submit() }
    }

    private fun submit() {
        val text = tilContent.editText?.text?.toString().orEmpty()
        tilContent.error = FeedbackForm.contentError(text)
        if (tilContent.error != null) return
        btnSubmit.isEnabled = false
        lifecycleScope.launch {
            try {
                val urls = images.map { image ->
                    val part = MultipartBody.Part.createFormData(
                        "file", image.fileName, image.bytes.toRequestBody(image.mime.toMediaTypeOrNull()),
                    )
                    val response = ApiClient.get().upload(part)
                    response.dataOrNull()?.url ?: error("图片上传失败：${response.apiErrorMessage()}")
                }
                val response = ApiClient.get().createFeedback(CreateFeedbackRequest(text.trim(), urls))
                if (response.dataOrNull() != null) {
                    toast("感谢反馈，我们会尽快处理")
                    finish()
                } else {
                    toast("提交失败：${response.apiErrorMessage()}")
                }
            } catch (e: Exception) {
                toast(e.userFacingError("提交失败，请稍后重试"))
            } finally {
                btnSubmit.isEnabled = true
            }
        }
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
