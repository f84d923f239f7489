/*
 * Holds one shared value and pushes every change to suspended collectors. Each lockSuspend caller
 * claims a StateSlot in the shared slots array and emits the current value to its owner. It then
 * parks a continuation in that slot. compareAndSetState swaps the value under the monitor and,
 * outside it, walks the slots, marking idle ones pending or resuming parked continuations. The
 * parity of sequence lets only one thread notify at a time; updates arriving meanwhile make it
 * loop again. A null value is stored as NULL_MARKER.
 */
package sync

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import shared.NULL_MARKER
import shared.SlotHolder

class MutexImpl(initialState: Any?) : SlotHolder<StateSlot>(), ValueCollector {
	// Even while idle, odd while collectors are being notified of a change
	@JvmField
	var sequence = 0
	
	// Read and written through stateUpdater
	@Volatile
	private var _state: Any? = initialState
	
	suspend fun lockSuspend(owner: ValueCollector): Nothing {
		val slot: StateSlot = synchronized(this) {
			var current = slots
			if (current == null) {
				current = arrayOfNulls<StateSlot>(2)
				slots = current
			} else if (slotCount >= current.size) {
				// The array doubles once every entry is counted: 2, then 4, then 8.
				current = current.copyOf(current.size * 2)
				slots = current
			}
			var index = nextIndex
			var candidate: StateSlot?
			do {
				candidate = current[index]
				if (candidate == null) {
					candidate = StateSlot()
					current[index] = candidate
				}
				index++
				if (index >= current.size) index = 0
			} while (!candidate.allocate(this))
			nextIndex = index
			slotCount++
			candidate
		}
		try {
			val job = coroutineContext[Job]
			var oldState: Any? = null
			while (true) {
				val newState = stateUpdater.get(this)
				job?.ensureActive()
				// On the first pass oldState is null, which forces an initial emit; after that,
				// only a changed value is emitted.
				if (oldState == null || oldState != newState) {
					owner.emit(if (newState === NULL_MARKER) null else newState)
					oldState = newState
				}
				// A pending change is consumed right away, otherwise wait for the next one
				val previous = StateSlot.stateUpdater.getAndSet(slot, SLOT_IDLE)!!
				if (previous === SLOT_PENDING) continue
				// If a notifier marks the slot pending between getAndSet and this compareAndSet,
				// the continuation resumes at once instead of sleeping through the change.
				suspendCancellableCoroutine<Unit> { cont ->
					while (!StateSlot.stateUpdater.compareAndSet(slot, SLOT_IDLE, cont)) {
						if (StateSlot.stateUpdater.get(slot) !== SLOT_IDLE) {
							cont.resume(Unit)
							break
						}
					}
				}
			}
		} finally {
			// The loop never exits normally, so the slot is given back here on cancellation or
			// failure.
			releaseSlot(slot)
		}
	}
	
	/**
	 * Both arguments are mapped to NULL_MARKER, so expect is never null and the check in
	 * compareAndSetState always applies.
	 */
	fun tryLockWithOwner(expected: Any?, owner: Any?): Boolean = compareAndSetState(expected ?: NULL_MARKER, owner ?: NULL_MARKER)
	
	fun getOwner(): Any? {
		val current = stateUpdater.get(this)
		return if (current === NULL_MARKER) null else current
	}
	
	fun setState(value: Any?) {
		// A null expect skips the comparison, so this overwrites the value unconditionally.
		compareAndSetState(null, value ?: NULL_MARKER)
	}
	
	override suspend fun emit(value: Any?) {
		setState(value)
	}
	
	fun compareAndSetState(expect: Any?, update: Any?): Boolean {
		var current = 0
		var currentSlots: Array<StateSlot?>? = null
		synchronized(this) {
			val oldState = stateUpdater.get(this)
			if (expect != null && oldState != expect) return false
			// An unchanged value returns true without waking any collector.
			if (oldState == update) return true
			stateUpdater.set(this, update)
			current = sequence
			// For example, with sequence at 1 while another thread notifies, this update sets it
			// to 3 and leaves. The notifier sees 3 instead of 1, rescans the slots, then settles
			// on 4.
			if ((current and 1) != 0) {
				// Another update is already notifying collectors
				sequence = current + 2
				return true
			}
			current++
			sequence = current
			currentSlots = slots
		}
		while (true) {
			val slotsToNotify = currentSlots
			if (slotsToNotify != null) {
				for (slot in slotsToNotify) {
					if (slot != null) {
						loop@ while (true) {
							val slotState = StateSlot.stateUpdater.get(slot)
							// A null state marks an unused slot, which has nothing to wake.
							if (slotState == null) break
							if (slotState === SLOT_PENDING) break
							if (slotState === SLOT_IDLE) {
								do {
									if (StateSlot.stateUpdater.compareAndSet(slot, slotState, SLOT_PENDING)) break@loop
								} while (StateSlot.stateUpdater.get(slot) === slotState)
								continue
							}
							// The slot holds a suspended collector: wake it up
							do {
								if (StateSlot.stateUpdater.compareAndSet(slot, slotState, SLOT_IDLE)) {
									@Suppress("UNCHECKED_CAST")
									(slotState as CancellableContinuation<Unit>).resume(Unit)
									break@loop
								}
							} while (StateSlot.stateUpdater.get(slot) === slotState)
						}
					}
				}
			}
			synchronized(this) {
				val latest = sequence
				// An unchanged sequence means no update arrived during the scan, so the value
				// becomes even again and notification ends.
				if (latest == current) {
					sequence = current + 1
					return true
				}
				currentSlots = slots
				current = latest
			}
		}
	}
	
	companion object {
		@JvmField
		val stateUpdater: AtomicReferenceFieldUpdater<MutexImpl, Any> =
			AtomicReferenceFieldUpdater.newUpdater(MutexImpl::class.java, Any::class.java, "_state")
	}
}
