/*
 * Immutable holders for three server reply shapes, each with a code and a message: a member
 * profile, a bare logout reply, and domain and app download settings. Every field is a non-null
 * String.
 */
package com.midazo.idolacash

/**
 * Acts only as a namespace; the nested classes need no instance of it.
 */
class UserEntity {
    data class MineUserInfo(
        val code: String,
        val msg : String,
        val data: Data
    )

    /**
     * Balance and level arrive as text, so callers must convert them before doing arithmetic.
     */
    data class Data(
        val user_id: String,
        val agent_id: String,
        val balance: String,
        val session_id: String,
        val full_name: String,
        val id_mod_currency: String,
        val currency_name: String,
        val id_mod_bank: String,
        val address_bank: String,
        val bank_acc_name: String,
        val bank_acc_no: String,
        val mem_level: String,
        val tel: String,
        val email: String,
        val open_time: String,
        val gppoker_on: String,
        val poker_id: String,
        val referral_name: String,
        val referral_id: String,
        val useracc: String,
        val password: String
    )

    data class DataLogout(
        val code: String,
        val msg : String
    )

    /**
     * Uses errMsg where the other replies use msg.
     */
    data class DomainInfo(
        val code: String,
        val errMsg: String,
        val data: DataDomain
    )

    /**
     * Version fields are text, so comparing them needs parsing.
     */
    data class DataDomain(
        val domain: String,
        val logo: String,
        val app_icon: String,
        val ios_link_cn: String,
        val ios_link: String,
        val android_link: String,
        val download_page: String,
        val dir: String,
        val app_name: String,
        val ios_version: String,
        val android_version: String
    )

}
