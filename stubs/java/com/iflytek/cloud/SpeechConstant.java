// Stand-in for the iFlytek MSC speech SDK (cloud service + microphone), handing on to Android.
// 讯飞语音 SDK (iFlytek MSC) 的替身：Online4 设置的参数名，普通字符串。
package com.iflytek.cloud;

public class SpeechConstant {
	public static final String PARAMS = "params";
	public static final String ENGINE_TYPE = "engine_type";
	public static final String RESULT_TYPE = "result_type";
	public static final String LANGUAGE = "language";
	public static final String ACCENT = "accent";
	public static final String VAD_BOS = "vad_bos";
	public static final String VAD_EOS = "vad_eos";
	public static final String ASR_PTT = "asr_ptt";
	public static final String AUDIO_FORMAT = "audio_format";
	public static final String ASR_AUDIO_PATH = "asr_audio_path";
	public static final String TTS_AUDIO_PATH = "tts_audio_path";
	public static final String VOICE_NAME = "voice_name";
	public static final String SPEED = "speed";
	public static final String PITCH = "pitch";
	public static final String VOLUME = "volume";
	public static final String STREAM_TYPE = "stream_type";
	public static final String KEY_REQUEST_FOCUS = "request_audio_focus";
}
