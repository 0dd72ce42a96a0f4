/*
 * Returns a fresh random UUID as an uppercase 36-character string with hyphens.
 */
package enterbean;

import java.util.UUID;

public class RandomGUID {

	public static String GUID() {
		return UUID.randomUUID().toString().toUpperCase();
	}
}
