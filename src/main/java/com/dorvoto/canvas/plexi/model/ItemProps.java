/*
 * Wrapper that holds a single item props data object.
 */
package com.dorvoto.canvas.plexi.model;

public class ItemProps {
    public ItemPropsData itemProps;
}
