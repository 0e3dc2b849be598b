/*
 * Declares an empty public class in the TTS package, with no fields or methods.
 */
package com.dalnevo.readtome.tts.AcaTTS;

public class AcaTTS {
}
