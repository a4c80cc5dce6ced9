/*
 * Shows a date-range and party filter dialog, like DailyCollectionFilterDialogFragment, but
 * inflates the detailed layout and logs creation under TAG. newInstance packs the dates and party
 * into the argument Bundle. onCreate unpacks them into public fields, and onCreateView binds the
 * buttons and PartyPopup to those values. The date pickers rewrite datefrom or dateto in place.
 * Done passes the current dates plus the popup's selected id and text to the
 * DialogDismissListener, while Close passes zeros and an empty name. Both buttons then dismiss the
 * dialog.
 */
package in.melroro.onroute.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;

import in.melroro.onroute.R;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.MyAutoComplete;
import in.melroro.onroute.base.MyDate;
import in.melroro.onroute.widgets.PartyPopup;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * One onClick handles all four buttons by comparing view ids, since the fragment registers itself
 * as their listener.
 */
public class DailyCollectionFilterDialogFragmentDetailed
        extends DialogFragment implements View.OnClickListener{
    private static final String TAG="DCFILTER";
    Button cmdClose, cmdDone, cmdDateFrom, cmdDateTo;
    /**
     * Working copy of the filter. The picker listeners overwrite the dates, and the party values
     * here only seed the popup.
     */
    public long partyid,datefrom,dateto;
    public String partyname;
    MyApplication app;
    PartyPopup partyPopup;
    private View view;
    /**
     * Stays null unless setDialogDismissListener is called. Done and Close check it before
     * calling, so dismissal still happens without one.
     */
    DialogDismissListener dialogDismissListener=null;
    /**
     * Values travel in the argument Bundle, so they survive the framework recreating the fragment
     * and are read back in onCreate.
     */
    public static DailyCollectionFilterDialogFragmentDetailed newInstance(long datefrom, long dateto,
                                                         long partyid, String partyname) {

        DailyCollectionFilterDialogFragmentDetailed fragment = new DailyCollectionFilterDialogFragmentDetailed();
        Log.d(TAG,"New Instance...");
        Bundle args = new Bundle();
        args.putLong("datefrom", datefrom);
        args.putLong("dateto", dateto);
        args.putLong("partyid", partyid);
        args.putString("partyname", partyname);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments from newInstance, since getArguments() is null otherwise. Absent long
        // keys come back as 0.
        this.partyid=getArguments().getLong("partyid");
        this.datefrom=getArguments().getLong("datefrom");
        this.dateto=getArguments().getLong("dateto");
        this.partyname=getArguments().getString("partyname");
        // Cast to MyApplication because the PartyPopup setup and the input method lookups below
        // need that object.
        this.app = ((MyApplication)getActivity().getApplication());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view =  inflater.inflate(R.layout.lay_dailycollection_filter_detailed, container, false);
        // Must come before the dialog receives its content, which DialogFragment installs after
        // this method returns. Otherwise requestFeature throws.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        cmdDateFrom=(Button)view.findViewById(R.id.cmdDateFrom);
        cmdDateFrom.setOnClickListener(this);
        cmdDone=(Button)view.findViewById(R.id.cmdDone);
        cmdDone.setOnClickListener(this);
        cmdClose=(Button)view.findViewById(R.id.cmdClose);
        cmdClose.setOnClickListener(this);
        cmdDateTo=(Button)view.findViewById(R.id.cmdDateTo);
        cmdDateTo.setOnClickListener(this);

        cmdDateFrom.setText(MyDate.toFormatedString(datefrom,"dd/MMM/yyyy"));
        cmdDateTo.setText(MyDate.toFormatedString(dateto,"dd/MMM/yyyy"));


        partyPopup=(PartyPopup)view.findViewById(R.id.txtParty);
        partyPopup.setInitData(app,getContext(),R.layout.popup_view);
        // Keeps the keyboard down when the dialog first appears. The click listener below raises
        // it on demand, and a selection change lowers it again.
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(partyPopup.getWindowToken(), 0);
        partyPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(partyPopup, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        partyPopup.setOnSelectionChangedListener(new MyAutoComplete.SelectionChanged() {
            @Override
            public void onSelectionDataChanged(long selected_id, String selected_name) {
                InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(partyPopup.getWindowToken(), 0);
            }
        });
        // Seeds the popup with the incoming party.
        partyPopup.setData(partyid,partyname);


        return view;
    }

    public void setDialogDismissListener(DialogDismissListener listener){
        this.dialogDismissListener=listener;
    }

    /**
     * Field initialisers run during construction, but onDateSet only fires after cmdDateFrom
     * opened a picker, so the button reference is already set.
     */
    DatePickerDialog.OnDateSetListener from_dateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int month,
                              int day) {

            // GregorianCalendar() starts at now, and set(year, month, day) leaves the hour, minute
            // and second from now in place. The picker's month is zero-based like Calendar's, so
            // it is passed through unchanged.
            Calendar cal = new GregorianCalendar();
            cal.set(year, month, day);

            datefrom = MyDate.calenderToLong(cal);
            cmdDateFrom.setText(MyDate.toFormatedString(datefrom,"dd/MMM/yyyy"));
        }
    };
    DatePickerDialog.OnDateSetListener to_dateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int month,
                              int day) {

            Calendar cal = new GregorianCalendar();
            cal.set(year, month, day);
            dateto = MyDate.calenderToLong(cal);
            cmdDateTo.setText(MyDate.toFormatedString(dateto,"dd/MMM/yyyy"));
        }
    };

    @Override
    public void onClick(View view) {
        if(view.getId()== R.id.cmdDateFrom){
            // The picker starts on the stored datefrom. Calendar.MONTH is zero-based, which is the
            // form DatePickerDialog takes.
            Calendar cal = MyDate.longToCalender(datefrom);
            DatePickerDialog dialog =new DatePickerDialog(getContext(),
                    from_dateListener,
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        }
        if(view.getId()== R.id.cmdDateTo){
            Calendar cal = MyDate.longToCalender(dateto);
            DatePickerDialog dialog = new DatePickerDialog(getContext(),
                    to_dateListener,
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        }
        if(view.getId()==R.id.cmdDone){
            Log.d("Done Clicked","Done clicked");
            if(dialogDismissListener!=null){
                // Takes the party from the popup's selected_id and displayed text, not from
                // partyid and partyname, which keep their initial values.
                dialogDismissListener.dialogDismissed(datefrom,dateto,partyPopup.selected_id,partyPopup.getText().toString());
            }
            dismiss();
        }
        if(view.getId()==R.id.cmdClose){
            if(dialogDismissListener!=null){
                // Close sends zeros and an empty name instead of the current selection.
                dialogDismissListener.dialogDismissed(0,0,0,"");
            }
            dismiss();
        }
    }

    /**
     * Implemented by the caller to receive the result. It is called once per Done or Close, right
     * before the dialog is dismissed.
     */
    public interface DialogDismissListener {

        public void dialogDismissed(long datefrom, long dateto,
                                    long partyid, String partyname);
    }

    /**
     * Just delegates to the superclass.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
