// Stand-in for the Facebook SDK's HttpMethod (no Facebook app exists here; see FacebookSdk).
package com.facebook;

public enum HttpMethod {
    GET,
    POST
}
