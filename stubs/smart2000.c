/*
 * Stand-in for the Smart2000 key and its native library: one emulated key held in the process's
 * memory, so that Smart2000Lib runs without the device. The build compiles it into the test
 * classpath only. It stands in for the vendor's licence service too, and never grants it.
 */
#include <stdint.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

#define APP_ID "standin"
#define KEY_HANDLE 0x2000
static const int PASSWORDS[4] = { 1, 2, 3, 4 };
static const unsigned char UID[16] = "standin-uid-0001";
static const unsigned char DES_KEY[24] = "standin-3des-key-24bytes";

#define PAGES 16
#define PAGE_SIZE 256
#define VARS 32
#define VAR_BYTES 256
#define REG_INFO 128

enum { OK, E_NO_KEY, E_NOT_VERIFIED, E_WRONG, E_RANGE, E_REFUSED };

static int last_error, opened, verified, challenge;
static unsigned char memory[1024], storage[4096], pages[PAGES][PAGE_SIZE], reg_info[REG_INFO];
static unsigned char vars[VARS][VAR_BYTES];
static int var_size[VARS];

/* 0 when the key is verified and [pos, pos + len) lies in [0, size), else the error; kept for GetLastError */
static int check(int h, int64_t pos, int64_t len, int64_t size) {
	return last_error = h != KEY_HANDLE ? E_NO_KEY : !verified ? E_NOT_VERIFIED
			: pos < 0 || len < 0 || pos + len > size ? E_RANGE : OK;
}

static int access_area(int h, unsigned char *area, int size, int addr, int len, unsigned char *buf, int write) {
	if (check(h, addr, len, size))
		return last_error;
	if (write)
		memcpy(area + addr, buf, len);
	else
		memcpy(buf, area + addr, len);
	return OK;
}

static int tri_des(int h, const unsigned char *iv, int len, unsigned char *data, int encrypt) {
	int out;
	if (check(h, 0, 0, 0))
		return last_error;
	if (len <= 0 || len % 8)
		return last_error = E_RANGE;
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	EVP_CipherInit_ex(ctx, EVP_des_ede3_cbc(), NULL, DES_KEY, iv, encrypt);
	EVP_CIPHER_CTX_set_padding(ctx, 0);
	EVP_CipherUpdate(ctx, data, &out, data, len);
	EVP_CIPHER_CTX_free(ctx);
	return OK;
}

static int set_var(int h, int id, const void *var, int64_t size) {
	if (check(h, id, 1, VARS) || check(h, 0, size, VAR_BYTES))
		return last_error;
	memcpy(vars[id], var, size);
	var_size[id] = size;
	return OK;
}

static int get_var(int h, int id, void *var, int first_int) {
	if (check(h, id, 1, VARS))
		return last_error;
	memcpy(var, vars[id], first_int ? sizeof(int) : var_size[id]);
	return OK;
}

int Smart2000GetLastError(void) {
	return last_error;
}

int Smart2000Find(const char *appID, int *keyHandles, int *keyNumber) {
	int found = appID != NULL && strcmp(appID, APP_ID) == 0;
	if (found)
		keyHandles[0] = KEY_HANDLE;
	keyNumber[0] = found;
	return last_error = found ? OK : E_NO_KEY;
}

int Smart2000CheckExist(int h) {
	return last_error = h == KEY_HANDLE ? OK : E_NO_KEY;
}

int Smart2000GetUid(int h, unsigned char *uid) {
	if (Smart2000CheckExist(h) == OK)
		memcpy(uid, UID, sizeof UID);
	return last_error;
}

int Smart2000Open(int h, int p1, int p2, int p3, int p4, int *requestFromKey) {
	if (Smart2000CheckExist(h))
		return last_error;
	opened = verified = 0;
	if (p1 != PASSWORDS[0] || p2 != PASSWORDS[1] || p3 != PASSWORDS[2] || p4 != PASSWORDS[3])
		return last_error = E_WRONG;
	RAND_bytes((unsigned char *) &challenge, sizeof challenge);
	opened = 1;
	requestFromKey[0] = challenge;
	return OK;
}

int Smart2000Verify(int h, int response) {
	if (Smart2000CheckExist(h))
		return last_error;
	if (!opened)
		return last_error = E_NOT_VERIFIED;
	if (response != challenge)
		return last_error = E_WRONG;
	verified = 1;
	return OK;
}

int Smart2000Close(int h) {
	if (Smart2000CheckExist(h) == OK)
		opened = verified = 0;
	return last_error;
}

int Smart2000ReadMemory(int h, int addr, int len, unsigned char *buf) {
	return access_area(h, memory, sizeof memory, addr, len, buf, 0);
}

int Smart2000WriteMemory(int h, int addr, int len, unsigned char *buf) {
	return access_area(h, memory, sizeof memory, addr, len, buf, 1);
}

int Smart2000ReadFileStorage(int h, int addr, int len, unsigned char *data) {
	return access_area(h, storage, sizeof storage, addr, len, data, 0);
}

int Smart2000WriteFileStorage(int h, int addr, int len, unsigned char *data) {
	return access_area(h, storage, sizeof storage, addr, len, data, 1);
}

int Smart2000ReadPage(int h, int page, int addr, int len, unsigned char *data) {
	return check(h, page, 1, PAGES) ? last_error : access_area(h, pages[page], PAGE_SIZE, addr, len, data, 0);
}

int Smart2000WritePage(int h, int page, int addr, int len, unsigned char *data) {
	return check(h, page, 1, PAGES) ? last_error : access_area(h, pages[page], PAGE_SIZE, addr, len, data, 1);
}

int Smart2000TriDesEncrypt(int h, const unsigned char *iv, int len, unsigned char *data) {
	return tri_des(h, iv, len, data, 1);
}

int Smart2000TriDesDecrypt(int h, const unsigned char *iv, int len, unsigned char *data) {
	return tri_des(h, iv, len, data, 0);
}

/* runs no program */
int Smart2000Execute(int h, int64_t page) {
	return check(h, page, 1, PAGES);
}

int Smart2000ClearVar(int h) {
	if (check(h, 0, 0, 0) == OK) {
		memset(vars, 0, sizeof vars);
		memset(var_size, 0, sizeof var_size);
	}
	return last_error;
}

int Smart2000SetVarLong(int h, int id, const int *var, int length) {
	return set_var(h, id, var, sizeof(int));
}

int Smart2000SetVarArrayLong(int h, int id, const int *var, int length) {
	return set_var(h, id, var, (int64_t) length * sizeof(int));
}

int Smart2000SetVarArrayByte(int h, int id, const unsigned char *var, int length) {
	return set_var(h, id, var, length);
}

int Smart2000GetVarLong(int h, int id, int *var) {
	return get_var(h, id, var, 1);
}

int Smart2000GetVarArrayLong(int h, int id, int *var) {
	return get_var(h, id, var, 0);
}

int Smart2000GetVarArrayByte(int h, int id, unsigned char *var) {
	return get_var(h, id, var, 0);
}

int Smart2000RegisterRequest(int h, const unsigned char *regInfo, unsigned char *request) {
	if (check(h, 0, 0, 0))
		return last_error;
	memcpy(reg_info, regInfo, REG_INFO);
	memcpy(request, UID, sizeof UID);
	memcpy(request + sizeof UID, reg_info, REG_INFO);
	return OK;
}

int Smart2000Register(int h, const char *response) {
	return check(h, 0, 0, 0) ? last_error : (last_error = E_REFUSED);
}

int Smart2000ModuleVerify(int h, int licenseCode, unsigned char *data) {
	return check(h, 0, 0, 0) ? last_error : (last_error = E_REFUSED);
}

int Smart2000GetStatus(int h, int *registered, int *bindMachine, int *timerState, int *endDateTime,
		unsigned char *regInfo, unsigned char *moduleStates) {
	if (check(h, 0, 0, 0))
		return last_error;
	registered[0] = bindMachine[0] = timerState[0] = endDateTime[0] = 0;
	memcpy(regInfo, reg_info, REG_INFO);
	memset(moduleStates, 0, 16);
	return OK;
}
