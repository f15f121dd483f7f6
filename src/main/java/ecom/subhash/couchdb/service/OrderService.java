/*
 * Manages orders that live inside the customer document ("customer::" plus id) as its orders list,
 * with no separate order document. Each method opens a connection on the shared environment, reads
 * the customer, and deserializes it with Gson into CustomerModel. It then either returns part of
 * that model or edits the list and writes the whole document back with replace and the CAS from
 * the read. A missing customer shows up as a NullPointerException from the null get result and
 * becomes 404, as does an order id not found in the list. Other failures, including a CAS mismatch
 * from a concurrent write, become 500, and the cluster is disconnected in finally on every path.
 */
package ecom.subhash.couchdb.service;

import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.CouchbaseCluster;
import com.couchbase.client.java.document.JsonDocument;
import com.couchbase.client.java.document.RawJsonDocument;
import com.couchbase.client.java.document.json.JsonObject;
import com.couchbase.client.java.env.CouchbaseEnvironment;
import com.couchbase.client.java.env.DefaultCouchbaseEnvironment;
import com.couchbase.client.java.error.DocumentDoesNotExistException;
import com.google.gson.Gson;

import ecom.subhash.couchdb.model.CustomerModel;
import ecom.subhash.couchdb.model.ErrorModel;
import ecom.subhash.couchdb.model.OrderModel;
import ecom.subhash.couchdb.model.ProductModel;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.Response;

public class OrderService {
	// one environment for every call: a cluster that owns its environment can hang on disconnect
	private static final CouchbaseEnvironment env = DefaultCouchbaseEnvironment.create();

	/**
	 * Returns 200 with only the orders array as JSON, which is [] for a customer created by
	 * CustomerService who has no orders yet.
	 */
	public Response getAllOrders(String id) {
		Gson gson = new Gson();
		Cluster cluster = null;
		try {
			cluster = CouchbaseCluster.create(env, "localhost");
			Bucket bucket = cluster.openBucket("ecom", "<bucket-password>");
			JsonObject content = bucket.get("customer::" + id).content();
			CustomerModel cm = gson.fromJson(content.toString(), CustomerModel.class);
			List<OrderModel> oml = cm.getOrders();
			String json = gson.toJson(oml);
			return Response.status(Response.Status.OK).entity(json).build();

		} catch (NullPointerException e) {
			ErrorModel em = new ErrorModel(404, "Data Not Found", e.getMessage());
			String ejson = gson.toJson(em);
			return Response.status(Response.Status.NOT_FOUND).entity(ejson).build();

		} catch (DocumentDoesNotExistException e) {

			ErrorModel em = new ErrorModel(404, "Document Does not exist", e.getMessage());
			String ejson = new Gson().toJson(em);
			return Response.status(Response.Status.NOT_FOUND).entity(ejson).build();

		} catch (Exception e) {
			ErrorModel em = new ErrorModel(500, "Something wrong in DB", e.getMessage());
			String ejson = new Gson().toJson(em);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ejson).build();
		} finally {
			if (cluster != null) {
				cluster.disconnect();
			}
		}
	}

	/**
	 * Builds a new order and appends it to the customer's list; returns 201 with no body or header
	 * carrying the generated order id.
	 */
	public Response createOrderRecord(String id) {

		Gson gson = new Gson();
		List<ProductModel> pml = new ArrayList<ProductModel>();
		SecureRandom rand = new SecureRandom();
		// nextInt(90000) gives 0 to 89,999, and adding 10000 gives 10,000 to 99,999, so ids are
		// always "ord" plus five digits; a draw of 0 gives "ord10000". Uniqueness within the
		// customer's list is not checked here, and the lookups below stop at the first match.
		String orderId = new StringBuilder("ord").append(Integer.toString(rand.nextInt((99999 - 10000) + 1) + 10000)).toString();
		Date dt = new Date();
		// The creation time is stored as the string form of java.sql.Timestamp, yyyy-mm-dd
		// hh:mm:ss.fffffffff; the new order has an empty product list and the fixed initial values
		// "Not Yet" and "Created".
		OrderModel om = new OrderModel(orderId, new Timestamp(dt.getTime()).toString(), "Not Yet", "Created", pml);
		List<OrderModel> orders = new ArrayList<OrderModel>();
		Cluster cluster = null;
		try {
			cluster = CouchbaseCluster.create(env, "localhost");
			Bucket bucket = cluster.openBucket("ecom", "<bucket-password>");
			JsonDocument doc = bucket.get("customer::" + id);
			JsonObject content = doc.content();
			CustomerModel cm = gson.fromJson(content.toString(), CustomerModel.class);
			// If the stored document had no orders field, Gson leaves this null and add throws
			// NullPointerException, which is reported as 404.
			orders = cm.getOrders();
			System.out.println(om.getOrderID());
			orders.add(om);
			cm.setOrders(orders);
			String json = gson.toJson(cm);
			// Writing with the CAS from the get means a concurrent change to the same customer,
			// such as another order being added, makes replace fail instead of being overwritten.
			RawJsonDocument rjsondoc = RawJsonDocument.create("customer::" + id, json, doc.cas());
			bucket.replace(rjsondoc);
			return Response.status(Response.Status.CREATED).build();
		} catch (NullPointerException e) {
			ErrorModel em = new ErrorModel(404, "Data Not Found", e.getMessage());
			String ejson = gson.toJson(em);
			return Response.status(Response.Status.NOT_FOUND).entity(ejson).build();

		} catch (DocumentDoesNotExistException e) {

			ErrorModel em = new ErrorModel(404, "Document Does not exist", e.getMessage());
			String ejson = new Gson().toJson(em);
			return Response.status(Response.Status.NOT_FOUND).entity(ejson).build();

		} catch (Exception e) {
			ErrorModel em = new ErrorModel(500, "Something wrong in DB", e.getMessage());
			String ejson = new Gson().toJson(em);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ejson).build();
		} finally {
			if (cluster != null) {
				cluster.disconnect();
			}
		}
	}

	/**
	 * Finds the order by id, ignoring case, and returns 200 with that single order.
	 */
	public Response getSingleOrder(String orderID, String id) {
		Gson gson = new Gson();
		OrderModel myom = new OrderModel();
		Cluster cluster = null;
		try {
			cluster = CouchbaseCluster.create(env, "localhost");
			Bucket bucket = cluster.openBucket("ecom", "<bucket-password>");
			JsonObject content = bucket.get("customer::" + id).content();
			CustomerModel cm = gson.fromJson(content.toString(), CustomerModel.class);
			Boolean found = false;
			List<OrderModel> oml = cm.getOrders();
			for (OrderModel omm : oml) {
				String orderId = omm.getOrderID();
				if (orderId.equalsIgnoreCase(orderID)) {
					myom = omm;
					found = true;
					break;
				}
			}
			// Throwing the library's not-found exception reuses the catch below, so an unknown
			// order id gets the same 404 as a missing document.
			if (found.equals(false)) {
				throw new DocumentDoesNotExistException(" Order does not exist");
			}
			String json = gson.toJson(myom);
			return Response.status(Response.Status.OK).entity(json).build();

		} catch (NullPointerException e) {
			ErrorModel em = new ErrorModel(404, "Data Not Found", e.getMessage());
			String ejson = gson.toJson(em);
			return Response.status(Response.Status.NOT_FOUND).entity(ejson).build();

		} catch (DocumentDoesNotExistException e) {

			ErrorModel em = new ErrorModel(404, "Document Does not exist", e.getMessage());
			String ejson = new Gson().toJson(em);
			return Response.status(Response.Status.NOT_FOUND).entity(ejson).build();

		} catch (Exception e) {
			ErrorModel em = new ErrorModel(500, "Something wrong in DB", e.getMessage());
			String ejson = new Gson().toJson(em);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ejson).build();
		} finally {
			if (cluster != null) {
				cluster.disconnect();
			}
		}
	}

	/**
	 * Removes the matching order, ignoring case, and writes the customer back; returns 204.
	 */
	public Response deleteOrderByID(String orderID, String id) {
		Gson gson = new Gson();
		Cluster cluster = null;
		try {
			cluster = CouchbaseCluster.create(env, "localhost");
			Bucket bucket = cluster.openBucket("ecom", "<bucket-password>");
			JsonDocument doc = bucket.get("customer::" + id);
			JsonObject content = doc.content();
			CustomerModel cm = gson.fromJson(content.toString(), CustomerModel.class);
			Boolean found = false;
			List<OrderModel> oml = cm.getOrders();
			for (OrderModel omm : oml) {
				String orderId = omm.getOrderID();
				if (orderId.equalsIgnoreCase(orderID)) {
					// The break right after remove ends the iteration; stepping the for-each
					// iterator again after this structural change would throw
					// ConcurrentModificationException.
					oml.remove(omm);
					found = true;
					break;
				}
			}
			if (found.equals(false)) {
				throw new DocumentDoesNotExistException(" Order does not exist");
			}
			cm.setOrders(oml);
			String json2 = gson.toJson(cm);
			RawJsonDocument rjsondoc = RawJsonDocument.create("customer::" + id, json2, doc.cas());
			bucket.replace(rjsondoc);
			return Response.status(Response.Status.NO_CONTENT).build();

		} catch (NullPointerException e) {
			ErrorModel em = new ErrorModel(404, "Data Not Found", e.getMessage());
			String ejson = gson.toJson(em);
			return Response.status(Response.Status.NOT_FOUND).entity(ejson).build();

		} catch (DocumentDoesNotExistException e) {

			ErrorModel em = new ErrorModel(404, "Document Does not exist", e.getMessage());
			String ejson = new Gson().toJson(em);
			return Response.status(Response.Status.NOT_FOUND).entity(ejson).build();

		} catch (Exception e) {
			ErrorModel em = new ErrorModel(500, "Something wrong in DB", e.getMessage());
			String ejson = new Gson().toJson(em);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ejson).build();
		} finally {
			if (cluster != null) {
				cluster.disconnect();
			}
		}
	}

	/**
	 * Changes only the shipped and status fields of one order; id, creation time and products come
	 * from the stored order whatever else the request body holds. Returns 204, or 404 for an
	 * unknown order id.
	 */
	public Response updateOrder(OrderModel om, String id, String orderID) {
		Cluster cluster = null;
		Bucket bucket = null;
		Gson gson = new Gson();
		OrderModel tom = new OrderModel();
		try {
			cluster = CouchbaseCluster.create(env, "localhost");
			bucket = cluster.openBucket("ecom", "<bucket-password>");
			JsonDocument doc = bucket.get("customer::" + id);
			JsonObject content = doc.content();
			CustomerModel cm = gson.fromJson(content.toString(), CustomerModel.class);
			Boolean found = false;
			List<OrderModel> oml = cm.getOrders();
			for (OrderModel omm : oml) {
				String orderId = omm.getOrderID();
				if (orderId.equalsIgnoreCase(orderID)) {
					tom = omm;
					// The order is taken out here and, after editing, appended again below, so an
					// updated order moves to the end of the list.
					oml.remove(omm);
					found = true;
					break;
				}
			}
			if (found.equals(false)) {
				throw new DocumentDoesNotExistException(" Order does not exist");
			}
			tom.setOrderShipped(om.getOrderShipped());
			tom.setOrderStatus(om.getOrderStatus());
			oml.add(tom);
			cm.setOrders(oml);
			String json2 = gson.toJson(cm);
			RawJsonDocument rjsondoc = RawJsonDocument.create("customer::" + id, json2, doc.cas());
			// As in the other writes, the CAS from the read makes this replace fail rather than
			// overwrite a concurrent change to the same customer.
			bucket.replace(rjsondoc);
			return Response.status(Response.Status.NO_CONTENT).build();

		} catch (NullPointerException e) {
			ErrorModel em = new ErrorModel(404, "Data Not Found", e.getMessage());
			String ejson = gson.toJson(em);
			return Response.status(Response.Status.NOT_FOUND).entity(ejson).build();

		} catch (DocumentDoesNotExistException e) {
			ErrorModel em = new ErrorModel(404, "order Does not exist", e.getMessage());
			String ejson = new Gson().toJson(em);
			return Response.status(Response.Status.NOT_FOUND).entity(ejson).build();

		} catch (Exception e) {
			ErrorModel em = new ErrorModel(500, "Something wrong in DB", e.getMessage());
			String ejson = new Gson().toJson(em);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ejson).build();
		} finally {
			if (cluster != null) {
				cluster.disconnect();
			}
		}
	}
}
