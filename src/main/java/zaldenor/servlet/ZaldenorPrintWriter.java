package zaldenor.servlet;

import java.io.PrintWriter;

import zaldenor.crypto.Cipher;

/**
 * Handles the output from the servlet. <br/>
 * 
 * <p>
 * Text between <code>&lt;!---BEGIN_ENC---&gt;</code> and <code>&lt;!---END_ENC---&gt;</code> is buffered and written
 * as a JavaScript block that decrypts it in the browser. Text between <code>&lt;!---BEGIN_XML_ENC---&gt;</code> and
 * <code>&lt;!---END_XML_ENC---&gt;</code> is buffered and written as plain cipher text. Everything else is passed
 * through unchanged. Tags split across several print calls are held back until they are complete.
 * </p>
 */
public class ZaldenorPrintWriter extends PrintWriter {
    private ZaldenorSession zaldenorSession;

    private PrintWriter out;

    private StringBuffer buffer;

    private int buffer_size;

    private boolean encryptOn;

    private boolean xmlEncryptOn;

    private boolean xmlTransformOn;

    private Cipher cipher_instance;

    private boolean transferMode;

    private String fragBuf = null;

    /* === Static class Members ========================================= */

    private static final String BEGIN_ENC_TAG = "<!---BEGIN_ENC--->";

    private static final String END_ENC_TAG = "<!---END_ENC--->";

    private static final String BEGIN_XML_ENC_TAG = "<!---BEGIN_XML_ENC--->";

    private static final String END_XML_ENC_TAG = "<!---END_XML_ENC--->";

    private static final int MAX_ENC_TAG_LEN = BEGIN_XML_ENC_TAG.length();

    private static final String lineSeparator = System.getProperty("line.separator");

    /* === Constructor ================================================== */

    /**
     * Constructs a ZaldenorPrintWriter.
     * 
     * @param zaldenorSession
     *            The Session to which the browser is associated.
     * @param out
     *            The PrintWriter used for printing (HTTP stream).
     * @param buffer_size
     *            The initial capacity of the encryption buffers.
     */
    public ZaldenorPrintWriter(ZaldenorSession zaldenorSession, PrintWriter out, int buffer_size) {
        super(out);
        this.out = out;
        this.zaldenorSession = zaldenorSession;
        this.buffer_size = buffer_size;
        encryptOn = false;
        xmlEncryptOn = false;
        xmlTransformOn = false;
        buffer = new StringBuffer(buffer_size);

        cipher_instance = new Cipher(zaldenorSession.getZaldenorConfig());

        transferMode = zaldenorSession.getZaldenorConfig().isTransferMode();

        ZaldenorLog.write(
            zaldenorSession.getZaldenorConfig(),
            ZaldenorLog.LOG_TRACE,
            ("ZaldenorPrintWriter.constructor : buffer size [" + buffer_size + "]"));
    }

    /**
     * Constructs a ZaldenorPrintWriter. This constructor allows the "charset" parameter to be passed.
     * 
     * @param zaldenorSession
     *            The Session to which the browser is associated.
     * @param out
     *            The PrintWriter used for printing (HTTP stream).
     * @param buffer_size
     *            The initial capacity of the encryption buffers.
     * @param charset
     *            The character set passed to the cipher.
     */
    public ZaldenorPrintWriter(ZaldenorSession zaldenorSession, PrintWriter out, int buffer_size, String charset) {
        super(out);
        this.out = out;
        this.zaldenorSession = zaldenorSession;
        this.buffer_size = buffer_size;
        encryptOn = false;
        xmlEncryptOn = false;
        xmlTransformOn = false;
        buffer = new StringBuffer(buffer_size);

        cipher_instance = new Cipher(zaldenorSession.getZaldenorConfig(), charset);

        transferMode = zaldenorSession.getZaldenorConfig().isTransferMode();

        ZaldenorLog.write(
            zaldenorSession.getZaldenorConfig(),
            ZaldenorLog.LOG_TRACE,
            ("ZaldenorPrintWriter.constructor : buffer size [" + buffer_size + "] charset : [" + charset + "]"));
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Closes the writer and the underlying java.io.Writer
     * <P>
     * 
     */
    public void close() {
        ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.close");
        flush();
        out.close();
    }

    /**
     * Flushes the writer and the underlying java.io.Writer. Data still waiting for an end tag is encrypted and written.
     * <P>
     * 
     */
    public void flush() {
        ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.flush");
        if (encryptOn) {
            out.println("<h2>Error:< !---END_ENC---> tag needed.</h2>");

            String cipher = encrypt(buffer.toString());
            out.println(cipher);
            buffer.setLength(0);
        }

        if (fragBuf != null) {
            out.print(fragBuf);

            ZaldenorLog.write(
                zaldenorSession.getZaldenorConfig(),
                ZaldenorLog.LOG_WARNING,
                ("ZaldenorPrintWriter.flush : tag fragmentation buffer not empty [ " + fragBuf + "  ]"));
            fragBuf = null;
        }

        out.flush();
    }

    /*----------------------------------------------------------------------------*/
    /* Write Methods */
    /*----------------------------------------------------------------------------*/
    /**
     * Writes a char array. This method cannot be inherited from the Writer class because it must suppress I/O exceptions.
     * <P>
     * 
     * @param buf
     *            A character array
     * @param off
     *            Offset from which to start writing characters
     * @param len
     *            Number of characters to write
     */
    public void write(char buf[], int off, int len) {
        String s = new String(buf, off, len);

        ZaldenorLog.write(
            zaldenorSession.getZaldenorConfig(),
            ZaldenorLog.LOG_TRACE,
            ("ZaldenorPrintWriter.write char array : buf [" + s + "] off [" + off + "] len [" + len + "]"));

        print(s);
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Writes a string. This method cannot be inherited from the Writer class because it must suppress I/O exceptions.
     * <P>
     * 
     * @param s
     *            A String
     * @param off
     *            Offset from which to start writing characters
     * @param len
     *            Number of characters to write
     */
    public void write(String s, int off, int len) {
        ZaldenorLog.write(
            zaldenorSession.getZaldenorConfig(),
            ZaldenorLog.LOG_TRACE,
            ("ZaldenorPrintWriter:write string : s [" + s + "] off [" + off + "] len [" + len + "]"));

        print(s.substring(off, off + len));
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Writes a single character. While encryption is on, the character is buffered.
     * <P>
     * 
     * @param c
     *            An Integer specifying the character to write.
     */
    public void write(int c) {
        if (fragBuf != null) {
            // joins the held tag fragment, in order
            print(String.valueOf((char) c));
            return;
        }
        if (encryptOn) {
            buffer.append((char) c);
            return;
        }

        out.write(c);
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Writes a char array. This method cannot be inherited from the Writer class because it must suppress I/O exceptions.
     * <P>
     * 
     * @param buf
     *            A character array
     */
    public void write(char buf[]) {
        write(buf, 0, buf.length);
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Writes a string. This method cannot be inherited from the Writer class because it must suppress I/O exceptions.
     * <P>
     * 
     * @param s
     *            A String
     */
    public void write(String s) {
        write(s, 0, s.length());
    }

    /*----------------------------------------------------------------------------*/
    /* Public Methods - Inherited */
    /*----------------------------------------------------------------------------*/
    /**
     * Terminates the current line by writing the line separator string. The line separator string is defined by the system
     * property line.separator, and is not necessarily a single newline character ('\n').
     * 
     * <P>
     * 
     */
    private void newLine() {
        println();
    }

    /*----------------------------------------------------------------------------*/
    /**
     * Print a boolean value as "true" or "false".
     * 
     * @param b
     *            the <code>boolean</code> to be printed
     */
    public void print(boolean b) {
        write(b ? "true" : "false");
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Print a character.
     * 
     * @param c
     *            the <code>char</code> to be printed
     */
    public void print(char c) {
        write(String.valueOf(c));
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Print an integer. The string produced by <code>{@link java.lang.String#valueOf(int)}</code> is written.
     * 
     * @param i
     *            the <code>int</code> to be printed
     * @see java.lang.Integer#toString(int)
     */
    public void print(int i) {
        write(String.valueOf(i));
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Print a long integer. The string produced by <code>{@link java.lang.String#valueOf(long)}</code> is written.
     * 
     * @param l
     *            the <code>long</code> to be printed
     * @see java.lang.Long#toString(long)
     */
    public void print(long l) {
        write(String.valueOf(l));
        
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Print a floating-point number. The string produced by <code>{@link java.lang.String#valueOf(float)}</code> is
     * written.
     * 
     * @param f
     *            the <code>float</code> to be printed
     * @see java.lang.Float#toString(float)
     */
    public void print(float f) {
        write(String.valueOf(f));
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Print a double-precision floating-point number. The string produced by <code>{@link java.lang.String#valueOf(double)}
     * </code> is written.
     * 
     * @param d
     *            the <code>double</code> to be printed
     * @see java.lang.Double#toString(double)
     */
    public void print(double d) {
        write(String.valueOf(d));
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Print an array of characters.
     * 
     * @param s
     *            the array of chars to be printed
     */
    public void print(char[] s) {
        String str = new String(s);
        print(str);
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Print an object. The string produced by the <code>{@link java.lang.String#valueOf(Object)}</code> method is
     * written.
     * 
     * @param obj
     *            The <code>Object</code> to be printed
     * @see java.lang.Object#toString()
     */
    public void print(Object obj) {
        write(String.valueOf(obj));
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Print a new line character. This method outputs the line separator string defined by the system property
     * <code>line.separator</code>, and is not necessarily a single newline character (<code>\n</code>).
     */
    public void println() {
        if (encryptOn) {
            buffer.append(lineSeparator);
            return;
        } else if (fragBuf != null) {
            fragBuf = fragBuf.concat(lineSeparator);
            return;
        }

        out.println();
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Print a boolean value and then terminate the line. This method behaves as though it invokes <code>{@link
     * #print(boolean)}</code> and then <code>{@link #println()}</code>.
     * 
     * @param x
     *            The <code>boolean</code> to be printed
     */
    public void println(boolean x) {
        print(x);
        println();
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Print a character and then terminate the line. This method behaves as though it invokes <code>{@link
     * #print(char)}</code> and then <code>{@link #println()}</code>.
     * 
     * @param x
     *            The <code>char</code> to be printed
     */
    public void println(char x) {
        print(x);
        println();
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Print an integer and then terminate the line. This method behaves as though it invokes <code>{@link #print(int)}
     * </code> and then <code>{@link #println()}</code>.
     * 
     * @param x
     *            The <code>int</code> to be printed.
     */
    public void println(int x) {
        print(x);
        println();
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Print a long integer and then terminate the line. This method behaves as though it invokes <code>{@link #print(long)}
     * </code> and then <code>{@link #println()}</code>.
     * 
     * @param x
     *            a The <code>long</code> to be printed.
     */
    public void println(long x) {
        print(x);
        println();
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Print a floating-point number and then terminate the line. This method behaves as though it invokes <code>{@link
     * #print(float)}</code> and then <code>{@link #println()}</code>.
     * 
     * @param x
     *            The <code>float</code> to be printed.
     */
    public void println(float x) {
        print(x);
        println();
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Print a double-precision floating-point number and then terminate the line. This method behaves as though it invokes
     * <code>{@link #print(double)}</code> and then <code>{@link #println()}</code>.
     * 
     * @param x
     *            The <code>double</code> to be printed.
     */
    public void println(double x) {
        print(x);
        println();
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Print an array of characters and then terminate the line. This method behaves as though it invokes <code>{@link
     * #print(char[])}</code> and then <code>{@link #println()}</code>.
     * 
     * @param x
     *            an array of chars to print.
     */
    public void println(char x[]) {
        print(x);
        println();
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Print a String and then terminate the line. This method behaves as though it invokes <code>{@link #print(String)}
     * </code> and then <code>{@link #println()}</code>.
     * 
     * @param x
     *            The <code>String</code> to be printed.
     */
    public void println(String x) {
        print(x);
        println();
    }

    /*----------------------------------------------------------------------------*/

    /**
     * Print an Object and then terminate the line. This method behaves as though it invokes <code>{@link #print(Object)}
     * </code> and then <code>{@link #println()}</code>.
     * 
     * @param x
     *            The <code>Object</code> to be printed.
     */
    public void println(Object x) {
        print(x);
        println();
    }

    /*----------------------------------------------------------------------------*/
    /* Inner print (replacement) Methods */
    /*----------------------------------------------------------------------------*/
    /**
     * Print a String, splitting it at the encryption tags.
     * 
     * @param s
     *            The <code>String</code> to be printed.
     */
    public void print(String s) {
        if (s == null) {
            s = "null";
        }

        ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, ("[ " + s + "  ]"));

        int idx = -1;
        int begin_idx = -1;
        int end_idx = -1;
        int offset = 0;
        int next_idx = -1;
        int begin_len = -1;
        int end_len = -1;

        int beginTagLen = BEGIN_ENC_TAG.length();

        if (fragBuf != null) {
            ZaldenorLog.write(
                zaldenorSession.getZaldenorConfig(),
                ZaldenorLog.LOG_TRACE,
                ("ZaldenorPrintWriter.print : Tag Fragmentation added [" + fragBuf + "]"));

            s = fragBuf.concat(s);
            fragBuf = null;
        }

        idx = findTagFrag(s);

        if (idx > 0) {
            fragBuf = s.substring(idx);

            ZaldenorLog.write(
                zaldenorSession.getZaldenorConfig(),
                ZaldenorLog.LOG_TRACE,
                ("ZaldenorPrintWriter.print : Tag Fragmentation found [" + fragBuf + "]"));

            s = s.substring(0, idx);
        } else if (idx == 0) {
            fragBuf = s;

            ZaldenorLog.write(
                zaldenorSession.getZaldenorConfig(),
                ZaldenorLog.LOG_TRACE,
                ("ZaldenorPrintWriter.print : Tag Fragmentation found [" + fragBuf + "]"));

            return;
        }

        if (zaldenorSession.getZaldenorConfig().isTransferMode()) {
            String mode_header =
                new String("<!---BEGIN_ENC?"
                    + "SMACKEY="
                    + zaldenorSession.server_MAC_key
                    + "&"
                    + "SKEY="
                    + zaldenorSession.server_key
                    + "&"
                    + "SIV="
                    + zaldenorSession.server_IV
                    + "&"
                    + "UAGENT="
                    + zaldenorSession.getUserAgent()
                    + "&"
                    + "BALGO="
                    + zaldenorSession.bulk_cipher_algorithm
                    + "&"
                    + "HALGO="
                    + zaldenorSession.hash_algorithm
                    + "&"
                    + "--->");

            begin_idx = s.indexOf(BEGIN_ENC_TAG);

            if (begin_idx >= 0) {
                out.print(s.substring(0, begin_idx));
            }

            while (true) {
                begin_idx = s.indexOf(BEGIN_ENC_TAG, offset);
                if (s.length() - begin_idx >= beginTagLen) next_idx = s.indexOf(BEGIN_ENC_TAG, begin_idx + beginTagLen);

                if (begin_idx == -1) {
                    out.print(s);
                    return;
                }
                if (begin_idx >= 0) {
                    out.print(mode_header);
                }


                if (next_idx == -1) {
                    break;
                }

                out.print(s.substring(begin_idx + beginTagLen, next_idx));

                offset = next_idx;
                continue;
            }

            out.print(s.substring(begin_idx + beginTagLen));

            return;
        }

        int xml_begin_idx = -1;
        int xml_end_idx = -1;

        while (true) {
            begin_idx = s.indexOf("<!---BEGIN_", offset);
            if (begin_idx > -1) {
                if (s.regionMatches((begin_idx + 11), "ENC--->", 0, 7)) {
                    begin_len = BEGIN_ENC_TAG.length();
                } else if (s.regionMatches((begin_idx + 11), "XML_ENC--->", 0, 11)) {
                    xml_begin_idx = begin_idx + 11;
                    begin_len = BEGIN_XML_ENC_TAG.length();
                } else {
                    begin_idx = -1;
                    begin_len = BEGIN_ENC_TAG.length();
                }
            } else begin_len = BEGIN_ENC_TAG.length();

            end_idx = s.indexOf("<!---END_", offset);
            if (end_idx > -1) {
                if (s.regionMatches((end_idx + 9), "ENC--->", 0, 7)) {
                    end_len = END_ENC_TAG.length();
                } else if (s.regionMatches((end_idx + 9), "XML_ENC--->", 0, 11)) {
                    xml_end_idx = end_idx + 9;
                    end_len = END_XML_ENC_TAG.length();
                } else {
                    end_idx = -1;
                    end_len = END_ENC_TAG.length();
                }
            } else end_len = END_ENC_TAG.length();

            if (begin_idx == -1 && end_idx == -1) {
                print_enc(s.substring(offset));
                return;
            } else if ((begin_idx > end_idx) && (end_idx != -1)) {
                print_enc(s.substring(offset, end_idx));
                print_enc(s.substring(end_idx, end_idx + end_len));
                print_enc(s.substring(end_idx + end_len, begin_idx));
                print_enc(s.substring(begin_idx, begin_idx + begin_len));

            } else if ((begin_idx < end_idx) && (begin_idx != -1)) {
                print_enc(s.substring(offset, begin_idx));
                print_enc(s.substring(begin_idx, begin_idx + begin_len));
                print_enc(s.substring(begin_idx + begin_len, end_idx));
                print_enc(s.substring(end_idx, end_idx + end_len));

            } else if (begin_idx >= 0) {
                print_enc(s.substring(offset, begin_idx));
                print_enc(s.substring(begin_idx, begin_idx + begin_len));
            } else if (end_idx >= 0) {
                print_enc(s.substring(offset, end_idx));
                print_enc(s.substring(end_idx, end_idx + end_len));
            }

            offset = ((begin_idx <= end_idx) ? (end_idx + end_len) : (begin_idx + begin_len));
        }
    }

    /*----------------------------------------------------------------------------*/
    /**
     * Handles one piece of text: switches encryption on or off at the tags, buffers text while encryption is on and
     * writes it otherwise.
     * 
     * @param s
     *            The <code>String</code> to be printed.
     */
    private void print_enc(String s) {

        if (zaldenorSession.getSessionId() == null) return;

        if (s.equals(BEGIN_ENC_TAG)) {
            if (encryptOn) buffer.append(s);
            else {
                xmlEncryptOn = false;
                xmlTransformOn = false;
                encryptOn = true;
            }
        } else if (s.equals(END_ENC_TAG)) {
            if (encryptOn) {
                encryptOn = false;
                xmlTransformOn = false;

                String cipher = encrypt(buffer.toString());
                out.println(cipher);
                buffer.setLength(0);
            } else {
                out.print(s);
            }
        } else if (s.equals(BEGIN_XML_ENC_TAG)) {
            if (encryptOn) buffer.append(s);
            else {
                encryptOn = true;
                xmlEncryptOn = true;
                xmlTransformOn = false;
            }
        } else if (s.equals(END_XML_ENC_TAG)) {
            if (encryptOn) {
                encryptOn = false;
                xmlTransformOn = true;
                xmlEncryptOn = false;
                String cipher = encrypt(buffer.toString());
                out.println(cipher);
                buffer.setLength(0);
            } else out.print(s);
        } else if (encryptOn) buffer.append(s);
        else out.print(s);

    }

    /*
     * ===============================================================================
     */
    /* Private Methods */
    /*
     * ===============================================================================
     */
    /**
     * Encrypts the buffered text according to the current mode. For user agents starting with 'N' the text is split
     * after each closing script tag and every part is encrypted on its own.
     */
    private String encrypt(String s) {
        String plainText;
        String cipherText;

        if ((zaldenorSession.getSessionId() == null) || (s == null) || (s.length() == 0)) return new String("");

        plainText = s;

        ZaldenorLog.write(
            zaldenorSession.getZaldenorConfig(),
            ZaldenorLog.LOG_TRACE,
            ("ZaldenorPrintWriter.encrypt : plain [" + plainText + "]"));

        if (xmlEncryptOn) {
            cipherText = csEncrypt(plainText);
        } else if (xmlTransformOn) {
            cipherText = xmlEncryptTr(plainText);
        } else {
            String userAgent = zaldenorSession.getUserAgent();

            if ((userAgent != null) && (userAgent.length() > 0) && (userAgent.charAt(0) == 'N')) {
                int start = 0;
                int pos = -1;

                String copy = plainText.toUpperCase();
                StringBuffer sb = new StringBuffer(buffer_size);

                String keyword = new String("</SCRIPT>");
                int keyword_len = keyword.length();

                do {
                    pos = copy.indexOf(keyword, start);

                    String temp;

                    if( pos == -1 ) {
                        temp = plainText.substring( start );
                    }
                    else {
                        temp = plainText.substring( start, pos + keyword_len );
                        start = pos + keyword_len;
                    }
                    String cipher = rawEncrypt( temp );
                    sb.append(cipher);
                }
                while (pos != -1);

                cipherText = sb.toString();
            } else {
                cipherText = rawEncrypt(plainText);
            }
        }

        return cipherText;
    }

    /*
     * ===============================================================================
     */
    /**
     * Encrypts the specified string. It calls the Encryption Methods. It reformats the String before returning.
     * 
     * @param s
     *            The String to be encrypted.
     */
    public String rawEncrypt(String s) {
        String plainText;
        String cipherText;

        if (s == null) return new String("");

        plainText = s;

        String userAgent = zaldenorSession.getUserAgent();

        if ((userAgent != null) && (userAgent.length() > 0) && (userAgent.charAt(0) == 'N'))
            plainText = cipher_instance.urlEncode(plainText);

        ZaldenorLog.write(
            zaldenorSession.getZaldenorConfig(),
            ZaldenorLog.LOG_TRACE,
            ("ZaldenorPrintWriter.rawEncrypt : plain [" + plainText + "]"));

        cipherText = cipher_instance.BlockEncrypt(zaldenorSession, plainText);

        ZaldenorLog.write(
            zaldenorSession.getZaldenorConfig(),
            ZaldenorLog.LOG_TRACE,
            ("ZaldenorPrintWriter.rawEncrypt : cipher [" + cipherText + "]"));

        /* Format of the cipher text after the encryption */

        StringBuffer sb = new StringBuffer(buffer_size);

        sb.append("<SCRIPT LANGUAGE='JavaScript'>\n");

        if ((userAgent != null) && (userAgent.length() > 0) && (userAgent.charAt(0) == 'N')) {
            sb.append("var s = '';\n");

            int total = cipherText.length() / 4096;

            int i;

            for (i = 0; i < total; i++) {
                sb.append("s += '");
                sb.append(cipherText.substring(i * 4096, i * 4096 + 4096));
                sb.append("';\n");
            }

            if (cipherText.length() % 4096 > 0) {
                sb.append("s += '");
                sb.append(cipherText.substring(i * 4096));
                sb.append("';\n");
            }
        } else {
            sb.append("var s = '';\n");

            int total = cipherText.length() / 128;

            int i;

            for (i = 0; i < total; i++) {
                sb.append("s += '");
                sb.append(cipherText.substring(i * 128, i * 128 + 128));
                sb.append("';\n");
            }

            if (cipherText.length() % 128 > 0) {

                sb.append("s += '");
                sb.append(cipherText.substring(i * 128));
                sb.append("';\n");
            }
        }
        sb.append("document.write(BlockDec(s));");
        sb.append("</SCRIPT>");

        String cipherScript = sb.toString();

        ZaldenorLog.write(
            zaldenorSession.getZaldenorConfig(),
            ZaldenorLog.LOG_TRACE,
            ("ZaldenorPrintWriter.rawEncrypt : cipher script [" + cipherScript + "]"));

        return cipherScript;
    }

    /*
     * ===============================================================================
     */
    /**
     * Encrypts the specified string. It calls the Encryption Methods. It reformats the String before returning.
     * 
     * @param s
     *            The String to be encrypted.
     */
    public String xmlEncryptTr(String s) {

        String plainText;
        String cipherText;

        if (s == null) return new String("");

        plainText = s;

        String userAgent = zaldenorSession.getUserAgent();

        if ((userAgent != null) && (userAgent.length() > 0) && (userAgent.charAt(0) == 'N'))
            plainText = cipher_instance.urlEncode(plainText);

        ZaldenorLog.write(
            zaldenorSession.getZaldenorConfig(),
            ZaldenorLog.LOG_TRACE,
            ("ZaldenorPrintWriter.rawEncryptTr : plain [" + plainText + "]"));

        cipherText = cipher_instance.BlockEncrypt(zaldenorSession, plainText);

        ZaldenorLog.write(
            zaldenorSession.getZaldenorConfig(),
            ZaldenorLog.LOG_TRACE,
            ("ZaldenorPrintWriter.rawEncryptTr : cipher [" + cipherText + "]"));

        /* Format of the cipher text after encryption */

        StringBuffer sb = new StringBuffer(buffer_size);

        sb.append("<SCRIPT LANGUAGE='JavaScript'>\n");

        if ((userAgent != null) && (userAgent.length() > 0) && (userAgent.charAt(0) == 'N')) {
            sb.append("var s = '';\n");

            int i;

            for (i = 0; i < cipherText.length() / 4096; i++) {
                sb.append("s += '");
                sb.append(cipherText.substring(i * 4096, i * 4096 + 4096));
                sb.append("';\n");
            }

            if (cipherText.length() % 4096 > 0) {
                sb.append("s += '");
                sb.append(cipherText.substring(i * 4096));
                sb.append("';\n");
            }
        } else {
            sb.append("var s = '';\n");

            int i;

            for (i = 0; i < cipherText.length() / 128; i++) {
                sb.append("s += '");
                sb.append(cipherText.substring(i * 128, i * 128 + 128));
                sb.append("';\n");
            }

            if (cipherText.length() % 128 > 0) {
                sb.append("s += '");
                sb.append(cipherText.substring(i * 128));
                sb.append("';\n");
            }
        }
        sb.append("document.write(BlockDec(s));");
        sb.append("</SCRIPT>");

        String cipherScript = sb.toString();

        ZaldenorLog.write(
            zaldenorSession.getZaldenorConfig(),
            ZaldenorLog.LOG_TRACE,
            ("ZaldenorPrintWriter.rawEncryptTr : cipher script [" + cipherScript + "]"));

        return cipherScript;

    }

    /*
     * ===============================================================================
     */
    /**
     * Encrypts the specified string and returns the cipher text without any formatting.
     * 
     * @param s
     *            The String to be encrypted.
     */
    public String csEncrypt(String s) {
        String plainText;
        String cipherText;

        if (s == null) return new String("");

        plainText = s;

        cipherText = cipher_instance.BlockEncrypt(zaldenorSession, plainText);

        return cipherText;

    }

    /*
     * ===============================================================================
     */

    /**
     * Encrypts the specified string and writes the cipher text as a line.
     */
    public void cs_print(String s) {
        ZaldenorLog.write(
            zaldenorSession.getZaldenorConfig(),
            ZaldenorLog.LOG_TRACE,
            ("ZaldenorPrintWriter.cs_print : plain [" + s + "]"));

        String cipherText = csEncrypt(s);

        ZaldenorLog.write(
            zaldenorSession.getZaldenorConfig(),
            ZaldenorLog.LOG_TRACE,
            ("ZaldenorPrintWriter.cs_print : cipher [" + cipherText + "]"));

        out.println(cipherText);
    }

    /*
     * ===============================================================================
     */
    /**
     * Returns the index where the string ends with the start of an incomplete encryption tag, or -1 if it does not.
     */
    protected int findTagFrag(String s) {
        if (s == null) return -1;

        int idx = s.lastIndexOf('<');
        int frag_len;

        if (idx < 0) return -1;

        frag_len = s.length() - idx;

        if (frag_len >= MAX_ENC_TAG_LEN) return -1;

        if (frag_len == 1) return idx;

        if (s.indexOf('>', idx + 1) >= 0) return -1;

        frag_len--;

        if (frag_len <= 4) {
            if (s.regionMatches(idx + 1, "!---", 0, frag_len)) return idx;

            return -1;
        } else {
            if (s.regionMatches(idx + 1, "!---", 0, 4)) {
                frag_len -= 4;
                if ((s.regionMatches(idx + 5, BEGIN_ENC_TAG, 5, frag_len))
                    || (s.regionMatches(idx + 5, END_ENC_TAG, 5, frag_len))
                    || (s.regionMatches(idx + 5, BEGIN_XML_ENC_TAG, 5, frag_len))
                    || (s.regionMatches(idx + 5, END_XML_ENC_TAG, 5, frag_len))) return idx;

                return -1;
            }

            return -1;
        }
    }
}
