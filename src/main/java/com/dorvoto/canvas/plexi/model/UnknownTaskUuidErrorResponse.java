/*
 * Error response carrying a message and the last known uuid.
 */
package com.dorvoto.canvas.plexi.model;

public class UnknownTaskUuidErrorResponse {

    public String message;
    public String last_known_uuid;
}
