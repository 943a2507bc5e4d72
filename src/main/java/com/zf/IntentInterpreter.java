package com.zf;

/**
 * Reads the game's own data from a launch intent; the engine uses it through JNI.
 */
public class IntentInterpreter {
}
