/*
 * Reloads payment-mode rows from the local database after typing has been idle for 600 ms, and
 * delivers the cursor to the PM_list listener. Each text change cancels the pending timer and
 * afterTextChanged schedules a new one, so a quick burst of keys costs one query. filter relies on
 * the package-private editText and cnn fields, which this class does not set, and returns early
 * while either of them or the listener is missing.
 */
package in.melroro.onroute.widgets;

import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import in.melroro.onroute.base.DatabaseConnection;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Debounced watcher. After a 600 ms pause in typing it loads the payment-mode rows whose name
 * holds the typed text and passes the cursor to the listener.
 */
public class PMTextWatcher implements TextWatcher {
    static final String TAG = "#*PMtextWater";

    EditText editText;
    private Timer timer;
    DatabaseConnection cnn;
    PM_list callback;

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Clears the task from the earlier keystroke. For edits at 0 ms and 500 ms, only one query
        // runs, at 1100 ms.
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        // debounce: filter only after typing pauses
        final Timer taskTimer = new Timer();
        // The field holds the latest timer so the next change can cancel it.
        timer = taskTimer;
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Executed on the Timer thread rather than the UI thread, and so is the listener.
                filter();
                // The local reference is used because the field may already point at a newer
                // timer. Cancelling it ends this timer's thread.
                taskTimer.cancel();
            }

        }, 600);
    }


    private void filter() {
        if(editText==null||cnn==null)
            return;

        if(callback==null) {
            Log.d(TAG,"no callback");
            return;
        }

        Log.d(TAG,"@filter");

        //run querry here
        String query = "select id as _id,paymentmode_name,collect_additional_details,id_server,update_count_server from paymentmode where paymentmode_name like ?" ;

        // The text is trimmed and bound inside %...% as a query argument, so it matches any part
        // of paymentmode_name, and a blank box returns every row. The listener receives the cursor
        // still open.
        Cursor c=cnn.getResult(query, new String[]{"%" + editText.getText().toString().trim() + "%"});

        callback.items(c);
    }

    public void setItemListener(PM_list callback){
        Log.d(TAG,"setPMListener");
        this.callback=callback;
    }

    public interface PM_list{
        void items(Cursor cursor);
    }
}
