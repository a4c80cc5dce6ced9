/*
 * Provides an autocomplete text field whose suggestions come from a database query that each
 * subclass builds in getQuery from the typed text. setInitData must run first: it stores the
 * application, whose shared connection the filter uses, and installs the adapter and listeners. As
 * the user types, MyFilter runs the query on a worker thread and reads each row's id and name
 * columns into a new list. publishResults then swaps that list into myDataList, which MyAdapter
 * displays. Picking an item, or leaving the field with text that matches a listed name, sets
 * selected_id and selected_text and notifies the SelectionChanged listener; unmatched text is
 * cleared.
 */
package in.melroro.onroute.base;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import in.melroro.onroute.R;

import java.util.ArrayList;
import java.util.List;

public abstract class  MyAutoComplete extends AppCompatAutoCompleteTextView {

    static private final String TAG = "#MyAC";
    public MyApplication app;
    private MyAdapter myAdapter = null;
    /**
     * Id and text of the current selection; 0 and empty text mean nothing is selected.
     */
    public long selected_id = 0;
    public String selected_text = "";

    /**
     * Called with the id and text whenever the selection changes, including a reset to 0 and empty
     * text.
     */
    public interface SelectionChanged {
        void onSelectionDataChanged(long id, String text);
    }

    private SelectionChanged selectionChanged = null;
    /**
     * Must return SQL for the trimmed typed text, which arrives with single quotes already
     * doubled. The result set must include the columns named by idFieldName and nameFieldName.
     */
    abstract public String getQuery(String condition);
    /**
     * Column names read from each cursor row; a subclass can change them before filtering runs.
     */
    public String idFieldName = "id";
    public String nameFieldName = "name";
    
    public void setOnSelectionChangedListener(SelectionChanged listener) {
        this.selectionChanged = listener;
    }
    /**
     * Sets the selection and the shown text without notifying the listener; call notifyChanges to
     * report it.
     */
    public void setData(long id, String name)
    {
        selected_id = id;
        setText(name);
        selected_text = name;
    }
    public void notifyChanges()
    {
        // The listener must have been set, because it is called here without a null check.
        selectionChanged.onSelectionDataChanged(selected_id,selected_text);
    }
    /**
     * Rows from the latest filter run. publishResults replaces the whole list, and the adapter
     * reads positions from it.
     */
    public List<myData> myDataList = new ArrayList<>();


    public MyAutoComplete(Context context) {
        super(context);
        this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Android applies a threshold of 1 when given 0 or less, so suggestions start after one
        // typed character.
        this.setThreshold(0);
    }
    public MyAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        this.setThreshold(0);
    }
    public MyAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        this.setThreshold(0);
    }

    /**
     * Set Listeners on Selection Change
     *
     * @param app
     * @param context
     * @param autoCompleteResourceLayout
     */
    public void setInitData(final MyApplication app, Context context, final int autoCompleteResourceLayout) {
        this.app = app;
        myAdapter = new MyAdapter(context, autoCompleteResourceLayout);
        this.setAdapter(myAdapter);
        // Clears any earlier selection without notifying the listener.
        selected_id = 0;
        selected_text = "";
        Log.d("@@@", "id reset setIniData");
        this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes myDataList through the adapter, so the id and the text come
                // from the same row.
                selected_id = myAdapter.getItemId(position);
                selected_text = myAdapter.getItem(position);
                selectionChanged.onSelectionDataChanged(selected_id, selected_text);
            }
        });
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("****", "FOCUS");
                if (!hasFocus) {
                    MyAutoComplete AC = (MyAutoComplete) v;
                    // Matching uses the trimmed, upper-cased text against each upper-cased listed
                    // name, so " abc " matches an item named Abc.
                    String text = AC.getText().toString().trim().toUpperCase();
                    ListAdapter list = AC.getAdapter();
                    for (int i = 0; i < list.getCount(); i++) {
                        String listedName = list.getItem(i).toString().toUpperCase();
                        Log.d("****", listedName + " -- " + text + " ==" + String.valueOf(text.compareTo(listedName)));
                        if (text.compareTo(listedName) == 0) {
                            {
                                // Only a change of id notifies. For example, matching an item with
                                // id 7 while selected_id is 0 sets 7 and calls the listener once;
                                // leaving the field again on the same item makes no further call.
                                if(selected_id!=list.getItemId(i))
                                {
                                    selected_id = list.getItemId(i);
                                    selected_text =list.getItem(i).toString();
                                    selectionChanged.onSelectionDataChanged(selected_id,selected_text);
                                }
                            }
                            return;
                        }

                    }
                    // With an empty list and no selection there is nothing to reset; the text is
                    // still cleared.
                    if (list.getCount() > 0 || selected_id != 0) {
                        Log.d("@@@", "id reset 372");
                        selected_id = 0;
                        selected_text ="";
                        if(selectionChanged!=null)
                        {
                            selectionChanged.onSelectionDataChanged(selected_id, "");
                        }
                    }
                    AC.setText("");

                }
            }
        });

    }


    /**
     * Serves myDataList directly instead of ArrayAdapter's own item store, so count, ids and names
     * all follow the latest filter results.
     */
    private class MyAdapter extends ArrayAdapter<String> implements Filterable {
        MyFilter myFilter = null;
        private final LayoutInflater layoutInflater;
        private final int layoutResource;

        public MyAdapter(Context context, int resource) {
            super(context, resource);
            Log.d(TAG, "Constructor");
            layoutResource = resource;
            layoutInflater = LayoutInflater.from(context);
            myFilter = new MyFilter(this);
        }

        @Override
        public int getCount() {
            Log.d(TAG, "getCount");
            return myDataList.size();
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            Log.d(TAG, "getView");
            View view = null;
            if (convertView == null) {
                // The row layout must contain a TextView with id txtData; recycled views are
                // reused as they are.
                view = layoutInflater.inflate(layoutResource, parent, false);
            } else {
                view = convertView;
            }
            if (myDataList.size() > pos) {
                ((TextView) view.findViewById(R.id.txtData)).setText(myDataList.get(pos).name);
            }
            return view;
        }

        @Override
        public long getItemId(int position) {
            Log.d(TAG, "getItemID");
            try {
                // A position outside the list gives id 0, the same value that means no selection.
                return myDataList.get(position).id;
            } catch (Exception e) {

            }
            return 0;
        }

        @Override
        public String getItem(int position) {
            Log.d(TAG, "getItem");
            try {
                // A position outside the list gives empty text.
                return myDataList.get(position).name;

            } catch (Exception e) {
                return "";
            }
        }

        @Override
        public Filter getFilter() {
            Log.d(TAG, "geFilter");
            // Returns the single filter made in the constructor, so every filtering pass goes
            // through the database query.
            return myFilter;
        }
    }
    private class MyFilter extends Filter {
        MyAdapter myAdapter = null ;

        public MyFilter(MyAdapter myAdapter){
            this.myAdapter = myAdapter;
        }
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResult = new FilterResults();
            // Filter runs this on a worker thread, so each run fills a new list that
            // publishResults puts in place on the UI thread.
            List<myData> rows = new ArrayList<>();
            // Opens the shared connection with the application context if it is closed. If it
            // still cannot be opened, an empty result is returned and the suggestion list empties.
            if(!app.cnn.isOpen()) app.cnn.open(app.getBaseContext());
            if(!app.cnn.isOpen()) {
                Log.d(TAG,"Database Not Open");
                filterResult.values = rows;
                filterResult.count = rows.size();
                Log.d(TAG,"filterResult");
                return filterResult;
            }

            if(!app.cnn.isOpen()){
                Toast.makeText(getContext(),"Database Cannot Be Open",Toast.LENGTH_LONG).show();
                Log.d(TAG,"open error" + app.cnn.last_error);
                filterResult.values = rows;
                filterResult.count = rows.size();
                Log.d(TAG,"filterResult");
                return filterResult;
            }

            String condition = "";
            if(constraint!=null)
                condition = String.valueOf(constraint).trim().replaceAll("'","''");
            Log.d(TAG,"condition " + condition);
            String query = getQuery(condition);

            Cursor cursor = app.cnn.getResult(query);
            Log.d(TAG,query);
            Log.d(TAG,"@filter2");
            int idx=0;
            if(cursor.moveToFirst()){
                do{
                    Log.d(TAG,query);
                    myData md = new myData();
                    // Ids are read as int and later widened into the long selected_id.
                    md.id = cursor.getInt(cursor.getColumnIndex(idFieldName));
                    md.name = cursor.getString(cursor.getColumnIndex(nameFieldName));
                    // Rows are appended in cursor order, so the dropdown keeps the query's
                    // ordering.
                    rows.add(idx++,md);
                }while(cursor.moveToNext());
            }
            // The cursor can be closed here because its rows are already copied into the list.
            cursor.close();
            filterResult.values = rows;
            filterResult.count = rows.size();
            Log.d(TAG,"filterResult");
            return filterResult;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Log.d(TAG,"publishResult" + results.count);
            // The list is replaced only when values is set, which each return path of
            // performFiltering does.
            if (results.values != null) myDataList = (List<myData>) results.values;
            // With no rows the data set is reported invalid rather than changed.
            if (results != null && results.count > 0) {
                myAdapter.notifyDataSetChanged();
            } else {
                myAdapter.notifyDataSetInvalidated();
            }
        }
    }

    /**
     * One suggestion row: the id and display name read from the query.
     */
    private class myData{
        int id;
        String name;
    }

}
