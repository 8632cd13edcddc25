/*
 * Opens the main page from the intent a successful login starts and checks the loaded URL, where
 * links go and what logout does.
 */
package com.midazo.idolacash

import android.net.Uri
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main page, as a login opens it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun openMainPage(): MainActivity {
        val login = startLogin()
        login.logIn("demo", "demo123")
        // Builds the main page from the exact intent the login started, so it gets the same
        // extras.
        return Robolectric.buildActivity(MainActivity::class.java, next(login, MainActivity::class.java)).setup().get()
    }

    @Test
    fun opensTheSiteWithTheKeysAndSendsNewTabLinksOutside() {
        val main = openMainPage()
        val web = main.findViewById<WebView>(R.id.webView)
        val loaded = Uri.parse(shadowOf(web).lastLoadedUrl)
        assertEquals("app.example", loaded.host)
        assertEquals(main.intent.getStringExtra("keys"), loaded.getQueryParameter("keys"))

        val client = shadowOf(web).webViewClient
        // A link starting with a newtab prefix is handled here: the method returns true and starts
        // a view intent for it.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://t.me/idola"))
        assertEquals("https://t.me/idola", shadowOf(main).nextStartedActivity.dataString)
        // Site links return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://app.example/games"))
    }

    @Test
    fun logOutOpensTheLoginScreenThatClearsTheSavedCredentials() {
        val main = openMainPage()
        main.findViewById<Button>(R.id.btnLogout).performClick()
        val logout = next(main, LoginActivity::class.java)
        assertEquals("99", logout.getStringExtra("hello"))
        // Starting the login screen with the logout intent clears the saved credentials, so a
        // later launcher start shows an empty username.
        startLogin(logout)
        assertEquals("", startLogin().findViewById<EditText>(R.id.txtusername).text.toString())
    }
}
