/*
 * Serves one customer's orders under customers/{id}/orders. Each method passes the customer ID
 * from the path, plus the order ID and a Gson-parsed body where there is one, to OrderService and
 * returns its Response as is.
 */
package ecom.subhash.couchdb.resource;

import com.google.gson.Gson;

import ecom.subhash.couchdb.model.OrderModel;
import ecom.subhash.couchdb.service.OrderService;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("customers/{id}/orders")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class OrderResource {

	private OrderService os = new OrderService();

	@GET
	public Response getAllOrders(@PathParam("id") String id) {
		return os.getAllOrders(id);
	}

	@POST
	public Response createOrder(@PathParam("id") String id) {
		// Takes no body; the tests post an empty entity and then find the new order's ID by
		// listing the orders.
		return os.createOrderRecord(id);
	}

	@GET
	@Path("{orderID}")
	public Response getOrder(@PathParam("id") String id, @PathParam("orderID") String orderID) {
		// OrderService takes the order ID before the customer ID, the reverse of their order in
		// the path.
		return os.getSingleOrder(orderID, id);
	}

	@PUT
	@Path("{orderID}")
	public Response updateOrder(String body, @PathParam("id") String id, @PathParam("orderID") String orderID) {
		return os.updateOrder(new Gson().fromJson(body, OrderModel.class), id, orderID);
	}

	@DELETE
	@Path("{orderID}")
	public Response deleteOrder(@PathParam("id") String id, @PathParam("orderID") String orderID) {
		return os.deleteOrderByID(orderID, id);
	}
}
