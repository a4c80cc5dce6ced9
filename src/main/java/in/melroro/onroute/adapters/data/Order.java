/*
 * Plain holder for one order summary; OrderListAdapter formats dot through MyDate.
 */
package in.melroro.onroute.adapters.data;

public class Order {
	public long partyid;
	public String partyname;
	public long itemcount;
	public long dot;
	}
