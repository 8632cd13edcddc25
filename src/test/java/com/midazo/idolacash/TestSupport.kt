package com.midazo.idolacash

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.midazo.idolacash.stubs.WebApiStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.Locale

/** The web API's stand-in, started once for all the tests. */
val api: WebApiStub by lazy { WebApiStub.start() }

val app: Context get() = RuntimeEnvironment.getApplication()

/** Runs the main looper, where Volley delivers, until [done] holds. */
fun waitFor(what: String, done: () -> Boolean) {
    // The wait gives up after 15 seconds and polls every 10 ms.
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        // Volley posts its responses to the main looper, which Robolectric runs only when idled.
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}

/** The login screen as the launcher starts it, once the API's app info has arrived. */
fun startLogin(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): LoginActivity {
    // The API starts before the activity, so the activity's first requests already reach it.
    api
    val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    // apiVersion fills in once app_info has answered.
    waitFor("app info") { login.apiVersion.isNotEmpty() }
    return login
}

/** The title and the text of the dialog shown last. */
fun shownDialog(): List<String> {
    val dialog = ShadowDialog.getLatestDialog()!!
    assertTrue(dialog.isShowing)
    return listOf(R.id.tvTitle, R.id.tvContent).map { dialog.findViewById<TextView>(it).text.toString() }
}

/**
 * Gives the string in the given language, whatever locale the test runs in.
 */
fun text(lang: String, id: Int): String =
    app.createConfigurationContext(Configuration().apply { setLocale(Locale(lang)) }).getString(id)

/** Fills the login form and taps the login button. */
fun LoginActivity.logIn(username: String, password: String) {
    findViewById<EditText>(R.id.txtusername).setText(username)
    findViewById<EditText>(R.id.txtpwd).setText(password)
    findViewById<View>(R.id.btnLoginProgress).performClick()
}

/** The activity that [from] starts next, once it has started one. */
fun <T : Activity> next(from: Activity, type: Class<T>): Intent {
    waitFor("${type.simpleName} to start") { shadowOf(from).peekNextStartedActivity() != null }
    // This takes the intent off the queue, so the next call waits for a later start.
    val intent = shadowOf(from).nextStartedActivity!!
    assertEquals(type.name, intent.component?.className)
    return intent
}
