package app.apkupdate;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import su.dalbemex.cryoffear.model.DownloadService;

/**
 * Progress hook that folds a current/total pair into the service's percentage and the shared
 * Downloading state.
 */
public final class DownloadProgress extends SuspendLambda implements u2.a_2 {
	public final DownloadService service;
	public long current;
	public long total;

	public DownloadProgress(final DownloadService service,
	                        final Continuation completion) {
		super(3, completion);
		this.service = service;
	}

	@Override
	public final Object invokeSuspend(final Object result) {
		long current = this.current;
		long total = this.total;
		o4.b_2.b0(result);
		final DownloadService downloadService = service;
		final r3.r0_2 job = downloadService.downloadJob;
		// Nothing changes unless a download job exists, E() holds, and the state is Downloading.
		if (job != null && job.E()) {
			final t3.g_2 stateFlow = DownloadService.downloadState;
			if (stateFlow.d() instanceof Downloading) {
				// A zero or negative total gives 0 instead of dividing by zero; e.g. 512 of 2048
				// gives 25.
				downloadService.progress = total > 0L ? (int) ((100L * current) / total) : 0;
				Object read;
				DownloadState state;
				// Retries until c returns true, re-reading each pass; a Downloading state keeps
				// its status, any other state is passed back unchanged.
				do {
					read = stateFlow.d();
					final DownloadState ds = (DownloadState) read;
					if (ds instanceof Downloading) {
						state = new Downloading(current, total, ((Downloading) ds).status);
					} else {
						state = ds;
					}

					final DownloadState next = state;
					if (stateFlow.c(read, next)) {
						break;
					}
				} while (true);
			}
		}

		return Unit.INSTANCE;
	}

	public final Object invoke(final Number p1,
	                           final Object p2,
	                           final Object p3) {
		final long currentValue = p1.longValue();
		final long totalValue = ((Number) p2).longValue();
		final DownloadProgress result = new DownloadProgress(service, (Continuation) p3);
		result.current = currentValue;
		result.total = totalValue;
		// Runs the body at once with the new pair and always returns Unit.
		result.invokeSuspend(Unit.INSTANCE);
		return Unit.INSTANCE;
	}
}
