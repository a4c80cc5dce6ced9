/*
 * Builds a folder list in code, with no layout file: a path label, a Choose button and a list.
 * show() is the one place that changes the current folder, so the label, the list rows and the
 * path that Choose returns always agree. Taps on list rows feed straight back into show().
 */
package in.melroro.onroute.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

/**
 * Folder chooser, starting at external storage: a tap goes into a folder, ".." goes back up, and
 * Choose returns RESULT_OK with the shown folder's absolute path in the "chosenDir" extra. Back
 * cancels.
 */
public class DirectoryPicker extends AppCompatActivity {
    /**
     * The folder being shown. Only show() sets it, and both listeners read it.
     */
    File dir;
    TextView lblPath;
    ArrayAdapter<String> folders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        lblPath = new TextView(this);
        lblPath.setPadding(16, 16, 16, 16);
        Button cmdChoose = new Button(this);
        cmdChoose.setText("Choose");
        ListView lstFolders = new ListView(this);
        layout.addView(lblPath);
        layout.addView(cmdChoose);
        layout.addView(lstFolders);
        setContentView(layout);

        folders = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        lstFolders.setAdapter(folders);
        cmdChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("chosenDir", dir.getAbsolutePath());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        lstFolders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = folders.getItem(position);
                // ".." climbs to the parent; any other row is a child name resolved against dir,
                // so "DCIM" under /storage/emulated/0 gives /storage/emulated/0/DCIM.
                show(name.equals("..") ? dir.getParentFile() : new File(dir, name));
            }
        });
        show(Environment.getExternalStorageDirectory());
    }

    void show(File folder) {
        dir = folder;
        lblPath.setText(folder.getAbsolutePath());
        folders.clear();
        // A folder with no parent gets no ".." row, so the ".." branch above never receives a null
        // parent.
        if (folder.getParentFile() != null) folders.add("..");
        File[] files = folder.listFiles();
        // listFiles gives null when the folder can't be read. The list then holds only "..", and
        // Choose still returns this folder.
        if (files == null) return;
        // File ordering compares paths; since every entry shares this parent, the rows come out
        // ordered by name.
        Arrays.sort(files);
        for (File f : files) {
            // Plain files are left out, so only folders can be entered or chosen.
            if (f.isDirectory()) folders.add(f.getName());
        }
    }
}
