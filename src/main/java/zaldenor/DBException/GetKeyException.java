package zaldenor.DBException;

/**
 * Package-private constructors: Java code outside zaldenor.DBException cannot instantiate it.
 */
public class GetKeyException extends Exception{
	GetKeyException(){
		super(" Exception arise during get a key from keyfile ");
	}
	GetKeyException( String msg ){
		super( msg );
	}	
}
