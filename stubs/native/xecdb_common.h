/*
 * STAND-IN for the product's native DB field cipher (libXecDB.so, libXecDB_ext.so), which this
 * tree does not hold: the JNI side of zaldenor.DB.XecDBJava and XecDBJava_ext, written from
 * their callers, doing the work with OpenSSL's libcrypto.
 *
 * Key file: text whose first 64 characters are the hex of a 32-byte key (AES-256). keyTime is
 * accepted and not used: the key is read again on every call.
 * Cipher text: base64 (printable) of a 12-byte random nonce, the AES-256-GCM cipher text and its
 * 16-byte tag, so a text that is no cipher text fails to decrypt.
 * Hash: SHA-256. Base64: standard alphabet with padding, one line.
 * Each failure throws the matching zaldenor.DBException class with a message.
 */
#ifndef XECDB_COMMON_H
#define XECDB_COMMON_H

#include <jni.h>

#define XECDB_KEY_LEN 32

/* Throws zaldenor/DBException/<name> with message; its constructors are package-private, JNI reaches them. */
void xecdb_throw(JNIEnv *env, const char *name, const char *message);

/* Reads the key of a key file into key; 0 on success. */
int xecdb_read_key(const char *path, unsigned char key[XECDB_KEY_LEN]);

/* A new byte[] holding len bytes of data; NULL with OutOfMemoryError thrown. */
jbyteArray xecdb_to_java(JNIEnv *env, const unsigned char *data, int len);

/* Decodes len characters of standard base64 into out (room for len bytes); the byte count, or -1. */
int xecdb_base64_decode(unsigned char *out, const unsigned char *in, int len);

/* Encrypts or decrypts with a key; the result is a new byte[] or NULL with an exception thrown. */
jbyteArray xecdb_encrypt(JNIEnv *env, jbyteArray plain, const unsigned char *key);
jbyteArray xecdb_decrypt(JNIEnv *env, jbyteArray cipher, const unsigned char *key);

#endif
