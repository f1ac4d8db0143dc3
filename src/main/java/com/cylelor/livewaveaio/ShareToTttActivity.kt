/*
 * Handles text shared from other apps: it pulls out the first http(s) URL, prepends the local
 * proxy prefix and opens the result with ACTION_VIEW. When nothing looks like a URL, it shows a
 * toast instead. The activity has no UI and finishes right after either outcome.
 */
package com.cylelor.livewaveaio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

/**
 * 他アプリの共有メニューから呼び出され、
 * 共有されたURLを http://127.0.0.1:8765/<URL> 形式に変換して、
 * 既定のブラウザで開く。
 */
class ShareToTttActivity : Activity() {

    companion object {
        private const val PROXY_PREFIX = "http://127.0.0.1:8765/"

        /**
         * URL文字列をプロキシ形式に変換する。
         *  - 既にプロキシ形式ならそのまま返す
         *  - http(s) URL ならプロキシ形式へ付け替える
         *  - スキームなしで「.」を含み空白を含まない文字列は https:// を補ってからプロキシ形式にする
         * URLとみなせなければ null を返す。
         */
        fun buildPrefixedUrl(rawText: String): String? {
            if (rawText.isEmpty()) return null
            if (rawText.startsWith(PROXY_PREFIX)) return rawText

            var url = rawText
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                if (!url.contains(".") || url.contains(" ")) return null
                url = "https://$url"
            }
            return PROXY_PREFIX + url
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra becomes an empty string, which buildPrefixedUrl turns into null, so the
        // toast is shown.
        val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
        val url = extractUrl(sharedText)
        val prefixedUrl = buildPrefixedUrl(url)

        if (prefixedUrl == null) {
            Toast.makeText(applicationContext, "URLが見つかりませんでした: \"$sharedText\"", Toast.LENGTH_LONG).show()
        } else {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(prefixedUrl)))
        }
        finish()
    }

    private fun extractUrl(text: String): String {
        // 共有テキストにURL以外の文字列が含まれている場合を想定し、
        // 「http://」または「https://」ではじまる部分だけを抽出する
        val urlMatch = Regex("""https?://\S+""").find(text)
        // The match runs up to the next whitespace, so punctuation stuck to the URL stays in it;
        // with no match, the whole text is returned for buildPrefixedUrl to judge.
        if (urlMatch != null) return urlMatch.value
        return text
    }
}
