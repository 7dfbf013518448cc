/*
 * Tests for the per-thread Profiler, each run after a reset. Each test drives a sequence of
 * activate, enter and exit calls and then checks one output: the table rows, the tree dump,
 * silence while inactive, the report on one exit too many, isolation between threads, unit
 * conversion, or the demo's printed output. Two helpers support them: one parses table text back
 * into name and call cells, the other captures whatever an action prints to System.out.
 */
package com.ixrorex.utils.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

public class ProfilerUnitTest {

	@Before
	public void freshThread() {
		// Each test expects to start inactive with empty statistics for its thread.
		Profiler.reset();
	}

	/**
	 * The name cell, tree prefix kept, and the call count of each row under the headers, e.g. "\---b 2".
	 */
	private static List<String> namesAndCalls(String table) {
		String[] lines = table.split(System.lineSeparator());
		// The border's second '+' closes the first column, whose dashes are its width plus two, so
		// "+------+" gives 7 - 3 = 4.
		int nameWidth = lines[0].indexOf('+', 1) - 3;
		List<String> result = new ArrayList<>();
		// Rows start at index 3, after the top border, the header line and the border under it;
		// the last line is the closing border.
		for (int i = 3; i < lines.length - 1; i++) {
			// Searching for '|' from length - 2 skips the closing bar and finds the bar before the
			// last cell.
			String calls = lines[i].substring(lines[i].lastIndexOf('|', lines[i].length() - 2) + 1, lines[i].length() - 1);
			// Column 2 skips the "| " prefix; only trailing padding is stripped, so the tree
			// prefix stays.
			result.add(lines[i].substring(2, 2 + nameWidth).replaceAll(" +$", "") + " " + calls.trim());
		}
		return result;
	}

	private static String captureOut(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			action.run();
		} finally {
			// Restoring in finally keeps a failing action from leaving System.out redirected for
			// later tests.
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void nestedCallsBuildATreeAndReenteredCallsAddUp() {
		Profiler.activate("root");
		Profiler.enter("a");
		Profiler.enter("b");
		Profiler.exit();
		Profiler.enter("b");
		Profiler.exit();
		Profiler.exit();
		Profiler.enter("b");
		Profiler.exit();
		Profiler.enter("a");
		Profiler.enter("c");
		Profiler.exit();
		Profiler.exit();
		Profiler.exit();

		String table = Profiler.printTable(Profiler.getThreadStatistics());
		assertEquals("| Name | Parent Rollup | % of All | Self Time | Self % | Memory | Calls |",
				table.split(System.lineSeparator())[1].replaceAll(" +", " "));
		// Re-entering "a" under root adds up to 2 calls, and "b" entered twice inside "a" shows 2,
		// while the "b" called directly under root stays a separate row with 1.
		assertEquals(Arrays.asList("root 1", "+---b 1", "\\---a 2", "      +---b 2", "      \\---c 1"),
				namesAndCalls(table));
		assertTrue(Profiler.printAllTables().contains(table));
	}

	@Test
	public void dumpDrawsTheTreeAndMarksOpenCalls() {
		Profiler.activate("root");
		Profiler.enter("a");
		Profiler.enter("x");
		Profiler.exit();
		Profiler.exit();
		// "b" is left open, so the dump must mark it and root as unfinished.
		Profiler.enter("b");

		String dump = Profiler.dump(Profiler.getThreadStatistics());
		String[] lines = dump.split(System.lineSeparator());
		assertEquals(4, lines.length);
		assertEquals("[UNFINISHED ENTRY]Method:root", lines[0]);
		assertTrue(lines[1], lines[1].matches("\\+---\\d+ms Self:\\d+ ms .*Method:a"));
		assertTrue(lines[2], lines[2].matches("\\|   \\\\---\\d+ms .*Method:x"));
		assertEquals("\\---[UNFINISHED ENTRY]Method:b", lines[3]);
		assertTrue(Profiler.dumpAll().contains(dump));
	}

	@Test
	public void nothingIsRecordedUnlessActivatedAndResetStartsAnew() {
		Profiler.enter("x");
		Profiler.exit();
		assertFalse(Profiler.isActivate());
		// Calls made before activation leave nothing to dump.
		assertEquals("", Profiler.dump(Profiler.getThreadStatistics()));

		Profiler.activate("root");
		Profiler.desactivate();
		Profiler.enter("x");
		Profiler.exit();
		// After desactivate, enter and exit are ignored, so only the still-open root remains.
		assertEquals("[UNFINISHED ENTRY]Method:root", Profiler.dump(Profiler.getThreadStatistics()));

		Profiler.activate("root");
		Profiler.ThreadStatistics before = Profiler.getThreadStatistics();
		Profiler.reset();
		assertNotSame(before, Profiler.getThreadStatistics());
		assertFalse(Profiler.isActivate());
		assertEquals("", Profiler.dump(Profiler.getThreadStatistics()));
	}

	@Test
	public void oneExitTooManyIsReported() {
		Profiler.activate("root");
		// This exit closes root; the next one has no open entry left.
		Profiler.exit();
		assertEquals("Too many exit calls for root", captureOut(Profiler::exit).trim());
	}

	@Test
	public void eachThreadHasItsOwnTree() throws InterruptedException {
		final CountDownLatch bothInside = new CountDownLatch(2);
		final String[] dumps = new String[2];
		Thread[] threads = new Thread[2];
		for (int i = 0; i < 2; i++) {
			final int index = i;
			threads[i] = new Thread(() -> {
				Profiler.activate("thread" + index);
				Profiler.enter("work");
				bothInside.countDown();
				try {
					// The latch holds both threads inside "work" together, so their entries
					// overlap in time.
					bothInside.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				Profiler.exit();
				Profiler.exit();
				dumps[index] = Profiler.dump(Profiler.getThreadStatistics());
			});
			threads[i].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}

		assertTrue(dumps[0].contains("Method:thread0") && !dumps[0].contains("thread1"));
		assertTrue(dumps[1].contains("Method:thread1") && !dumps[1].contains("thread0"));
		String all = Profiler.dumpAll();
		assertTrue(all.contains(dumps[0]) && all.contains(dumps[1]));
	}

	@Test
	public void convertPicksTheLargestUnitTheValueExceeds() {
		// 90,000,000,000 ns is 90 s, or 1.5 minutes.
		assertEquals("1.5 m", Profiler.convertTime(90000000000L));
		assertEquals("1.5 Ko", Profiler.convertMemory(1536));
		assertEquals("-1.5 Ko", Profiler.convertMemory(-1536));
		// Exactly 1024 does not exceed the kilo threshold, so it stays in bytes.
		assertEquals("1024 o", Profiler.convertMemory(1024));
		// The two-argument form converts the difference, 350 - 100 = 250.
		assertEquals("250 ns", Profiler.convertTime(100, 350));
	}

	@Test
	public void demoPrintsItsTreeAndTable() {
		String out = captureOut(() -> ProfilerTest.main(new String[0]));

		for (String method : Arrays.asList("Main", "callRpcInterface", "saveData2Db", "doSomeThing",
				"consumeMemoryPermanently", "sendMessage", "consumeMemoryTemporarily", "releaseMemory")) {
			assertTrue(method, out.contains("Method:" + method));
			assertTrue(method, out.contains(method + " "));
		}
		// The pattern matches tree rows for doSomeThing whose last cell is 103 calls.
		Matcher doSomeThingRows = Pattern.compile("---doSomeThing +\\|.*\\| +103 \\|").matcher(out);
		int rows = 0;
		while (doSomeThingRows.find()) {
			rows++;
		}
		assertEquals(2, rows);
	}
}
