/*
 * Orders date-ordered items by time and then by order index, with the direction of each key set
 * separately by the two constructor flags.
 */
package com.obnomex.util.dateorder;

import java.util.Comparator;

public class DateOrderedComparator implements Comparator<DateOrdered> {

	private boolean mDateAscendig, mOrderAscending;
	
	public DateOrderedComparator(boolean dateAscending, boolean orderAscending) {
		mDateAscendig = dateAscending;
		mOrderAscending = orderAscending;
	}
	
	/**
	 * Ties in time fall through to the order index, and equal time and index give 0. With dates
	 * descending, 5000 ms sorts before 3000 ms; at equal times, index 1 sorts before 2 when order
	 * is ascending.
	 */
	@Override
	public int compare(DateOrdered lhs, DateOrdered rhs) {
		long ltime = lhs.getTime(), rtime = rhs.getTime();
		
		if(mDateAscendig) {
			if(ltime < rtime)
				return -1;
			else if(lhs.getTime() > rhs.getTime())
				return 1;
			else {
				if(mOrderAscending) {
					if(lhs.getOrderIdx() < rhs.getOrderIdx())
						return -1;
					else if(lhs.getOrderIdx() > rhs.getOrderIdx())
						return 1;
				}
				else {
					if(lhs.getOrderIdx() > rhs.getOrderIdx())
						return -1;
					else if(lhs.getOrderIdx() < rhs.getOrderIdx())
						return 1;
				}
				return 0;
			}
		}
		else {
			if(ltime > rtime)
				return -1;
			else if(lhs.getTime() < rhs.getTime())
				return 1;
			else {
				if(mOrderAscending) {
					if(lhs.getOrderIdx() < rhs.getOrderIdx())
						return -1;
					else if(lhs.getOrderIdx() > rhs.getOrderIdx())
						return 1;
				}
				else {
					if(lhs.getOrderIdx() > rhs.getOrderIdx())
						return -1;
					else if(lhs.getOrderIdx() < rhs.getOrderIdx())
						return 1;
				}
				return 0;
			}
		}
	}
	
}
