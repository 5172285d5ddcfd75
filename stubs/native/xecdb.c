/* STAND-IN for libXecDB.so: the natives of zaldenor.DB.XecDBJava; see xecdb_common.h. */
#include "xecdb_common.h"

#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

static const unsigned char *key_of(JNIEnv *env, jbyteArray keyvalue, unsigned char key[XECDB_KEY_LEN])
{
	if (keyvalue == NULL || (*env)->GetArrayLength(env, keyvalue) != XECDB_KEY_LEN)
		return NULL;
	(*env)->GetByteArrayRegion(env, keyvalue, 0, XECDB_KEY_LEN, (jbyte *) key);
	return key;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_DB_XecDBJava_SFDB_1Encrypt(JNIEnv *env, jclass cls, jbyteArray plain,
		jbyteArray keyvalue)
{
	unsigned char key[XECDB_KEY_LEN];
	if (key_of(env, keyvalue, key) == NULL)
	{
		xecdb_throw(env, "EncryptionException", "not a key of SFDB_getKey");
		return NULL;
	}
	return xecdb_encrypt(env, plain, key);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_DB_XecDBJava_SFDB_1Decrypt(JNIEnv *env, jclass cls, jbyteArray cipher,
		jbyteArray keyvalue)
{
	unsigned char key[XECDB_KEY_LEN];
	if (key_of(env, keyvalue, key) == NULL)
	{
		xecdb_throw(env, "DecryptionException", "not a key of SFDB_getKey");
		return NULL;
	}
	return xecdb_decrypt(env, cipher, key);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_DB_XecDBJava_SFDB_1getKey(JNIEnv *env, jclass cls, jbyteArray keyfile,
		jint keyTime)
{
	unsigned char key[XECDB_KEY_LEN];
	char path[4096];
	int len = keyfile == NULL ? 0 : (*env)->GetArrayLength(env, keyfile);
	if (len <= 0 || len >= (int) sizeof path)
	{
		xecdb_throw(env, "GetKeyException", "no key file name");
		return NULL;
	}
	(*env)->GetByteArrayRegion(env, keyfile, 0, len, (jbyte *) path);
	path[len] = 0;
	if (xecdb_read_key(path, key) != 0)
	{
		xecdb_throw(env, "GetKeyException", "key file can not be read");
		return NULL;
	}
	return xecdb_to_java(env, key, XECDB_KEY_LEN);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_DB_XecDBJava_SFDB_1Hash(JNIEnv *env, jclass cls, jbyteArray plain)
{
	unsigned char md[EVP_MAX_MD_SIZE];
	unsigned int mdlen = 0;
	if (plain == NULL)
	{
		xecdb_throw(env, "HashException", "no text");
		return NULL;
	}
	int len = (*env)->GetArrayLength(env, plain);
	jbyte *in = (*env)->GetByteArrayElements(env, plain, NULL);
	int ok = in != NULL && EVP_Digest(in, len, md, &mdlen, EVP_sha256(), NULL) == 1;
	if (in != NULL)
		(*env)->ReleaseByteArrayElements(env, plain, in, JNI_ABORT);
	if (!ok)
	{
		xecdb_throw(env, "HashException", "hash failed");
		return NULL;
	}
	return xecdb_to_java(env, md, mdlen);
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_DB_XecDBJava_SFDB_1Base64_1Encode(JNIEnv *env, jclass cls,
		jbyteArray plain, jint plainLen)
{
	if (plain == NULL || plainLen < 0 || plainLen > (*env)->GetArrayLength(env, plain))
	{
		xecdb_throw(env, "Base64EncodeException", "length out of the text");
		return NULL;
	}
	unsigned char *out = malloc(4 * ((plainLen + 2) / 3) + 1);
	jbyte *in = (*env)->GetByteArrayElements(env, plain, NULL);
	jbyteArray result = NULL;
	if (out == NULL || in == NULL)
		xecdb_throw(env, "MallocException", "out of memory");
	else
		result = xecdb_to_java(env, out, EVP_EncodeBlock(out, (unsigned char *) in, plainLen));
	if (in != NULL)
		(*env)->ReleaseByteArrayElements(env, plain, in, JNI_ABORT);
	free(out);
	return result;
}

JNIEXPORT jbyteArray JNICALL Java_zaldenor_DB_XecDBJava_SFDB_1Base64_1Decode(JNIEnv *env, jclass cls,
		jbyteArray text)
{
	int len = text == NULL ? 0 : (*env)->GetArrayLength(env, text);
	unsigned char *out = malloc(len + 3);
	jbyte *in = text == NULL ? NULL : (*env)->GetByteArrayElements(env, text, NULL);
	jbyteArray result = NULL;
	int n = -1;
	if (out == NULL || (text != NULL && in == NULL))
	{
		xecdb_throw(env, "MallocException", "out of memory");
		goto done;
	}
	if (in != NULL)
		n = xecdb_base64_decode(out, (unsigned char *) in, len);
	if (n < 0)
		xecdb_throw(env, "Base64DecodeException", "not base64");
	else
		result = xecdb_to_java(env, out, n);
done:
	if (in != NULL)
		(*env)->ReleaseByteArrayElements(env, text, in, JNI_ABORT);
	free(out);
	return result;
}
