/*
 * The launcher screen. It starts UartService, shows the frequency from the service's broadcasts
 * and from rigctl queries run on each resume, and edits the target host and slots kept in
 * TargetPrefs. The receiver is registered in onCreate and unregistered in onDestroy, so each
 * create needs a matching destroy. onResume and onPause tell UartService whether this screen is in
 * front.
 */
package com.cylelor.livewaveaio

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.util.Locale

/**
 * ランチャーから起動される画面。UartService を起動し、
 * 周波数・モードの表示、送信先ホストとスロットの設定、再生/停止を行う。
 */
class MainActivity : Activity() {

    private lateinit var freqText: TextView
    private lateinit var modeText: TextView
    private lateinit var hostEdit: EditText
    private lateinit var slotRow: LinearLayout

    // UartService からの周波数変化通知
    private val freqReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // When the intent has no frequency extra, the service's lastFreqMhz is shown instead.
            showFreq(intent.getDoubleExtra(UartService.EXTRA_FREQ_MHZ, UartService.lastFreqMhz))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        freqText = findViewById(R.id.freq_text)
        modeText = findViewById(R.id.mode_text)
        hostEdit = findViewById(R.id.host_edit)
        slotRow = findViewById(R.id.slot_row)

        // The service is started as a foreground service, so it keeps running apart from this
        // screen's lifecycle.
        startForegroundService(Intent(this, UartService::class.java))
        // 通知を表示するため、API 33 以降では通知の許可を求める
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // This class does not handle the permission result. If permission is denied,
            // notifications just stay hidden.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        // The label is filled before registering the receiver, so it shows the last known value
        // even if no broadcast arrives.
        showFreq(UartService.lastFreqMhz)
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering ACTION_FREQ_CHANGED here.
        registerReceiver(freqReceiver, IntentFilter(UartService.ACTION_FREQ_CHANGED), Context.RECEIVER_NOT_EXPORTED)

        hostEdit.setText(TargetPrefs.getHost(this))
        findViewById<Button>(R.id.save_button).setOnClickListener {
            // The host is trimmed, and an empty string is saved as is.
            val host = hostEdit.text.toString().trim()
            TargetPrefs.setHost(this, host)
            Toast.makeText(this, "送信先を保存: $host", Toast.LENGTH_SHORT).show()
        }

        // Adds one equal-width button per slot. Indices are 0-based but labels and toasts are
        // 1-based, so slot 0 shows as "1: ...".
        for (slot in 0 until TargetPrefs.SLOT_COUNT) {
            val button = Button(this)
            updateSlotLabel(button, slot)
            // タップ: スロットのホストを送信先にする
            button.setOnClickListener {
                val host = TargetPrefs.getSlotHost(this, slot)
                // A null host means the slot was never registered.
                if (host == null) {
                    Toast.makeText(this, "スロット${slot + 1}は未登録です", Toast.LENGTH_SHORT).show()
                } else {
                    TargetPrefs.setHost(this, host)
                    hostEdit.setText(host)
                    Toast.makeText(this, "送信先: $host", Toast.LENGTH_SHORT).show()
                }
            }
            // 長押し: 入力欄のホストをスロットに登録する
            button.setOnLongClickListener {
                // Stores the field's current text, even when it is empty, without changing the
                // active target.
                TargetPrefs.setSlotHost(this, slot, hostEdit.text.toString().trim())
                updateSlotLabel(button, slot)
                // Returning true consumes the long press, so no click fires after it.
                true
            }
            slotRow.addView(button, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }

        findViewById<Button>(R.id.play_button).setOnClickListener { UartService.setPlayingStateFromUi(true) }
        findViewById<Button>(R.id.stop_button).setOnClickListener { UartService.setPlayingStateFromUi(false) }
    }

    override fun onResume() {
        super.onResume()
        // Paired with setLiveWaveForeground(false) in onPause.
        UartService.setLiveWaveForeground(true)
        // 無線機の現在の周波数とモードを表示する
        RigctlSender.getFrequency(
            this,
            onResult = { hz -> runOnUiThread { showFreq(hz / 1_000_000.0) } },
            onError = { msg -> runOnUiThread { freqText.text = msg } }
        )
        // Both callbacks may run off the main thread, so each UI update goes through
        // runOnUiThread. Hz become MHz here: 145500000 becomes 145.5.
        RigctlSender.getMode(
            this,
            onResult = { mode -> runOnUiThread { modeText.text = mode } },
            onError = { msg -> runOnUiThread { modeText.text = msg } }
        )
    }

    override fun onPause() {
        UartService.setLiveWaveForeground(false)
        super.onPause()
    }

    override fun onDestroy() {
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(freqReceiver)
        super.onDestroy()
    }

    private fun showFreq(mhz: Double) {
        // Locale.ROOT keeps a dot as the decimal separator, so 145.5 shows as "145.500 MHz".
        freqText.text = String.format(Locale.ROOT, "%.3f MHz", mhz)
    }

    private fun updateSlotLabel(button: Button, slot: Int) {
        // An unset slot shows as "N: 未登録".
        button.text = "${slot + 1}: ${TargetPrefs.getSlotHost(this, slot) ?: "未登録"}"
    }
}
