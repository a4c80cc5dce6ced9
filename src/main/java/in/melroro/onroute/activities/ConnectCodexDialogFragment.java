/*
 * A dialog that links the device to a server, authenticates it, or unlinks it, storing the
 * resulting settings through MyApplication. Connect joins the five code fields into a product code
 * and sends a GET request; the reply fills in the stored server, port, path and tenant settings.
 * Authenticate either posts device and tenant identifiers directly or, when no sub path is stored,
 * first fetches a company list, lets the user pick one, stores it and then authenticates. Every
 * request reports back through datavehicle_result, keyed by vehicle name, and each step ends with
 * app.init_data and init_controls so the panels follow the stored flags.
 */
package in.melroro.onroute.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.melroro.onroute.R;
import in.melroro.onroute.base.DataTransaction;
import in.melroro.onroute.base.DataVehicle;
import in.melroro.onroute.base.DataVehicleParameters;
import in.melroro.onroute.base.DialogDismissListener;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.Record;
import in.melroro.onroute.base.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as both the button listener and the DataVehicle result listener, so all three requests
 * report back to datavehicle_result on this same instance.
 */
public class ConnectCodexDialogFragment extends DialogFragment implements
		View.OnClickListener, DataVehicle.ResultListerner {

	/**
	 * The argument bundle stays empty; nothing in this class reads arguments.
	 */
	public static ConnectCodexDialogFragment newInstance() {
		ConnectCodexDialogFragment frag = new ConnectCodexDialogFragment();
		Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}

	public static String TAG = "codex.connect";

	MyApplication app;
	/**
	 * Retry flag for connectToCodex. It starts false, and is set true after the first failed or
	 * unparsable connect reply so the second attempt uses the fixed URL; a failure after that is
	 * shown as a warning instead of retried. Nothing here sets it back to false.
	 */
	boolean connect_to_melroro;

	/**
	 * Joined code fields from the last connect attempt, kept so connect_to_codex_result can store
	 * it once the server accepts the registration.
	 */
	String product_code = "";
	EditText txtCode1, txtCode2, txtCode3, txtCode4, txtCode5;
	LinearLayout layConnected, layNotConnected;
	Button cmdconnect, cmdDisconnect, cmdAuthenticate;
	TextView lblConnected;
	private View view;

	/**
	 * The dialog window exists only after super.onStart, so the full-width layout is applied here;
	 * height follows the content.
	 */
	@Override
	public void onStart() {
		super.onStart();
		getDialog().getWindow()
				.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		connect_to_melroro = false;
		// onCreateView and init_controls read app, so both rely on onCreate having run first.
		app = (MyApplication) getActivity().getApplication();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.lay_connect_codex, container, false);
		// Removes the dialog's title bar; window features must be requested before the dialog sets
		// its content, which happens after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		cmdconnect = (Button) view.findViewById(R.id.cmdConnect);
		cmdconnect.setOnClickListener(this);

		cmdDisconnect = (Button) view.findViewById(R.id.cmdDisConnect);
		cmdDisconnect.setOnClickListener(this);

		cmdAuthenticate = (Button) view.findViewById(R.id.cmdAuthenticate);
		cmdAuthenticate.setOnClickListener(this);

		txtCode1 = (EditText) view.findViewById(R.id.txtCode1);
		txtCode2 = (EditText) view.findViewById(R.id.txtCode2);
		txtCode3 = (EditText) view.findViewById(R.id.txtCode3);
		txtCode4 = (EditText) view.findViewById(R.id.txtCode4);
		txtCode5 = (EditText) view.findViewById(R.id.txtCode5);

		lblConnected = (TextView) view.findViewById(R.id.lblConnected);
		layConnected = (LinearLayout) view.findViewById(R.id.layConnected);
		layNotConnected = (LinearLayout) view
				.findViewById(R.id.layNotConnected);
		// Runs only after every view above has been found, because init_controls touches the
		// buttons, panels and label.
		init_controls();
		return view;
	}

	/**
	 * Redraws from app's fields alone. is_codex_client "Y" shows the connected panel and anything
	 * else shows the other one. When connected, is_codex_authenticated "Y" adds company and user
	 * lines; otherwise status and code lines are added only when non-empty. With authenticated
	 * "N", status "S" and code "", the label reads "Connected to P", "Not authenticated.",
	 * "Status:S", a blank line, then the sync notice. The button is always re-enabled, which
	 * clears the "Wait..." state left by a pending request.
	 */
	public void init_controls() {
		Log.d(TAG, "init_controls");
		Log.d(TAG, app.is_codex_client);
		Log.d(TAG, app.is_codex_authenticated);
		cmdAuthenticate.setEnabled(true);
		if (app.is_codex_client.equals("Y")) {
			layConnected.setVisibility(View.VISIBLE);
			layNotConnected.setVisibility(View.GONE);

			String strMsg = "Connected to " + app.product_name;

			if (app.is_codex_authenticated.equals("Y")) {
				strMsg += "\nCompany " + app.codex_company_code + "\nUser "
						+ app.codex_empname + " @ " + app.codex_nodename;
				cmdAuthenticate.setText("Reauthenticate");
			} else {
				strMsg += "\nNot authenticated.";
				if (!app.codex_authenticated_status.equals("")) {
					strMsg += "\nStatus:" + app.codex_authenticated_status;
				}
				if (!app.codex_authenticated_code.equals("")) {
					strMsg += "\nAuth.Code:" + app.codex_authenticated_code;
				}
				strMsg += "\n\nMust be authenticated to do synchronize data.";
				cmdAuthenticate.setText("Authenticate");
			}
			lblConnected.setText(strMsg);
		} else {
			layConnected.setVisibility(View.GONE);
			layNotConnected.setVisibility(View.VISIBLE);
		}

	}

	DialogDismissListener dialogDismissListener = null;

	public void setDialogDismissListener(
			DialogDismissListener dialogDismissListener) {
		this.dialogDismissListener = dialogDismissListener;
	}

	/**
	 * Connect runs at once, while disconnect and authenticate each ask a YES/NO question first and
	 * act only on YES; NO just closes the question.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.cmdConnect) {
			connectToCodex();
		}
		if (v.getId() == R.id.cmdDisConnect) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Confirm");
			builder.setMessage("Disconnect From Codex Server?");
			builder.setPositiveButton("YES",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							disconnectFromServer();
						}
					});

			builder.setNegativeButton("NO",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
		if (v.getId() == R.id.cmdAuthenticate) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Confirm");
			builder.setMessage("Send Authentication Request?");
			builder.setPositiveButton("YES",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							autheicate_system();
						}
					});

			builder.setNegativeButton("NO",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Writes empty strings to the connection, product and tenant settings, "N" to both flags, "0"
	 * to the numeric ids and -100 to both pending counters. These writes happen before the
	 * database check, so if the database cannot be opened the settings are already cleared but the
	 * dialog is not redrawn.
	 */
	void disconnectFromServer() {
		app.setDataString("server", "");
		app.setDataString("port", "");
		app.setDataString("application_path", "");
		app.setDataString("application_path_sub", "");
		app.setDataString("application_db", "");
		app.setDataString("application_title", "");
		app.setDataString("product_code", "");
		app.setDataString("codex_tenentid", "");
		app.setDataString("codex_instanceid", "");
		app.setDataString("product_name", "");
		app.setDataString("is_codex_client", "N");
		app.setDataString("is_codex_authenticated", "N");
		app.setDataString("codex_authenticated_status", "Not Authenticated");
		app.setDataString("codex_authenticated_code", "");
		app.setDataString("codex_companyid", "0");
		app.setDataString("codex_company_code", "");
		app.setDataString("codex_empid", "0");
		app.setDataString("codex_empname", "");
		app.setDataString("codex_nodeid", "0");
		app.setDataString("codex_nodename", "");
		app.setDataLong("codex_items_pending", -100);
		app.setDataLong("codex_party_pending", -100);

		if (!app.cnn.isOpen()) {
			app.cnn.open(getContext());
		}
		if (!app.cnn.isOpen()) {
			Log.d(TAG, "Database Not Open");
			return;
		}
		if (!app.cnn.isOpen()) {
			Toast.makeText(getContext(), "Database Cannot Be Open",
					Toast.LENGTH_LONG).show();
			Log.d(TAG, "open error" + app.cnn.last_error);
			return;
		}
		// Local item and party rows are kept; only update_count_server is set to -1 on every row.
		app.cnn.transaction("update item set update_count_server=-1");
		app.cnn.transaction("update party set update_count_server=-1");

		// app's fields are reloaded before init_controls reads them, so the panels switch to the
		// not-connected state.
		app.init_data();
		init_controls();
		app.showInformation("System disconnected.");

	}

	/**
	 * Puts the button in its "Wait..." state until the reply arrives. It posts to companylist.php
	 * under application_path, sending an app-type hash, the tenant ref id and the tenant and
	 * instance GUIDs. The reply comes back as "get_company_list" and is handled by
	 * get_company_list_result.
	 */
	void get_company_list() {
		cmdAuthenticate.setEnabled(false);
		cmdAuthenticate.setText("Wait...");
		DataVehicle dv = new DataVehicle();
		dv.setResultListerner(this);

		DataVehicleParameters dp = new DataVehicleParameters();
		dp.server = app.server;
		dp.port = app.port;
		dp.path = app.application_path;
		dp.file = "companylist.php";
		dp.connectionType = "POST";
		dp.addQueryString("apptype", app.getMd5Hash("APP_TYPE_SECRET"));
		dp.addQueryString("trefid", app.codex_tenentid);

		String tid = app.getTenentGUID();
		Log.d(TAG, "tguid  " + tid);
		dp.addQueryString("tguid", tid);

		tid = app.getInstanceGUID();
		Log.d(TAG, "iguid  " + tid);
		dp.addQueryString("iguid", tid);

		dv.setVehicleName("get_company_list");
		dv.sendRequest(dp);
		Log.d(TAG, "calling get_company_list");

	}

	/**
	 * A blank application_path_sub means no company has been chosen, so the method detours to the
	 * company list. process_company_list stores a sub path and calls this method again, and the
	 * second call takes the direct path. That path posts a parameter.list table with one record
	 * (macid, trefid, irefid) to mobile/onroute.php under path/sub path, passing db as a query
	 * value.
	 */
	void autheicate_system() {
		Log.d(TAG, "application_path_sub " + app.application_path_sub);

		Log.d(TAG, "authticate system1");
		if (app.application_path_sub.trim().equals("")) {
			get_company_list();
			return;
		}
		Log.d(TAG, "autheicate_system2");
		DataVehicle dv = new DataVehicle();
		dv.setResultListerner(this);

		DataVehicleParameters dp = new DataVehicleParameters();
		dp.server = app.server;
		dp.port = app.port;
		dp.path = app.application_path + "/" + app.application_path_sub;
		dp.file = "mobile/onroute.php";
		dp.connectionType = "POST";

		DataTransaction dt = new DataTransaction();
		Table tblparameterlist = new Table();
		Record rec = new Record();
		rec.clear();
		rec.addField("macid", app.guid);
		rec.addField("trefid", app.codex_tenentid);
		rec.addField("irefid", app.codex_instanceid);

		tblparameterlist.addRecord(rec);
		dt.addTable("parameter.list", tblparameterlist);

		dp.addDataTransaction(dt);
		dp.addQueryString("c1", "1");
		dp.addQueryString("c2", "1");
		dp.addQueryString("db", app.application_db);
		Log.d(TAG, "db......" + app.application_db);

		Log.d(TAG, "autheicate_system2");
		dv.setVehicleName("authenticate_server");
		dv.sendRequest(dp);
		Log.d(TAG, "autheicate_system3");
		// The button is disabled only after the request is sent; the result handler or
		// init_controls enables it again.
		cmdAuthenticate.setEnabled(false);
		cmdAuthenticate.setText("Wait...");

	}

	/**
	 * Codes 1 to 4 are required: the first empty one is focused with a warning and nothing is
	 * sent. Code 5 may be empty and then adds nothing. Trimmed codes are concatenated, so "AB",
	 * "12", "CD", "34" and "" give product_code "AB1234CD". After a first failure the fixed URL is
	 * used; otherwise the stored base server is used when present.
	 */
	void connectToCodex() {
		String strURL = "";
		if (txtCode1.getText().toString().trim().equals("")) {
			app.showWarning("Code1 cannot be null");
			txtCode1.requestFocus();
			return;
		}
		if (txtCode2.getText().toString().trim().equals("")) {
			app.showWarning("Code2 cannot be null");
			txtCode2.requestFocus();
			return;
		}
		if (txtCode3.getText().toString().trim().equals("")) {
			app.showWarning("Code3 cannot be null");
			txtCode3.requestFocus();
			return;
		}
		if (txtCode4.getText().toString().trim().equals("")) {
			app.showWarning("Code4 cannot be null");
			txtCode4.requestFocus();
			return;
		}

		product_code = txtCode1.getText().toString().trim()
				+ txtCode2.getText().toString().trim()
				+ txtCode3.getText().toString().trim()
				+ txtCode4.getText().toString().trim()
				+ txtCode5.getText().toString().trim();

		DataVehicle dv = new DataVehicle();
		if (connect_to_melroro) {

			strURL = Uri
					.parse(
							"http://server.example/codexclients/codex_server_details.php")
					.buildUpon().appendQueryParameter("c1", "10")
					.appendQueryParameter("c2", "10")
					.appendQueryParameter("mid", app.guid)
					.appendQueryParameter("systemname", "app")
					.appendQueryParameter("product_code", product_code).build()
					.toString();

		} else {
			if (app.base_server == "") {
				strURL = Uri
						.parse(
								"http://server.example/codexclients/codex_server_details.php")
						.buildUpon().appendQueryParameter("c1", "10")
						.appendQueryParameter("c2", "10")
						.appendQueryParameter("mid", app.guid)
						.appendQueryParameter("systemname", "app")
						.appendQueryParameter("product_code", product_code)
						.build().toString();
			} else {
				if (app.base_port != "") {
					strURL = "http://" + app.base_server + ":" + app.base_port
							+ "/" + app.base_path;
				} else {
					strURL = "http://" + app.base_server + "/" + app.base_path;
				}
				strURL = Uri.parse(strURL).buildUpon()
						.appendQueryParameter("c1", "10")
						.appendQueryParameter("c2", "10")
						.appendQueryParameter("mid", app.guid)
						.appendQueryParameter("systemname", "app")
						.appendQueryParameter("product_code", product_code)
						.build().toString();

			}
		}
		dv.setResultListerner(this);
		DataVehicleParameters dp = new DataVehicleParameters();
		dp.setUrl(strURL);
		dp.connectionType = "GET";
		dv.setVehicleName("connect_to_codex");
		Log.d("XXX", strURL);
		// If sendRequest throws, the error is only logged, no result callback follows, and the
		// dialog stays as it was.
		try {
			dv.sendRequest(dp);
		} catch (Exception e) {
			Log.d("XXX", "error:" + e.toString());
		}
	}

	/**
	 * Dispatches on the name each request set before sendRequest, and names it does not know are
	 * ignored. Only authenticate_server_result posts its work to the main looper; the other two
	 * handlers update views and open dialogs on whichever thread delivers the callback.
	 */
	@Override
	public void datavehicle_result(String vehicle_name, String responce,
			String error) {
		Log.d("XXX--", responce + " -  " + error);
		if (vehicle_name.equals("get_company_list")) {
			get_company_list_result(responce, error);
		}

		if (vehicle_name.equals("connect_to_codex")) {
			connect_to_codex_result(responce, error);
		}
		if (vehicle_name.equals("authenticate_server")) {
			authenticate_server_result(responce, error);
		}
	}

	/**
	 * Null error or response values become empty strings before the posted Runnable uses them. On
	 * success, update_authenticaton_details applies the parsed data and its status is shown. An
	 * "R" in is_codex_authenticated first resets both pending counters to -100, then wipes local
	 * items and parties. delete_itemdetails may then replace the counters with the server's
	 * counts. The method always ends by reloading app and redrawing.
	 */
	public void authenticate_server_result(final String responce,
			final String error) {
		Log.d(TAG, "authenticate_server_result");
		final String errorText = error == null ? "" : error;
		final String responceText = responce == null ? "" : responce;

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				cmdAuthenticate.setEnabled(true);
				DataTransaction dt = new DataTransaction();
				boolean result = true;
				if (errorText.trim() != "") {
					app.showWarning("Error occured:" + errorText);
					init_controls();
					return;
				}
				result = dt.setData(responceText);
				if (!result) {
					app.showWarning("Error occured:Parse Error.");
					init_controls();
					return;
				}
				app.update_authenticaton_details(dt);
				app.showInformation(app.codex_authenticated_status);
				if (app.is_codex_authenticated.equals("R")) {
					Log.d(TAG, "rejected  service");
					app.setDataLong("codex_items_pending", -100);
					app.setDataLong("codex_party_pending", -100);
					delete_itemdetails(dt);
					delete_partydetails(dt);

				}
				app.init_data();
				init_controls();
			}
		});
	}

	/**
	 * An error, a parse failure or zero "domains" records produces a warning and a redraw.
	 * Otherwise each domain record fills the same index in three arrays: the upper-cased title,
	 * the path and the irefid. The single-choice dialog preselects index 0. Ok passes the checked
	 * position to process_company_list, and Cancel only redraws, which re-enables the button.
	 */
	public void get_company_list_result(final String responce,
			final String error) {
		DataTransaction dt = new DataTransaction();
		boolean result = true;
		if (error.trim() != "") {
			Log.d(TAG, error);
			try {
				app.showWarning("Error occured:" + error);
				init_controls();
			} catch (Exception x) {
			}
			return;
		}
		result = dt.setData(responce);
		if (!result) {
			try {
				app.showWarning("Error occured:Parse Error.");
			} catch (Exception x) {
			}
			init_controls();
			return;
		}
		long nrecords = dt.getRecordCount("domains");
		if (nrecords == 0) {
			try {
				app.showWarning("Error occured:No Domain Details.");
			} catch (Exception x) {
			}
			init_controls();
			return;
		}
		List<String> list = new ArrayList<String>();
		List<String> list2 = new ArrayList<String>();
		List<String> list3 = new ArrayList<String>();
		for (int i = 0; i < nrecords; i++) {
			list.add(dt.getData("domains", i, "title").toUpperCase());
			list2.add(dt.getData("domains", i, "path"));
			list3.add(dt.getData("domains", i, "irefid"));
		}
		domains = new String[list.size()];
		domains = list.toArray(domains);

		domains_path = new String[list2.size()];
		domains_path = list2.toArray(domains_path);

		domains_iref = new String[list3.size()];
		domains_iref = list3.toArray(domains_iref);

		if (getActivity() == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Company List")
				.setSingleChoiceItems(domains, 0,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						})
				// Set the action buttons
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						int s = ((AlertDialog) dialog).getListView()
								.getCheckedItemPosition();
						process_company_list(s);
					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								init_controls();
							}
						});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Parallel arrays from the last company list, where index i in each describes the same
	 * company; process_company_list reads all three at the chosen index.
	 */
	String[] domains, domains_path, domains_iref;

	/**
	 * Stores the chosen sub path, title and instance id, then reloads app so that
	 * autheicate_system sees a non-empty application_path_sub and sends the authentication request
	 * instead of fetching the list again. Because index 0 is preselected, sel is normally a valid
	 * index.
	 */
	public void process_company_list(int sel) {
		Log.d(TAG, domains[sel]);
		Log.d(TAG, domains_iref[sel]);
		Log.d(TAG, domains_path[sel]);
		app.showInformation(domains[sel] + " selected.");
		Log.d(TAG, domains[sel] + " " + domains_iref[sel] + " "
				+ domains_path[sel]);
		app.setDataString("application_path_sub", domains_path[sel]);
		app.setDataString("application_title", domains[sel]);
		app.setDataString("codex_instanceid", domains_iref[sel]);
		app.init_data();
		autheicate_system();
	}

	/**
	 * On the first error or parse failure, with the retry flag still false, the method sets the
	 * flag and calls connectToCodex again. That call reads the current text fields and targets the
	 * fixed URL; a second failure only warns. Once a reply has parsed, row 0 of "result" supplies
	 * every value.
	 */
	public void connect_to_codex_result(String responce, String error) {
		DataTransaction dt = new DataTransaction();
		boolean result = true;

		if (error.trim() != "") {
			if (!connect_to_melroro) {
				connect_to_melroro = true;
				connectToCodex();
				return;
			} else {
				app.showWarning("Error occured:" + error);
				return;
			}

		}

		result = dt.setData(responce);
		if (!result) {
			if (!connect_to_melroro) {
				connect_to_melroro = true;
				connectToCodex();
				return;
			} else {
				app.showWarning("Error occured:Parse Error.");
				return;
			}
		}

		// Both flags are upper-cased, so "yes_valid_data" and "y" are accepted as well.
		String data_valid = dt.getData("result", 0, "data_valid")
				.toUpperCase();
		String set_base_path = dt.getData("result", 0, "set_base_path")
				.toUpperCase();
		String server = dt.getData("result", 0, "server").trim();
		String port = dt.getData("result", 0, "port").trim();
		String app_path = dt.getData("result", 0, "app_path").trim();
		String baseserver = dt.getData("result", 0, "baseserver").trim();
		String base_port = dt.getData("result", 0, "base_port").trim();
		String base_path = dt.getData("result", 0, "base_app_path").trim();
		String product_name = dt.getData("result", 0, "product_name").trim();
		String tenentid = dt.getData("result", 0, "tenentid").trim();

		// The instance, company, user and node settings are reset before validity is checked, so
		// even a rejected registration clears the earlier identity.
		app.setDataString("codex_instanceid", "");
		app.setDataString("is_codex_authenticated", "N");
		app.setDataString("codex_companyid", "0");
		app.setDataString("codex_company_code", "");
		app.setDataString("codex_empname", "");
		app.setDataString("codex_empid", "0");
		app.setDataString("codex_nodename", "");
		app.setDataString("codex_nodeid", "0");

		if (!data_valid.equals("YES_VALID_DATA")) {
			app.showWarning("Registration With Server Failed.Contact Administrator.");
			app.init_data();
			return;
		}
		// Only an accepted reply marks the device as a client and stores the product code, tenant
		// id and the server, port and path used by the later requests.
		app.setDataString("is_codex_client", "Y");
		app.setDataString("product_code", product_code);
		app.setDataString("codex_tenentid", tenentid);
		app.setDataString("codex_instanceid", "");
		app.setDataString("product_name", product_name);
		app.setDataString("server", server);
		app.setDataString("port", port);
		app.setDataString("application_path", app_path);

		// Base server values are replaced only when set_base_path is "Y"; otherwise the earlier
		// ones stay and the next connect still uses them.
		if (set_base_path.equals("Y")) {
			app.setDataString("base_server", baseserver);
			app.setDataString("base_port", base_port);
			app.setDataString("base_path", base_path);
		}
		app.init_data();
		app.showInformation("Connected to codex");
		init_controls();
		return;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * If the database is closed, it is opened with app's base context; if it is still closed, the
	 * method returns without changes. The pending counters are parsed from itemcount and
	 * partycount in result row 0, and any parse failure sets both back to -100. Every item row is
	 * then deleted inside a transaction.
	 */
	public void delete_itemdetails(DataTransaction dt) {
		Log.d(TAG, "rejected  service delete item");
		if (!app.cnn.isOpen()) {
			app.cnn.open(app.getBaseContext());
		}
		if (!app.cnn.isOpen()) {
			Log.d(TAG, "set party no data connection");
			return;
		}

		try {
			app.setDataLong("codex_items_pending",
					Long.valueOf(dt.getData("result", 0, "itemcount")));
			app.setDataLong("codex_party_pending",
					Long.valueOf(dt.getData("result", 0, "partycount")));
		} catch (Exception x) {
			app.setDataLong("codex_items_pending", -100);
			app.setDataLong("codex_party_pending", -100);
		}

		app.cnn.beginTrans();
		app.cnn.transaction("delete from item");
		app.cnn.commitTrans();

	}

	/**
	 * Uses the same open handling as delete_itemdetails. The party.list count is only logged;
	 * every party row is deleted whatever that count is.
	 */
	public void delete_partydetails(DataTransaction dt) {
		Log.d(TAG, "rejected  service delete party");
		if (!app.cnn.isOpen()) {
			app.cnn.open(app.getBaseContext());
		}
		if (!app.cnn.isOpen()) {
			Log.d(TAG, "set party no data connection");
			return;
		}

		long nrecords = dt.getRecordCount("party.list");
		Log.d(TAG, String.valueOf(nrecords));

		app.cnn.beginTrans();
		app.cnn.transaction("delete from party");
		app.cnn.commitTrans();

	}
}
