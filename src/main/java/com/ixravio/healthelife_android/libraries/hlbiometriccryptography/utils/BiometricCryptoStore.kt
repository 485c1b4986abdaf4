/*
 * Keeps biometric-related strings and a three-state preference in one private SharedPreferences
 * file. Each entry's name is derived from a key the caller supplies. For key "user", the stored
 * value lives under "user", its IV under "useriv" and the preference under "userBIO_AUTH_PREF".
 * Every write uses commit(), so it finishes synchronously before the call returns.
 */
package com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils

import android.content.Context
import android.content.SharedPreferences

class BiometricCryptoStore {
    companion object {
        const val PREF_STORE: String = "HLIFE_STORE"
        const val BIO_AUTH_PREF:String = "BIO_AUTH_PREF"

        @JvmStatic
        fun saveAuthPref(context: Context, pref: AUTH_PREF, keyToSaveUnder: String) {
            getSharedPreferences(context).edit().putInt(keyToSaveUnder + BIO_AUTH_PREF, pref.value).commit()
        }

        @JvmStatic
        fun getAuthPref(context: Context, keySavedUnder: String): AUTH_PREF {
            // A missing preference reads as NOT_SET, because NOT_SET's int is the default.
            return AUTH_PREF.from(getSharedPreferences(context).getInt(keySavedUnder + BIO_AUTH_PREF, AUTH_PREF.NOT_SET.value))
        }

        @JvmStatic
        internal fun getSharedPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE)
        }

        @JvmStatic
        fun getStoredIvParamsForKey(context: Context, keySavedUnder: String): String {
            // A missing entry comes back as the empty string, the same as a cleared one.
            return getSharedPreferences(context).getString(keySavedUnder+"iv","")!!
        }

        @JvmStatic
        fun getStoredValueForKey(context: Context, keySavedUnder: String): String {
            return getSharedPreferences(context).getString(keySavedUnder,"")!!
        }

        @JvmStatic
        fun saveIvParamsForKey(context: Context, keyToSaveUnder: String, ivToSave: String) {
            getSharedPreferences(context).edit().putString(keyToSaveUnder + "iv", ivToSave).commit()
        }

        @JvmStatic
        fun saveKey(context: Context, keyToSaveUnder: String, stringToSave: String) {
            getSharedPreferences(context).edit().putString(keyToSaveUnder, stringToSave).commit()
        }

        enum class AUTH_PREF (val value:Int) {
            NOT_SET (0),
            DISABLED (1),
            FP_ENABLED (2);

            companion object {
                /**
                 * Maps a stored int back to its constant; an int that matches no constant makes
                 * first throw NoSuchElementException.
                 */
                fun from(findValue: Int): AUTH_PREF = AUTH_PREF.values().first { it.value == findValue }
            }
        }

    }
}
