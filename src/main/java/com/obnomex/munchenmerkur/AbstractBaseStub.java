/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.obnomex.munchenmerkur;

public abstract class AbstractBaseStub {
}
