/*
 * Starts one CouchbaseMock bucket and the Jersey server once for the class, then drives the
 * endpoints with a JAX-RS client. Tests share the server, the mock and a rising phone counter.
 * Each test therefore builds its own customer with a fresh phone and does not depend on the order
 * in which tests run.
 */
package ecom.subhash.couchdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.couchbase.mock.Bucket.BucketType;
import com.couchbase.mock.BucketConfiguration;
import com.couchbase.mock.CouchbaseMock;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.glassfish.grizzly.http.server.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each job of the API over HTTP, against Main's server and CouchbaseMock standing in for Couchbase Server. */
public class ApiTest {

	private static CouchbaseMock mock;
	private static HttpServer server;
	private static WebTarget api;
	/**
	 * Bumped before each new registration, so the value is always the last phone registered.
	 */
	private static int phone = 7000000;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 is passed here, and the port actually used is read back through getHttpPort.
		startMock(0);
		// Set before startServer so the Couchbase client sees the mock's HTTP port when it
		// connects.
		System.setProperty("com.couchbase.bootstrapHttpDirectPort", Integer.toString(mock.getHttpPort()));
		server = Main.startServer();
		api = ClientBuilder.newClient().target(Main.BASE_URI).path("customers");
	}

	private static void startMock(int port) throws Exception {
		BucketConfiguration bc = new BucketConfiguration();
		bc.name = "ecom";
		bc.password = "<bucket-password>";
		bc.type = BucketType.COUCHBASE;
		bc.numNodes = 1;
		bc.numReplicas = 0;
		bc.numVBuckets = 64;
		mock = new CouchbaseMock(port, Collections.singletonList(bc));
		mock.start();
		mock.waitForStartup();
	}

	@AfterClass
	public static void stop() {
		server.shutdownNow();
		mock.stop();
	}

	private static Response post(WebTarget t, String json) {
		return t.request().post(Entity.json(json));
	}

	private static Response put(WebTarget t, String json) {
		return t.request().put(Entity.json(json));
	}

	/**
	 * get(String.class) throws on a non-2xx status, so these read helpers suit only resources that
	 * exist.
	 */
	private static JsonObject object(WebTarget t) {
		return JsonParser.parseString(t.request().get(String.class)).getAsJsonObject();
	}

	private static JsonArray array(WebTarget t) {
		return JsonParser.parseString(t.request().get(String.class)).getAsJsonArray();
	}

	private static int errorCode(Response r) {
		return JsonParser.parseString(r.readEntity(String.class)).getAsJsonObject().get("errorCode").getAsInt();
	}

	/**
	 * Counts live threads whose names start with cb-core; if the count rises and does not fall
	 * back, connections were left open.
	 */
	private static long coreThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("cb-core")).count();
	}

	private static WebTarget newCustomer() {
		// The phone is bumped first, so the body carries the new value: 7000001 on the first call.
		Response r = post(api, "{\"phone\":" + (++phone) + "}");
		assertEquals(201, r.getStatus());
		// Creating a customer answers 201 and puts the new ID in a customerID header, not in the
		// body.
		return api.path(r.getHeaderString("customerID"));
	}

	private static WebTarget newOrder(WebTarget customer) {
		// Creating an order returns no ID, so the newest order is taken to be the last entry in
		// the list.
		assertEquals(201, post(customer.path("orders"), "").getStatus());
		JsonArray orders = array(customer.path("orders"));
		return customer.path("orders").path(orders.get(orders.size() - 1).getAsJsonObject().get("orderID").getAsString());
	}

	private static WebTarget newProduct(WebTarget order, String name) {
		// Creating a product answers 204 rather than 201, and the new product is likewise the last
		// list entry.
		assertEquals(204, post(order.path("products"), "{\"productName\":\"" + name + "\",\"cost\":2.5}").getStatus());
		JsonArray products = array(order.path("products"));
		return order.path("products").path(products.get(products.size() - 1).getAsJsonObject().get("productID").getAsString());
	}

	@Test
	public void registerAndReadCustomer() {
		WebTarget customer = newCustomer();
		JsonObject read = object(customer);
		assertEquals(phone, read.get("phone").getAsInt());
		assertEquals(customer.getUri().getPath(), "/customers/" + read.get("myZoneID").getAsString());
		assertEquals(0, read.getAsJsonArray("orders").size());
	}

	@Test
	public void updateCustomerKeepsOrdersAndId() {
		WebTarget customer = newCustomer();
		newOrder(customer);
		// A PUT with an empty orders list must not erase the order placed just before it.
		assertEquals(204, put(customer, "{\"phone\":" + phone + ",\"orders\":[]}").getStatus());
		JsonObject read = object(customer);
		assertEquals(1, read.getAsJsonArray("orders").size());
		assertEquals(customer.getUri().getPath(), "/customers/" + read.get("myZoneID").getAsString());
		// After the phone changes, the new number finds this customer through a customerId field
		// and the old number gives 404.
		assertEquals(204, put(customer, "{\"phone\":" + (++phone) + "}").getStatus());
		assertEquals(customer.getUri().getPath(), "/customers/" + object(api.queryParam("phone", phone)).get("customerId").getAsString());
		assertEquals(404, api.queryParam("phone", phone - 1).request().get().getStatus());
		assertEquals(204, customer.request().delete().getStatus());
	}

	@Test
	public void deleteCustomerFreesPhone() {
		WebTarget customer = newCustomer();
		// After a delete, both the ID and the phone give 404, and the same phone can be registered
		// again.
		assertEquals(204, customer.request().delete().getStatus());
		assertEquals(404, customer.request().get().getStatus());
		assertEquals(404, api.queryParam("phone", phone).request().get().getStatus());
		assertEquals(201, post(api, "{\"phone\":" + phone + "}").getStatus());
	}

	@Test
	public void findCustomerByPhone() {
		WebTarget customer = newCustomer();
		JsonObject found = object(api.queryParam("phone", phone));
		assertEquals(customer.getUri().getPath(), "/customers/" + found.get("customerId").getAsString());
	}

	@Test
	public void placeListAndReadOrders() throws Exception {
		WebTarget customer = newCustomer();
		WebTarget first = newOrder(customer);
		WebTarget second = newOrder(customer);
		assertNotEquals(first.getUri(), second.getUri());
		assertEquals(2, array(customer.path("orders")).size());
		// Eight concurrent posts to one customer; not all need to succeed, but each 201 must add
		// exactly one order.
		List<Future<Response>> posts = new ArrayList<Future<Response>>();
		for (int i = 0; i < 8; i++) {
			posts.add(customer.path("orders").request().async().post(Entity.json("")));
		}
		// Starts at the two orders placed above; if six of the eight posts get 201, the list must
		// hold 8.
		int placed = 2;
		for (Future<Response> f : posts) {
			placed += f.get().getStatus() == 201 ? 1 : 0;
		}
		assertEquals(placed, array(customer.path("orders")).size());
		JsonObject order = object(first);
		// A new order starts as shipped "Not Yet" with status "Created".
		assertEquals("Not Yet", order.get("orderShipped").getAsString());
		assertEquals("Created", order.get("orderStatus").getAsString());
	}

	@Test
	public void updateOrder() {
		WebTarget order = newOrder(newCustomer());
		assertEquals(204, put(order, "{\"orderShipped\":\"Yes\",\"orderStatus\":\"Shipped\"}").getStatus());
		JsonObject read = object(order);
		assertEquals("Yes", read.get("orderShipped").getAsString());
		assertEquals("Shipped", read.get("orderStatus").getAsString());
	}

	@Test
	public void deleteOrder() {
		WebTarget customer = newCustomer();
		WebTarget order = newOrder(customer);
		newOrder(customer);
		assertEquals(204, order.request().delete().getStatus());
		assertEquals(404, order.request().get().getStatus());
		assertEquals(1, array(customer.path("orders")).size());
	}

	@Test
	public void addListAndReadProducts() {
		WebTarget order = newOrder(newCustomer());
		WebTarget pen = newProduct(order, "Pen");
		newProduct(order, "Ink");
		assertEquals(2, array(order.path("products")).size());
		assertEquals("Pen", object(pen).get("productName").getAsString());
	}

	@Test
	public void updateProduct() {
		WebTarget product = newProduct(newOrder(newCustomer()), "Pen");
		assertEquals(204, put(product, "{\"productName\":\"Pencil\",\"cost\":1.25,\"trackingID\":\"TR9\"}").getStatus());
		JsonObject read = object(product);
		assertEquals("Pencil", read.get("productName").getAsString());
		// A delta of 0 works because 1.25 is exact in binary, so the cost must round-trip
		// unchanged.
		assertEquals(1.25, read.get("cost").getAsDouble(), 0);
		assertEquals("TR9", read.get("trackingID").getAsString());
	}

	@Test
	public void removeProduct() {
		WebTarget order = newOrder(newCustomer());
		WebTarget pen = newProduct(order, "Pen");
		newProduct(order, "Ink");
		assertEquals(204, pen.request().delete().getStatus());
		assertEquals(404, pen.request().get().getStatus());
		assertEquals(1, array(order.path("products")).size());
	}

	@Test
	public void phoneRegisteredTwiceConflicts() {
		newCustomer();
		// Registering the phone just used again gives 409, both as the HTTP status and as the
		// errorCode in the body.
		Response r = post(api, "{\"phone\":" + phone + "}");
		assertEquals(409, r.getStatus());
		assertEquals(409, errorCode(r));
		// phone - 1 is the first customer's number, because newCustomer bumps the counter before
		// registering.
		r = put(newCustomer(), "{\"phone\":" + (phone - 1) + "}");
		assertEquals(409, r.getStatus());
		assertEquals(409, errorCode(r));
	}

	@Test
	public void unknownCustomerOrderOrProductIsNotFound() throws Exception {
		WebTarget customer = newCustomer();
		WebTarget order = newOrder(customer);
		long threads = coreThreads();
		// Unknown IDs at each level: a customer, an order of a real customer and a product of a
		// real order.
		WebTarget[] unknown = { api.path("cust0"), customer.path("orders").path("ord0"), order.path("products").path("prd0") };
		for (WebTarget t : unknown) {
			Response r = t.request().get();
			assertEquals(t.getUri().toString(), 404, r.getStatus());
			assertEquals(404, errorCode(r));
		}
		// Waits up to 50 × 100 ms = 5 s for threads started by the failed lookups to end.
		for (int i = 0; i < 50 && coreThreads() > threads; i++) {
			Thread.sleep(100);
		}
		assertTrue("connections left open", coreThreads() <= threads);
	}

	@Test
	public void databaseDownIsAnError() throws Exception {
		// Saved so the mock comes back on the port the server's client was told to use.
		int port = mock.getHttpPort();
		WebTarget order = api.path("cust0").path("orders").path("ord0");
		mock.stop();
		try {
			// These IDs do not exist, but with the database down the test expects 500 rather than
			// 404.
			Response[] down = { post(api, "{\"phone\":" + (++phone) + "}"), put(order, "{\"orderStatus\":\"Shipped\"}") };
			for (Response r : down) {
				assertEquals(500, r.getStatus());
				assertEquals(500, errorCode(r));
			}
		} finally {
			// Restarted in finally so later tests, which share the mock, still find it even if an
			// assertion here fails.
			startMock(port);
		}
	}
}
