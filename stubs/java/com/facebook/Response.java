// Stand-in for the Facebook SDK 3.x Response (com.facebook.Response): the answer the stand-in graph gives.
package com.facebook;

public class Response {
    private final Object graphObject;

    Response(Object graphObject) {
        this.graphObject = graphObject;
    }

    public <T> T getGraphObjectAs(Class<T> graphObjectClass) {
        return graphObjectClass.isInstance(graphObject) ? graphObjectClass.cast(graphObject) : null;
    }
}
