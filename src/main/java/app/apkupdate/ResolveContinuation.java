/*
 * Continuation object for MegaDownloader.downloadChunked. It holds the ResolvedDownload being
 * fetched and mutable fields for connection, Cipher, RandomAccessFile, buffer, offsets, counters
 * and attempt numbers, plus a label for the resume point.
 */
package app.apkupdate;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

import javax.crypto.Cipher;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Ref;

public final class ResolveContinuation extends ContinuationImpl {
	public RandomAccessFile randomAccessFile;
	public Ref.LongRef expectedRef;
	public int attempt;
	public long written;
	public long total;
	public Cipher cipher;
	public HttpURLConnection connection;
	public int chunkSize;
	public kotlin.jvm.functions.Function1 reporter;
	public Closeable output;
	public Closeable input;
	public Ref.LongRef counter;
	public File file;
	public ResolvedDownload resolved;
	public Object result;
	public byte[] buffer;
	public InputStream stream;
	public Ref.LongRef currentRef;
	public final MegaDownloader service;
	public long offset;
	public DownloadProgress progress;
	public int index;
	public int label;

	public ResolveContinuation(final MegaDownloader service, final ContinuationImpl completion) {
		super(completion);
		this.service = service;
	}

	@Override
	public final Object invokeSuspend(final Object $result) {
		this.result = $result;
		// Sets label's sign bit, the Kotlin resume convention, then re-enters downloadChunked with
		// null arguments and this object, returning whatever it returns.
		this.label |= Integer.MIN_VALUE;
		return this.service.downloadChunked(null, null, null, null, this);
	}
}
