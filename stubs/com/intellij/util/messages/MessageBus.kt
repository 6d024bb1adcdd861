// Stand-in for the IntelliJ Platform API: topics, the message bus and its connections.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
    companion object {
        @JvmStatic
        fun <L : Any> create(displayName: String, listenerClass: Class<L>) = Topic(displayName, listenerClass)
    }
}

class MessageBus {
    private class Subscription(val connection: MessageBusConnection, val topic: Topic<*>, val handler: Any)

    private val subscriptions = CopyOnWriteArrayList<Subscription>()

    fun connect() = MessageBusConnection(this)

    fun connect(parent: Disposable) = connect().also { Disposer.register(parent, it) }

    /**
     * Calls only this bus's own subscribers, in subscription order, while the platform also passes
     * messages on to child buses by the topic's broadcast direction.
     */
    fun <L : Any> syncPublisher(topic: Topic<L>): L {
        val cls = topic.listenerClass
        return cls.cast(
            Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { proxy, method, args ->
                if (method.declaringClass == Any::class.java) {
                    return@newProxyInstance when (method.name) {
                        "equals" -> proxy === args[0]
                        "hashCode" -> System.identityHashCode(proxy)
                        else -> "publisher of ${topic.displayName}"
                    }
                }
                for (s in subscriptions) {
                    if (s.topic !== topic) continue
                    try {
                        method.invoke(s.handler, *args.orEmpty())
                    } catch (e: InvocationTargetException) {
                        throw e.targetException
                    }
                }
                null
            },
        )
    }

    internal fun add(connection: MessageBusConnection, topic: Topic<*>, handler: Any) =
        subscriptions.add(Subscription(connection, topic, handler))

    internal fun remove(connection: MessageBusConnection) = subscriptions.removeIf { it.connection === connection }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        bus.add(this, topic, handler)
    }

    fun disconnect() {
        bus.remove(this)
    }

    override fun dispose() = disconnect()
}
