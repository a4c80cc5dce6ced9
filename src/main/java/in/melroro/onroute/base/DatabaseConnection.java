/*
 * Keeps one SQLite handle to the "iquaddb" database in a static field shared by every instance and
 * static method. On the first open() in a process it creates the base tables, reads the schema
 * version from version_info and runs the port_db_to_* steps in ascending order, each step raising
 * the version so the next one runs. Instance methods then run statements and queries on that
 * shared handle. Most SQLite errors are appended to last_error or transaction_error rather than
 * thrown. beginTrans and commitTrans only keep a counter and an error text and run no SQLite
 * transaction statements themselves.
 */
package in.melroro.onroute.base;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DatabaseConnection {
	private static final String TAG="#CNN.";
	private static final String ERROR_TAG="#ERRCNN";
	/**
	 * Shared by all instances, so close() on any instance closes it for everyone until open() runs
	 * again.
	 */
	private static SQLiteDatabase mydatabase;
	/**
	 * Static, so schema creation and migration run at most once per process. create_database sets
	 * it as its first step, so later failures do not cause a retry.
	 */
	private static  boolean create_database_called=false;
	private static String transaction_error="";
	/**
	 * db_vno and db_svno hold the schema version read from version_info, and each port step
	 * updates them so open()'s chain of checks moves on to the next step.
	 */
	private static int transaction_count=0,db_vno=0,db_svno=0;

	/** Whether connection is open or not  */
	public static boolean isOpen(){
		// Returns false when open() has never run or has not yet assigned a handle.
		if (mydatabase==null)
			return false;
		// Write-ahead logging is switched on every time the state is checked, before the open flag
		// is read.
		mydatabase.enableWriteAheadLogging();
		return mydatabase.isOpen();
	}
	/**
	 * Opens "iquaddb" only when no open handle exists yet. SQLite errors are appended to last_error
	 * instead of thrown.
	 */
	synchronized public static void open(Context context){
		try {
			// Reuses a handle that is still open and reopens one that was closed, so calling
			// open() repeatedly is cheap.
			if (mydatabase==null || !mydatabase.isOpen())
				mydatabase=context.openOrCreateDatabase("iquaddb", context.MODE_PRIVATE, null);
			if (!create_database_called) {
				create_database();

				// On a fresh database version_info has just been created empty, so moveToFirst
				// fails and the version becomes 0.0.
				Cursor rs=mydatabase.rawQuery("select * from version_info" , null);
				if (rs.moveToFirst()){
					db_vno=rs.getInt(rs.getColumnIndex("vno"));
					db_svno=rs.getInt(rs.getColumnIndex("svno"));
				}else {
					db_vno=0;
					db_svno=0;
				}
				rs.close();
				Log.d(TAG,"db_vno"+String.valueOf(db_vno));
				// The checks are separate ifs in ascending order, so one open() can run several
				// steps. A fresh database at 0.0 goes 1.1, 1.2, 1.3, 1.4, 1.5 in turn, while one
				// at 1.3 runs only the 1.4 and 1.5 steps. If a step does not write its new
				// version, the chain stops there.
				if ( db_vno == 0 && db_svno== 0){
					port_db_to_1_1();
				}
				if ( db_vno == 1 && db_svno== 1){
					port_db_to_1_2();
				}
				if ( db_vno == 1 && db_svno== 2){
					port_db_to_1_3();
				}
				if ( db_vno == 1 && db_svno== 3){
					port_db_to_1_4();
				}
				if ( db_vno == 1 && db_svno== 4){
					port_db_to_1_5();
				}
			}
		}catch (android.database.sqlite.SQLiteException ex){
			// Only SQLiteException is caught here, and its message is added on a new line.
			last_error+="\n"+ex.getMessage();
		}
	}

	/**
	 * The ALTER and the version write share one try block. If the ALTER fails, the version stays
	 * at 0.0, no later step runs in this open(), and the next process tries again. query tracks
	 * the statement being run so the log names the one that failed.
	 */
	private static void port_db_to_1_1(){
		String query="alter table item add column item_code varchar(255)  default '' not null";
		Log.d(TAG,"version conversion 1.1");
		try {
			mydatabase.execSQL("alter table item add column item_code varchar(255)  default '' not null");
			query="delete from version_info";
			mydatabase.execSQL("delete from version_info");
			query="insert into version_info(vno,svno) values(1,1)";
			mydatabase.execSQL("insert into version_info(vno,svno) values(1,1)");
			db_vno=1;
			db_svno=1;
		}catch (android.database.sqlite.SQLiteException e){
			Log.d(ERROR_TAG,"Error."+e.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
		}
	}
	/**
	 * Works like port_db_to_1_1. A failed ALTER leaves the version at 1.1 and stops the chain.
	 */
	private static void port_db_to_1_2(){
		String query="alter table itemorder add column update_message varchar(255)  default '' not null";
		Log.d(TAG,"version conversion 1.2 ");
		try {
			mydatabase.execSQL("alter table itemorder add column update_message varchar(255)  default '' not null");
			query="delete from version_info";
			mydatabase.execSQL("delete from version_info");
			query="insert into version_info(vno,svno) values(1,2)";
			mydatabase.execSQL("insert into version_info(vno,svno) values(1,2)");
			db_vno=1;
			db_svno=2;
		}catch (android.database.sqlite.SQLiteException e){
			Log.d(ERROR_TAG,"Error."+e.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
		}

	}
	/**
	 * Each group of statements has its own try block. A failing group, for example a column that
	 * already exists, is logged and skipped, and the remaining groups and the final version write
	 * still run.
	 */
	private static void port_db_to_1_3(){
		String query="";
		Log.d(TAG,"version conversion 1.3");
		try {
			query="alter table party add column routeid  bigint default 0 not null";
			mydatabase.execSQL("alter table party add column routeid  bigint default 0 not null");
			query="alter table party add column ledger_amount  double default 0 not null";
			mydatabase.execSQL("alter table party add column ledger_amount  double default 0 not null");
			query="alter table party add column receivable_updateddot  varchar(255) default ''  ";
			mydatabase.execSQL("alter table party add column receivable_updateddot  varchar(255) default ''  ");
			query="alter table party add column receivable_updatedtot  varchar(255) default '' ";
			mydatabase.execSQL("alter table party add column receivable_updatedtot  varchar(255) default '' ");
			query="alter table party add column receivable_sync_status  bigint default 0 not null ";
			mydatabase.execSQL("alter table party add column receivable_sync_status  bigint default 0 not null ");
		}catch (android.database.sqlite.SQLiteException e){
			Log.d(ERROR_TAG,"Error."+e.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
		}
		try{

			query="create table if not exists  paymentmode(id bigint primary key not null,paymentmode_name varchar(300) not null,collect_additional_details char(1) not null,id_server bigint not null,update_count_server bigint not null);";
			mydatabase.execSQL("create table if not exists  paymentmode(id bigint primary key not null,paymentmode_name varchar(300) not null,collect_additional_details char(1) not null,id_server bigint not null,update_count_server bigint not null);");
		}catch (android.database.sqlite.SQLiteException e){
			Log.d(ERROR_TAG,"Error."+e.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
		}
		try {
			// Drops partyreceipt with all its rows and recreates it with the payment-mode, cheque
			// and local-count columns. The date column becomes collecteddot instead of dot.
			query="drop table partyreceipt";
			mydatabase.execSQL("drop table partyreceipt");
			query="create table if not exists  partyreceipt(" +
					"id bigint not null ," +
					"partyid bigint not null," +
					"collecteddot bigint not null," +
					"amount double not null," +
					"paymentmodeid BIGINT NOT NULL," +
					"chequeno Varchar(300) default ''," +
					"chequedot bigint not null default 0," +
					"id_server bigint not null," +
					"updated_to_server int not null," +
					"update_count_server bigint not null," +
					"update_count_local bigint not null," +
					"update_message varchar(300)  default '' not null," +
					"PRIMARY KEY (`id`) );";
			mydatabase.execSQL("create table if not exists  partyreceipt(id bigint not null ,partyid bigint not null,collecteddot bigint not null,amount double not null,paymentmodeid BIGINT NOT NULL,chequeno Varchar(300) default '',chequedot bigint not null default 0,id_server bigint not null,updated_to_server int not null,update_count_server bigint not null,update_count_local bigint not null,update_message varchar(300)  default '' not null,PRIMARY KEY (`id`) );");
		}catch (android.database.sqlite.SQLiteException e){
			Log.d(ERROR_TAG,"Error."+e.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
		}
		try{
			query="CREATE TABLE if not exists  `item_type` (" +
					"   `itemid_server` BIGINT(20) NOT NULL," +
					"  `item_typeid` BIGINT(20) NOT NULL," +
					"  PRIMARY KEY (`itemid_server`,`item_typeid`)) " ;
			mydatabase.execSQL("CREATE TABLE if not exists  `item_type` (" +
					"   `itemid_server` BIGINT(20) NOT NULL," +
					"  `item_typeid` BIGINT(20) NOT NULL," +
					"  PRIMARY KEY (`itemid_server`,`item_typeid`)) ");
		}catch (android.database.sqlite.SQLiteException e){
			Log.d(ERROR_TAG,"Error."+e.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
		}
		try {
			query="alter table item add column ordercount  bigint default 0 not null";
			mydatabase.execSQL("alter table item add column ordercount  bigint default 0 not null");
		}catch (android.database.sqlite.SQLiteException e){
			Log.d(ERROR_TAG,"Error."+e.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
		}
		try {
			query="alter table party add column ordercount  bigint default 0 not null";
			mydatabase.execSQL("alter table party add column ordercount  bigint default 0 not null");
			query="alter table party add column collectioncount  bigint default 0 not null";
			mydatabase.execSQL("alter table party add column collectioncount  bigint default 0 not null");
		}catch (android.database.sqlite.SQLiteException e){
			Log.d(ERROR_TAG,"Error."+e.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
		}
		try {
			query="alter table paymentmode add column collectioncount  bigint default 0 not null";
			mydatabase.execSQL("alter table paymentmode add column collectioncount  bigint default 0 not null");
		}catch (android.database.sqlite.SQLiteException e){
			Log.d(ERROR_TAG,"Error."+e.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
		}

		// Sets update_count_server to -100 on every existing party and item row.
		try {
			query="update party set update_count_server=-100";
			mydatabase.execSQL("update party set update_count_server=-100");
			query="update item set update_count_server=-100";
			mydatabase.execSQL("update item set update_count_server=-100");
		}catch (android.database.sqlite.SQLiteException e){
			Log.d(ERROR_TAG,"Error."+e.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
		}
		// The version write is in its own block, so the database reaches 1.3 even when earlier
		// groups failed.
		try {
			query="delete from version_info";
			mydatabase.execSQL("delete from version_info");
			query="insert into version_info(vno,svno) values(1,3)";
			mydatabase.execSQL("insert into version_info(vno,svno) values(1,3)");
			db_vno=1;
			db_svno=3;
		}catch (android.database.sqlite.SQLiteException e){
			Log.d(ERROR_TAG,"Error."+e.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
		}
	}
	/**
	 * If adding bank fails, branch is skipped because both share one try block. The version is
	 * still written in its own block.
	 */
	private static void port_db_to_1_4(){
		String query="alter table partyreceipt add column bank  varchar(255) default ''  ";
		Log.d(TAG,"version conversion 1.4");
		try {
			mydatabase.execSQL("alter table partyreceipt add column bank  varchar(255) default ''  ");
			query="alter table partyreceipt add column branch  varchar(255) default ''  ";
			mydatabase.execSQL("alter table partyreceipt add column branch  varchar(255) default ''  ");

		}catch (android.database.sqlite.SQLiteException e){
			Log.d(ERROR_TAG,"Error."+e.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
		}
		try {
			query="delete from version_info";
			mydatabase.execSQL("delete from version_info");
			query="insert into version_info(vno,svno) values(1,4)";
			mydatabase.execSQL("insert into version_info(vno,svno) values(1,4)");
			db_vno=1;
			db_svno=4;
		}catch (android.database.sqlite.SQLiteException e){
			Log.d(ERROR_TAG,"Error."+e.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
		}
	}
	/**
	 * Adds three columns in one try block, so a failure skips the remaining ALTERs. The version
	 * write to 1.5 then runs on its own.
	 */
	private static void port_db_to_1_5(){
		String query="alter table itemorder add column update_count_local  bigint default 0 not null";
		Log.d(TAG,"version conversion 1.5");
		try {
			mydatabase.execSQL("alter table itemorder add column update_count_local  bigint default 0 not null");
			query="alter table itemorder add column timestamp_server varchar(255) default '' ";
			mydatabase.execSQL("alter table itemorder add column timestamp_server varchar(255) default '' ");
			query="alter table partyreceipt add column timestamp_server varchar(255) default '' ";
			mydatabase.execSQL("alter table partyreceipt add column timestamp_server varchar(255) default '' ");

		}catch (android.database.sqlite.SQLiteException e){
			Log.d(ERROR_TAG,"Error."+e.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
		}
		try {
			query="delete from version_info";
			mydatabase.execSQL("delete from version_info");
			query="insert into version_info(vno,svno) values(1,5)";
			mydatabase.execSQL("insert into version_info(vno,svno) values(1,5)");
			db_vno=1;
			db_svno=5;
		}catch (android.database.sqlite.SQLiteException e){
			Log.d(ERROR_TAG,"Error."+e.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
		}
	}
	/** Closes connection  */
	public void close(){
		// Closes the shared static handle, which affects every instance.
		mydatabase.close();
	}
	/**
	 * Collects error messages, each on a new line, across all calls. Only clearError empties it.
	 */
	public static String last_error="";
	/** Clears the last error set */
	public void clearError(){
		last_error="";
	}
	/** Marks the start of a transaction; records an error if one is already running */
	public void beginTrans() {
		// Only the first call increments the counter and resets the error text. A nested call
		// leaves the count at 1 and adds a message instead.
		if (transaction_count==0){
			transaction_count++;
			transaction_error="";
		}
		else{
			transaction_error+="\nTransaction already begined.";
		}
	}
	/** Ends the current transaction and returns the errors collected during it */
	public String commitTrans(){
		// Returns the collected errors trimmed, so an empty string means no error. For example,
		// beginTrans followed by one failing transaction() returns just that error message.
		transaction_count--;
		transaction_error=transaction_error.trim();
		return transaction_error;
	}
	/** Performs a data e.g. insert,update etc but cannot return any result.
	 * If error occurs include it in the transaction commit.
	 * (This is extra functionality reserved for database transactions) */
	public void transaction(String query){
		Log.d(TAG,"Query"+query);
		try {
			// Failures are recorded in both transaction_error and last_error and are not thrown.
			// Outside beginTrans, errors build up in transaction_error until the next beginTrans
			// clears it.
			mydatabase.execSQL(query);
		}catch (android.database.sqlite.SQLiteException e){
			Log.d(ERROR_TAG,"Error."+e.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
			transaction_error+="\n"+e.getMessage();
			last_error+="\n"+e.getMessage();
		}
	}
	/** Returns a Cursor over the query result, or null on error */
	public Cursor getResult(String query){
		Log.d(TAG,"Query"+query);
		// A closed handle is only recorded as an error. The query is still attempted, and it then
		// fails with an exception.
		if (!mydatabase.isOpen())
			last_error+="\nDatabase Is Not Open";
		Cursor rs=null;
		try {

			rs=mydatabase.rawQuery(query,null);
		}
		catch (android.database.sqlite.SQLiteException ex){
			last_error+="\n"+ex.getMessage();
			Log.d(ERROR_TAG,"Error."+ex.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
		}
		// Returns null when the query failed. Otherwise the caller owns the cursor and must close
		// it.
		return rs;
	}
	/** Returns a Cursor over the query result with its ? values bound from args */
	public Cursor getResult(String query, String[] args){
		Log.d(TAG,"Query"+query);
		// No catch here, so a SQLiteException reaches the caller and last_error is not updated.
		return mydatabase.rawQuery(query,args);
	}
	/**
	 * Builds the base tables before any port step. The migrations later add the columns these
	 * tables lack, such as item_code.
	 */
	synchronized public static void create_database(){
		create_database_called =true;
		String query="";
		// Each CREATE has its own try block and uses "if not exists", so one failure does not
		// block the others and repeated calls leave existing tables untouched.
		try {
			query="create table if not exists  version_info(vno bigint not null,svno bigint not null)";
			mydatabase.execSQL("create table if not exists  version_info(vno bigint not null,svno bigint not null)");
		}catch (android.database.SQLException e){
			last_error+="\n"+e.getMessage();
			Log.d(ERROR_TAG,"Error."+e.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
		}

		try{
			query="create table if not exists  item(id bigint primary key not null,item_name varchar(255) not null,unit_name varchar(255) not null,rate double not null,max_order_qty double not null,id_server bigint not null,unit_id bigint not null,update_count_server bigint not null);";
			mydatabase.execSQL("create table if not exists  item(id bigint primary key not null,item_name varchar(255) not null,unit_name varchar(255) not null,rate double not null,max_order_qty double not null,id_server bigint not null,unit_id bigint not null,update_count_server bigint not null);");
		}
		catch (android.database.SQLException e){
			last_error+="\n"+e.getMessage();
			Log.d(ERROR_TAG,"Error."+e.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
		}
		try {
			query="create table if not exists  party(id bigint primary key not null,party_name varchar(255) not null,party_address varchar(255) not null,party_phone varchar(255) not null,receivable_amount double not null,id_server bigint not null,update_count_server bigint not null);";
			mydatabase.execSQL("create table if not exists  party(id bigint primary key not null,party_name varchar(255) not null,party_address varchar(255) not null,party_phone varchar(255) not null,receivable_amount double not null,id_server bigint not null,update_count_server bigint not null);");
		}
		catch (android.database.SQLException e){
			last_error+="\n"+e.getMessage();
			Log.d(ERROR_TAG,"Error."+e.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
		}
		try{
			query="create table if not exists  itemorder( partyid bigint not null, itemid bigint not null, dot bigint not null, qty double not null, rate double not null, id_server bigint not null, updated_to_server int not null, update_count_server bigint not null, PRIMARY KEY(partyid,itemid,dot));";
			mydatabase.execSQL("create table if not exists  itemorder( partyid bigint not null, itemid bigint not null, dot bigint not null, qty double not null, rate double not null, id_server bigint not null, updated_to_server int not null, update_count_server bigint not null, PRIMARY KEY(partyid,itemid,dot));");
		}
		catch (android.database.SQLException e){
			last_error+="\n"+e.getMessage();
			Log.d(ERROR_TAG,"Error."+e.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
		}
		try {
			query="create table if not exists  partyreceipt(id bigint primary key not null, partyid bigint not null, dot bigint not null, amount double not null, id_server bigint not null, updated_to_server int not null, update_count_server bigint not null);";
			mydatabase.execSQL("create table if not exists  partyreceipt(id bigint primary key not null, partyid bigint not null, dot bigint not null, amount double not null, id_server bigint not null, updated_to_server int not null, update_count_server bigint not null);");
		}
		catch (android.database.SQLException e){
			last_error+="\n"+e.getMessage();
			Log.d(ERROR_TAG,"Error."+e.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
		}
		try {
			query="create table if not exists  app_settings( id bigint primary key not null, tag_name varchar(255) not null, tag_value varchar(255) not null);";
			mydatabase.execSQL("create table if not exists  app_settings( id bigint primary key not null, tag_name varchar(255) not null, tag_value varchar(255) not null);");

		}
		catch (android.database.SQLException e){
			last_error+="\n"+e.getMessage();
			Log.d(ERROR_TAG,"Error."+e.getMessage());
			Log.d(ERROR_TAG,"Error."+query);
		}
	}
	/**
	 * Declared with a void return type, so this is an ordinary instance method and not a
	 * constructor. Instances are built with Java's implicit no-argument constructor.
	 */
	public void DatabaseConnection(){}
}
