package com.midazo.idolacash.adapter

import android.content.Context
import android.widget.ArrayAdapter

/** The bank spinner's adapter: each row shows the bank's name. */
class BankAdapter(context: Context, list: ArrayList<BankModel>) :
    ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, list.map { it.name })

/** The currency spinner's adapter: each row shows the currency's name. */
class CustomAdapter(context: Context, list: ArrayList<UserModel>) :
    ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, list.map { it.name })
