package app.apkupdate;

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
		// A suspension marker and any other result are returned as they are, like the file,
		// chunked and extract continuations.
		return r;
	}

}
