/*
 * Mutable holder of a URI whose path and query methods replace the held URI with an extended one
 * and return the same builder for chaining, so callers that reuse a base take a clone first. Both
 * rebuild the URI from its components so the new part is quoted, then reattach the raw query and
 * fragment as text so that parts already encoded are not encoded again.
 */
package de.drariren.csc.utils.rest.client;

import java.net.URI;
import java.net.URISyntaxException;

public class URIBuilder {
	private URI uri;

	public URIBuilder(URI uri) {
		this.uri = uri;
	}

	public URIBuilder(String uri) {
		this.uri = URI.create(uri);
	}

	private URI buildURIFromComponents(String scheme,
									   String userInfo,
									   String host,
									   int port,
									   String path,
									   String query,
									   String fragment) {
		try {
			return new URI(scheme, userInfo, host, port, path, query, fragment);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("URI can't be build", e);
		}
	}

	private URI withRawQuery(String path, String rawQuery) {
		URI base = buildURIFromComponents(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), path,
				null, null);
		String rawFragment = uri.getRawFragment();
		return URI.create(base.toString() + (rawQuery != null ? "?" + rawQuery : "")
				+ (rawFragment != null ? "#" + rawFragment : ""));
	}

	/**
	 * Joins the paths with exactly one slash at the seam: /api + x and /api/ + /x both become
	 * /api/x. With no current path, x becomes /x.
	 */
	public URIBuilder path(String path) {
		String pathToAppend = path.trim();
		boolean pathStartsWithSlash = pathToAppend.startsWith("/");

		String currentPath = uri.getPath();
		if (currentPath != null && !currentPath.isEmpty()) {
			boolean currentPathEndWithSlash = currentPath.endsWith("/");

			if (currentPathEndWithSlash) {
				if (pathStartsWithSlash) {
					pathToAppend = pathToAppend.substring(1); // skip / (don't add)
				}
			} else {
				// neither side has a slash: add one
				if (!pathStartsWithSlash) {
					pathToAppend = "/" + pathToAppend;
				}
			}

			uri = withRawQuery(currentPath + pathToAppend, uri.getRawQuery());
			return this;
		} else {
			if (!pathStartsWithSlash) {
				pathToAppend =  "/" + pathToAppend;
			}

			uri = withRawQuery(pathToAppend, uri.getRawQuery());
			return this;
		}
	}

	public URIBuilder query(String query) {
		String currentQuery = uri.getRawQuery();
		// The URI constructor quotes the new query, and an existing query is joined to it with &,
		// so a=1 plus "b=x y" gives a=1&b=x%20y.
		query = buildURIFromComponents(null, null, null, -1, null, query, null).getRawQuery();
		if (currentQuery != null && !currentQuery.isEmpty()) {
			query = currentQuery + "&" + query;
		}

		uri = withRawQuery(uri.getPath(), query);
		return this;
	}

	public URI build() {
		return uri;
	}

	@Override
	public URIBuilder clone() {
		return new URIBuilder(uri);
	}
}
