package com.sg.lanlelin.tabby.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sg.lanlelin.tabby.MyAppPreference;
import com.sg.lanlelin.tabby.R;
import com.sg.lanlelin.tabby.activities.MainActivity;
import com.sg.lanlelin.tabby.helpers.SendMailTask;

@SuppressWarnings("deprecation")
public class AdminPasswordDialogFragment extends DialogFragment {

    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. Each
     * method passes the DialogFragment in case the host needs to query it.
     */
    public interface AdminPasswordDialogListener {
        public void onAdminPasswordDialogPositiveClick(DialogFragment dialog);
        public void onAdminPasswordDialogNegativeClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    AdminPasswordDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the AdminPasswordDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            mListener = (AdminPasswordDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // pass null as the parent view because its going in the dialog layout
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.dialog_admin_title))
                .setView(inflater.inflate(R.layout.dialog_admin_password, null))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        mListener.onAdminPasswordDialogPositiveClick(AdminPasswordDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the negative button event back to the host activity
                        mListener.onAdminPasswordDialogNegativeClick(AdminPasswordDialogFragment.this);
                    }
                })
                .create();
        showInputMethod();
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        // Allow status and navigation bars
        if (MainActivity.homeKeyLocker != null) {
            MainActivity.homeKeyLocker.unlock();
        }

        if(dialog != null) {

            final EditText passwordInput = (EditText) dialog.findViewById(R.id.dialog_admin_password);
            final TextView forgotTxt = (TextView) dialog.findViewById(R.id.dialog_admin_forgot_password);
            String hint = getResources().getString(R.string.label_admin_dialog_forgot_password,
                MyAppPreference.getInstance().getEmailAddress());
            forgotTxt.setText(hint);
            forgotTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Email
                    String fromEmail = getResources().getText(R.string.password_recovery_fromEmail).toString();
                    String toEmail = MyAppPreference.getInstance().getEmailAddress();
                    String subject = getResources().getString(R.string.password_recovery_email_subject);
                    String message = getResources().getString(R.string.password_recovery_email_text, MyAppPreference.getInstance().getAdminPassword());

                    String sendingMsg = getResources().getString(R.string.email_sending_msg);
                    String sentMsg = getResources().getString(R.string.dialog_admin_password_recovery_email_sent, toEmail);
                    String errorMsg = getResources().getString(R.string.email_sent_error_msg);

                    new SendMailTask(getActivity()).execute(fromEmail,
                            toEmail, subject, message, sendingMsg, sentMsg, errorMsg);
                }
            });
        }
    }

    /**
     * Fragment to show immersive mode.
     * @param manager Pass in the manager
     * @param tag Pass in the tag name
     */
    @SuppressLint("InlinedApi")
    public void showImmersive(FragmentManager manager, String tag) {
        show(manager, tag);
        // It is necessary to call executePendingTransactions() on the FragmentManager
        // before hiding the navigation bar, because otherwise getWindow() would raise a NullPointerException
        // since the window was not yet created.
        getFragmentManager().executePendingTransactions();
        getDialog().getWindow().getDecorView()
                .setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a tap outside is reported to the host as a negative click; the buttons report
        // their own clicks
        mListener.onAdminPasswordDialogNegativeClick(AdminPasswordDialogFragment.this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * To show the keyboard input
     */
    public void showInputMethod() {
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}
