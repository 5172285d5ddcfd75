package zaldenor.DBException;

/**
 * Package-private constructors: Java code outside zaldenor.DBException cannot instantiate it.
 */
public class DecryptionException extends Exception{
	DecryptionException(){
		super(" Exception arise during Decryption process ... ");
	}
	DecryptionException( String msg ){
		super( msg );
	}	
}
