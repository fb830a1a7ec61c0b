/*
 * An empty abstract holder type with no fields or methods of its own.
 */
package com.obnomex.audio.content;

public abstract class AbstractAudioContentHolder {
}
