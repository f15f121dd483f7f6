/*
 * Serves the products of one order under customers/{id}/orders/{orderID}/products. Each method
 * forwards the path IDs and, for POST and PUT, a Gson-parsed ProductModel to ProductService and
 * returns its Response unchanged.
 */
package ecom.subhash.couchdb.resource;

import com.google.gson.Gson;

import ecom.subhash.couchdb.model.ProductModel;
import ecom.subhash.couchdb.service.ProductService;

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

@Path("customers/{id}/orders/{orderID}/products")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ProductResource {

	private ProductService ps = new ProductService();

	@POST
	public Response createProduct(String body, @PathParam("id") String id, @PathParam("orderID") String orderID) {
		// Arguments run from the innermost item outward: product data, then order ID, then
		// customer ID. The tests expect 204 with no ID back, so callers find the new product by
		// listing.
		return ps.createProductRecord(new Gson().fromJson(body, ProductModel.class), orderID, id);
	}

	@GET
	public Response getProductList(@PathParam("id") String id, @PathParam("orderID") String orderID) {
		return ps.getProductList(orderID, id);
	}

	@GET
	@Path("{productID}")
	public Response getProduct(@PathParam("id") String id, @PathParam("orderID") String orderID,
			@PathParam("productID") String productID) {
		// The lookup passes productID, orderID and id in that order.
		return ps.getProductByID(productID, orderID, id);
	}

	@PUT
	@Path("{productID}")
	public Response updateProduct(String body, @PathParam("id") String id, @PathParam("orderID") String orderID,
			@PathParam("productID") String productID) {
		// The tests send name, cost and trackingID together and expect all three to read back
		// changed.
		return ps.updateProductRecord(new Gson().fromJson(body, ProductModel.class), productID, orderID, id);
	}

	@DELETE
	@Path("{productID}")
	public Response deleteProduct(@PathParam("id") String id, @PathParam("orderID") String orderID,
			@PathParam("productID") String productID) {
		return ps.deleteProduct(productID, orderID, id);
	}
}
