/*
 * Keeps customer records in the Couchbase bucket "ecom" as two kinds of documents: the customer
 * itself under "customer::" plus a generated id, and a phone index under "customer::phone::" plus
 * the phone number holding {"customerId": id}. Create and delete write both documents, update
 * moves the index when the phone changes, and the by-phone lookup reads only the index. Every
 * method opens its own cluster connection on the shared environment and disconnects in finally.
 * Each outcome becomes a JAX-RS Response, and error bodies are an ErrorModel serialized with Gson.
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
import com.couchbase.client.java.error.DocumentAlreadyExistsException;
import com.couchbase.client.java.error.DocumentDoesNotExistException;
import com.google.gson.Gson;

import ecom.subhash.couchdb.model.CustomerModel;
import ecom.subhash.couchdb.model.ErrorModel;
import ecom.subhash.couchdb.model.OrderModel;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

public class CustomerService {

	// one environment for every call: a cluster that owns its environment can hang on disconnect
	private static final CouchbaseEnvironment env = DefaultCouchbaseEnvironment.create();

	/**
	 * Returns 201 with the new id in a customerID header, 409 when the phone index key is already
	 * taken, and 500 on other failures.
	 */
	public Response createCustomerRecord(CustomerModel cm) {

		List<OrderModel> oml = new ArrayList<OrderModel>();
		Cluster cluster = null;
		Bucket bucket = null;
		Gson gson = new Gson();
		int phone = cm.getPhone();
		SecureRandom rand = new SecureRandom();
		// nextInt(900000000) yields 0 to 899,999,999, so the numeric suffix runs from 1,000,000 to
		// 900,999,999; a draw of 5 gives "cust1000005" and the key "customer::cust1000005". The
		// server chooses the id and stores it both in the model and in the document key.
		String myZone = new StringBuilder("cust").append(Integer.toString(rand.nextInt(900000000) + 1000000)).toString();
		String docID = "customer::" + myZone;
		cm.setMyZoneID(myZone);
		// A new customer always starts with an empty orders list, which OrderService later appends
		// to.
		cm.setOrders(oml);

		String json = gson.toJson(cm);
		RawJsonDocument rjsondoc = RawJsonDocument.create(docID, json);
		JsonObject jobj = JsonObject.empty().put("customerId", myZone);
		JsonDocument jsonDocPhone = JsonDocument.create("customer::phone::" + phone, jobj);

		try {
			cluster = CouchbaseCluster.create(env, "localhost");
			bucket = cluster.openBucket("ecom", "<bucket-password>");
			// The phone index is inserted first, so a phone number already in use throws
			// DocumentAlreadyExistsException before the customer document is written; insert,
			// unlike upsert, never overwrites an existing key.
			bucket.insert(jsonDocPhone);
			bucket.insert(rjsondoc);
			return Response.status(Response.Status.CREATED).header("customerID", myZone).build();

		} catch (DocumentAlreadyExistsException e) {
			ErrorModel em = new ErrorModel(409, "Data already exists", e.getMessage());
			String ejson = gson.toJson(em);
			return Response.status(Response.Status.CONFLICT).entity(ejson).build();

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
	 * Returns 200 with the stored JSON. In this SDK get returns null for a missing key, so
	 * content() throws NullPointerException, which is mapped to 404.
	 */
	public Response getCustomerRecord(String id) {

		Gson gson = new Gson();
		JsonObject content;
		Cluster cluster = null;
		try {
			cluster = CouchbaseCluster.create(env, "localhost");
			Bucket bucket = cluster.openBucket("ecom", "<bucket-password>");
			content = bucket.get("customer::" + id).content();

		} catch (NullPointerException e) {
			ErrorModel em = new ErrorModel(404, "Data Not Found", e.getMessage());
			String ejson = gson.toJson(em);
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

		return Response.status(Response.Status.OK).entity(content.toString()).build();
	}

	/**
	 * Takes the client's fields but keeps the stored orders and the path id, so this call cannot
	 * rewrite a customer's orders or move the record to another key. Returns 204 on success.
	 */
	public Response updateCustomerRecord(CustomerModel cm, String id) {

		Gson gson = new Gson();
		Cluster cluster = null;
		try {
			cluster = CouchbaseCluster.create(env, "localhost");
			Bucket bucket = cluster.openBucket("ecom", "<bucket-password>");
			JsonDocument doc = bucket.get("customer::" + id);
			JsonObject content = doc.content();
			CustomerModel tcm = gson.fromJson(content.toString(), CustomerModel.class);
			List<OrderModel> oml = tcm.getOrders();
			cm.setOrders(oml);
			cm.setMyZoneID(id);
			// When the phone changes, the new index is inserted before the old one is removed; if
			// the new number already belongs to a customer, the insert throws and the request ends
			// with 409 before the customer document is touched.
			if (tcm.getPhone() != cm.getPhone()) {
				bucket.insert(JsonDocument.create("customer::phone::" + cm.getPhone(), JsonObject.empty().put("customerId", id)));
				bucket.remove("customer::phone::" + tcm.getPhone());
			}
			String json = gson.toJson(cm);
			// Passing the CAS from the read makes replace fail if the document changed in between;
			// that mismatch falls to the generic handler and yields 500.
			RawJsonDocument rjsondoc = RawJsonDocument.create("customer::" + id, json, doc.cas());
			bucket.replace(rjsondoc);

		} catch (NullPointerException e) {
			ErrorModel em = new ErrorModel(404, "Data Not Found", e.getMessage());
			String ejson = gson.toJson(em);
			return Response.status(Response.Status.NOT_FOUND).entity(ejson).build();

		} catch (DocumentAlreadyExistsException e) {
			ErrorModel em = new ErrorModel(409, "Data already exists", e.getMessage());
			String ejson = gson.toJson(em);
			return Response.status(Response.Status.CONFLICT).entity(ejson).build();

		} catch (Exception e) {
			ErrorModel em = new ErrorModel(500, "Something wrong in DB", e.getMessage());
			String ejson = new Gson().toJson(em);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ejson).build();
		} finally {
			if (cluster != null) {
				cluster.disconnect();
			}
		}

		return Response.status(Response.Status.NO_CONTENT).build();
	}

	/**
	 * Reads the customer first only to learn its phone, then removes the customer document and its
	 * phone index. A missing customer gives 404 through the null get result.
	 */
	public Response deleteCustomerRecord(String id) {

		Gson gson = new Gson();
		Cluster cluster = null;
		try {
			cluster = CouchbaseCluster.create(env, "localhost");
			Bucket bucket = cluster.openBucket("ecom", "<bucket-password>");
			JsonObject content = bucket.get("customer::" + id).content();
			CustomerModel cm = gson.fromJson(content.toString(), CustomerModel.class);
			int phone = cm.getPhone();
			bucket.remove("customer::" + id);
			bucket.remove("customer::phone::" + phone);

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

		return Response.status(Response.Status.NO_CONTENT).build();
	}

	/**
	 * Looks up by phone through the index document, so the 200 body is just {"customerId": ...},
	 * not the customer record itself.
	 */
	public Response getCustomerRecordByQuery(String colName, int phone) {

		Gson gson = new Gson();
		JsonObject content;
		Cluster cluster = null;
		try {
			cluster = CouchbaseCluster.create(env, "localhost");
			Bucket bucket = cluster.openBucket("ecom", "<bucket-password>");
			content = bucket.get("customer::phone::" + phone).content();

		} catch (NullPointerException e) {
			ErrorModel em = new ErrorModel(404, "Data Not Found", e.getMessage());
			String ejson = gson.toJson(em);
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

		return Response.status(Response.Status.OK).entity(content.toString()).build();
	}

}
