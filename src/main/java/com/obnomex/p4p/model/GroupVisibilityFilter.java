package com.obnomex.p4p.model;

/**
 * Tells which groups, and which subgroups, the user wants to see.
 */
public interface GroupVisibilityFilter
{
    public boolean isGroupVisible(PdfGroup group);

    public boolean isSubGroupVisible(PdfGroup group);
}
