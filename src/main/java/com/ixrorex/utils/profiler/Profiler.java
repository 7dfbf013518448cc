/*
 * Builds, per thread, a tree of named call timings and used-heap changes from paired enter/exit
 * calls, then renders it as an indented text tree or a seven-column table. The static methods
 * reach the current thread's ThreadStatistics through a ThreadLocal. activate creates a root
 * CallStatistics and starts timing it, enter adds or reopens a child under the deepest open node,
 * and exit closes that deepest open node. Each CallStatistics keeps stacks of start times and
 * memory snapshots and is open while those stacks are non-empty. Nothing is recorded until
 * activate has run on the thread.
 */
package com.ixrorex.utils.profiler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * 
 * This profiler can capture state of any operation app including time and memory 
 * usage. It supports nested calls and uninterrupted call. Use it in profile tests.
 * Call enter("context-name") before the beginning of any behaviour which you want
 * to profile and exit() after finishing of it. Each enter() call should be coupled
 * with an exit()! Or the profiling result is nonsense.
 * The enter() method has to be thread safe.
 *
 */
public class Profiler {

	/**
	 * Holds one thread's call tree through its root; the activated flag decides whether enter and
	 * exit record anything.
	 */
	public static class ThreadStatistics extends TreeMap<String, CallStatistics> {

		private static final long serialVersionUID = -36051448464013504L;
		private boolean activated = false;
		CallStatistics root;

		public void init() {
			init("");
		}

		public void init(String name) {
			// The root gets no parent and becomes its own root. Its constructor already pushes a
			// start time, so the root stays open until an exit finishes it.
			root = new CallStatistics(null, null, name);
		}
		
		public void activate(String name) {
			// Replaces any earlier tree on this thread and starts timing the new root immediately.
			init(name);
			activated = true;
		}
		
		public void deactivate() {
			// Leaves the tree and any open calls as they are; enter and exit just stop recording.
			activated = false;
		}
		
		public boolean isActivated() {
			return activated;
		}
		

		public CallStatistics getRoot() {
			return this.root;
		}

		/**
		 * Descends from the root through the last child while that child is open and returns the
		 * deepest open node. If no child is open it returns the root itself, even when the root
		 * has already finished. It returns null before any init.
		 */
		private CallStatistics getCurrentStatistics() {
			if (root == null) {
				return null;
			}
			CallStatistics statistics = root;
			CallStatistics childEntry = root.getUnfinishedNestedCall();
			while (childEntry != null) {
				statistics = childEntry;
				childEntry = statistics.getUnfinishedNestedCall();
			}
			return statistics;
		}

		@Override
		public String toString() {
			return values().toString();
		}
	}

	/**
	 * 
	 * A statistics information instance
	 */
	private final static class CallStatistics {

		/**
		 * Returned by the percentage methods when a ratio cannot be computed; when compared
		 * against doubles it equals -1.0.
		 */
		private static final long UNKNOWN = -1;
		/**
		 * The tree's top node, which is this node itself for a root.
		 */
		private final CallStatistics root;
		private final CallStatistics parent;
		/**
		 * Children in order of their latest entry; only the last child is ever checked for being
		 * open.
		 */
		private final List<CallStatistics> nestedCalls;
		private final String name;

		/**
		 * Aggregates over finished invocations. Time is in nanoseconds, and memory is the change
		 * in used heap bytes, which can be negative if garbage collection ran in between.
		 */
		protected long callCount = 0;
		protected long minTime = Long.MAX_VALUE;
		protected long maxTime = Long.MIN_VALUE;
		protected long sumTime = 0;
		protected long minMemory = Long.MAX_VALUE;
		protected long maxMemory = Long.MIN_VALUE;
		protected long sumMemory = 0;

		/**
		 * Stacks of start values, pushed on each entry and popped by finish; a non-empty stack
		 * means an invocation is open.
		 */
		protected List<Long> executionTimes = new ArrayList<>();
		protected List<Long> memorySnapshots = new ArrayList<>();

		protected Runtime runtime = Runtime.getRuntime();

		CallStatistics(final CallStatistics root, final CallStatistics parent, final String name) {
			this.root = root == null ? this : root;
			this.parent = parent;

			this.nestedCalls = new ArrayList<>();
			this.name = name;

			// Construction counts as the first entry, so a new node starts open.
			executionTimes.add(System.nanoTime());
			memorySnapshots.add(getMemory());
		}

		private String dump(String firstPrefix, String nextPrefix) {
			StringBuilder result = new StringBuilder();
			recursiveDump(result, firstPrefix, nextPrefix);
			return result.toString();
		}

		/**
		 * Writes this node's line after firstPrefix, then each child on its own line. Children
		 * extend nextPrefix so the last child draws \--- with blanks below it, while earlier
		 * children draw +--- with a | continuing down. For example, a root with children A (which
		 * has child C) and B gives "+---A", "|   \---C", "\---B".
		 */
		private void recursiveDump(StringBuilder result, String firstPrefix, String nextPrefix) {
			result.append(firstPrefix);
			StringBuilder temp = new StringBuilder();
			// Open nodes show only a marker and the name, since their sums do not yet include the
			// running invocation.
			if (isFinished()) {
				temp.append("{1,number}ms ");
				if (getSelfTime() != UNKNOWN) {
					temp.append("Self:{2,number} ms ");
				}
				// The ##% pattern multiplies by 100, so a ratio of 0.25 prints as 25%.
				if (getSelfTimePercentage() != UNKNOWN) {
					temp.append("%:{3,number,##%} ");
				}
				if (getTimePercentageInParent() != UNKNOWN) {
					temp.append("Total %:{4,number,##%} ");
				}
			} else {
				temp.append("[UNFINISHED ENTRY]");
			}
			temp.append("Method:{0}");
			// Arguments follow the placeholder numbers, and unused ones are ignored; times are
			// truncated to whole milliseconds.
			result.append(
					MessageFormat.format(temp.toString(), name, nano2Millis(getSumTime()), nano2Millis(getSelfTime()),
							getSelfTimePercentage(), getTimePercentageInParent()));
			for (int i = 0; i < nestedCalls.size(); i++) {
				CallStatistics nestedCall = nestedCalls.get(i);

				result.append(System.lineSeparator());
				if (i == nestedCalls.size() - 1) {
					nestedCall.recursiveDump(result, nextPrefix + "\\---", nextPrefix + "    ");
				} else {
					nestedCall.recursiveDump(result, nextPrefix + "+---", nextPrefix + "|   ");
				}
			}

		}

		private long nano2Millis(long nanoseconds) {
			return TimeUnit.NANOSECONDS.toMillis(nanoseconds);
		}
		
		private List<List<TableGenerator.ColumnData>> createTableRows(String firstPrefix, String nextPrefix) {
			List<List<TableGenerator.ColumnData>> rowsList = new ArrayList<>();
			
			recursiveTable(rowsList, firstPrefix, nextPrefix);
			
			return rowsList;
		}
		
		/**
		 * Appends one seven-column row for this node, then recurses into the children in order, so
		 * rows come out depth-first like the text dump. The tree prefix goes in front of the first
		 * three columns.
		 */
		private void recursiveTable(List<List<TableGenerator.ColumnData>> rowsList, String firstPrefix, String nextPrefix) {
			final List<TableGenerator.ColumnData> row = new ArrayList<>();

			String durationColumn;
			String selfDurationColumn;
			String percentageColumn;
			String percentageInAllColumnn;
			String callCountColumn;
			String memoryColumn;

			if (isFinished()) {
				double percentTimeInParent = getTimePercentageInParent();
				

				// Column2: Parent rollup
				if (percentTimeInParent != UNKNOWN) {
					// Total time followed by its share of the parent's total; for example, 300 ms
					// under a 1.2 s parent gives "300 ms (25%)". The cell is left blank while the
					// parent is still open.
					String percentageInParentColumnn = MessageFormat.format("{0,number,###%}", percentTimeInParent);
					durationColumn = MessageFormat.format("{0} ({1})", convertTime(getSumTime()),
							percentageInParentColumnn);
				} else {
					durationColumn = "";
				}

				// Column4: Self
				long selfTime = getSelfTime();
				// A zero self time, such as when children account for all of the time, leaves the
				// cell blank.
				if (selfTime != 0) {
					selfDurationColumn = convertTime(selfTime);
				} else {
					selfDurationColumn = "";
				}
				// Column5: Self %
				double selfTimePercent = getSelfTimePercentage();
				if (selfTimePercent != UNKNOWN) {
					percentageColumn = MessageFormat.format("{0,number,##%} ", selfTimePercent);
				} else {
					percentageColumn = "";
				}
				// Column3: % of all
				double selfTimePercentInRoot = getSelfTimePercentageInRoot();
				// This node's self time over the root's total, known only once the root has
				// finished.
				if (selfTimePercentInRoot != UNKNOWN) {
					percentageInAllColumnn = MessageFormat.format("{0,number,##%} ", selfTimePercentInRoot);
				} else {
					percentageInAllColumnn = "";
				}
				// Column7: Calls
				long callCount = getCallCount();
				if (callCount != 0) {
					callCountColumn = Long.toString(callCount);
				} else {
					callCountColumn = "";
				}
				// Column6: Memory
				long memory = getSumMemory();
				if (memory != 0) {
					memoryColumn = convertMemory(getSumMemory());
				} else {
					memoryColumn = "";
				}
			} else {
				// An open node shows the marker in place of its duration and leaves the other
				// cells blank.
				durationColumn = "[UNFINISHED ENTRY]";
				selfDurationColumn = "";
				percentageColumn = "";
				percentageInAllColumnn = "";
				callCountColumn = "";
				memoryColumn = "";
			}

			// Column1
			row.add(new TableGenerator.ColumnData(firstPrefix + name, TableGenerator.Alignment.LEFT));
			// Column 2
			row.add(new TableGenerator.ColumnData(firstPrefix + durationColumn, TableGenerator.Alignment.LEFT));
			// Column 3
			row.add(new TableGenerator.ColumnData(firstPrefix + percentageInAllColumnn, TableGenerator.Alignment.LEFT));
			// Column4: Self
			row.add(new TableGenerator.ColumnData(selfDurationColumn, TableGenerator.Alignment.RIGHT));
			// Column5: Self
			row.add(new TableGenerator.ColumnData(percentageColumn, TableGenerator.Alignment.RIGHT));

			// Column6: Memory
			row.add(new TableGenerator.ColumnData(memoryColumn, TableGenerator.Alignment.RIGHT));

			// Column7: Calls
			row.add(new TableGenerator.ColumnData(callCountColumn, TableGenerator.Alignment.RIGHT));

			// Lines
			rowsList.add(row);
			for (int i = 0; i < nestedCalls.size(); i++) {

				final CallStatistics nestedCall = nestedCalls.get(i);

				if (i == nestedCalls.size() - 1) {
					nestedCall.recursiveTable(rowsList, nextPrefix + "\\---", nextPrefix + "      ");
				} else {
					nestedCall.recursiveTable(rowsList, nextPrefix + "+---", nextPrefix + "|     ");
				}
			}
		}

		/**
		 * Opens an invocation of the named child: creates the child on first use, or reopens a
		 * finished one by pushing a new start time and memory snapshot.
		 */
		private void addNestedCall(final String name) {
			CallStatistics nestedCall = findNestedCall(name);
			if (nestedCall == null) {
				nestedCall = new CallStatistics(root, this, name);
				nestedCalls.add(nestedCall);
			} else if (nestedCall.isFinished()) {
				// A reopened child is moved to the end because getUnfinishedNestedCall looks only
				// at the last child. For example, children [doSomeThing, saveData2Db] become
				// [saveData2Db, doSomeThing] when doSomeThing is reopened.
				if (!isLast(nestedCall)) {
					nestedCalls.remove(nestedCall);
					nestedCalls.add(nestedCall);
				}
				nestedCall.executionTimes.add(System.nanoTime());
				nestedCall.memorySnapshots.add(getMemory());
			} else {
				// This is a problem
				// The previous call was uninterrupted
				// We create a new entry under the same
				// parent
				nestedCall = new CallStatistics(root, this, name);
				nestedCalls.add(nestedCall);
			}
		}

		private boolean isLast(CallStatistics child) {
			if (nestedCalls.indexOf(child) == nestedCalls.size() - 1) {
				return true;
			}
			return false;
		}

		/**
		 * Linear scan that returns the first child whose name equals the given one, or null.
		 */
		private CallStatistics findNestedCall(final String name) {
			CallStatistics statistics = null;

			for (CallStatistics oneEntry : nestedCalls) {
				if (oneEntry.getName().equals(name)) {
					statistics = oneEntry;
					break;
				}
			}

			return statistics;
		}

		private boolean isFinished() {
			if (executionTimes.size() == 0) {
				return true;
			}
			return false;
		}

		/**
		 * Closes the most recent open invocation by popping its start time and memory snapshot. It
		 * then folds the elapsed nanoseconds and the used-heap change into min, max and sum.
		 */
		private void finish() {
			// The count rises before the stack check, so an exit with nothing open still counts as
			// a call.
			callCount++;
			if (executionTimes.size() == 0) {
				System.out.println("Too many exit calls for " + name);
				return;
			}
			long time = executionTimes.remove(executionTimes.size() - 1);
			time = System.nanoTime() - time;

			// minTime starts at Long.MAX_VALUE, so the first finished invocation always replaces
			// it.
			if ((time < minTime) || (minTime == Long.MAX_VALUE)) {
				minTime = time;
			}
			if (time > maxTime) {
				maxTime = time;
			}
			sumTime += time;

			long memory = memorySnapshots.remove(memorySnapshots.size() - 1);
			memory = getMemory() - memory;
			if ((memory < minMemory) || (minMemory == Long.MAX_VALUE)) {
				minMemory = memory;
			}
			if (memory > maxMemory) {
				maxMemory = memory;
			}
			sumMemory += memory;
		}

		/**
		 * A child is opened only by being appended or moved last, so with nested enter/exit pairs
		 * the last child is the only one that can be open.
		 */
		private CallStatistics getUnfinishedNestedCall() {
			if (nestedCalls.isEmpty()) {
				return null;
			}
			CallStatistics last = nestedCalls.get(nestedCalls.size() - 1);
			if (last.isFinished()) {
				return null;
			}
			return last;

		}

		public String getName() {
			return name;
		}

		public long getCallCount() {
			return callCount;
		}

		public long getMinTime() {
			return minTime;
		}

		public long getMaxTime() {
			return maxTime;
		}
        public long getSumTime() {
            return sumTime;
        }
        /**
         * Total time minus each child's total; for example, 100 ms with children of 30 and 50 ms
         * gives 20 ms. It returns 0 when the total is zero.
         */
        private long getSelfTime() {
            long duration = getSumTime();
            if (duration == 0) {
                return 0;
            }else  if (nestedCalls.isEmpty()) {
                return duration;
            } else {
                for (CallStatistics nestedCall : nestedCalls) {
                    duration -= nestedCall.getSumTime();
                }
            }
            return duration;
        }
		/**
		 * Integer average over finished invocations, or 0 when there are none.
		 */
		public long getAvgTime() {
			if (callCount == 0) {
				return 0;
			}
			return sumTime / callCount;
		}

        /**
         * Share of this node's total spent outside its children, or UNKNOWN when the total is
         * zero.
         */
        private double getSelfTimePercentage() {
            double selfDuration = getSelfTime();
            double duration = getSumTime();

            if (duration == 0d) {
                return UNKNOWN;
            }

            return selfDuration / duration;
        }
		

		/**
		 * Ratio of this node's total to its parent's total, which is UNKNOWN while the parent is
		 * open. A root has no parent and is its own root, so it reports 1.
		 */
		private double getTimePercentageInParent() {
		    double duration = getSumTime();
            double timePercentage = UNKNOWN;
		    if (parent != null) {
                if (parent.isFinished()) {
                    double parentDuration = parent.getSumTime();
                    timePercentage = duration / parentDuration;
                } else {
                    // parent is not finished, there is possibility that parent duration is
                    // smaller than duration.
                    timePercentage = UNKNOWN;
                }
            }else if (this == root) {
                timePercentage = 1d;
		    }

			return timePercentage;
		}

		/**
		 * root is never null, because the constructor substitutes this node when none is given.
		 */
		private double getSelfTimePercentageInRoot() {
			double duration = getSelfTime();
			double rootDuration = UNKNOWN;

			if ((root != null) && (root.isFinished())) {
				rootDuration = root.getSumTime();
			}
			if ((duration == UNKNOWN) || (rootDuration == UNKNOWN)) {
				return UNKNOWN;
			}
			return duration / rootDuration;
		}

		public long getMinMemory() {
			return minMemory;
		}

		public long getMaxMemory() {
			return maxMemory;
		}

		public long getSumMemory() {
			return sumMemory;
		}

		public long getAvgMemory() {
			if (callCount == 0) {
				return 0;
			}
			return sumMemory / callCount;
		}

		/**
		 * Used heap in bytes (total minus free) as the Runtime reports it at the moment of the
		 * call.
		 */
		protected long getMemory() {
			return runtime.totalMemory() - runtime.freeMemory();
		}

		@Override
		public String toString() {
			// Times and memory each print as total(min/avg/max).
			return getName() + " calls=" + getCallCount() + " time=" + convertTime(getSumTime()) + "("
					+ convertTime(getMinTime()) + "/" + convertTime(getAvgTime()) + "/" + convertTime(getMaxTime())
					+ ")" + " memory=" + convertMemory(getSumMemory()) + "(" + convertMemory(getMinMemory()) + "/"
					+ convertMemory(getAvgMemory()) + "/" + convertMemory(getMaxMemory()) + ")";
		}

	}

	/**
	 * Every ThreadStatistics created by any thread, including ones later dropped by reset();
	 * dumpAll and printAllTables iterate it. Copy-on-write, so they read a snapshot while other
	 * threads add.
	 */
	private static List<ThreadStatistics> listThreadStatistics = new CopyOnWriteArrayList<>();

	/**
	 * Each thread gets its own ThreadStatistics, so enter and exit on different threads build
	 * separate trees.
	 */
	private static ThreadLocal<ThreadStatistics> stats = new ThreadLocal<ThreadStatistics>() {

		// Runs on a thread's first get(), also from isActivate, enter and exit on threads never
		// activated. Synchronized so concurrent first calls do not add to the shared list at
		// the same time.
		@Override
		protected synchronized ThreadStatistics initialValue() {
			ThreadStatistics result = new ThreadStatistics();
			listThreadStatistics.add(result);
			return result;
		}

	};
	
	public static void activate(String name) {
		stats.get().activate(name);
	}
	
	public static void desactivate() {
		stats.get().deactivate();
	}
	
	public static boolean isActivate() {
		return getThreadStatistics().isActivated();
	}

	private Profiler() {
	}

	public static void reset() {
		// The next access on this thread creates a new, inactive ThreadStatistics, so enter and
		// exit do nothing until activate runs again.
		stats.remove();
	}

	public static void enter(final String name) {
		ThreadStatistics t = getThreadStatistics();
		if (t.isActivated()) {			
			// getCurrentStatistics cannot return null here, because activate always sets a root.
			t.getCurrentStatistics().addNestedCall(name);
		}
	}


	public static void exit() {
		ThreadStatistics t = getThreadStatistics();
		if (t.isActivated()) {
			// Once only the root is open this finishes the root, and a further exit prints the
			// too-many-exit message.
			t.getCurrentStatistics().finish();
		}
	}

	public static ThreadStatistics getThreadStatistics() {
		return stats.get();
	}

	public static List<ThreadStatistics> getAllThreadStatistics() {
		return listThreadStatistics;
	}

	public static String dumpAll() {
		// A thread that was never activated has no root and adds only a newline.
		String textTree = "";
		for (ThreadStatistics stats : getAllThreadStatistics()) {
			textTree += dump(stats);
			textTree = textTree + "\n";
		}
		return textTree;
	}

	public static String dump(final ThreadStatistics stats) {
		CallStatistics root = stats.getRoot();
		if (root == null) {
			return "";
		}
		return root.dump("", "");
	}

	
	public static String printAllTables() {
		String table = "";
		for (ThreadStatistics stats : getAllThreadStatistics()) {
			table += printTable(stats);
			table = table + "\n";
		}
		return table;
	}

	public static String printTable(final ThreadStatistics stats) {
		CallStatistics root = stats.getRoot();

		if (root == null) {
			return "";
		}

		TableGenerator tableGenerator = new TableGenerator();

		// Headers
		List<TableGenerator.Header> headersList = new ArrayList<>();
		// Same seven columns, in the same order, that recursiveTable fills for each row.
		headersList.add(new TableGenerator.Header("Name", TableGenerator.Alignment.CENTER));
		headersList.add(new TableGenerator.Header("Parent Rollup", TableGenerator.Alignment.CENTER));
		headersList.add(new TableGenerator.Header("% of All", TableGenerator.Alignment.CENTER));
		headersList.add(new TableGenerator.Header("Self Time", TableGenerator.Alignment.CENTER));		
		headersList.add(new TableGenerator.Header("Self %", TableGenerator.Alignment.CENTER));
		headersList.add(new TableGenerator.Header("Memory", TableGenerator.Alignment.CENTER));
		headersList.add(new TableGenerator.Header("Calls", TableGenerator.Alignment.CENTER));
		
		// Data
		List<List<TableGenerator.ColumnData>> rowsList = root.createTableRows("", "");

		return tableGenerator.generateTable(headersList, rowsList);
	}

	/**
	 * Each factor converts to the next unit: 1e6 from ns to ms, 1e3 from ms to s, then 60, 60 and
	 * 24. The unit array has one more entry than the factors, so the loop index stays in range.
	 */
	protected static final double[] timeFactors = { 1e6, 1e3, 60, 60, 24 };
	protected static final String[] timeUnites = { "ns", "ms", "s", "m", "h", "d" };

	public static String convertTime(long value) {
		return convert(value, timeFactors, timeUnites);
	}

	/**
	 * Elapsed time between two nanosecond readings, second minus first.
	 */
	public static String convertTime(long value, long value2) {
		return convertTime(value2 - value);
	}

	/**
	 * Binary steps of 1024 per unit.
	 */
	protected static final double[] memoryFactors = { 1024, 1024, 1024, 1024 };
	protected static final String[] memoryUnites = { "o", "Ko", "Mo", "Go", "To" };

	public static String convertMemory(long value) {
		return convert(value, memoryFactors, memoryUnites);
	}

	/**
	 * Divides the magnitude by successive factors while it exceeds the current one, then restores
	 * the sign and formats up to two decimals with the unit reached. For example, 2,500,000,000 ns
	 * becomes 2500 ms and then 2.5 s, and 1536 bytes becomes 1.5 Ko. A value exactly equal to a
	 * factor is not divided, so 1024 prints as 1024 o.
	 */
	public static String convert(long value, double[] factors, String[] unites) {

		// Zero gets sign 1 so that it is never divided by its own magnitude.
		long sign = (value == 0) ? 1 : value / Math.abs(value);
		int i = 0;
		double tmp = Math.abs(value);

		while ((i < factors.length) && (i < unites.length) && (tmp > factors[i])) {
			tmp = tmp / factors[i];
			i++;
		}
		tmp = tmp * sign;
		String result = MessageFormat.format("{0,number,0.##} {1}", tmp, unites[i]);

		return result;
	}
}
