package com.sg.lanlelin.tabby.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.sg.lanlelin.tabby.R;

/**
 * First-run dialog asking for the admin password and the e-mail address for password recovery.
 * The host reads both fields from the dialog; cancelling in any way is a negative click.
 */
@SuppressWarnings("deprecation")
public class SetAdminPasswordDialogFragment extends DialogFragment {

    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     */
    public interface SetAdminPasswordDialogListener {
        public void onSetAdminPasswordDialogPositiveClick(DialogFragment dialog);
        public void onSetAdminPasswordDialogNegativeClick(DialogFragment dialog);
    }

    SetAdminPasswordDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (SetAdminPasswordDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SetAdminPasswordDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.dialog_set_admin_password_title))
                .setView(inflater.inflate(R.layout.dialog_set_admin_password, null))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onSetAdminPasswordDialogPositiveClick(SetAdminPasswordDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mListener.onSetAdminPasswordDialogNegativeClick(SetAdminPasswordDialogFragment.this);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mListener.onSetAdminPasswordDialogNegativeClick(SetAdminPasswordDialogFragment.this);
    }
}
