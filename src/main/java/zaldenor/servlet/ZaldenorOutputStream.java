/*
 * Wraps a servlet output stream so that page text between encryption marker comments is collected,
 * encrypted with the session's cipher and written out, usually as a JavaScript block that decrypts
 * itself in the browser. Every text write reaches print(String), which first rejoins marker
 * fragments split across calls (findTagFrag and fragBuf), then splits the text at marker tags and
 * feeds each piece to print_enc. print_enc is a small state machine over encryptOn, xmlEncryptOn
 * and xmlTransformOn: plain text passes straight to the wrapped stream, text inside markers
 * accumulates in buffer, and a closing marker hands buffer to encrypt, which picks csEncrypt,
 * xmlEncryptTr or rawEncrypt from the flags. In transfer mode the markers are instead rewritten
 * into a header tag carrying session fields, and the text is passed on unencrypted.
 */
package zaldenor.servlet;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

import zaldenor.crypto.Cipher;

/**
 *  <pre>
 *  Class Name      : ZaldenorOutputStream
 *  Class Description   : 암호화 ServletOutputStream 클래스 이다.
 *              print() 에서 암호화 태그 사이의 데이터를 모아 암호화 하고,
 *              암호화된 데이터는 <Script Language='Javascript'> 형태로 출력한다.
 *  </pre>
 */
public class ZaldenorOutputStream extends ServletOutputStream {

    /**
     * Supplies the config, session id, user agent and key material that every path reads; a null
     * session id turns encryption off in both print_enc and encrypt.
     */
    private ZaldenorSession zaldenorSession;

    private ServletOutputStream out;

    /**
     * True while text is being collected into buffer between a begin marker and its end marker;
     * write(int), println, close and flush also consult it.
     */
    private boolean encryptOn;
    /**
     * Together with xmlEncryptOn, this chooses the encryption form when a block closes:
     * xmlEncryptOn set gives bare ciphertext via csEncrypt, xmlTransformOn set gives a decrypting
     * script via xmlEncryptTr, and neither gives rawEncrypt.
     */
    private boolean xmlTransformOn;
    private boolean xmlEncryptOn;
    private boolean transferMode;

    /**
     * Plaintext of the current encrypted block, cleared after each encrypt; buffer_size is only an
     * initial capacity and is reused for the script builders.
     */
    private StringBuffer buffer;
    private int buffer_size;

    private Cipher cipher_instance;

    //문자열 여러 번에 나누어 print() 함수로 넘어오는 태그 조각에 대한 처리
    private String fragBuf = null;

    private static final String BEGIN_ENC_TAG = "<!---BEGIN_ENC--->";
    private static final String END_ENC_TAG = "<!---END_ENC--->";
    private static final String BEGIN_XML_ENC_TAG = "<!---BEGIN_XML_ENC--->";
    private static final String END_XML_ENC_TAG = "<!---END_XML_ENC--->";
    /**
     * The longest marker, 22 characters; findTagFrag treats a trailing '<' run at least this long
     * as ordinary text rather than a fragment.
     */
    private static final int MAX_ENC_TAG_LEN = ZaldenorOutputStream.BEGIN_XML_ENC_TAG.length();

    /**
     * Used by println in place of a real newline when the newline must join buffered plaintext or
     * a held fragment.
     */
    private static final String lineSeparator = System.getProperty( "line.separator" );

    /**
     * <pre>
     * Method         : ZaldenorOutputStream
     * Method Description : 생성자 함수
     * </pre>
     */
    public ZaldenorOutputStream( ZaldenorSession session, ServletOutputStream os, int buf_size ) {

        out = os;
        zaldenorSession = session;
        buffer_size = buf_size;

        encryptOn = false;
        xmlEncryptOn = false;
        xmlTransformOn = false;

        buffer = new StringBuffer( buf_size);

        transferMode = session.getZaldenorConfig().isTransferMode();

        cipher_instance = new Cipher( session.getZaldenorConfig());

        ZaldenorLog.write( session.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.constructor : buffer size [" + buf_size + "]");
    }

    /**
     * <pre>
     * Method         : ZaldenorOutputStream
     * Method Description : 생성자 함수 (문자셋 지정)
     * </pre>
     */
    public ZaldenorOutputStream( ZaldenorSession session, ServletOutputStream os, int buf_size, String charset ) {

        out = os;
        zaldenorSession = session;
        buffer_size = buf_size;

        encryptOn = false;
        xmlEncryptOn = false;
        xmlTransformOn = false;

        buffer = new StringBuffer( buf_size);

        transferMode = session.getZaldenorConfig().isTransferMode();

        // Same setup as the other constructor, except that the charset is handed to the Cipher.
        cipher_instance = new Cipher( session.getZaldenorConfig(), charset);

        ZaldenorLog.write( session.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.constructor : buffer size [" + buf_size + "] charset : [" + charset + "]");
    }

    public void close() throws IOException{

        ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.close");

        String s;

        // An unterminated block is still encrypted and emitted after an error heading, so the
        // collected text is not lost when the stream closes.
        if ( encryptOn) {

            out.println( "<h2>Error:< !---END_ENC---> tag needed.</h2>");

            s = encrypt( buffer.toString());

            out.println( s);

            buffer.setLength( 0 );
        }

        out.close();
    }

    public void flush() throws IOException{
        ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.flush");

        String s;

        // Same recovery as close, but encryptOn stays true, so any later text starts a fresh block
        // in buffer.
        if ( encryptOn) {

            out.println( "<h2>Error:< !---END_ENC---> tag needed.</h2>"); // 이 경우는 에러이다.

            s = encrypt( buffer.toString());

            out.println( s);

            buffer.setLength( 0 );

            out.flush();
        }

        out.flush();

    }

    /**
     * <pre>
     * Method         : write
     * Method Description : 바이트 데이터를 문자열로 바꾸어 print()로 넘긴다.
     * </pre>
     *
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    public void write(byte[] b, int off, int len) throws IOException{

        // Decoded with the platform default charset, the same one the numeric print methods use
        // with getBytes, so bytes pass through the same tag scanning as strings.
        String buf = new String(b, off, len);
        ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream: buf [" + buf + "] off [" + off +"] len [" + len + "]");
        print(buf);
    }

    public void write(int b) throws IOException {

        // Single bytes skip tag scanning and fragBuf: inside a block the byte is stored as one
        // char, otherwise it goes straight to the wrapped stream.
        if ( encryptOn)
            buffer.append((char) b);
        else
            out.write(b);

    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void print( boolean b) throws IOException{
        print( String.valueOf( b));
    }

    public void print( char c) throws IOException{
        print( String.valueOf( c));
    }

    public void print(int i) throws IOException{
        // Numbers take the byte route through write(byte[]) and so still reach print(String) and
        // its tag scanning.
        write( String.valueOf(i).getBytes());
    }

    public void print( long l) throws IOException{
        write( String.valueOf( l).getBytes());
    }

    public void print( float f) throws IOException{
        write( String.valueOf( f).getBytes());
    }

    public void print( double d) throws IOException{
        write( String.valueOf( d).getBytes());
    }

    public void println() throws IOException{

        // Inside a block the newline joins the plaintext; if a marker fragment is held, it is
        // appended to fragBuf so it stays after the held text; only otherwise is a newline written
        // immediately.
        if ( encryptOn)
            buffer.append( lineSeparator);
        else
            if ( fragBuf != null)
                fragBuf = fragBuf.concat(lineSeparator);
            else
                out.println();
    }

    public void println( boolean b) throws IOException{

        print(b);
        this.println();
    }

    public void println( char c) throws IOException{

        print(c);
        this.println();
    }

    public void println( int i) throws IOException{

        print(i);
        this.println();
    }

    public void println( long l) throws IOException{

        print(l);
        this.println();
    }

    public void println( float f) throws IOException{

        print(f);
        this.println();
    }

    public void println( double d) throws IOException{

        print(d);
        this.println();
    }

    public void println(String s) throws IOException{

        this.print(s);
        this.println();
    }

    /**
     * <pre>
     * Method         : print
     * Method Description : 이 스트림의 모든 출력 메쏘드는
     *                      이 메쏘드를 거쳐 간다.
     * </pre>
     *
     * @param arg
     *
     * @throws IOException
     */
    public void print( String arg) throws IOException{

        // A null string prints as the text null.
        if (arg == null) {

            arg = "null";
        }

        int begin = -1;
        int no_begin = -1;
        int off = 0;
        int BEGIN_TAG_LEN = ZaldenorOutputStream.BEGIN_ENC_TAG.length();
        int END_TAG_LEN = ZaldenorOutputStream.END_ENC_TAG.length();

        // print() 함수를 통해서 문자열이 여러 번 입력 될 수도 있으므로
        // 문자열 끝에 태그 조각이 걸려 있으면 다음 print() 문자열과
        // 합쳐서 처리 하도록 한다.

        // 이 fragBuf가 사용될 가능성 있는 경우는 두가지이다.
        // 1. <!---BEGIN_ENC--- 형태의 조각으로 print()될 경우.
        // 2. <!---[BEGIN|END]_XML_ENC--- 형태의 조각으로 print()될 경우.
        // 이 fragBuf 는 Encrypt할 문자열을 의미하는 것은 아니다.

        if ( fragBuf != null) {

            ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.print : Tag Fragmentation added ["+fragBuf + "]");

            // The held fragment is prefixed so a marker split across calls is seen whole, e.g.
            // held '<!---BEG' plus 'IN_ENC--->x' gives a complete begin marker followed by x.
            arg = fragBuf.concat( arg);
            fragBuf = null;
        }

        // -------------------------------------------------------------------------
        int fragIndex = findTagFrag(arg);
        // Text from the fragment start onward is held back; only the part before it is processed
        // now.
        if (fragIndex > 0) {

            fragBuf = arg.substring( fragIndex);

            ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.print : Tag Fragmentation found ["+fragBuf + "]");

            arg = arg.substring( 0, fragIndex);

        } else if (fragIndex == 0) {

            // 0이면 문자열 전체가 태그 조각이므로 다음 print() 호출까지 모아 둔다.

            fragBuf = arg;

            ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.print : Tag Fragmentation found ["+fragBuf + "]");

            return;
        }
// -------------------------------------------------------------------------

        if( zaldenorSession.getZaldenorConfig().isTransferMode()){

            StringBuffer sbuffer = new StringBuffer( buffer_size);

            // Transfer mode replaces each begin marker with this header, a comment tag whose
            // query-style fields carry the session's MAC key, key, IV, user agent and algorithm
            // names.
            sbuffer.append( "<!---BEGIN_ENC?");
            sbuffer.append( "SMACKEY=").append( zaldenorSession.server_MAC_key);
            sbuffer.append( "&SKEY=").append( zaldenorSession.server_key);
            sbuffer.append( "&SIV=").append( zaldenorSession.server_IV);
            sbuffer.append( "&UAGENT=").append( zaldenorSession.getUserAgent());
            sbuffer.append( "&BALGO=").append( zaldenorSession.bulk_cipher_algorithm);
            sbuffer.append( "&HALGO=").append( zaldenorSession.hash_algorithm);
            sbuffer.append( "&--->");

            String zaldenorHeader = sbuffer.toString();

            int a = arg.indexOf( ZaldenorOutputStream.BEGIN_ENC_TAG);

            // Text before the first begin marker is written here, because the loop below starts
            // writing at the marker itself.
            if( a > 0){

                String b = arg.substring( 0, a);
                out.write( b.getBytes());
            }

            while( true){

                begin = arg.indexOf( ZaldenorOutputStream.BEGIN_ENC_TAG, off );

                // no_begin is the next begin marker after the current one and marks where this
                // segment's text ends.
                if ( (arg.length() - begin) >= BEGIN_TAG_LEN)
                    no_begin = arg.indexOf( ZaldenorOutputStream.BEGIN_ENC_TAG, begin + BEGIN_TAG_LEN);

                // begin is -1 only on the first pass, when the text holds no begin marker, because
                // later passes start at a known marker.
                if ( begin == -1 ) { // only plain text, or text that ends an earlier begin tag

                    out.write( arg.getBytes());
                    break;
                }

                out.write( zaldenorHeader.getBytes());

                // At the last marker, everything after it, end markers included, is written
                // unchanged after the header; e.g. 'a<!---BEGIN_ENC--->b<!---BEGIN_ENC--->c' gives
                // a, header, b, header, c.
                if ( no_begin == -1) {

                    out.write( arg.substring(begin + BEGIN_TAG_LEN).getBytes());

                    break;
                }
                else {

                    out.write( arg.substring(begin + BEGIN_TAG_LEN, no_begin).getBytes());

                    off = no_begin;
                }
            }

            return;
        }

        int cur_idx = off;
        int begin_len;
        int end_len;
        int BEGIN_XML_TAG_LEN = ZaldenorOutputStream.BEGIN_XML_ENC_TAG.length();
        int END_XML_TAG_LEN = ZaldenorOutputStream.END_XML_ENC_TAG.length();

        while( true) {

            // Finds the next '<!---BEGIN_' at or after cur_idx and checks the characters after its
            // 11-character prefix for either begin marker; any other continuation is not a marker.
            int b = arg.indexOf( "<!---BEGIN_", cur_idx);

            if( b > -1) {

                if( arg.regionMatches( b + 11, "ENC--->", 0, 7))
                    begin_len = BEGIN_TAG_LEN;
                else if( arg.regionMatches( b + 11, "XML_ENC--->", 0, 11))
                    begin_len = BEGIN_XML_TAG_LEN;
                else {

                    // 암호화 태그가 아니면 시작 태그로 보지 않는다.
                    b = -1;
                    begin_len = BEGIN_TAG_LEN;
                }
            }
            else
                begin_len = BEGIN_TAG_LEN;

            // The same check for end markers, whose shared prefix is 9 characters.
            int e = arg.indexOf( "<!---END_", cur_idx);

            if( e > -1) {

                if( arg.regionMatches( e + 9, "ENC--->", 0, 7))
                    end_len = END_TAG_LEN;
                else if( arg.regionMatches( e + 9, "XML_ENC--->", 0, 11))
                    end_len = END_XML_TAG_LEN;
                else {

                    // 암호화 태그가 아니면 끝 태그로 보지 않는다.
                    e = -1;
                    end_len = END_TAG_LEN;
                }
            }
            else
                end_len = END_TAG_LEN;

            // With no marker left, the rest goes to print_enc and the scan ends; e.g.
            // 'x<!---BEGIN_ENC--->y<!---END_ENC--->z' gives b=1, e=20, pieces x, begin marker, y,
            // end marker, cur_idx 36, then a final pass that sends z.
            if (b == -1 && e == -1) {

                print_enc(arg.substring(cur_idx));
                break;
            }

            // Each branch sends text and markers to print_enc in the order they appear, so the
            // state machine sees them exactly as written.
            if( b > e && e != -1) {

                print_enc( arg.substring(cur_idx, e));
                print_enc( arg.substring(e, e + end_len));
                print_enc( arg.substring(e + end_len, b));
                print_enc( arg.substring(b, b + begin_len));
            } else if( b < e && b != -1) {

                print_enc( arg.substring(cur_idx, b));
                print_enc( arg.substring(b, b + begin_len));
                print_enc( arg.substring(b + begin_len, e));
                print_enc( arg.substring(e, e + end_len));
            } else if( b >= 0) {

                print_enc( arg.substring(cur_idx, b));
                print_enc( arg.substring(b, b + begin_len));
            } else if( e >= 0) {

                print_enc( arg.substring(cur_idx, e));
                print_enc( arg.substring(e, e + end_len));
            }

            // Resumes after whichever marker lies later; with one of b or e at -1 the comparison
            // still picks the found one, e.g. b=1, e=-1 gives b+begin_len.
            cur_idx = b <= e ? e + end_len : b + begin_len;
        }
    }

    private void print_enc( String s) throws IOException {

        // With no session id everything, markers included, goes out unchanged.
        if( zaldenorSession.getSessionId() == null)
            out.write( s.getBytes());
        else if( s.equals( ZaldenorOutputStream.BEGIN_ENC_TAG)) {

            // A begin marker inside an open block is kept as plaintext rather than nesting.
            if( !encryptOn) {

                xmlEncryptOn = false;
                xmlTransformOn = false;
                encryptOn = true;
            }
            else
                buffer.append( s);

        } else if( s.equals( ZaldenorOutputStream.END_ENC_TAG)) {

            // Closing with END_ENC leaves xmlEncryptOn as it was, so a block opened by
            // BEGIN_XML_ENC and closed here is encrypted by csEncrypt.
            if( encryptOn) {

                encryptOn = false;
                xmlTransformOn = false;

                s = encrypt( buffer.toString());

                out.write( s.getBytes());

                buffer.setLength( 0);

            } else {

                // An end marker with no open block is written through as literal text.
                out.write( s.getBytes());
            }
        } else if( s.equals( ZaldenorOutputStream.BEGIN_XML_ENC_TAG)) {

            if( !encryptOn) {

                encryptOn = true;
                xmlEncryptOn = true;
                xmlTransformOn = false;
            } else {

                buffer.append( s);
            }
        } else if( s.equals( ZaldenorOutputStream.END_XML_ENC_TAG)) {

            if( encryptOn) {

                encryptOn = false;
                // xmlTransformOn is set before encrypting so that encrypt takes the xmlEncryptTr
                // path; it stays set until the next begin marker clears it.
                xmlTransformOn = true;
                xmlEncryptOn = false;

                s = encrypt( buffer.toString());

                out.write( s.getBytes());

                buffer.setLength( 0);

            } else {

                out.write( s.getBytes());
            }
        } else {

            // Ordinary text is collected while a block is open and written directly otherwise.
            if( encryptOn)
                buffer.append( s);
            else
                out.write( s.getBytes());
        }
    }

    private String encrypt(String plain){

        ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.encrypt plain [" + plain + "]");

        // Returns empty output, not the plaintext, when there is no session id or nothing was
        // collected, so an empty block disappears.
        if ( zaldenorSession.getSessionId() == null)
            return new String( "");

        // ENC_BEGIN, ENC_END Tag 사이의 데이터가 없으면 아무런 일도 하지 않는다.
        if ( plain == null || plain.length() == 0 )
            return new String( "");

        String ret;

        if ( xmlEncryptOn)
            ret = csEncrypt( plain);
        else if ( xmlTransformOn)
            ret = xmlEncryptTr( plain);
        else {
            StringBuffer sb;
            String user_agent = zaldenorSession.getUserAgent();

            // For user agents starting with 'N', the plaintext is split after each </SCRIPT>,
            // matched case-insensitively through the upper-cased copy, and each piece becomes its
            // own script block; e.g. 'a</script>b' gives 'a</script>' and 'b'.
            if ( user_agent != null && user_agent.length() > 0 && user_agent.charAt(0) == 'N') {
                // </SCRIPT> 단위로 나누어 각각 암호화 한다.
                String buf = plain.toUpperCase(); // upper case로
                sb = new StringBuffer( buffer_size);

                int i = 0, k;
                int closelen = "</SCRIPT>".length();
                String temp;

                for( ; ; ) {
                    k = buf.indexOf( "</SCRIPT>", i);

                    if( k == -1) //NOT FOUND
                        temp = plain.substring( i);
                    else {
                        temp = plain.substring( i, k + closelen);
                        // i moves past the closing tag so the next search starts after it.
                        i = k + closelen;
                    }
                    temp = rawEncrypt( temp);
                    sb.append( temp);

                    if( k == -1) break;
                }

                ret = sb.toString();
            }
            else {
                ret = rawEncrypt( plain);
            }
        }
        return ret;
    }

    public String rawEncrypt( String data) {

        if ( data == null)
            return new String( "");

        String str = null;
        String user_agent = zaldenorSession.getUserAgent();

        // For 'N' agents the text is URL encoded by the cipher before block encryption.
        if ( user_agent != null && user_agent.length() > 0 && user_agent.charAt(0) == 'N')
            data = cipher_instance.urlEncode( data);

        ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.rawEncrypt : plain [" + data + "]");

        str = cipher_instance.BlockEncrypt( zaldenorSession, data);

        ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.rawEncrypt : cipher [" + str + "]");

        int i;

        // This local builder shadows the field buffer, leaving the pending plaintext untouched.
        StringBuffer buffer = new StringBuffer( buffer_size);

        buffer.append( "<SCRIPT LANGUAGE='JavaScript'>\n");

        if ( user_agent != null && user_agent.length() > 0 && user_agent.charAt(0) == 'N') {
            buffer.append( "var s = '';\n");

            // Ciphertext is split into 4096-character string literals for 'N' agents and
            // 128-character ones for others, plus a final shorter piece; e.g. 300 characters at
            // 128 gives pieces 0-128, 128-256 and the remaining 44.
            for ( i = 0; i < str.length() / 1024 / 4; i++) {
                buffer.append( "s += '");
                buffer.append( str.substring(i * 1024 * 4, i * 1024 * 4 + 1024 * 4));
                buffer.append( "';\n");
            }

            if ( ( str.length() % (1024 * 4)) > 0) {
                buffer.append( "s += '");
                buffer.append( str.substring( i * 1024 * 4));
                buffer.append( "';\n");
            }
        } else {
            buffer.append( "var s = '';\n");

            for ( i = 0; i < str.length() / 128; i++) {
                buffer.append( "s += '");
                buffer.append( str.substring(i * 128, i * 128 + 128));
                buffer.append( "';\n");
            }

            if ( ( str.length() % 128) > 0) {
                buffer.append( "s += '");
                buffer.append( str.substring( i * 128));
                buffer.append( "';\n");
            }
        }
        // The emitted script relies on a BlockDec function already present in the page to decrypt
        // s and write the result.
        buffer.append( "document.write(BlockDec(s));");

        buffer.append( "</SCRIPT>");

        String data_str = buffer.toString();
        ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.rawEncrypt : cipher script [" + data_str + "]");

        return data_str;
    }

    /**
     * <pre>
     * Method         : xmlEncryptTr
     * Method Description : XML_ENC 태그 종료 후의 데이터를 암호화 하여
     *            복호화 스크립트 형태로 만든다.
     * </pre>
     * @param data
     * @return 복호화 스크립트
     */
    public String xmlEncryptTr( String data) {

        // Same encoding, chunking and script wrapper as rawEncrypt; only the log labels differ.
        if ( data == null)
            return new String( "");

        String str;
        String user_agent = zaldenorSession.getUserAgent();

        if ( user_agent != null && user_agent.length() > 0 && user_agent.charAt(0) == 'N')
            data = cipher_instance.urlEncode( data);

        ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.rawEncryptTr : plain [" + data + "]");

        str = cipher_instance.BlockEncrypt( zaldenorSession, data);

        ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.rawEncryptTr : cipher [" + str + "]");

        int i;

        StringBuffer buffer = new StringBuffer( buffer_size);

        buffer.append( "<SCRIPT LANGUAGE='JavaScript'>\n");

        if ( user_agent != null && user_agent.length() > 0 && user_agent.charAt(0) == 'N') {

            buffer.append( "var s = '';\n");

            for ( i = 0; i < str.length() / 1024 / 4; i++) {
                buffer.append( "s += '");
                buffer.append( str.substring(i * 1024 * 4, i * 1024 * 4 + 1024 * 4));
                buffer.append( "';\n");
            }

            if ( ( str.length() % (1024 * 4)) > 0) {
                buffer.append( "s += '");
                buffer.append( str.substring( i * 1024 * 4));
                buffer.append( "';\n");
            }
        }
        else {
            buffer.append( "var s = '';\n");

            for ( i = 0; i < str.length() / 128; i++) {
                buffer.append( "s += '");
                buffer.append( str.substring(i * 128, i * 128 + 128));
                buffer.append( "';\n");
            }

            if ( ( str.length() % 128) > 0) {
                buffer.append( "s += '");
                buffer.append( str.substring( i * 128));
                buffer.append( "';\n");
            }
        }
        buffer.append( "document.write(BlockDec(s));");

        buffer.append( "</SCRIPT>");

        String data_str = buffer.toString();

        ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.rawEncryptTr : cipher script [" + data_str + "]");

        return data_str;
    }

    /**
     * <pre>
     * Method     : csEncrypt
     * Method Description : Client Script용 데이터 암호화 함수
     * </pre>
     * @param value
     * @return 암호문
     */
    public String csEncrypt(String value) {

        // Returns bare ciphertext with no URL encoding or script wrapper, for blocks read by
        // client script.
        if ( value == null)
            return new String( "");

        String str = cipher_instance.BlockEncrypt( zaldenorSession, value);

        return( str);
    }

    public void cs_print( String s) throws IOException {

        ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.cs_print : plain [" + s + "]");

        String str = csEncrypt( s);

        ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.cs_print : cipher [" + str + "]");

        // Writes straight to the wrapped stream, bypassing tag scanning and any open block.
        out.write( str.getBytes());
    }

    /**
     * 문자열 끝에 암호화 태그의 앞부분이 걸려 있으면 그 시작 위치를, 아니면 -1을 돌려준다.
     */
    protected int findTagFrag(String farg) {

        if (farg == null)
            return -1;

        // Only the last '<' can start a trailing fragment.
        int lastbig = farg.lastIndexOf('<');
        int remain;

        if (lastbig < 0 || (remain = farg.length() - lastbig) >= MAX_ENC_TAG_LEN)
            //암호화 태그와 관계없거나, 태그 조각으로 보기에는 길다.
            return -1;

        // A lone trailing '<' could start any marker.
        if (remain == 1) // 마지막 하나만 '<' 일경우
            return lastbig;
        else {

            if (farg.indexOf('>', lastbig + 1) >= 0)
                //마지막 '<' 이후에 '>'가 있으면 태그가 이미 끝난 것이다.
                return -1;

            // remain now counts the characters after the '<'; up to four of them must be a prefix
            // of '!---'.
            remain--;

            if (remain <= 4) {

                if (farg.regionMatches(lastbig+1, "!---", 0, remain))
                    return lastbig;
                else
                    return -1;

            } else if (farg.regionMatches(lastbig + 1, "!---", 0, 4)) {

                // "!---" 이후 부분이 암호화 태그의 앞부분과 일치하는지 확인한다.

                remain -= 4;

                // Compares the text after '<!---' with each marker from its sixth character
                // onward; e.g. 'abc<!---BEG' has lastbig 3 and remain 3 after the '!---', 'BEG'
                // matches, so 3 is returned and '<!---BEG' is held.
                if (farg.regionMatches(lastbig + 5, "<!---BEGIN_ENC--->", 5, remain) ||
                    farg.regionMatches(lastbig + 5, "<!---END_ENC--->", 5, remain) ||
                    farg.regionMatches(lastbig + 5, ZaldenorOutputStream.BEGIN_XML_ENC_TAG, 5, remain) ||
                    farg.regionMatches(lastbig + 5, ZaldenorOutputStream.END_XML_ENC_TAG, 5, remain) )
                    return lastbig;
                else
                    return -1;
            }
        }

        return -1;
    }
}
