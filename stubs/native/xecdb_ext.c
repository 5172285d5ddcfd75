/*
 * STAND-IN for libXecDB_ext.so: the natives of zaldenor.DB.XecDBJava_ext; see xecdb_common.h.
 * The stand-in's own key is read from the key file that the environment variable
 * XECDB_NOKEY_FILE names (no key is written in the code).
 */
#include "xecdb_common.h"

#include <stdlib.h>

static int own_key(JNIEnv *env, const char *exception, unsigned char key[XECDB_KEY_LEN])
{
	const char *path = getenv("XECDB_NOKEY_FILE");
	if (path == NULL || xecdb_read_key(path, key) != 0)
	{
		xecdb_throw(env, exception, "the key file XECDB_NOKEY_FILE names can not be read");
		return -1;
	}
	return 0;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_DB_XecDBJava_1ext_SFDB_1Encrypt_1NoKey(JNIEnv *env, jclass cls,
		jbyteArray plain)
{
	unsigned char key[XECDB_KEY_LEN];
	return own_key(env, "EncryptionException", key) == 0 ? xecdb_encrypt(env, plain, key) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_DB_XecDBJava_1ext_SFDB_1Decrypt_1NoKey(JNIEnv *env, jclass cls,
		jbyteArray cipher)
{
	unsigned char key[XECDB_KEY_LEN];
	return own_key(env, "DecryptionException", key) == 0 ? xecdb_decrypt(env, cipher, key) : NULL;
}
