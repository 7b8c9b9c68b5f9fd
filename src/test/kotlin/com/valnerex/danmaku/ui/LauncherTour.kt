/*
 * Launches the sign-in activity with no saved tokens, waits until its login button has a click
 * listener, then gathers every visible label on the window, prints it and checks for the sign-in
 * text and the user-agreement link.
 */
package com.valnerex.danmaku.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valnerex.danmaku.R
import com.valnerex.danmaku.StandInTest
import com.valnerex.danmaku.auth.TokenManager
import com.valnerex.danmaku.waitFor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * The app as a user starts it: App (config from the stand-in), then the launcher activity; prints
 * what the screen shows. README: `mvn test -Dtest=LauncherTour`.
 */
class LauncherTour : StandInTest() {
    /**
     * Walks the tree depth-first; a non-visible view drops its whole subtree, a TextView with
     * blank text falls back to its hint, and blank results are removed.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf((view.text ?: "").toString().ifBlank { (view.hint ?: "").toString() }).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun startShowsTheSignInForm() {
        TokenManager(RuntimeEnvironment.getApplication()).clear()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitFor { login.findViewById<View>(R.id.btn_login).hasOnClickListeners() }
        val screen = texts(login.window.decorView)
        println("== ${login.javaClass.simpleName}\n" + screen.joinToString("\n") { "  $it" })
        assertTrue(screen.contains("登录") && screen.any { it.contains("《用户协议》") })
    }
}
