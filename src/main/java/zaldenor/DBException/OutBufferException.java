package zaldenor.DBException;

/**
 * Package-private constructors: Java code outside zaldenor.DBException cannot instantiate it.
 */
public class OutBufferException extends Exception{
	OutBufferException(){
		super(" out buffer size is too small ... ");
	}
	OutBufferException( String msg ){
		super(msg);
	}
}
