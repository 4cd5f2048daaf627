// Stand-in for AppLovin's communicator (the mediation SDK, not rebuilt here): subscriptions by topic,
// and the host's part, which publishes a message to the subscribers of its topic.
package com.applovin.communicator

import android.content.Context
import android.os.Bundle

class AppLovinCommunicator private constructor() {

    private val subscribers = mutableMapOf<String, MutableSet<AppLovinCommunicatorSubscriber>>()

    fun subscribe(subscriber: AppLovinCommunicatorSubscriber, topic: String) {
        subscribers.getOrPut(topic) { mutableSetOf() }.add(subscriber)
    }

    fun unsubscribe(subscriber: AppLovinCommunicatorSubscriber, topic: String) {
        subscribers[topic]?.remove(subscriber)
    }

    fun publish(message: AppLovinCommunicatorMessage) {
        subscribers[message.topic]?.forEach { it.onMessageReceived(message) }
    }

    companion object {
        /** The instance made by getInstance(context); null again acts as a fresh process. */
        var current: AppLovinCommunicator? = null

        fun getInstance() = current ?: throw IllegalStateException("no communicator made yet")

        fun getInstance(context: Context) = current ?: AppLovinCommunicator().also { current = it }
    }
}

class AppLovinCommunicatorMessage(val messageData: Bundle?, val topic: String)

interface AppLovinCommunicatorSubscriber {
    fun getCommunicatorId(): String
    fun onMessageReceived(message: AppLovinCommunicatorMessage)
}
