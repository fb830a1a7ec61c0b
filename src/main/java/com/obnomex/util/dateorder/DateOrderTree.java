/*
 * Sorts date-ordered items into a flat node list that works as a tree: one node with every item,
 * one node per year and one per year-month, each keeping its items newest first. add() puts each
 * item into all three of its nodes, creating missing nodes in sorted position, and records its
 * year and month-year in two descending, duplicate-free lists. By the nodes' compareTo, the list
 * reads: the all-items node, then each year followed by its months from latest to earliest, with
 * years descending.
 */
package com.obnomex.util.dateorder;

import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

public class DateOrderTree<T extends DateOrdered> {
	private Calendar mCalendar = Calendar.getInstance();
	/**
	 * Index 0 holds the all-items node from the no-argument constructor, which sorts ahead of
	 * every dated node, so add and getNodeAll read it there.
	 */
	private List<DateOrderTreeNode> mNodes = new LinkedList<DateOrderTreeNode>();
	private List<Integer> mYears = new ArrayList<Integer>();
	private List<MonthYear> mMonthYears = new ArrayList<MonthYear>();
	/**
	 * Dates descending, ties broken by ascending order index, so every node lists its newest items
	 * first.
	 */
	private DateOrderedComparator mDateOrderedComp = new DateOrderedComparator(false, true);
	
	public DateOrderTree(List<T> items) {
		this();
		for(int i = 0; i < items.size(); i++)
			add(items.get(i));
	}
	
	public DateOrderTree(List<T> items, int includeEmptyMonthsFromYear) {
		this();
		for(int i = 0; i < items.size(); i++)
			add(items.get(i));
		
		// Empty month nodes are filled in only after every item has been added.
		forceAddMissingNodesFrom(includeEmptyMonthsFromYear);
	}
	
	public DateOrderTree() {
		mNodes.add(new DateOrderTreeNode());
	}
	
	/**
	 * Walks month by month from January of fromYear and stops before the current month, creating
	 * each year and year-month node and recording both in the year lists. If fromYear is last year
	 * and this is March, it covers January of last year through February of this one; the current
	 * month gets a node only through an added item.
	 */
	private void forceAddMissingNodesFrom(int fromYear) {
		Calendar c = new GregorianCalendar();
		c.set(fromYear, 0, 1);
		
		Calendar cNow = new GregorianCalendar();
		while(c.get(GregorianCalendar.YEAR) != cNow.get(GregorianCalendar.YEAR) ||
				c.get(GregorianCalendar.MONTH) != cNow.get(GregorianCalendar.MONTH)) {
			getNode(c.get(GregorianCalendar.YEAR), true);
			getNode(c.get(GregorianCalendar.YEAR), c.get(GregorianCalendar.MONTH), true);
			
			addYear(c.get(GregorianCalendar.YEAR));
			addMonthYear(c.get(GregorianCalendar.MONTH), c.get(GregorianCalendar.YEAR));
			
			c.add(GregorianCalendar.MONTH, 1);
		}
	}
	
	public DateOrderTreeNode getNode(int year) {
		return getNode(year, false);
	}
	
	/**
	 * Finds an existing year node by linear scan. Otherwise, when create is set, it inserts the
	 * new node before the first node that sorts after it. With year nodes Y+1 and Y-1, a new year
	 * Y node goes before Y-1, because Y-1 compared with Y returns 1.
	 */
	protected DateOrderTreeNode getNode(int year, boolean create) {
		int i = 0;
		for(i = 0; i < mNodes.size(); i++) {
			DateOrderTreeNode node = mNodes.get(i);
			if(node.getType() == NODE_TYPE.YEAR && 
					node.getYear() == year) {
				return node;
			}
		}
		
		if(!create)
			return null;
		
		DateOrderTreeNode node = new DateOrderTreeNode(year);
		for(i = 0; i < mNodes.size(); i++) {
			if(mNodes.get(i).compareTo(node) > 0) {
				mNodes.add(i, node);
				return node;
			}
		}
		
		mNodes.add(node);
		return node;
	}
	
	public DateOrderTreeNode getNode(int year, int month) {
		return getNode(year, month, false);
	}
	
	/**
	 * Uses the same scan and sorted insert for year-month nodes. A new month 6 node passes its
	 * year node, whose unset month is Integer.MAX_VALUE, and lands before that year's month 4
	 * node.
	 */
	protected DateOrderTreeNode getNode(int year, int month, boolean create) {
		int i = 0;
		for(i = 0; i < mNodes.size(); i++) {
			DateOrderTreeNode node = mNodes.get(i);
			if(node.getType() == NODE_TYPE.YEAR_MONTH && 
					node.getYear() == year &&
					node.getMonth() == month) {
				return node;
			}
		}
		
		if(!create)
			return null;
		
		DateOrderTreeNode node = new DateOrderTreeNode(year, month);
		
		for(i = 0; i < mNodes.size(); i++) {
			if(mNodes.get(i).compareTo(node) > 0) {
				mNodes.add(i, node);
				return node;
			}
		}
		
		mNodes.add(node);
		return node;
	}
	
	public DateOrderTreeNode getNodeAll() {
		return mNodes.get(0);
	}

	/**
	 * Matches by type, year and month through equals and drops only the node; the year and
	 * month-year lists keep their entries.
	 */
	public void removeNode(DateOrderTreeNode node) {
		mNodes.remove(node);
	}
	
	/**
	 * Item months must use Calendar's 0-based numbering, because nodes build their dates and month
	 * labels from them.
	 */
	public void add(T item) {
		mNodes.get(0).add(item);
		getNode(item.getYear(), true).add(item);
		getNode(item.getYear(), 
				item.getMonth(), true).add(item);
		addYear(item.getYear());
		addMonthYear(item.getMonth(), item.getYear());
	}
	
	/**
	 * Keeps month-years newest first without duplicates: it inserts before the first entry that
	 * sorts earlier, or returns on an equal one. Month 2 of year Y lands between month 4 and month
	 * 0 of Y.
	 */
	protected void addMonthYear(int m, int y) {
		MonthYear m2 = new MonthYear(m, y);

		for(int i = 0; i < mMonthYears.size(); i++) {
			int c = mMonthYears.get(i).compareTo(m2);
			if(c < 0) {
				mMonthYears.add(i, m2);
				return;
			}
			else if(c == 0)
				return;
		}
		mMonthYears.add(m2);
	}
	
	/**
	 * Uses the same descending, duplicate-free insertion for plain years.
	 */
	protected void addYear(int yyyy) {
		for(int i = 0; i < mYears.size(); i++) {
			if(mYears.get(i) < yyyy) {
				mYears.add(i, yyyy);
				return;
			}
			else if(mYears.get(i) == yyyy) {
				return;
			}
		}
		mYears.add(yyyy);
	}

	public List<T> getAll() {
		if(getNodeAll() != null)
			return getNodeAll().getItems();
		
		return null;
	}
	
	public List<DateOrderTreeNode> getOrderedItems() {
		return mNodes;
	}
	
	public List<MonthYear> getMonthYears() {
		return mMonthYears;
	}
	
	public List<Integer> getYears() {
		return mYears;
	}
	
	/**
	 * Year nodes leave mMonth at Integer.MAX_VALUE, and the all-items node leaves both fields
	 * there. So in compareTo the all-items node sorts first and each year node sorts ahead of its
	 * months.
	 */
	public class DateOrderTreeNode implements Comparable<DateOrderTreeNode> {
		protected int mYear = Integer.MAX_VALUE;
		protected int mMonth = Integer.MAX_VALUE;
		
		protected List<T> mItems = new LinkedList<T>();
		
		protected NODE_TYPE mType;
		
		protected Date mDate;
		
		public DateOrderTreeNode() {
			mType = NODE_TYPE.ALL;
		}
		
		public DateOrderTreeNode(int onlyYear) {
			mType = NODE_TYPE.YEAR;
			mYear = onlyYear;
			// Clearing first drops leftover seconds and milliseconds, so the date is exactly
			// midnight on the first.
			mCalendar.clear();
			mCalendar.set(onlyYear, Calendar.JANUARY, 1, 0, 0);
			mDate = new Date(mCalendar.getTimeInMillis());
		}

		public DateOrderTreeNode(int year, int month) {
			mType = NODE_TYPE.YEAR_MONTH;
			mYear = year;
			mMonth = month;
			mCalendar.clear();
			mCalendar.set(year, month, 1, 0, 0);
			mDate = new Date(mCalendar.getTimeInMillis());
		}
		
		public Date getDate() {
			return mDate;
		}
		
		public String formatToString() {
			return formatToString("", false);
		}
		public String formatToString(String defaultValue) {
			switch(mType) {
			case ALL:
				break;
			case YEAR:
				return Integer.toString(mYear);
				
			case YEAR_MONTH:
				return DateUtils.getMonthString(mMonth, DateUtils.LENGTH_LONG);
			}
			
			return defaultValue;
		}
		
		public String formatToString(String defaultValue, boolean appendYear) {
			switch(mType) {
			case ALL:
				break;
			case YEAR:
				return Integer.toString(mYear);
				
			case YEAR_MONTH:
				return DateUtils.getMonthString(mMonth, DateUtils.LENGTH_LONG) + (appendYear ? " " + Integer.toString(mYear) : "");
			}
			
			return defaultValue;
		}
		
		/**
		 * Insertion sort by the tree's comparator: the item goes before the first item that
		 * compares greater, so equal items keep their arrival order.
		 */
		protected void add(T item) {
			int i;
			for(i = 0; i < mItems.size(); i++) {
				if(mDateOrderedComp.compare(mItems.get(i), 
						item) > 0) {
					mItems.add(i, item);
					return;
				}
			}
			mItems.add(item);
		}
		
		public NODE_TYPE getType() {
			return mType;
		}
		
		public int getYear() {
			return mYear;
		}
		
		public int getMonth() {
			return mMonth;
		}
		
		public List<T> getItems() {
			return mItems;
		}
		
		public boolean isSame(DateOrderTreeNode node) {
			return mType == node.mType &&
					mYear == node.mYear &&
					mMonth == node.mMonth;
		}
		
		@Override
		public boolean equals(Object o) {
			if(o instanceof DateOrderTree<?>.DateOrderTreeNode)
				return isSame((DateOrderTreeNode)o);
			return false;
		}

		@Override
		public int compareTo(DateOrderTreeNode other) {
			if(mYear > other.mYear)
				return -1;
			else if(mYear < other.mYear)
				return 1;
			
			if(mMonth > other.mMonth)
				return -1;
			else if(mMonth < other.mMonth)
				return 1;
			
			return 0;
		}
		
	}
	
	public static enum NODE_TYPE {
		YEAR, YEAR_MONTH, ALL
	}
}
