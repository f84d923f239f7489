/*
 * Shared bookkeeping for the slots of state collectors.
 */
package shared

import sync.StateSlot

/** Stands for null in a state field, where null means "no value yet". */
@JvmField
val NULL_MARKER = Any()

/** The slots of the collectors, grown by the subclass under its own lock. */
abstract class SlotHolder<S : StateSlot> {
    @JvmField
    var slots: Array<S?>? = null
    @JvmField
    var slotCount = 0
    @JvmField
    var nextIndex = 0

    // Under the holder's lock, frees the slot by setting its state to null; when the count reaches
    // zero, nextIndex starts again at 0.
    fun releaseSlot(slot: S) {
        synchronized(this) {
            slotCount--
            if (slotCount == 0) nextIndex = 0
            StateSlot.stateUpdater.set(slot, null)
        }
    }
}
