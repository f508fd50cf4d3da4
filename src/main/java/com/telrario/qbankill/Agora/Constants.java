package com.telrario.qbankill.Agora;

import io.agora.rtc.video.BeautyOptions;

public class Constants {

	// Beauty settings used by AgoraSDK.setBeautyEffect: normal contrast (1), then lightening,
	// smoothness and redness levels from 0 to 1.
	public static final BeautyOptions DEFAULT_BEAUTY_OPTIONS = new BeautyOptions(1, 0.7f, 0.5f, 0.1f);
}
