/*
 * Declares an empty abstract class; it has no members and cannot be instantiated.
 */
package com.obnomex.audio.gui;

public abstract class MediaGuiMarker {}
