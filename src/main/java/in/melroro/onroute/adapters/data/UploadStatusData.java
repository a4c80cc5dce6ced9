/*
 * One row for UploadErrorListAdapter, with three display titles, an id and an enumType kind.
 */
package in.melroro.onroute.adapters.data;

public class UploadStatusData {
	
	public long id;
	public String title1;
	public String title2;
	public String title3;
	public enumType ttype; /*order or payment*/
	
	public enum enumType {
		enumOrder,
		enumPayment
	}
	
}
