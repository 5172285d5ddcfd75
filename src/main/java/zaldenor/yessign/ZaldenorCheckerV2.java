/*
 * Checks an SSN with a server in a single TCP exchange and returns the numeric code from the
 * reply, with the CADN value sent as its own request line. Each method connects and sends
 * newline-ended key=value lines behind a zero-padded character count. It then reads a reply of up
 * to 4096 bytes and parses the first line as the code and the second line as the message. The
 * result is also kept in errno and errMsg for the getters. A null host gives 900 without any
 * connection, and any exception during the exchange gives 950.
 */
package zaldenor.yessign;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.StringTokenizer;

/**
 * Same protocol as ZaldenorChecker with a CADN line added. Each call overwrites errno and errMsg, so
 * concurrent calls on one instance can mix their results.
 */
public class ZaldenorCheckerV2 {

  /**
   * Starts at 0, then holds the latest call's code; -1 is never left here, because a reply without
   * a parsable first line ends as 950.
   */
  private int errno;
  /**
   * Keeps the previous call's text when a caught exception carries no message.
   */
  private String errMsg = "";
  /**
   * Milliseconds; setSocketTimeout multiplies its seconds by 1000, and the default is 30 seconds.
   */
  private int sockTimeOut = 30 * 1000 /* ms */;
  
  /**
   * YESSIGN SSN 조회
   *
   * @param serviceIp     서비스 HOST
   * @param servicePort   서비스 PORT
   * @param clientCADN    CADN
   * @param clientSER     조회할 SERNUM
   * @param clientSSN     조회할 SSNNUM
   * @param serviceCode   서비스 CODE
   * @param p_ssnType     조회할 SSNTYPE
   */
  public int checkYessignSSN( String serviceIp,
                              int    servicePort,
                              String clientCADN,
                              String clientSER,
                              String clientSSN,
                              int    serviceCode,
                              int    p_ssnType ) {
    int ret = -1;
    Socket sock = null;

    // Returns 900 without logging anything.
    if ( serviceIp == null ) {
      ret    = 900;
      errno  = ret;
      errMsg = new String( "serviceIP is null." );

      return ret;
     }

    try {
      sock           = new Socket( serviceIp, servicePort );
      DataInputStream  datain   = new DataInputStream( sock.getInputStream() );
      DataOutputStream dataout  = new DataOutputStream( sock.getOutputStream() );
      // Sets only a read timeout; the connect has already completed at this point.
      sock.setSoTimeout( sockTimeOut );
    
      // CADN sits between CODE and SERNUM, and a null clientCADN is sent as "CADN=null".
      String sendChk = new StringBuffer()
                          .append( "SSN_CHECK"                 ).append( "\n" )
                          .append( "TYPE="     ).append( "JAVA").append( "\n" )
                          .append( "CODE="     ).append( serviceCode).append( "\n" )
                          .append( "CADN="     ).append( clientCADN).append( "\n" )
                          .append( "SERNUM="   ).append( clientSER  ).append( "\n" )
                          .append( "SSNNUM="   ).append( clientSSN  ).append( "\n" )
                          .append( "SSNTYPE="  ).append( p_ssnType  ).append( "\n" ).toString();
      // With code 1, CADN "X", SER "AB", SSN "CD" and type 0, the body is 57 + 7 = 64 characters
      // ("CADN=X\n" adds 7), so the prefix is "0064".
      long            sendLength = sendChk.length();
      // Uses the default-locale instance cast to DecimalFormat; "#" with a four-digit minimum
      // turns 64 into "0064", while 12345 stays five digits.
      DecimalFormat format    = (DecimalFormat)NumberFormat.getInstance();
      format.applyPattern( "#" );
      format.setMinimumIntegerDigits( 4 );
      String sLength         = format.format( sendLength );
      sendChk = sLength + sendChk;

      // SER and SSN are logged under the labels targetSER and targetSSN, and clientCADN is not
      // logged.
      ZaldenorLog.write( ZaldenorLog.LOG_TRACE, 
          new StringBuffer().append("[SSNCHECK] Request")
          .append(" serviceCode[").append(serviceCode)
          .append("]" )
          .append(", targetSER[").append(clientSER).append("]" )
          .append(", targetSSN[").append(clientSSN).append("]" )
          .append(", ssnType[").append(p_ssnType).append("]" )
          .toString() );

      // Writes sendChk.length() bytes of the platform-charset encoding, which covers the whole
      // request only when every character is one byte.
      dataout.write( sendChk.getBytes(), 0, sendChk.length() );
      dataout.flush();

      // readFully blocks until the 4096-byte buffer is full, the server closes, or the read
      // timeout fires; the timeout ends as 950.
      int size = 1024*4;
      byte[] response = new byte[size];
      // An end of stream after a short reply is ignored, and the unread tail of the buffer stays
      // zero.
      try {
	      datain.readFully(response, 0, size);   
      } catch(EOFException e) {}
      // Zero bytes decode as NUL characters, which are not delimiters, so they join the last line.
      StringTokenizer astk = new StringTokenizer( new String(response) ,"\n" );

      String  tmp    = null;
      // The code line must parse as an int; "0" with no newline carries the NULs along, fails to
      // parse and ends as 950.
      if ( astk.hasMoreTokens() ) {
        tmp = astk.nextToken();
        ret = Integer.parseInt( tmp );
      }
      errno = ret;
      // Either branch reads the second line as the message; when there is none, the
      // NoSuchElementException is caught as 950.
      if ( tmp == null && astk.hasMoreTokens() ) 
        errMsg = astk.nextToken();
      else
        errMsg = astk.nextToken();

      datain.close();
      dataout.close();
      sock.close();
    } catch ( Exception e ) {    
      // Closing the socket also closes its streams.
      try { if ( sock != null ) sock.close(); } catch ( Exception ce ) {}
      // Replaces any code already stored in errno by the try block.
      ret   = 950;
      errno = ret;

      if ( e.getMessage() != null )
        errMsg = new String( e.getMessage() );

      ZaldenorLog.write( ZaldenorLog.LOG_FATAL, "[SSNCHECK] " + errMsg );
    }
    // Reached after both success and failure, but not after the null-host return.
    ZaldenorLog.write(ZaldenorLog.LOG_TRACE, 
                "[SSNCHECK] Response Code["+errno+"], Message["+errMsg+"]");
    return ( ret );
   }

  /**
   * Adds an ISHEX line after SSNTYPE to checkYessignSSN's request; in the example above, ISHEX=1
   * adds 8 characters and the prefix becomes "0072". p_ishex is not logged.
   */
  public int checkYessignSSN2( String serviceIp,
                              int    servicePort,
                              String clientCADN,
                              String clientSER,
                              String clientSSN,
                              int    serviceCode,
                              int    ssnType,
                              int    p_ishex ) {
    int ret = -1;
    Socket sock = null;

    if ( serviceIp == null ) {
      ret    = 900;
      errno  = ret;
      errMsg = new String( "serviceIP is null." );

      return ret;
     }

    try {
      sock           = new Socket( serviceIp, servicePort );
      DataInputStream  datain   = new DataInputStream( sock.getInputStream() );
      DataOutputStream dataout  = new DataOutputStream( sock.getOutputStream() );
      sock.setSoTimeout( sockTimeOut );
    
      String sendChk = new StringBuffer()
                          .append( "SSN_CHECK"                 ).append( "\n" )
                          .append( "TYPE="     ).append( "JAVA").append( "\n" )
                          .append( "CODE="     ).append( serviceCode).append( "\n" )
                          .append( "CADN="     ).append( clientCADN).append( "\n" )
                          .append( "SERNUM="   ).append( clientSER  ).append( "\n" )
                          .append( "SSNNUM="   ).append( clientSSN  ).append( "\n" )
                          .append( "SSNTYPE="  ).append( ssnType  ).append( "\n" )
                          .append( "ISHEX="  ).append( p_ishex  ).append( "\n" ).toString();
      long            sendLength = sendChk.length();
      DecimalFormat format    = (DecimalFormat)NumberFormat.getInstance();
      format.applyPattern( "#" );
      format.setMinimumIntegerDigits( 4 );
      String sLength         = format.format( sendLength );
      sendChk = sLength + sendChk;

      ZaldenorLog.write( ZaldenorLog.LOG_TRACE, 
          new StringBuffer().append("[SSNCHECK] Request")
          .append(" serviceCode[").append(serviceCode)
          .append("]" )
          .append(", targetSER[").append(clientSER).append("]" )
          .append(", targetSSN[").append(clientSSN).append("]" )
          .append(", ssnType[").append(ssnType).append("]" )
          .toString() );

      dataout.write( sendChk.getBytes(), 0, sendChk.length() );
      dataout.flush();

      int size = 1024*4;
      byte[] response = new byte[size];
      try {
	      datain.readFully(response, 0, size);   
      } catch(EOFException e) {}
      StringTokenizer astk = new StringTokenizer( new String(response) ,"\n" );

      String  tmp    = null;
      if ( astk.hasMoreTokens() ) {
        tmp = astk.nextToken();
        ret = Integer.parseInt( tmp );
      }
      errno = ret;
      if ( tmp == null && astk.hasMoreTokens() ) 
        errMsg = astk.nextToken();
      else
        errMsg = astk.nextToken();

      datain.close();
      dataout.close();
      sock.close();
    } catch ( Exception e ) {    
      // Closing the socket also closes its streams.
      try { if ( sock != null ) sock.close(); } catch ( Exception ce ) {}
      ret   = 950;
      errno = ret;

      if ( e.getMessage() != null )
        errMsg = new String( e.getMessage() );

      ZaldenorLog.write( ZaldenorLog.LOG_FATAL, "[SSNCHECK] " + errMsg );
    }
    ZaldenorLog.write(ZaldenorLog.LOG_TRACE, 
                "[SSNCHECK] Response Code["+errno+"], Message["+errMsg+"]");
    return ( ret );
   }
  
   /**
    * @return the last error Number
    */
   public int getLastError() { return errno; }

   /**
    * @return the last error message
    */
   public String getLastErrorMsg() { return errMsg; }

   /**
    * @param timeout - Zaldenor Server Timeout(second)
    */
    public void setSocketTimeout( int timeout ) { sockTimeOut = timeout*1000 ; /* ms */ }
}
