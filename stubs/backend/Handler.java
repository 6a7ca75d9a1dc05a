// Part of the backend replacement for local runs and tests.
package backend;

import com.fasterxml.jackson.databind.node.ObjectNode;

/** One API method. Returns the payload keys placed at the root of the success reply (null = none). */
@FunctionalInterface
public interface Handler {
    ObjectNode handle(Call call) throws ApiError;
}
