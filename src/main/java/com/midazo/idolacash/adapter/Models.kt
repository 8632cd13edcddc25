package com.midazo.idolacash.adapter

/** A row of the bank spinner: id_mod_bank and bank_name. */
data class BankModel(val id: String, val name: String)

/** A row of the currency spinner: currency and currency_name. */
data class UserModel(val id: String, val name: String)
