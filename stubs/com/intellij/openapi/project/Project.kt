// Stand-in for the IntelliJ Platform API: the project with its message bus and services.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiManager
import com.intellij.util.messages.MessageBus

interface DumbAware

/**
 * A class built directly here; the IntelliJ Platform's Project is an interface that the platform
 * creates itself.
 */
open class Project(val name: String, val basePath: String?) : Disposable {
    val messageBus = MessageBus()

    @Volatile
    var isDisposed = false
        private set

    private val serviceClasses = HashMap<Class<*>, String>()
    private val services = LinkedHashMap<Class<*>, Any>()

    init {
        registerService(FileEditorManager::class.java, FileEditorManager::class.java.name)
        registerService(PsiManager::class.java, PsiManager::class.java.name)
    }

    fun <T : Any> registerService(serviceInterface: Class<T>, implementationClassName: String) {
        synchronized(services) { serviceClasses[serviceInterface] = implementationClassName }
    }

    fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
        serviceClass.cast(
            services.getOrPut(serviceClass) {
                // An unregistered service throws here; the IntelliJ Platform's getService gives
                // null for it.
                val className = serviceClasses[serviceClass] ?: error("No service ${serviceClass.name} in $name")
                val cls = Class.forName(className, true, serviceClass.classLoader)
                val ctor = cls.declaredConstructors.find { it.parameterTypes.singleOrNull() == Project::class.java }
                    ?: cls.getDeclaredConstructor()
                ctor.isAccessible = true
                if (ctor.parameterCount == 1) ctor.newInstance(this) else ctor.newInstance()
            },
        )
    }

    override fun dispose() {
        Disposer.dispose(this) // its children first; calls back here unless already under way
        if (isDisposed) return
        val disposables = synchronized(services) { services.values.filterIsInstance<Disposable>() }
        disposables.asReversed().forEach(Disposer::dispose)
        isDisposed = true
    }
}
