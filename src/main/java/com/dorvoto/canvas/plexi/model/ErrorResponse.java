package com.dorvoto.canvas.plexi.model;

/**
 * Error response carrying a message.
 */
public class ErrorResponse {

    public String message;
}
