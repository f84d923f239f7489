/*
 * Continuation object for MegaDownloader.extractArchive. It keeps mutable fields for that method's
 * working values, such as the ZipFile, the current entry, streams, buffer, CRC32 and byte
 * counters, and a label for the point to resume from.
 */
package app.apkupdate;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Ref;

public final class ExtractContinuation extends ContinuationImpl {
	public int total;
	public Iterator entries;
	public Closeable closeable2;
	public kotlin.jvm.functions.Function1 reporter;
	public Object result;
	public Ref.LongRef outputRef;
	public File file;
	public DownloadProgress progress;
	public int label;
	public int chunkSize;
	public byte[] buffer;
	public Ref.LongRef expectedRef;
	public Closeable input;
	public CRC32 crc;
	public Ref.LongRef currentRef;
	public FileOutputStream out;
	public int count;
	public final MegaDownloader service;
	public ZipFile zipFile;
	public ZipEntry entry;
	public InputStream stream;
	public File outFile;
	public Ref.LongRef ref;
	public Closeable closeable;

	public ExtractContinuation(final MegaDownloader service, final ContinuationImpl completion) {
		super(completion);
		this.service = service;
	}

	@Override
	public final Object invokeSuspend(final Object $result) {
		this.result = $result;
		// Sets the sign bit of label, the Kotlin convention marking this continuation as being
		// resumed rather than newly created. It then re-enters extractArchive with null arguments
		// and returns its result unchanged.
		this.label |= Integer.MIN_VALUE;
		return this.service.extractArchive(null, null, null, null, this);
	}
}
