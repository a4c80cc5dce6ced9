/*
 * Holds one party's collection total; total_amount starts at 0.0, not null.
 */
package in.melroro.onroute.adapters.data;

public class DailyCollectionList {
	public long id;
	public String partyname;
	public long partyid;
	public long collecteddot;
	public Double total_amount=0.0;

}
