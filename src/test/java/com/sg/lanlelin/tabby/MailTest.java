/*
 * Triggers the two mails the app sends, password recovery and feedback, and checks both the
 * message written on the server side and the text of the progress dialog. setUp launches the app
 * as a returning user and starts a StandInServer on a fresh temporary mail folder. It then points
 * the system property tabby.ses.endpoint at the server's base URL. tearDown clears that property
 * and stops the server unless the test already did. Results are checked by polling: await
 * re-evaluates a condition and runs the main looper between rounds, failing after 30 seconds.
 */
package com.sg.lanlelin.tabby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sg.lanlelin.tabby.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Password recovery and feedback mails go through SES (the loopback stand-in);
 * the progress dialog tells how it went.
 */
@RunWith(HostRunner.class)
public class MailTest {

    /**
     * A new folder for each test, so the number of files in mailDir is the number of mails sent by
     * that test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInServer server;
    private File mailDir;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        mailDir = tmp.newFolder("mail");
        AppHost.skipFirstRun();
        main = AppHost.launch().get();
        server = new StandInServer(MyAppPreference.getInstance().getSpotifyClientId(),
                MyAppPreference.getInstance().getSpotifyClientSecret(), null, mailDir);
        server.start();
        // Set before any send is triggered; tearDown removes it so later tests do not send here.
        System.setProperty("tabby.ses.endpoint", server.baseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty("tabby.ses.endpoint");
        // Null when the test has already stopped the server itself.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void forgotPasswordMailsStoredPasswordToStoredAddress() throws Exception {
        AlertDialog dialog = openPasswordDialog();
        dialog.findViewById(R.id.dialog_admin_forgot_password).performClick();

        // The written mail begins with its header lines and ends with the body after a blank line.
        String mail = awaitMail();
        assertTrue(mail, mail.startsWith("From: noreply@example.com\nTo: parent@example.com\nSubject: Your admin password\n"));
        assertTrue(mail, mail.endsWith("\n\nYour admin password is: secret"));
        awaitProgress("The password was sent to parent@example.com.");
    }

    @Test
    public void feedbackMailCarriesTextAndTickedUserAddress() throws Exception {
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.option_send_feedback));
        AppHost.idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getFragmentManager()
                .findFragmentByTag("FeedbackFormDialog")).getDialog();
        ((TextView) dialog.findViewById(R.id.dialog_feedback_text)).setText("Great app");
        CheckBox includeEmail = dialog.findViewById(R.id.dialog_feedback_include_email);
        // The checkbox label must already show the stored e-mail address before anything is
        // ticked.
        assertEquals("Include my e-mail address (parent@example.com) for an answer", includeEmail.getText().toString());
        includeEmail.performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        String mail = awaitMail();
        assertTrue(mail, mail.startsWith("From: app@example.com\nTo: feedback@example.com\nSubject: Feedback\n"));
        // The expected body joins the text and the address note with the platform line separator.
        assertTrue(mail, mail.endsWith("\n\nGreat app" + System.lineSeparator()
                + " User included his email address: parent@example.com"));
        awaitProgress("Thank you, your feedback was sent.");
    }

    @Test
    public void unreachableSesShowsErrorWithReason() throws Exception {
        // With the server stopped the endpoint refuses connections, so the send fails.
        server.stop();
        server = null;
        AlertDialog dialog = openPasswordDialog();
        dialog.findViewById(R.id.dialog_admin_forgot_password).performClick();

        String error = "The e-mail could not be sent. Please try again later.";
        // The reason follows the text
        await(() -> progress().startsWith(error) && progress().contains("Connection refused"));
        // A failed send must leave no mail file behind.
        assertEquals(0, mailDir.list().length);
    }

    /** Four taps on the parental text open the password dialog. */
    private AlertDialog openPasswordDialog() {
        for (int i = 0; i < 4; i++) {
            main.findViewById(R.id.pulsator1text).performClick();
        }
        // Lets the dialog fragment be committed, so it can be found by its tag.
        AppHost.idle();
        return (AlertDialog) ((DialogFragment) main.getFragmentManager()
                .findFragmentByTag("AdminPasswordDialog")).getDialog();
    }

    private String progress() {
        // Takes the latest dialog as the progress dialog; an empty string stands for a message not
        // yet set.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        CharSequence message = shadowOf(dialog).getMessage();
        return message == null ? "" : message.toString();
    }

    private void awaitProgress(String text) throws InterruptedException {
        await(() -> text.equals(progress()));
    }

    private String awaitMail() throws Exception {
        // Waits for exactly one mail file, then reads it as UTF-8.
        await(() -> mailDir.list().length == 1);
        return new String(Files.readAllBytes(mailDir.listFiles()[0].toPath()), StandardCharsets.UTF_8);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // The 30-second deadline is on the wall clock. Each round runs the main looper and sleeps
        // 20 ms, so work outside the main thread can move on.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppHost.idle();
            Thread.sleep(20);
        }
    }
}
