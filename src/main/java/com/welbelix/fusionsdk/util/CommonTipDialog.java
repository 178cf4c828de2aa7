/*
 * Builds a tip dialog in code, without a layout resource. The layout is vertical: title, message,
 * then a row with cancel before confirm. Each button click dismisses the dialog first if
 * auto-dismiss is on, then calls the matching callback method. The setters change the message, the
 * confirm label or the title's visibility.
 */
package com.welbelix.fusionsdk.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbelix.fusionsdk.inf.ICommonTipDialogCallback;

/**
 * A tip with a title, a message and confirm/cancel buttons that call the callback. The dialog
 * stays open after a button unless setAutoDismissDialog was called.
 */
public class CommonTipDialog extends Dialog {

    private final TextView titleView;
    private final TextView contentView;
    private final Button confirmBtn;
    /**
     * Read on each click, so calling setAutoDismissDialog after show still changes later clicks.
     */
    private boolean autoDismiss = false;

    public CommonTipDialog(Activity activity, boolean cancelable, final ICommonTipDialogCallback callback) {
        super(activity);
        // When cancelable is false, the back key and outside touches do not close the dialog.
        setCancelable(cancelable);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Padding is in raw pixels, not density units, so it looks smaller on denser screens.
        root.setPadding(40, 40, 40, 40);
        titleView = new TextView(activity);
        titleView.setText("提示");
        contentView = new TextView(activity);
        LinearLayout buttons = new LinearLayout(activity);
        Button cancelBtn = new Button(activity);
        cancelBtn.setText("取消");
        confirmBtn = new Button(activity);
        confirmBtn.setText("确认");
        buttons.addView(cancelBtn);
        buttons.addView(confirmBtn);
        root.addView(titleView);
        root.addView(contentView);
        root.addView(buttons);
        setContentView(root);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means the dialog is already closed when the
                // callback runs.
                if (autoDismiss) {
                    dismiss();
                }
                callback.onCancel();
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoDismiss) {
                    dismiss();
                }
                callback.onConfirm();
            }
        });
    }

    public void setContent(String content) {
        contentView.setText(content);
    }

    public void setConfirmBtnTxt(String text) {
        confirmBtn.setText(text);
    }

    /** Buttons close the dialog before calling the callback. */
    public void setAutoDismissDialog() {
        autoDismiss = true;
    }

    public void setTitleGone() {
        // GONE also frees the title's space, so the message moves to the top.
        titleView.setVisibility(View.GONE);
    }
}
