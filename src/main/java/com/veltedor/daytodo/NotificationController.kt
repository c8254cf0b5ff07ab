/*
 * Shows one daily reminder notification and schedules it for the next 08:00 through WorkManager.
 * showNotification registers the channel, then posts a notification whose tap opens MainActivity
 * and whose dismissal broadcasts back to this receiver. scheduleNotification computes the delay to
 * 08:00 and enqueues a NotificationTask carrying the channel and text data. Every path shares the
 * same notification ID and work tag, so at most one reminder is shown and one is pending, and
 * cancelNotifications clears both.
 */
package com.veltedor.daytodo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.Calendar
import java.util.concurrent.TimeUnit

class NotificationController: BroadcastReceiver() {

    companion object {
        /**
         * Posting again under this fixed ID replaces the current notification, and onReceive and
         * cancelNotifications rely on it to remove that notification.
         */
        private val NOTIFICATION_UNIQUE_ID = 1001
        val EXTRA_MODE = "extra_mode"
        val MODE_NOTIFICATION_DISMISSED = 102
        val MODE_NOTIFICATION_MAIN = 103
        val ACTION = "com.veltedor.daytodo.NotificationController.ACTION"
        val CHANNEL = "daytodo_notifications"

        private fun createChannel(context: Context, channelName: String,
                                     channelDescription: String) {
            // Channels exist only on API 26 and later, so older versions skip this. Creating an
            // existing channel again only updates its name and description, so calling it on every
            // show is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel =
                    NotificationChannel(
                        CHANNEL,
                        channelName,
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                notificationChannel.description = channelDescription

                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as
                            NotificationManager
                notificationManager.createNotificationChannel(notificationChannel)
            }
        }

        fun showNotification(context: Context, channelName: String,
            channelDescription: String, text: String, appTitle: String) {
            createChannel(context, channelName, channelDescription)

            val notificationIntent = Intent(context, MainActivity::class.java)
            // SINGLE_TOP delivers the tap to a MainActivity already on top of its task instead of
            // stacking a new one, and the extra marks the launch as coming from the notification.
            notificationIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            notificationIntent.putExtra(
                EXTRA_MODE,
                MODE_NOTIFICATION_MAIN
            )
            val notificationPendingIntent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0)


            val deleteIntent = Intent(
                context,
                NotificationController::class.java
            ) //listen delete intent by receiver
            // onReceive discards any broadcast whose action differs, so this action must stay
            // equal to ACTION.
            deleteIntent.action = ACTION
            deleteIntent.putExtra(
                EXTRA_MODE,
                MODE_NOTIFICATION_DISMISSED
            )
            val closeReceiverIntent = PendingIntent.getBroadcast(
                context,
                2, deleteIntent, 0)

            val builder = NotificationCompat.Builder(context, CHANNEL)
            builder.setSmallIcon(R.drawable.ic_daytodo_ntf)
            builder.setContentTitle(appTitle)
            builder.setContentText(text)
            val bigTextStyle = NotificationCompat.BigTextStyle()
            bigTextStyle.bigText(text)
            builder.setStyle(bigTextStyle)
            builder.priority = NotificationCompat.PRIORITY_DEFAULT
            builder.setContentIntent(notificationPendingIntent)
            builder.setDeleteIntent(closeReceiverIntent)
            // Auto-cancel removes the notification when it is tapped, while swiping it away fires
            // the delete intent instead.
            builder.setAutoCancel(true)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(NOTIFICATION_UNIQUE_ID, builder.build())
        }

        fun scheduleNotification(context: Context, channel: String,
                channelDescription: String, text: String, appTitle: String) {
            val nowCalendar = Calendar.getInstance()

            val dueDate = Calendar.getInstance()
            dueDate[Calendar.HOUR_OF_DAY] = 8
            dueDate[Calendar.MINUTE] = 0
            dueDate[Calendar.SECOND] = 0
            // Once 08:00 today has passed, the next reminder is due at 08:00 tomorrow.
            if (!dueDate.after(nowCalendar)) {
                dueDate.add(Calendar.HOUR_OF_DAY, 24)
            }


            // For example, at 21:30 the due time is 08:00 the next day, so the delta is 10.5
            // hours, which is 37800 seconds.
            val millisecondsDelta = dueDate.timeInMillis - nowCalendar.timeInMillis

            // Integer division truncates to whole seconds and drops up to 999 ms of delay.
            val secondsDelta = millisecondsDelta / 1000

            val workRequestBuilder =
                OneTimeWorkRequest.Builder(NotificationTask::class.java)
            workRequestBuilder.setInitialDelay(secondsDelta, TimeUnit.SECONDS)

            workRequestBuilder.setInputData(
                NotificationTask.createInputData(channel,
                    channelDescription, text, appTitle)
            )

            workRequestBuilder.addTag("com.veltedor.daytodo.NotificationTask.TAG")
            val notificationWork = workRequestBuilder.build()

            val instance = WorkManager.getInstance(context)
            // Cancelling by the shared tag before enqueueing leaves only one pending reminder, so
            // repeated calls reschedule it rather than stacking copies.
            instance.cancelAllWorkByTag("com.veltedor.daytodo.NotificationTask.TAG")
            instance.enqueue(notificationWork)
        }

        fun cancelNotifications(context: Context) {
            //Dismiss notification
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The same ID used by showNotification removes whatever reminder is on screen.
            // Cancelling by tag then drops any scheduled task.
            notificationManager.cancel(NOTIFICATION_UNIQUE_ID)

            //Cancel work
            val instance = WorkManager.getInstance(context)
            instance.cancelAllWorkByTag("com.veltedor.daytodo.NotificationTask.TAG")
        }

    }
    override fun onReceive(context: Context, intent: Intent) {
        if (!ACTION.equals(intent.action)){
            return
        }

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification is removed for any mode that arrives with the matching action.
        notificationManager.cancel(NOTIFICATION_UNIQUE_ID)

        // A missing extra yields -1, which matches no branch below.
        val mode = intent.getIntExtra(EXTRA_MODE, -1)

        when(mode) {
            MODE_NOTIFICATION_DISMISSED -> {
                //notification dismissed
            }
        }
    }

}
