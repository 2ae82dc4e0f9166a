/*
 * Checks that counter values saved through Counterstat add up per name in the database and are
 * read back as a total.
 */
package com.lornelor.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CounterstatTest {

	@Test
	public void savedValuesAddUpInTheDatabase() {
		// The nanosecond suffix gives a name no earlier run stored, so the starting total is 0.
		String name = "stat" + System.nanoTime();
		assertEquals(0, new Counterstat().getCounter(name, -1, -1));
		// the first save creates the counter's record, later ones add to it
		assertTrue(new Counterstat().saveCounter(name, 3, CounterWriter.TIME_TYPE_DAY));
		assertTrue(new Counterstat().saveCounter(name, 4, CounterWriter.TIME_TYPE_HOUR));
		assertEquals(7, new Counterstat().getCounter(name, -1, -1));
		assertFalse(new Counterstat().saveCounter("", 1, CounterWriter.TIME_TYPE_DAY));
	}
}
