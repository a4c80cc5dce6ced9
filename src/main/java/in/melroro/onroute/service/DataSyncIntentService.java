/*
 * Runs one round of two-way sync between the local database in MyApplication's cnn and a remote
 * server each time the service receives an intent. start_syn collects unsent orders and
 * collections, the highest update counts already held locally, and parties awaiting a receivable
 * refresh, and posts them as one DataTransaction through downloadURL. It then hands the reply to
 * handle_response, which refreshes items, parties, payment modes, order and collection statuses
 * and receivables, or on status "R" empties items and parties. onDestroy books an alarm that
 * starts the service again 30 seconds later, so sync repeats as a chain of runs. The pause
 * counters live in instance fields shared by every method.
 */
package in.melroro.onroute.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import in.melroro.onroute.base.AppStatus;
import in.melroro.onroute.base.DataTransaction;
import in.melroro.onroute.base.DataVehicleParameters;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.Record;
import in.melroro.onroute.base.Table;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * As an IntentService, each intent is handled on one worker thread, one at a time. The service
 * stops itself once its queue is empty, which leads to onDestroy and the next alarm.
 */
public class DataSyncIntentService extends IntentService {
	/**
	 * Assigned from getApplication() at the start of start_syn and initializeTimerTask.
	 * handle_response and every update or delete method read it without assigning it, so one of
	 * those two must run first.
	 */
	MyApplication app;

	public DataSyncIntentService() {
		// The string passed to IntentService names its worker thread; here it is empty.
		super("");
	}

	public static String TAG = "DSSS.";
	/**
	 * Set to 2 whenever the network, the database or the reply parse fails. initializeTimerTask
	 * decrements it on each call and may start a sync once it has fallen to zero or below.
	 */
	private int no_net_pause_cycle = 0;
	private int no_data_pause_cycle = 0;
	/**
	 * Starts at 100, so the first initializeTimerTask call increments it to 101, passes the ">= 2"
	 * test and syncs immediately.
	 */
	private int cycle_elapsed_after_last_request = 100;
	/**
	 * When true at the start of initializeTimerTask, it is cleared and the elapsed counter
	 * restarts at zero for that call.
	 */
	private boolean request_Send = false;


	/**
	 * Every delivered intent, whether from the alarm booked in onDestroy or from elsewhere, runs
	 * one full sync; the intent's contents are not read.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		Log.d(TAG,"Start");
		start_syn();
	}

	/**
	 * Tick-style gate around start_syn. Each call first decrements both pause counters and
	 * advances the elapsed counter, then picks the first branch that applies. Example: with fields
	 * 0, 0 and 100, the counters become -1, -1 and 101, so the ">= 2" branch resets everything and
	 * syncs. If elapsed were 1 after the increment and no_data_pause_cycle were 1, the no-net
	 * check would decide.
	 */
	public void initializeTimerTask() {
		Log.i(TAG,"hihihih   "+String.valueOf(cycle_elapsed_after_last_request));
		app = (MyApplication) getApplication();
		// Runs before is_codex_authenticated is read, so the check below sees whatever init_data
		// leaves in the application object.
		this.app.init_data();


		no_data_pause_cycle--;
		no_net_pause_cycle--;
		cycle_elapsed_after_last_request++;

		// A pending request flag forces the elapsed counter to 0, so the ">= 2" branch cannot fire
		// on this same call.
		if(request_Send==true){
			request_Send=false;
			cycle_elapsed_after_last_request=0;
		}


		// Only "Y" allows a sync. Any other value, including "R", returns here after the counters
		// have already moved.
		if(this.app.is_codex_authenticated.equals("Y")==false) {
			Log.d(TAG,"hihi not authenitcated");
			return;
		}
		else if(cycle_elapsed_after_last_request>=2){
			Log.d(TAG,"hihi start-1");
			cycle_elapsed_after_last_request=0;request_Send=false;
			no_data_pause_cycle=0;
			no_net_pause_cycle=0;
			start_syn();
		}
		else if(no_data_pause_cycle<=0) {
			Log.d(TAG,"hihi start-2");
			start_syn();
		}
		else if(no_net_pause_cycle<=0) {
			Log.d(TAG,"hihi start-3");
			start_syn();
		}
		else {
			Log.d(TAG,"hihi--Not start");
		}
	}

	/**
	 * Schedules the next run 30000 ms from now. RTC_WAKEUP can wake the device, so the service
	 * restarts about 30 seconds after each run ends, even while the screen is off.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "ondestroy!");
		long time_lapsed=30000;
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(this, DataSyncIntentService.class);

		// Request code 0 and flags 0 give the same PendingIntent each time. AlarmManager.set with
		// an equal PendingIntent replaces the earlier alarm, so only one pending restart exists at
		// a time.
		PendingIntent pi = PendingIntent.getService(this, 0, i,0);
		am.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+time_lapsed, pi);
	}

	/**
	 * Applies the server reply. downloadURL returns "" on any failure and a null argument is
	 * turned into "", so a failed request reaches setData as an empty string. If setData rejects
	 * it, the net pause is set to 2 and nothing else changes, not even the authentication details.
	 */
	public void handle_response(String str) {
		Log.d(TAG, "datavehicle_result");
		String sres = str;
		if (sres == null) {
			sres = "";
		}
		DataTransaction dt = new DataTransaction();
		if (dt.setData(sres) == false) {
			Log.d(TAG, "json parse error");
			no_net_pause_cycle=2;
			return;
		}
		// Runs before the status test, so the branch below follows the status this reply has just
		// stored.
		this.app.update_authenticaton_details(dt);

		Log.d(TAG, "rejected intent...."+this.app.is_codex_authenticated);
		if(this.app.is_codex_authenticated.equals("Y")){
			// Counts come from row 0 of "result". If any of the three values is missing or not
			// numeric, the catch sets all three to -100. Example: itemcount "5" is stored, then
			// partycount "abc" throws, and the stored 5 is replaced by -100.
			try {
				this.app.setDataLong("codex_items_pending",Long.valueOf(dt.getData("result", 0, "itemcount")));
				this.app.setDataLong("codex_party_pending",Long.valueOf(dt.getData("result", 0, "partycount")));
				this.app.setDataLong("codex_paymentmode_pending",Long.valueOf(dt.getData("result", 0, "paymentmodecount")));
			}
			catch(Exception e){
				this.app.setDataLong("codex_items_pending",-100l);
				this.app.setDataLong("codex_party_pending",-100l);
				this.app.setDataLong("codex_paymentmode_pending",-100l);
			}
			this.app.setDataString("codex_itemtype_list",dt.getData("result", 0, "item_type_list"));
			this.app.setDataString("codex_route_list",dt.getData("result", 0, "route_list"));
			this.app.setDataString("codex_pm_list",dt.getData("result", 0, "pm_list"));
			Log.d(TAG, "codex_itemtype_list :"+dt.getData("result", 0, "item_type_list"));
			Log.d(TAG, "codex_route_list : "+dt.getData("result", 0, "route_list"));
			Log.d(TAG, "codex_pm_list :"+dt.getData("result", 0, "pm_list"));
			// Items and parties are refreshed before order and collection results are applied.
			// party_receivable_amount runs last, so its receivable values overwrite those just
			// written from party.list for the same id_server.
			update_itemdetails(dt);
			update_partydetails(dt);
			update_orderdetails(dt);
			update_paymentmodedetails(dt);
			update_collectiondetails(dt);
			party_receivable_amount(dt);
		}
		else if(this.app.is_codex_authenticated.equals("R")){
			Log.d(TAG, "rejected intent service");
			this.app.setDataLong("codex_items_pending",-100l);
			this.app.setDataLong("codex_party_pending",-100l);
			this.app.setDataLong("codex_paymentmode_pending",-100l);

			delete_itemdetails(dt);
			delete_partydetails(dt);
		}


	}

	/**
	 * Opens the connection if needed; if it is still closed, sets the net pause and returns
	 * without deleting. The count lookup here can replace the -100 values the caller has just
	 * written with counts from this reply.
	 */
	public void delete_itemdetails(DataTransaction data_transaction){

		Log.d(TAG, "rejected intent service delete item");
		if (!this.app.cnn.isOpen()) {
			this.app.cnn.open(this.app.getBaseContext());
		}
		if (!this.app.cnn.isOpen()) {
			no_net_pause_cycle=2;
			Log.d(TAG, "set party no data connection");
			return;
		}
		try {
			this.app.setDataLong("codex_items_pending",Long.valueOf(data_transaction.getData("result", 0, "itemcount")));
			this.app.setDataLong("codex_party_pending",Long.valueOf(data_transaction.getData("result", 0, "partycount")));
		}
		catch(Exception e){
			this.app.setDataLong("codex_items_pending",-100l);
			this.app.setDataLong("codex_party_pending",-100l);

		}
		// The whole item table is emptied inside a begin/commit pair on cnn.
		this.app.cnn.beginTrans();
		this.app.cnn.transaction("delete from item");
		this.app.cnn.commitTrans();
	}
	/**
	 * Same open check as delete_itemdetails. The party.list record count is only logged; every
	 * party row is removed whatever the reply holds.
	 */
	public void delete_partydetails(DataTransaction data_transaction){

		Log.d(TAG, "rejected intent service delete party");
		if (!this.app.cnn.isOpen()) {
			this.app.cnn.open(this.app.getBaseContext());
		}
		if (!this.app.cnn.isOpen()) {
			no_net_pause_cycle=2;
			Log.d(TAG, "set party no data connection");
			return;
		}

		long total_records = data_transaction.getRecordCount("party.list");
		Log.d(TAG, String.valueOf(total_records));

		this.app.cnn.beginTrans();
		this.app.cnn.transaction("delete from party");
		this.app.cnn.commitTrans();
	}
	/**
	 * Upserts each "item.list" row. The local id is found by id_server, then by exact trimmed
	 * name, then as max(id)+1. Example: server id 57 is not held locally, but the name matches
	 * local id 4, so the row is rebuilt as id 4 with id_server 57. With no match and max(id) 12,
	 * it becomes id 13. The item's item_type rows are then replaced.
	 */
	public void update_itemdetails(DataTransaction data_transaction){
		if (!this.app.cnn.isOpen()) {
			this.app.cnn.open(this.app.getBaseContext());
		}
		if (!this.app.cnn.isOpen()) {
			no_net_pause_cycle=2;
			Log.d(TAG, "set party no data connection");
			return;
		}
		try {
			this.app.setDataLong("codex_items_pending",Long.valueOf(data_transaction.getData("result", 0, "itemcount")));
			this.app.setDataLong("codex_party_pending",Long.valueOf(data_transaction.getData("result", 0, "partycount")));
		}
		catch(Exception e){
			this.app.setDataLong("codex_items_pending",-100l);
			this.app.setDataLong("codex_party_pending",-100l);

		}


		long total_records = data_transaction.getRecordCount("item.list");
		Log.d(TAG, String.valueOf(total_records));

		// Declared outside the loop, so a row whose update_count fails to parse keeps the previous
		// row's value rather than 0.
		long i = 0;
		long update_count_server = 0;

		while (i < total_records) {
			long id_server = 0;
			long id_local = 0;
			try {
				// An unparseable id leaves id_server at 0, which skips the server-id lookup and
				// falls back to the name match.
				id_server = Long.parseLong(data_transaction.getData("item.list", (int) i, "id"));
			} catch (Exception e) {

			}
			String item_name = data_transaction.getData("item.list", (int) i, "item_name");
			String item_code = data_transaction.getData("item.list", (int) i, "item_code");
			String unit_name = data_transaction.getData("item.list", (int) i, "unit_name");
			String itemtype_list = data_transaction.getData("item.list", (int) i, "type_list");
			Log.d(TAG, "individual itemtype list"+itemtype_list);
			long unitid = 0;
			try {
				unitid = Long.parseLong(data_transaction.getData("item.list", (int) i, "unitid"));
			} catch (Exception e) {

			}

			double rate = 0;
			try {
				rate = Double.parseDouble(data_transaction.getData("item.list", (int) i, "rate"));
			} catch (Exception e) {

			}
			try {
				update_count_server = Long.parseLong(data_transaction.getData("item.list", (int) i, "update_count"));
			} catch (Exception e) {

			}

			if (id_server != 0) {
				String sql = "select id from item where id_server=" + String.valueOf(id_server);
				Cursor item = this.app.cnn.getResult(sql);
				if (item.moveToFirst()) {
					id_local = item.getLong(item.getColumnIndex("id"));
					Log.d(TAG,String.valueOf(id_server)+"item...."+String.valueOf(id_local));
				}
				item.close();
			}
			if (id_local == 0) {
				String sql;
				// Quotes are doubled to form an SQL literal, and the lowest matching id wins when
				// names repeat. The name is trimmed for the lookup, while the insert below stores
				// it untrimmed.
				sql = "select id from item where item_name='" + item_name.replace("'", "''").trim() + "' order by id";
				Cursor item = this.app.cnn.getResult(sql);
				if (item.moveToFirst()) {
					id_local = item.getLong(item.getColumnIndex("id"));
					Log.d(TAG,String.valueOf(id_server)+"item...."+String.valueOf(id_local));
				}
				item.close();
			}
			if (id_local == 0) {

				String sql;
				// An aggregate query returns one row even on an empty table, so the else branch
				// applies only if the cursor has no row at all.
				sql = "select max(id) as cnt from item";
				Cursor item = this.app.cnn.getResult(sql);
				if (item.moveToFirst()) {
					Log.d(TAG, "here1");
					id_local = item.getLong(item.getColumnIndex("cnt")) + 1;
				} else {
					Log.d(TAG, "here2");
					id_local = 1;
				}
				item.close();
			}
			// Deleting by id_server first removes any other local copy of this server item kept
			// under a different id. Deleting by id then frees the chosen id, so the insert cannot
			// collide and each server item keeps one local row.
			String sqlX = "delete from item where id_server=" + String.valueOf(id_server);
			this.app.cnn.transaction(sqlX);
			sqlX = "delete from item where id=" + String.valueOf(id_local);
			this.app.cnn.transaction(sqlX);

			// Rebuilds the full row. max_order_qty is always reset to 0, and text values have
			// single quotes doubled.
			String sql = "insert into item(id,unit_id,item_name,item_code,unit_name,rate,max_order_qty,id_server,update_count_server) values(" + String.valueOf(id_local) + "," + String.valueOf(unitid) + ",'" + item_name.replace("'", "''") + "','" + item_code.replace("'", "''") + "','" + unit_name.replace("'", "''") + "'," + String.valueOf(rate) + ",0," + String.valueOf(id_server) + "," + String.valueOf(update_count_server) + ")";
			this.app.cnn.transaction(sql);


			String[] itemtype_ids;
			String delimiter = ",";
			// type_list is split on commas. Entries that fail to parse or parse to 0 are skipped:
			// "3,x,7" yields rows for 3 and 7. All earlier item_type rows for this id_server are
			// deleted first, so the list fully replaces them.
			itemtype_ids = itemtype_list.split(delimiter);
			long itemtypeid = 0;
			String sql_to_delete = "delete from item_type where itemid_server=" + String.valueOf(id_server);
			this.app.cnn.transaction(sql_to_delete);
			for (int k =0; k < itemtype_ids.length; ++k) {
				Log.d(TAG,"Value :"+k+": "+itemtype_ids[k]);
				itemtypeid=0;
				try {
					itemtypeid = Long.parseLong(itemtype_ids[k]);
					Log.d(TAG,"Typeid :"+itemtypeid);
				}
				catch(Exception e){

				}
				if(itemtypeid!=0) {
					sql = "insert into item_type(itemid_server,item_typeid) values(" + String.valueOf(id_server) + "," + String.valueOf(itemtypeid) + ")";
					this.app.cnn.transaction(sql);
					Log.d(TAG,"sql  :"+sql);

				}

			}

			i++;
		}
	}


	/**
	 * Upserts each "party.list" row using the same three-step local id choice and
	 * delete-then-insert as update_itemdetails. New rows get receivable_sync_status 0.
	 */
	public void update_partydetails(DataTransaction data_transaction){
		if (!this.app.cnn.isOpen()) {
			this.app.cnn.open(this.app.getBaseContext());
		}
		if (!this.app.cnn.isOpen()) {
			no_net_pause_cycle=2;
			Log.d(TAG, "set party no data connection");
			return;
		}
		long total_records = data_transaction.getRecordCount("party.list");
		Log.d(TAG, String.valueOf(total_records));

		long i = 0;
		// routeid and update_count_server are declared outside the loop, so a row whose value
		// fails to parse inherits the previous row's value.
		long routeid=0;
		long update_count_server =0;

		while (i < total_records) {
			long id_server = 0;
			long id_local = 0;
			try {
				id_server = Long.parseLong(data_transaction.getData("party.list", (int) i, "id"));
			} catch (Exception e) {

			}

			String party_name = data_transaction.getData("party.list", (int) i, "party_name");
			String party_address = data_transaction.getData("party.list", (int) i, "address");
			String party_phone = data_transaction.getData("party.list", (int) i, "phoneno");
			try {
				update_count_server = Long.parseLong(data_transaction.getData("party.list", (int) i, "update_count"));
			} catch (Exception e) {

			}
			try {
				routeid = Long.parseLong(data_transaction.getData("party.list", (int) i, "routeid"));
			} catch (Exception e) {

			}
			double receivable_amount=0;
			try {
				receivable_amount = Double.parseDouble(data_transaction.getData("party.list", (int) i, "receivable_amount"));
			} catch (Exception e) {

			}
			double ledger_amount=0;
			try {
				ledger_amount = Double.parseDouble(data_transaction.getData("party.list", (int) i, "ledger_amount"));
			} catch (Exception e) {

			}
			// These values are stored as text. String.valueOf on a null reference yields the text
			// "null", which would be written as-is.
			String receivable_updateddot = data_transaction.getData("party.list", (int) i, "receivable_updateddot");
			String receivable_updatedtot = data_transaction.getData("party.list", (int) i, "receivable_updatedtot");
			Log.d(TAG, "routeid :"+routeid);
			Log.d(TAG, "receivable_amount :"+receivable_amount);
			Log.d(TAG, "ledger_amount :"+ledger_amount);
			Log.d(TAG, "receivable_updateddot :"+receivable_updateddot);
			Log.d(TAG, "receivable_updatedtot :"+receivable_updatedtot);



			String sqlX="";
			// Lookup order matters: server id first, then exact trimmed party name, then
			// max(id)+1, mirroring items.
			if (id_server != 0) {
				String sql = "select id from party where id_server=" + String.valueOf(id_server);
				Cursor party = this.app.cnn.getResult(sql);
				if (party.moveToFirst()) {
					id_local = party.getLong(party.getColumnIndex("id"));
				}
				party.close();
			}
			if (id_local == 0) {
				String sql;
				sql = "select id from party where party_name='" + party_name.replace("'", "''").trim() + "'  order by id";
				Cursor party = this.app.cnn.getResult(sql);
				if (party.moveToFirst()) {
					id_local = party.getLong(party.getColumnIndex("id"));
				}
				party.close();
			}
			if (id_local == 0) {

				String sql;
				sql = "select max(id) as cnt from party";
				Cursor party = this.app.cnn.getResult(sql);
				if (party.moveToFirst()) {
					id_local = party.getLong(party.getColumnIndex("cnt")) + 1;
					Log.d(TAG, "party..." + String.valueOf(id_local));
				} else {
					id_local = 1;
				}
				Log.d(TAG, "party...x" + String.valueOf(id_local));
				party.close();
			}
			// Clears any row holding this id_server or the chosen local id before the insert,
			// keeping one local row per server party.
			sqlX = "delete from party where   id_server=" + String.valueOf(id_server);
			this.app.cnn.transaction(sqlX);
			sqlX = "delete from party where id=" + String.valueOf(id_local);
			this.app.cnn.transaction(sqlX);

			String sql = "insert into party(id,party_name,party_address,party_phone,receivable_amount,id_server,update_count_server,routeid,ledger_amount,receivable_updateddot,receivable_updatedtot,receivable_sync_status) values(" + String.valueOf(id_local) + ",'" + party_name.replace("'", "''") + "','" + party_address.replace("'", "''") + "','"+party_phone.replace("'","''")+"'," + String.valueOf(receivable_amount) + " ," + String.valueOf(id_server) + "," + String.valueOf(update_count_server) + "," + String.valueOf(routeid) + ", " + String.valueOf(ledger_amount) + ", '" + String.valueOf(receivable_updateddot).replace("'", "''") + "' , '" + String.valueOf(receivable_updatedtot).replace("'", "''") + "' , 0)";
			this.app.cnn.transaction(sql);
			i++;
		}

	}


	/**
	 * Applies the server's per-order results from "order.result.list". id_local is the itemorder
	 * ROWID that start_syn sent. The stored update_count_local is compared with the one sent,
	 * which picks one of three updates. Rows left with updated_to_server 0 are chosen again by
	 * start_syn's pending-order query on the next run.
	 */
	public void update_orderdetails(DataTransaction data_transaction){
		Log.d(TAG, "update_orderdetails");
		if (!this.app.cnn.isOpen()) {
			this.app.cnn.open(this.app.getBaseContext());
		}
		if (!this.app.cnn.isOpen()) {
			no_net_pause_cycle=2;
			Log.d(TAG, "set party no data connection");
			return;
		}
		long total_records = data_transaction.getRecordCount("order.result.list");
		Log.d(TAG, String.valueOf(total_records));
		long i = 0;
			while (i < total_records) {
				long local_id=0;
				long update_count_local=0;
				long tmp_update_count_local=0;

				Log.d("bbb","After Save");
				Log.d("bbb",data_transaction.getJSONString());

				String sql="";
				String sql1="";
				long oitemid=0;
				try {
					oitemid = Long.parseLong(data_transaction.getData("order.result.list", (int) i, "itemid"));
				} catch (Exception e) {

				}

				long opartyid=0;
				try {
					opartyid = Long.parseLong(data_transaction.getData("order.result.list", (int) i, "partyid"));
				} catch (Exception e) {

				}


				// Stays 0 when absent or unparseable, which routes the row to the failure branch
				// unless the change-count test fires first.
				long is_updated_server=0;

				try {
					is_updated_server = Long.parseLong(data_transaction.getData("order.result.list", (int) i, "updated_to_server"));
				} catch (Exception e) {

				}

				try {
					Long.parseLong(data_transaction.getData("order.result.list", (int) i, "dot"));
				} catch (Exception e) {

				}

				long update_count_server=0;
				try {
				update_count_server = Long.parseLong(data_transaction.getData("order.result.list", (int) i, "update_count_server"));
			} catch (Exception e) {

			}

				long id_server=0;
				try {
					id_server = Long.parseLong(data_transaction.getData("order.result.list", (int) i, "id_server"));
				} catch (Exception e) {

				}
				String update_message = "";
				try {
					update_message = data_transaction.getData("order.result.list", (int) i, "message");
				} catch (Exception e) {

				}
				String timestamp_server = "";
				try {
					timestamp_server = data_transaction.getData("order.result.list", (int) i, "timestamp_server");
				} catch (Exception e) {

				}

				try {
					local_id = Long.parseLong(data_transaction.getData("order.result.list", (int) i, "id_local"));
				} catch (Exception e) {

				}


				update_count_local =  0;
				try {
					update_count_local = Long.parseLong(data_transaction.getData("order.result.list", (int) i, "update_count_local"));
				} catch (Exception e) {

				}
				Cursor data ;
				sql="select id from party where id_server ="+String.valueOf(opartyid);
				data = this.app.cnn.getResult(sql);
                if(data.moveToFirst()){
					data.getLong(data.getColumnIndex("id"));
                }
				data.close();

				sql="select id from item where id_server ="+String.valueOf(oitemid);
				data = this.app.cnn.getResult(sql);
				if(data.moveToFirst()){
					data.getLong(data.getColumnIndex("id"));
				}
				data.close();


					// Reads the order's current change count. A missing row gives 0.
					sql="select update_count_local from itemorder where ROWID="+local_id;
					data = this.app.cnn.getResult(sql);
					if(data.moveToFirst()){
						tmp_update_count_local = data.getLong(data.getColumnIndex("update_count_local"));
					}
					else{
						tmp_update_count_local=0;
					}
					data.close();
					Log.d("bbb","......  tmp_update_count_local"+String.valueOf(tmp_update_count_local));
					Log.d("bbb","update_count_local"+String.valueOf(update_count_local));
					Log.d("bbb","updated_to_server"+String.valueOf(is_updated_server));
					Log.d("bbb","id_local"+String.valueOf(local_id));
					Log.d("bbb","update_count_server :"+String.valueOf(update_count_server));
					// Example: an order was sent with update_count_local 3, but the user edited it
					// during the round trip, so the row now holds 4. It is marked unsent with
					// 'Changed While Updating' and will be resent. If the counts match and the
					// server reports 1, the server id and count are saved and the message cleared.
					// Otherwise the server's status and message are stored.
					if(tmp_update_count_local!=update_count_local){
						//means the data is updated in the meantime and notify server that the data has change within the transaction
						sql1 = "update itemorder  set  updated_to_server=0, update_message='Changed While Updating',  timestamp_server='"
								+ String.valueOf(timestamp_server).replace("'", "''") + "' "
								+ "where   ROWID=" + String.valueOf(local_id);

					this.app.cnn.transaction(sql1);
				}
				else if (is_updated_server==1){
					//means the data is updated in the server and id_server, record_count is to be updaed
					sql1 = "update itemorder  set  updated_to_server=" + String.valueOf(is_updated_server) + ","
							+ " update_count_server="+String.valueOf(update_count_server)+", update_message='',  timestamp_server='"
							+ String.valueOf(timestamp_server).replace("'", "''") + "',"
							+ "  id_server="+String.valueOf(id_server)+"  "
							+ "where   ROWID=" + String.valueOf(local_id);

					this.app.cnn.transaction(sql1);
					}
					else{
					//means the data was not updated successfully and notify the same to the moblie
					sql1 = "update itemorder  set  updated_to_server=" + String.valueOf(is_updated_server) + ","
							+ " update_message='"+String.valueOf(update_message).replace("'", "''")+"',  timestamp_server='"
							+ String.valueOf(timestamp_server).replace("'", "''") + "' "
							+ "where   ROWID=" + String.valueOf(local_id);
					// Writes whatever status the server returned. A value of 0 keeps the order in
					// the pending set for the next run.
					this.app.cnn.transaction(sql1);

				}
				Log.d("bbb",sql1);
				Cursor saved_order;
				// Reads back the stored update_count_server after the update, for the log line
				// only.
				saved_order=this.app.cnn.getResult("select update_count_server from itemorder where ROWID="+local_id);
				long saved_update_count_server=0;
				if(saved_order.moveToFirst()){
                   saved_update_count_server = saved_order.getLong(saved_order.getColumnIndex("update_count_server"));
				}
				saved_order.close();
				Log.d("bbb","~~~~~ To Server : Order :Updatecount_server2 : "+String.valueOf(saved_update_count_server));

				i++;
			}
	}


	/**
	 * Upserts each "pm.list" row with the same local id choice and delete-then-insert used for
	 * items and parties.
	 */
	public void update_paymentmodedetails(DataTransaction data_transaction){
		if (!this.app.cnn.isOpen()) {
			this.app.cnn.open(this.app.getBaseContext());
		}
		if (!this.app.cnn.isOpen()) {
			no_net_pause_cycle=2;
			Log.d(TAG, "set paymentmode no data connection");
			return;
		}
		long total_records = data_transaction.getRecordCount("pm.list");
		Log.d(TAG, String.valueOf(total_records));

		long i = 0;
		// Declared outside the loop, so an unparseable update_count keeps the previous row's
		// value.
		long paymentmode_update_count_server=0;
		while (i < total_records) {
			long paymentmode_id_server=0;
			long paymentmode_id=0;
			try {
				paymentmode_id_server = Long.parseLong(data_transaction.getData("pm.list", (int) i, "id"));
			} catch (Exception e) {

			}
			String paymentmode_name = data_transaction.getData("pm.list", (int) i, "name");
			// Stored as text alongside the name. Quotes are doubled in the insert below.
			String collect_additional_details = data_transaction.getData("pm.list", (int) i, "collect_additional_details");
			try {
				paymentmode_update_count_server = Long.parseLong(data_transaction.getData("pm.list", (int) i, "update_count"));
			} catch (Exception e) {

			}
			if(paymentmode_id_server!=0){
				String sql = "select id from paymentmode where id_server="+String.valueOf(paymentmode_id_server);
				Cursor data = this.app.cnn.getResult(sql);

				if (data.moveToFirst()) {
					paymentmode_id = data.getLong(data.getColumnIndex("id"));
				}

				data.close();
			}
			if(paymentmode_id==0){
				String sql;
				sql = "select id from paymentmode where paymentmode_name='" + paymentmode_name.replace("'", "''").trim() + "'  order by id";
				Cursor paymentmode = this.app.cnn.getResult(sql);
				if (paymentmode.moveToFirst()) {
					paymentmode_id = paymentmode.getLong(paymentmode.getColumnIndex("id"));
				}
				paymentmode.close();
			}
			if(paymentmode_id==0){
				String sql;
				sql="select max(id) as cnt from paymentmode";
				Cursor paymentmode = this.app.cnn.getResult(sql);
				if(paymentmode.moveToFirst()){
					paymentmode_id = paymentmode.getLong(paymentmode.getColumnIndex("cnt")) + 1;
					Log.d(TAG, "Paymentmodeid..."+String.valueOf(paymentmode_id));
				}
				else{
					paymentmode_id=1;
				}
				Log.d(TAG, "paymenmodeid" + String.valueOf(paymentmode_id));
				paymentmode.close();
			}
			// Removes any row holding this server id or the chosen local id, so the insert that
			// follows cannot duplicate either.
			String sqlX = "delete from paymentmode where   id_server=" + String.valueOf(paymentmode_id_server);
			this.app.cnn.transaction(sqlX);
			sqlX = "delete from paymentmode where id=" + String.valueOf(paymentmode_id);
			this.app.cnn.transaction(sqlX);

			Log.d(TAG, "paymentmode_id : " + paymentmode_id);
			Log.d(TAG, "paymentmode_name : " + paymentmode_name);
			Log.d(TAG, "collect_additional_details : " + collect_additional_details);
			Log.d(TAG, "paymentmode_id_server : " + paymentmode_id_server);
			Log.d(TAG, "paymentmode_update_count_server : " + paymentmode_update_count_server);
			String sql = "insert into paymentmode(id,paymentmode_name,collect_additional_details,id_server,update_count_server) values(" + String.valueOf(paymentmode_id) + ",'" + paymentmode_name.replace("'", "''") + "','" + collect_additional_details.replace("'", "''") + "'," + String.valueOf(paymentmode_id_server) + "," + String.valueOf(paymentmode_update_count_server) + ")";
			this.app.cnn.transaction(sql);
			i++;
		}


	}

	/**
	 * Builds and sends one request, then applies the reply in the same thread. Each early return
	 * (not authenticated, offline, database closed) happens before any network call. Offline and
	 * closed-database cases set the net pause to 2.
	 */
	public void start_syn(){

		Log.d(TAG, "start_syn-1");
		app = (MyApplication) getApplication();
		this.app.init_data();
		if(this.app.is_codex_authenticated.equals("Y")==false)
			return;

		Log.d(TAG, "start_syn-2");
		if (AppStatus.getInstance(this).isOnline() == false) {
			no_net_pause_cycle=2;
			Log.d(TAG, "no net");
			return;
		}
		if (!this.app.cnn.isOpen()) {
			this.app.cnn.open(this.app.getBaseContext());
		}
		if (!this.app.cnn.isOpen()) {
			no_net_pause_cycle=2;
			Log.d(TAG, "no data connection");
			return;
		}
		// A one-shot request to refresh balances. Parties, limited to the configured routes when a
		// route list is set, get receivable_sync_status -1 so the receivable query below picks
		// them up. The flag is then set to "N" so the marking happens once.
		if (this.app.getDataString("sync_party_balance").equals("Y")) {
			this.app.cnn.transaction("update party set receivable_sync_status=-1" + (this.app.codex_route_list.trim().equals("")
					? "" : " where routeid in (" + route_id_list(this.app.codex_route_list) + ")"));
			this.app.setDataString("sync_party_balance", "N");
		}

		DataTransaction datasend = new DataTransaction();
		Table tab = new Table();
		Record rec = new Record();
		long order_pending = 0;
		long collection_pending = 0;
		int order_in_shot = 30;
		int collection_in_shot = 20;


		// Counts only unsent orders whose item and party both have a server id. Orders referring
		// to records not yet known to the server wait until they are.
		String sql = "SELECT  count(*) as cnt  FROM  itemorder AS o," +
				" item AS i," +
				" party AS p " +
				"WHERE  o.`itemid`=i.`id` AND o.`partyid`=p.`id` AND " +
				"ifnull(updated_to_server,0)=0  AND ifnull(i.`id_server`,0)>0 AND " +
				"ifnull(p.`id_server`,0)>0";

		Cursor data = this.app.cnn.getResult(sql);

		if (data.moveToFirst()) {
			order_pending = data.getLong(data.getColumnIndex("cnt"));

			Log.d(TAG,"-----Order Pending "+String.valueOf(order_pending)+"\n "+sql);
		}

		data.close();
		if (order_pending > 0) {


			// Sends at most 30 pending orders per run, oldest dot first. The ROWID goes out as
			// id_local, which update_orderdetails later uses to find the row. Item and party are
			// sent by their server ids, not local ids.
			sql = "SELECT  o.id_server, o.update_count_server, o.ROWID as id_local, " +
					"o.update_count_local, o.updated_to_server, o.itemid as oitemid, " +
					"o.partyid as opartyid,  i.id_server AS itemid_server, " +
					"p.id_server AS partyid_server, o.dot, o.qty, o.rate, i.`unit_id` " +
					"FROM  itemorder AS o, " +
					"item AS i, " +
					"party AS p " +
					"WHERE  o.`itemid`=i.`id` AND o.`partyid`=p.`id` AND " +
					"ifnull(updated_to_server,0)=0  AND ifnull(i.`id_server`,0)>0 AND " +
					"ifnull(p.`id_server`,0)>0 " +
					"ORDER BY dot  LIMIT " + String.valueOf(order_in_shot) + " OFFSET 0";




			data = this.app.cnn.getResult(sql);
			// tab and rec are shared by the order, collection, receivable and parameter blocks.
			// Each block clears tab before filling it, and rec is cleared for every row.
			tab.clear();
			if (data.moveToFirst()) {
				do {
					Log.d(TAG, "~~~~~");
					Log.d(TAG, "~~~~~" + data.getString(data.getColumnIndex("updated_to_server")));
					Log.d(TAG, "~~~~~" + data.getString(data.getColumnIndex("oitemid")));
					Log.d(TAG, "~~~~~" + data.getString(data.getColumnIndex("itemid_server")));
					Log.d(TAG, "~~~~~" + data.getString(data.getColumnIndex("opartyid")));
					Log.d(TAG, "~~~~~ From Server : Order :Updatecount_server : "+data.getString(data.getColumnIndex("update_count_server")));
					Log.d(TAG, "Record");
					rec.clear();
					rec.addField("id_server", data.getString(data.getColumnIndex("id_server")));
					rec.addField("update_count_server", data.getString(data.getColumnIndex("update_count_server")));
					rec.addField("id_local", data.getString(data.getColumnIndex("id_local")));
					rec.addField("update_count_local", data.getString(data.getColumnIndex("update_count_local")));
					rec.addField("itemid", data.getString(data.getColumnIndex("itemid_server")));
					rec.addField("partyid", data.getString(data.getColumnIndex("partyid_server")));
					rec.addField("dot", data.getString(data.getColumnIndex("dot")));
					rec.addField("qty", data.getString(data.getColumnIndex("qty")));
					rec.addField("rate", data.getString(data.getColumnIndex("rate")));
					rec.addField("unitid", data.getString(data.getColumnIndex("unit_id")));
					tab.addRecord(rec);
				} while (data.moveToNext());

				data.close();

				if (tab.recordCount() > 0) {
					datasend.addTable("order.list", tab);
				}

			}

		}


		// Same rule as for orders: only unsent receipts whose payment mode and party both have
		// server ids are counted.
		sql="SELECT  count(*) as cnt  " +
				"FROM  partyreceipt AS r, " +
				"paymentmode AS m, " +
				"party AS p " +
				"WHERE  r.`paymentmodeid`=m.`id` AND " +
				"r.`partyid`=p.`id` AND " +
				"ifnull(r.updated_to_server,0)=0  AND " +
				"ifnull(m.`id_server`,0)>0 AND " +
				"ifnull(p.`id_server`,0)>0";
		data = this.app.cnn.getResult(sql);
		Log.d(TAG,"sql : "+sql);
		if(data.moveToFirst()){
			collection_pending= data.getLong(data.getColumnIndex("cnt"));
			Log.d(TAG, "Collection Pending count"+String.valueOf(collection_pending)+"\n "+sql);
		}
		data.close();

		if (collection_pending>0) {
			// Sends at most 20 pending receipts per run, by ascending local id. r.id is sent as
			// id_local, which update_collectiondetails uses to match the reply. The local bank and
			// branch columns go out as bankname and branchname.
			sql="SELECT  r.updated_to_server," +
					"r.paymentmodeid as rpaymentmodeid, " +
					"r.id as id_local, " +
					"r.partyid as rpartyid, " +
					"r.id_server as  id_server, " +
					"r.update_count_local, " +
					"r.update_count_server, " +
					"r.collecteddot,r.amount,r.chequeno,r.chequedot,r.bank,r.branch,  " +
					"m.id_server AS paymentmodeid_server, " +
					"p.id_server AS partyid_server  " +
					"FROM  partyreceipt AS r," +
					" paymentmode AS m," +
					" party AS p" +
					" WHERE  r.`paymentmodeid`=m.`id` AND r.`partyid`=p.`id` AND " +
					"ifnull(r.updated_to_server,0)=0  AND " +
					"ifnull(m.`id_server`,0)>0 AND ifnull(p.`id_server`,0)>0" +
					" ORDER BY r.id  LIMIT " +String.valueOf(collection_in_shot)+" OFFSET 0";

			data = this.app.cnn.getResult(sql);


			Log.d(TAG,"sql : "+sql);

			tab.clear();
			if (data.moveToFirst()) {
				do {
					Log.d(TAG, "~~~~~");
					Log.d(TAG, "~~~~~updated_to_server : " + data.getString(data.getColumnIndex("updated_to_server")));
					Log.d(TAG, "~~~~~partyid_server : " + data.getString(data.getColumnIndex("partyid_server")));
					Log.d(TAG, "~~~~~paymentmodeid_server : " + data.getString(data.getColumnIndex("paymentmodeid_server")));
					Log.d(TAG, "~~~~~update_count_server : "+data.getString(data.getColumnIndex("update_count_server")));

					Log.d(TAG, "Record");
					rec.clear();
					rec.addField("id_server", data.getString(data.getColumnIndex("id_server")));
					rec.addField("update_count_server", data.getString(data.getColumnIndex("update_count_server")));
					rec.addField("id_local", data.getString(data.getColumnIndex("id_local")));
					rec.addField("update_count_local", data.getString(data.getColumnIndex("update_count_local")));
					rec.addField("partyid", data.getString(data.getColumnIndex("partyid_server")));
					rec.addField("collecteddot", data.getString(data.getColumnIndex("collecteddot")));
					rec.addField("amount", data.getString(data.getColumnIndex("amount")));
					rec.addField("paymentmodeid", data.getString(data.getColumnIndex("paymentmodeid_server")));
					rec.addField("chequeno", data.getString(data.getColumnIndex("chequeno")));
					rec.addField("chequedot", data.getString(data.getColumnIndex("chequedot")));
					rec.addField("bankname", data.getString(data.getColumnIndex("bank")));
					rec.addField("branchname", data.getString(data.getColumnIndex("branch")));
					tab.addRecord(rec);
				} while (data.moveToNext());

				data.close();
				if (tab.recordCount() > 0) {
					datasend.addTable("collection.list", tab);
				}
			}

		}

		// Target is server, port, path (application_path plus "/" plus application_path_sub) and
		// the file, posted with the form body built in downloadURL.
		DataVehicleParameters dvp = new DataVehicleParameters();
		dvp.server = this.app.server;
		dvp.port = this.app.port;
		dvp.path = this.app.application_path + "/" + this.app.application_path_sub;
		dvp.file = "mobile/onroute.php";
		dvp.connectionType = "POST";
		// The highest update_count_server held for each table tells the server what the device
		// already has. A cursor read failure or a missing row gives -100. The payment-mode value
		// starts at -100, so it keeps -100 when no row is returned.
		long item_last_update_count=0;
		long party_last_update_count=0;
		long paymentmode_last_update_count=-100;


		sql="select max(update_count_server) as cnt from item";
		Cursor status = this.app.cnn.getResult(sql);
		if(status.moveToFirst()){
			try {
				item_last_update_count = status.getLong(status.getColumnIndex("cnt"));
			}
			catch(Exception e){
				item_last_update_count=-100;
			}
		}
		else{
			item_last_update_count=-100;
		}
		status.close();


		sql="select max(update_count_server) as cnt from party";
		status = this.app.cnn.getResult(sql);
		if(status.moveToFirst()){
			try {
				party_last_update_count = status.getLong(status.getColumnIndex("cnt"));
			}
			catch(Exception e){
				party_last_update_count=-100;
			}
		}
		else{
			party_last_update_count=-100;
		}
		status.close();
		sql="select max(update_count_server) as cnt from paymentmode ";
		status = this.app.cnn.getResult(sql);
		if(status.moveToFirst()){
			try {
				paymentmode_last_update_count = status.getLong(status.getColumnIndex("cnt"));
			}
			catch(Exception e){
				paymentmode_last_update_count=-100;
			}
		}
		Log.d(TAG, "paymentmode_last_update_count :"+String.valueOf(paymentmode_last_update_count));
		status.close();
		// parties waiting for a receivable refresh, limited to the assigned routes when a route list is set
		tab.clear();
		rec.clear();

		// Sends up to 1000 parties marked -1, ordered by server id. They stay marked until
		// party_receivable_amount sets their status back to 0.
		int pending_receivales_count=0;
		sql="";
		if(this.app.codex_route_list.trim().equals(""))
			sql = " select id_server from party  where  " +
					"receivable_sync_status=-1  " +
					"order by id_server  limit 1000";
		else
			sql = " select id_server from party  where  " +
					"receivable_sync_status=-1  and  " +
					"routeid in( "+route_id_list(this.app.codex_route_list)+" ) " +
					"order by id_server  limit 1000";
		Log.d(TAG,"sql : "+sql);
		data = this.app.cnn.getResult(sql);
		if(data.moveToFirst()){

			do {
				rec.clear();
				pending_receivales_count++;
				Log.d(TAG,"partyid_server :"+data.getString(data.getColumnIndex("id_server")));
				rec.addField("id_server", data.getString(data.getColumnIndex("id_server")));

				tab.addRecord(rec);

			} while (data.moveToNext());

		}
		Log.d(TAG,"pending_receivales_count : "+pending_receivales_count);
		// When any receivable refresh is requested, the three update counts sent become -200
		// instead of the stored maxima.
		if(pending_receivales_count>0) {
			datasend.addTable("party_receivable.list", tab);
			item_last_update_count = -200;
			party_last_update_count = -200;
			paymentmode_last_update_count = -200;
		}
		data.close();
		tab.clear();
		rec.clear();


		// parameter.list carries one record with the device guid, codex_tenentid, codex_instanceid
		// and the three update counts.
		rec.addField("macid",this.app.guid);
		rec.addField("trefid",this.app.codex_tenentid);
		rec.addField("irefid",this.app.codex_instanceid);
		rec.addField("item_updatecount", String.valueOf(item_last_update_count));
		rec.addField("party_updatecount", String.valueOf(party_last_update_count));
		rec.addField("pm_updatecount", String.valueOf(paymentmode_last_update_count));


		tab.addRecord(rec);
		datasend.addTable("parameter.list",tab);


		dvp.addDataTransaction(datasend);

		// c1, c2 and db travel as extra form fields. downloadURL merges them with the JSON body
		// into one encoded string.
		dvp.addQueryString("c1", "1");
		dvp.addQueryString("c2", "1");



		dvp.addQueryString("db", this.app.application_db);

		// downloadURL blocks for up to the connect and read timeouts. Its result, "" on any
		// failure, goes straight to handle_response, which then sets the net pause.
		this.handle_response(this.downloadURL(dvp));
		Log.d(TAG,"data send");
	}


	public String downloadURL(DataVehicleParameters data_vehicle_parameters) {
		URL url;
		Log.d(TAG,"downloadURL ");
		HttpURLConnection urlConnection = null;
		StringBuilder sb = new StringBuilder();
		String surl="";
		try
		{
			if(data_vehicle_parameters.url!=null)
				surl=data_vehicle_parameters.url;
			else {
				if (data_vehicle_parameters.port != "")
					surl = "http://" + data_vehicle_parameters.server + ":" + data_vehicle_parameters.port;
				else
					surl = "http://" + data_vehicle_parameters.server;
				if(data_vehicle_parameters.path!="")
					surl=surl+"/"+data_vehicle_parameters.path+"/"+data_vehicle_parameters.file;
				else
					surl=surl+"/"+data_vehicle_parameters.file;
			}

			url = new URL(surl);
			Log.d(TAG,surl);

			HashMap<String, String> params = new HashMap<String, String>();
			if(data_vehicle_parameters.data!=null){
				String str = data_vehicle_parameters.data.getJSONString();
				if(str.trim()!="")
					params.put("data", str);
			}
			Log.d(TAG,"downloadURL2");
			if(data_vehicle_parameters.querystring!=null) {
				for (Map.Entry<String, String> entry: data_vehicle_parameters.querystring.entrySet()){
					params.put(entry.getKey(),entry.getValue());
				}
			}
			else
			{
				Log.d(TAG,"querystring null");
			}
			Log.d(TAG,"downloadURL3");


			urlConnection = (HttpURLConnection) url.openConnection();
			// Each limit is 15 seconds: one for connecting, one for each blocking read.
			urlConnection.setReadTimeout(15000);
			urlConnection.setConnectTimeout(15000);
			if(data_vehicle_parameters.connectionType=="POST")
				urlConnection.setRequestMethod("POST");
			else
				urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			Log.d(TAG,"downloadURL4");
			// The form body is written before the response code is read. getResponseCode then
			// sends the request and waits for the status.
			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			String str="";
			str=this.getPostDataString(params);
			Log.d(TAG,"String:="+str);
			writer.write(str);
			writer.flush();
			writer.close();
			os.close();
			Log.d(TAG,"downloadURL5");
			// Starts the query
			Log.d(TAG,urlConnection.getURL().toString());
			int response = urlConnection.getResponseCode();
			// Any status other than 200 skips reading and falls through to the final empty return.
			if(response == HttpURLConnection.HTTP_OK){
				BufferedReader br=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				// Reads 50 characters at a time until read returns -1, appending only the
				// characters actually read.
				char[] buff = new char[50];
				int len;
				while((len = br.read(buff)) >= 0){
					if(len > 0){
						sb.append(String.copyValueOf(buff, 0, len));
					}
				}
				br.close();
				return sb.toString();
			}

		} catch (MalformedURLException e) {
			// Every failure is logged and swallowed. The finally block disconnects, and the method
			// returns "".
			Log.d(TAG, "1-"+e.getMessage());

		}catch(IOException e){
			Log.d(TAG, "2-"+e.getMessage()+surl);

		}
		catch(Exception e){
			Log.d(TAG, "3-"+e.toString());
		}
		finally {
			if(urlConnection!=null)
				urlConnection.disconnect();
		}
		return "";
	}

	/**
	 * Keeps only the comma-separated parts that parse as longs, rejoined with commas, so the
	 * result can be pasted into an SQL "in (...)" list. Example: " 4, x,12 ," gives "4,12". Input
	 * with no numbers gives "".
	 */
	private String route_id_list(String list) {
		StringBuilder sb = new StringBuilder();
		for (String part : list.split(",")) {
			try {
				long id = Long.parseLong(part.trim());
				if (sb.length() > 0)
					sb.append(",");
				sb.append(id);
			} catch (NumberFormatException e) {

			}
		}
		return sb.toString();
	}

	/**
	 * Produces an application/x-www-form-urlencoded body: key=value pairs joined by "&", each side
	 * UTF-8 URL-encoded, so a space becomes "+". HashMap iteration order is unspecified, so pair
	 * order can vary between calls.
	 */
	private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException{
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for(Map.Entry<String, String> entry : params.entrySet()){
			if (first)
				first = false;
			else
				result.append("&");
			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return result.toString();
	}



	/**
	 * Applies "collection.result.list" to partyreceipt by local id, using the same three outcomes
	 * as update_orderdetails. A change count that moved since sending marks the row unsent with a
	 * message. A matching count with status 1 stores the server id and count. Anything else stores
	 * the server's status and message.
	 */
	public void update_collectiondetails(DataTransaction data_transaction){
		if (!this.app.cnn.isOpen()) {
			this.app.cnn.open(this.app.getBaseContext());
		}
		if (!this.app.cnn.isOpen()) {
			no_net_pause_cycle=2;
			Log.d(TAG, "set party no data connection");
			return;
		}
		long total_records = data_transaction.getRecordCount("collection.result.list");
		Log.d(TAG, String.valueOf(total_records));

		long i = 0;
		// Declared outside the loop, so a row whose id_local or update_count_local fails to parse
		// reuses the previous row's values.
		long id_local = 0;
		long update_count_local =0;

		while (i < total_records) {
			long id_server = 0;
			long tmp_update_count_local =0;

			String timestamp_server="";
			try {
				timestamp_server = data_transaction.getData("collection.result.list", (int) i, "timestamp_server");
			} catch (Exception e) {

			}
			long updated_to_server=0;
			try {
				updated_to_server = Long.parseLong(data_transaction.getData("collection.result.list", (int) i, "updated_to_server"));
			} catch (Exception e) {

			}

			long update_count_server=0;
			try {
				update_count_server = Long.parseLong(data_transaction.getData("collection.result.list", (int) i, "update_count_server"));
			} catch (Exception e) {

			}

			try {
				id_server = Long.parseLong(data_transaction.getData("collection.result.list", (int) i, "id_server"));

			} catch (Exception e) {

			}
			String update_message = "";
			try {
				update_message = data_transaction.getData("collection.result.list", (int) i, "message");

			} catch (Exception e) {

			}

			try {
				id_local = Long.parseLong(data_transaction.getData("collection.result.list", (int) i, "id_local"));

			} catch (Exception e) {

			}
			try {
				update_count_local = Long.parseLong(data_transaction.getData("collection.result.list", (int) i, "update_count_local"));

			} catch (Exception e) {

			}
			String sqlX="",sql1="";
			Cursor data2 ;
			// The current change count of the receipt. A missing row gives 0, which matches a sent
			// count of 0.
			sqlX="select update_count_local from partyreceipt where id="+id_local;
			data2 = this.app.cnn.getResult(sqlX);
			if(data2.moveToFirst()){
				tmp_update_count_local = data2.getLong(data2.getColumnIndex("update_count_local"));
			}
			else{
				tmp_update_count_local=0;
			}
			data2.close();
			Log.d("aaa","tmp_update_count_local"+String.valueOf(tmp_update_count_local));
			Log.d("aaa","update_count_local"+String.valueOf(update_count_local));
			Log.d("aaa","updated_to_server"+String.valueOf(updated_to_server));
			Log.d("aaa","id_local"+String.valueOf(id_local));

			if(tmp_update_count_local!=update_count_local){
				//means the data is updated in the meantime and notify server that the data has change within the transaction
				sql1 = "update partyreceipt  set  updated_to_server=0, update_message='Changed While Updating',  timestamp_server='"
						+ String.valueOf(timestamp_server).replace("'", "''") + "' "
						+ "where   id=" + String.valueOf(id_local);

				this.app.cnn.transaction(sql1);
			}
			else  if (updated_to_server == 1) {
				//means the data is updated in the server and id_server is to be updaed
				sql1 = "update partyreceipt  set  updated_to_server=" + String.valueOf(updated_to_server) + ","
						+ " update_count_server="+String.valueOf(update_count_server)+", update_message='',  timestamp_server='"
						+ String.valueOf(timestamp_server).replace("'", "''") + "',"
						+ "  id_server="+String.valueOf(id_server)+"  "
						+ "where   id=" + String.valueOf(id_local);

				this.app.cnn.transaction(sql1);
			} else {
				//means the data was not updated successfully and notify the same to the moblie
				sql1 = "update partyreceipt  set  updated_to_server=" + String.valueOf(updated_to_server) + ","
						+ " update_message='"+String.valueOf(update_message).replace("'", "''")+"',  timestamp_server='"
						+ String.valueOf(timestamp_server).replace("'", "''") + "' "
						+ "where   id=" + String.valueOf(id_local);

				this.app.cnn.transaction(sql1);

			}

			i++;
		}
	}

	/**
	 * Writes the server's receivable and ledger amounts and the dot and tot text for each returned
	 * party, matched by id_server. Setting receivable_sync_status to 0 removes the party from
	 * start_syn's -1 query, ending its refresh request. Rows whose id_server is missing or
	 * unparseable are skipped.
	 */
	public void party_receivable_amount(DataTransaction data_transaction){
		if (!this.app.cnn.isOpen()) {
			this.app.cnn.open(this.app.getBaseContext());
		}
		// If the connection is still closed after an open attempt, the net pause is set and no
		// receivables are written.
		if (!this.app.cnn.isOpen()) {
			no_net_pause_cycle=2;
			return;
		}
		long total_records = data_transaction.getRecordCount("party_receivable.result.list");
		Log.d(TAG, "party_receivable count : "+String.valueOf(total_records));

		long i = 0;
		while (i < total_records) {
			long id_server = 0;
			double receivable_amount=0;
			try {
				receivable_amount = Double.parseDouble(data_transaction.getData("party_receivable.result.list", (int) i, "receivable_amount"));
			} catch (Exception e) {

			}
			double ledger_amount=0;
			try {
				ledger_amount = Double.parseDouble(data_transaction.getData("party_receivable.result.list", (int) i, "ledger_amount"));
			} catch (Exception e) {

			}
			String receivable_updateddot = data_transaction.getData("party_receivable.result.list", (int) i, "receivable_updateddot");
			String receivable_updatedtot = data_transaction.getData("party_receivable.result.list", (int) i, "receivable_updatedtot");
			Log.d(TAG, "receivable_updateddot :"+receivable_updateddot);
			Log.d(TAG, "receivable_updatedtot :"+receivable_updatedtot);
			String sql = "";
			try {
				id_server = Long.parseLong(data_transaction.getData("party_receivable.result.list", (int) i, "id_server"));
			} catch (Exception e) {

			}
			if (id_server!=0){
				sql = "update party  set  receivable_amount=" + String.valueOf(receivable_amount) + ","
						+ " ledger_amount="+String.valueOf(ledger_amount)+", " +
						"receivable_updateddot='" + String.valueOf(receivable_updateddot).replace("'", "''") + "', " +
						"receivable_updatedtot='" + String.valueOf(receivable_updatedtot).replace("'", "''") + "', receivable_sync_status=0 "
						+ "where   id_server=" + String.valueOf(id_server);

				this.app.cnn.transaction(sql);
				Log.d(TAG,"~~~~~"+sql);
			}
			i++;
		}
	}
}
