package com.valrilin.Domain;

/**
 * Enum for the codes returned on successful or failed http requests.
 */
public enum StatusCode {

	/**
	 * Everything went fine.
	 */
	OK, 
	
	/**
	 * Unable to process request.
	 */
	ERROR, 
	
	/**
	 * Unable to authorize the request to the given endpoint.
	 */
	FORBIDDEN


}
