/*
 * Turns byte counts into progress updates for the DownloadService. invoke builds a fresh instance
 * holding the current and total counts and runs invokeSuspend on it at once. invokeSuspend acts
 * only while the service's downloadJob is active and the shared downloadState holds a Downloading.
 * In that case it stores an integer percentage on the service and swaps in a new Downloading that
 * carries the new counts and keeps the old status.
 */
package app.apkupdate;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function3;

import su.dalbemex.cryoffear.model.DownloadService;

public final class DownloadProgress extends SuspendLambda implements Function3<Number, Object, Object, Object> {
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
		// The counts come from this instance's fields, which invoke set just before calling
		// invokeSuspend.
		long current = this.current;
		long total = this.total;
		kotlin.ResultKt.throwOnFailure(result);
		final DownloadService downloadService = service;
		final kotlinx.coroutines.Job job = downloadService.downloadJob;
		// Nothing changes unless a download job exists and is active, and the state is Downloading.
		if (job != null && job.isActive()) {
			final sync.MutexImpl stateFlow = DownloadService.downloadState;
			if (stateFlow.getOwner() instanceof Downloading) {
				// The percentage uses integer division after scaling by 100, so current 250 and
				// total 1000 give 25. A total of 0 or less gives 0 instead of dividing by zero.
				downloadService.progress = total > 0L ? (int) ((100L * current) / total) : 0;
				Object read;
				DownloadState state;
				// Retries until tryLockWithOwner returns true, re-reading each pass; a Downloading state keeps
				// its status, any other state is passed back unchanged.
				do {
					read = stateFlow.getOwner();
					final DownloadState ds = (DownloadState) read;
					if (ds instanceof Downloading) {
						state = new Downloading(current, total, ((Downloading) ds).status);
					} else {
						state = ds;
					}

					final DownloadState next = state;
					if (stateFlow.tryLockWithOwner(read, next)) {
						break;
					}
				} while (true);
			}
		}

		return Unit.INSTANCE;
	}

	/** The form MegaDownloader calls: onProgress(current, total). */
	public final Object invoke(final long current, final long total) {
		return invoke(current, total, null);
	}

	public final Object invoke(final Number p1,
	                           final Object p2,
	                           final Object p3) {
		final long currentValue = p1.longValue();
		final long totalValue = ((Number) p2).longValue();
		// Each call makes a new instance with p3 as its completion, so the counts land in that
		// object's fields and this one's current and total stay untouched.
		final DownloadProgress result = new DownloadProgress(service, (Continuation) p3);
		result.current = currentValue;
		result.total = totalValue;
		result.invokeSuspend(Unit.INSTANCE);
		return Unit.INSTANCE;
	}
}
