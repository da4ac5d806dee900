// Stand-in for the GPrinter SDK's LabelCommand (vendor jar, no registry): builds TSPL label
// commands, under the shortened names its callers use. Commands are encoded as GBK.
package com.gprinter.a;

import java.nio.charset.Charset;
import java.util.Vector;

/** Each enum holds only the constants its callers use; a command writes the value of that constant. */
public class d {
    private final Vector<Byte> command = new Vector<Byte>();

    /** BARCODETYPE */
    public enum a_2 {
        CODE128("128");
        private final String value;
        a_2(String value) { this.value = value; }
        public String a() { return value; }
    }

    /** DENSITY */
    public enum d_2 { DNESITY15 }

    /** DIRECTION */
    public enum e { BACKWARD }

    /** EEC (QR error correction level) */
    public enum f { LEVEL_L }

    /** FONTMUL */
    public enum g { MUL_1 }

    /** FONTTYPE */
    public enum h { SIMPLIFIED_CHINESE }

    /** MIRROR */
    public enum j { NORMAL }

    /** READABEL */
    public enum k {
        EANBEL;
        public int a() { return 1; }
    }

    /** ROTATION */
    public enum m {
        ROTATION_0;
        public int a() { return 0; }
    }

    /** SPEED */
    public enum n { SPEED4 }

    private void add(String text) {
        for (byte one : text.getBytes(Charset.forName("GBK"))) {
            command.add(one);
        }
    }

    /** clrCommand */
    public void a() {
        command.clear();
    }

    /** addCls */
    public void b() {
        add("CLS\r\n");
    }

    /** getCommand */
    public Vector<Byte> f() {
        return command;
    }

    /** addSize, in mm */
    public void a(int width, int height) {
        add("SIZE " + width + " mm," + height + " mm\r\n");
    }

    /** addGap, in mm */
    public void a(int gap) {
        add("GAP " + gap + " mm,0 mm\r\n");
    }

    /** addDirection */
    public void a(e direction, j mirror) {
        add("DIRECTION 1,0\r\n");
    }

    /** addReference */
    public void b(int x, int y) {
        add("REFERENCE " + x + "," + y + "\r\n");
    }

    /** addSpeed */
    public void a(n speed) {
        add("SPEED 4\r\n");
    }

    /** addDensity */
    public void a(d_2 density) {
        add("DENSITY 15\r\n");
    }

    /** addPeel */
    public void a(com.gprinter.a.a_2.c peel) {
        add("SET PEEL " + peel + "\r\n");
    }

    /** addTear */
    public void b(com.gprinter.a.a_2.c tear) {
        add("SET TEAR " + tear + "\r\n");
    }

    /** addPrintKey */
    public void e(com.gprinter.a.a_2.c printKey) {
        add("SET PRINTKEY " + printKey + "\r\n");
    }

    /** addText in font TSS24.BF2 (simplified Chinese) */
    public void a(int x, int y, h font, m rotation, g xMul, g yMul, String text) {
        add("TEXT " + x + "," + y + ",\"TSS24.BF2\"," + rotation.a() + ",1,1,\"" + text + "\"\r\n");
    }

    /** addQRCode, automatic encoding mode */
    public void a(int x, int y, f level, int cellWidth, m rotation, String content) {
        add("QRCODE " + x + "," + y + ",L," + cellWidth + ",A," + rotation.a() + ",\"" + content + "\"\r\n");
    }

    /** add1DBarcode, narrow and wide bars 2 dots */
    public void a(int x, int y, a_2 type, int height, k readable, m rotation, String content) {
        add("BARCODE " + x + "," + y + ",\"" + type.a() + "\"," + height + "," + readable.a() + ","
                + rotation.a() + ",2,2,\"" + content + "\"\r\n");
    }

    /** addPrint: m sets, n copies */
    public void c(int sets, int copies) {
        add("PRINT " + sets + "," + copies + "\r\n");
    }
}
