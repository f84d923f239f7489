/*
 * Continuation object for MegaDownloader.downloadFile. It keeps mutable fields for that method's
 * working values, such as the HTTP connection, input stream, Cipher, RandomAccessFile, buffer,
 * byte positions and retry counters, plus a label for the resume point.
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

public final class FileDownloadContinuation extends ContinuationImpl {
	public Object result;
	public final MegaDownloader service;
	public DownloadProgress progress;
	public Closeable output;
	public Cipher cipher;
	public byte[] buffer;
	public HttpURLConnection connection;
	public InputStream stream;
	public File file;
	public Ref.LongRef currentRef;
	public kotlin.jvm.functions.Function1 reporter;
	public long totalBytes;
	public RandomAccessFile randomAccessFile;
	public int label;
	public long bytesWritten;
	public long position;
	public Closeable input;
	public int retries;
	public Ref.LongRef expectedRef;
	public Ref.LongRef counterRef;
	public int index;
	public int attempt;
	public int chunkSize;

	public FileDownloadContinuation(final MegaDownloader service, final ContinuationImpl completion) {
		super(completion);
		this.service = service;
	}

	@Override
	public final Object invokeSuspend(final Object $result) {
		this.result = $result;
		// Marks label with the sign bit, the Kotlin resume convention, then re-enters downloadFile
		// with null arguments and this object. The result goes back unchanged.
		this.label |= Integer.MIN_VALUE;
		return this.service.downloadFile(null, null, null, null, null, this);
	}
}
