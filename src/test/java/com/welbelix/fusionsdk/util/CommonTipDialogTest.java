/*
 * Checks CommonTipDialog's buttons under Robolectric: the dialog is shown with a recording
 * callback, and its buttons are clicked through their visible labels. Cancel reaches the callback
 * but leaves the dialog open. After setAutoDismissDialog, confirm both reaches the callback and
 * closes the dialog.
 */
package com.welbelix.fusionsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.welbelix.fusionsdk.inf.ICommonTipDialogCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonTipDialogTest {

    /**
     * Finds the views whose text contains the label in the dialog's window and clicks the first
     * one; if no view has that text, get(0) throws and the test fails.
     */
    private static void click(CommonTipDialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void buttonsCallTheCallbackAndCloseOnlyWhenAutoDismissIsSet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        CommonTipDialog dialog = new CommonTipDialog(activity, false, new ICommonTipDialogCallback() {
            @Override public void onConfirm() { calls.add("confirm"); }
            @Override public void onCancel() { calls.add("cancel"); }
        });
        dialog.setConfirmBtnTxt("OK");
        dialog.show();

        // The callback records cancel, but the dialog must stay open because auto dismiss has not
        // been set yet.
        click(dialog, "取消");
        assertTrue(dialog.isShowing());

        dialog.setAutoDismissDialog();
        click(dialog, "OK");
        assertFalse(dialog.isShowing());
        assertEquals(List.of("cancel", "confirm"), calls);
    }
}
