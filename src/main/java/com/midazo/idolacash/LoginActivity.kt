/*
 * Runs the login screen: it restores saved credentials into the inputs, fetches app info and the
 * device's public IP in the background, and posts the typed credentials to a login endpoint. The
 * app-info response fills apiVersion, androidlink, httpUri and newtab, and the click handlers read
 * these to choose between an install prompt, the register screen or a login. On a successful
 * login, the response fields are joined, RSA-encrypted and made URL-friendly into a keys string
 * that is sent to MainActivity with the session data. countClick and iCount are shared by the
 * handlers to drop repeat taps and to retry loading app info once the device is back online.
 */
package com.midazo.idolacash

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.midazo.idolacash.adapter.MyPreference
import com.midazo.idolacash.adapter.WrapperLanguage

import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher

import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    /**
     * Tap counter for the login button: only the tap that raises it to 1 acts. It goes back to 0
     * on navigation, on any alertDialog, on the offline path, or 2 seconds after a repeat tap.
     */
    var countClick = 0
    /**
     * Set to 1 when app info could not be loaded because the device was offline. The next
     * connected tap on either button then calls loadLogo and clears the flag instead of doing its
     * normal action.
     */
    var iCount = 0
    lateinit var myPreference: MyPreference
    val CRYPTO_METHOD = "RSA"
    val CRYPTO_BITS = 2048
    val CRYPTO_TRANSFORM = "RSA/ECB/PKCS1Padding"
    /**
     * Public IP sent with the login. It is read from preferences in onCreate, then replaced when
     * getPublicIP's response arrives.
     */
    var pubIP = ""
    var httpUri = ""
    var newtab = ""
    /**
     * Server-side app version from loadLogo. It stays empty until that response succeeds, so any
     * earlier version check fails: "1.0.4" against "" opens the install dialog.
     */
    var apiVersion = ""
    var androidlink = ""
    var appVersion = ""

    /**
     * Hides the soft keyboard from whichever view has focus. It also sets the window's input mode
     * so the keyboard stays hidden when focus moves later.
     */
    fun AppCompatActivity.hideKeyboard() {
        val view: View? = this.currentFocus
        view?.let { v ->
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
        }
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    /**
     * attachBaseContext has already run by now, so myPreference is ready for the language lookup
     * below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature inside hideStatusBar must run before setContentView, because
        // Android rejects window features once content has been added.
        hideStatusBar()
        setFullScreen()
        setContentView(R.layout.activity_login)

        val cd = ConnectionDetector()

        // restore saved credentials into the login box
        val pref = this.getPreferences(Context.MODE_PRIVATE)
        val name = pref.getString("username", "")
        val pwd = pref.getString("password", "")
        findViewById<EditText>(R.id.txtusername).setText(name.toString())
        findViewById<EditText>(R.id.txtpwd).setText(pwd.toString())


        // hide the keyboard when tapping outside the inputs
        findViewById<LinearLayout>(R.id.linear_login).setOnClickListener{
            hideKeyboard()
            setFullScreen()
        }


        if(intent.getStringExtra("hello") == "99"){
            // Blanks the stored username and password, but the inputs were already filled above,
            // so the fields keep the old values for this launch.
            clearPreferences()
        }

        //start-calling register page
        findViewById<Button>(R.id.btnRegister).setOnClickListener {
            val intent = Intent(this@LoginActivity, RegisterActivity::class.java)
            intent.putExtra("pubIP", pubIP)
            intent.putExtra("httpUri", httpUri)
            intent.putExtra("newtab", newtab)
            if (cd.isConnected(this@LoginActivity)) {
                // Device is online now but was offline when app info should have loaded: this tap
                // only fetches app info, and the user must tap again to continue.
                if (iCount == 1) {
                    loadLogo(this@LoginActivity)
                    iCount = 0
                } else {
                    // Blocks registration until the hard-coded appVersion matches the server's
                    // android_version. Surrounding whitespace is trimmed on both sides first.
                    if(appVersion.trim() != apiVersion.trim()) {
                        alertInstall(androidlink)
                    } else {
                        startActivity(intent)
                        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left)
                    }
                }
            }else{
                // Offline: the register screen opens anyway, and iCount makes the next online tap
                // reload app info first.
                iCount = 1
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left)
            }

        }
        //end-calling register page

        //start-calling login function
        findViewById<View>(R.id.btnLoginProgress).setOnClickListener {
            val bar: ProgressBar = findViewById(R.id.proCircular)
            bar.visibility = View.VISIBLE
            // The first tap makes this 1 and runs the login path. Later taps make it 2 or more and
            // only schedule a reset, so repeated taps during a pending request are ignored for up
            // to 2 seconds.
            countClick++

            if (countClick == 1) {
                var strusername = findViewById<EditText>(R.id.txtusername).text.toString()
                var strpassword  = findViewById<EditText>(R.id.txtpwd).text.toString()

                if (cd.isConnected(this@LoginActivity)) {
                    if (iCount == 1) {
                        loadLogo(this@LoginActivity)
                        iCount = 0
                        // countClick is reset because this path shows no dialog and starts no
                        // request, so nothing else would clear it.
                        countClick = 0
                    } else {
                        if(appVersion.trim() != apiVersion.trim()) {
                            alertInstall(androidlink)
                            countClick = 0
                        } else {
                            // countClick is not reset here: loginRequest clears it on success, or
                            // showMessage clears it through alertDialog. A Volley error leaves it
                            // at 1 until a repeat tap schedules the reset.
                            login(strusername,strpassword)
                        }
                    }
                }else{
                    iCount = 1
                    // login sees no connection and shows the "no internet" message instead of
                    // sending a request.
                    login(strusername,strpassword)
                    countClick = 0
                }
                setFullScreen()
            } else {
                // double click
                Handler().postDelayed({
                    countClick = 0
                }, 2000)
            }

            // The spinner is hidden after 2 seconds on every tap, whether or not the request has
            // answered.
            Handler().postDelayed({
                val bar: ProgressBar = findViewById(R.id.proCircular)
                bar.visibility = View.GONE
            }, 2000)

        }
        //end-calling login function

        //start-changelanguage
        val language = myPreference.language!!
        changeLanguageRealtime(language)
        findViewById<ImageView>(R.id.ivFlagId).setOnClickListener {
            changeLanguageRealtime("id")
        }
        findViewById<ImageView>(R.id.ivFlagEn).setOnClickListener {
            changeLanguageRealtime("en")
        }
        //end-changelanguage

        if (cd.isConnected(this)) {
            loadLogo(this)
            // Both requests are asynchronous. Their callbacks run on the main thread only after
            // onCreate returns, so the pubIP read from preferences below is overwritten once the
            // fresh IP arrives.
            getPublicIP()
            iCount = 0
        } else {
            iCount = 1
        }

        //start-get publicip incase error
        val pip = pref.getString("publicip", "203.0.113.10")
        pubIP = pip.toString()
        //end-get publicip

        //start-appversion
        appVersion = "1.0.4"
        findViewById<TextView>(R.id.tvVersion).setText("v"+appVersion)
        //end-appversion
    }

    /**
     * Fetches app info and fills apiVersion, androidlink, newtab and httpUri when the response
     * code is "1". Any other code leaves the fields unchanged, and errors are only logged.
     */
    fun loadLogo(context: Context) {
        var url = "http://app.example/index.php?page=app_info"
        var que = Volley.newRequestQueue(context)
        var postRequest1 = object: StringRequest(Request.Method.POST,url,
            Response.Listener<String> { response ->

                if (response != null) {
                    val gson = Gson()
                    // The response is parsed twice: Gson reads only the code, and org.json reads
                    // the nested data object.
                    val myjson = gson.fromJson(response,UserEntity.DomainInfo::class.java)
                    if(myjson.code == "1"){
                        val data = JSONObject(response).getJSONObject("data")
                        apiVersion = data.getString("android_version")
                        androidlink = data.getString("android_link")
                        var arrnewtab = data.getJSONArray("new_tab")
                        var len = arrnewtab.length()
                        // Joins new_tab entries with "##": ["a","b","c"] gives "a##b##c". An empty
                        // array runs no iterations, so newtab keeps its previous value.
                        for (i in 0..len-1) {
                            if(i == 0) {
                                newtab = arrnewtab.get(i).toString()
                            } else {
                                newtab += ("##"+arrnewtab.get(i).toString())
                            }
                        }
                        httpUri = data.getString("domain")
                    }
                }

            },Response.ErrorListener { error ->
                Log.d("888",error.message.toString())
            }){

            override fun getParams(): MutableMap<String, String> {
                var params = HashMap<String, String>()
                val gApp = GlobalVariable()
                var webid = gApp.gweb_id

                params.put("web_id",webid)
                return params
            }
        }
        que.add(postRequest1)
    }

    /**
     * Shows a fixed-size dialog of 700×600 pixels. Install opens the given link in whatever app
     * handles ACTION_VIEW; if none exists, the error is logged and the dialog stays open.
     */
    fun alertInstall(url: String) {
        val mDView = LayoutInflater.from(this).inflate(R.layout.alert_install, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(mDView)
        val dialog = builder.show()
        dialog.window!!.setLayout(700, 600)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        mDView.findViewById<Button>(R.id.btnInstall).setText("Install")

        mDView.findViewById<Button>(R.id.btnCloseInstall).setOnClickListener {
            dialog.dismiss()
        }
        mDView.findViewById<Button>(R.id.btnInstall).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                startActivity(intent)
            } catch (err: ActivityNotFoundException) {
                Log.d("888",err.message.toString())
            }
        }
        // Only a button closes the dialog, because taps outside it are ignored.
        dialog.setCanceledOnTouchOutside(false)
    }

    //start-changelanguage
    fun changeLanguageRealtime(lang: String) {
        var context = WrapperLanguage.wrap(this, lang)
        var resour = context.resources
        findViewById<Button>(R.id.btnRegister).setText(resour.getString(R.string.Register))
        val btnLogin = findViewById<View>(R.id.btnLoginProgress)
        btnLogin.findViewById<TextView>(R.id.tvProgressbar).setText(resour.getString(R.string.Login))
        findViewById<EditText>(R.id.txtusername).setHint(resour.getString(R.string.Username))
        findViewById<EditText>(R.id.txtpwd).setHint(resour.getString(R.string.Password))

        myPreference.language = lang
        // The selected flag is dimmed to 0.5 alpha. Any code other than "id" or "en" updates the
        // texts but leaves both flags unchanged.
        if (lang == "id") {
            findViewById<ImageView>(R.id.ivFlagId).setAlpha(0.5f)
            findViewById<ImageView>(R.id.ivFlagEn).setAlpha(1.0f)
        } else if (lang == "en") {
            findViewById<ImageView>(R.id.ivFlagId).setAlpha(1.0f)
            findViewById<ImageView>(R.id.ivFlagEn).setAlpha(0.5f)
        }
    }

    /**
     * Runs before onCreate. It builds myPreference and wraps the base context so resources follow
     * the stored language from the start.
     */
    override fun attachBaseContext(newBase: Context) {
        myPreference = MyPreference(newBase)
        super.attachBaseContext(WrapperLanguage.wrap(newBase, myPreference.language!!))
    }
    //end-changelanguage

    fun getPublicIP() {
        val url = "https://api.ipify.org?format=json"
        var que = Volley.newRequestQueue(this)
        val postRequest1 = JsonObjectRequest(
            Request.Method.GET,url,null,
            Response.Listener<JSONObject> { response ->
                val pref = this.getPreferences(Context.MODE_PRIVATE)
                val edit = pref.edit()
                pubIP = response.get("ip").toString()
                edit.putString("publicip", pubIP)

                edit.commit()
            },Response.ErrorListener { err ->
                Log.d("888",err.message.toString())
            })
        que.add(postRequest1)
    }

    /**
     * The "empty data" message appears only when both inputs are empty. If just one field is
     * filled, the request is still sent.
     */
    fun login(username: String, password: String) {
        val cd = ConnectionDetector()
        if (cd.isConnected(this)) {
            if (username.isEmpty() && password.isEmpty()) {
                showMessage("3")
            } else {
                loginRequest(this@LoginActivity, username, password)
            }
        } else {
            showMessage("1")
        }
    }

    /**
     * Codes "1", "2" and "3" come from this class. Other values are the msg field of a failed
     * login response. Any unmatched code gets the generic default text.
     */
    fun showMessage(msg: String) {
        var context1 = WrapperLanguage.wrap(this, myPreference.language!!)
        var resour1 = context1.resources
        var strCancel = resour1.getString(R.string.Cancel)
        when (msg) {
            "1" -> { alertDialog(resour1.getString(R.string.No_internet_connection),
                                resour1.getString(R.string.Please_turn_on_your_internet), strCancel)}
            "2" -> { alertDialog(resour1.getString(R.string.Incorrect),
                                resour1.getString(R.string.Please_input_again), strCancel)}
            "3" -> { alertDialog(resour1.getString(R.string.Data_empty),
                                resour1.getString(R.string.Please_input_your_data), strCancel)}
            "-1" -> { alertDialog(resour1.getString(R.string.Incorrect),
                                resour1.getString(R.string.User_suspended), strCancel)}
            "-2" -> { alertDialog(resour1.getString(R.string.Incorrect),
                                resour1.getString(R.string.Username_and_password_not_match), strCancel)}
            "-3" -> { alertDialog(resour1.getString(R.string.Incorrect),
                                resour1.getString(R.string.Empty_some_data_requirement), strCancel)}
            "-4" -> { alertDialog(resour1.getString(R.string.Please_waiting),
                                resour1.getString(R.string.Loginmany), strCancel)}
            else -> { alertDialog("Defualt!", "Defualt",strCancel) }
        }
    }

    /**
     * Every message dialog ends by resetting countClick, so the login button works again after an
     * error.
     */
    fun alertDialog(setT: String, msg: String, strCancel: String) {
        val mDView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_internet, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(mDView)
        val dialog = builder.show()
        dialog.window!!.setLayout(700, 600)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        mDView.findViewById<TextView>(R.id.tvTitle).setText(setT)
        mDView.findViewById<TextView>(R.id.tvContent).setText(msg)
        mDView.findViewById<Button>(R.id.btnCancel).setText(strCancel)

        mDView.findViewById<Button>(R.id.btnCloseInternet).setOnClickListener {
            dialog.dismiss()
        }
        mDView.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
            setFullScreen()
        }
        // Back or any other cancel reapplies immersive mode; button dismissals do it themselves or
        // leave it as it is.
        dialog.setOnCancelListener {
            setFullScreen()
        }
        countClick = 0
    }

    //start-disable backpress
    override fun onBackPressed() {
        setFullScreen()
    }
    //end-disable backpress

    fun clearPreferences() {
        val pref = this.getPreferences(Context.MODE_PRIVATE)
        val edit = pref.edit()
        edit.putString("username", "")
        edit.putString("password", "")
        edit.commit()
    }

    /**
     * RSA with PKCS#1 padding. For a 2048-bit key the input is limited to 245 bytes, and longer
     * text makes doFinal throw. Base64.DEFAULT output includes line breaks.
     */
    fun encrypt(message: String, key: String): String {
        val publicKey = key.toPublickey()
        val cipher = Cipher.getInstance(CRYPTO_TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        val encryptedBytes = cipher.doFinal(message.toByteArray(StandardCharsets.UTF_8))
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
    }

    /**
     * Expects the Base64 form of an X.509 SubjectPublicKeyInfo key. Bad input throws, and
     * loginRequest's catch logs it.
     */
    fun String.toPublickey(): PublicKey{
        val publicBytes = Base64.decode(this, Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(publicBytes)
        val keyFactory = KeyFactory.getInstance(CRYPTO_METHOD)
        val pubKey = keyFactory.generatePublic(keySpec)
        return pubKey
    }

    //start-call-api-login
    fun loginRequest(context: Context ,username: String,password: String) {
        var url = "https://app.example/?page=login_submitter"
        var que = Volley.newRequestQueue(context)
        var postRequest1 = object: StringRequest(Request.Method.POST,url,
            Response.Listener<String> { response ->
                if(response != null) {
                    val gson = Gson()
                    val myjson = gson.fromJson(response,UserEntity.MineUserInfo::class.java)
                    val code = myjson.code
                    val msg = myjson.msg
                    if(code == "1"){

                        val gApp = GlobalVariable()
                        var webids = gApp.gweb_id
                        var usernames = myjson.data.useracc
                        var passwords = myjson.data.password
                        var froms = gApp.fromWhere
                        var ipss = pubIP
                        var mysess = myjson.data.session_id
                        var userids = myjson.data.user_id

                        // Saves the username from the response together with the password as
                        // typed, not the password field from the response.
                        savePreferences(usernames,password)

                        val plainText = webids + "**" + usernames + "**" + passwords + "**" + ipss + "**" + froms +
                            "**" + mysess + "**" + userids
                        try {
                            var keys = encrypt(plainText, gApp.pubKey)
                            // Replaces the three Base64 characters that have meaning in URLs:
                            // "ab+/c=" becomes "ab._c-". Line breaks from Base64.DEFAULT remain.
                            keys = keys.replace("+", ".").replace("/","_").replace("=","-")

                            //start-go-main-page
                            val intent = Intent(this@LoginActivity, MainActivity::class.java)
                            intent.putExtra("userid", userids)
                            intent.putExtra("sessid", mysess)
                            intent.putExtra("keys", keys)
                            intent.putExtra("httpUri", httpUri)
                            intent.putExtra("newtab", newtab)
                            startActivity(intent)
                            countClick = 0
                            overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left)
                            //end-go-main-page

                        } catch (err: Exception) {
                            Log.d("888key",err.message.toString())
                        }

                    }else{
                        showMessage(msg)
                    }
                }
            },Response.ErrorListener { error ->
                Log.d("888",error.message.toString())
            }){

            override fun getParams(): MutableMap<String, String> {
                var params = HashMap<String, String>()
                val gApp = GlobalVariable()
                var webid = gApp.gweb_id
                var IPs = pubIP + " - " + gApp.fromWhere
                var frm = gApp.fromWhere

                params.put("username",username)
                params.put("password",password)
                params.put("web_id",webid)
                params.put("IP",IPs)
                params.put("from",frm)
                return params
            }
        }
        que.add(postRequest1)
    }
    //end-call-api-login

    //start-savedata-preferenece-username
    fun savePreferences(username: String, password: String) {
        val pref = this.getPreferences(Context.MODE_PRIVATE)
        val edit = pref.edit()
        edit.putString("username", username)
        edit.putString("password", password)
        edit.commit()
    }
    //end-savedata-preferenece-username

    //start-deactivate-blackindicator
    fun setFullScreen() {
        // The immersive flags exist only from KitKat on, so older devices keep their system bars.
        // Sticky mode lets the bars reappear briefly on a swipe.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            or View.SYSTEM_UI_FLAG_FULLSCREEN //hide status bar
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }
    //end-deactivate-blackindicator

    //start-deactivate-statusbar
    fun hideStatusBar() {
        // Removes the title bar and sets the window's fullscreen flag, which hides the status bar
        // for the life of this window.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }
    //end-deactivate-statusbar

}
