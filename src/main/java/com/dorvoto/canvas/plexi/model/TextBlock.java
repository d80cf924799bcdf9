/*
 * Single block of text content held as one string.
 */
package com.dorvoto.canvas.plexi.model;

public class TextBlock {
    public String text;
}
