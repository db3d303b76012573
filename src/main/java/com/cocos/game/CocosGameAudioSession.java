package com.cocos.game;

import android.os.Bundle;

/**
 * 音频会话
 */
public interface CocosGameAudioSession {
    /**
     * 设置扬声器外放的选项键
     */
    String KEY_AUDIO_SPEAKER_ON = "_rt_audio_speaker_on";

    /**
     * 设置是否与其他音频混音的选项键
     */
    String KEY_AUDIO_MIX_WITH_OTHER = "_rt_audio_mix_with_other";

    /**
     * 在查询音频选项回调接口完成查询音频选项
     */
    interface GameQueryAudioOptionsHandle {
        /**
         * 完成查询
         *
         * @param mute 是否静音
         * @param audioFocusId 音频焦点 ID
         */
        void complete(boolean mute, String audioFocusId);
    }

    /**
     * 查询音频选项回调接口
     */
    interface GameQueryAudioOptionsListener {
        /**
         * 查询音频选项
         */
        void onQueryAudioOptions(GameQueryAudioOptionsHandle handle, Bundle bundle);
    }

    /**
     * 设置音量因子
     */
    void setVolumeFactor(float factor);

    /**
     * 获取当前音量因子
     *
     * @return 当前音量因子
     */
    float getVolumeFactor();

    /**
     * 设置静音
     *
     * @param mute 是否静音
     */
    void mute(boolean mute);

    /**
     * 检查是否静音
     *
     * @return 检查结果
     */
    boolean isMute();

    /**
     * 设置查询音频选项回调接口
     *
     * @param listener 回调
     */
    void setGameQueryAudioOptionsListener(GameQueryAudioOptionsListener listener);

    /**
     * 设置音频被打断
     *
     * @param bInterruption 是否被打断
     */
    void setAudioInterruption(boolean bInterruption);

    /**
     * 获取是否音频被打断
     *
     * @return 是否被打断
     */
    boolean getAudioInterruption();
}
