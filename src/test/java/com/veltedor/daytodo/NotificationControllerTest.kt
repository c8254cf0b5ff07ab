/*
 * Robolectric tests drive NotificationController against a test WorkManager and the shadowed
 * NotificationManager. schedule and pending cover the queued request, and show and shown cover the
 * posted notification. Each test then checks one effect: replacing a request, due time, delivery,
 * notification content, dismissal and cancellation.
 */
package com.veltedor.daytodo

import android.app.Notification.EXTRA_BIG_TEXT
import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.Notification.FLAG_AUTO_CANCEL
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper.getMainLooper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.veltedor.daytodo.NotificationController.Companion.ACTION
import com.veltedor.daytodo.NotificationController.Companion.EXTRA_MODE
import java.time.ZoneOffset
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit.HOURS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)!!
    /**
     * Same order as the list shown() returns, so one equality checks all four strings.
     */
    private val values = listOf("Channel", "Description", "Text", "Title")

    /**
     * Gives every test a fresh test WorkManager, which the helpers below need before any request
     * is enqueued.
     */
    @Before
    fun setUp() = WorkManagerTestInitHelper.initializeTestWorkManager(context)

    private fun schedule() = NotificationController.scheduleNotification(context, "Channel", "Description", "Text", "Title")

    private fun show() = NotificationController.showNotification(context, "Channel", "Description", "Text", "Title")

    /**
     * The tag must match the one scheduleNotification applies; keeping only ENQUEUED entries drops
     * finished or cancelled requests, so sizes count pending reminders alone.
     */
    private fun pending() = WorkManager.getInstance(context).getWorkInfosByTag("com.veltedor.daytodo.NotificationTask.TAG")
        .get().filter { it.state == WorkInfo.State.ENQUEUED }

    /** Channel name and description, then the posted reminder's text and title. */
    private fun shown(): List<Any?> {
        // 1001 is the id showNotification posts under; the string template turns the text
        // CharSequence into a String so it can equal the expected values.
        val channel = manager.getNotificationChannel(NotificationController.CHANNEL)
        val extras = shadowOf(manager).getNotification(1001).extras
        return listOf(channel.name, channel.description, "${extras.getCharSequence(EXTRA_TEXT)}", extras.getString(EXTRA_TITLE))
    }

    @Test
    fun schedulingAgainReplacesThePendingRequest() {
        schedule()
        schedule()
        assertEquals(1, pending().size)
    }

    @Test
    fun reminderIsDueAtTheNextEightOClock() {
        // Local hour now to whole hours until 08:00: today before 08:00, tomorrow after it.
        for ((hour, hoursToDue) in listOf(3 to 4L, 12 to 19L)) {
            val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC"))[Calendar.HOUR_OF_DAY]
            // Chooses the offset that puts local time at the wanted hour: with hour 3 and UTC hour
            // 10, (3 - 10 + 36) % 24 - 12 = -7, and 10 - 7 = 3. The +36 keeps the dividend
            // positive, so offsets stay in -12..11.
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((hour - utcHour + 36) % 24 - 12)))
            schedule()
            // The range is one hour wide because the minutes already past the current hour are
            // unknown, and at exactly hh:00 the delay equals the upper bound.
            assertTrue(pending().single().initialDelayMillis in HOURS.toMillis(hoursToDue)..HOURS.toMillis(hoursToDue + 1))
        }
    }

    @Test
    fun dueRequestShowsTheReminder() {
        schedule()
        // Marks the delay as elapsed, so the test WorkManager runs NotificationTask, which posts
        // the reminder that shown() then reads.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(pending().single().id)
        assertEquals(values, shown())
    }

    @Test
    fun showPostsTheReminder() {
        show()
        assertEquals(values, shown())
        val notification = shadowOf(manager).getNotification(1001)
        // savedIntent exposes the Intent wrapped inside each PendingIntent, so its target class,
        // flags and mode extra can be compared.
        val open = shadowOf(notification.contentIntent).savedIntent
        val delete = shadowOf(notification.deleteIntent).savedIntent
        assertEquals(listOf(R.drawable.ic_daytodo_ntf, "Text", FLAG_AUTO_CANCEL,
                MainActivity::class.java.name, Intent.FLAG_ACTIVITY_SINGLE_TOP, NotificationController.MODE_NOTIFICATION_MAIN,
                NotificationController::class.java.name, ACTION, NotificationController.MODE_NOTIFICATION_DISMISSED),
            listOf(notification.smallIcon.resId, "${notification.extras.getCharSequence(EXTRA_BIG_TEXT)}",
                notification.flags and FLAG_AUTO_CANCEL, open.component!!.className, open.flags, open.getIntExtra(EXTRA_MODE, 0),
                delete.component!!.className, delete.action, delete.getIntExtra(EXTRA_MODE, 0)))
    }

    @Test
    fun dismissRemovesTheReminderAndOtherActionsAreIgnored() {
        show()
        // An action other than ACTION sent to the receiver must leave the notification in place.
        context.sendBroadcast(Intent(context, NotificationController::class.java).setAction("other"))
        // Broadcasts are delivered only when the main looper runs, so it is idled before counting.
        shadowOf(getMainLooper()).idle()
        assertEquals(1, shadowOf(manager).size())
        // Sending the delete intent acts like the user swiping the reminder away.
        shadowOf(manager).getNotification(1001).deleteIntent.send()
        shadowOf(getMainLooper()).idle()
        assertEquals(0, shadowOf(manager).size())
    }

    @Test
    fun cancelRemovesTheReminderAndThePendingWork() {
        schedule()
        show()
        NotificationController.cancelNotifications(context)
        // One call must clear both the posted notification and the enqueued request.
        assertEquals(listOf(0, 0), listOf(shadowOf(manager).size(), pending().size))
    }
}
