/*
 * Tells UartService whether SDR++ owns the front window, and launches SDR++ when asked. onCreate
 * and onDestroy set the companion instance only while the system runs the service.
 * bringSdrppToForeground is called statically and does nothing but log when no instance exists.
 */
package com.cylelor.livewaveaio

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.util.Log
import android.view.accessibility.AccessibilityEvent

/**
 * ユーザーがユーザー補助で有効にすると動くサービス。
 * 前面のアプリが SDR++ かどうかを UartService へ伝え、SDR++ を前面に出す。
 */
class JogDialAccessibilityService : AccessibilityService() {

    companion object {
        private const val TAG = "LW_A11Y"
        private const val SDRPP_PACKAGE = "org.sdrpp.sdrpp"

        /**
         * This is null before onCreate and after onDestroy. It is the only way static callers
         * reach a Context.
         */
        private var instance: JogDialAccessibilityService? = null

        /** SDR++ を前面に出す。サービスが無効、または SDR++ が未インストールならログのみ。 */
        fun bringSdrppToForeground() {
            // A mutable companion var cannot be smart-cast after a null check, so it is read into
            // a local first.
            val svc = instance
            if (svc == null) {
                Log.w(TAG, "accessibility service not enabled: SDR++ not brought to front")
                return
            }
            val launch = svc.packageManager.getLaunchIntentForPackage(SDRPP_PACKAGE)
            if (launch == null) {
                Log.w(TAG, "SDR++ ($SDRPP_PACKAGE) not installed")
                return
            }
            // This flag is needed because the start comes from a service context, not from an
            // activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            svc.startActivity(launch)
            Log.d(TAG, "SDR++ brought to front")
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // Only window state changes mark a new front app. Other event types are ignored.
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        // Any other package reports false, including this app and the launcher.
        UartService.setSdrppForeground(pkg == SDRPP_PACKAGE)
    }

    override fun onInterrupt() {
        // 何もしない
    }
}
