package zaldenor.file.tool;

/**
 * The header of an enveloped file, as HeaderUnmarshaller reads it: the cipher and hash ids,
 * the keys of the body blocks, and the optional original file size and name.
 */
public class EnvelopHeader
{
	public int bulk_cipher_algorithm;
	public int hash_algorithm;
	public byte[] mac_key;
	public byte[] key;
	public byte[] iv;
	public int fileSize;
	public byte[] fileName;
}
