/*
 * Queries item rows from the local database once typing has paused for 600 ms, then hands the
 * cursor to the Item_list listener. onTextChanged cancels the pending timer and afterTextChanged
 * starts a new one, so only the last edit in a burst reaches filter. filter uses editText and cnn,
 * package-private fields that this class never assigns, and it does nothing until they and the
 * listener are set.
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
 * Debounced watcher. After a 600 ms pause in typing it loads the item rows whose name holds the
 * typed text and hands the cursor to the registered listener.
 */
public class ItemTextWatcher implements TextWatcher {
    static final String TAG = "#*ItemtextWater";

    EditText editText;
    private Timer timer;
    DatabaseConnection cnn;
    Item_list callback;

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Cancelling drops the task left by the previous keystroke. With keys at 0 ms and 200 ms,
        // only the second timer survives, and it fires at 800 ms.
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        // debounce: filter only after typing pauses
        final Timer taskTimer = new Timer();
        // Keeping the new timer in the field lets the next onTextChanged cancel it.
        timer = taskTimer;
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // This runs on the Timer's own thread, so the listener is called off the UI
                // thread.
                filter();
                // Cancels the local timer, not the field, which a later keystroke may already have
                // replaced. This ends the thread of this one-shot timer.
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
        String query = "select id as _id,item_name,unit_name,rate,max_order_qty from item where item_name like ?";
        // The trimmed text is bound as a parameter inside %...%, so it matches anywhere in
        // item_name, and an empty box matches every row. id is aliased _id for cursor-based
        // adapters. The cursor is passed on unclosed.
        Cursor c=cnn.getResult(query, new String[]{"%" + editText.getText().toString().trim() + "%"});

        callback.items(c);
    }

    public void setItemListener(Item_list callback){
        Log.d(TAG,"setItemListener");
        this.callback=callback;
    }

    public interface Item_list{
        void items(Cursor cursor);
    }
}
