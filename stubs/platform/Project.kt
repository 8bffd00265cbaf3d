// Stand-in of the IDE host: an open project, with the services that the plug-in's META-INF/plugin.xml registers.
package com.intellij.openapi.project

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.util.messages.MessageBus
import com.jetbrains.rd.util.lifetime.Lifetime
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/** Opening the project connects the host's own session and creates the services marked `preload`. */
class Project(val name: String) {
  val messageBus = MessageBus()
  internal val openLifetime = Lifetime()
  internal val sessions = LinkedHashMap<ClientId, ClientProjectSession>()
  private val services = HashMap<Class<*>, Any>()

  init {
    ClientSessionsManager.connect(this, ClientId.localId, openLifetime)
    for (tag in PluginXml.tags("projectService")) {
      if (tag.getAttribute("preload") == "true") getService(Class.forName(tag.getAttribute("serviceImplementation")))
    }
  }

  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.getOrPut(serviceClass) { instantiate(PluginXml.implementation(serviceClass, null)!!, this) })

  fun close() = openLifetime.terminate()

  override fun toString() = name
}

/** The plug-in's descriptor as the host reads it. */
internal object PluginXml {
  private val descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    .parse(Project::class.java.getResourceAsStream("/META-INF/plugin.xml"))

  fun tags(name: String): List<Element> = descriptor.getElementsByTagName(name).let { list -> List(list.length) { list.item(it) as Element } }

  fun extensions(name: String): List<Any> = tags(name).map { instantiate(it.getAttribute("implementation"), null) }

  /**
   * The class that serves [serviceClass] for the project ([client] null) or for a "local" or "remote" client:
   * the registered one, the host's own class when none is registered, null when it serves other levels only.
   */
  fun implementation(serviceClass: Class<*>, client: String?): String? {
    val tag = tags("projectService").firstOrNull {
      it.getAttribute("serviceInterface").ifEmpty { it.getAttribute("serviceImplementation") } == serviceClass.name
    } ?: return serviceClass.name
    val clients = tag.getAttribute("client")
    return tag.getAttribute("serviceImplementation").takeIf { clients == (client ?: "") || client != null && clients == "all" }
  }
}

/** Creates [className] through its constructor, handing it [owner] (a project or a client session) when it takes one. */
internal fun instantiate(className: String, owner: Any?): Any {
  val constructor = Class.forName(className).declaredConstructors.single().apply { isAccessible = true }
  return if (constructor.parameterCount == 0) constructor.newInstance() else constructor.newInstance(owner)
}
