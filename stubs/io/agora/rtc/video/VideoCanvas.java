// Stand-in for the Agora RTC SDK (a native media engine, camera, microphone and cloud service
// that cannot run here), written for this project.
package io.agora.rtc.video;

import android.view.View;

/** Where one user's video is drawn. Render mode 1 fills the view; mirror mode 0 is automatic. */
public class VideoCanvas {
    public View view;
    public int renderMode = 1;
    public int uid;
    public int mirrorMode;

    public VideoCanvas(View view) {
        this.view = view;
    }
}
