/*
 * Builds a list of BundleProduct objects from a JSON array string, parsing each one with the
 * supplied PdfPlaces, and keeps the raw JSON text alongside the list. The query methods answer
 * over that list: available products, lookup by ID, available products for a group, and whether a
 * SKU matches a bundle product ID.
 */
package com.obnomex.p4p.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class BundleProductsModel implements P4PCache.P4PCacheable {

    private Vector<BundleProduct> products;
    private String mUnparsedJsonData;

    String getUnparsedJsonData() {
        return mUnparsedJsonData;
    }

    public static BundleProductsModel fromJSON(String unparsedJsonData, PdfPlaces allPlaces ) throws JSONException {
        BundleProductsModel model = new BundleProductsModel();
        model.mUnparsedJsonData = unparsedJsonData;
        model.products = new Vector<BundleProduct>();

        // A string that does not parse as an array yields a model with an empty product list. An
        // element that is not an object still makes getJSONObject throw JSONException out of this
        // method.
        JSONArray bundles = null;
        try
        {
            bundles = new JSONArray( unparsedJsonData );
        }
        catch (Exception ex) { };

        if( null != bundles )
        {
            for( int k = 0; k < bundles.length(); k++ )
            {
                BundleProduct prod = BundleProduct.fromJSON( bundles.getJSONObject( k ), allPlaces  );
                model.products.add( prod );
            }
        }

        return model;
    }

    public BundleProductsModel() {
    }

    @Override
    public void p4pCacheSerialize(DataOutput out) {
    }

    @Override
    public void p4pCacheDeserialize(DataInput in) {
    }

    public Vector<BundleProduct> getAllProducts()
    {
        return products;
    }

    /**
     * Returns a new vector holding the products whose isAvailable is true, in their stored order.
     */
    public Vector<BundleProduct> getAvailableProducts()
    {
        Vector<BundleProduct> result = new Vector<BundleProduct>();
        Iterator<BundleProduct> it = products.iterator();
        while( it.hasNext() )
        {
            BundleProduct prod = it.next();
            if( prod.isAvailable() )
                result.add( prod );
        }
        return result;
    }

    /**
     * Compares IDs ignoring case; returns null when none matches.
     */
    public BundleProduct getProductForId( String uniqueId ) {
        Iterator<BundleProduct> it = products.iterator();
        while( it.hasNext() )
        {
            BundleProduct prod = it.next();
            if (prod.getProductId().equalsIgnoreCase(uniqueId))
                return prod;
        }
        return null;
    }

    public Vector<BundleProduct> getProductsForGroup( PdfGroup group )
    {
        Vector<BundleProduct> result = new Vector<BundleProduct>();

        Iterator<BundleProduct> it = products.iterator();
        while( it.hasNext() )
        {
            BundleProduct prod = it.next();
            // Unavailable products are excluded even when they contain the group.
            if( prod.isAvailable() && prod.containsGroup( group.getGroupId() ))
            {
                result.add( prod );
            }
        }

        return result;
    }

    /**
     * When the SKU contains a dot, the part before the last dot is used as a case-sensitive
     * prefix, and any product ID starting with it counts. Example: SKU a.b.c gives prefix a.b,
     * which matches product a.b.x. Without a dot, only a case-insensitive exact match counts.
     */
    public boolean isProductInBundleProductsGroup(String sku) {
        int idxPoint = sku.lastIndexOf(".");
        if( idxPoint != -1 ) {
            String g = sku.substring(0, idxPoint);
            Iterator<BundleProduct> it = products.iterator();
            while (it.hasNext()) {
                if (it.next().getProductId().startsWith( g ) ) {
                    return true;
                }
            }
        }
        else
        {
            Iterator<BundleProduct> it = products.iterator();
            while( it.hasNext() )
                if( it.next().getProductId().equalsIgnoreCase( sku ))
                    return true;
        }
        return false;
    }
}
