package zaldenor.DBException;

/**
 * Package-private constructors: Java code outside zaldenor.DBException cannot instantiate it.
 */
public class Base64EncodeException extends Exception{
	Base64EncodeException(){
		super(" Exception arise during Base64 Encode process ... ");
	}
	Base64EncodeException( String msg ){
		super( msg );
	}	
}
