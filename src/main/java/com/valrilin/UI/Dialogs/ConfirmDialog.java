/*
 * Dialog fragment that asks the user to confirm marking everything as read. The positive button
 * calls the listener given to setListener; the negative button only closes the dialog. The
 * listener is held only in a field, so a fragment recreated by the system starts without one, and
 * OK then does nothing.
 */
package com.valrilin.UI.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.valrilin.R;

/**
 * Asks to confirm an action: OK calls the listener's onConfirm, Cancel only dismisses.
 */
public class ConfirmDialog extends DialogFragment {

    public interface onDialogListener {
        void onConfirm();
    }

    /**
     * Held only in memory; it is not saved with the fragment's state.
     */
    private onDialogListener mListener;

    public void setListener(onDialogListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.confirm_mark_all_read)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set, OK just dismisses the dialog, the same as Cancel.
                        if (mListener != null) mListener.onConfirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
