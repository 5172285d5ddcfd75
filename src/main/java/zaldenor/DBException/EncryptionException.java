package zaldenor.DBException;

/**
 * Package-private constructors: Java code outside zaldenor.DBException cannot instantiate it.
 */
public class EncryptionException extends Exception{
	EncryptionException(){
		super(" Exception arise during Encryption process ... ");
	}
	EncryptionException( String msg ){
		super( msg );
	}	
}
