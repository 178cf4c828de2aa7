package com.welbelix.fusionsdk.inf;

/**
 * The buttons of CommonTipDialog.
 */
public interface ICommonTipDialogCallback {

    void onConfirm();

    void onCancel();
}
