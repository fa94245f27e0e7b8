/*
 * Wraps the API 26 NotificationChannel and Notification.Builder constructors in inlined calls, so
 * callers get a channel or a channel-bound builder.
 */
package com.zalmerex.app

// API 26+ helpers that forward to NotificationChannel / Notification.Builder.
@androidx.annotation.RequiresApi(android.os.Build.VERSION_CODES.O)
@Suppress("NOTHING_TO_INLINE")
object NotificationHelpers {
  /**
   * Only builds the channel object; the notification manager must still register it.
   */
  inline fun createNotificationChannel(id: String, name: CharSequence, importance: Int): android.app.NotificationChannel =
    android.app.NotificationChannel(id, name, importance)
  /**
   * Notifications from this builder post to channelId.
   */
  inline fun createBuilder(context: android.content.Context, channelId: String): android.app.Notification.Builder =
    android.app.Notification.Builder(context, channelId)
}
