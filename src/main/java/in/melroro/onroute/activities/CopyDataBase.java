/*
 * Copies the bundled database from the app's assets through DataBaseHelper when the button is
 * pressed, opens it read-only and shows each row of its grid table as toasts. The order is fixed:
 * createDataBase, then openDataBase, then query, and finally the cursor and helper are closed.
 */
package in.melroro.onroute.activities;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import in.melroro.onroute.DataBaseHelper;
import in.melroro.onroute.R;

import java.io.IOException;

public class CopyDataBase extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "COPYDB";
    Button cmdCopy = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_copy_database);

        cmdCopy = (Button)findViewById(R.id.cmdCopyDatabase);
        cmdCopy.setOnClickListener(this);
    }

    Cursor c;

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.cmdCopyDatabase){
            Log.d(TAG,"Copy database...");
            DataBaseHelper dbh = new DataBaseHelper(this);
            try {
                // createDataBase itself turns copy failures into an Error, so a failed copy ends
                // the click handler before openDataBase is reached.
                dbh.createDataBase();
            } catch (IOException e) {
                throw new Error("Unable to Create DataBase");
            }
            try {
                dbh.openDataBase();
            } catch (SQLiteException e) {
                throw e;
            }
            Toast.makeText(this, "Success", Toast.LENGTH_SHORT).show();
            // DataBaseHelper.query returns every row and column of grid whatever arguments it
            // gets; the three values shown are read by column position 0 to 2.
            c = dbh.query("grid", null, null, null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    Toast.makeText(this,
                            "formname : " + c.getString(0) + "\n" +
                                    "tblname : " + c.getString(1) + "\n" +
                                    "col_no : " + c.getString(2),
                            Toast.LENGTH_LONG).show();
                } while (c.moveToNext());

            }
            // The cursor is closed before the helper, because closing the helper closes the
            // database the cursor reads from.
            c.close();
            dbh.close();
        }
    }
}
