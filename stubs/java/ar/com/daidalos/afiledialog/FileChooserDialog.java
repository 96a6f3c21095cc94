// Small replacement for the file dialog library's FileChooserDialog (ar.com.daidalos.afiledialog):
// a dialog listing a folder, in folder mode with a button that picks the shown folder.
package ar.com.daidalos.afiledialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooserDialog extends Dialog {

    /** Told about the picked file or folder. */
    public interface OnFileSelectedListener {
        void onFileSelected(Dialog source, File file);

        /**
         * Nothing in this stub calls this form, since it offers no way to name a new file; the
         * library calls it when the user creates one.
         */
        void onFileSelected(Dialog source, File file, String name);
    }

    private static final String UP = "..";

    private final List<OnFileSelectedListener> listeners = new ArrayList<>();
    private final List<File> entries = new ArrayList<>();
    private final TextView pathView;
    private final ArrayAdapter<String> adapter;
    private final Button selectButton;
    private boolean folderMode;
    private File current;

    public FileChooserDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(context);
        int pad = Math.round(8 * context.getResources().getDisplayMetrics().density);
        pathView.setPadding(pad, pad, pad, pad);
        root.addView(pathView);

        ListView list = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file.isDirectory()) {
                    loadFolder(file.getAbsolutePath());
                } else if (!folderMode) {
                    notifyListeners(file);
                }
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        selectButton = new Button(context);
        selectButton.setText(android.R.string.ok);
        selectButton.setVisibility(View.GONE);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (current != null) notifyListeners(current);
            }
        });
        root.addView(selectButton);

        setContentView(root);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** In folder mode only sub-folders are listed and the select button picks the shown folder. */
    public void setFolderMode(boolean folderMode) {
        this.folderMode = folderMode;
        selectButton.setVisibility(folderMode ? View.VISIBLE : View.GONE);
        if (current != null) loadFolder(current.getPath());
    }

    /** Shows the entries of folder path, led by ".." when it has a parent. */
    public void loadFolder(String path) {
        current = new File(path);
        pathView.setText(current.getAbsolutePath());
        entries.clear();
        adapter.clear();
        File parent = current.getAbsoluteFile().getParentFile();
        if (parent != null) {
            entries.add(parent);
            adapter.add(UP);
        }
        File[] files = current.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (folderMode && !f.isDirectory()) continue;
                entries.add(f);
                adapter.add(f.getName());
            }
        }
    }

    public void addListener(OnFileSelectedListener listener) {
        listeners.add(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    private void notifyListeners(File file) {
        // A copy, as listeners may remove themselves while being told.
        for (OnFileSelectedListener l : new ArrayList<>(listeners)) {
            l.onFileSelected(this, file);
        }
    }
}
