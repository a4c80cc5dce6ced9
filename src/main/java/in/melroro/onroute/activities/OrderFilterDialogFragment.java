/*
 * Dialog for choosing an order filter made of a from date, a to date and a party. newInstance
 * packs the starting values into arguments, onCreate copies them into public fields, and
 * onCreateView builds buttons and a party popup that show them. The date buttons open
 * DatePickerDialogs whose listeners update datefrom or dateto and the button text. Done sends the
 * dates and the popup's selected id and text to the registered DialogDismissListener, Close sends
 * zeros and an empty name, and both then dismiss. A listener must be set before the user presses
 * either button for the result to reach the caller.
 */
package in.melroro.onroute.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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

public class OrderFilterDialogFragment extends DialogFragment implements View.OnClickListener {
    public long datefrom;
    public long dateto;
    public long partyid;
    public String partyname;
    /**
     * Null until setDialogDismissListener is called. While null, Done and Close just dismiss
     * without reporting anything.
     */
    DialogDismissListener dialogDismissListener = null;
    private View view;
    Button cmdDone, cmdClose, cmdDateFrom, cmdDateTo;
    PartyPopup partyPopup;
    MyApplication app;


    /**
     * Values go into the fragment arguments, so onCreate can read them back after the fragment is
     * recreated.
     */
    public static OrderFilterDialogFragment newInstance(long datefrom, long dateto, long partyid, String partyName) {
        OrderFilterDialogFragment f = new OrderFilterDialogFragment();
        Bundle args = new Bundle();
        args.putLong("datefrom", datefrom);
        args.putLong("dateto", dateto);
        args.putLong("partyid", partyid);
        args.putString("partyname", partyName);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments from newInstance. A fragment built another way has null arguments,
        // and these reads throw.
        this.partyid = getArguments().getLong("partyid");
        this.datefrom = getArguments().getLong("datefrom");
        this.dateto = getArguments().getLong("dateto");
        this.partyname = getArguments().getString("partyname");
        app = (MyApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.lay_order_filter, container, false);
        // Removes the dialog title bar. It runs in onCreateView, before the fragment places this
        // view as the dialog's content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        cmdDateFrom = (Button) view.findViewById(R.id.cmdDateFrom);
        cmdDateFrom.setOnClickListener(this);
        cmdDone = (Button) view.findViewById(R.id.cmdDone);
        cmdDone.setOnClickListener(this);
        cmdClose = (Button) view.findViewById(R.id.cmdClose);
        cmdClose.setOnClickListener(this);


        cmdDateTo = (Button) view.findViewById(R.id.cmdDateTo);
        cmdDateTo.setOnClickListener(this);

        cmdDateFrom.setText(MyDate.toFormatedString(this.datefrom, "dd/MMM/yyyy"));
        cmdDateTo.setText(MyDate.toFormatedString(this.dateto, "dd/MMM/yyyy"));

        partyPopup = (PartyPopup) view.findViewById(R.id.txtParty);
        partyPopup.setInitData(app, getContext(), R.layout.popup_view);
        InputMethodManager imm = (InputMethodManager) app.getSystemService(getContext().INPUT_METHOD_SERVICE);
        // Keeps the keyboard hidden when the dialog opens. A tap on the party field shows it
        // again.
        imm.hideSoftInputFromWindow(partyPopup.getWindowToken(), 0);
        partyPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm2 = (InputMethodManager) app.getSystemService(getContext().INPUT_METHOD_SERVICE);
                imm2.showSoftInput(partyPopup, InputMethodManager.SHOW_IMPLICIT);

            }
        });
        partyPopup.setOnSelectionChangedListener(new MyAutoComplete.SelectionChanged() {
            @Override
            public void onSelectionDataChanged(long id, String value) {
                // Only hides the keyboard after a pick. The chosen id is read from the popup
                // itself when Done is pressed.
                InputMethodManager imm = (InputMethodManager) app.getSystemService(getContext().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(partyPopup.getWindowToken(), 0);
            }
        });
        // Shows the starting party in the popup after its listeners are attached.
        partyPopup.setData(this.partyid, this.partyname);
        return view;
    }

    /**
     * Receives the final filter. Close always reports 0, 0, 0 and an empty name.
     */
    public interface DialogDismissListener {
        public void dialogDismissed(long datefrom, long dateto, long partyid, String partyname);
    }

    public void setDialogDismissListener(DialogDismissListener dialogDismiss) {
        this.dialogDismissListener = dialogDismiss;
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cmdDateFrom) {
            Calendar cal = MyDate.longToCalender(datefrom);
            DatePickerDialog d = new DatePickerDialog(getContext(), from_dateListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            d.show();

        }
        if (v.getId() == R.id.cmdDateTo) {
            Calendar cal = MyDate.longToCalender(dateto);
            DatePickerDialog d = new DatePickerDialog(getContext(), to_dateListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            d.show();
        }

        if (v.getId() == R.id.cmdDone) {
            if (dialogDismissListener != null) {
                // Party id comes from the popup's selected_id and the name from its visible text,
                // not from the partyid and partyname fields set in onCreate.
                this.dialogDismissListener.dialogDismissed(datefrom, dateto, partyPopup.selected_id, partyPopup.getText().toString());
            }
            this.dismiss();

        }
        if (v.getId() == R.id.cmdClose) {
            if (dialogDismissListener != null) {
                this.dialogDismissListener.dialogDismissed(0, 0, 0, "");
            }
            this.dismiss();
        }
    }

    /**
     * Each picker result becomes a Calendar converted through MyDate. The from and to dates are
     * set independently of each other.
     */
    DatePickerDialog.OnDateSetListener from_dateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker arg0, int From_year, int From_month, int From_day) {
            Calendar cal = new GregorianCalendar();
            cal.set(From_year, From_month, From_day);
            datefrom = MyDate.calenderToLong(cal);
            cmdDateFrom.setText(MyDate.toFormatedString(datefrom, "dd/MMM/yyyy"));
        }
    };
    DatePickerDialog.OnDateSetListener to_dateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker arg0, int To_year, int To_month, int To_day) {
            Calendar cal = new GregorianCalendar();
            // Calendar months are zero-based, matching what DatePicker passes, so the values are
            // used as they arrive.
            cal.set(To_year, To_month, To_day);
            dateto = MyDate.calenderToLong(cal);
            cmdDateTo.setText(MyDate.toFormatedString(dateto, "dd/MMM/yyyy"));
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
