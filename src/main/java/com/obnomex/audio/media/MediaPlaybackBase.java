/*
 * Declares an empty abstract base type with no fields or methods of its own.
 */
package com.obnomex.audio.media;

public abstract class MediaPlaybackBase {
}
