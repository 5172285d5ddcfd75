/*
 * Reads and opens the enveloped header at the front of a stream: a four-byte length, then that
 * many bytes, which deEnvelopeBinData opens with the certificate and private key. The opened bytes
 * are parsed in a fixed order into an EnvelopHeader. First come the cipher algorithm and hash
 * algorithm as ints, then MAC key, key and IV, each as an int length followed by its bytes, and
 * optionally a file size and a length-prefixed file name. Any failure yields null and sets errMsg.
 * Only the header bytes are consumed, which leaves the stream at the first body block.
 */
package zaldenor.file.tool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import zaldenor.file.tool.jni.ZaldenorToolLib;

public class HeaderUnmarshaller {

  private InputStream _reader;

  byte[] _privateKey;
  byte[] _cert;

  private ZaldenorToolLib xecurelib=new ZaldenorToolLib();
  private String errMsg;

  public HeaderUnmarshaller( InputStream reader, byte[] certificate, byte[] privateKey ) {
	_cert = certificate;
	_privateKey = privateKey;
	_reader = reader;
  }

  public EnvelopHeader unmarshal () {
	EnvelopHeader	header=null;
	try{
	    DataInputStream	dataReader = new DataInputStream( _reader);
	    // A negative length makes readBytes fail when it allocates its buffer; that exception is
	    // caught below and reported through errMsg.
	    int length = dataReader.readInt();

		byte[]    encBuf= readBytes( dataReader, length );
	    byte[]    deenvelope_data = null;
	    // If either credential is missing, empty arrays are passed in place of both.
	    if(_cert!=null && _privateKey!=null)
                deenvelope_data=xecurelib.deEnvelopeBinData( _cert, _privateKey, encBuf);
            else deenvelope_data=xecurelib.deEnvelopeBinData( "".getBytes(), "".getBytes(), encBuf);


	    if( deenvelope_data==null ) {
		errMsg = (xecurelib.errMsg!=null)? new String( xecurelib.errMsg ) : "error in deEnvelopeBinData" ;
		return null;
            }

            DataInputStream byteReader = new DataInputStream( new ByteArrayInputStream( deenvelope_data ) );
	    header = new EnvelopHeader();

	    // The order of these reads must match the order in which the header was written, because
	    // the body decryption uses these values unchanged.
	    header.bulk_cipher_algorithm = byteReader.readInt();
	    header.hash_algorithm = byteReader.readInt();

	    length = byteReader.readInt();
	    header.mac_key = new byte[length];
	    byteReader.read( header.mac_key, 0, length);

	    length = byteReader.readInt();
	    header.key = new byte[length];
	    byteReader.read( header.key, 0, length);

	    length = byteReader.readInt();
	    header.iv = new byte[length];
	    byteReader.read( header.iv, 0, length);

	    // file size and file name are optional trailing fields
	    try{
	    	// Running out of data here is not an error: the EOFException is swallowed, so a header
	    	// that ends after fileSize keeps that value, leaves fileName unassigned and is still
	    	// returned.
	    	header.fileSize = byteReader.readInt();
	    	length = byteReader.readInt();
	    	header.fileName = new byte[length];
	    	
	    	byteReader.read( header.fileName, 0, length );
	    }catch(EOFException e){
	    	
	    }
	}catch(Exception e){
	    errMsg = "error in HeaderUnmarshaller.unmarshal : "+e.getMessage();
	    return null;
	}
	return  header;
  }

  public String getLastErrorMsg(){
	if(errMsg==null) return "";
	else return errMsg;
  }

  // reads exactly length bytes, growing the buffer only as data arrives
  private static byte[] readBytes( DataInputStream in, int length ) throws IOException {
	int size = Math.min( length, 8192 );
	ByteArrayOutputStream out = new ByteArrayOutputStream( size );
	byte[] chunk = new byte[size];
	int remaining = length;
	while( remaining > 0 ){
	    int n = in.read( chunk, 0, Math.min( remaining, chunk.length ) );
	    // With a length of 10 the chunk is 10 bytes and the loop runs until all 10 have arrived;
	    // an early end of stream throws EOFException, which unmarshal reports.
	    if( n < 0 ) throw new EOFException();
	    out.write( chunk, 0, n );
	    remaining -= n;
	}
	return out.toByteArray();
  }

};
