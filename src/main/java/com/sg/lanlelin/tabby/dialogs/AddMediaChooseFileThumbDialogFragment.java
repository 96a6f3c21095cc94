/*
 * Shows a dialog where the user picks a new thumbnail icon for one file of a media item, either
 * from a grid of preset icons or, for pro users, from the picture embedded in an audio file. The
 * static factory filePosition stores the file index, the listener and the file in static fields.
 * onStart and the click handlers read those fields, so filePosition must run before the dialog is
 * shown. A pick dismisses the dialog and reports the choice with the file index to the listener,
 * while Cancel reports nothing.
 */
package com.sg.lanlelin.tabby.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;

import com.sg.lanlelin.tabby.MediaFile;
import com.sg.lanlelin.tabby.MediaItem;
import com.sg.lanlelin.tabby.MyAppPreference;
import com.sg.lanlelin.tabby.R;
import com.sg.lanlelin.tabby.adapters.FileIconsAdapter;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class AddMediaChooseFileThumbDialogFragment extends DialogFragment
        implements FileIconsAdapter.FileIconsAdapterListener {

    private AlertDialog alertDialog;
    /**
     * Static, like mListener and mFile, so the fields are shared by every instance: each call to
     * filePosition replaces the values that any dialog already created will read.
     */
    public static int mNum;
    @SuppressLint("StaticFieldLeak")
    public static AddMediaChooseFileThumbFragmentListener mListener;
    private static MediaFile mFile;

    public interface AddMediaChooseFileThumbFragmentListener {
        void onAddMediaChooseFileThumbFragmentIconClicked(int thumbId, int filePosition);
        void onAddMediaChooseFileThumbFragmentId3ArtIconClicked(int filePosition);
    }

    /**
     * num must be a valid index into item.files, because it is looked up at once. mNum and
     * mListener are already set by then, even if the lookup throws. The returned instance holds no
     * arguments of its own.
     */
    public static AddMediaChooseFileThumbDialogFragment filePosition(int num,
                                AddMediaChooseFileThumbFragmentListener listener, MediaItem item) {
        AddMediaChooseFileThumbDialogFragment f = new AddMediaChooseFileThumbDialogFragment();
        mNum = num;
        mListener = listener;
        // Hold the file being processed, used for its id3 art
        mFile = item.files.get(mNum);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(
                R.string.dialog_add_media_title_choose_new_file_icon));

        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.dialog_add_media_choose_file_thumb, null))
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Nothing to be done
                            }
                        });

        // Create the AlertDialog object and return it
        alertDialog = builder.create();

        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        @SuppressWarnings("ResourceType")
        WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
        // Anchors the window to the top-start corner, 50 pixels across and 100 down, instead of
        // the default centred position.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 50;
        params.y = 100;

        return alertDialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        ArrayList<Integer> iconsList = MyAppPreference.getInstance().getPlaylistIconsList();
        GridView gridView = (GridView) alertDialog.findViewById(R.id.icon_grid);
        // Runs after super.onStart so the dialog's views exist. The adapter gets this fragment as
        // its click listener, plus mNum.
        gridView.setAdapter(new FileIconsAdapter(getActivity().getBaseContext(), iconsList, this, mNum));
        final AlertDialog dialog = (AlertDialog) getDialog();
        // For non-pro users the art icon gets no click handler and no visibility change, so it
        // stays as the layout declares it.
        if (MyAppPreference.getInstance().isPro()){
            // When pro user, add id3art icon to be used
            ImageView id3art = (ImageView) dialog.findViewById(R.id.icon_id3art);
            // Show only for audio files with id3art
            if (mFile.hasId3Art) {
                // The embedded picture is read from the file again on each start, and
                // getEmbeddedPicture gives null when the file holds none.
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(mFile.file.getAbsolutePath());
                byte[] artBytes =  mmr.getEmbeddedPicture();
                try {
                    // The retriever is released before the bytes are decoded. release is declared
                    // to throw IOException, so it has to be caught here.
                    mmr.release();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }

                // With no picture bytes, the icon is still made visible but keeps its layout
                // image.
                if(artBytes!=null)
                {
                    id3art.setImageBitmap(BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length));
                }
                id3art.setVisibility(View.VISIBLE);
            } else {
                id3art.setVisibility(View.GONE);
            }
            id3art.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses first and then reports only the file index, because the art itself
                    // is not passed to the listener.
                    alertDialog.dismiss();
                    mListener.onAddMediaChooseFileThumbFragmentId3ArtIconClicked(mNum);
                }
            });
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

    @Override
    public void onFileIconsAdapterListenerIconClicked(int resource, int selectedFileIndex) {

        // Same order as the art icon: dismiss, then forward the icon resource and the file index
        // the adapter supplied.
        alertDialog.dismiss();
        mListener.onAddMediaChooseFileThumbFragmentIconClicked(resource, selectedFileIndex);
    }
}
