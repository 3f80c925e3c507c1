/*
 * Runs the payload or the prefix through a chain of ByteStep transforms, with each step's output
 * feeding the next. buildFrame writes two ints, the decimal length of the transformed prefix and
 * the raw prefix into a ByteEncoder, and returns the HashChain digest of those bytes.
 */
package com.ogury.analytics;

import java.util.Arrays;
import java.util.LinkedList;

public class PayloadEncoder {
	public byte[] prefix;
	public byte[] payload;

	public PayloadEncoder(String prefix, String payload) {
		// getBytes uses the platform default charset.
		this.prefix = prefix.getBytes();
		this.payload = payload.getBytes();
	}

	public byte[] encodePayload() {
		LinkedList<ByteStep> steps = new LinkedList<>();
		steps.add(new DefaultByteStep());

		byte[] input = payload;
		byte[] result;
		for (ByteStep step : steps) {
			result = step.apply(input);
			// The copy becomes the next step's input, so the steps apply in insertion order.
			input = Arrays.copyOf(result, result.length);
		}
		return input;
	}

	public byte[] buildFrame() {
		LinkedList<ByteStep> steps = new LinkedList<>();
		steps.add(new DefaultByteStep());

		byte[] input = prefix;

		byte[] result;
		for (ByteStep step : steps) {
			result = step.apply(input);
			input = Arrays.copyOf(result, result.length);
		}

		// only the length of the transformed prefix goes into the frame; the raw prefix is written
		int prefixLength = input.length;

		HashChain digest = new HashChain().addAlgorithm(1);

		// The length is written as decimal text, so a 12-byte transformed prefix writes the two
		// characters "12".
		ByteEncoder frameBuilder = new ByteEncoder()
				.writeInt(2)
				.writeInt(1)
				.writeLength(String.valueOf(prefixLength).getBytes())
				.writeBytes(prefix);

		return digest.digest(frameBuilder.getBytes()).getBytes();
	}

}
