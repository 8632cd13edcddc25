/*
 * Drives the register screen opened from the login screen. It covers the verification code button,
 * loading banks and each bank's currencies, and the form checks with their dialogs. It also covers
 * a registration that logs in and opens the main page, and the refusal of a repeated username.
 * Bank and currency lists and replies arrive asynchronously, so the tests wait on the main looper.
 */
package com.midazo.idolacash

import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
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

/** The register screen, as the login screen's Register button opens it. */
@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {

    private fun startRegister(): RegisterActivity {
        val login = startLogin()
        login.findViewById<Button>(R.id.btnRegister).performClick()
        val register = Robolectric.buildActivity(RegisterActivity::class.java, next(login, RegisterActivity::class.java)).setup().get()
        // curId leaves "0" once the lists have arrived, which marks the screen as ready.
        waitFor("banks and currencies") { register.curId != "0" }
        return register
    }

    private fun Spinner.items() = (0 until adapter.count).map { adapter.getItem(it).toString() }

    /**
     * Calls the check with every field valid unless a case overrides one; the sixth argument,
     * 1234, is the code to match, so code 4321 gives the mismatch message.
     */
    private fun RegisterActivity.check(username: String = "newbie", password: String = "secret1", conpwd: String = "secret1",
                                       bank: String = "11", currency: String = "1", bankacc: String = "New Bie",
                                       bankno: String = "5550001", email: String = "newbie@mail.example",
                                       tel: String = "0811222333", code: String = "1234") =
        registerCheckinvalid(username, password, conpwd, "", code, "1234", currency, bank, bankacc, bankno, email, tel)

    @Test
    fun showsAFourDigitCodeThatATapRenews() {
        val register = startRegister()
        val button = register.findViewById<Button>(R.id.btnshowcode)
        // Five taps give five codes; each must be four digits, at least two must differ, and
        // rndCode holds the last shown.
        val codes = (1..5).map { button.performClick(); button.text.toString() }
        assertTrue(codes.all { it.matches(Regex("\\d{4}")) })
        assertTrue(codes.toSet().size > 1)
        assertEquals(register.rndCode, codes.last())
    }

    @Test
    fun loadsTheBanksAndEachBanksCurrencies() {
        val register = startRegister()
        val banks = register.findViewById<Spinner>(R.id.spnBank)
        val currencies = register.findViewById<Spinner>(R.id.spnCurrency)
        assertEquals(listOf("BCA", "Mandiri", "BRI"), banks.items())
        assertEquals(listOf("IDR", "USD"), currencies.items())

        // Index 2 is BRI; choosing it sets bank_id and reloads the currency list with only IDR.
        banks.setSelection(2)
        waitFor("BRI's currencies") { register.bank_id == "14" && currencies.items() == listOf("IDR") }
        banks.setSelection(0)
        waitFor("BCA's currencies") { currencies.items() == listOf("IDR", "USD") }
        currencies.setSelection(1)
        // Choosing USD sets curId to 2.
        waitFor("the currency") { register.curId == "2" }
    }

    @Test
    fun checksTheFormBeforeSending() {
        MyPreference(app).language = "id"
        val register = startRegister()
        // Each case breaks one field and expects its message, except the first, which empties
        // several and expects the general one, so that message wins over the single-field ones.
        val cases = listOf<Pair<() -> Boolean, Int>>(
            { register.check(username = "", password = "", conpwd = "", currency = "0", code = "") } to R.string.Please_input_your_data,
            { register.check(username = "") } to R.string.please_enter_data_username,
            { register.check(password = "") } to R.string.please_enter_data_password,
            { register.check(conpwd = "") } to R.string.please_enter_data_confirm_password,
            { register.check(bank = "0") } to R.string.Please_select_bank,
            { register.check(currency = "0") } to R.string.please_enter_data_currency,
            { register.check(bankacc = "") } to R.string.Bank_account_unavailable,
            { register.check(bankno = "") } to R.string.Please_enter_your_bank_account_number,
            { register.check(email = "") } to R.string.Please_enter_your_valid_email,
            { register.check(tel = "") } to R.string.Please_enter_your_valid_phone_number,
            { register.check(code = "") } to R.string.please_enter_data_verify_code_empty,
            { register.check(conpwd = "secret2") } to R.string.your_password_not_match,
            { register.check(code = "4321") } to R.string.your_code_not_match)
        for ((check, message) in cases) {
            assertFalse(check())
            assertEquals(listOf(text("id", R.string.Incorrect), text("id", message)), shownDialog())
        }
        // With every default in place the check passes.
        assertTrue(register.check())

        // The button checks what is on screen; with the text fields empty but a currency chosen,
        // the username message is shown.
        register.findViewById<View>(R.id.btnRegisterProgress).performClick()
        assertEquals(text("id", R.string.please_enter_data_username), shownDialog()[1])
        // Without a network the check fails with the no-connection title even though every value
        // is valid.
        shadowOf(register.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertFalse(register.check())
        assertEquals(text("id", R.string.No_internet_connection), shownDialog()[0])
    }

    @Test
    fun registersLogsInAndRefusesTheSameUsernameAgain() {
        val register = startRegister()
        // Fills every field with valid values, using the code the screen shows, then taps
        // register.
        fun send() {
            mapOf(R.id.txtaccname to "newbie", R.id.txtpwd to "secret1", R.id.txtconpwd to "secret1",
                R.id.txtBankAcc to "New Bie", R.id.txtBankNum to "5550001", R.id.txtEmail to "newbie@mail.example",
                R.id.txtPhoneNum to "0811222333", R.id.txtconcode to register.rndCode)
                .forEach { (id, value) -> register.findViewById<EditText>(id).setText(value) }
            register.findViewById<View>(R.id.btnRegisterProgress).performClick()
        }
        send()
        val main = next(register, MainActivity::class.java)
        val session = main.getStringExtra("sessid")!!
        val user = main.getStringExtra("userid")!!
        val ip = register.intent.getStringExtra("pubIP")
        // The keys carry the same fields as a login, with the public IP handed on from the login
        // screen.
        assertEquals("1**newbie**secret1**$ip**android**$session**$user", api.readKeys(main.getStringExtra("keys")!!))
        val login = startLogin()
        // Registering saves the new credentials, which the next login screen shows.
        assertEquals("newbie", login.findViewById<EditText>(R.id.txtusername).text.toString())
        assertEquals("secret1", login.findViewById<EditText>(R.id.txtpwd).text.toString())

        val before = ShadowDialog.getLatestDialog()
        send()
        waitFor("the refusal") { ShadowDialog.getLatestDialog() != before }
        // The same username again is refused with a Warning dialog; no language is saved, so it is
        // in English.
        assertEquals(listOf("Warning", "This username has been used."), shownDialog())
    }

    @Test
    fun backOpensTheLoginScreen() {
        val register = startRegister()
        register.findViewById<Button>(R.id.btnBack).performClick()
        // next fails unless the login screen is the activity started.
        next(register, LoginActivity::class.java)
    }
}
