/*
 * Searches party rows in the local database once typing has paused for 600 ms, then passes the
 * cursor to the Party_list listener. onTextChanged cancels whatever timer is pending and
 * afterTextChanged arms a fresh one, so only the final edit of a burst queries. filter needs
 * editText, cnn and the listener; the first two are package-private and never assigned in this
 * class, and filter returns quietly when any of them is null.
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
 * Debounced watcher. After a 600 ms pause in typing it loads the party rows whose name holds the
 * typed text and passes the cursor to the listener.
 */
public class PartyTextWatcher implements TextWatcher {
    static final String TAG = "#*PartytextWater";

    EditText editText;
    private Timer timer;
    DatabaseConnection cnn;
    Party_list callback;

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Removes the task from the previous keystroke. Keys at 0, 300 and 400 ms give a single
        // query at 1000 ms.
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        // debounce: filter only after typing pauses
        final Timer taskTimer = new Timer();
        // Remembering the newest timer is what lets the next change cancel it.
        timer = taskTimer;
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Called on the Timer thread, so the listener runs off the UI thread.
                filter();
                // Cancels this task's own timer, which the field may no longer reference, and lets
                // its thread finish.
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
        String query = "select id as _id,party_name,party_address,party_phone,receivable_amount,id_server,update_count_server from party where party_name like ?";

        // The trimmed text is bound within %...%, so party_name matches anywhere, and an empty
        // field returns all parties. The cursor goes to the listener open.
        Cursor c=cnn.getResult(query, new String[]{"%" + editText.getText().toString().trim() + "%"});

        callback.items(c);
    }

    public void setItemListener(Party_list callback){
        Log.d(TAG,"setItemListener");
        this.callback=callback;
    }

    public interface Party_list{
        void items(Cursor cursor);
    }
}
