/*
 * Checks that generateTable sizes each column to its widest text and pads cells by alignment:
 * headers centered, names left and counts right.
 */
package com.ixrorex.utils.profiler;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.ixrorex.utils.profiler.TableGenerator.Alignment;
import com.ixrorex.utils.profiler.TableGenerator.ColumnData;
import com.ixrorex.utils.profiler.TableGenerator.Header;

public class TableGeneratorTest {

	@Test
	public void columnsFitTheirWidestTextAndFollowEachAlignment() {
		List<Header> headers = Arrays.asList(new Header("Name", Alignment.CENTER), new Header("Calls", Alignment.CENTER));
		List<List<ColumnData>> rows = Arrays.asList(
				Arrays.asList(new ColumnData("Main", Alignment.LEFT), new ColumnData("1", Alignment.RIGHT)),
				Arrays.asList(new ColumnData("\\---a", Alignment.LEFT), new ColumnData("12", Alignment.RIGHT)));

		// "\---a" is 5 characters, so both columns are 5 wide with 7-dash borders; "Name" centered
		// in 5 leaves its one odd space on the right, and "12" is right-aligned after 3 spaces.
		assertEquals(String.join(System.lineSeparator(),
				"+-------+-------+",
				"| Name  | Calls |",
				"+-------+-------+",
				"| Main  |     1 |",
				"| \\---a |    12 |",
				"+-------+-------+"),
				new TableGenerator().generateTable(headers, rows));
	}
}
