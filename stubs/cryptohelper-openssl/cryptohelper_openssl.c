/*
 * Stand-in for the app's native crypto helper, libcryptohelper-openssl (README "Stand-ins"): the
 * library is not in the repository. CryptoHelperBase loads it with System.loadLibrary and
 * CryptoHelperBase / CryptoHelperOpenSsl declare the JNI natives below; each does its work with
 * OpenSSL (libssl/libcrypto). The build compiles this file with gcc into target/native.
 *
 * - Buffers handed out as direct ByteBuffers (key PEMs, PKCS#12 bytes) are malloc'd here and freed
 *   by releaseBuffer.
 * - Cipher and TLS contexts are native pointers that Java keeps boxed as Long.
 * - getLastError gives the text of the last failure on the calling thread.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <openssl/bio.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/kdf.h>
#include <openssl/pem.h>
#include <openssl/pkcs12.h>
#include <openssl/rand.h>
#include <openssl/ssl.h>
#include <openssl/x509.h>

#define MAX_IV 64
#define MAX_AAD 4096

static __thread char last_error[512];

/* Records a failure for getLastError, with the newest OpenSSL error appended when there is one. */
static void set_error(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(last_error, sizeof(last_error), fmt, ap);
    va_end(ap);
    unsigned long e = ERR_peek_last_error();
    if (e != 0) {
        size_t n = strlen(last_error);
        if (n + 3 < sizeof(last_error)) {
            strcpy(last_error + n, ": ");
            ERR_error_string_n(e, last_error + n + 2, sizeof(last_error) - n - 2);
        }
    }
    ERR_clear_error();
}

static void throw_new(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) {
        (*env)->ThrowNew(env, c, msg);
    }
}

static void throw_crypto(JNIEnv *env) {
    throw_new(env, "com/velledex/utilities/exceptions/CryptoException", last_error);
}

static void throw_invalid(JNIEnv *env) {
    throw_new(env, "com/velledex/utilities/exceptions/InvalidInputException", last_error);
}

/* A Java string as a malloc'd UTF-8 C string; NULL for a null string. */
static char *dup_string(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return NULL;
    }
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    if (utf == NULL) {
        return NULL;
    }
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

/* A memory BIO over a copy of the array's bytes; NULL for a null array. */
static BIO *array_bio(JNIEnv *env, jbyteArray a) {
    if (a == NULL) {
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    BIO *bio = BIO_new(BIO_s_mem());
    if (bio == NULL) {
        return NULL;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, a, NULL);
    if (bytes == NULL) {
        BIO_free(bio);
        return NULL;
    }
    if (n > 0) {
        BIO_write(bio, bytes, n);
    }
    (*env)->ReleaseByteArrayElements(env, a, bytes, JNI_ABORT);
    return bio;
}

/* Passphrase for encrypted PEM keys: the given password, never a terminal prompt. */
static int password_cb(char *buf, int size, int rwflag, void *u) {
    (void) rwflag;
    if (u == NULL) {
        return -1;
    }
    int n = (int) strlen((const char *) u);
    if (n > size) {
        n = size;
    }
    memcpy(buf, u, n);
    return n;
}

static EVP_PKEY *read_key(JNIEnv *env, jbyteArray pem, const char *password) {
    BIO *bio = array_bio(env, pem);
    if (bio == NULL) {
        return NULL;
    }
    EVP_PKEY *key = PEM_read_bio_PrivateKey(bio, NULL, password_cb, (void *) password);
    BIO_free(bio);
    return key;
}

/* The memory BIO's bytes as a direct ByteBuffer over malloc'd memory (freed by releaseBuffer). */
static jobject bio_to_direct_buffer(JNIEnv *env, BIO *bio) {
    char *data = NULL;
    long n = BIO_get_mem_data(bio, &data);
    void *copy = malloc(n > 0 ? (size_t) n : 1);
    if (copy == NULL) {
        return NULL;
    }
    if (n > 0) {
        memcpy(copy, data, (size_t) n);
    }
    jobject buf = (*env)->NewDirectByteBuffer(env, copy, n);
    if (buf == NULL) {
        free(copy);
    }
    return buf;
}

static int set_out(JNIEnv *env, jobjectArray out, jobject value) {
    if (value == NULL) {
        return 0;
    }
    (*env)->SetObjectArrayElement(env, out, 0, value);
    return (*env)->ExceptionCheck(env) ? 0 : 1;
}

/* The byte arrays of parts, joined into buf; the joined length, or -1 when more than cap bytes. */
static int join_parts(JNIEnv *env, jobjectArray parts, unsigned char *buf, int cap) {
    if (parts == NULL) {
        return 0;
    }
    int total = 0;
    jsize count = (*env)->GetArrayLength(env, parts);
    for (jsize i = 0; i < count; i++) {
        jbyteArray part = (jbyteArray) (*env)->GetObjectArrayElement(env, parts, i);
        if (part == NULL) {
            continue;
        }
        jsize n = (*env)->GetArrayLength(env, part);
        if (total + n > cap) {
            (*env)->DeleteLocalRef(env, part);
            return -1;
        }
        (*env)->GetByteArrayRegion(env, part, 0, n, (jbyte *) buf + total);
        (*env)->DeleteLocalRef(env, part);
        total += n;
    }
    return total;
}

/* ---- CryptoHelperBase ---------------------------------------------------------------------- */

/* RSA key pair of bitLength bits (exponent 65537): public key PEM (SubjectPublicKeyInfo) and
 * private key PEM (PKCS#8, AES-256-CBC encrypted under password when one is given). */
JNIEXPORT void JNICALL Java_com_velledex_common_crypto_CryptoHelperBase_generateRsaKeys(
        JNIEnv *env, jobject self, jint bitLength, jstring password, jobjectArray outPub, jobjectArray outPriv) {
    (void) self;
    ERR_clear_error();
    if (outPub == NULL || outPriv == NULL || (*env)->GetArrayLength(env, outPub) < 1 ||
        (*env)->GetArrayLength(env, outPriv) < 1) {
        set_error("generateRsaKeys: no out buffer");
        throw_invalid(env);
        return;
    }
    char *pass = dup_string(env, password);
    EVP_PKEY *key = NULL;
    BIO *pub = BIO_new(BIO_s_mem());
    BIO *priv = BIO_new(BIO_s_mem());
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_id(EVP_PKEY_RSA, NULL);
    int ok = ctx != NULL && pub != NULL && priv != NULL &&
             EVP_PKEY_keygen_init(ctx) == 1 &&
             EVP_PKEY_CTX_set_rsa_keygen_bits(ctx, bitLength) == 1 &&
             EVP_PKEY_keygen(ctx, &key) == 1 &&
             PEM_write_bio_PUBKEY(pub, key) == 1;
    if (ok) {
        if (pass != NULL && pass[0] != '\0') {
            ok = PEM_write_bio_PKCS8PrivateKey(priv, key, EVP_aes_256_cbc(), pass, (int) strlen(pass), NULL, NULL) == 1;
        } else {
            ok = PEM_write_bio_PrivateKey(priv, key, NULL, NULL, 0, NULL, NULL) == 1;
        }
    }
    if (!ok) {
        set_error("generateRsaKeys: RSA %d key generation failed", (int) bitLength);
        throw_crypto(env);
    } else if (!set_out(env, outPub, bio_to_direct_buffer(env, pub))) {
        set_error("generateRsaKeys: out of memory");
        throw_crypto(env);
    } else if (!set_out(env, outPriv, bio_to_direct_buffer(env, priv))) {
        set_error("generateRsaKeys: out of memory");
        throw_crypto(env);
    }
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(key);
    BIO_free(pub);
    BIO_free(priv);
    free(pass);
}

/* PKCS#12 (DER) of the certificate PEM (first certificate; any further ones go in as CA chain) and
 * the private key PEM (decrypted with password if it is encrypted), protected by password and with
 * name as friendly name. A null password gives a PKCS#12 without encryption and MAC. */
JNIEXPORT void JNICALL Java_com_velledex_common_crypto_CryptoHelperBase_createPkcs12(
        JNIEnv *env, jobject self, jbyteArray certPem, jbyteArray keyPem, jstring password, jstring name, jobjectArray out) {
    (void) self;
    ERR_clear_error();
    if (out == NULL || (*env)->GetArrayLength(env, out) < 1) {
        set_error("createPkcs12: no out buffer");
        throw_invalid(env);
        return;
    }
    char *pass = dup_string(env, password);
    char *friendly = dup_string(env, name);
    X509 *cert = NULL;
    STACK_OF(X509) *chain = sk_X509_new_null();
    EVP_PKEY *key = read_key(env, keyPem, pass);
    PKCS12 *p12 = NULL;
    BIO *der = BIO_new(BIO_s_mem());
    BIO *bio = array_bio(env, certPem);
    if (bio != NULL) {
        cert = PEM_read_bio_X509(bio, NULL, NULL, NULL);
        X509 *ca;
        while (cert != NULL && (ca = PEM_read_bio_X509(bio, NULL, NULL, NULL)) != NULL) {
            sk_X509_push(chain, ca);
        }
        ERR_clear_error(); /* the end of the PEM text ends the loop with an error */
        BIO_free(bio);
    }
    if (cert == NULL || key == NULL) {
        set_error("createPkcs12: invalid %s PEM", cert == NULL ? "certificate" : "private key");
        throw_invalid(env);
    } else {
        int nid = pass == NULL ? -1 : 0;
        p12 = PKCS12_create(pass, friendly, key, cert, sk_X509_num(chain) > 0 ? chain : NULL,
                            nid, nid, 0, pass == NULL ? -1 : 0, 0);
        if (p12 == NULL || der == NULL || i2d_PKCS12_bio(der, p12) != 1) {
            set_error("createPkcs12: PKCS#12 creation failed");
            throw_crypto(env);
        } else if (!set_out(env, out, bio_to_direct_buffer(env, der))) {
            set_error("createPkcs12: out of memory");
            throw_crypto(env);
        }
    }
    PKCS12_free(p12);
    BIO_free(der);
    X509_free(cert);
    sk_X509_pop_free(chain, X509_free);
    EVP_PKEY_free(key);
    free(pass);
    free(friendly);
}

/* True when the private key PEM (decrypted with password if encrypted) belongs to the certificate. */
JNIEXPORT jboolean JNICALL Java_com_velledex_common_crypto_CryptoHelperBase_isCertKeyMatch(
        JNIEnv *env, jobject self, jbyteArray certPem, jbyteArray keyPem, jstring password) {
    (void) self;
    ERR_clear_error();
    char *pass = dup_string(env, password);
    X509 *cert = NULL;
    BIO *bio = array_bio(env, certPem);
    if (bio != NULL) {
        cert = PEM_read_bio_X509(bio, NULL, NULL, NULL);
        BIO_free(bio);
    }
    EVP_PKEY *key = read_key(env, keyPem, pass);
    jboolean match = JNI_FALSE;
    if (cert == NULL || key == NULL) {
        set_error("isCertKeyMatch: invalid %s PEM", cert == NULL ? "certificate" : "private key");
        throw_invalid(env);
    } else if (X509_check_private_key(cert, key) == 1) {
        match = JNI_TRUE;
    } else {
        set_error("isCertKeyMatch: key does not match certificate");
    }
    X509_free(cert);
    EVP_PKEY_free(key);
    free(pass);
    return match;
}

/* True when the certificate's signature verifies with the public key of a certificate in the CA PEM. */
JNIEXPORT jboolean JNICALL Java_com_velledex_common_crypto_CryptoHelperBase_isCertSignatureValid(
        JNIEnv *env, jobject self, jbyteArray certPem, jbyteArray caPem) {
    (void) self;
    ERR_clear_error();
    X509 *cert = NULL;
    BIO *bio = array_bio(env, certPem);
    if (bio != NULL) {
        cert = PEM_read_bio_X509(bio, NULL, NULL, NULL);
        BIO_free(bio);
    }
    if (cert == NULL) {
        set_error("isCertSignatureValid: invalid certificate PEM");
        throw_invalid(env);
        return JNI_FALSE;
    }
    jboolean valid = JNI_FALSE;
    int cas = 0;
    bio = array_bio(env, caPem);
    if (bio != NULL) {
        X509 *ca;
        while (!valid && (ca = PEM_read_bio_X509(bio, NULL, NULL, NULL)) != NULL) {
            cas++;
            EVP_PKEY *caKey = X509_get0_pubkey(ca);
            if (caKey != NULL && X509_verify(cert, caKey) == 1) {
                valid = JNI_TRUE;
            }
            X509_free(ca);
        }
        ERR_clear_error();
        BIO_free(bio);
    }
    if (cas == 0) {
        set_error("isCertSignatureValid: invalid CA PEM");
        throw_invalid(env);
    } else if (!valid) {
        set_error("isCertSignatureValid: certificate not signed by the CA");
    }
    X509_free(cert);
    return valid;
}

/* Frees the memory behind a direct buffer handed out by generateRsaKeys or createPkcs12. */
JNIEXPORT void JNICALL Java_com_velledex_common_crypto_CryptoHelperBase_releaseBuffer(JNIEnv *env, jobject self, jobject buff) {
    (void) self;
    if (buff != NULL) {
        free((*env)->GetDirectBufferAddress(env, buff));
    }
}

/* ---- CryptoHelperOpenSsl: AEAD ------------------------------------------------------------- */

typedef struct {
    const EVP_CIPHER *cipher;
    unsigned char key[32];
    int key_len;
} cipher_ctx;

/* AEAD context for mode (ordinal of AeadMode; 0 = AEAD, AES-GCM with the key's size: 16, 24 or 32
 * bytes). The cipher name goes into outName[0]. Released by releaseCipherContext. */
JNIEXPORT jlong JNICALL Java_com_velledex_common_crypto_CryptoHelperOpenSsl_getCipherContext(
        JNIEnv *env, jobject self, jint mode, jbyteArray key, jobjectArray outName) {
    (void) self;
    ERR_clear_error();
    jsize n = key == NULL ? 0 : (*env)->GetArrayLength(env, key);
    const EVP_CIPHER *cipher = NULL;
    const char *name = NULL;
    if (mode == 0) {
        switch (n) {
            case 16: cipher = EVP_aes_128_gcm(); name = "AES-128-GCM"; break;
            case 24: cipher = EVP_aes_192_gcm(); name = "AES-192-GCM"; break;
            case 32: cipher = EVP_aes_256_gcm(); name = "AES-256-GCM"; break;
            default: break;
        }
    }
    if (cipher == NULL) {
        if (mode != 0) {
            set_error("getCipherContext: unsupported mode %d", (int) mode);
        } else {
            set_error("getCipherContext: invalid AES key length %d", (int) n);
        }
        throw_invalid(env);
        return 0;
    }
    cipher_ctx *ctx = calloc(1, sizeof(cipher_ctx));
    if (ctx == NULL) {
        set_error("getCipherContext: out of memory");
        throw_new(env, "java/lang/OutOfMemoryError", last_error);
        return 0;
    }
    ctx->cipher = cipher;
    ctx->key_len = n;
    (*env)->GetByteArrayRegion(env, key, 0, n, (jbyte *) ctx->key);
    if (outName != NULL && (*env)->GetArrayLength(env, outName) > 0) {
        jstring s = (*env)->NewStringUTF(env, name);
        if (s != NULL) {
            (*env)->SetObjectArrayElement(env, outName, 0, s);
        }
    }
    return (jlong) (intptr_t) ctx;
}

JNIEXPORT void JNICALL Java_com_velledex_common_crypto_CryptoHelperOpenSsl_releaseCipherContext(JNIEnv *env, jobject self, jlong context) {
    (void) env;
    (void) self;
    cipher_ctx *ctx = (cipher_ctx *) (intptr_t) context;
    if (ctx != NULL) {
        OPENSSL_cleanse(ctx, sizeof(cipher_ctx));
        free(ctx);
    }
}

/* One AEAD pass: nonce = the ivParts joined, AAD = the aadParts joined, tag length = tag array
 * length. Encrypting fills out and tag; decrypting fills out and checks tag. Returns the number of
 * bytes written to out, or -1 (see getLastError) on bad input or a tag that does not verify. */
static jint aead(JNIEnv *env, int encrypt, jlong context, jobjectArray ivParts, jobjectArray aadParts,
                 jbyteArray in, jbyteArray tag, jbyteArray out) {
    ERR_clear_error();
    const char *op = encrypt ? "encryptCipher" : "decryptCipher";
    cipher_ctx *ctx = (cipher_ctx *) (intptr_t) context;
    if (ctx == NULL) {
        set_error("%s: invalid context", op);
        return -1;
    }
    unsigned char iv[MAX_IV];
    unsigned char aad[MAX_AAD];
    int iv_len = join_parts(env, ivParts, iv, MAX_IV);
    int aad_len = join_parts(env, aadParts, aad, MAX_AAD);
    jsize in_len = in == NULL ? 0 : (*env)->GetArrayLength(env, in);
    jsize out_len = out == NULL ? 0 : (*env)->GetArrayLength(env, out);
    jsize tag_len = tag == NULL ? 0 : (*env)->GetArrayLength(env, tag);
    if (iv_len <= 0 || aad_len < 0) {
        set_error("%s: invalid IV length %d or AAD too long", op, iv_len);
        return -1;
    }
    if (tag_len < 4 || tag_len > 16) {
        set_error("%s: invalid tag length %d", op, (int) tag_len);
        return -1;
    }
    if (out_len < in_len) {
        set_error("%s: output buffer too small (%d < %d)", op, (int) out_len, (int) in_len);
        return -1;
    }
    unsigned char tag_buf[16];
    unsigned char *in_buf = malloc(in_len > 0 ? (size_t) in_len : 1);
    unsigned char *out_buf = malloc(in_len > 0 ? (size_t) in_len : 1);
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int len = 0, fin = 0, reported = 0;
    int ok = in_buf != NULL && out_buf != NULL && c != NULL;
    if (ok) {
        if (in_len > 0) {
            (*env)->GetByteArrayRegion(env, in, 0, in_len, (jbyte *) in_buf);
        }
        if (!encrypt) {
            (*env)->GetByteArrayRegion(env, tag, 0, tag_len, (jbyte *) tag_buf);
        }
        ok = EVP_CipherInit_ex(c, ctx->cipher, NULL, NULL, NULL, encrypt) == 1 &&
             EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_AEAD_SET_IVLEN, iv_len, NULL) == 1 &&
             EVP_CipherInit_ex(c, NULL, NULL, ctx->key, iv, encrypt) == 1 &&
             (aad_len == 0 || EVP_CipherUpdate(c, NULL, &len, aad, aad_len) == 1) &&
             EVP_CipherUpdate(c, out_buf, &len, in_buf, in_len) == 1 &&
             (encrypt || EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_AEAD_SET_TAG, tag_len, tag_buf) == 1);
        if (ok) {
            ok = EVP_CipherFinal_ex(c, out_buf + len, &fin) == 1;
            if (!ok && !encrypt) {
                set_error("%s: authentication tag mismatch", op);
                reported = 1;
            }
        }
        if (ok && encrypt) {
            ok = EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_AEAD_GET_TAG, tag_len, tag_buf) == 1;
        }
    }
    jint result = -1;
    if (ok) {
        result = len + fin;
        (*env)->SetByteArrayRegion(env, out, 0, result, (jbyte *) out_buf);
        if (encrypt) {
            (*env)->SetByteArrayRegion(env, tag, 0, tag_len, (jbyte *) tag_buf);
        }
    } else if (!reported) {
        set_error("%s: failed", op);
    }
    EVP_CIPHER_CTX_free(c);
    if (out_buf != NULL) {
        OPENSSL_cleanse(out_buf, in_len > 0 ? (size_t) in_len : 1);
    }
    free(in_buf);
    free(out_buf);
    return result;
}

/* encryptCipher(context, ivParts, aadParts, plainText, outCipherText, outTag) */
JNIEXPORT jint JNICALL Java_com_velledex_common_crypto_CryptoHelperOpenSsl_encryptCipher(
        JNIEnv *env, jobject self, jlong context, jobjectArray ivParts, jobjectArray aadParts,
        jbyteArray in, jbyteArray out, jbyteArray tag) {
    (void) self;
    return aead(env, 1, context, ivParts, aadParts, in, tag, out);
}

/* decryptCipher(context, ivParts, aadParts, cipherText, tag, outPlainText) */
JNIEXPORT jint JNICALL Java_com_velledex_common_crypto_CryptoHelperOpenSsl_decryptCipher(
        JNIEnv *env, jobject self, jlong context, jobjectArray ivParts, jobjectArray aadParts,
        jbyteArray in, jbyteArray tag, jbyteArray out) {
    (void) self;
    return aead(env, 0, context, ivParts, aadParts, in, tag, out);
}

/* ---- CryptoHelperOpenSsl: random / PRF, last error ---------------------------------------- */

/* size bytes. With a secret: the TLS 1.0 PRF (P_MD5 xor P_SHA1, the one OpenVPN key method 2 derives
 * its keys with) of the secret over the seed parts joined (label first). Without a secret: bytes
 * from OpenSSL's random generator. */
JNIEXPORT jbyteArray JNICALL Java_com_velledex_common_crypto_CryptoHelperOpenSsl_getNativeRandom(
        JNIEnv *env, jobject self, jbyteArray secret, jobjectArray seedParts, jint size) {
    (void) self;
    ERR_clear_error();
    if (size < 0) {
        set_error("getRandom: invalid size %d", (int) size);
        throw_invalid(env);
        return NULL;
    }
    unsigned char *buf = malloc(size > 0 ? (size_t) size : 1);
    if (buf == NULL) {
        set_error("getRandom: out of memory");
        throw_new(env, "java/lang/OutOfMemoryError", last_error);
        return NULL;
    }
    int ok;
    if (secret == NULL) {
        ok = size == 0 || RAND_bytes(buf, size) == 1;
    } else {
        unsigned char seed[1024];
        int seed_len = join_parts(env, seedParts, seed, (int) sizeof(seed));
        jsize secret_len = (*env)->GetArrayLength(env, secret);
        unsigned char *sec = malloc(secret_len > 0 ? (size_t) secret_len : 1);
        size_t out_len = (size_t) size;
        EVP_PKEY_CTX *pctx = EVP_PKEY_CTX_new_id(EVP_PKEY_TLS1_PRF, NULL);
        if (sec != NULL) {
            (*env)->GetByteArrayRegion(env, secret, 0, secret_len, (jbyte *) sec);
        }
        ok = seed_len >= 0 && sec != NULL && pctx != NULL &&
             EVP_PKEY_derive_init(pctx) == 1 &&
             EVP_PKEY_CTX_set_tls1_prf_md(pctx, EVP_md5_sha1()) == 1 &&
             EVP_PKEY_CTX_set1_tls1_prf_secret(pctx, sec, secret_len) == 1 &&
             EVP_PKEY_CTX_add1_tls1_prf_seed(pctx, seed, seed_len) == 1 &&
             (size == 0 || EVP_PKEY_derive(pctx, buf, &out_len) == 1);
        EVP_PKEY_CTX_free(pctx);
        if (sec != NULL) {
            OPENSSL_cleanse(sec, secret_len > 0 ? (size_t) secret_len : 1);
        }
        free(sec);
        OPENSSL_cleanse(seed, sizeof(seed));
    }
    jbyteArray result = NULL;
    if (!ok) {
        set_error("getRandom: %s failed", secret == NULL ? "random generator" : "PRF");
        throw_crypto(env);
    } else {
        result = (*env)->NewByteArray(env, size);
        if (result != NULL) {
            (*env)->SetByteArrayRegion(env, result, 0, size, (jbyte *) buf);
        }
    }
    OPENSSL_cleanse(buf, size > 0 ? (size_t) size : 1);
    free(buf);
    return result;
}

/* Text of the last failure on this thread; null when nothing failed. */
JNIEXPORT jstring JNICALL Java_com_velledex_common_crypto_CryptoHelperOpenSsl_getLastError(JNIEnv *env, jobject self) {
    (void) self;
    return last_error[0] == '\0' ? NULL : (*env)->NewStringUTF(env, last_error);
}

/* ---- CryptoHelperOpenSsl: TLS session over memory BIOs ------------------------------------ */

/* A TLS client whose records do not touch a socket: ciphertext from the peer is written into
 * net_in, ciphertext for the peer is read from net_out. */
typedef struct {
    SSL_CTX *ssl_ctx;
    SSL *ssl;
    BIO *net_in;
    BIO *net_out;
} tls_ctx;

static void free_session(tls_ctx *ctx) {
    if (ctx->ssl != NULL) {
        SSL_free(ctx->ssl); /* frees both BIOs */
        ctx->ssl = NULL;
        ctx->net_in = NULL;
        ctx->net_out = NULL;
    }
}

/* A fresh TLS client context (default versions, no client certificate). */
JNIEXPORT jlong JNICALL Java_com_velledex_common_crypto_CryptoHelperOpenSsl_getSSLContext(JNIEnv *env, jobject self) {
    (void) env;
    (void) self;
    ERR_clear_error();
    tls_ctx *ctx = calloc(1, sizeof(tls_ctx));
    if (ctx == NULL) {
        set_error("getSSLContext: out of memory");
        return 0;
    }
    ctx->ssl_ctx = SSL_CTX_new(TLS_client_method());
    if (ctx->ssl_ctx == NULL) {
        set_error("getSSLContext: SSL_CTX_new failed");
        free(ctx);
        return 0;
    }
    return (jlong) (intptr_t) ctx;
}

/* Adds the CA certificates (PEM text, or the path of a PEM file) as trust anchors and makes the
 * handshake verify the server certificate against them. False when no certificate was added. */
JNIEXPORT jboolean JNICALL Java_com_velledex_common_crypto_CryptoHelperOpenSsl_addCACerts(
        JNIEnv *env, jobject self, jlong context, jstring caPem) {
    (void) self;
    ERR_clear_error();
    tls_ctx *ctx = (tls_ctx *) (intptr_t) context;
    char *pem = dup_string(env, caPem);
    if (ctx == NULL || pem == NULL) {
        set_error("addCACerts: invalid %s", ctx == NULL ? "context" : "CA");
        free(pem);
        return JNI_FALSE;
    }
    int added = 0;
    if (strstr(pem, "-----BEGIN") != NULL) {
        X509_STORE *store = SSL_CTX_get_cert_store(ctx->ssl_ctx);
        BIO *bio = BIO_new_mem_buf(pem, -1);
        X509 *ca;
        while (bio != NULL && (ca = PEM_read_bio_X509(bio, NULL, NULL, NULL)) != NULL) {
            if (X509_STORE_add_cert(store, ca) == 1) {
                added++;
            }
            X509_free(ca);
        }
        ERR_clear_error();
        BIO_free(bio);
    } else if (SSL_CTX_load_verify_locations(ctx->ssl_ctx, pem, NULL) == 1) {
        added = 1;
    }
    free(pem);
    if (added == 0) {
        set_error("addCACerts: no CA certificate found");
        return JNI_FALSE;
    }
    SSL_CTX_set_verify(ctx->ssl_ctx, SSL_VERIFY_PEER, NULL);
    return JNI_TRUE;
}

/* Starts a new client session on the context: the ClientHello is then ready to be read out with
 * readSession(context, true, ...). */
JNIEXPORT jboolean JNICALL Java_com_velledex_common_crypto_CryptoHelperOpenSsl_init(JNIEnv *env, jobject self, jlong context) {
    (void) env;
    (void) self;
    ERR_clear_error();
    tls_ctx *ctx = (tls_ctx *) (intptr_t) context;
    if (ctx == NULL) {
        set_error("init: invalid context");
        return JNI_FALSE;
    }
    free_session(ctx);
    ctx->ssl = SSL_new(ctx->ssl_ctx);
    ctx->net_in = BIO_new(BIO_s_mem());
    ctx->net_out = BIO_new(BIO_s_mem());
    if (ctx->ssl == NULL || ctx->net_in == NULL || ctx->net_out == NULL) {
        set_error("init: SSL_new failed");
        BIO_free(ctx->net_in);
        BIO_free(ctx->net_out);
        SSL_free(ctx->ssl);
        ctx->ssl = NULL;
        ctx->net_in = ctx->net_out = NULL;
        return JNI_FALSE;
    }
    BIO_set_mem_eof_return(ctx->net_in, -1); /* empty input means "more data needed", not EOF */
    SSL_set_bio(ctx->ssl, ctx->net_in, ctx->net_out);
    SSL_set_connect_state(ctx->ssl);
    int r = SSL_do_handshake(ctx->ssl);
    int err = SSL_get_error(ctx->ssl, r);
    if (r != 1 && err != SSL_ERROR_WANT_READ && err != SSL_ERROR_WANT_WRITE) {
        set_error("init: handshake start failed");
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

/* A count <= 0 of SSL_read/SSL_write/SSL_do_handshake: 0 when the session only waits for more
 * data from the peer, else -1 with the error recorded. */
static jint session_result(tls_ctx *ctx, int r, const char *op) {
    int err = SSL_get_error(ctx->ssl, r);
    if (err == SSL_ERROR_WANT_READ || err == SSL_ERROR_WANT_WRITE || err == SSL_ERROR_ZERO_RETURN) {
        ERR_clear_error();
        return 0;
    }
    long verify = SSL_get_verify_result(ctx->ssl);
    if (verify != X509_V_OK) {
        set_error("%s: TLS error %d (certificate: %s)", op, err, X509_verify_cert_error_string(verify));
    } else {
        set_error("%s: TLS error %d", op, err);
    }
    return -1;
}

/* The flag picks the side of the session (the callers pass true with plaintext to send and the
 * ciphertext to send, false with ciphertext received and the plaintext received):
 * true  - reads ciphertext the session has for the peer (handshake records and encrypted data);
 * false - reads decrypted application data (driving the handshake on).
 * Fills buffer[0..length) and returns the count read; 0 when there is nothing or on error (see
 * getLastError), as the Java side makes the count the buffer's limit. */
JNIEXPORT jint JNICALL Java_com_velledex_common_crypto_CryptoHelperOpenSsl_readSession(
        JNIEnv *env, jobject self, jlong context, jboolean outgoing, jbyteArray buffer, jint length) {
    (void) self;
    ERR_clear_error();
    tls_ctx *ctx = (tls_ctx *) (intptr_t) context;
    if (ctx == NULL || ctx->ssl == NULL || buffer == NULL || length < 0 ||
        length > (*env)->GetArrayLength(env, buffer)) {
        set_error("readSession: invalid %s", ctx == NULL || ctx->ssl == NULL ? "context" : "buffer");
        return 0;
    }
    if (length == 0) {
        return 0;
    }
    unsigned char *buf = malloc((size_t) length);
    if (buf == NULL) {
        set_error("readSession: out of memory");
        return 0;
    }
    int n;
    if (outgoing) {
        n = BIO_read(ctx->net_out, buf, length);
        if (n < 0) {
            n = 0;
        }
    } else {
        n = SSL_read(ctx->ssl, buf, length);
        if (n <= 0) {
            session_result(ctx, n, "readSession");
            n = 0;
        }
    }
    if (n > 0) {
        (*env)->SetByteArrayRegion(env, buffer, 0, n, (jbyte *) buf);
    }
    OPENSSL_cleanse(buf, (size_t) length);
    free(buf);
    return n;
}

/* The flag picks the side of the session as in readSession:
 * true  - encrypts buffer[0..length) as application data (driving the handshake on); 0 while the
 *         handshake still waits for the peer;
 * false - feeds buffer[0..length) received from the peer into the session and drives the handshake.
 * Returns the count taken, 0 when nothing was taken, -1 on error. */
JNIEXPORT jint JNICALL Java_com_velledex_common_crypto_CryptoHelperOpenSsl_writeSession(
        JNIEnv *env, jobject self, jlong context, jboolean outgoing, jbyteArray buffer, jint length) {
    (void) self;
    ERR_clear_error();
    tls_ctx *ctx = (tls_ctx *) (intptr_t) context;
    if (ctx == NULL || ctx->ssl == NULL || buffer == NULL || length < 0 ||
        length > (*env)->GetArrayLength(env, buffer)) {
        set_error("writeSession: invalid %s", ctx == NULL || ctx->ssl == NULL ? "context" : "buffer");
        return -1;
    }
    if (length == 0) {
        return 0;
    }
    unsigned char *buf = malloc((size_t) length);
    if (buf == NULL) {
        set_error("writeSession: out of memory");
        return -1;
    }
    (*env)->GetByteArrayRegion(env, buffer, 0, length, (jbyte *) buf);
    int n;
    if (outgoing) {
        n = SSL_write(ctx->ssl, buf, length);
        if (n <= 0) {
            n = session_result(ctx, n, "writeSession");
        }
    } else {
        n = BIO_write(ctx->net_in, buf, length);
        if (n <= 0) {
            set_error("writeSession: buffering received data failed");
            n = -1;
        } else if (!SSL_is_init_finished(ctx->ssl)) {
            int r = SSL_do_handshake(ctx->ssl);
            if (r != 1 && session_result(ctx, r, "writeSession") < 0) {
                n = -1;
            }
        }
    }
    OPENSSL_cleanse(buf, (size_t) length);
    free(buf);
    return n;
}

/* Frees the context and its session. */
JNIEXPORT jboolean JNICALL Java_com_velledex_common_crypto_CryptoHelperOpenSsl_releaseSSLContext(JNIEnv *env, jobject self, jlong context) {
    (void) env;
    (void) self;
    tls_ctx *ctx = (tls_ctx *) (intptr_t) context;
    if (ctx == NULL) {
        return JNI_FALSE;
    }
    free_session(ctx);
    SSL_CTX_free(ctx->ssl_ctx);
    free(ctx);
    return JNI_TRUE;
}
