/*
 * Builds an email intent holding the diagnostic text and the push token, and lets the user pick
 * the sending app through a chooser.
 */
package com.calnerel.main

import android.app.Activity
import android.content.Intent
import com.minyue.pianosong.R

/**
 * 把诊断信息（含消息推送 token）放进邮件 intent，经选择器发出。
 */
class ReportSender {
    companion object {
        fun send(to: String?, text: String, token: String?, activity: Activity) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "message/rfc822"
            // Without a recipient, the user fills in the address.
            if (to != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
            // A null token is written as the text null.
            intent.putExtra(Intent.EXTRA_TEXT, text + "\nToken:" + token)
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)))
        }
    }
}
