/*
 * Checks that DateOrderTree sorts an unordered list newest first, putting items of equal time in
 * ascending order index. It also checks the grouping by year and by month and year, and that a
 * year without items gives null.
 */
package com.obnomex.util.dateorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DateOrderTreeTest {

	static class Item implements DateOrdered {
		final long time;
		final int idx, year, month;

		Item(int year, int month, int day, int idx) {
			// GregorianCalendar counts months from 0, so 10 is November. getMonth returns the same
			// raw value, and getNode(2024, 10) and MonthYear(10, 2024) match on it.
			this.time = new GregorianCalendar(year, month, day).getTimeInMillis();
			this.idx = idx;
			this.year = year;
			this.month = month;
		}

		public long getTime() { return time; }
		public int getOrderIdx() { return idx; }
		public int getYear() { return year; }
		public int getMonth() { return month; }
	}

	@Test
	public void groupsByYearAndMonthNewestFirstWithTiesByOrderIndex() {
		Item old = new Item(2023, 4, 2, 0);
		Item newB = new Item(2024, 10, 5, 2);
		Item newA = new Item(2024, 10, 5, 1);
		Item mid = new Item(2024, 1, 9, 0);
		DateOrderTree<Item> tree = new DateOrderTree<Item>(Arrays.asList(old, newB, newA, mid));

		assertEquals(Arrays.asList(newA, newB, mid, old), tree.getAll());
		assertEquals(Arrays.asList(2024, 2023), tree.getYears());
		assertEquals(Arrays.asList(newA, newB), tree.getNode(2024, 10).getItems());
		// The 2024 node holds newA, newB and mid. The 2024/10, 2024/1 and 2023/4 groups give the
		// three month-years checked below.
		assertEquals(3, tree.getNode(2024).getItems().size());
		assertNull(tree.getNode(2022));
		assertEquals(new MonthYear(10, 2024).compareTo(tree.getMonthYears().get(0)), 0);
		assertEquals(3, tree.getMonthYears().size());
	}
}
