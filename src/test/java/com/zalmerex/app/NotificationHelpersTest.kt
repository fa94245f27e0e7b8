/*
 * Checks that the channel keeps the id, name and importance it was given, and that a notification
 * built from the helper's builder uses that channel id.
 */
package com.zalmerex.app

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationHelpersTest {
  @Test
  fun channelAndNotificationCarryTheChannelId() {
    val channel = NotificationHelpers.createNotificationChannel(
      "kiosk", "Kiosk", NotificationManager.IMPORTANCE_LOW)
    assertEquals("kiosk", channel.id)
    assertEquals("Kiosk", channel.name)
    assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)

    // The builder gets only the channel id, so the notification's channelId shows the id was
    // passed through.
    val notification = NotificationHelpers
      .createBuilder(RuntimeEnvironment.getApplication(), channel.id).build()
    assertEquals("kiosk", notification.channelId)
  }
}
