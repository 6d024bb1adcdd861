// Stand-in for the IntelliJ Platform API: notifications that print a line.
package com.intellij.notification

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    /**
     * Only prints and publishes on the given project's bus; the platform also shows a balloon and,
     * for a null project, publishes on the application bus.
     */
    fun notify(project: Project?) {
        println("[notification $type] $title: $content")
        project?.messageBus?.syncPublisher(Notifications.TOPIC)?.notify(this)
    }
}

interface Notifications {
    fun notify(notification: Notification)

    companion object {
        @JvmField
        val TOPIC: Topic<Notifications> = Topic("Notifications", Notifications::class.java)
    }
}

class NotificationGroup(val displayId: String) {
    fun createNotification(title: String, content: String, type: NotificationType) =
        Notification(displayId, title, content, type)
}

class NotificationGroupManager private constructor() {
    private val groups = ConcurrentHashMap<String, NotificationGroup>()

    fun getNotificationGroup(groupId: String): NotificationGroup = groups.computeIfAbsent(groupId, ::NotificationGroup)

    companion object {
        private val instance = NotificationGroupManager()

        @JvmStatic
        fun getInstance(): NotificationGroupManager = instance
    }
}
