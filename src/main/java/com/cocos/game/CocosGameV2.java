/*
 * Entry point that builds the runtime synchronously on the calling thread and reports the result
 * through the given listener instead of returning it.
 */
package com.cocos.game;

import app.download.CocosGameRuntimeImpl;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

public class CocosGameV2 {

    /**
     * 创建 Runtime 上下文句柄
     */
    public static void createRuntime(@NonNull Context context, Bundle initConfig, @NonNull CocosGameRuntimeV2.RuntimeCreateListener onRuntimeCreate) {
        // onSuccess runs inside the try, so an exception it throws also reaches onFailure.
        try {
            CocosGameRuntimeImpl cocosGameRuntime = new CocosGameRuntimeImpl(context, initConfig);
            onRuntimeCreate.onSuccess(cocosGameRuntime);
        } catch (Exception e) {
            onRuntimeCreate.onFailure(e);
        }
    }

}
