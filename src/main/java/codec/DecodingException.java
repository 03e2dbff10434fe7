/*
 * Keeps the decoder's failure as its cause while still being an IllegalArgumentException for
 * callers that catch that type.
 */
package codec;

/** A text that is not valid encoded data (a key or a signature that does not decode). */
public class DecodingException extends IllegalArgumentException {

	public DecodingException(final Throwable cause) {
		super(cause);
	}
}
