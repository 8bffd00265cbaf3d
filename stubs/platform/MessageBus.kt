// Stand-in of the IDE host: the project's message bus, delivering to the subscribers of a topic.
package com.intellij.util.messages

class Topic<L>

class MessageBus {
  private val subscribers = HashMap<Topic<*>, MutableList<Any>>()

  fun connect() = Connection()

  inner class Connection {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
      subscribers.getOrPut(topic, ::ArrayList) += handler
    }
  }

  /** What the host publishes on [topic] goes to each of these. */
  @Suppress("UNCHECKED_CAST")
  fun <L> listeners(topic: Topic<L>): List<L> = subscribers[topic].orEmpty().toList() as List<L>
}
