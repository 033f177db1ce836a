/*
 * Returns the transforms available for a client request as a list, raising NotFoundException with
 * the request's text instead of returning an empty one. Callers therefore get either a non-empty
 * list or the exception.
 */
package app.cache2;

import app.account.Account2;
import app.cache.engine.CachedResponseHandler;
import app.client.ClientRequest;

import com.velledex.common.config.AppConfig;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.LinkedList;
import java.util.List;

public abstract class TransformSelector {

	public static List getAvailableTransforms(Account2 account, AppConfig appConfig,
			ClientRequest client, CachedResponseHandler.LazyResponseLoader lazyResponseLoader)
			throws NotFoundException {

		List rval = new LinkedList();

		if (rval.size() == 0) {
			throw new NotFoundException("No transforms available for request: "
					+ client.toString());
		}

		return rval;
	}

}
