package com.dorvoto.api.gson;

/**
 * Class returned by GSON when the server throws an error
 */
public class Error {
    String message;
}
