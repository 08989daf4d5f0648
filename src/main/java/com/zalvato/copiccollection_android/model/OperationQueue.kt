/*
 * Runs suspend operations one at a time on a dedicated named thread, in the order the channel
 * receives them.
 */
package com.zalvato.copiccollection_android.model

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.channels.Channel

class OperationQueue(name: String = "Name", capacity: Int = 0) {
    private val singleThreadContext = newSingleThreadContext(name)
    /**
     * The default capacity 0 makes each send wait until the consumer takes the operation.
     */
    private val channel = Channel<suspend () -> Unit>(capacity)

    init {
        GlobalScope.launch(singleThreadContext) {
            for(operation in channel) {
                operation()
            }
        }
    }

    public fun push(operation: suspend () -> Unit): Job {
        // The returned Job completes once the operation is handed over, not when it finishes.
        return GlobalScope.launch(Dispatchers.Unconfined) {
            channel.send(operation)
        }
    }
}
