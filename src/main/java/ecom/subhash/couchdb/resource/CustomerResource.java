/*
 * Maps the customers endpoints onto CustomerService. Each method turns path, query or JSON body
 * input into one service call and returns that call's Response unchanged. Request bodies are
 * parsed with Gson into CustomerModel before the call.
 */
package ecom.subhash.couchdb.resource;

import com.google.gson.Gson;

import ecom.subhash.couchdb.model.CustomerModel;
import ecom.subhash.couchdb.service.CustomerService;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("customers")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class CustomerResource {

	/**
	 * JAX-RS creates a resource per request by default, so each request also gets its own service
	 * object.
	 */
	private CustomerService cs = new CustomerService();

	@POST
	public Response createCustomer(String body) {
		return cs.createCustomerRecord(new Gson().fromJson(body, CustomerModel.class));
	}

	@GET
	@Path("{id}")
	public Response getCustomer(@PathParam("id") String id) {
		return cs.getCustomerRecord(id);
	}

	@PUT
	@Path("{id}")
	public Response updateCustomer(String body, @PathParam("id") String id) {
		return cs.updateCustomerRecord(new Gson().fromJson(body, CustomerModel.class), id);
	}

	@DELETE
	@Path("{id}")
	public Response deleteCustomer(@PathParam("id") String id) {
		return cs.deleteCustomerRecord(id);
	}

	@GET
	public Response getCustomerByPhone(@QueryParam("phone") int phone) {
		// If the phone query parameter is absent, JAX-RS passes 0 for the int.
		return cs.getCustomerRecordByQuery("phone", phone);
	}
}
