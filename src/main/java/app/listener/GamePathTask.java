/*
 * Kotlin suspend lambda written out by hand: invoke builds a fresh instance through create with
 * the given continuation, then runs invokeSuspend once, which rethrows a failed incoming result
 * before making the folder.
 */
package app.listener;

import java.io.File;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Coroutine body that makes the game folder; launched on the IO dispatcher. variant does not
 * change what it does.
 */
public final class GamePathTask extends SuspendLambda implements Function2<Object, Object, Object> {
	public final File dir;
	public final int variant;

	public GamePathTask(final File dir, final Continuation completion, final int variant) {
		super(2, completion);
		this.dir = dir;
		this.variant = variant;
	}

	@Override
	public final Object invokeSuspend(final Object $result) {
		ResultKt.throwOnFailure($result);
		// mkdirs also creates any missing parents, and returns false when the folder already
		// exists.
		dir.mkdirs();
		return Unit.INSTANCE;
	}

	@Override
	public final Continuation create(final Object value, final Continuation completion) {
		return new GamePathTask(dir, completion, variant);
	}

	@Override
	public final Object invoke(final Object p1, final Object p2) {
		return ((GamePathTask) create(p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
	}
}
