// Stand-in of the IDE host: the sessions of the clients connected to a project, each with its own services.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.PluginXml
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.instantiate
import com.jetbrains.rd.util.lifetime.Lifetime

open class ClientSession(val clientId: ClientId) {
  private val services = HashMap<Class<*>, Any>()

  fun <T : Any> getService(serviceClass: Class<T>): T? {
    val implementation = implementationOf(serviceClass) ?: return null
    return serviceClass.cast(services.getOrPut(serviceClass) { instantiate(implementation, this) })
  }

  protected open fun implementationOf(serviceClass: Class<*>): String? = serviceClass.name

  override fun toString() = "session of $clientId"
}

class ClientProjectSession(val project: Project, clientId: ClientId) : ClientSession(clientId) {
  val isLocal: Boolean get() = clientId == ClientId.localId
  val appSession = ClientSession(clientId)

  override fun implementationOf(serviceClass: Class<*>) = PluginXml.implementation(serviceClass, if (isLocal) "local" else "remote")
}

object ClientSessionsManager {
  fun getProjectSession(project: Project, clientId: ClientId): ClientProjectSession? = project.sessions[clientId]

  /** The host's side of a client joining [project]: its session lasts as long as [lifetime]. */
  fun connect(project: Project, clientId: ClientId, lifetime: Lifetime): ClientProjectSession =
    ClientProjectSession(project, clientId).also { session ->
      project.sessions[clientId] = session
      lifetime.onTermination { project.sessions.remove(clientId) }
    }
}

object ClientSessionsUtil {
  fun getCurrentSession(project: Project): ClientProjectSession = ClientSessionsManager.getProjectSession(project, ClientId.current)!!
}
