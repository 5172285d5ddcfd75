/*
 * Decrypts the body of an enveloped stream block by block, each block stored as a four-byte
 * big-endian length followed by that many encrypted bytes. hasMoreData reads the next length into
 * _readNum. unmarshalLine then consumes that length, reads the block and decrypts it with the
 * cipher, hash, MAC key, key and IV from the parsed header, so the two calls must alternate.
 * _readNum holds -100 whenever no length is pending.
 */
package zaldenor.file.tool;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import zaldenor.file.tool.jni.ZaldenorToolLib;

public class BodyUnmarshaller {

  private ZaldenorToolLib xecurelib=null;
  private String errMsg=null;

  private DataInputStream _reader;
  EnvelopHeader _header;

  int  _readNum;

  public BodyUnmarshaller( InputStream reader, EnvelopHeader header ){
      xecurelib=new ZaldenorToolLib();
      _reader=new DataInputStream(reader);
      _header=header;
      _readNum=-100;
  }

  public byte[] unmarshalLine () {
    // Without a preceding successful hasMoreData there is no pending length, so this returns null
    // and leaves errMsg unchanged.
    if (_readNum == -100)
      return  null;

    byte[] encBuf=null;
    try{
     encBuf=readBytes( _reader, _readNum );
    }catch(Exception e){
        errMsg= "BodyUnmarshaller.unmarshalLine : "+e.getMessage();
        return null;
    }
    // Resetting here makes each length prefix usable for exactly one block.
    _readNum = -100;

    byte[] ret=xecurelib.blockDec( _header.bulk_cipher_algorithm, _header.hash_algorithm,
			     _header.mac_key, _header.key, _header.iv, encBuf );
    if( ret==null ){
	errMsg = (xecurelib.errMsg!=null)? new String( xecurelib.errMsg ) : "error in blockDec.";
	return null;
    }
    else return ret;
  }

  public boolean hasMoreData () {
    // reads the length prefix of the next encrypted block
    try{
        _readNum=_reader.readInt();
    }catch(Exception e){
        // No length prefix could be read, so no block is pending.
        _readNum=-100;
        e.printStackTrace();
    }
    // A zero or negative length counts as no more data, like the sentinel does, so readBytes only
    // ever receives a positive count from here.
    if (_readNum<= 0 )
      return  false;
    else
      return  true;
  }

  public String getLastErrorMsg(){
    if(errMsg==null)return "";
    else
    return errMsg;
  }

  // reads exactly length bytes, growing the buffer only as data arrives
  private static byte[] readBytes( DataInputStream in, int length ) throws IOException {
    int size = Math.min( length, 8192 );
    ByteArrayOutputStream out = new ByteArrayOutputStream( size );
    byte[] chunk = new byte[size];
    int remaining = length;
    while( remaining > 0 ){
      int n = in.read( chunk, 0, Math.min( remaining, chunk.length ) );
      // A stream that ends before length bytes arrive throws here, and unmarshalLine turns that
      // into errMsg; a length of 20000 arrives in pieces of at most 8192, for example 8192, 8192
      // and 3616.
      if( n < 0 ) throw new EOFException();
      out.write( chunk, 0, n );
      remaining -= n;
    }
    return out.toByteArray();
  }

}
