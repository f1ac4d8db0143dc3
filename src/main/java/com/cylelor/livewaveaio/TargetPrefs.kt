package com.cylelor.livewaveaio

import android.content.Context

/**
 * 送信対象（rigctldホストIP）を設定値として永続化する。
 * 現在の対象に加え、複数の対象IPをスロットに登録できる。
 */
object TargetPrefs {

    private const val PREFS_NAME = "livewave_prefs"
    private const val KEY_TARGET_HOST = "target_host"
    private const val KEY_SLOT_PREFIX = "target_host_slot_"
    const val DEFAULT_HOST = "127.0.0.1"
    const val SLOT_COUNT = 4

    fun getHost(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The elvis operator covers the nullable platform return; an unset key yields
        // DEFAULT_HOST.
        return prefs.getString(KEY_TARGET_HOST, DEFAULT_HOST) ?: DEFAULT_HOST
    }

    fun setHost(context: Context, host: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_TARGET_HOST, host).apply()
    }

    /** スロットに登録されたIPを返す。未登録なら null。 */
    fun getSlotHost(context: Context, slot: Int): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_SLOT_PREFIX + slot, null)
    }

    fun setSlotHost(context: Context, slot: Int, host: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Slot 2 is stored under "target_host_slot_2"; apply updates memory at once and writes to
        // disk in the background.
        prefs.edit().putString(KEY_SLOT_PREFIX + slot, host).apply()
    }
}
