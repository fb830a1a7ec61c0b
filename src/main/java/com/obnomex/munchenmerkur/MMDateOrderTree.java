/*
 * Sorts DateOrdered items into a flat node list: one ALL node fixed at index 0, one YEAR node per
 * year and one YEAR_MONTH node per year and month, each holding the items that fall into it. Each
 * add puts the item into the ALL node and into its year and month nodes, creating missing nodes on
 * demand. New nodes go in before the first node that compares greater, so the nodes after ALL run
 * from newest to oldest, with each year directly before its months. Sorted, distinct lists of
 * years and MonthYear values are kept alongside. Radar mode makes node item lists append items
 * instead of keeping them comparator-sorted.
 */
package com.obnomex.munchenmerkur;

import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import com.obnomex.util.dateorder.DateOrdered;
import com.obnomex.util.dateorder.DateOrderedComparator;
import com.obnomex.util.dateorder.MonthYear;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MMDateOrderTree<T extends DateOrdered> {

    public enum NODE_TYPE {
        YEAR, YEAR_MONTH, ALL
    }

    boolean radarMode = false;
    /**
     * Shared by every node constructor that takes a year to compute the node's start date, so it
     * must be set before any such node is built.
     */
    private Calendar mCalendar;

    public class DateOrderTreeNode implements Comparable<DateOrderTreeNode> {
        protected Date mDate;
        protected List<T> mItems = new LinkedList<T>();
        /**
         * MAX_VALUE defaults make the ALL node sort ahead of every other node and make a YEAR node
         * sort ahead of the months of its own year.
         */
        protected int mYear = Integer.MAX_VALUE;
        protected int mMonth = Integer.MAX_VALUE;
        protected NODE_TYPE mType;

        public DateOrderTreeNode() {
            mType = NODE_TYPE.ALL;
        }

        /**
         * Newer sorts first: a higher year returns -1, and within the same year a higher month
         * returns -1. For example, year node 2024 against month node March 2024 gives -1, because
         * the year node's month is MAX_VALUE.
         */
        @Override
        public int compareTo(@NonNull DateOrderTreeNode dateOrderTreeNode) {
            int mY = mYear;
            int nY = dateOrderTreeNode.mYear;
            if (mY > nY)
                return -1;

            if (mY < nY)
                return 1;

            int mM = mMonth;
            int nM = dateOrderTreeNode.mMonth;
            if (mM > nM)
                return -1;

            if (mM < nM)
                return 1;
            return 0;
        }

        public String formatToString() {
            // Returns an empty string for the ALL node.
            return this.formatToString("", false);
        }

        public DateOrderTreeNode(int year) {
            mType = NODE_TYPE.YEAR;
            mYear = year;
            mCalendar.clear();
            // The month argument 0 is January in Calendar, so the date is January 1 of the year at
            // midnight.
            mCalendar.set(year, 0, 1, 0, 0);
            mDate = new Date(mCalendar.getTimeInMillis());
        }

        public String formatToString(String nullValue) {
            switch (mType) {
                case YEAR:
                    return Integer.toString(mYear);
                case YEAR_MONTH:
                    return DateUtils.getMonthString(mMonth, DateUtils.LENGTH_LONG);
            }
            return nullValue;
        }

        public DateOrderTreeNode(int year, int month) {
            mType = NODE_TYPE.YEAR_MONTH;
            mYear = year;
            mMonth = month;

            mCalendar.clear();
            mCalendar.set(year, month, 1, 0, 0);
            mDate = new Date(mCalendar.getTimeInMillis());
        }

        /**
         * Gives the year for YEAR nodes and the long month name for YEAR_MONTH nodes, with " 2024"
         * added when isSibfolder is true. Gives nullValue for the ALL node.
         */
        public String formatToString(String nullValue, boolean isSibfolder) {
            switch (mType) {
                case YEAR:
                    return Integer.toString(mYear);
                case YEAR_MONTH:

                    return DateUtils.getMonthString(mMonth, DateUtils.LENGTH_LONG) + (isSibfolder ? " " + Integer.toString(mYear) : "");
            }
            return nullValue;
        }

        /**
         * Outside radar mode, the item goes before the first existing item the comparator ranks
         * above it, which keeps the list ascending by that comparator and puts equal items after
         * earlier ones. In radar mode items simply append in arrival order.
         */
        protected void add(T item) {
            if (!radarMode) {
                for (int i = 0; i < mItems.size(); i++) {
                    if (mDateOrderedComp.compare(mItems.get(i), item) > 0) {
                        mItems.add(i, item);
                        return;
                    }
                }
            }
            mItems.add(item);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof MMDateOrderTree.DateOrderTreeNode)
                return isSame((MMDateOrderTree<T>.DateOrderTreeNode) o);
            return false;
        }

        public Date getDate() {
            return mDate;
        }

        public List<T> getItems() {
            return mItems;
        }

        public int getMonth() {
            return mMonth;
        }

        public NODE_TYPE getType() {
            return mType;
        }

        public int getYear() {
            return mYear;
        }

        /**
         * Equality, and therefore removeNode, depends only on type, year and month, never on the
         * items a node holds.
         */
        public boolean isSame(MMDateOrderTree<T>.DateOrderTreeNode node) {
            return (mType == node.mType) && (mYear == node.mYear) && (mMonth == node.mMonth);
        }
    }

    private DateOrderedComparator mDateOrderedComp;
    private List<MonthYear> mMonthYears;
    private List<MMDateOrderTree<T>.DateOrderTreeNode> mNodes;
    private List<Integer> mYears;

    public MMDateOrderTree() {
        mCalendar = Calendar.getInstance();
        mNodes = new LinkedList<MMDateOrderTree<T>.DateOrderTreeNode>();
        mDateOrderedComp = new DateOrderedComparator(false, true);
        mYears = new ArrayList<Integer>();
        mMonthYears = new ArrayList<MonthYear>();
        // The ALL node goes in first so that getNodeAll and add can rely on index 0.
        mNodes.add(new DateOrderTreeNode());
    }

    public MMDateOrderTree(List<T> items) {
        this();
        for (int counter = 0; counter < items.size(); counter++) {
            this.add(items.get(counter));
        }
    }

    public MMDateOrderTree(List<T> items, int fromYear) {
        this();
        for (int counter = 0; counter < items.size(); counter++) {
            this.add(items.get(counter));
        }
        forceAddMissingNodesFrom(fromYear);
    }

    /**
     * radarMode is set before the items are added, so it governs how they are ordered inside each
     * node.
     */
    public MMDateOrderTree(List<T> items, boolean radarMode) {
        this();
        this.radarMode = radarMode;
        for (int counter = 0; counter < items.size(); counter++) {
            this.add(items.get(counter));
        }
    }

    public MMDateOrderTree<T>.DateOrderTreeNode getNode(int year) {
        return getNode(year, false);
    }

    public MMDateOrderTree<T>.DateOrderTreeNode getNode(int year, int month) {
        return getNode(year, month, false);
    }

    /**
     * Does a linear search for a YEAR node. With create set, a missing node is inserted before the
     * first node that compares greater. For example, [ALL, 2020] plus 2021: ALL gives -1, 2020
     * against 2021 gives 1, so the result is [ALL, 2021, 2020].
     */
    protected MMDateOrderTree<T>.DateOrderTreeNode getNode(int year, boolean create) {
        Iterator<MMDateOrderTree<T>.DateOrderTreeNode> iter = mNodes.iterator();
        MMDateOrderTree<T>.DateOrderTreeNode currentNode;
        int i = 0;
        while (iter.hasNext()) {
            currentNode = iter.next();
            if ((currentNode.getType() == NODE_TYPE.YEAR) && (currentNode.getYear() == year)) {
                return currentNode;
            }
        }

        if (!create)
            return null;
        MMDateOrderTree<T>.DateOrderTreeNode yearNode = new DateOrderTreeNode(year);
        for (i = 0; i < mNodes.size(); i++) {
            if (mNodes.get(i).compareTo(yearNode) > 0) {
                mNodes.add(i, yearNode);
                return yearNode;
            }
        }
        mNodes.add(yearNode);
        return yearNode;

    }

    /**
     * Works like the year lookup, but for YEAR_MONTH nodes. With [ALL, 2021, 2020, Mar 2020],
     * adding January 2021 passes ALL and 2021 (both -1) and stops at 2020 (1), giving [ALL, 2021,
     * Jan 2021, 2020, Mar 2020].
     */
    protected MMDateOrderTree<T>.DateOrderTreeNode getNode(int year, int month, boolean create) {
        Iterator<MMDateOrderTree<T>.DateOrderTreeNode> iter = mNodes.iterator();
        MMDateOrderTree<T>.DateOrderTreeNode currentNode;
        int i = 0;
        while (iter.hasNext()) {
            currentNode = iter.next();
            if ((currentNode.getType() == NODE_TYPE.YEAR_MONTH) && (currentNode.getYear() == year) && (currentNode.getMonth() == month)) {
                return currentNode;
            }
        }
        if (!create)
            return null;
        MMDateOrderTree<T>.DateOrderTreeNode monthNode = new DateOrderTreeNode(year, month);
        for (i = 0; i < mNodes.size(); i++) {
            if (mNodes.get(i).compareTo(monthNode) > 0) {
                mNodes.add(i, monthNode);
                return monthNode;
            }
        }
        mNodes.add(monthNode);
        return monthNode;

    }

    /**
     * Walks month by month from January of the given year up to, but not including, the current
     * month, creating empty year and month nodes and list entries along the way. For example, from
     * 2023 with today in March 2024, January 2023 through February 2024 are added.
     */
    private void forceAddMissingNodesFrom(int year) {
        Calendar currentDate = new GregorianCalendar();
        currentDate.set(year, 0, 1);
        Calendar endDate = new GregorianCalendar();
        while ((currentDate.get(Calendar.YEAR) != endDate.get(Calendar.YEAR)) || (currentDate.get(Calendar.MONTH) != endDate.get(Calendar.MONTH))) {
            getNode(currentDate.get(Calendar.YEAR), true);
            getNode(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), true);

            addYear(currentDate.get(Calendar.YEAR));
            addMonthYear(currentDate.get(Calendar.MONTH), currentDate.get(Calendar.YEAR));

            currentDate.add(Calendar.MONTH, 1);
        }
    }

    /**
     * The year node is fetched before the month node, so a new year node is in place before its
     * first month is inserted.
     */
    public void add(T item) {
        mNodes.get(0).add(item);
        MMDateOrderTree<T>.DateOrderTreeNode yearNode = getNode(item.getYear(), true);
        yearNode.add(item);
        MMDateOrderTree<T>.DateOrderTreeNode monthNode = getNode(item.getYear(), item.getMonth(), true);
        monthNode.add(item);

        addYear(item.getYear());
        addMonthYear(item.getMonth(), item.getYear());
    }

    /**
     * Keeps mMonthYears ordered so that a new value goes before the first element that compares
     * less than it. An element that compares equal ends the call, so duplicates are never stored.
     */
    protected void addMonthYear(int month, int year) {
        MonthYear monthYear = new MonthYear(month, year);
        Iterator<MonthYear> iter = mMonthYears.iterator();
        MonthYear currentElement;
        int result;
        int i = 0;
        while (iter.hasNext()) {
            currentElement = iter.next();
            result = currentElement.compareTo(monthYear);
            if (result < 0) {
                mMonthYears.add(i, monthYear);
                return;
            } else if (result == 0)
                return;
            i++;
        }

        mMonthYears.add(monthYear);
    }

    /**
     * Keeps years descending and distinct. For example, [2024, 2021] plus 2022 inserts before
     * 2021, giving [2024, 2022, 2021], while adding 2024 again changes nothing.
     */
    protected void addYear(int year) {
        Iterator<Integer> iter = mYears.iterator();
        Integer currentElement;
        int i = 0;
        while (iter.hasNext()) {
            currentElement = iter.next();
            if (currentElement < year) {
                mYears.add(i, year);
                return;
            } else if (currentElement == year)
                return;
            i++;
        }

        mYears.add(year);
    }

    public List<T> getAll() {
        if (getNodeAll() != null)
            return getNodeAll().getItems();
        return null;
    }

    public List<MonthYear> getMonthYears() {
        return mMonthYears;
    }

    public MMDateOrderTree<T>.DateOrderTreeNode getNodeAll() {
        return mNodes.get(0);
    }

    /**
     * Returns the node list itself, so changes made through it change the tree.
     */
    public List<MMDateOrderTree<T>.DateOrderTreeNode> getOrderedItems() {
        return mNodes;
    }

    public List<Integer> getYears() {
        return mYears;
    }

    /**
     * Removes the first node that isSame matches. The year and MonthYear lists are not updated.
     */
    public void removeNode(MMDateOrderTree<T>.DateOrderTreeNode node) {
        mNodes.remove(node);
    }

    /**
     * Only affects items added after the call; items already in nodes keep their order.
     */
    public void setRadarDateOrderTree(boolean radarMode) {
        this.radarMode = radarMode;
    }
}
