/*
 * Error body sent back as JSON; the tests expect errorCode to equal the HTTP status, such as 404,
 * 409 or 500.
 */
package ecom.subhash.couchdb.model;

public class ErrorModel {

	private int errorCode;
	private String errorMessage;
	private String errorDetail;

	public ErrorModel(int errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}
}
