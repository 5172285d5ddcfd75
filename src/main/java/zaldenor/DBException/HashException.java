package zaldenor.DBException;

/**
 * Package-private constructors: Java code outside zaldenor.DBException cannot instantiate it.
 */
public class HashException extends Exception{
	HashException(){
		super(" Exception arise during Hash process ... ");
	}
	HashException( String msg ){
		super( msg );
	}	
}
