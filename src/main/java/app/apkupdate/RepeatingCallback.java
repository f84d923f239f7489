/*
 * Suspend lambda that, on each run, calls the wrapped two-argument callback with the current value
 * of the shared LongRef and the fixed interval. invoke makes a fresh copy through create and runs
 * it straight away, so every invocation works on its own instance. The copy gets the same
 * callback, LongRef and interval.
 */
package app.apkupdate;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

public final class RepeatingCallback extends SuspendLambda implements Function2<Object, Object, Object> {

	public final int variant;
	public final Function2 callback;
	public final Ref.LongRef progress;
	public final long interval;

	public RepeatingCallback(final Function2 callback,
	                         final Ref.LongRef progress,
	                         final long interval,
	                         final Continuation completion,
	                         final int variant) {
		super(2, completion);
		this.variant = variant;
		this.callback = callback;
		this.progress = progress;
		this.interval = interval;
	}

	@Override
	public final Object invokeSuspend(final Object $result) {
		kotlin.ResultKt.throwOnFailure($result);
		// progress.element is read at call time, so changes made to the shared LongRef elsewhere
		// show up in later calls.
		callback.invoke(progress.element,
				interval);
		return Unit.INSTANCE;
	}

	@Override
	public final Continuation create(final Object value, final Continuation completion) {
		// Variant 0 stays 0 in the copy, and any other value becomes 1.
		switch (variant) {
			case 0:
				return new RepeatingCallback(callback, progress, interval, completion, 0);
			default:
				return new RepeatingCallback(callback, progress, interval, completion, 1);
		}
	}

	@Override
	public final Object invoke(final Object p1, final Object p2) {
		return ((RepeatingCallback) create(p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
	}

}
