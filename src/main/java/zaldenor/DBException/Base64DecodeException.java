package zaldenor.DBException;

/**
 * Package-private constructors: Java code outside zaldenor.DBException cannot instantiate it.
 */
public class Base64DecodeException extends Exception{
	Base64DecodeException(){
		super(" Exception arise during Base64 Decode process ... ");
	}
	Base64DecodeException( String msg ){
		super( msg );
	}	
}
