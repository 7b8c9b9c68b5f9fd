/*
 * Shows the settings layout with two buttons: back calls finish() to close the screen, and the
 * invoice button starts InvoiceApplicationActivity on top of it.
 */
package com.valnerex.danmaku.ui

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.valnerex.danmaku.R

/** Settings screen with a link to the invoice application. */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_invoice_application).setOnClickListener {
            startActivity(Intent(this, InvoiceApplicationActivity::class.java))
        }
    }
}
