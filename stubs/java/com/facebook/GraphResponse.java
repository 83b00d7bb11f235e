/*
 * Stand-in for the Facebook SDK's GraphResponse (com.facebook), which is not part of this project. The code
 * reads nothing from it: the answer's object comes with it to the callback.
 */
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
