/*
 * On creation the activity passes four string resources to
 * NotificationController.scheduleNotification, which enqueues the daily reminder; no content view
 * is set.
 */
package com.veltedor.daytodo

import android.app.Activity
import android.os.Bundle

class MainActivity: Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationController.scheduleNotification(this,
            getString(R.string.channel_name), getString(R.string.channel_description),
            getString(R.string.reminder_text), getString(R.string.app_title))
    }
}
