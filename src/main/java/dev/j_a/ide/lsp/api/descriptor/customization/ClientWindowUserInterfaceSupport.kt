package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType

/**
 * How the messages of a server are shown to the user.
 */
open class ClientWindowUserInterfaceSupport {
    enum class MessageDisplayType { Suppressed, Notification, Dialog }

    enum class LanguageServerMessageGroupType { ServerMessage, RenameError }

    /** Errors as a dialog, warnings and information as a notification, log lines not at all. */
    open fun getMessageType(message: MessageParams): MessageDisplayType = when (message.type) {
        MessageType.Error -> MessageDisplayType.Dialog
        MessageType.Warning, MessageType.Info -> MessageDisplayType.Notification
        else -> MessageDisplayType.Suppressed
    }

    open fun notificationGroup(message: MessageParams): NotificationGroup =
        getMessageGroup(LanguageServerMessageGroupType.ServerMessage)

    open fun toNotificationType(type: MessageType): NotificationType = when (type) {
        MessageType.Error -> NotificationType.ERROR
        MessageType.Warning -> NotificationType.WARNING
        else -> NotificationType.INFORMATION
    }

    /** Lets a descriptor add to a server's notification before it shows. */
    open fun updateNotification(descriptor: LanguageServerDescriptor<*>, notification: Notification, message: MessageParams) = Unit

    open fun getMessageGroup(type: LanguageServerMessageGroupType): NotificationGroup =
        NotificationGroupManager.getInstance().getNotificationGroup(
            when (type) {
                LanguageServerMessageGroupType.ServerMessage -> "Language Server Messages"
                LanguageServerMessageGroupType.RenameError -> "Language Server Rename"
            },
        )
}
