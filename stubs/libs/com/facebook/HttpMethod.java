// Stand-in for the Facebook SDK 3 (sign-in service not rebuilt here): the method of a Graph request.
package com.facebook;

public enum HttpMethod {
	GET, POST
}
