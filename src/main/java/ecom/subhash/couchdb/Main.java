/*
 * Starts a Grizzly HTTP server at BASE_URI that serves the JAX-RS resources found in the resource
 * package, and then keeps the process alive until it is killed.
 */
package ecom.subhash.couchdb;

import java.net.URI;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

public class Main {

	public static final String BASE_URI = "http://localhost:8080/";

	public static HttpServer startServer() {
		ResourceConfig rc = new ResourceConfig().packages("ecom.subhash.couchdb.resource");
		return GrizzlyHttpServerFactory.createHttpServer(URI.create(BASE_URI), rc);
	}

	public static void main(String[] args) throws InterruptedException {
		startServer();
		System.out.println("The API is served at " + BASE_URI + "; stop it with Ctrl-C");
		// Joining its own thread never returns, so main blocks forever while the server threads
		// handle requests.
		Thread.currentThread().join();
	}
}
