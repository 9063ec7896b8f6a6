/*
 * Re-arms the stored reminders through ReminderScheduler on any broadcast it gets, without
 * checking the intent's action.
 */
package com.sylenor.appp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import reminders.ReminderScheduler

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ReminderScheduler.reschedule(context)
    }
}
