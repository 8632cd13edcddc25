/*
 * Runs a sign-up screen that fetches bank rows from a remote endpoint, fills a bank spinner, and
 * on each bank choice fetches again to fill a currency spinner, storing the picks in bank_id and
 * curId. A four-digit captcha made on the device is shown on a button and compared with what the
 * user types. The register button runs local checks and posts a signup form. A "1" reply chains
 * into a login post, whose success saves credentials, RSA-encrypts a "**"-joined session string
 * and opens MainActivity with it. Server codes map to localized dialogs, each of which also renews
 * the captcha.
 */
package com.midazo.idolacash

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.midazo.idolacash.adapter.BankAdapter
import com.midazo.idolacash.adapter.BankModel
import com.midazo.idolacash.adapter.CustomAdapter
import com.midazo.idolacash.adapter.MyPreference
import com.midazo.idolacash.adapter.UserModel
import com.midazo.idolacash.adapter.WrapperLanguage

import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import org.json.JSONObject

class RegisterActivity : AppCompatActivity()
{
    //value
    lateinit var myPreference: MyPreference
    /**
     * CRYPTO_METHOD names the KeyFactory algorithm used by toPublickey, and CRYPTO_TRANSFORM
     * selects the Cipher in encrypt.
     */
    val CRYPTO_METHOD  = "RSA"
    val CRYPTO_BITS = 2048
    val CRYPTO_TRANSFORM = "RSA/ECB/PKCS1Padding"

    /**
     * Language code for the localized dialog strings, set in attachBaseContext; a stored "in" is
     * turned into "id" here.
     */
    var langs = ""
    /**
     * Holds the captcha currently shown. generateCaptcha replaces it, and the register click
     * passes a snapshot of it to registerCheckinvalid as showcode.
     */
    var rndCode = ""
    /**
     * Tap counter for the register button. Work is done only when an increment brings it to
     * exactly 1, and it is set back to 0 afterwards.
     */
    var countClick = 0
    /**
     * Selected currency id, where "0" means none chosen yet. The currency spinner writes it, and
     * the delayed retry in onCreate reads it.
     */
    var curId = "0"
    /**
     * Selected bank id, where "0" means none chosen. The bank spinner writes it, and
     * registerCheckinvalid rejects "0".
     */
    var bank_id = "0"
    //open link
    var httpUri = ""
    /**
     * httpUri and newtab are copied from the launching intent in onCreate and handed unchanged to
     * MainActivity after a successful login.
     */
    var newtab = ""

    /**
     * Plays the reverse slide animation whenever this screen closes.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies immersive flags at start; they are applied again after taps on the empty form
        // area and when dialogs are cancelled.
        setFullScreen()
        setContentView(R.layout.activity_register)

        // When offline, the no-internet dialog (code "1") is shown instead of loading banks. The
        // 4000 ms retry further down loads them later if a connection appears.
        val cd = ConnectionDetector()
        if(cd.isConnected(this)) {
            loadBank()
        }else{
            showMessageLogin("1")
        }
        //Choose nothing
        var lnlg = findViewById<LinearLayout>(R.id.lnRegisterForm)
        // A tap on the bare form background brings back full screen and hides the soft keyboard.
        lnlg.setOnClickListener {
            setFullScreen()
            hideKeyboard()
        }
        //back
        var btbBack = findViewById<Button>(R.id.btnBack)
        // Starts LoginActivity instead of finishing, so this activity stays on the back stack
        // beneath it.
        btbBack.setOnClickListener {
            val intent = Intent(this@RegisterActivity, LoginActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }
        //captcha
        generateCaptcha()
        var bShowCaptcha = findViewById<Button>(R.id.btnshowcode)
        bShowCaptcha.setOnClickListener {
            generateCaptcha()
        }
        //getting parameters
        val intent = getIntent()
        // The !! operators throw NullPointerException if any of the three extras is absent, so the
        // caller must supply all of them. pubIP is captured by the click listener and later sent
        // as the ip field.
        val pubIP = intent.getStringExtra("pubIP")!!
        httpUri = intent.getStringExtra("httpUri")!!
        newtab = intent.getStringExtra("newtab")!!
        //Click log progress
        findViewById<View>(R.id.btnRegisterProgress).setOnClickListener(object : View.OnClickListener
        {
            // Reads every field at tap time, validates it, and queues the signup post; the
            // progress view stays up for 2000 ms whatever the result.
            override fun onClick(it: View?) {
                val proRegister:View= findViewById(R.id.proRegister)
                proRegister.visibility= View.VISIBLE
                // With countClick at 0, this tap makes it 1, the form is handled, and the count is
                // reset to 0 in the same call. A count above 1 only schedules a reset 2000 ms
                // later.
                countClick++
                if(countClick == 1)
                {
                    var username = findViewById<EditText>(R.id.txtaccname).text.toString()
                    var password = findViewById<EditText>(R.id.txtpwd).text.toString()
                    var conpwd = findViewById<EditText>(R.id.txtconpwd).text.toString()
                    var referral = findViewById<EditText>(R.id.txtreferal).text.toString()
                    var code = findViewById<EditText>(R.id.txtconcode).text.toString()
                    // showcode and currencyid are snapshots taken now, so a captcha or spinner
                    // change after this tap does not affect this submission.
                    var showcode = rndCode
                    var currencyid = curId
                    var bankno = findViewById<EditText>(R.id.txtBankNum).text.toString()
                    var bankacc = findViewById<EditText>(R.id.txtBankAcc).text.toString()
                    var email = findViewById<EditText>(R.id.txtEmail).text.toString()
                    var tel = findViewById<EditText>(R.id.txtPhoneNum).text.toString()
                    // registerCheckinvalid shows its own dialog for the first rule that fails and
                    // returns false; the request is queued only when it returns true.
                    if(registerCheckinvalid(username, password, conpwd, referral,code, showcode, currencyid,bank_id, bankacc,bankno,email,tel))
                    {
                        registerRequest(this@RegisterActivity,
                            username,
                            password,
                            currencyid,code,
                            pubIP,
                            referral,bank_id,
                            bankacc,bankno,
                            email,tel)
                        // A new captcha appears at once, while the typed code already captured in
                        // code is what the post sends.
                        generateCaptcha()
                    }
                    countClick = 0
                }else{
                    Handler().postDelayed({
                        countClick = 0
                    }, 2000) // Milliseconds
                }
                // Hides the progress view on a fixed timer, not when the request finishes.
                Handler().postDelayed({
                    proRegister.visibility= View.GONE
                }, 2000) // Milliseconds
            }
        })

        // Retries after 4000 ms if no currency has been picked and the device is online. loadBank
        // then installs a fresh bank adapter.
        Handler().postDelayed({
            if(curId == "0" && cd.isConnected(this)) {
                loadBank()
            }
        }, 4000) // Milliseconds
    }
    /**
     * Posts the signup form. A reply code of "1" chains into loginRequest with the same username,
     * password and ip. Any other code goes to showMessageRegister, keyed by the reply's msg field.
     * Volley errors are only logged, and no dialog appears.
     */
    fun registerRequest(context: Context, usernames:String,
                        passwords:String,
                        currencyids:String,
                        captchas:String,
                        ips:String,
                        referrals:String,
                        bank_id:String,
                        bankacc:String,
                        bankno:String,
                        email:String,
                        tel:String
    )
    {
        val url = "https://api-host.example/?page=signup_submitter"
        // A new Volley request queue is created on every call.
        val que = Volley.newRequestQueue(context)
        val postRequest: StringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->

                if(response != null) {
                    // getString throws JSONException when "code" or "msg" is missing; there is no
                    // try block around these reads.
                    val root = JSONObject(response)
                    var code = root.getString("code")
                    var msg = root.getString("msg")

                    if(code == "1") {
                        // Inside the listener lambda, this is still the activity, so the activity
                        // serves as the Context for the login queue.
                        loginRequest(this, usernames, passwords, ips)
                    }else{
                        showMessageRegister(msg)
                    }
                }
            }, Response.ErrorListener { error ->
                Log.d("888", error.message.toString())
            }){
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                val gApp = GlobalVariable()
                var webid = gApp.gweb_id
                var IPs = ips + " - " + gApp.fromWhere
                val frm = gApp.fromWhere

                params["web_id"] = webid
                params["useracc"] = usernames
                params["password"] = passwords
                params["currency"] = currencyids
                params["captcha"] = captchas
                params["ip"] = IPs
                params["from"] = frm
                params["referrall_id"] = referrals
                params["bank"] = bank_id
                params["bankaccount"] = bankacc
                params["bankno"] = bankno
                params["email"] = email
                params["tel"] = tel

                return params
            }
        }
        que.add(postRequest)
    }
    /**
     * Posts the login form and parses the reply with Gson into UserEntity.MineUserInfo. Code "1"
     * leads to MainActivity, while other codes are shown through showMessageLogin.
     */
    fun loginRequest(context: Context, username:String, password:String, pip:String)
    {
        val url = "https://api-host.example/?page=login_submitter"
        val que = Volley.newRequestQueue(context)
        val postRequest: StringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->

                if(response != null) {
                    val gson = Gson()
                    val myjson = gson.fromJson(response, UserEntity.MineUserInfo::class.java)
                    var code = myjson.code
                    var msg = myjson.msg

                    // Only code "1" reads myjson.data, so data is used only on the success path.
                    if(code == "1") {
                        var gApp = GlobalVariable()
                        var webids = gApp.gweb_id
                        var usernames = myjson.data.useracc
                        var passwords = myjson.data.password
                        var froms = gApp.fromWhere
                        var ipss = pip
                        var mysess = myjson.data.session_id
                        var userids = myjson.data.user_id
                        // Saves the server's useracc together with the password parameter typed by
                        // the user, not data.password.
                        savePreferences(usernames, password)

                        var strPlainText = webids + "**" + usernames + "**" + passwords + "**" + ipss + "**" + froms + "**" + mysess + "**" + userids
                        try {
                            // encrypt returns Base64.DEFAULT text; "+", "/" and "=" are swapped
                            // for ".", "_" and "-", and any line breaks it contains are kept. With
                            // a 2048-bit key, PKCS#1 padding caps the plaintext at 245 bytes; a
                            // longer plaintext throws and reaches the catch below.
                            val keys = encrypt(strPlainText, gApp.pubKey).replace("+",".").replace("/","_").replace("=","-")

                            val intent = Intent(this@RegisterActivity, MainActivity::class.java)
                            intent.putExtra("userid", userids)
                            intent.putExtra("sessid", mysess)
                            intent.putExtra("keys", keys)
                            intent.putExtra("httpUri", httpUri)
                            intent.putExtra("newtab", newtab)
                            startActivity(intent)
                            // Set back to 0 only on the path that opens MainActivity.
                            countClick = 0
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        }
                        catch (err : Exception){
                            // A key-parsing or encryption failure is only logged; the user stays
                            // on this screen and no dialog is shown.
                            Log.d("888key", err.message.toString())
                        }
                    }else{
                        // The login reply's msg is used as the key into showMessageLogin's codes
                        // "-1" to "-4".
                        showMessageLogin(msg)
                    }
                }
            }, Response.ErrorListener { error ->
                Log.d("888", error.message.toString())
            }){
            // Login uses the field names "username" and "IP", while signup sends "useracc" and
            // lowercase "ip". The IP value is built in the same "address - from" form.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                val gApp = GlobalVariable()
                var webid = gApp.gweb_id
                var IPs = pip + " - " + gApp.fromWhere
                val frm = gApp.fromWhere

                params["username"] = username
                params["password"] = password
                params["web_id"] = webid
                params["IP"] = IPs
                params["from"] = frm

                return params
            }
        }
        que.add(postRequest)
    }
    //check
    fun registerCheckinvalid(username:String, password:String, conpwd:String, referral:String, code:String, showcode:String, currencyid:String,bank_id:String, bankacc:String, bankno:String, email:String, tel:String):Boolean
    {
        val context: Context = WrapperLanguage.wrap(this, langs)
        val resour = context.resources
        val cd = ConnectionDetector()
        if(cd.isConnected(this))
        {
            // Fires only when all five listed inputs are empty together, giving one general
            // prompt. A partly filled form falls through to the checks for each field.
            if(username.isEmpty() && password.isEmpty() && conpwd.isEmpty() && currencyid == "0" &&  code.isEmpty()){
                var m = resour.getString(R.string.Please_input_your_data)
                var t = resour.getString(R.string.Incorrect)
                alertDialog(t,m)
                findViewById<EditText>(R.id.txtaccname).requestFocus()
                return false
            }else if(username.isEmpty()){
                var m = resour.getString(R.string.please_enter_data_username)
                var t = resour.getString(R.string.Incorrect)
                alertDialog(t,m)
                findViewById<EditText>(R.id.txtaccname).requestFocus()
                return false
            }else if(password.isEmpty()){
                var m = resour.getString(R.string.please_enter_data_password)
                var t = resour.getString(R.string.Incorrect)
                alertDialog(t,m)
                findViewById<EditText>(R.id.txtpwd).requestFocus()
                return false
            }else if(conpwd.isEmpty()){
                var m = resour.getString(R.string.please_enter_data_confirm_password)
                var t = resour.getString(R.string.Incorrect)
                alertDialog(t,m)
                findViewById<EditText>(R.id.txtconpwd).requestFocus()
                return false
            }else if(bank_id == "0"){
                var m = resour.getString(R.string.Please_select_bank)
                var t = resour.getString(R.string.Incorrect)
                alertDialog(t,m)
                return false
            }else if(currencyid == "0"){
                var m = resour.getString(R.string.please_enter_data_currency)
                var t = resour.getString(R.string.Incorrect)
                alertDialog(t,m)
                return false
            }else if(bankacc.isEmpty()){
                var m = resour.getString(R.string.Bank_account_unavailable)
                var t = resour.getString(R.string.Incorrect)
                alertDialog(t,m)
                findViewById<EditText>(R.id.txtBankAcc).requestFocus()
                return false
            }else if(bankno.isEmpty()){
                var m = resour.getString(R.string.Please_enter_your_bank_account_number)
                var t = resour.getString(R.string.Incorrect)
                alertDialog(t,m)
                findViewById<EditText>(R.id.txtBankNum).requestFocus()
                return false
            }else if(email.isEmpty()){
                var m = resour.getString(R.string.Please_enter_your_valid_email)
                var t = resour.getString(R.string.Incorrect)
                alertDialog(t,m)
                findViewById<EditText>(R.id.txtEmail).requestFocus()
                return false
            }else if(tel.isEmpty()){
                var m = resour.getString(R.string.Please_enter_your_valid_phone_number)
                var t = resour.getString(R.string.Incorrect)
                alertDialog(t,m)
                findViewById<EditText>(R.id.txtPhoneNum).requestFocus()
                return false
            }else if(code.isEmpty()){
                var m = resour.getString(R.string.please_enter_data_verify_code_empty)
                var t = resour.getString(R.string.Incorrect)
                alertDialog(t,m)
                findViewById<EditText>(R.id.txtconcode).requestFocus()
                return false
            }else if(password != conpwd && password != ""){
                var m = resour.getString(R.string.your_password_not_match)
                var t = resour.getString(R.string.Incorrect)
                alertDialog(t,m)
                findViewById<EditText>(R.id.txtconpwd).requestFocus()
                return false
            }else if(code != showcode){
                var m = resour.getString(R.string.your_code_not_match)
                var t = resour.getString(R.string.Incorrect)
                alertDialog(t,m)
                findViewById<EditText>(R.id.txtconcode).requestFocus()
                return false
            }
        }else{
            // Offline, the no-internet dialog is shown; it also renews the captcha through
            // showMessageLogin.
            showMessageLogin("1")
            return false
        }
        return true
    }
    //create captcha
    fun generateCaptcha()
    {
        // Four independent digits from 0 to 9, so leading zeros are possible and there are 10,000
        // codes. The result is shown as the button's label.
        rndCode = ""
        var rnds = (0..9).random().toString()
        var rnd2 = (0..9).random().toString()
        var rnd3 = (0..9).random().toString()
        var rnd4 = (0..9).random().toString()
        rndCode = rnds + rnd2 + rnd3 + rnd4
        findViewById<Button>(R.id.btnshowcode).setText(rndCode)
    }
    //language
    override fun attachBaseContext(newBase: Context?) {
        // Runs before onCreate, so myPreference and langs are set before any other method uses
        // them. The !! operators throw if the base context or the stored language is null.
        myPreference = MyPreference(newBase!!)
        val lang = myPreference.getLanguage()
        if(lang == "in")
        {
            langs = "id"
        }else{
            langs = lang.toString()
        }
        // The base context is wrapped with the stored code itself. For example, a stored "in"
        // gives a base wrapped with "in" and dialogs wrapped with "id".
        super.attachBaseContext(WrapperLanguage.wrap(newBase, lang!!))
    }
    //Message
    fun showMessageLogin(msg:String)
    {
        // Wraps the activity with langs so the strings below follow the chosen language.
        val context: Context = WrapperLanguage.wrap(this, langs)
        val resour = context.resources
        var m = ""
        var t = ""
        // Codes "1" to "3" come from checks on the device, and "-1" to "-4" from the login reply.
        // Any other string shows fixed placeholder text.
        when(msg)
        {
            "1" -> {
                m = resour.getString(R.string.Please_turn_on_your_internet)
                t = resour.getString(R.string.No_internet_connection)
                alertDialog(t,m)
            }
            "2" -> {
                m = resour.getString(R.string.Please_input_again)
                t = resour.getString(R.string.Incorrect)
                alertDialog(t,m)
            }
            "3" -> {
                m = resour.getString(R.string.Please_input_your_data)
                t = resour.getString(R.string.Data_empty)
                alertDialog(t,m)
            }
            "-1" -> {
                m = resour.getString(R.string.User_suspended)
                t = resour.getString(R.string.Incorrect)
                alertDialog(t,m)
            }
            "-2" -> {
                m = resour.getString(R.string.Username_and_password_not_match)
                t = resour.getString(R.string.Incorrect)
                alertDialog(t,m)
            }
            "-3" -> {
                m = resour.getString(R.string.Empty_some_data_requirement)
                t = resour.getString(R.string.Incorrect)
                alertDialog(t,m)
            }
            "-4" -> {
                m = resour.getString(R.string.Loginmany)
                t = resour.getString(R.string.Please_waiting)
                alertDialog(t,m)
            }
            else -> alertDialog("Defualt!", "Defualt")
        }
        // Runs after every dialog here, so the user must type the new code on the next attempt.
        generateCaptcha()
    }
    fun showMessageRegister(msg:String)
    {
        // Uses the same language wrapping as showMessageLogin, with "Warnning" as the title for
        // every known signup code.
        val context: Context = WrapperLanguage.wrap(this, langs)
        val resour = context.resources
        var m = ""
        var t = ""
        // Keys are the signup reply's msg values. A code missing from this list, such as "-8",
        // falls to the placeholder dialog.
        when(msg)
        {
            "-1" -> {
                m = resour.getString(R.string.User_names_containing_special_symbols)
                t = resour.getString(R.string.Warnning)
                alertDialog(t,m)
            }
            "-2" -> {
                m = resour.getString(R.string.Bank_account_unavailable)
                t = resour.getString(R.string.Warnning)
                alertDialog(t,m)
            }
            "-3" -> {
                m = resour.getString(R.string.Incorrect_information)
                t = resour.getString(R.string.Warnning)
                alertDialog(t,m)
            }
            "-4" -> {
                m = resour.getString(R.string.Username_has_been_used)
                t = resour.getString(R.string.Warnning)
                alertDialog(t,m)
            }
            "-5" -> {
                m = resour.getString(R.string.Bank_account_number_has_been_used)
                t = resour.getString(R.string.Warnning)
                alertDialog(t,m)
            }
            "-6" -> {
                m = resour.getString(R.string.Phone_number_has_been_used)
                t = resour.getString(R.string.Warnning)
                alertDialog(t,m)
            }
            "-7" -> {
                m = resour.getString(R.string.Field_referral_cannot_empty)
                t = resour.getString(R.string.Warnning)
                alertDialog(t,m)
            }
            "-9" -> {
                m = resour.getString(R.string.Full_name_has_been_used)
                t = resour.getString(R.string.Warnning)
                alertDialog(t,m)
            }
            "-10" -> {
                m = resour.getString(R.string.Bank_account_name_has_been_used)
                t = resour.getString(R.string.Warnning)
                alertDialog(t,m)
            }
            "-11" -> {
                m = resour.getString(R.string.Email_has_been_used)
                t = resour.getString(R.string.Warnning)
                alertDialog(t,m)
            }
            "-12" -> {
                m = resour.getString(R.string.Invalid_phone_number)
                t = resour.getString(R.string.Warnning)
                alertDialog(t,m)
            }
            "-13" -> {
                m = resour.getString(R.string.Invalid_verification_code)
                t = resour.getString(R.string.Warnning)
                alertDialog(t,m)
            }
            "-20" -> {
                m = resour.getString(R.string.Line_can_only_contain_alphanumeric)
                t = resour.getString(R.string.Warnning)
                alertDialog(t,m)
            }
            "-30" -> {
                m = resour.getString(R.string.Invalid_contact_number)
                t = resour.getString(R.string.Warnning)
                alertDialog(t,m)
            }
            else -> alertDialog("Defualt!", "Defualt")
        }
        // A new captcha after each signup failure, so the code typed for the rejected attempt
        // cannot be reused.
        generateCaptcha()
    }
    //alertdialog
    fun alertDialog(setT:String, msg:String){
        // Inflates the custom layout and shows it before setting the texts, which still update the
        // shown dialog because the view is already attached.
        val mDView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_internet, null)
        //alertdialog builder
        val mBulder = AlertDialog.Builder(this).setView(mDView)
        //show dialog
        val mAlertDialog = mBulder.show()
        //ui
        mDView.findViewById<TextView>(R.id.tvTitle).setText(setT)
        mDView.findViewById<TextView>(R.id.tvContent).setText(msg)
        // Fixed size of 700 by 600 pixels; the transparent window background lets the layout's own
        // background show instead of the default frame.
        mAlertDialog.window!!.setLayout(700, 600)
        mAlertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The close button only dismisses. The cancel button and a cancel by back press or outside
        // tap also apply full screen again.
        mDView.findViewById<Button>(R.id.btnCloseInternet).setOnClickListener {
            mAlertDialog.dismiss()
        }
        mDView.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            mAlertDialog.dismiss()
            setFullScreen()
        }
        mAlertDialog.setOnCancelListener {
            setFullScreen()
        }
    }
    /**
     * Posts web_id, keeps rows whose type is "2", drops repeated bank names while keeping the
     * first id seen, and installs the bank adapter. Example: (A,id1,2),(A,id2,2),(B,id3,1) gives
     * only A/id1.
     */
    private fun loadBank() {
        // The listener below captures this list, so a spinner position indexes straight into it.
        var list: ArrayList<BankModel> = ArrayList()
        val url = "https://api-host.example/index.php?page=get_bankacc_submitter"
        val que = Volley.newRequestQueue(this)
        val postRequest: StringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                if(response != null)
                {
                    val root = JSONObject(response)
                    var code = root.getString("code")
                    // getJSONArray throws when "data" is missing, even on a code other than "1".
                    var data = root.getJSONArray("data")

                    var arraylist = ArrayList <BankModel> ()
                    if(code == "1")
                    {
                        for (i in 0 until data.length())
                        {
                            //get bank from json
                            var item = data.getJSONObject(i)
                            var bank_name = item.getString("bank_name")
                            var id_mod_bank = item.getString("id_mod_bank")
                            var type2 = item.getString("type")
                            if(type2 == "2"){
                                arraylist.add(BankModel(id_mod_bank,bank_name))
                            }
                        }

                        for (i in 0 until arraylist.size) {
                            if (!containsBank(list, arraylist[i].name))
                            {
                                list.add(BankModel(arraylist[i].id,arraylist[i].name))
                            }
                        }

                        var status =  findViewById<Spinner>(R.id.spnBank)
                        status!!.adapter = BankAdapter(this,list)
                        // A Spinner normally reports its first selection once laid out, so the
                        // first bank's currencies load without a tap.
                        findViewById<Spinner>(R.id.spnBank).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            override fun onNothingSelected(parent: AdapterView<*>?) {
                            }
                            override fun onItemSelected(
                                parent: AdapterView<*>?,
                                view: View?,
                                position: Int,
                                id: Long
                            ) {
                                // Every bank selection starts a new currency fetch from the
                                // network, which replaces the currency adapter.
                                bank_id = list[position].id
                                loadCurrency(bank_id)
                            }
                        }
                    }else{
                        Log.d("88888", "Zero")
                    }
                }else{
                    Log.d("88888", "Data Empty!")
                }
            }, Response.ErrorListener { error ->
                Log.d("88888", error.message.toString())
            }){
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                val gApp = GlobalVariable()
                var webid = gApp.gweb_id
                params["web_id"] = webid

                return params
            }
        }
        que.add(postRequest)
    }
    /**
     * Linear match by name, so deduplicating n rows costs up to n²/2 comparisons.
     */
    fun containsBank(list: ArrayList<BankModel>, names: String): Boolean {
        for (item in list) {
            if (item.name == names) {
                return true
            }
        }
        return false
    }
    /**
     * Uses the same endpoint as loadBank but keeps rows whose id_mod_bank equals id_bank and whose
     * type is "2", removing duplicates by currency_name. For id_bank "0" the filter is skipped and
     * an empty adapter is installed.
     */
    fun loadCurrency(id_bank:String?) {
        var list: ArrayList<UserModel> = ArrayList()
        val url = "https://api-host.example/index.php?page=get_bankacc_submitter"
        val que = Volley.newRequestQueue(this)
        val postRequest: StringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener { response ->
                if(response != null)
                {
                    val root = JSONObject(response)
                    var code = root.getString("code")
                    var data = root.getJSONArray("data")

                    var arraylist = ArrayList <UserModel> ()
                    if(code == "1")
                    {
                        // A null id_bank is not equal to "0", so it passes this check but then
                        // matches no row.
                        if(id_bank != "0") {
                            for (i in 0 until data.length()) {
                                //get currency from json
                                var item = data.getJSONObject(i)
                                var cur_id = item.getString("currency")
                                var cur_name = item.getString("currency_name")
                                var id_mod_bank = item.getString("id_mod_bank")
                                var type2 = item.getString("type")
                                if (id_mod_bank == id_bank && type2 == "2") {
                                    arraylist.add(UserModel(cur_id, cur_name))
                                }
                            }

                            for (i in 0 until arraylist.size) {
                                if (!contains(list, arraylist[i].name)) {
                                    list.add(UserModel(arraylist[i].id, arraylist[i].name))
                                }
                            }
                        }
                        var status =  findViewById<Spinner>(R.id.spnCurrency)
                        status!!.adapter = CustomAdapter(this,list)
                        findViewById<Spinner>(R.id.spnCurrency).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            override fun onNothingSelected(parent: AdapterView<*>?) {
                            }
                            override fun onItemSelected(
                                parent: AdapterView<*>?,
                                view: View?,
                                position: Int,
                                id: Long
                            ) {
                                // When the list is empty no selection is reported, so curId keeps
                                // its earlier value.
                                curId = list[position].id
                            }
                        }
                    }else{
                        Log.d("88888", "Zero")
                    }
                }else{
                    Log.d("88888", "Data Empty!")
                }
            }, Response.ErrorListener { error ->
                Log.d("88888", error.message.toString())
            }){
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                val gApp = GlobalVariable()
                var webid = gApp.gweb_id
                params["web_id"] = webid

                return params
            }
        }
        que.add(postRequest)
    }
    /**
     * Same linear name check as containsBank, for UserModel rows.
     */
    fun contains(list: ArrayList<UserModel>, names: String): Boolean {
        for (item in list) {
            if (item.name == names) {
                return true
            }
        }
        return false
    }
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    /**
     * Parses the key, encrypts the UTF-8 bytes as one RSA PKCS#1 v1.5 block and returns Base64
     * text. Random padding makes repeated calls with equal input give different output.
     */
    fun encrypt(message: String, key: String): String {
        val pubKey = key.toPublickey()
        val cipher = Cipher.getInstance(CRYPTO_TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, pubKey)

        val encryptedBytes = cipher.doFinal(message.toByteArray(StandardCharsets.UTF_8))
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
    }
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun String.toPublickey(): PublicKey {
        val keyBytes = Base64.decode(this, Base64.DEFAULT)
        val spec = X509EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance(CRYPTO_METHOD)
        return keyFactory.generatePublic(spec)
    }
    //store
    fun savePreferences(username:String, password:String) {
        // The file is named by LoginActivity's simple class name and written in private mode.
        // commit writes synchronously, and its boolean result is ignored.
        val pref = getSharedPreferences(LoginActivity::class.java.simpleName, Context.MODE_PRIVATE)
        val edit = pref.edit()
        edit.putString("username", username)
        edit.putString("password", password)
        edit.commit()
    }
    //Full screen.
    fun setFullScreen()
    {
        // Below API 19 nothing is changed. Above it, sticky immersive mode lets a swipe show the
        // bars for a moment before they hide again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        // hide status bar
                        View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }
    //hide Keyboard
    fun AppCompatActivity.hideKeyboard() {
        // Hides the keyboard only when some view has focus, then asks the window to keep the soft
        // input hidden when it next gains focus.
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }
}
