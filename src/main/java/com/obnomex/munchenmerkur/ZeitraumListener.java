/*
 * Receives a chosen period's items, label, year and month; ALL is Integer.MAX_VALUE.
 */
package com.obnomex.munchenmerkur;

import com.obnomex.util.dateorder.DateOrdered;

import java.util.List;

public interface ZeitraumListener<T extends DateOrdered> {

    int ALL             = Integer.MAX_VALUE;

    void zeitraumSelect(List<T> items, String name, int year, int month);

}
