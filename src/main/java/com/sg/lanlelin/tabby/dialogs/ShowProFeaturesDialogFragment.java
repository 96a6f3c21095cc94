/*
 * Builds a titled AlertDialog around the pro-features layout. The builder adds no buttons, so
 * closing is left to the layout's own buttons or to cancelling the dialog.
 */
package com.sg.lanlelin.tabby.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.sg.lanlelin.tabby.R;

/**
 * Lists the pro features. Its layout's buttons call MainActivity.redirectToPlaystore and
 * MainActivity.closeShowProFeaturesDialog through android:onClick.
 */
@SuppressWarnings("deprecation")
public class ShowProFeaturesDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.dialog_pro_features_title))
                .setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_show_pro_features, null))
                .create();
    }
}
