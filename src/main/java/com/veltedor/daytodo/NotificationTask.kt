/*
 * A WorkManager worker carries the reminder's four strings from scheduling to display.
 * createInputData packs them under fixed keys, and doWork reads them back and hands them to
 * NotificationController.showNotification.
 */
package com.veltedor.daytodo

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Shows the reminder when the request that scheduleNotification enqueued is due. */
class NotificationTask(context: Context, params: WorkerParameters): Worker(context, params) {

    companion object {
        /**
         * Order matters: createInputData zips values onto these keys by position and doWork
         * destructures them in the same order, so reordering one side alone swaps fields.
         */
        private val KEYS = listOf("channel", "channel_description", "text", "app_title")

        fun createInputData(channel: String, channelDescription: String, text: String, appTitle: String): Data =
            Data.Builder().putAll(KEYS.zip(listOf(channel, channelDescription, text, appTitle)).toMap()).build()
    }

    override fun doWork(): Result {
        val (channel, channelDescription, text, appTitle) = KEYS.map { inputData.getString(it)!! }
        NotificationController.showNotification(applicationContext, channel, channelDescription, text, appTitle)
        return Result.success()
    }
}
