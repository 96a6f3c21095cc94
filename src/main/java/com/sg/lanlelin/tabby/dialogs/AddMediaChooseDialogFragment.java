package com.sg.lanlelin.tabby.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.sg.lanlelin.tabby.MyAppPreference;
import com.sg.lanlelin.tabby.R;

@SuppressWarnings("deprecation")
public class AddMediaChooseDialogFragment extends DialogFragment {

    AddMediaChooseDialogListener mListener;
    AlertDialog alertDialog;

    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. Each
     * method passes the DialogFragment in case the host needs to query it.
     */
    public interface AddMediaChooseDialogListener {
        public void onAddMediaChooseDialogNegativeClick (DialogFragment dialog);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            mListener = (AddMediaChooseDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement AddMediaChooseDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // pass null as the parent view because its going in the dialog layout
        alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.dialog_choose_media_title))
                .setView(inflater.inflate(R.layout.dialog_add_media_choose, null))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the negative button event back to the host activity
                        mListener.onAddMediaChooseDialogNegativeClick(AddMediaChooseDialogFragment.this);
                    }
                })
                .create();

        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        return alertDialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        if(alertDialog != null) {

            // Show SD Card button only if one is available on the device
            LinearLayout optionFromSdCardAdd = (LinearLayout) alertDialog
                    .findViewById(R.id.button_sdcardadd);
            if (MyAppPreference.getInstance().getHasSdCardAvailable()) {
                optionFromSdCardAdd.setVisibility(View.VISIBLE);
            }

        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }


}
