package in.melroro.onroute;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves a database shipped as the asset DB_NAME, copied byte for byte into the app's databases
 * folder and opened read-only.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DBHELPER";
    String DB_PATH = null;

    private static String DB_NAME = "onroute02Aug17_amber";

    private SQLiteDatabase myDataBase;
    private final Context myContext;

    public DataBaseHelper(Context context) {

        // Version 10 goes to SQLiteOpenHelper. Raising it makes onUpgrade run on the next
        // getReadableDatabase or getWritableDatabase, and that call overwrites the file with the
        // asset.
        super(context, DB_NAME, null, 10);
        Log.d(TAG, "DatabaseHelper ...");
        this.myContext = context;
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
        Log.e("Path 1", DB_PATH);

    }

    public void createDataBase() throws IOException {

        // In both branches the asset copy replaces the file at DB_PATH + DB_NAME, so local changes
        // to it are lost. A copy failure is rethrown as Error, not IOException.
        boolean dbExist = checkDataBase();
        Log.d(TAG, "create db .." + dbExist);
        if (dbExist) {
            try {
                copyDataBase();

            } catch (IOException e) {
                throw new Error("Error Copying Database");
            }
        } else {
            Log.d(TAG, "create db ..");
            // Letting SQLiteOpenHelper open the database first creates the databases folder and
            // file, so the FileOutputStream in copyDataBase has a folder to write into.
            this.getReadableDatabase();
            try {
                copyDataBase();
            } catch (IOException e) {
                throw new Error("Error Copying Database");
            }
        }
    }

    /**
     * True only if the file opens as SQLite. A missing or unreadable file throws SQLiteException
     * and gives false.
     */
    private boolean checkDataBase() {

        SQLiteDatabase checkDB = null;

        try {
            String myPath = DB_PATH + DB_NAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

        } catch (SQLiteException e) {

            // database doesn't exist yet.

        }

        if (checkDB != null) {

            checkDB.close();

        }

        return checkDB != null;
    }

    /**
     * Copies your database from your local assets-folder to the just created
     * empty database in the system folder, from where it can be accessed and
     * handled. This is done by transferring bytestream.
     */
    private void copyDataBase() throws IOException {

        // Open your local db as the input stream
        InputStream myInput = myContext.getAssets().open(DB_NAME);
        // Path to the just created empty db
        String outFileName = DB_PATH + DB_NAME;
        // Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);
        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[10];
        int length;

        while((length = myInput.read(buffer))>0) {

            myOutput.write(buffer, 0, length);

        }

        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();

    }

    public void openDataBase() throws SQLiteException {

        // Open the database
        String myPath = DB_PATH + DB_NAME;
        // Read-only, so writes through myDataBase fail. close() releases it.
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

    }

    @Override
    public synchronized void close() {

        if(myDataBase != null) {

            myDataBase.close();

        }

        super.close();

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // A copy failure here is only printed, so the upgrade still completes on the old file.
        if (newVersion > oldVersion) {

            try {
                copyDataBase();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }


    public Cursor query(String table, String [] columns, String[] selectionArgs, String groupBy, String having, String orderBy, Object limit) {

        return myDataBase.query("grid", null, null, null, null, null, null);

    }

}
