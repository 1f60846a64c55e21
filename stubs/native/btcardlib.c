/*
 * Stand-in for the vendor's native library libbtcardlib: the 24 natives that BleUtil declares, written
 * from their Java callers. stubs/host/stub/CardScheme.java mirrors its scheme in Java for the reader,
 * programmer and cloud stand-ins.
 *
 * The scheme:
 * - K is the 16-byte SDK key stored by sdkRegister. Until a key is stored (and after one of another length),
 *   every function that returns bytes returns NULL (the licence check; there is no default key).
 * - H is SHA-256. Z(label, ctx) is a keystream: byte i is H(K | label | ctx | i/32)[i%32]. "^ Z" encrypts.
 * - dh = H(device id)[0..7], the device id being the ANDROID_ID bytes that BleUtil passes as imei.
 * - check4(x) = H(x)[0..3].
 * - Token info P, 192 bytes: the 50-byte layout BluetoothLeService parses (status 0-2, EUC LE 3-4, flag 5,
 *   id 6-15, maxTries LE 16-17, start 18-22, end 23-27, expiry 28-32, uid 33-48, typeFlag 49), zeros, and
 *   check4(P[0..187]) at 188-191.
 * - Stored token (what the phone keeps) = P ^ Z('S', dh). Programmer transport form = P ^ Z('T', dh).
 *   getTokenInfoByImei returns P[0..49] only when the check holds under this device id, else NULL.
 * - BTAN code (getPhoneCode, 21 B) = rnd | dh | Z('A', rnd|dh)[0..11].
 *   BTDA code (getDeactivePhoneCode, 21 B) = rnd | dh | Z('X', rnd|dh|stored token)[0..11].
 * - Cloud credential (decodeRemoteAuthData's key, 244 B) = C ^ Z('C', BTAN bytes), where C = stored token
 *   192 | start 6 | end 6 | extra 5 | info 15 | tail 16 | check4(C[0..239]). Output: keyLen+1 bytes, C[0..239]
 *   and the status at out[keyLen]: 0 ok, 1 protocol (short credential, or a BTAN that is not this phone's),
 *   3 check failed. Status 2 (dates) is decided in Java.
 * - Programmer requests (40 B): type (1 init, 2 un-init) | dh | nonce 8 | Z('Q', type|dh|nonce)[0..21] | XOR.
 * - Reader challenge request (getFirmRandomData, 20 B): 5B 14 11 code mode | nonce 13 | XOR | B5.
 * - Reader sessions: chal = the reader's last challenge frame, as handed to pushReaderRandomData or
 *   saveRandomData (20 or 36 bytes).
 *   Phone -> reader: M = 5B L cmd code args.. XOR(M[0..L-3]) B5, sent as M ^ Z('P', chal). Commands:
 *   10 swipe (L 208, other[0] = other[1] = 208; args isInit, P 192), 01 read settings (L 32; args P[3..5]),
 *   02 write settings (L 64; P[3..5], block 48), 03 read OSDP (L 64; P[3..5]), 04 write OSDP (L 64, code = type;
 *   TLV length, TLV), 05 ready (L 64; 1 = enter upgrade, 2 = version), 07 firmware (L 64; size 8, name length,
 *   name), 08 chunk (L = chunk length; offset 4, data L-11), 09 last chunk (L = (realLen/16+1)*16; offset 4,
 *   data realLen-12, zeros). The write-name frame (already 5B 20 12 .. XOR B5) is sent as frame ^ Z('P', chal).
 *   Reader -> phone: 5B len code 00 cmd | payload ^ Z('D', chal) | XOR of bytes 0..len-3 | B5; the decoders
 *   check the frame and return the len-7 payload, or NULL.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <time.h>

#define FN(name) Java_com_bluetooth_btcardsdk_bluetoothutils_BleUtil_##name
#define TOKEN 192
#define INFO 50
#define CRED 244
#define SWIPE 208

static unsigned char sdk_key[16];
static int registered;
static unsigned char chal[36];
static int chal_len;

/* ---- SHA-256 ---- */

static const uint32_t K256[64] = {
	0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
	0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
	0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
	0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
	0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
	0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
	0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
	0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256(const unsigned char *msg, size_t len, unsigned char out[32])
{
	uint32_t h[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
	uint32_t w[64], a[8], t1, t2;
	unsigned char blk[64];
	size_t total = (len + 9 + 63) / 64 * 64, off, i;

	for (off = 0; off < total; off += 64) {
		for (i = 0; i < 64; i++)
			blk[i] = off + i < len ? msg[off + i] : off + i == len ? 0x80 : 0;
		if (off + 64 == total)
			for (i = 0; i < 8; i++)
				blk[56 + i] = (unsigned char)((uint64_t)len * 8 >> (56 - 8 * i));
		for (i = 0; i < 16; i++)
			w[i] = (uint32_t)blk[4 * i] << 24 | (uint32_t)blk[4 * i + 1] << 16 | (uint32_t)blk[4 * i + 2] << 8 | blk[4 * i + 3];
		for (i = 16; i < 64; i++)
			w[i] = w[i - 16] + (ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3))
				+ w[i - 7] + (ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10));
		memcpy(a, h, sizeof a);
		for (i = 0; i < 64; i++) {
			t1 = a[7] + (ROR(a[4], 6) ^ ROR(a[4], 11) ^ ROR(a[4], 25)) + ((a[4] & a[5]) ^ (~a[4] & a[6])) + K256[i] + w[i];
			t2 = (ROR(a[0], 2) ^ ROR(a[0], 13) ^ ROR(a[0], 22)) + ((a[0] & a[1]) ^ (a[0] & a[2]) ^ (a[1] & a[2]));
			memmove(a + 1, a, 7 * sizeof a[0]);
			a[4] += t1;
			a[0] = t1 + t2;
		}
		for (i = 0; i < 8; i++)
			h[i] += a[i];
	}
	for (i = 0; i < 32; i++)
		out[i] = (unsigned char)(h[i / 4] >> (24 - 8 * (i % 4)));
}

/* ---- the scheme ---- */

/* XORs n (<= 256) bytes of buf with Z(label, ctx); ctx is at most 224 bytes. */
static void crypt(unsigned char *buf, int n, char label, const unsigned char *ctx, int ctx_len)
{
	unsigned char m[16 + 1 + 224 + 1], h[32];
	int i;

	memcpy(m, sdk_key, 16);
	m[16] = (unsigned char)label;
	memcpy(m + 17, ctx, ctx_len);
	for (i = 0; i < n; i++) {
		if (i % 32 == 0) {
			m[17 + ctx_len] = (unsigned char)(i / 32);
			sha256(m, 18 + ctx_len, h);
		}
		buf[i] ^= h[i % 32];
	}
}

/* Writes the first n bytes of Z(label, ctx) to z. */
static void stream(char label, const unsigned char *ctx, int ctx_len, unsigned char *z, int n)
{
	memset(z, 0, n);
	crypt(z, n, label, ctx, ctx_len);
}

static void check4(const unsigned char *x, int n, unsigned char out[4])
{
	unsigned char h[32];

	sha256(x, n, h);
	memcpy(out, h, 4);
}

static unsigned char xor_of(const unsigned char *x, int n)
{
	unsigned char v = 0;

	while (n-- > 0)
		v ^= *x++;
	return v;
}

/* Opens a stored token into p; returns 1 when its check holds for this device. */
static int open_token(const unsigned char dh[8], const unsigned char *token, unsigned char *p)
{
	unsigned char c[4];

	memcpy(p, token, TOKEN);
	crypt(p, TOKEN, 'S', dh, 8);
	check4(p, TOKEN - 4, c);
	return memcmp(c, p + TOKEN - 4, 4) == 0;
}

/* Turns P (bytes 0..187 filled) into the stored token of this device, in place. */
static void seal_token(const unsigned char dh[8], unsigned char *p)
{
	check4(p, TOKEN - 4, p + TOKEN - 4);
	crypt(p, TOKEN, 'S', dh, 8);
}

/* Fresh bytes for request nonces (n <= 32). */
static void nonce(unsigned char *out, int n)
{
	static unsigned long long counter;
	unsigned long long seed[3];
	struct timespec ts;
	unsigned char h[32];

	clock_gettime(CLOCK_REALTIME, &ts);
	seed[0] = (unsigned long long)ts.tv_sec;
	seed[1] = (unsigned long long)ts.tv_nsec;
	seed[2] = ++counter;
	sha256((const unsigned char *)seed, sizeof seed, h);
	memcpy(out, h, n);
}

/* ---- JNI helpers ---- */

/* Copies at most max bytes of a (and at most len) into buf; returns how many. */
static int in(JNIEnv *env, jbyteArray a, jint len, unsigned char *buf, int max)
{
	int n;

	if (a == NULL || len <= 0)
		return 0;
	n = (*env)->GetArrayLength(env, a);
	if (len < n)
		n = len;
	if (n > max)
		n = max;
	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)buf);
	return n;
}

/* The licence gate: every byte result leaves through here, and is NULL until a key is stored. */
static jbyteArray out(JNIEnv *env, const unsigned char *buf, int n)
{
	jbyteArray r;

	if (!registered)
		return NULL;
	r = (*env)->NewByteArray(env, n);
	if (r != NULL)
		(*env)->SetByteArrayRegion(env, r, 0, n, (const jbyte *)buf);
	return r;
}

static void device(JNIEnv *env, jbyteArray imei, jint len, unsigned char dh[8])
{
	unsigned char id[256], h[32];

	sha256(id, in(env, imei, len, id, sizeof id), h);
	memcpy(dh, h, 8);
}

/* Opens the phone's stored token (zeros past its length) into p; returns 1 when it belongs to this device. */
static int phone_token(JNIEnv *env, jbyteArray imei, jint imei_len, jbyteArray data, jint len, unsigned char *p)
{
	unsigned char dh[8], t[TOKEN] = {0};

	device(env, imei, imei_len, dh);
	in(env, data, len, t, TOKEN);
	return open_token(dh, t, p);
}

/* Frames args as a phone -> reader message of L bytes and encrypts it for the current session. */
static jbyteArray seal(JNIEnv *env, int L, int cmd, int code, const unsigned char *args, int n)
{
	unsigned char m[256] = {0};

	if (L < 6 || L > 256)
		return NULL;
	if (n > L - 6)
		n = L - 6;
	m[0] = 0x5B;
	m[1] = (unsigned char)L;
	m[2] = (unsigned char)cmd;
	m[3] = (unsigned char)code;
	memcpy(m + 4, args, n);
	m[L - 2] = xor_of(m, L - 2);
	m[L - 1] = 0xB5;
	crypt(m, L, 'P', chal, chal_len);
	return out(env, m, L);
}

/* Checks a reader -> phone frame and returns its decrypted len-7 payload, or NULL. */
static jbyteArray open_frame(JNIEnv *env, jbyteArray frame, jint len)
{
	unsigned char f[256];

	if (len < 8 || len > 255 || in(env, frame, len, f, sizeof f) != len)
		return NULL;
	if (f[0] != 0x5B || f[1] != len || f[len - 1] != 0xB5 || f[len - 2] != xor_of(f, len - 2))
		return NULL;
	crypt(f + 5, len - 7, 'D', chal, chal_len);
	return out(env, f + 5, len - 7);
}

/* A 40-byte request to the programmer. */
static jbyteArray request(JNIEnv *env, jbyteArray imei, jint len, int type)
{
	unsigned char r[40];

	r[0] = (unsigned char)type;
	device(env, imei, len, r + 1);
	nonce(r + 9, 8);
	stream('Q', r, 17, r + 17, 22);
	r[39] = xor_of(r, 39);
	return out(env, r, 40);
}

/* ---- the natives ---- */

JNIEXPORT void JNICALL FN(sdkRegister)(JNIEnv *env, jclass cls, jbyteArray auth, jint len)
{
	unsigned char k[16];

	/* a key that is not 16 bytes leaves the library unregistered */
	registered = len == 16 && in(env, auth, len, k, 16) == 16;
	if (registered)
		memcpy(sdk_key, k, 16);
}

JNIEXPORT jbyteArray JNICALL FN(getPhoneCode)(JNIEnv *env, jclass cls, jbyteArray imei, jint len, jbyte rnd)
{
	unsigned char c[21];

	c[0] = (unsigned char)rnd;
	device(env, imei, len, c + 1);
	stream('A', c, 9, c + 9, 12);
	return out(env, c, 21);
}

JNIEXPORT jbyteArray JNICALL FN(decodeRemoteAuthData)(JNIEnv *env, jclass cls, jbyteArray imei, jint imei_len,
		jbyteArray key, jint key_len, jbyteArray auth, jint auth_len)
{
	unsigned char a[21], dh[8], tag[12], c[CRED], chk[4], status = 1;
	jbyteArray r;

	if (!registered || key_len < 0)
		return NULL;
	device(env, imei, imei_len, dh);
	if (in(env, auth, auth_len, a, 21) == 21 && memcmp(a + 1, dh, 8) == 0) {
		stream('A', a, 9, tag, 12);
		if (memcmp(tag, a + 9, 12) == 0 && key_len >= CRED && in(env, key, key_len, c, CRED) == CRED) {
			crypt(c, CRED, 'C', a, 21);
			check4(c, CRED - 4, chk);
			status = memcmp(chk, c + CRED - 4, 4) == 0 ? 0 : 3;
		}
	}
	r = (*env)->NewByteArray(env, key_len + 1);
	if (r == NULL)
		return NULL;
	if (status == 0)
		(*env)->SetByteArrayRegion(env, r, 0, CRED - 4, (const jbyte *)c);
	(*env)->SetByteArrayRegion(env, r, key_len, 1, (const jbyte *)&status);
	return r;
}

JNIEXPORT jbyteArray JNICALL FN(getDeactivePhoneCode)(JNIEnv *env, jclass cls, jbyteArray imei, jint len, jbyte rnd,
		jbyteArray content, jint content_len)
{
	unsigned char ctx[9 + TOKEN], c[21];
	int n;

	ctx[0] = (unsigned char)rnd;
	device(env, imei, len, ctx + 1);
	n = in(env, content, content_len, ctx + 9, TOKEN);
	memcpy(c, ctx, 9);
	stream('X', ctx, 9 + n, c + 9, 12);
	return out(env, c, 21);
}

JNIEXPORT jbyteArray JNICALL FN(getTokenInfoByImei)(JNIEnv *env, jclass cls, jbyteArray imei, jint imei_len,
		jbyteArray data, jint len)
{
	unsigned char p[TOKEN];

	if (len < TOKEN || !phone_token(env, imei, imei_len, data, len, p))
		return NULL;
	return out(env, p, INFO);
}

/* The demo token: this phone's EUC and card number from its device hash, no dates, a 7-day trial expiry. */
JNIEXPORT jbyteArray JNICALL FN(createSpecialDataByImei)(JNIEnv *env, jclass cls, jbyteArray imei, jint len)
{
	unsigned char dh[8], p[TOKEN] = {0};

	device(env, imei, len, dh);
	p[3] = dh[0];
	p[4] = dh[1];
	memcpy(p + 33, dh, 8);
	seal_token(dh, p);
	return out(env, p, TOKEN);
}

/* normal: programmer transport -> storage; else storage -> transport. Either way: XOR with Z('T') and Z('S'). */
JNIEXPORT jbyteArray JNICALL FN(encodeInitDataEx)(JNIEnv *env, jclass cls, jbyteArray data, jint len,
		jbyteArray imei, jint imei_len, jboolean normal)
{
	unsigned char dh[8], t[TOKEN] = {0};

	device(env, imei, imei_len, dh);
	in(env, data, len, t, TOKEN);
	crypt(t, TOKEN, 'T', dh, 8);
	crypt(t, TOKEN, 'S', dh, 8);
	return out(env, t, TOKEN);
}

JNIEXPORT jbyteArray JNICALL FN(sendRandomDataSeg3)(JNIEnv *env, jclass cls, jbyteArray imei, jint len)
{
	return request(env, imei, len, 1);
}

JNIEXPORT jbyteArray JNICALL FN(sendRandomDataunInit)(JNIEnv *env, jclass cls, jbyteArray imei, jint len)
{
	return request(env, imei, len, 2);
}

JNIEXPORT jbyteArray JNICALL FN(getFirmRandomData)(JNIEnv *env, jclass cls, jint code, jbyte mode)
{
	unsigned char r[20];

	r[0] = 0x5B;
	r[1] = 20;
	r[2] = 0x11;
	r[3] = (unsigned char)code;
	r[4] = (unsigned char)mode;
	nonce(r + 5, 13);
	r[18] = xor_of(r, 18);
	r[19] = 0xB5;
	return out(env, r, 20);
}

JNIEXPORT void JNICALL FN(saveRandomData)(JNIEnv *env, jclass cls, jbyteArray data, jint len)
{
	chal_len = in(env, data, len, chal, sizeof chal);
}

JNIEXPORT void JNICALL FN(pushReaderRandomData)(JNIEnv *env, jclass cls, jbyteArray data, jint len)
{
	chal_len = in(env, data, len, chal, sizeof chal);
}

/* The swipe credential. A token of another device still goes out, and the reader refuses its check (04). */
JNIEXPORT jbyteArray JNICALL FN(encodeReaderDataforReader)(JNIEnv *env, jclass cls, jint cmd_ver, jbyteArray data,
		jint len, jbyteArray imei, jint imei_len, jintArray other, jboolean is_init)
{
	unsigned char a[1 + TOKEN];
	jint o[2] = {SWIPE, SWIPE};

	a[0] = is_init ? 1 : 0;
	phone_token(env, imei, imei_len, data, len, a + 1);
	if (other != NULL && (*env)->GetArrayLength(env, other) >= 2)
		(*env)->SetIntArrayRegion(env, other, 0, 2, o);
	return seal(env, SWIPE, 0x10, cmd_ver, a, sizeof a);
}

JNIEXPORT jbyteArray JNICALL FN(encodeReaderData)(JNIEnv *env, jclass cls, jbyteArray data, jint len)
{
	unsigned char f[32] = {0};

	in(env, data, len, f, 32);
	crypt(f, 32, 'P', chal, chal_len);
	return out(env, f, 32);
}

JNIEXPORT jbyteArray JNICALL FN(encodeGetFirmBytes)(JNIEnv *env, jclass cls, jint code, jbyteArray imei, jint imei_len,
		jbyteArray data, jint len)
{
	unsigned char p[TOKEN];

	phone_token(env, imei, imei_len, data, len, p);
	return seal(env, 32, 0x01, code, p + 3, 3);
}

JNIEXPORT jbyteArray JNICALL FN(encodeSetFirmBytes)(JNIEnv *env, jclass cls, jint code, jbyteArray imei, jint imei_len,
		jbyteArray data, jint len, jbyteArray echo, jint echo_len)
{
	unsigned char p[TOKEN], a[3 + 48] = {0};

	phone_token(env, imei, imei_len, data, len, p);
	memcpy(a, p + 3, 3);
	in(env, echo, echo_len, a + 3, 48);
	return seal(env, 64, 0x02, code, a, sizeof a);
}

JNIEXPORT jbyteArray JNICALL FN(encodeGetOSDPFirmBytes)(JNIEnv *env, jclass cls, jint code, jbyteArray imei,
		jint imei_len, jbyteArray data, jint len)
{
	unsigned char p[TOKEN];

	phone_token(env, imei, imei_len, data, len, p);
	return seal(env, 64, 0x03, code, p + 3, 3);
}

JNIEXPORT jbyteArray JNICALL FN(encodeSetOSDPFirmBytes)(JNIEnv *env, jclass cls, jint type, jbyteArray content, jint len)
{
	unsigned char a[1 + 57];

	a[0] = (unsigned char)in(env, content, len, a + 1, 57);
	return seal(env, 64, 0x04, type, a, 1 + a[0]);
}

JNIEXPORT jbyteArray JNICALL FN(encodeReadyUpdataFirm)(JNIEnv *env, jclass cls, jint code, jint what)
{
	unsigned char a[1];

	a[0] = (unsigned char)what;
	return seal(env, 64, 0x05, code, a, 1);
}

JNIEXPORT jbyteArray JNICALL FN(encodeUpdataSendFirmVer)(JNIEnv *env, jclass cls, jint code, jbyteArray size,
		jint name_len, jbyteArray name)
{
	unsigned char a[9 + 30] = {0};

	in(env, size, 8, a, 8);
	a[8] = (unsigned char)in(env, name, name_len, a + 9, 30);
	return seal(env, 64, 0x07, code, a, 9 + a[8]);
}

JNIEXPORT jbyteArray JNICALL FN(encodeUpdataSendFirmData)(JNIEnv *env, jclass cls, jint code, jbyteArray offset,
		jint chunk_len, jbyteArray data)
{
	unsigned char a[256] = {0};

	if (chunk_len < 11 || chunk_len > 256)
		return NULL;
	in(env, offset, 4, a, 4);
	in(env, data, chunk_len - 11, a + 4, chunk_len - 11);
	return seal(env, chunk_len, 0x08, code, a, 4 + chunk_len - 11);
}

JNIEXPORT jbyteArray JNICALL FN(encodeUpdataLastSendFirmData)(JNIEnv *env, jclass cls, jint code, jbyteArray offset,
		jint real_len, jbyteArray data)
{
	unsigned char a[256] = {0};
	int L = (real_len / 16 + 1) * 16;

	if (real_len < 12 || L > 256)
		return NULL;
	in(env, offset, 4, a, 4);
	in(env, data, real_len - 12, a + 4, real_len - 12);
	return seal(env, L, 0x09, code, a, 4 + real_len - 12);
}

JNIEXPORT jbyteArray JNICALL FN(decodeGetFirmDataBytes)(JNIEnv *env, jclass cls, jint code, jbyteArray frame, jint len)
{
	return open_frame(env, frame, len);
}

JNIEXPORT jbyteArray JNICALL FN(decodeFirmDataBytes)(JNIEnv *env, jclass cls, jint code, jbyteArray frame, jint len)
{
	return open_frame(env, frame, len);
}
