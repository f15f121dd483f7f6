/*
 * Adds, lists, reads, updates and deletes products kept inside the orders of a customer, where
 * each customer is one JSON document stored under the key "customer::" plus the id. Each public
 * method opens its own cluster connection on the shared environment, loads the customer and turns
 * it into a CustomerModel with Gson, then finds the order and, where needed, the product by a
 * case-insensitive id match. Read methods return the match as JSON with 200. Write methods change
 * the object graph, serialize the whole customer and replace the document using the CAS value from
 * the read. Any NullPointerException and a missing order or product give a 404 ErrorModel body,
 * other exceptions give 500, and the connection is always disconnected in finally.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * Holds no per-instance state; every method builds its own Gson, cluster and bucket, so calls do
 * not share connections.
 */
public class ProductService {

	// one environment for every call: a cluster that owns its environment can hang on disconnect
	private static final CouchbaseEnvironment env = DefaultCouchbaseEnvironment.create();
	
		
	public Response createProductRecord(ProductModel pm, String orderId, String id)
	{
		Gson gson = new Gson();
		OrderModel om1 = new OrderModel();
		List<ProductModel> pml = new ArrayList<ProductModel>();
		
		Random rand = new Random();
		// nextInt(90000) yields 0..89999, and adding 10000 gives 10000..99999, so ids run from
		// "prd10000" (draw 0) to "prd99999" (draw 89999), always five digits after the prefix.
		String prdId = "prd" + Integer.toString(rand.nextInt((99999 - 10000) + 1) + 10000);
	    
		Cluster cluster = null;
		try{
		
			// A fresh cluster is created per call and disconnected in finally, so connections do
			// not build up; the static environment outlives it and is not shut down here.
			cluster = CouchbaseCluster.create(env, "localhost");
			
			Bucket bucket = cluster.openBucket("ecom","<bucket-password>");
			
			// The whole document is kept, not just its content, because its CAS value is needed
			// for the replace below.
			JsonDocument doc = bucket.get("customer::"+id);
			JsonObject content = doc.content();
			
			CustomerModel cm = gson.fromJson(content.toString(), CustomerModel.class);
			
			pm.setProductID(prdId);
			
			Boolean found = false;
			
			List<OrderModel> oml = cm.getOrders();
			// The first order whose id matches wins; a stored order with a null id throws
			// NullPointerException here and ends as a 404.
			for(OrderModel omm: oml)
			{
				String tmpOrderId = omm.getOrderID();
				if(tmpOrderId.equalsIgnoreCase(orderId))
				{
					om1 = omm;
					// Removing from the list during a for-each is only safe because of the break
					// right after it, since the iterator is never advanced again.
					oml.remove(omm);
					found = true;
					break;
				}
			}
			
			// Throwing the library's DocumentDoesNotExistException sends a missing order down the
			// same 404 path as a missing document, with the message telling them apart.
			if(found.equals(false))
			{
					throw(new DocumentDoesNotExistException(" Order does not exist"));
			}
			
			pml = om1.getProducts();
			pml.add(pm);
			om1.setProducts(pml);
			// The order is appended back at the end, so its position changes: orders [A, B, C]
			// with A targeted are saved as [B, C, A].
			oml.add(om1);
			cm.setOrders(oml);
			
				
			String json = gson.toJson(cm);
			// Passing the CAS read earlier makes replace fail if the document changed in between;
			// that mismatch is not caught specially and becomes a 500.
			RawJsonDocument rjsondoc = RawJsonDocument.create("customer::"+id,json,doc.cas());
			bucket.replace(rjsondoc);
			
			
		}
		
		catch(NullPointerException e)
		{
			ErrorModel em = new ErrorModel(404,"Data Not Found", e.getMessage());
			String ejson = gson.toJson(em);
			return Response.status(Status.NOT_FOUND).entity(ejson).build();			
		}

		catch(DocumentDoesNotExistException e)
		{
			ErrorModel em = new ErrorModel(404,"Document Does not exist", e.getMessage());
			String ejson = new Gson().toJson(em);
			return Response.status(Status.NOT_FOUND).entity(ejson).build();
		}
		
		catch(Exception e)
		{
			ErrorModel em = new ErrorModel(500,"Something wrong in DB", e.getMessage());
			String ejson = new Gson().toJson(em);
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(ejson).build();
		}
		finally
		{
			// The cluster is still null when CouchbaseCluster.create itself threw, so there is
			// nothing to disconnect.
			if(cluster != null)
			{
				cluster.disconnect();
			}
		}
		
		// Reached only when the try block finished without an exception; 204 carries no body.
		return Response.status(Status.NO_CONTENT).build();
	}
	
	
	/**
	 * Removes the first product whose id matches case-insensitively from the first matching order,
	 * then writes the whole customer back under the read CAS.
	 */
	public Response deleteProduct(String ProductID, String orderID , String id)
	{
		
		Gson gson = new Gson();
		OrderModel myom = new OrderModel();
		ProductModel pm = new ProductModel();
			
		Cluster cluster = null;
		try{
		
			cluster = CouchbaseCluster.create(env, "localhost");
			
			Bucket bucket = cluster.openBucket("ecom","<bucket-password>");
			
			JsonDocument doc = bucket.get("customer::"+id);
			JsonObject content = doc.content();
			
			CustomerModel cm = gson.fromJson(content.toString(), CustomerModel.class);
			
			Boolean found = false;
			Boolean pfound = false;
		
			List<OrderModel> oml = cm.getOrders();
			for(OrderModel omm: oml)
			{
				String orderId = omm.getOrderID();
				
				if(orderId.equalsIgnoreCase(orderID))
				{
					myom = omm;
					found = true;
					break;
				}
			}
			
			if(found.equals(false))
			{
					// Order and product lookups throw the same exception type, so both map to the
					// 404 "Document Does not exist" body and differ only in message.
					throw(new DocumentDoesNotExistException(" Order does not exist"));
			}
			
			List<ProductModel> pmll = myom.getProducts();
			
			for(ProductModel pmmm: pmll)
			{
				String prdId = pmmm.getProductID();
				if(prdId.equalsIgnoreCase(ProductID))
				{
					// Same remove-then-break pattern as in createProductRecord; the order itself
					// stays in its place in the list.
					pmll.remove(pmmm);
					pfound = true;
					break;
				}
			}
			
			if(pfound.equals(false))
			{
					throw(new DocumentDoesNotExistException(" Product does not exist"));
			}
			
				
			String jsonn = gson.toJson(cm);
			RawJsonDocument rjsondoc = RawJsonDocument.create("customer::"+id,jsonn,doc.cas());
			// replace also fails if the document was deleted since the read, which the
			// DocumentDoesNotExistException handler turns into a 404.
			bucket.replace(rjsondoc);
			
			
		}
		
		catch(NullPointerException e)
		{
			ErrorModel em = new ErrorModel(404,"Data Not Found", e.getMessage());
			String ejson = gson.toJson(em);
			return Response.status(Status.NOT_FOUND).entity(ejson).build();			
		}

		catch(DocumentDoesNotExistException e)
		{
			// This handler must stay above the catch for Exception, or Java rejects it as
			// unreachable.
			ErrorModel em = new ErrorModel(404,"Document Does not exist", e.getMessage());
			String ejson = new Gson().toJson(em);
			return Response.status(Status.NOT_FOUND).entity(ejson).build();
		}
		
		catch(Exception e)
		{
			ErrorModel em = new ErrorModel(500,"Something wrong in DB", e.getMessage());
			String ejson = new Gson().toJson(em);
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(ejson).build();
		}
		finally
		{
			if(cluster != null)
			{
				cluster.disconnect();
			}
		}
		
		return Response.status(Status.NO_CONTENT).build();
	}
	
	
	/**
	 * Read-only, so no CAS is kept and nothing is written back; the order's products are returned
	 * as a JSON array with 200.
	 */
	public Response getProductList(String OrderID, String id)
	{
		Gson gson = new Gson();
		OrderModel myom = new OrderModel();
		List<ProductModel> mypm = new ArrayList<ProductModel>();
			
		Cluster cluster = null;
		try{
		
			cluster = CouchbaseCluster.create(env, "localhost");
			
			Bucket bucket = cluster.openBucket("ecom","<bucket-password>");
			
			// Chaining content() onto get means a missing customer surfaces as a
			// NullPointerException and the "Data Not Found" 404.
			JsonObject content = bucket.get("customer::"+id).content();
			
			CustomerModel cm = gson.fromJson(content.toString(), CustomerModel.class);
			
			Boolean found = false;
		
			List<OrderModel> oml = cm.getOrders();
			for(OrderModel omm: oml)
			{
				String orderId = omm.getOrderID();
				
				if(orderId.equalsIgnoreCase(OrderID))
				{
					myom = omm;
					found = true;
					break;
				}
			}
			
			if(found.equals(false))
			{
					throw(new DocumentDoesNotExistException(" Order does not exist"));
			}
			
			mypm = myom.getProducts();
			
			
			
			
		}
		
		catch(NullPointerException e)
		{
			ErrorModel em = new ErrorModel(404,"Data Not Found", e.getMessage());
			String ejson = gson.toJson(em);
			return Response.status(Status.NOT_FOUND).entity(ejson).build();			
		}

		catch(DocumentDoesNotExistException e)
		{
			ErrorModel em = new ErrorModel(404,"Document Does not exist", e.getMessage());
			String ejson = new Gson().toJson(em);
			return Response.status(Status.NOT_FOUND).entity(ejson).build();
		}
		
		catch(Exception e)
		{
			ErrorModel em = new ErrorModel(500,"Something wrong in DB", e.getMessage());
			String ejson = new Gson().toJson(em);
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(ejson).build();
		}
		finally
		{
			if(cluster != null)
			{
				cluster.disconnect();
			}
		}
		
		
		
		// Serializing after finally is fine because every failure path has already returned; a
		// null list would serialize as the JSON literal null.
		String json = gson.toJson(mypm);
		return Response.status(Status.OK).entity(json).build();
	}
	
	
	/**
	 * Returns the first product in the first matching order whose id equals productID ignoring
	 * case, or a 404 when the order or product is absent.
	 */
	public Response getProductByID(String productID,String OrderID, String id)
	{
		Gson gson = new Gson();
		OrderModel myom = new OrderModel();
		ProductModel mypm = new ProductModel();
			
		Cluster cluster = null;
		try{
		
			cluster = CouchbaseCluster.create(env, "localhost");
			
			Bucket bucket = cluster.openBucket("ecom","<bucket-password>");
			
			JsonObject content = bucket.get("customer::"+id).content();
			
			CustomerModel cm = gson.fromJson(content.toString(), CustomerModel.class);
			
			Boolean found = false;
			Boolean pfound = false;
		
			List<OrderModel> oml = cm.getOrders();
			for(OrderModel omm: oml)
			{
				String orderId = omm.getOrderID();
				
				if(orderId.equalsIgnoreCase(OrderID))
				{
					myom = omm;
					found = true;
					break;
				}
			}
			
			if(found.equals(false))
			{
					throw(new DocumentDoesNotExistException(" Order does not exist"));
			}
			
			List<ProductModel> pmll = myom.getProducts();
			
			for(ProductModel pmmm: pmll)
			{
				String prdId = pmmm.getProductID();
				if(prdId.equalsIgnoreCase(productID))
				{
					// Only a reference to the stored product is kept; the default ProductModel
					// made above is never returned, since a miss throws instead.
					mypm = pmmm;
					pfound = true;
					break;
				}
			}
			
			if(pfound.equals(false))
			{
					throw(new DocumentDoesNotExistException(" Product does not exist"));
			}
			
				
			
			
		}
		
		catch(NullPointerException e)
		{
			ErrorModel em = new ErrorModel(404,"Data Not Found", e.getMessage());
			String ejson = gson.toJson(em);
			return Response.status(Status.NOT_FOUND).entity(ejson).build();			
		}

		catch(DocumentDoesNotExistException e)
		{
			ErrorModel em = new ErrorModel(404,"Document Does not exist", e.getMessage());
			String ejson = new Gson().toJson(em);
			return Response.status(Status.NOT_FOUND).entity(ejson).build();
		}
		
		catch(Exception e)
		{
			ErrorModel em = new ErrorModel(500,"Something wrong in DB", e.getMessage());
			String ejson = new Gson().toJson(em);
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(ejson).build();
		}
		finally
		{
			if(cluster != null)
			{
				cluster.disconnect();
			}
		}
		
		
		
		String json = gson.toJson(mypm);
		return Response.status(Status.OK).entity(json).build();
	}
	
	
	/**
	 * Overwrites the name, cost and tracking id of one stored product with the values from pm,
	 * keeps its product id, and saves the customer under the read CAS.
	 */
	public Response updateProductRecord(ProductModel pm, String productID, String orderID , String id)
	{
		Gson gson = new Gson();
		OrderModel myom = new OrderModel();
		ProductModel mypm = new ProductModel();
			
		Cluster cluster = null;
		try{
		
			cluster = CouchbaseCluster.create(env, "localhost");
			
			Bucket bucket = cluster.openBucket("ecom","<bucket-password>");
			
			JsonDocument doc = bucket.get("customer::"+id);
			JsonObject content = doc.content();
			
			CustomerModel cm = gson.fromJson(content.toString(), CustomerModel.class);
			
			Boolean found = false;
			Boolean pfound = false;
		
			List<OrderModel> oml = cm.getOrders();
			for(OrderModel omm: oml)
			{
				String orderId = omm.getOrderID();
				
				if(orderId.equalsIgnoreCase(orderID))
				{
					myom = omm;
					found = true;
					break;
				}
			}
			
			if(found.equals(false))
			{
					throw(new DocumentDoesNotExistException(" Order does not exist"));
			}
			
			List<ProductModel> pmll = myom.getProducts();
			
			for(ProductModel pmmm: pmll)
			{
				String prdId = pmmm.getProductID();
				if(prdId.equalsIgnoreCase(productID))
				{
					mypm = pmmm;
					pfound = true;
					break;
				}
			}
			
			if(pfound.equals(false))
			{
					throw(new DocumentDoesNotExistException(" Product does not exist"));
			}
			
				
			// Only these three fields are copied, so any other field of pm is ignored and the
			// stored product keeps its own values for them.
			mypm.setProductName(pm.getProductName());
			mypm.setCost(pm.getCost());
			mypm.setTrackingID(pm.getTrackingID());
			
			// The whole customer is serialized again, so every other order and product is written
			// back as it was read.
			String jsonn = gson.toJson(cm);
			RawJsonDocument rjsondoc = RawJsonDocument.create("customer::"+id,jsonn,doc.cas());
			bucket.replace(rjsondoc);
			
			
		}
		
		catch(NullPointerException e)
		{
			ErrorModel em = new ErrorModel(404,"Data Not Found", e.getMessage());
			String ejson = gson.toJson(em);
			return Response.status(Status.NOT_FOUND).entity(ejson).build();			
		}

		catch(DocumentDoesNotExistException e)
		{
			ErrorModel em = new ErrorModel(404,"Document Does not exist", e.getMessage());
			String ejson = new Gson().toJson(em);
			return Response.status(Status.NOT_FOUND).entity(ejson).build();
		}
		
		catch(Exception e)
		{
			ErrorModel em = new ErrorModel(500,"Something wrong in DB", e.getMessage());
			String ejson = new Gson().toJson(em);
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(ejson).build();
		}
		finally
		{
			if(cluster != null)
			{
				cluster.disconnect();
			}
		}
	
		
		
		// As with the other writes, 204 is returned only after a successful replace.
		return Response.status(Status.NO_CONTENT).build();
	}

	
}
