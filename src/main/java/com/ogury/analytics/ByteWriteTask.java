/*
 * Writes one byte array to a file or to a supplied OutputStream and reports success, byte count
 * and any error through WriteCallback. The constructors only choose the target and closing rule,
 * compute does the write and records the outcome in fields, and onResult forwards those fields
 * unchanged.
 */
package com.ogury.analytics;

import com.safedk.android.internal.partials.AdinCubeFilesBridge;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class ByteWriteTask extends ExecutableTask<byte[], Void, Void> {

	public File file;
	public OutputStream outputStream;
	public boolean closeStream;
	public boolean succeeded;
	public long bytesWritten;
	public Exception error;

	public WriteCallback listener;

	public ByteWriteTask(File targetFile, WriteCallback listener) {
		// A file target's stream is opened inside compute, so it is always closed after writing.
		this(true, listener);
		file = targetFile;
	}

	public ByteWriteTask(OutputStream target, boolean closeCurrent, WriteCallback listener) {
		this(closeCurrent, listener);
		outputStream = target;
	}

	public ByteWriteTask(boolean closeCurrent, WriteCallback listener) {
		closeStream = closeCurrent;
		this.listener = listener;
	}

	@Override
	public Void compute(byte[]... bytes) {
		// A null argument or null first array counts as a successful write of zero bytes.
		if (bytes == null || bytes[0] == null) {
			succeeded = true;
			bytesWritten = 0;
			return null;
		}
		try {
			// A file target takes precedence and replaces any stream held in outputStream.
			if (file != null)
				outputStream = AdinCubeFilesBridge.fileOutputStreamCtor(file);
			if (outputStream == null) {
				succeeded = false;
				bytesWritten = 0;
				// Having no stream is reported as a failure with a NullPointerException as the
				// error rather than thrown.
				error = new NullPointerException();
			} else {
				IoUtils.write(bytes[0], outputStream, closeStream);
				// bytesWritten is set to the full array length only after the write returns
				// without throwing.
				bytesWritten = bytes[0].length;
				succeeded = true;
			}
		} catch (FileNotFoundException e) {
			succeeded = false;
			bytesWritten = 0;
			error = e;
		} catch (IOException e) {
			succeeded = false;
			bytesWritten = 0;
			error = e;
		}
		return null;
	}

	@Override
	public void onResult(Void result) {
		if (listener != null)
			listener.onWriteResult(succeeded, bytesWritten, error);
	}

	public static interface WriteCallback {
		public void onWriteResult(boolean success, long byteCount, Exception error);
	}
}
