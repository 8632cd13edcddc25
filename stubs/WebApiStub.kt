/*
 * Stand-in for the app's web API (http(s)://app.example/ and https://api-host.example/: the pages
 * app_info, get_bankacc_submitter, signup_submitter and login_submitter) and for the public-IP
 * service (https://api.ipify.org?format=json), none of which can be reached here. It serves them
 * on 127.0.0.1 from the data files beside it (app_info.json, banks.json, accounts.json), keeps new
 * accounts in memory, and routes the activities' http and https URLs, left as they are written, to
 * itself. api_private_key.txt is the private half of the key in GlobalVariable.pubKey: with it the
 * site's side reads the keys that login hands to the main page.
 */
package com.midazo.idolacash.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.Collections
import java.util.UUID
import javax.crypto.Cipher

class WebApiStub private constructor(private val dir: File) {

    data class Account(
        val user_id: String,
        val useracc: String,
        val password: String,
        val bankno: String,
        val tel: String,
        val email: String,
        val status: String
    )

    private val gson = Gson()
    private val settings = gson.fromJson(File(dir, "app_info.json").readText(), JsonObject::class.java)
    private val banks = gson.fromJson(File(dir, "banks.json").readText(), List::class.java)
    private val accounts = gson.fromJson(File(dir, "accounts.json").readText(), Array<Account>::class.java).toMutableList()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The version that app_info reports; a test may set another one to reach the install dialog. */
    var androidVersion: String = settings.get("android_version").asString

    /** The URLs that the app opened, as it wrote them. */
    val opened: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val query = decodeForm(exchange.requestURI.rawQuery)
        val form = decodeForm(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val reply: Any? = when {
            // The real ipify service answers with the caller's public address. This stub gives the
            // loopback address that the request came from.
            query["format"] == "json" -> mapOf("ip" to exchange.remoteAddress.address.hostAddress)
            else -> when (query["page"]) {
                "app_info" -> appInfo()
                "get_bankacc_submitter" -> mapOf("code" to "1", "msg" to "1", "data" to banks)
                "signup_submitter" -> signup(form)
                "login_submitter" -> login(form)
                else -> null
            }
        }
        val body = (if (reply == null) "" else gson.toJson(reply)).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (reply == null) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    private fun appInfo(): Map<String, Any> {
        val data = settings.deepCopy()
        data.addProperty("android_version", androidVersion)
        return mapOf("code" to "1", "errMsg" to "", "data" to data)
    }

    private fun signup(form: Map<String, String>): Map<String, Any> {
        val useracc = form["useracc"].orEmpty()
        val required = listOf("useracc", "password", "currency", "bank", "bankaccount", "bankno", "email", "tel")
        val msg = when {
            required.any { form[it].isNullOrBlank() } -> "-3"
            !useracc.matches(Regex("[A-Za-z0-9]+")) -> "-1"
            accounts.any { it.useracc.equals(useracc, ignoreCase = true) } -> "-4"
            accounts.any { it.bankno == form["bankno"] } -> "-5"
            accounts.any { it.tel == form["tel"] } -> "-6"
            accounts.any { it.email.equals(form["email"], ignoreCase = true) } -> "-11"
            !form.getValue("tel").matches(Regex("[0-9]+")) -> "-12"
            else -> null
        }
        if (msg != null) {
            return mapOf("code" to "0", "msg" to msg)
        }
        val userId = ((accounts.maxOfOrNull { it.user_id.toInt() } ?: 1000) + 1).toString()
        accounts.add(Account(userId, useracc, form.getValue("password"), form.getValue("bankno"),
            form.getValue("tel"), form.getValue("email"), "active"))
        return mapOf("code" to "1", "msg" to "1")
    }

    private fun login(form: Map<String, String>): Map<String, Any> {
        val username = form["username"].orEmpty()
        val password = form["password"].orEmpty()
        val account = accounts.find { it.useracc == username }
        val msg = when {
            username.isEmpty() || password.isEmpty() -> "-3"
            account == null || account.password != password -> "-2"
            account.status != "active" -> "-1"
            else -> return mapOf("code" to "1", "msg" to "1", "data" to mapOf(
                "user_id" to account.user_id,
                "session_id" to UUID.randomUUID().toString(),
                "useracc" to account.useracc,
                "password" to account.password))
        }
        return mapOf("code" to "0", "msg" to msg)
    }

    /** What the site reads from the keys that login made: URL-safe undone, then decrypted. */
    fun readKeys(keys: String): String {
        val encrypted = Base64.getMimeDecoder().decode(keys.replace(".", "+").replace("_", "/").replace("-", "="))
        val privateKey = KeyFactory.getInstance("RSA").generatePrivate(
            PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(File(dir, "api_private_key.txt").readText().trim())))
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, privateKey)
        return String(cipher.doFinal(encrypted), Charsets.UTF_8)
    }

    companion object {
        private var running: WebApiStub? = null

        /** Starts the stand-in once in this JVM and routes every http and https URL to it. */
        fun start(): WebApiStub = running ?: WebApiStub(File("stubs")).also { stub ->
            val base = URL("http://127.0.0.1:${stub.server.address.port}/")
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "http" && protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL): URLConnection {
                        stub.opened.add(url.toString())
                        // https URLs are answered over plain http on loopback, with no TLS, unlike
                        // their real hosts.
                        return URL(base, url.file).openConnection()
                    }
                }
            }
            running = stub
        }

        private fun decodeForm(text: String?): Map<String, String> =
            text.orEmpty().split("&").filter { it.contains("=") }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
    }
}
