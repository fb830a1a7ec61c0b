/*
 * Empty abstract type with no members, so subclasses gain nothing from it.
 */
package com.obnomex.munchenmerkur.adapters;

public abstract class AdapterBase {
}
