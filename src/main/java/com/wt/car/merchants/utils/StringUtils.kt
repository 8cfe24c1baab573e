package com.wt.car.merchants.utils

object StringUtils {

    /**
     * Wraps an html fragment so its text shows at fontSize px and its images fit the width.
     */
    fun getHtmlDataSetFontSize(html: String, fontSize: Int): String {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\">" +
                "<style>body{font-size:${fontSize}px;word-wrap:break-word;}img{max-width:100%;height:auto;}</style>" +
                "</head><body>$html</body></html>"
    }
}
