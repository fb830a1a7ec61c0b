/*
 * Abstract class declaring no members, so it carries no state or behavior.
 */
package com.obnomex.p4p;

public abstract class SettingsBase {
}
