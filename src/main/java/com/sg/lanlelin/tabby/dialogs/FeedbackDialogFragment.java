package com.sg.lanlelin.tabby.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sg.lanlelin.tabby.MyAppPreference;
import com.sg.lanlelin.tabby.R;
import com.sg.lanlelin.tabby.helpers.SendMailTask;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("deprecation")
public class FeedbackDialogFragment extends DialogFragment {

    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. Each
     * method passes the DialogFragment in case the host needs to query it.
     */
    public interface FeedbackDialogListener {
        public void onFeedbackDialogPositiveClick(DialogFragment dialog);
        public void onFeedbackDialogNegativeClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    FeedbackDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the FeedbackDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            mListener = (FeedbackDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement FeedbackDialogListener");
        }
        mContext = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // pass null as the parent view because its going in the dialog layout
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.dialog_feedback_title))
                .setView(inflater.inflate(R.layout.dialog_feedback_form, null))
                .setPositiveButton(R.string.dialog_feedback_submit_form, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        mListener.onFeedbackDialogPositiveClick(FeedbackDialogFragment.this);
                        emailFeedback();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the negative button event back to the host activity
                        mListener.onFeedbackDialogNegativeClick(FeedbackDialogFragment.this);
                    }
                })
                .create();

        return dialog;
    }

    private TextView feedbackText;
    private CheckBox includeEmailCheckbox;
    private Context mContext;

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        if(dialog != null) {
            feedbackText = (TextView) dialog.findViewById(R.id.dialog_feedback_text);
            includeEmailCheckbox = (CheckBox) dialog.findViewById(R.id.dialog_feedback_include_email);
            String checkboxLabel = getResources().getString(R.string.dialog_feedback_checkbox_include_email,
                    MyAppPreference.getInstance().getEmailAddress());
            includeEmailCheckbox.setText(checkboxLabel);

        }
    }

    /**
     * Send an email with the feedback info.
     */
     private void emailFeedback() {

        // Compose Email
        String fromEmail = getResources().getText(R.string.tabby_email).toString();
        String toEmail = getResources().getText(R.string.sg_email).toString();
        List<String> toEmailList = Arrays.asList(toEmail.split("\\s*,\\s*"));

        String emailSubject = getResources().getText(R.string.dialog_feedback_email_subject).toString();
        String feedbackTxt = feedbackText.getText().toString();

        String emailMessage = feedbackTxt;

        if(includeEmailCheckbox.isChecked()) {
            String emailSteamMessage = System.getProperty("line.separator");
            emailSteamMessage += " User included his email address: "+ MyAppPreference.getInstance().getEmailAddress();
            emailMessage += emailSteamMessage;
        }

        String sendingMsg = getResources().getString(R.string.email_sending_msg);
        String sentMsg = getResources().getString(R.string.dialog_feedback_toast_email_sent);
        String errorMsg = getResources().getString(R.string.email_sent_error_msg);

        new SendMailTask(getActivity()).execute(fromEmail, toEmail, emailSubject, emailMessage,
                sendingMsg, sentMsg, errorMsg);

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
