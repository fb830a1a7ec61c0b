package com.obnomex.paylib;

/**
 * Translates between the platform's (P4P) product ids and the ids of the store.
 */
public interface SkuMapping
{
    /**
     * @return the P4P product id for a store sku (the sku itself when it is not mapped)
     */
    public String mapToPlatformSku(String storeSku);

    /**
     * @return the store sku for a P4P product id (the id itself when it is not mapped)
     */
    public String mapToStoreSku(String platformSku);
}
