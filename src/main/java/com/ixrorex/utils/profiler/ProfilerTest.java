/*
 * Drives the profiler on the main thread through a fixed sequence of timed and memory-heavy steps,
 * then prints the resulting tree and table. Some step names are entered under different parents,
 * so saveData2Db and its doSomeThing child appear both under Main and under sendMessage. Repeated
 * entries under one parent accumulate in a single node.
 */
package com.ixrorex.utils.profiler;

import java.util.ArrayList;
import java.util.List;

public class ProfilerTest {

	public static void main(String[] args) {

		Profiler.activate("Main");
		try {
			callRpcInterface();

			saveData2Db();

			consumeMemoryPermanently(1);

			sendMessage();

			releaseMemory();
		} finally {
			
			// No enter is left open here, so this exit finishes the Main root that activate
			// started; being in finally, it runs even if a step throws.
			Profiler.exit();

			System.out.println(Profiler.dumpAll());

			System.out.println(Profiler.printAllTables());

			
			Profiler.reset();
		}
	}

	private static void saveData2Db() {
		Profiler.enter("saveData2Db");

		// Simulate IO intensive task
		ThreadUtils.randomSleep();

		doSomeThing();
		doSomeThing();

		// Together with the surrounding calls, this gives one doSomeThing node with 103 calls per
		// saveData2Db invocation.
		for (int i = 0; i < 100; i++) {
			doSomeThing();
		}
		doSomeThing();

		Profiler.exit();
	}

	private static void sendMessage() {
		Profiler.enter("sendMessage");

		// Simulate IO intensive task
		ThreadUtils.randomSleep();

		consumeMemoryTemporarily();
		
		doSomeThing();
		
		// Nested here, saveData2Db forms a separate node under sendMessage, distinct from the one
		// under Main.
		saveData2Db();
		
		// Re-entering a finished sibling moves consumeMemoryTemporarily to the end of
		// sendMessage's children.
		consumeMemoryTemporarily();

		doSomeThing();

		Profiler.exit();
	}

	private static void callRpcInterface() {
		Profiler.enter("callRpcInterface");
		// Simulate IO intensive task
		ThreadUtils.randomSleep();
		Profiler.exit();
	}

	private static void doSomeThing() {
		Profiler.enter("doSomeThing");
		// Simulate IO intensive task
		ThreadUtils.randomSleep();
		Profiler.exit();
	}

	/**
	 * Integer division, so 1.5 MiB yields 1.
	 */
	public static long bytesToMegabytes(long bytes) {
		return bytes / MEGABYTE;
	}

	private static final long MEGABYTE = 1024L * 1024L;

	/**
	 * Temporarily consume memory (garbage collector should enter in action)
	 */
	private static void consumeMemoryTemporarily() {
		Profiler.enter("consumeMemoryTemporarily");
		// The arrays are held only by this local list, so about 10 MiB is allocated but may be
		// collected before or after the exit snapshot.
		List<byte[]> v = new ArrayList<byte[]>();
		for (int i = 0; i < 10; i++) {
			byte[] b = new byte[1024 * 1024];
			v.add(b);
		}
		Profiler.exit();

	}

	public static List<Double> list = new ArrayList<Double>();

	/**
	 * Adds a million boxed Doubles to the static list, which keeps them reachable until
	 * releaseMemory replaces it.
	 */
	public static void populateList() {
		for (int i = 0; i < 1000000; i++) {
			list.add(Math.random());
		}
	}

	private static void consumeMemoryPermanently(int n) {
		Profiler.enter("consumeMemoryPermanently");

		for (int i = 0; i < n; i++) {
			populateList();
		}
		Profiler.exit();
	}

	private static void releaseMemory() {
		Profiler.enter("releaseMemory");
		// The old list becomes unreachable, but used heap falls only if collection runs before
		// exit, so this node may show little change or a negative value.
		list = new ArrayList<Double>();
		Profiler.exit();
	}

}
