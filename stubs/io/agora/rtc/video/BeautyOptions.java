// Stand-in for the Agora RTC SDK (a native media engine, camera, microphone and cloud service
// that cannot run here), written for this project.
package io.agora.rtc.video;

/** Face beautification levels. The float levels run from 0 to 1. */
public class BeautyOptions {
    public final int lighteningContrastLevel;
    public final float lighteningLevel;
    public final float smoothnessLevel;
    public final float rednessLevel;

    public BeautyOptions(int lighteningContrastLevel, float lighteningLevel, float smoothnessLevel, float rednessLevel) {
        this.lighteningContrastLevel = lighteningContrastLevel;
        this.lighteningLevel = lighteningLevel;
        this.smoothnessLevel = smoothnessLevel;
        this.rednessLevel = rednessLevel;
    }
}
