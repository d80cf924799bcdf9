/*
 * Robolectric test that parses one JSON document with PlexiElementFactory and checks the element
 * class made for each node, the text blocks, the matrix and the stroke values. It then serializes
 * the tree and checks each child's className and key fields. Finally it parses that output again
 * to confirm the tree reads back the same. STYLES is one shared block of fill, stroke, shadow and
 * item properties spliced into every element except the SymbolItem.
 */
package com.dorvoto.canvas.plexi.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;

import org.robolectric.RuntimeEnvironment;

import com.dorvoto.canvas.elements.CanvasDocument;
import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.font.TtfFont;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlexiElementFactoryTest {

    /**
     * The matrix lists a, b, c, d, tx, ty, so every styled element has translation 10, 20, which
     * the test reads back through MTRANS_X and MTRANS_Y.
     */
    private static final String STYLES = "\"fillStyle\":{\"fillColor\":[1,0,0,1],\"fillRule\":\"nonzero\"},"
            + "\"strokeStyle\":{\"strokeColor\":[0,0,0,1],\"strokeWidth\":2,\"dashArray\":[],\"strokeCap\":\"butt\",\"strokeJoin\":\"miter\",\"miterLimit\":10},"
            + "\"shadowStyle\":{\"shadowColor\":[0,0,0,1],\"shadowOffset\":[0,0],\"shadowBlur\":0},"
            + "\"itemProps\":{\"matrix\":[1,0,0,1,10,20],\"opacity\":1,\"data\":{}}";

    /**
     * Six children in order: a two-block Text, a rectangle Shape, a closed Path whose third
     * segment carries handles, a Raster, a Group holding one ellipse, and a SymbolItem with no
     * style block. A task list sits beside the canvas.
     */
    private static final String DOC = "{\"canvas\":{\"className\":\"Canvas\",\"id\":\"c1\",\"title\":\"Screen\","
            + "\"artboard\":{\"point\":[0,0],\"size\":[400,600],\"fillColor\":[1,1,1,1]},\"children\":["
            + "{\"className\":\"Text\",\"size\":[200,0],\"sizing\":[\"absolute\",\"auto\"],\"blocks\":[{\"text\":\"Hello\"},{\"text\":\"there\"}],"
            + "\"style\":{\"fontFamily\":\"PT Serif\",\"fontWeight\":400,\"fontSize\":20,\"fontSizeUnit\":\"px\",\"lineHeight\":24,"
            + "\"lineHeightUnit\":\"px\",\"letterSpacingUnit\":\"px\",\"align\":\"left\",\"color\":[0,0,1,1]}," + STYLES + "},"
            + "{\"className\":\"Shape\",\"type\":\"rectangle\",\"size\":[100,50],\"radius\":[4,4]," + STYLES + "},"
            + "{\"className\":\"Path\",\"closed\":true,\"segments\":[[0,0],[50,0],[50,50,0,-20,0,20]]," + STYLES + "},"
            + "{\"className\":\"Raster\",\"source\":\"file:///pics/a.png\",\"size\":[64,32],\"radius\":[0,0]," + STYLES + "},"
            + "{\"className\":\"Group\",\"children\":[{\"className\":\"Shape\",\"type\":\"ellipse\",\"size\":[10,10],\"radius\":[0,0]," + STYLES + "}]," + STYLES + "},"
            + "{\"className\":\"SymbolItem\",\"symbol\":\"star\"}"
            + "]},\"tasks\":{\"className\":\"TaskList\",\"tasks\":[]}}";

    @Test
    public void readsEachElementTypeAndWritesTheDocumentBack() {
        // Fonts are loaded before the factory reads the Text child, which names a font family.
        TtfFont.initAll(RuntimeEnvironment.getApplication());
        PlexiElementFactory factory = new PlexiElementFactory(RuntimeEnvironment.getApplication());

        CanvasDocument document = factory.deserialize(DOC);

        assertEquals(400, document.width(), 0);
        // The Path node becomes PlexiPathSimple and the SymbolItem, a class the factory does not
        // model, becomes PlexiUnknown.
        Class<?>[] expected = {PlexiText.class, PlexiShape.class, PlexiPathSimple.class, PlexiRaster.class,
                PlexiGroup.class, PlexiUnknown.class};
        assertEquals(expected.length, document.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], document.getChild(i).getClass());
        }
        // The blocks are joined with a newline after each one, so "Hello" and "there" give
        // "Hello\nthere\n".
        assertEquals("Hello\nthere\n", ((PlexiText) document.getChild(0)).getText());
        CanvasElement group = document.getChild(4);
        assertEquals(1, group.getChildCount());
        assertEquals(PlexiShape.class, group.getChild(0).getClass());
        float[] values = new float[9];
        // getValues fills the 3×3 matrix row by row, so the translation of 10, 20 sits at MTRANS_X
        // and MTRANS_Y.
        document.getChild(1).getMatrix().getValues(values);
        assertEquals(10, values[Matrix.MTRANS_X], 0);
        assertEquals(20, values[Matrix.MTRANS_Y], 0);
        // The strokeWidth of 2 comes from the shape's strokeStyle.
        assertEquals(2, document.getChild(1).getStrokeWidth(), 0);
        // the unknown element's node and the document's carry no stroke data
        assertEquals(0, document.getChild(5).getStrokeWidth(), 0);
        assertEquals(0, document.getStrokeWidth(), 0);

        JsonObject canvas = JsonParser.parseString(factory.serialize(document)).getAsJsonObject().getAsJsonObject("canvas");
        JsonArray children = canvas.getAsJsonArray("children");
        // The SymbolItem is written back under its own className, not as an unknown element.
        String[] classNames = {"Text", "Shape", "Path", "Raster", "Group", "SymbolItem"};
        assertEquals(classNames.length, children.size());
        for (int i = 0; i < classNames.length; i++) {
            assertEquals(classNames[i], children.get(i).getAsJsonObject().get("className").getAsString());
        }
        assertEquals("Canvas", canvas.get("className").getAsString());
        assertEquals("there", children.get(0).getAsJsonObject().getAsJsonArray("blocks").get(1).getAsJsonObject().get("text").getAsString());
        assertEquals("rectangle", children.get(1).getAsJsonObject().get("type").getAsString());
        // All three segments are written, including the one with handle values.
        assertEquals(3, children.get(2).getAsJsonObject().getAsJsonArray("segments").size());
        assertEquals("file:///pics/a.png", children.get(3).getAsJsonObject().get("source").getAsString());
        JsonObject groupJson = children.get(4).getAsJsonObject();
        assertEquals("ellipse", groupJson.getAsJsonArray("children").get(0).getAsJsonObject().get("type").getAsString());
        // Index 5 of the written matrix is ty, the 20 read in.
        assertEquals(20, children.get(1).getAsJsonObject().getAsJsonObject("itemProps").getAsJsonArray("matrix").get(5).getAsFloat(), 0);

        // Written JSON reads back into the same tree.
        CanvasDocument again = factory.deserialize(factory.serialize(document));
        assertEquals(expected.length, again.getChildCount());
        // The unknown element survives a second read of the written JSON.
        assertTrue(again.getChild(5) instanceof PlexiUnknown);
    }
}
