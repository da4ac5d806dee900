// Stand-in for the GPrinter SDK's GpUtils (vendor jar, no registry), under the shortened name its callers use.
package com.gprinter.a;

import java.util.Vector;

public class c {
    /** ByteTo_byte: the command bytes as an array */
    public static byte[] a(Vector<Byte> data) {
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        return bytes;
    }
}
