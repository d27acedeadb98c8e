/* Stand-in for Maverick's com.maverick.multiplex.RequestHandler, written for this project's callers; not the real library. */
package com.maverick.multiplex;

/**
 * Handles the requests of the names it is registered for.
 */
public interface RequestHandler {

	/**
	 * @return <code>true</code> if the request succeeded; its data is then the reply
	 */
	boolean processRequest(Request request, MultiplexedConnection connection);

	void postReply(MultiplexedConnection connection);
}
