/*
 * Slot markers compared by identity, and the slot type whose null state means free.
 */
package sync

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/** A collector's slot state: it is idle, or a change is pending for it. */
@JvmField
val SLOT_IDLE = Any()
@JvmField
val SLOT_PENDING = Any()

/** Receives each new state value. */
fun interface ValueCollector {
    suspend fun emit(value: Any?)
}

/** One collector's slot: null while free, else SLOT_IDLE, SLOT_PENDING or the parked continuation. */
class StateSlot {
    @Volatile
    private var state: Any? = null

    fun allocate(owner: Any): Boolean {
        if (state != null) return false
        state = SLOT_IDLE
        return true
    }

    companion object {
        @JvmField
        val stateUpdater: AtomicReferenceFieldUpdater<StateSlot, Any> =
            AtomicReferenceFieldUpdater.newUpdater(StateSlot::class.java, Any::class.java, "state")
    }
}
