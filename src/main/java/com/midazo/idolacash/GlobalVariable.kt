package com.midazo.idolacash

/**
 * What every request to the web API sends: the site's id (web_id) and which client it comes from,
 * and the API's RSA public key (X.509, Base64) with which login encrypts the keys for the main page.
 */
class GlobalVariable {
    /**
     * Goes first in the keys that login encrypts, as in
     * "1**user**password**ip**android**session**userid".
     */
    val gweb_id = "1"
    val fromWhere = "android"
    val pubKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAv5EX7/mb2Pud30yXbdNT9VtB0WuJorcT1Pqn4hwABhdupj90YI+ZEK5O0Yxh9K/hvLh2QogQfagL1gUvjiHf1G8UYZ8INqzF3xbhcDhcjCrY+qjt9fOJW6cLMxtr9dAxXWZD40tx/NBi2OEEup0HFUifSRdVO0rZcs9DOObPuIFLZAURW9JlqLFITMZbY9KWKS2/9dD4GfsfMkHjsKENqq17zL1qP12lbMboW7cOBw5TNhY9sC2lehX75Sji4qBrRc8GBFyrAdVKozn/5cv2vJYsS2ECQh8aQdPcP/Hiw/xpdrPxhLEa+JCeNQ2qydKEVdgOH/LUnl8p7Y2ZTvCEQQIDAQAB"
}
