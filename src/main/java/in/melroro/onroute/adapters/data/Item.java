/*
 * Plain field holder for an item, with both a local id and id_server.
 */
package in.melroro.onroute.adapters.data;

public class Item {
	public long id;
	public long id_server;
	public String item_code;
	public String item_name;
	public double max_order_qty;
	public double rate;
	public String unit_name;
	public long update_count_server;
	
	}
