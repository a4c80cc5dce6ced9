/*
 * Runs a background loop that decides once a minute whether to exchange data with the server. It
 * uploads pending orders from the local itemorder table and, depending on the reply, refreshes or
 * clears the local item and party tables. The timer task and the asynchronous result callback
 * share the pause counters, the elapsed-cycle counter and the request flag. Because the result
 * handler calls start_syn again, a successful reply leads straight to the next request. start_syn
 * needs app, which the timer task sets on its first run, so nothing is sent before that run.
 */
package in.melroro.onroute.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import in.melroro.onroute.base.AppStatus;
import in.melroro.onroute.base.DataTransaction;
import in.melroro.onroute.base.DataVehicle;
import in.melroro.onroute.base.DataVehicleParameters;
import in.melroro.onroute.base.MyApplication;
import in.melroro.onroute.base.Record;
import in.melroro.onroute.base.Table;

import java.util.Timer;
import java.util.TimerTask;

public class DataSynService extends Service implements DataVehicle.ResultListerner{
    public static String TAG = "DSS.";
    private Timer timer;
    private TimerTask timerTask;
    MyApplication app;
    /**
     * Each pause counter is set to 2 after a failure and lowered by one on every tick. A tick
     * syncs when either counter is at or below zero.
     */
    private int no_net_pause_cycle=0;
    private int no_data_pause_cycle=0;
    /**
     * Counts ticks since a request was last seen going out. Starting at 100 makes the first
     * authenticated tick sync at once.
     */
    private int cycle_elapsed_after_last_request=100;
    /**
     * Set just before a request is sent and consumed by the next tick, which then restarts the
     * elapsed count.
     */
    private boolean request_Send=false;

    /**
     * The context argument is not used; both constructors only log.
     */
    public DataSynService(Context applicationContext) {
        super();
        Log.d(TAG, "DataSynService1");

    }

    public DataSynService(){
        super();
        Log.d(TAG, "DataSynService2");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG,"Start");

        // A new Timer is created on every start command. Its first run comes after one second,
        // then every 60 seconds.
        timer = new Timer();
        initializeTimerTask();

        timer.schedule(timerTask, 1000, 60000);


        // START_STICKY asks the system to recreate the service after it is killed. The restart
        // delivers a null intent, which this method does not read.
        return Service.START_STICKY;
    }

    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                Log.i(TAG, "hihihih   "+String.valueOf(cycle_elapsed_after_last_request));
                // app is assigned here on every run, and start_syn and the result callback rely on
                // it being set.
                app = (MyApplication)getApplication();
                app.init_data();
                no_data_pause_cycle -=1;
                no_net_pause_cycle -=1;
                // The counters move first, then a request sent since the last tick resets the
                // elapsed count to 0. Trace: the tick after a send gives 0, the next gives 1, and
                // the one after gives 2. That third tick forces a sync with all counters reset,
                // even if no reply has come.
                cycle_elapsed_after_last_request+=1;
                if(request_Send) {
                    request_Send = false;
                    cycle_elapsed_after_last_request = 0;
                }
                // Nothing is sent unless the static flag holds "Y", but the counters still advance
                // meanwhile.
                if(!MyApplication.is_codex_authenticated.equals("Y")){
                    Log.d(TAG,"hihi not authenitcated");
                    return;
                }
                if(cycle_elapsed_after_last_request>=2) {
                    Log.d(TAG,"hihi start-1");
                    cycle_elapsed_after_last_request = 0;
                    request_Send = false;
                    no_data_pause_cycle = 0;
                    no_net_pause_cycle = 0;
                    start_syn();
                    return;
                }
                // Either pause counter at or below zero starts a sync. A tick is therefore skipped
                // only while both counters are still positive and a request was seen within the
                // last two ticks.
                if(no_data_pause_cycle<=0){
                    Log.d(TAG,"hihi start-2");
                    start_syn();
                    return;
                }
                if(no_net_pause_cycle<=0){
                    Log.d(TAG,"hihi start-3");
                    start_syn();
                    return;
                }

                Log.d(TAG,"hihi--Not start");

            }
        };
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "ondestroy!");
        // Announces destruction with a broadcast whose action string is this class's name, then
        // stops the timer so no further ticks run.
        Intent broadcastIntent = new Intent("in.melroro.onroute.service.DataSynService");
        sendBroadcast(broadcastIntent);
        stoptimertask();
    }
    public void stoptimertask() {
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }
    @Override
    public void datavehicle_result(String resultName,String data,String error){
        Log.d(TAG, "datavehicle_result");
        // Null arguments become empty strings so the checks below never see null.
        if(data==null)
            data="";
        if(error==null)
            error="";

        DataTransaction data_trans= new DataTransaction();



        // A non-blank error or an unparsable body sets a two-tick pause and skips the follow-up
        // start_syn call.
        if(!error.trim().equals("")){
            Log.d(TAG,"error1" + error);
            no_net_pause_cycle=2;
            return;
        }

        if(!data_trans.setData(data)){
            Log.d(TAG,"json parse error");
            no_net_pause_cycle=2;
            return;
        }



        // The authentication flag is read only after this call, which receives the reply. "Y"
        // stores the server's pending counts and merges the item and party lists. "R" clears both
        // tables. Any other value only leads to start_syn.
        app.update_authenticaton_details(data_trans);
        Log.d(TAG,"rejected...."+MyApplication.is_codex_authenticated);
        if(MyApplication.is_codex_authenticated.equals("Y")){
            try{
                // A missing or non-numeric count sets both stored values to -100.
                app.setDataLong("codex_items_pending",Long.valueOf(data_trans.getData("result", 0, "itemcount")));
                app.setDataLong("codex_party_pending",Long.valueOf(data_trans.getData("result", 0, "partycount")));
            }
            catch (Exception e){
                app.setDataLong("codex_items_pending",-100L);
                app.setDataLong("codex_party_pending",-100L);
            }
            update_itemdetails(data_trans);
            update_partydetails(data_trans);
        }
        else if(MyApplication.is_codex_authenticated.equals("R")) {
            Log.d(TAG,"rejected  service");
            app.setDataLong("codex_items_pending", -100L);
            app.setDataLong("codex_party_pending", -100L);
            delete_itemdetails(data_trans);
            delete_partydetails(data_trans);
        }
        // Requesting again at once keeps the sync going reply after reply, until start_syn finds
        // no pending work or a failure pauses it.
        start_syn();
    }

    public void update_itemdetails(DataTransaction data_trans){
        // Opens the database connection if it is closed. If it still is not open, the method sets
        // a two-tick pause and writes nothing.
        if(!MyApplication.cnn.isOpen()){
            MyApplication.cnn.open(app.getBaseContext());
        }
        if(!MyApplication.cnn.isOpen()){
            no_net_pause_cycle=2;
            Log.d(TAG,"set party no data connection");
            return;
        }

        try {
            app.setDataLong("codex_items_pending", Long.valueOf(data_trans.getData("result", 0, "itemcount")));
            app.setDataLong("codex_party_pending", Long.valueOf(data_trans.getData("result", 0, "partycount")));
        }
        catch (Exception e){
            app.setDataLong("codex_items_pending", -100L);
            app.setDataLong("codex_party_pending", -100L);
        }
        long noofitems=data_trans.getRecordCount("item.list");
        Log.d(TAG,String.valueOf(noofitems));
        // All rows of the list are written between beginTrans and commitTrans as one batch.
        app.cnn.beginTrans();
        // keeps the previous record's value when update_count can't be parsed
        long count=0;
        for(int i=0;i<noofitems;i++){
            long id_server=0;
            try{
                id_server=Long.valueOf(data_trans.getData("item.list",i,"id"));
            }
            catch (Exception e){
                // Records whose id cannot be parsed all get id_server 0, so they replace one
                // another in the delete-then-insert below.
                id_server=0;
            }

            String item_name=data_trans.getData("item.list",i,"item_name");
            String unit_name=data_trans.getData("item.list",i,"unit_name");
            long unit_id=0L;
            try{
                unit_id=Long.valueOf(data_trans.getData("item.list",i,"unitid"));
            }
            catch (Exception e){
                unit_id=0L;
            }
            try {
                count = Long.valueOf(data_trans.getData("item.list", i, "update_count"));
            }
            catch (Exception e){
            }
            // Looks up the local id already used for this server id so that the id survives the
            // rewrite. Orders join on item.id, so a changed id would no longer match them.
            String strsql="select id from item where id_server="+String.valueOf(id_server);
            Cursor c=app.cnn.getResult(strsql);
            long id=0;
            if (c.moveToFirst()) {
                id=c.getLong(c.getColumnIndex("id"));
            }
            c.close();
            // A server id not seen before gets max(id)+1; for example, a table whose highest id is
            // 12 gives 13.
            if(id==0){
                strsql="select max(id) as cnt from item";
                c=app.cnn.getResult(strsql);
                if (c.moveToFirst()) {
                    id=c.getInt(c.getColumnIndex("cnt"));
                }
                c.close();
                id+=1L;
            }

            // Deleting and then inserting turns the write into an upsert keyed by id_server.
            // Single quotes are doubled so names stay valid SQL literals. rate and max_order_qty
            // are written as 0.
            strsql="delete from item where id_server="+String.valueOf(id_server);
            app.cnn.transaction(strsql);
            strsql="insert into item(id,unit_id,item_name,unit_name,rate,max_order_qty,id_server,update_count_server) values("
                    + String.valueOf(id) + "," + String.valueOf(unit_id)+",'" + item_name.replace("'","''")+"','"+ unit_name.replace("'","''")
                    + "',0,0," + String.valueOf(id_server)+ "," + String.valueOf(count)+")";
            app.cnn.transaction(strsql);
        }
        app.cnn.commitTrans();
    }

    public void update_partydetails(DataTransaction data_trans){
        if(!MyApplication.cnn.isOpen()){
            MyApplication.cnn.open(app.getBaseContext());
        }
        if(!MyApplication.cnn.isOpen()){
            no_net_pause_cycle=2;
            Log.d(TAG,"set party no data connection");
            return;
        }

        long noofitems=data_trans.getRecordCount("party.list");
        Log.d(TAG,String.valueOf(noofitems));
        app.cnn.beginTrans();
        // keeps the previous record's value when update_count can't be parsed
        long count=0;
        for(int i=0;i<noofitems;i++){
            long id_server=0;
            try {
                id_server = Long.valueOf(data_trans.getData("party.list", i, "id"));
            }
            catch (Exception e){
                id_server=0;
            }

            String party_name=data_trans.getData("party.list",i,"party_name");
            String party_adrs=data_trans.getData("party.list",i,"address");
            String phoneno=data_trans.getData("party.list",i,"phoneno");

            try {
                count = Long.valueOf(data_trans.getData("party.list", i, "update_count"));
            }
            catch (Exception e){
            }

            // Same upsert as for items: keep an existing local id or use max(id)+1, then delete
            // and reinsert. receivable_amount is written as 0.
            String strsql="select id from party where id_server="+String.valueOf(id_server);
            Cursor c=app.cnn.getResult(strsql);
            long id=0;
            if (c.moveToFirst()) {
                id=c.getLong(c.getColumnIndex("id"));
            }
            c.close();
            if(id==0){
                strsql="select max(id) as cnt from party";
                c=app.cnn.getResult(strsql);
                if (c.moveToFirst()) {
                    id=c.getInt(c.getColumnIndex("cnt"));
                }
                c.close();
                id+=1L;
            }

            strsql="delete from party where id_server="+String.valueOf(id_server);
            app.cnn.transaction(strsql);

            strsql="insert into party(id,party_name,party_address,party_phone,receivable_amount,id_server,update_count_server) values("
                    + String.valueOf(id) + ",'" + party_name.replace("'","''")+"','"+ party_adrs.replace("'","''")
                    + "','"+ phoneno.replace("'","''") + "',0,"+ String.valueOf(id_server) + "," + String.valueOf(count)+")";
            app.cnn.transaction(strsql);
        }
        app.cnn.commitTrans();
    }

    public void delete_itemdetails(DataTransaction data_trans){
        Log.d(TAG, "rejected  service delete item");
        if(!MyApplication.cnn.isOpen()){
            MyApplication.cnn.open(app.getBaseContext());
        }
        if(!MyApplication.cnn.isOpen()){
            no_net_pause_cycle=2;
            Log.d(TAG,"set party no data connection");
            return;
        }

        try {
            app.setDataLong("codex_items_pending", Long.valueOf(data_trans.getData("result", 0, "itemcount")));
            app.setDataLong("codex_party_pending", Long.valueOf(data_trans.getData("result", 0, "partycount")));
        }
        catch (Exception e){
            app.setDataLong("codex_items_pending", -100L);
            app.setDataLong("codex_party_pending", -100L);
        }

        // Removes every item row, not only those named in the reply.
        app.cnn.beginTrans();
        app.cnn.transaction("delete from item");
        app.cnn.commitTrans();
    }

    public void delete_partydetails(DataTransaction data_trans){
        Log.d(TAG, "rejected  service delete party");
        if(!MyApplication.cnn.isOpen()){
            MyApplication.cnn.open(app.getBaseContext());
        }
        if(!MyApplication.cnn.isOpen()){
            no_net_pause_cycle=2;
            Log.d(TAG,"set party no data connection");
            return;
        }

        // The count is read only for logging; every party row is deleted regardless.
        long noofitems=data_trans.getRecordCount("party.list");
        Log.d(TAG,String.valueOf(noofitems));
        app.cnn.beginTrans();
        app.cnn.transaction("delete from party");
        app.cnn.commitTrans();
    }

    public void start_syn(){
        Log.d(TAG,"start_syn-1");
        // Does nothing until the timer task has set app.
        if(app==null)
            return;
        app.init_data();
        Log.d(TAG, "start_syn-2");
        // Being offline, or having a database that cannot be opened, sets a two-tick network
        // pause.
        if(!AppStatus.getInstance(this).isOnline()) {
            no_net_pause_cycle=2;
            Log.d(TAG,"no net");
            return;
        }
        if(!MyApplication.cnn.isOpen()){
            app.cnn.open(app.getBaseContext());
        }
        if(!MyApplication.cnn.isOpen()) {
            no_net_pause_cycle=2;
            Log.d(TAG, "no data connection");
            return;
        }
        DataTransaction data_trans= new DataTransaction();
        Table table=new Table();
        Record record=new Record();
        try{
            // When the flag is "Y", sets receivable_sync_status to -1 for all parties, or only for
            // those whose routeid is in the route list, then resets the flag to "N". Any exception
            // here is ignored so the sync continues.
            if(app.getDataString("sync_party_balance").equals("Y")){
                if(MyApplication.codex_route_list.trim().equals("")){
                    app.cnn.transaction("update party set receivable_sync_status=-1 ");
                }
                else {
                    app.cnn.transaction("update party set receivable_sync_status=-1  where  routeid in ("+MyApplication.codex_route_list+")");
                }
                app.setDataString("sync_party_balance","N");
            }
        }
        catch (Exception e){}

        int cnt=0;
        // Counts orders not yet uploaded whose item and party both carry a server id, because only
        // those can be sent using server ids.
        Cursor c=app.cnn.getResult("SELECT  count(*) as cnt  FROM  itemorder AS o, item AS i, party AS p WHERE  o.`itemid`=i.`id` AND o.`partyid`=p.`id` AND updated_to_server=0  AND i.`id_server`>0 AND p.`id_server`>0");
        if (c.moveToFirst()) {
            cnt=c.getInt(c.getColumnIndex("cnt"));
            Log.d(TAG,"Order Pending "+String.valueOf(cnt));
        }
        c.close();
        // With no pending orders and both server pending counts at zero, both counts are set to
        // -100, a two-tick no-data pause starts and no request goes out.
        if(cnt==0 && MyApplication.codex_party_pending==0 && MyApplication.codex_items_pending==0) {
            app.setDataLong("codex_party_pending",-100L);
            app.setDataLong("codex_items_pending",-100L);
            Log.d(TAG,"no data paused-1  "+String.valueOf(cnt)+" - "+String.valueOf(MyApplication.codex_party_pending)+" - "+String.valueOf(MyApplication.codex_items_pending));
            no_data_pause_cycle=2;
            return;
        }
        if(cnt>0){
            // Sends at most 25 orders per request, oldest first by dot; the rest are left for
            // later calls.
            c=app.cnn.getResult("SELECT   i.id_server AS itemid, p.id_server AS partyid, o.dot, o.qty, o.rate, i.`unit_id` AS unitid FROM  itemorder AS o, item AS i, party AS p WHERE  o.`itemid`=i.`id` AND o.`partyid`=p.`id` AND updated_to_server=0  AND i.`id_server`>0 AND p.`id_server`>0 ORDER BY dot  LIMIT 25 OFFSET 0");
            if (c.moveToFirst()) {
                do {
                    Log.d(TAG,"Record");
                    // clear() gives the record a fresh JSONObject, so each row added to the table
                    // is a separate object rather than the same one overwritten.
                    record.clear();
                    record.addField("itemid", c.getString(c.getColumnIndex("itemid")));
                    record.addField("partyid", c.getString(c.getColumnIndex("partyid")));
                    record.addField("dot", c.getString(c.getColumnIndex("dot")));
                    record.addField("qty", c.getString(c.getColumnIndex("qty")));
                    record.addField("rate",c.getString(c.getColumnIndex("rate")));
                    record.addField("unitid",c.getString(c.getColumnIndex("unitid")));
                    table.addRecord(record);
                } while (c.moveToNext());
                // order.list is attached only when at least one row was read.
                if(table.recordCount()>0)
                    data_trans.addTable("order.list", table);
            }
            c.close();
        }

        DataVehicle vehicle=new DataVehicle();
        vehicle.setResultListerner(this);
        DataVehicleParameters params=new DataVehicleParameters();
        params.server = MyApplication.server;
        params.port = MyApplication.port;
        params.path = MyApplication.application_path;
        params.file = "codex/mobile/onroute.php";
        params.connectionType = "POST";
        // Both are cleared by swapping in new objects, so the order.list array already added keeps
        // its rows. parameter.list then carries only macid.
        table.clear();
        record.clear();
        record.addField("macid", MyApplication.guid);
        table.addRecord(record);
        data_trans.addTable("parameter.list", table);

        params.addDataTransaction(data_trans);
        params.addQueryString("c1","1");
        params.addQueryString("c2","1");
        vehicle.setVehicleName("sync");
        // The flag is raised before sending so the next tick restarts its elapsed count even if
        // the callback has not arrived yet.
        request_Send=true;
        vehicle.sendRequest(params);
        Log.d(TAG,"data send");
    }
}
