/*
 * Creates documents and elements and converts documents to and from JSON strings. Documents,
 * ellipses, rectangles and rasters take integer frame sizes, paths are built from one segment or a
 * list of them, and text takes its content and a vertical origin.
 */
package com.dorvoto.canvas.elements;

import com.dorvoto.canvas.util.PathSegment;

import java.util.List;

public interface ElementFactory {

    CanvasDocument deserialize(String jsonString);

    String serialize(CanvasDocument document);

    CanvasDocument newDocument(String artboardName, int frameWidth, int frameHeight);

    CanvasElement newGroup();

    CanvasPath newCompoundPath(List<PathSegment> svgPaths);

    CanvasPath newPath(PathSegment segment);

    CanvasShape newEllipse(int frameWidth, int frameHeight);

    CanvasShape newRectangle(int frameWidth, int frameHeight);

    CanvasText newText(String content, int originY);

    CanvasRaster newRaster(String base64DataUri, int frameWidth, int frameHeight, int appHeight);
}
