/*
 * Plain holder for a party; PartyListAdapter shows party_name and returns id as the row id.
 */
package in.melroro.onroute.adapters.data;

public class Party {
	
	public long id;
	public long id_server;
	public String party_name;
	public String party_address;
	public String party_phone;
	public double receivable_amount;
	public long update_count_server;
	
	}
