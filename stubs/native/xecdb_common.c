/* STAND-IN: shared part of libXecDB.so and libXecDB_ext.so; see xecdb_common.h. */
#include "xecdb_common.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

void xecdb_throw(JNIEnv *env, const char *name, const char *message)
{
	char cls[128];
	snprintf(cls, sizeof cls, "zaldenor/DBException/%s", name);
	jclass c = (*env)->FindClass(env, cls);
	if (c == NULL)
		return;
	jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;)V");
	if (init == NULL)
		return;
	jobject e = (*env)->NewObject(env, c, init, (*env)->NewStringUTF(env, message));
	if (e != NULL)
		(*env)->Throw(env, (jthrowable) e);
}

int xecdb_read_key(const char *path, unsigned char key[XECDB_KEY_LEN])
{
	char hex[XECDB_KEY_LEN * 2 + 1];
	FILE *f = fopen(path, "r");
	if (f == NULL)
		return -1;
	size_t n = fread(hex, 1, XECDB_KEY_LEN * 2, f);
	fclose(f);
	hex[n] = 0;
	if (n != XECDB_KEY_LEN * 2 || strspn(hex, "0123456789abcdefABCDEF") != n)
		return -1;
	for (int i = 0; i < XECDB_KEY_LEN; i++)
		if (sscanf(hex + 2 * i, "%2hhx", &key[i]) != 1)
			return -1;
	return 0;
}

jbyteArray xecdb_to_java(JNIEnv *env, const unsigned char *data, int len)
{
	jbyteArray out = (*env)->NewByteArray(env, len);
	if (out != NULL)
		(*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) data);
	return out;
}

int xecdb_base64_decode(unsigned char *out, const unsigned char *in, int len)
{
	int n = len % 4 == 0 ? EVP_DecodeBlock(out, in, len) : -1;
	return n <= 0 ? n : n - (in[len - 1] == '=') - (in[len - 2] == '=');
}

#define NONCE 12
#define TAG 16

jbyteArray xecdb_encrypt(JNIEnv *env, jbyteArray plain, const unsigned char *key)
{
	if (plain == NULL)
	{
		xecdb_throw(env, "EncryptionException", "no plain text");
		return NULL;
	}
	int len = (*env)->GetArrayLength(env, plain);
	unsigned char *raw = malloc(NONCE + len + TAG);
	unsigned char *b64 = malloc(4 * ((NONCE + len + TAG + 2) / 3) + 1);
	jbyte *in = (*env)->GetByteArrayElements(env, plain, NULL);
	jbyteArray out = NULL;
	int n = 0, fin = 0;
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	if (raw == NULL || b64 == NULL || in == NULL || ctx == NULL)
		xecdb_throw(env, "MallocException", "out of memory");
	else if (RAND_bytes(raw, NONCE) != 1
			|| EVP_EncryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, raw) != 1
			|| EVP_EncryptUpdate(ctx, raw + NONCE, &n, (unsigned char *) in, len) != 1
			|| EVP_EncryptFinal_ex(ctx, raw + NONCE + n, &fin) != 1
			|| EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG, raw + NONCE + n + fin) != 1)
		xecdb_throw(env, "EncryptionException", "encryption failed");
	else
		out = xecdb_to_java(env, b64, EVP_EncodeBlock(b64, raw, NONCE + n + fin + TAG));
	if (in != NULL)
		(*env)->ReleaseByteArrayElements(env, plain, in, JNI_ABORT);
	EVP_CIPHER_CTX_free(ctx);
	free(raw);
	free(b64);
	return out;
}

jbyteArray xecdb_decrypt(JNIEnv *env, jbyteArray cipher, const unsigned char *key)
{
	if (cipher == NULL)
	{
		xecdb_throw(env, "DecryptionException", "no cipher text");
		return NULL;
	}
	int len = (*env)->GetArrayLength(env, cipher);
	unsigned char *raw = malloc(len + 3);
	unsigned char *plain = malloc(len + 1);
	jbyte *in = (*env)->GetByteArrayElements(env, cipher, NULL);
	jbyteArray out = NULL;
	int rawlen, n = 0, fin = 0;
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	if (raw == NULL || plain == NULL || in == NULL || ctx == NULL)
	{
		xecdb_throw(env, "MallocException", "out of memory");
		goto done;
	}
	rawlen = xecdb_base64_decode(raw, (unsigned char *) in, len);
	if (rawlen < NONCE + TAG
			|| EVP_DecryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, raw) != 1
			|| EVP_DecryptUpdate(ctx, plain, &n, raw + NONCE, rawlen - NONCE - TAG) != 1
			|| EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG, raw + rawlen - TAG) != 1
			|| EVP_DecryptFinal_ex(ctx, plain + n, &fin) != 1)
		xecdb_throw(env, "DecryptionException", "not a cipher text of this key");
	else
		out = xecdb_to_java(env, plain, n + fin);
done:
	if (in != NULL)
		(*env)->ReleaseByteArrayElements(env, cipher, in, JNI_ABORT);
	EVP_CIPHER_CTX_free(ctx);
	free(raw);
	free(plain);
	return out;
}
