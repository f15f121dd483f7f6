/*
 * Customer document, read from and written to JSON by Gson, holding a phone number, a zone ID and
 * the customer's orders.
 */
package ecom.subhash.couchdb.model;

import java.util.List;

public class CustomerModel {

	private int phone;
	private String myZoneID;
	private List<OrderModel> orders;

	public int getPhone() {
		return phone;
	}

	public void setMyZoneID(String myZoneID) {
		this.myZoneID = myZoneID;
	}

	public List<OrderModel> getOrders() {
		return orders;
	}

	public void setOrders(List<OrderModel> orders) {
		this.orders = orders;
	}
}
