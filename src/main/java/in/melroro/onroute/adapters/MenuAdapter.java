/*
 * Shows a list of plain strings as menu rows, one text view per row. Callers fill the public
 * menulist. getCount and getView read that list, and getMenu returns the label at a position.
 */
package in.melroro.onroute.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.melroro.onroute.R;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends ArrayAdapter<String> {

    static final String TAG="#*MENU.ADPTR";

    private final int layoutResource;
    private final LayoutInflater layoutInflater;

    public List<String> menulist=new ArrayList<String>();

    public MenuAdapter(Context context, int layoutResource) {
        super(context, layoutResource);
        this.layoutResource = layoutResource;
        this.layoutInflater = LayoutInflater.from(context);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG,"getView");
        // Each call inflates a new row and ignores convertView.
        View view = layoutInflater.inflate(layoutResource, parent, false);

        String menu = menulist.get(position);
        Log.d(TAG,"getView "+position);
        if(menu!= null) {
            TextView menuName =(TextView) view.findViewById(R.id.txtName);
            menuName.setText(menu);


        } else {
            TextView empty =(TextView) view.findViewById(R.id.txtName);
            empty.setText("-");
        }

        return view;
    }

    @Override
    public int getCount() {
        Log.d(TAG, "getCount"+String.valueOf(menulist.size()));
        return menulist.size();
    }

    /**
     * Returns the label at a position, or an empty string when the list is empty or the index is
     * out of range, so callers get a string in every case.
     */
    public String getMenu(int position) {
        if (menulist.size()==0) {return "";}
        try {return menulist.get(position);}
        catch (Exception e)
        {
            Log.d(TAG,"getMenu Exception " + e.toString());
            return "";
        }

    }

}
