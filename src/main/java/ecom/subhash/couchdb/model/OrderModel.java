/*
 * Order record kept in a customer's orders list, holding its ID, placement time, shipping and
 * status text, and its products.
 */
package ecom.subhash.couchdb.model;

import java.util.List;

public class OrderModel {

	private String orderID;
	private String orderTime;
	private String orderShipped;
	private String orderStatus;
	private List<ProductModel> products;

	/**
	 * Gson needs this no-argument constructor to build an order from a PUT body; any field missing
	 * from that JSON stays null.
	 */
	public OrderModel() {
	}

	public OrderModel(String orderID, String orderTime, String orderShipped, String orderStatus, List<ProductModel> products) {
		this.orderID = orderID;
		this.orderTime = orderTime;
		this.orderShipped = orderShipped;
		this.orderStatus = orderStatus;
		this.products = products;
	}

	public String getOrderID() {
		return orderID;
	}

	public String getOrderShipped() {
		return orderShipped;
	}

	public void setOrderShipped(String orderShipped) {
		this.orderShipped = orderShipped;
	}

	public String getOrderStatus() {
		return orderStatus;
	}

	/**
	 * Status and shipping are free text; the tests move an order from "Created" to "Shipped" and
	 * from "Not Yet" to "Yes".
	 */
	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}

	public List<ProductModel> getProducts() {
		return products;
	}

	public void setProducts(List<ProductModel> products) {
		this.products = products;
	}
}
