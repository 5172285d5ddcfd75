package zaldenor.DBException;

/**
 * None of the natives declared in zaldenor.DB list this exception.
 */
public class WrongArgumentException extends Exception{
	WrongArgumentException(){
		super(" Argument number is not correct !");
	}
	WrongArgumentException( String msg ){
		super( msg );
	}
}
