package zaldenor.DBException;

/**
 * Package-private constructors: Java code outside zaldenor.DBException cannot instantiate it.
 */
public class MallocException extends Exception{
	MallocException(){
		super(" Memory Exception arise during malloc method ...");
	}
	MallocException( String msg ){
		super(msg);
	}
}
