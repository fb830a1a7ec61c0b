/*
 * Pairs a month and a year into a value with ascending ordering, field-by-field equality and a
 * hash built from both fields.
 */
package com.obnomex.util.dateorder;

public class MonthYear implements Comparable<MonthYear> {
	public int month, year;
	
	public MonthYear(int m, int y) {
		month = m;
		year = y;
	}

	/**
	 * The year decides first and the month only breaks ties, so December of one year sorts before
	 * January of the next.
	 */
	@Override
	public int compareTo(MonthYear another) {
		if(year < another.year)
			return -1;
		else if(year > another.year)
			return 1;
		
		if(another.month > month)
			return -1;
		else if(month > another.month)
			return 1;
		
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if ( this == o ) return true;
	    if (o == null) return false;
	    if ( getClass() != o.getClass() ) return false;
	    MonthYear m2 = (MonthYear)o;
	    if(m2.month != month)
	    	return false;
	    if(m2.year != year)
	    	return false;
	    
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
	      int hash = 1;
	      // Combines month and then year with multiplier 31, consistent with equals.
	      hash = prime * hash + month;
	      hash = prime * hash + year;
	      return hash;
	}
	
	
}
