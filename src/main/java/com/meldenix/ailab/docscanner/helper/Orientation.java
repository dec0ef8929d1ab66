package com.meldenix.ailab.docscanner.helper;

/**
 * Which way the card lies in the scanner window.
 */
public enum Orientation {
    VERTICAL,
    HORIZONTAL
}
