/*
 * Holds one receipt line of a daily collection, with its party, amount and cheque details.
 */
package in.melroro.onroute.adapters.data;

public class DailyCollectionListRow {
	
	public long partyid;
	public String partyname; 
	public long collecteddot;
	public long partyreceipt_id;
	public Double amount;
	public long chequedot;
	public String chequeno;
	public String pm_name;
	
}
