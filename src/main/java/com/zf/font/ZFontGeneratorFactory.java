package com.zf.font;

/**
 * Makes the engine's font generators; the engine uses it through JNI.
 */
public class ZFontGeneratorFactory {
}
