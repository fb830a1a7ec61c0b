package com.obnomex.p4p.model;

/**
 * Decides whether the user may read a document, and which products grant that access.
 */
public interface DocAccessFilter
{
    public boolean hasDocAccess(PdfDocument doc);

    /**
     * @return the product ids that grant access to doc (empty when none)
     */
    public String[] getDocAccessProducts(PdfDocument doc);
}
