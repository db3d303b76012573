/*
 * Default Android implementation of the game's UI callbacks (toasts, a loading overlay, modal
 * dialogs and action sheets), each resolving the promise it receives. A full-screen FrameLayout
 * added to the game's root layout at construction hosts the loading views; the progress bar, text
 * and mask button are created on first need and afterwards only shown or hidden. resetViews hides
 * the container and clears the text, and both loading callbacks begin with it, so one loading
 * state never carries over into the next. Toast and loading calls resolve their promise at once,
 * while the dialogs resolve it later from click or cancel listeners.
 */
package org.egret.wx.nativeui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.egret.wx.WXGame;
import org.egret.wx.ui.HideLoadingPromise;
import org.egret.wx.ui.HideToastPromise;
import org.egret.wx.ui.SetMenuStylePromise;
import org.egret.wx.ui.ShowActionSheetPromise;
import org.egret.wx.ui.ShowLoadingPromise;
import org.egret.wx.ui.ShowModalPromise;
import org.egret.wx.ui.ShowToastPromise;
import org.egret.wx.ui.UIListener;

/**
 * WXGame的原生组件UI的默认实现。
 * 可继承此类，对本实现中的某些能力进行覆写。
 */
public class NativeUiListener implements UIListener {
    private final Activity activity;
    private final WXGame game;
    private final FrameLayout container;
    /**
     * Only the latest toast is kept, so onHideToast can cancel that one alone.
     */
    private Toast toast;
    private ProgressBar loadingBar;
    private TextView loadingText;
    private Button maskButton;

    public NativeUiListener(Activity activity, WXGame game) {
        this.activity = activity;
        this.game = game;

        container = new FrameLayout(activity);
        game.getRootFrameLayout().addView(container,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // At this point no loading views exist yet, so this just hides the empty container.
        resetViews();
    }

    /**
     * The progress bar is not hidden here; it stays set visible but disappears along with its
     * hidden container.
     */
    private void resetViews() {
        if (loadingText != null) {
            loadingText.setText("");
            loadingText.setVisibility(View.INVISIBLE);
        }
        if (maskButton != null) {
            maskButton.setVisibility(View.INVISIBLE);
        }
        container.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onShowToast(ShowToastPromise promise) {
        // The promise succeeds right after the toast is shown, without waiting for it to end, and
        // any earlier toast reference is replaced without being cancelled.
        toast = Toast.makeText(activity, promise.title, Toast.LENGTH_LONG);
        toast.show();
        promise.success();
    }

    @Override
    public void onHideToast(HideToastPromise promise) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        promise.success();
    }

    @Override
    public void onShowLoading(ShowLoadingPromise promise) {
        resetViews();
        // Raised above any views added to the root layout later, so the overlay covers the game.
        container.bringToFront();
        // Sizes are read now but used only when the views are first created, so a 1080x1920
        // container gives a 108x192 progress bar and puts the text 1056 pixels from the top, and
        // later calls keep those values.
        final int width = container.getWidth();
        final int height = container.getHeight();

        // 初始化进度条
        if (loadingBar == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width / 10, height / 10, Gravity.CENTER);
            loadingBar = new ProgressBar(activity);
            container.addView(loadingBar, params);
        }
        loadingBar.setVisibility(View.VISIBLE);

        // 显示文字
        if (!promise.title.isEmpty()) {
            if (loadingText == null) {
                loadingText = new TextView(activity);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL;
                params.topMargin = height * 55 / 100;
                container.addView(loadingText, params);
            }
            loadingText.setText(promise.title);
            loadingText.setVisibility(View.VISIBLE);
        }

        // 显示遮罩
        if (promise.mask) {
            // A transparent, full-size clickable Button over the game takes touches while loading
            // is shown; without mask it stays hidden.
            if (maskButton == null) {
                maskButton = new Button(activity);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                container.addView(maskButton, params);
                maskButton.setBackgroundColor(Color.TRANSPARENT);
            }
            maskButton.setVisibility(View.VISIBLE);
        }

        container.setVisibility(View.VISIBLE);

        promise.success();
    }

    @Override
    public void onHideLoading(HideLoadingPromise promise) {
        resetViews();
        promise.success();
    }

    @Override
    public void onShowModal(final ShowModalPromise promise) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(promise.title);
        builder.setMessage(promise.content);
        // Back and outside taps dismiss the dialog only when there is no cancel button; that
        // dismissal fails the promise, as a dismissed action sheet does.
        builder.setCancelable(!promise.showCancel);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                promise.reject(null);
            }
        });

        // The promise receives (true, false) for confirm and (false, true) for cancel.
        builder.setPositiveButton(promise.confirmText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                promise.success(true, false);
            }
        });
        if (promise.showCancel) {
            builder.setNegativeButton(promise.cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    promise.success(false, true);
                }
            });
        }

        builder.create().show();
    }

    @Override
    public void onShowActionSheet(final ShowActionSheetPromise promise) {
        // The item index passed to success is the zero-based position in itemList.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Holo_Light_Dialog);
        builder.setItems(promise.itemList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                promise.success(which);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                promise.fail();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onSetMenuStyle(SetMenuStylePromise promise) {
        // Succeeds without changing anything on screen.
        promise.success();
    }
}
