/*
 * Runs a GMail send on a background thread while a ProgressDialog on the calling activity shows
 * status text. The args are ordered: 0 from, 1 to, 2 subject, 3 body, 4 message shown once built,
 * 5 message shown once sent, and 6 an error prefix. The error text is followed by the exception
 * message. Progress strings reach the dialog through onProgressUpdate, and onPostExecute dismisses
 * it after a delay.
 */
package com.sg.lanlelin.tabby.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;

import com.sg.lanlelin.tabby.utils.LogUtils;

/**
 * SendMailTask sends email in the background.
 */
public class SendMailTask extends AsyncTask {
    private Activity sendMailActivity;
    /**
     * Milliseconds the dialog stays visible after the task ends.
     */
    private int progressDialogFadeout = 3000;
    private ProgressDialog statusDialog;

    public SendMailTask(Activity activity) {
        sendMailActivity = activity;
    }

    protected void onPreExecute() {

        statusDialog = new ProgressDialog(sendMailActivity);
        statusDialog.setIndeterminate(false);
        statusDialog.setCanceledOnTouchOutside(true);
        statusDialog.setCancelable(true);

        statusDialog.show();
    }

    protected Object doInBackground(Object... args) {
        try {

            LogUtils.LOGI("SendMailTask", "About to instantiate GMail...");
            // All seven args must be present and non-null, since each one is converted with
            // toString.
            GMail androidEmail = new GMail(args[0].toString(), args[1].toString(), args[2].toString(),
                    args[3].toString(), sendMailActivity);
            androidEmail.createMessage();

            publishProgress(args[4].toString());

            androidEmail.sendEmail();

            publishProgress(args[5].toString());

            LogUtils.LOGI("SendMailTask", "Mail Sent.");


        } catch (Exception e) {
            // Failures keep the dialog up longer (8 s instead of 3 s) so the error text can be
            // read.
            progressDialogFadeout = 8000;
            publishProgress(args[6].toString() + e.getMessage());
            LogUtils.LOGD("SendMailTask", e.getMessage());
        }
        return null;
    }

    @Override
    public void onProgressUpdate(Object... values) {

        LogUtils.LOGD("SendMailTask", "onProgressUpdate " + values[0].toString());
        statusDialog.setMessage(values[0].toString());
    }

    @Override
    public void onPostExecute(Object result) {
        // Dismissal is posted with the fadeout delay so the final status message stays visible
        // before the dialog closes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                statusDialog.dismiss();
            }
        }, progressDialogFadeout);
    }


}
