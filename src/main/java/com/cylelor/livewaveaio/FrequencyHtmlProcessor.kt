/*
 * Turns frequency-like numbers in an HTML page's visible text into buttons that carry a data-freq
 * attribute, and leaves all markup unchanged. injectFrequencyButtons walks the SKIPPED matches in
 * order and passes only the text between them through buttonize, which applies FREQUENCY.
 * HEAD_INJECTION is not inserted by this object.
 */
package com.cylelor.livewaveaio

/**
 * プロキシしたHTMLの本文中の周波数（例: 118.100, 126.2）を、
 * タップすると WebSocket で送信されるボタンに置き換える。
 */
object FrequencyHtmlProcessor {

    // </head> の直前に挿入する、ボタンのスタイルと送信用スクリプト
    const val HEAD_INJECTION = """
        <style>
            .lw-freq { background:#0284c7; color:#fff; border:none; border-radius:4px;
                       padding:1px 6px; margin:0 1px; font:inherit; cursor:pointer; }
            .lw-freq:active { background:#0F2544; }
        </style>
        <script src="/serial.js"></script>
        <script src="/jogdial.js"></script>
    """

    // タグ、コメント、<script>/<style> の中身は置き換えない
    private val SKIPPED = Regex(
        """<script\b.*?</script>|<style\b.*?</style>|<!--.*?-->|<[^>]*>""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )

    // 2〜3桁.1〜3桁。IPアドレスやバージョン番号のような、より長いドット区切りの数字の一部は除く
    private val FREQUENCY = Regex("""(?<![\d.])\d{2,3}\.\d{1,3}(?!\d|\.\d)""")

    /**
     * Appends the text gaps after buttonizing them and copies each skipped match verbatim, so
     * tags, comments and script/style bodies come out unchanged.
     */
    fun injectFrequencyButtons(html: String): String {
        val out = StringBuilder()
        var textStart = 0
        for (skipped in SKIPPED.findAll(html)) {
            // For "a 118.1<b>", the gap "a 118.1" is buttonized and "<b>" is copied as is.
            out.append(buttonize(html.substring(textStart, skipped.range.first))).append(skipped.value)
            // range.last is inclusive, so the next gap starts one past it.
            textStart = skipped.range.last + 1
        }
        // The text after the last skipped match goes through buttonize too. With no matches, the
        // whole input is buttonized.
        return out.append(buttonize(html.substring(textStart))).toString()
    }

    private fun buttonize(text: String): String =
        FREQUENCY.replace(text) {
            """<button type="button" class="lw-freq" data-freq="${it.value}">${it.value}</button>"""
        }
}
