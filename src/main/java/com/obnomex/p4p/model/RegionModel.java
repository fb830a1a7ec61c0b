package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The region groups the user can choose from, in display order.
 */
public class RegionModel
{
    private final List<PdfGroup> mRegions;

    public RegionModel(List<PdfGroup> regions)
    {
        mRegions = regions != null ? regions : new ArrayList<PdfGroup>();
    }

    public List<PdfGroup> getRegions()
    {
        return mRegions;
    }

    /**
     * Case-insensitive match on the group's short name (the region code), null when none matches.
     */
    public PdfGroup findRegionByCode(String code)
    {
        if (code == null)
            return null;
        for (PdfGroup g : mRegions)
            if (g.getShortName() != null && g.getShortName().equalsIgnoreCase(code))
                return g;
        return null;
    }
}
