package com.obnomex.util.dateorder;

/**
 * An item that can be sorted and grouped by date: DateOrderTree files it under its year and
 * year-month, DateOrderedComparator orders by time and then by order index.
 */
public interface DateOrdered {

	/** The item's date in milliseconds since the epoch. */
	long getTime();

	/** Secondary order among items of the same time, e.g. a page index. */
	int getOrderIdx();

	/** Calendar year of the item's date. */
	int getYear();

	/** 0-based Calendar month of the item's date. */
	int getMonth();
}
