// Stand-in for the Agora RTC SDK (a native media engine, camera, microphone and cloud service
// that cannot run here), written for this project.
package io.agora.rtc;

public final class Constants {
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;

    private Constants() {
    }
}
