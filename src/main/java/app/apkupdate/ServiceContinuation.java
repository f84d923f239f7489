package app.apkupdate;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resume state for MegaDownloader.startDownload.
 */
public final class ServiceContinuation extends ContinuationImpl {
	public final MegaDownloader service;
	public Object result;
	public int label;

	public ServiceContinuation(final MegaDownloader service, final ContinuationImpl completion) {
		super(completion);
		this.service = service;
	}

	@Override
	public final Object invokeSuspend(final Object $result) {
		this.result = $result;
		this.label |= Integer.MIN_VALUE;
		final Object r = service.startDownload(null, null, null, null, this);
		// A suspension marker passes through; any other result is returned as it is, like the
		// file, chunked and extract continuations.
		if (r == CoroutineSingletons.COROUTINE_SUSPENDED) return r;
		return r;
	}

}
