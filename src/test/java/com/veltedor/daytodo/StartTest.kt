/*
 * Checks the real start path: the manifest's start-up provider is created as a device would create
 * it, and launching MainActivity must then leave one enqueued reminder request.
 */
package com.veltedor.daytodo

import androidx.startup.InitializationProvider
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start: the host creates the manifest's start-up provider, as a device would, and launches MainActivity. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startSchedulesTheReminder() {
        // The authority must match the provider's manifest entry.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.veltedor.daytodo.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val work = WorkManager.getInstance(activity).getWorkInfosByTag("com.veltedor.daytodo.NotificationTask.TAG").get().single()
        lateinit var input: Data
        // WorkInfo does not carry the input Data, so it is read from WorkManager's stored work
        // spec on another thread and joined, which sets input before it is used.
        thread { input = WorkManagerImpl.getInstance(activity).workDatabase.workSpecDao().getWorkSpec("${work.id}")!!.input }.join()
        println("Started: $work, input: $input")
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        val (channel, description, text, title) = listOf(R.string.channel_name, R.string.channel_description,
            R.string.reminder_text, R.string.app_title).map(activity::getString)
        // Data equality compares keys and values, so any string stored under the wrong key fails
        // the check.
        assertEquals(NotificationTask.createInputData(channel, description, text, title), input)
    }
}
