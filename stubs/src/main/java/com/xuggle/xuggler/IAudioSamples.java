// Stands in for Xuggler's decoded audio samples; nothing here decodes audio.
package com.xuggle.xuggler;

public class IAudioSamples {
}
