package com.ogury.analytics;

import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

import lombok.SneakyThrows;

/**
 * Chain of digest steps, each one fed with the output of the previous one.
 */
public class HashChain {
	public LinkedList<HashStep> steps;

	public HashChain() {
		steps = new LinkedList<>();
	}

	@SneakyThrows
	public HashChain addAlgorithm(int algorithm) {
		switch (algorithm) {
		case 0:
			steps.add(new PrimaryDigestStep());
			break;

		case 1:
			steps.add(new SecondaryDigestStep());
			break;

		default:
			throw new NoSuchAlgorithmException();
		}
		return this;
	}

	/**
	 * Adds bytes to the current step; the mode tells whether they are appended or prepended
	 * to the data before it is digested.
	 */
	public HashChain update(byte[] bytes, int mode) {
		// Chunks always go to the most recently added step; with no steps, getLast throws
		// NoSuchElementException.
		HashStep step = steps.getLast();
		step.chunks.add(step.new Chunk(bytes, mode));
		return this;
	}

	/**
	 * Update algorithm and return string digest. The string is converted to an array of bytes
	 * using the default charset.
	 */
	public String digest(String data) {
		return (data == null) ? null : digest(data.getBytes());
	}

	/**
	 * Update algorithm and return string digest.
	 */
	public String digest(byte[] data) {
		if (data == null) return null;

		byte[] digest = data;
		for (HashStep step : steps) {
			// Each step first wraps the running bytes with its chunks in insertion order, then
			// digests the result.
			if (digest != null) for (HashStep.Chunk chunk : step.chunks) {
				if (digest == null) continue;
				if (chunk == null) continue;

				switch (chunk.mode) {
				case 0:
					// Mode 0 appends, e.g. 3 data bytes and a 2-byte chunk give 5 bytes with the
					// chunk at the end.
					byte[] dig = new byte[digest.length + chunk.bytes.length];
					System.arraycopy(digest, 0, dig, 0, digest.length);
					System.arraycopy(chunk.bytes, 0, dig, digest.length, chunk.bytes.length);
					digest = dig;
					break;

				case 1:
					// Mode 1 prepends, putting the chunk bytes first.
					dig = new byte[chunk.bytes.length + digest.length];
					System.arraycopy(chunk.bytes, 0, dig, 0, chunk.bytes.length);
					System.arraycopy(digest, 0, dig, chunk.bytes.length, digest.length);
					digest = dig;
					break;

				default:
					// Chunks with other modes are ignored.
					break;
				}
			}
			// The step's string output becomes the next step's input through the default charset.
			digest = step.digest(digest).getBytes();
		}
		return new String(digest);
	}
}
