/*
 * One product line of an order, with ID, name, cost and tracking ID, which Gson fills from request
 * bodies and writes back out.
 */
package ecom.subhash.couchdb.model;

public class ProductModel {

	private String productID;
	private String productName;
	/**
	 * Plain double amount, such as 2.5 or 1.25 in the tests.
	 */
	private double cost;
	private String trackingID;

	public String getProductID() {
		return productID;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public double getCost() {
		return cost;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public String getTrackingID() {
		return trackingID;
	}

	public void setTrackingID(String trackingID) {
		this.trackingID = trackingID;
	}
}
