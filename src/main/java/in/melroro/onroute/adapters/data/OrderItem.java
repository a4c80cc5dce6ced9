/*
 * Plain holder for one order line; OrderItemListAdapter reads updated_to_server's sign to colour
 * its upload marker.
 */
package in.melroro.onroute.adapters.data;

public class OrderItem {
	public long itemid;
	public String itemname;
	public String unitname;
	public double qty;
	public double itemrate;
	public double rate;
	public double amount;
	public long updated_to_server;
	public String update_message;
	public long id_server;

}
