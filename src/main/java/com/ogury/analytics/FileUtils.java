package com.ogury.analytics;

import android.os.StatFs;

import com.safedk.android.internal.partials.AdinCubeFilesBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileUtils {
	public static void deleteInBackground(TaskExecutor taskExecutor, boolean releaseExecutor, File file, final DeleteCallback listener) {
		// Deletes the file itself as well as its contents, since contentsOnly is false.
		new DeleteFilesTask(file, false, listener).executeOn(taskExecutor, releaseExecutor);
	}

	/**
	 * Deletes a file or a whole directory recursively.
	 */
	public static void deleteRecursively(File file) {
		// Null or missing files are skipped silently, so the call can be repeated on the same
		// path.
		if (file == null || !file.exists()) return;
		// Children are deleted before their parent because a directory must be empty before it can
		// be removed.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			// listFiles returns null on an I/O error; such a directory is left as it is, and the
			// final delete then fails quietly.
			if (children != null) {
				for (File child :children) {
					deleteRecursively(child);
				}
			}
		}
		// The delete result is ignored, so a failure is not reported to the caller.
		file.delete();
	}

	/**
	 * Copies a file or a whole directory recursively.
	 * The input and output streams will be closed by this method.
	 *
	 * @throws IOException When opening, writing, reading or closing streams.
	 */
	public static void copyRecursively(File input, File output) throws IOException {
		if (input == null || !input.exists() || output == null) return;
		if (input.isDirectory()) {
			// If the target directory neither exists nor can be created, the whole subtree is
			// skipped without an error.
			if (output.exists() || output.mkdirs()) {
				for (String child : input.list()) {
					copyRecursively(new File(input, child), new File(output, child));
				}
			}
		} else {
			// Both streams are closed, as the contract above says: the output by copy, the input
			// in the finally, also when the output cannot be opened.
			FileInputStream in = new FileInputStream(input);
			try {
				IoUtils.copy(in, AdinCubeFilesBridge.fileOutputStreamCtor(output), false, true);
			} finally {
				in.close();
			}
		}
	}

	/**
	 * Gets the number of free bytes of storage space available on the filesystem of the given
	 * directory's partition.
	 *
	 * @return The free space, in bytes, or {@code -1} if the directory is null or doesn't exist on this
	 * filesystem.
	 */
	public static long getAvailableSpace(File directory) {
		if (directory == null || !directory.exists()) return -1;

		StatFs stats = new StatFs(directory.getAbsolutePath());
		// Both factors are widened to long before multiplying so large partitions do not overflow
		// int.
		return ((long) stats.getAvailableBlocks()) * ((long) stats.getBlockSize());
	}

	/**
	 * Creates the directory if it's not presently existing. Throws an exception if it can't be
	 * created.
	 *
	 * @see File#mkdirs()
	 *
	 * @throws FileNotFoundException If the directory can't be created.
	 */
	public static void ensureDirectoryExists(File dir) throws FileNotFoundException {
		if (dir == null) throw new FileNotFoundException();
		// Succeeds when the directory already exists, so calling it repeatedly is fine.
		if (!(dir.exists() || dir.mkdirs())) throw new FileNotFoundException();
	}

	public static class FreeSpaceCheckTask extends ExecutableTask<Void, Void, Void> {
		public File file;
		public long availableSpace;
		public FreeSpaceCallback callback;

		public FreeSpaceCheckTask(File file, FreeSpaceCallback callback) {
			this.file = file;
			this.availableSpace = 0;
			this.callback = callback;
		}

		@Override public Void compute(Void[] params) {
			availableSpace = getAvailableSpace(file);
			return null;
		}

		@Override public void onResult(Void result) {
			// availableSpace stays 0 until compute runs, and becomes -1 when the file is null or
			// missing.
			if (callback != null) callback.receiveAvailableSpace(availableSpace);
		}
	}

	public static class DeleteFilesTask extends ExecutableTask<Void, Void, Void> {
		public File file;
		public DeleteCallback callback;
		public boolean contentsOnly;

		public DeleteFilesTask(File file, boolean contentsOnly, DeleteCallback callback) {
			this.file = file;
			this.callback = callback;
			this.contentsOnly = contentsOnly;
		}

		@Override public Void compute(Void[] params) {
			if (!contentsOnly) {
				deleteRecursively(file);
			} else if (file != null && file.exists() && file.isDirectory()) {
				File[] children = file.listFiles();
				if (children != null) {
					for (File child : children) {
						deleteRecursively(child);
					}
				}
			}
			return null;
		}

		@Override public void onResult(Void result) {
			// Called after compute no matter how many deletions succeeded.
			if (callback != null) callback.onDeleted();
		}
	}

	public interface FreeSpaceCallback {
		void receiveAvailableSpace(long available);
	}

	public interface DeleteCallback {
		void onDeleted();
	}
}
