/*
 * Lets the user rename and recolour five media tabs and saves them through MyAppPreference. On its
 * first call, onStart finds the five label fields and five colour buttons, fills them from the
 * stored labels and colours, and keeps OK enabled only while the first label is non-empty. The OK
 * handler built in onCreateDialog reads the fields that onStart assigned, writes the label and
 * colour for tabs 1 to 5, then calls onSaveChanges on the host. Cancel writes nothing. The host
 * activity must implement ConfigureMediaTabsDialogListener, which onAttach checks.
 */
package com.sg.lanlelin.tabby.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;

import com.sg.lanlelin.tabby.MyAppPreference;
import com.sg.lanlelin.tabby.R;

@SuppressWarnings("deprecation")
public class ConfigureMediaTabsDialogFragment extends DialogFragment {


    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     */
    public interface ConfigureMediaTabsDialogListener {
        /**
         * Called only after all five labels and colours have been written, so the host can read
         * the new values straight away.
         */
        public void onSaveChanges();
    }

    // Use this instance of the interface to deliver action events
    ConfigureMediaTabsDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the ConfigureMediaTabsDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            mListener = (ConfigureMediaTabsDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle(getResources().getString(R.string.dialog_configure_tabs_title));

        // The dialog will only be closed either clicking on
        // Save Changes or on Cancel, otherwise user may lose data. The fragment sets this on its
        // dialog, so it is set on the fragment rather than on the builder
        setCancelable(false);

        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.dialog_configure_media_tabs, null))
        // Add action buttons
        .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
               // Runs at click time, so it relies on onStart having assigned the ten view fields.
               // Each colour is read back from the PaintDrawable that onStart set as the button's
               // background, and any other background type would throw ClassCastException here.
               public void onClick(DialogInterface dialog, int id) {
                   // Save data via MyAppPreference and communicate to activity
                   int inputBtn1Color = ((PaintDrawable) input1Color.getBackground())
                           .getPaint().getColor();
                   int inputBtn2Color = ((PaintDrawable) input2Color.getBackground())
                           .getPaint().getColor();
                   int inputBtn3Color = ((PaintDrawable) input3Color.getBackground())
                           .getPaint().getColor();
                   int inputBtn4Color = ((PaintDrawable) input4Color.getBackground())
                           .getPaint().getColor();
                   int inputBtn5Color = ((PaintDrawable) input5Color.getBackground())
                           .getPaint().getColor();

                   // Tab numbers 1 to 5 match the fields. Labels are saved exactly as typed, so
                   // tabs 2 to 5 may be saved empty, since only the first label is required by the
                   // OK button rule.
                   MyAppPreference.getInstance().setMediaTabLabel(1, input1.getText().toString());
                   MyAppPreference.getInstance().setMediaTabLabel(2, input2.getText().toString());
                   MyAppPreference.getInstance().setMediaTabLabel(3, input3.getText().toString());
                   MyAppPreference.getInstance().setMediaTabLabel(4, input4.getText().toString());
                   MyAppPreference.getInstance().setMediaTabLabel(5, input5.getText().toString());

                   MyAppPreference.getInstance().setMediaTabColor(1, inputBtn1Color);
                   MyAppPreference.getInstance().setMediaTabColor(2, inputBtn2Color);
                   MyAppPreference.getInstance().setMediaTabColor(3, inputBtn3Color);
                   MyAppPreference.getInstance().setMediaTabColor(4, inputBtn4Color);
                   MyAppPreference.getInstance().setMediaTabColor(5, inputBtn5Color);

                   // The host is notified last, once all ten values are stored.
                   mListener.onSaveChanges();
               }
           })
           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
               // Does nothing, so the dialog simply closes and every edit made in it is discarded.
               public void onClick(DialogInterface dialog, int id) {

               }
           });

        return builder.create();
    }

    /**
     * Assigned in onStart and read by the OK handler. A null input1 also marks that the form has
     * not been filled yet.
     */
    private EditText input1, input2, input3, input4, input5;
    private Button input1Color, input2Color, input3Color, input4Color, input5Color;

    @Override
    public void onStart() {
        // super.onStart shows the dialog, and AlertDialog creates its buttons only when shown, so
        // the getButton calls below depend on coming after this line.
        super.onStart();

        // getDialog gives null when the fragment is not showing a dialog, and then nothing is
        // filled in.
        final AlertDialog d = (AlertDialog) getDialog();
        // Filled on the first start only: a later start (back in the app) keeps unsaved edits
        if(d != null && input1 == null)
        {
            input1 = (EditText) d.findViewById(R.id.configure_tabs_input1);
            input2 = (EditText) d.findViewById(R.id.configure_tabs_input2);
            input3 = (EditText) d.findViewById(R.id.configure_tabs_input3);
            input4 = (EditText) d.findViewById(R.id.configure_tabs_input4);
            input5 = (EditText) d.findViewById(R.id.configure_tabs_input5);

            input1Color = (Button) d.findViewById(R.id.input1Color);
            input2Color = (Button) d.findViewById(R.id.input2Color);
            input3Color = (Button) d.findViewById(R.id.input3Color);
            input4Color = (Button) d.findViewById(R.id.input4Color);
            input5Color = (Button) d.findViewById(R.id.input5Color);

            // An empty stored label leaves the field with its layout text, so tabs without a saved
            // name start blank or as the layout defines them.
            if(!TextUtils.isEmpty(MyAppPreference.getInstance().getMediaTabLabel(1)))
                input1.setText(MyAppPreference.getInstance().getMediaTabLabel(1));

            if(!TextUtils.isEmpty(MyAppPreference.getInstance().getMediaTabLabel(2)))
                input2.setText(MyAppPreference.getInstance().getMediaTabLabel(2));

            if(!TextUtils.isEmpty(MyAppPreference.getInstance().getMediaTabLabel(3)))
                input3.setText(MyAppPreference.getInstance().getMediaTabLabel(3));

            if(!TextUtils.isEmpty(MyAppPreference.getInstance().getMediaTabLabel(4)))
                input4.setText(MyAppPreference.getInstance().getMediaTabLabel(4));

            if(!TextUtils.isEmpty(MyAppPreference.getInstance().getMediaTabLabel(5)))
                input5.setText(MyAppPreference.getInstance().getMediaTabLabel(5));

            PaintDrawable tab1Draw = null;
            PaintDrawable tab2Draw = null;
            PaintDrawable tab3Draw = null;
            PaintDrawable tab4Draw = null;
            PaintDrawable tab5Draw = null;

            // A stored colour of -1 counts as unset, and the tab's default colour from resources
            // is shown instead. For example, tab 1 with no saved colour gets
            // mediaitem_1_active_background, and the same rule repeats for tabs 2 to 5.
            if(MyAppPreference.getInstance().getMediaTabColor(1)!=-1)
            {
                int color = MyAppPreference.getInstance().getMediaTabColor(1);
                // A PaintDrawable is needed because the OK handler recovers the colour through
                // getPaint().getColor().
                tab1Draw = new PaintDrawable(color);
                input1Color.setBackgroundDrawable(tab1Draw);

            } else {

                tab1Draw = new PaintDrawable(getResources().getColor(R.color.mediaitem_1_active_background));
                input1Color.setBackgroundDrawable(tab1Draw);
            }

            if(MyAppPreference.getInstance().getMediaTabColor(2)!=-1)
            {
                int color = MyAppPreference.getInstance().getMediaTabColor(2);
                tab2Draw = new PaintDrawable(color);
                input2Color.setBackgroundDrawable(tab2Draw);

            } else {

                tab2Draw = new PaintDrawable(getResources().getColor(R.color.mediaitem_2_active_background));
                input2Color.setBackgroundDrawable(tab2Draw);
            }

            if(MyAppPreference.getInstance().getMediaTabColor(3)!=-1)
            {
                int color = MyAppPreference.getInstance().getMediaTabColor(3);
                tab3Draw = new PaintDrawable(color);
                input3Color.setBackgroundDrawable(tab3Draw);

            } else {

                tab3Draw = new PaintDrawable(getResources().getColor(R.color.mediaitem_3_active_background));
                input3Color.setBackgroundDrawable(tab3Draw);
            }

            if(MyAppPreference.getInstance().getMediaTabColor(4)!=-1)
            {
                int color = MyAppPreference.getInstance().getMediaTabColor(4);
                tab4Draw = new PaintDrawable(color);
                input4Color.setBackgroundDrawable(tab4Draw);

            } else {

                tab4Draw = new PaintDrawable(getResources().getColor(R.color.mediaitem_4_active_background));
                input4Color.setBackgroundDrawable(tab4Draw);
            }

            if(MyAppPreference.getInstance().getMediaTabColor(5)!=-1)
            {
                int color = MyAppPreference.getInstance().getMediaTabColor(5);
                tab5Draw = new PaintDrawable(color);
                input5Color.setBackgroundDrawable(tab5Draw);

            } else {

                tab5Draw = new PaintDrawable(getResources().getColor(R.color.mediaitem_5_active_background));
                input5Color.setBackgroundDrawable(tab5Draw);
            }

            // Since at least one tab name must be configured, the save button is inactive
            // whenever this condition is not true
            if(!TextUtils.isEmpty(input1.getText())) {
                // Sets the starting state, because the watcher below reacts only to later edits. A
                // stored first label starts OK enabled, and an empty one starts it disabled.
                d.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
            } else {
                d.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
            }
            // Added only on the first start, so a single watcher is attached however often the
            // dialog restarts.
            input1.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // Checked on the whole text after each edit, so deleting the last character
                    // disables OK and typing one character enables it again.
                    if(!TextUtils.isEmpty(s)) {
                        d.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
                    } else {
                        d.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                }

                // Unused callbacks that TextWatcher requires.
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) { }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) { }
            });

        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back presses and outside taps do not reach here while the dialog is non-cancelable; only
        // the base behaviour runs.
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // No extra work on dismiss, so unsaved edits are simply dropped with the dialog.
        super.onDismiss(dialog);
    }
}
