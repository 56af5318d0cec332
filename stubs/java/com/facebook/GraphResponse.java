package com.facebook;

/**
 * Stand-in for the Facebook SDK's GraphResponse: passed along with a Graph reply; the app reads
 * nothing from it.
 */
public class GraphResponse {
}
