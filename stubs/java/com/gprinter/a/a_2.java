// Stand-in for the GPrinter SDK's EscCommand (vendor jar, no registry): builds ESC/POS receipt
// commands, under the shortened names its callers use. Text is encoded as GBK.
package com.gprinter.a;

import java.nio.charset.Charset;
import java.util.Vector;

public class a_2 {
    private final Vector<Byte> command = new Vector<Byte>();

    /** ENABLE */
    public enum c { OFF, ON }

    /** FONT */
    public enum d { FONTA, FONTB }

    /** HEIGHT_ZOOM */
    public enum e { MUL_1 }

    /** HRI_POSITION */
    public enum f { NO_PRINT }

    /** JUSTIFICATION */
    public enum g { LEFT, CENTER, RIGHT }

    /** WIDTH_ZOOM */
    public enum j { MUL_1 }

    private void add(int... bytes) {
        for (int one : bytes) {
            command.add((byte) one);
        }
    }

    private void add(String text) {
        for (byte one : text.getBytes(Charset.forName("GBK"))) {
            command.add(one);
        }
    }

    /** addText */
    public void a(String text) {
        add(text);
    }

    /** addPrintAndLineFeed: LF */
    public void b() {
        add(10);
    }

    /** getCommand */
    public Vector<Byte> c() {
        return command;
    }

    /** addSelectDefualtLineSpacing: ESC 2 */
    public void d() {
        add(27, 50);
    }

    /** addSelectJustification: ESC a n */
    public void a(g justification) {
        add(27, 97, justification.ordinal());
    }

    /** addSetCharcterSize: GS ! n, width in the high nibble */
    public void a(j width, e height) {
        add(29, 33, width.ordinal() << 4 | height.ordinal());
    }

    /** addSelectPrintModes: ESC ! n */
    public void a(d font, c emphasized, c doubleHeight, c doubleWidth, c underline) {
        add(27, 33, font.ordinal() | emphasized.ordinal() << 3 | doubleHeight.ordinal() << 4
                | doubleWidth.ordinal() << 5 | underline.ordinal() << 7);
    }

    /** addSelectPrintingPositionForHRICharacters: GS H n */
    public void a(f position) {
        add(29, 72, position.ordinal());
    }

    /** addPrintAndFeedLines: ESC d n */
    public void e(byte lines) {
        add(27, 100, lines);
    }

    /** addSetBarcodeHeight: GS h n */
    public void g(byte height) {
        add(29, 104, height);
    }

    /** addSetBarcodeWidth: GS w n */
    public void h(byte width) {
        add(29, 119, width);
    }

    /** addCODE128: GS k 73 n data; data not led by a code set gets code set B ("{B") */
    public void k(String content) {
        String data = content.startsWith("{") ? content : "{B" + content;
        byte[] bytes = data.getBytes(Charset.forName("GBK"));
        add(29, 107, 73, bytes.length);
        add(data);
    }
}
