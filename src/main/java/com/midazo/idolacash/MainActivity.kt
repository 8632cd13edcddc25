/*
 * Shows the site from the httpUri extra in a WebView, passing the keys extra as its keys query
 * parameter; links that start with a newtab prefix open outside through ACTION_VIEW. Logout
 * returns to the login screen and closes this page.
 */
package com.midazo.idolacash

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

/** The main page: the site at httpUri, signed in with the keys that login made. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val httpUri = intent.getStringExtra("httpUri").orEmpty()
        val keys = intent.getStringExtra("keys").orEmpty()
        // Without the filter, an empty or missing extra would give the prefix "", which every URL
        // starts with, so every link would open outside; "a##b" gives a and b.
        val newtab = intent.getStringExtra("newtab").orEmpty().split("##").filter { it.isNotEmpty() }

        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (newtab.none { url.startsWith(it) }) {
                    return false
                }
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return true
            }
        }
        webView.loadUrl(Uri.parse(httpUri).buildUpon().appendQueryParameter("keys", keys).build().toString())

        findViewById<Button>(R.id.btnLogout).setOnClickListener {
            val intent = Intent(this@MainActivity, LoginActivity::class.java)
            intent.putExtra("hello", "99")
            startActivity(intent)
            finish()
        }
    }
}
