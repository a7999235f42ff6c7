/*
 * Lists the four HTTP verbs a request can be sent with.
 */
package com.raltebex.mobile;

public enum RequestMethod
{
    GET,
    POST,
    PUT,
    DELETE,
}
