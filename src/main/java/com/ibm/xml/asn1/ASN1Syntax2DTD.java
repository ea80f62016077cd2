package com.ibm.xml.asn1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

/**
 * This class makes a DTD from an ASN.1 Syntax.
 *
 */

public class ASN1Syntax2DTD {
    private static final String SEP = System.getProperty("line.separator");
    private Engine engine = null;

    /**
     * This converts ASN.1 syntax definitions into DTD declarations.
     * ASN.1 comments are removed before parsing.
     *
     * @param   in
     *          ASN.1 Syntax into the converter.
     * @param   out
     *          Resultant DTD.
     * @exception   IOException
     *          Error reading <EM>in</EM> or writing to <EM>out</EM>.
     * @exception   ParseException
     *          Error parsing the ASN.1 Syntax.
     */
    public void translate(Reader in, Writer out) throws IOException, ParseException {
        in = removeComments(in);
        // The parser is created once and reinitialized on later calls, so one instance can
        // translate several inputs in turn.
        if (engine == null)
            engine = new Engine(in);
        else
            engine.ReInit(in);
        engine.parse();
        engine.print(out);
    }

    /**
     * Strips "--" comments line by line. A comment ends at the next "--" or at the end of the
     * line, and lines left empty are dropped.
     */
    private Reader removeComments(Reader in) throws IOException {
        StringBuffer buf = new StringBuffer();
        BufferedReader br = new BufferedReader(in);
        String s;

        while ((s = br.readLine()) != null) {
            StringBuffer b = new StringBuffer();
            int c, state, j, l;

            // State 0 copies text, 1 has seen one dash, 2 is inside a comment, 3 has seen one dash
            // inside a comment. Every line starts again in state 0.
            state = 0;
            l = s.length();
            for (j = 0; j < l; j++) {
                c = s.charAt(j);
                switch (state) {
                case 0: // first dash
                    if (c == '-')
                        state = 1;
                    else
                        b.append((char)c);
                    break;
                case 1: // second dash
                    if (c == '-')
                        state = 2;
                    else {
                        // A single dash that was held back is written out again, so a lone "-"
                        // stays in the text.
                        b.append('-');
                        b.append((char)c);
                        state = 0;
                    }
                    break;
                case 2: // comment
                    if (c == '-')
                        state = 3;
                    break;
                case 3: // dash inside comment
                    if (c == '-')
                        state = 0;
                    else
                        state = 2;
                    break;
                }
            }
            // A dash still held in state 1 at the end of a line is written out too.
            if (state == 1)
                b.append('-');
            if (b.length() > 0)
                buf.append(b.toString() + SEP);
        }
        return new StringReader(buf.toString());
    }
}
