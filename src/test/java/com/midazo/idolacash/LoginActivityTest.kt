/*
 * Drives the login screen through Robolectric against the web API that api serves. It checks what
 * the screen shows from saved preferences and the chosen language, and what it stores from the app
 * info and public IP. It also checks what a login sends and starts, and which dialogs refusals,
 * empty fields, no network and a newer version bring up. Replies arrive asynchronously, so tests
 * wait on the main looper or on a new dialog before asserting.
 */
package com.midazo.idolacash

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.midazo.idolacash.adapter.MyPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The login screen, started as the launcher starts it; also the app's start (README). */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * The screen's preference file, where the tests find and plant the saved username, password
     * and public IP.
     */
    private fun prefs() = app.getSharedPreferences("LoginActivity", Context.MODE_PRIVATE)

    @Test
    fun opensWithSavedCredentialsVersionAndLanguage() {
        // commit writes at once, so the values are there when the activity starts.
        prefs().edit().putString("username", "demo").putString("password", "demo123").commit()
        MyPreference(app).language = "id"
        val login = startLogin()
        assertEquals("demo", login.findViewById<EditText>(R.id.txtusername).text.toString())
        assertEquals("demo123", login.findViewById<EditText>(R.id.txtpwd).text.toString())
        assertEquals("v1.0.4", login.findViewById<TextView>(R.id.tvVersion).text.toString())
        // Daftar shows that the saved language id is applied at start.
        assertEquals("Daftar", login.findViewById<Button>(R.id.btnRegister).text.toString())
    }

    @Test
    fun keepsAppInfoAndPublicIp() {
        val login = startLogin()
        assertEquals("http://app.example/", login.httpUri)
        assertEquals("https://wa.me/##https://t.me/", login.newtab)
        // The public IP arrives after the app info, so the test waits until it is saved; a fresh
        // screen then reads it from preferences.
        waitFor("public IP") { prefs().getString("publicip", null) == "127.0.0.1" }
        assertEquals("127.0.0.1", startLogin().pubIP)
    }

    @Test
    fun logsInAndOpensMainPageWithKeys() {
        val login = startLogin()
        login.logIn("demo", "demo123")
        val main = next(login, MainActivity::class.java)
        // opened keeps each URL as the app wrote it, before it is routed to the local server, so
        // this checks the host and page used.
        assertTrue(api.opened.contains("https://app.example/?page=login_submitter"))
        val session = main.getStringExtra("sessid")!!
        assertEquals("1001", main.getStringExtra("userid"))
        assertEquals("http://app.example/", main.getStringExtra("httpUri"))
        assertEquals("https://wa.me/##https://t.me/", main.getStringExtra("newtab"))
        // The decrypted keys join web_id, username, password, public IP, client, session id and
        // user id with **.
        assertEquals("1**demo**demo123**${login.pubIP}**android**$session**1001", api.readKeys(main.getStringExtra("keys")!!))
        assertEquals("demo", prefs().getString("username", ""))
    }

    @Test
    fun refusedLoginShowsItsMessageInTheSavedLanguage() {
        MyPreference(app).language = "id"
        val login = startLogin()
        // Each case is (account to password) to message, so account is a Pair of username and
        // password.
        for ((account, message) in listOf("demo" to "wrong" to R.string.Username_and_password_not_match,
                "frozen" to "frozen123" to R.string.User_suspended, "" to "demo123" to R.string.Empty_some_data_requirement)) {
            // The dialog shown before, so the wait ends only when the reply brings a new one.
            val before = ShadowDialog.getLatestDialog()
            login.logIn(account.first, account.second)
            waitFor("the dialog for ${account.first}") { ShadowDialog.getLatestDialog() != before }
            assertEquals(listOf(text("id", R.string.Incorrect), text("id", message)), shownDialog())
        }
        assertEquals(null, shadowOf(login).peekNextStartedActivity())
    }

    @Test
    fun emptyFieldsAndNoConnectionGiveTheirDialogs() {
        val login = startLogin()
        login.logIn("", "")
        // No language is saved here, so the English texts show; the empty check needs no reply.
        assertEquals(listOf("Data empty", "Please input your data."), shownDialog())

        // With no active network, ConnectionDetector reports no connection.
        shadowOf(login.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        login.logIn("demo", "demo123")
        assertEquals(listOf("No internet connection", "Please turn on your internet connection."), shownDialog())
    }

    @Test
    fun anotherVersionShowsTheInstallDialog() {
        // A version other than the app's makes the Register tap show the install dialog; finally
        // restores it because api is shared by every test in the JVM.
        api.androidVersion = "1.0.5"
        try {
            val login = startLogin()
            login.findViewById<Button>(R.id.btnRegister).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<Button>(R.id.btnInstall).performClick()
            val install = shadowOf(login).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("http://app.example/download/app-release.apk", install.dataString)
            dialog.findViewById<Button>(R.id.btnCloseInstall).performClick()
            assertFalse(dialog.isShowing)
        } finally {
            api.androidVersion = "1.0.4"
        }
    }

    @Test
    fun installBeforeTheAppInfoArrivesKeepsTheApp() {
        api
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val network = shadowOf(manager)
        val connected = manager.activeNetworkInfo
        // The activity is set up while no network is reported, then the network is restored before
        // the taps.
        network.setActiveNetworkInfo(null)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        network.setActiveNetworkInfo(connected)
        val register = login.findViewById<Button>(R.id.btnRegister)
        register.performClick()
        register.performClick()
        // With this, Robolectric throws when a started intent has no matching activity; the
        // install tap must then start nothing and not crash.
        shadowOf(login.application).checkActivities(true)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnInstall).performClick()
        assertEquals(null, shadowOf(login).peekNextStartedActivity())
    }

    @Test
    fun flagsRelabelTheScreenAndKeepTheChoice() {
        val login = startLogin()
        login.findViewById<ImageView>(R.id.ivFlagId).performClick()
        assertEquals("Daftar", login.findViewById<Button>(R.id.btnRegister).text.toString())
        assertEquals("Masuk", login.findViewById<TextView>(R.id.tvProgressbar).text.toString())
        assertEquals("Nama pengguna", login.findViewById<EditText>(R.id.txtusername).hint.toString())
        assertEquals("Kata sandi", login.findViewById<EditText>(R.id.txtpwd).hint.toString())
        // The chosen flag is dimmed to half opacity.
        assertEquals(0.5f, login.findViewById<ImageView>(R.id.ivFlagId).alpha)
        // A new start reads the saved choice.
        assertEquals("Masuk", startLogin().findViewById<TextView>(R.id.tvProgressbar).text.toString())

        login.findViewById<ImageView>(R.id.ivFlagEn).performClick()
        assertEquals("Register", login.findViewById<Button>(R.id.btnRegister).text.toString())
        assertEquals(0.5f, login.findViewById<ImageView>(R.id.ivFlagEn).alpha)
        assertEquals("en", MyPreference(app).language)
    }

    @Test
    fun registerOpensTheRegisterScreen() {
        val login = startLogin()
        login.findViewById<Button>(R.id.btnRegister).performClick()
        val register = next(login, RegisterActivity::class.java)
        assertEquals(login.pubIP, register.getStringExtra("pubIP"))
        assertEquals("http://app.example/", register.getStringExtra("httpUri"))
        assertEquals("https://wa.me/##https://t.me/", register.getStringExtra("newtab"))
    }

    @Test
    fun backKeepsTheLoginScreen() {
        val login = startLogin()
        login.onBackPressed()
        assertFalse(login.isFinishing)
    }
}
