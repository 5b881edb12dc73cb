/* Stand-in for the native iroh_ffi library: keys, endpoint ids, signatures and endpoint addresses. */
#include "ffi.h"
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sodium.h>
#include <stdlib.h>
#include <string.h>

__attribute__((constructor)) static void keys_init(void) { if (sodium_init() < 0) abort(); }

void hex_enc(const uint8_t *p, size_t n, char *out) { sodium_bin2hex(out, 2 * n + 1, p, n); }
int hex_dec(const char *s, uint8_t *out, size_t n) {
  size_t got = 0;
  return strlen(s) == 2 * n && !sodium_hex2bin(out, n, s, 2 * n, NULL, &got, NULL) && got == n ? 0 : -1;
}

int addr_parse(const char *s, struct sockaddr_storage *ss, socklen_t *sl) {
  char host[64]; const char *port; size_t hl; int br = s[0] == '[';
  if (br) {
    const char *e = strstr(s, "]:");
    if (!e) return -1;
    hl = (size_t)(e - s - 1); port = e + 2; s++;
  } else {
    const char *e = strrchr(s, ':');
    if (!e) return -1;
    hl = (size_t)(e - s); port = e + 1;
  }
  if (hl == 0 || hl >= sizeof host || !*port || strlen(port) > 5) return -1;
  memcpy(host, s, hl); host[hl] = 0;
  long p = 0;
  for (const char *c = port; *c; c++) { if (*c < '0' || *c > '9') return -1; p = p * 10 + (*c - '0'); }
  if (p > 65535) return -1;
  struct sockaddr_storage tmp; if (!ss) ss = &tmp;
  memset(ss, 0, sizeof *ss);
  struct sockaddr_in *a4 = (struct sockaddr_in *)ss; struct sockaddr_in6 *a6 = (struct sockaddr_in6 *)ss;
  if (br ? inet_pton(AF_INET6, host, &a6->sin6_addr) != 1 : inet_pton(AF_INET, host, &a4->sin_addr) != 1) return -1;
  ss->ss_family = br ? AF_INET6 : AF_INET;
  a4->sin_port = htons((uint16_t)p);  /* same offset in both */
  if (sl) *sl = br ? sizeof *a6 : sizeof *a4;
  return 0;
}

/* EndpointId, Signature and SecretKey keep their bytes right after the obj header */
static uint8_t *raw(obj *o) { return (uint8_t *)(o + 1); }
static RustBuffer h_hex(uint64_t h, int t, size_t n, size_t chars) {
  obj *o = h_get(h, t); char hex[129];
  hex_enc(raw(o), n, hex); hex[chars] = 0;
  obj_unref(o);
  return rb_str(hex);
}
static RustBuffer h_bytes(uint64_t h, int t, size_t n) { obj *o = h_get(h, t); RustBuffer b = rb_bytes(raw(o), n); obj_unref(o); return b; }
static int8_t h_eq(uint64_t a, uint64_t b, int t, size_t n) {
  obj *x = h_get(a, t), *y = h_get(b, t);
  int8_t r = memcmp(raw(x), raw(y), n) == 0;
  obj_unref(x); obj_unref(y);
  return r;
}
static uint64_t h_hash(uint64_t h, int t, size_t n) {
  obj *o = h_get(h, t); uint64_t r = 1469598103934665603ULL;  /* FNV-1a */
  for (size_t i = 0; i < n; i++) r = (r ^ raw(o)[i]) * 1099511628211ULL;
  obj_unref(o);
  return r;
}
static void plain_destroy(obj *o) { free(o); }
static obj *raw_new(int t, const uint8_t *p, size_t n) {
  obj *o = malloc(sizeof(obj) + n);
  obj_init(o, t, plain_destroy); memcpy(raw(o), p, n);
  return o;
}
/* reads a top-level ByteArray of exactly n bytes into out; 0 = ok, else the error is in s */
static int take_fixed(RustBuffer b, uint8_t *out, size_t n, const char *what, RustCallStatus *s) {
  size_t len = 0;
  uint8_t *p = rb_take_bytes(b, &len);
  int ok = p && len == n;
  if (ok) memcpy(out, p, n);
  else { ierr e; err_set(&e, K_INVALID_ARGUMENT, "%s must be %zu bytes, got %zu", what, n, len); status_set_err(s, &e); }
  free(p);
  return ok ? 0 : -1;
}

/* ---- EndpointId ---- */
struct endpoint_id *endpoint_id_new(const uint8_t pk[32]) { return (struct endpoint_id *)raw_new(T_ENDPOINTID, pk, 32); }
OBJ_EXPORTS(endpointid, T_ENDPOINTID)
uint64_t uniffi_iroh_ffi_fn_constructor_endpointid_from_bytes(RustBuffer b, RustCallStatus *s) {
  uint8_t pk[32];
  return take_fixed(b, pk, 32, "endpoint id", s) ? 0 : h_of(&endpoint_id_new(pk)->o);
}
uint64_t uniffi_iroh_ffi_fn_constructor_endpointid_from_string(RustBuffer b, RustCallStatus *s) {
  char *str = rb_take_str(b); uint8_t pk[32]; uint64_t h = 0;
  if (hex_dec(str, pk, 32)) {
    ierr e; err_set(&e, K_INVALID_ARGUMENT, "invalid endpoint id: expected 64 hex characters");
    status_set_err(s, &e);
  } else h = h_of(&endpoint_id_new(pk)->o);
  free(str);
  return h;
}
RustBuffer uniffi_iroh_ffi_fn_method_endpointid_fmt_short(uint64_t h, RustCallStatus *s) { (void)s; return h_hex(h, T_ENDPOINTID, 32, 10); }
RustBuffer uniffi_iroh_ffi_fn_method_endpointid_uniffi_trait_display(uint64_t h, RustCallStatus *s) { (void)s; return h_hex(h, T_ENDPOINTID, 32, 64); }
RustBuffer uniffi_iroh_ffi_fn_method_endpointid_to_bytes(uint64_t h, RustCallStatus *s) { (void)s; return h_bytes(h, T_ENDPOINTID, 32); }
int8_t uniffi_iroh_ffi_fn_method_endpointid_uniffi_trait_eq_eq(uint64_t a, uint64_t b, RustCallStatus *s) { (void)s; return h_eq(a, b, T_ENDPOINTID, 32); }
uint64_t uniffi_iroh_ffi_fn_method_endpointid_uniffi_trait_hash(uint64_t h, RustCallStatus *s) { (void)s; return h_hash(h, T_ENDPOINTID, 32); }
void uniffi_iroh_ffi_fn_method_endpointid_verify(uint64_t h, RustBuffer msg, uint64_t sig, RustCallStatus *s) {
  obj *x = h_get(h, T_ENDPOINTID), *g = h_get(sig, T_SIGNATURE);
  size_t n = 0; uint8_t *m = rb_take_bytes(msg, &n);
  if (!m || crypto_sign_verify_detached(raw(g), m, n, raw(x)) != 0) {
    ierr e; err_set(&e, K_VERIFY, "signature verification failed");
    status_set_err(s, &e);
  }
  free(m); obj_unref(g); obj_unref(x);
}

/* ---- Signature ---- */
OBJ_EXPORTS(signature, T_SIGNATURE)
uint64_t uniffi_iroh_ffi_fn_constructor_signature_from_bytes(RustBuffer b, RustCallStatus *s) {
  uint8_t sig[64];
  return take_fixed(b, sig, 64, "signature", s) ? 0 : h_of(raw_new(T_SIGNATURE, sig, 64));
}
RustBuffer uniffi_iroh_ffi_fn_method_signature_to_bytes(uint64_t h, RustCallStatus *s) { (void)s; return h_bytes(h, T_SIGNATURE, 64); }
RustBuffer uniffi_iroh_ffi_fn_method_signature_uniffi_trait_display(uint64_t h, RustCallStatus *s) { (void)s; return h_hex(h, T_SIGNATURE, 64, 128); }
int8_t uniffi_iroh_ffi_fn_method_signature_uniffi_trait_eq_eq(uint64_t a, uint64_t b, RustCallStatus *s) { (void)s; return h_eq(a, b, T_SIGNATURE, 64); }
uint64_t uniffi_iroh_ffi_fn_method_signature_uniffi_trait_hash(uint64_t h, RustCallStatus *s) { (void)s; return h_hash(h, T_SIGNATURE, 64); }

/* ---- SecretKey ---- */
static void sk_destroy(obj *o) { sodium_memzero(o, sizeof(struct secret_key)); free(o); }
struct secret_key *secret_key_from_seed(const uint8_t seed[32]) {
  struct secret_key *x = malloc(sizeof *x);
  obj_init(&x->o, T_SECRETKEY, sk_destroy);
  memcpy(x->seed, seed, 32);
  crypto_sign_seed_keypair(x->pk, x->sk, x->seed);
  return x;
}
struct secret_key *secret_key_generate(void) {
  uint8_t seed[32];
  randombytes_buf(seed, 32);
  struct secret_key *x = secret_key_from_seed(seed);
  sodium_memzero(seed, 32);
  return x;
}
OBJ_EXPORTS(secretkey, T_SECRETKEY)
uint64_t uniffi_iroh_ffi_fn_constructor_secretkey_generate(RustCallStatus *s) { (void)s; return h_of(&secret_key_generate()->o); }
uint64_t uniffi_iroh_ffi_fn_constructor_secretkey_from_bytes(RustBuffer b, RustCallStatus *s) {
  uint8_t seed[32];
  return take_fixed(b, seed, 32, "secret key", s) ? 0 : h_of(&secret_key_from_seed(seed)->o);
}
RustBuffer uniffi_iroh_ffi_fn_method_secretkey_to_bytes(uint64_t h, RustCallStatus *s) { (void)s; return h_bytes(h, T_SECRETKEY, 32); }
uint64_t uniffi_iroh_ffi_fn_method_secretkey_public(uint64_t h, RustCallStatus *s) {
  (void)s; struct secret_key *x = (struct secret_key *)h_get(h, T_SECRETKEY);
  uint64_t r = h_of(&endpoint_id_new(x->pk)->o);
  obj_unref(&x->o);
  return r;
}
uint64_t uniffi_iroh_ffi_fn_method_secretkey_sign(uint64_t h, RustBuffer msg, RustCallStatus *s) {
  struct secret_key *x = (struct secret_key *)h_get(h, T_SECRETKEY); uint8_t sig[64]; uint64_t r = 0;
  size_t n = 0; uint8_t *m = rb_take_bytes(msg, &n);
  if (!m) status_set_unexpected(s, "malformed message buffer");
  else { crypto_sign_detached(sig, NULL, m, n, x->sk); r = h_of(raw_new(T_SIGNATURE, sig, 64)); }
  free(m); obj_unref(&x->o);
  return r;
}

/* ---- EndpointAddr ---- */
static void addr_destroy(obj *o) {
  struct endpoint_addr *x = (struct endpoint_addr *)o;
  obj_unref(&x->id->o); free(x->relay_url);
  for (size_t i = 0; i < x->n_addrs; i++) free(x->addrs[i]);
  free(x->addrs); free(x);
}
struct endpoint_addr *endpoint_addr_new(struct endpoint_id *id, const char *relay, char **addrs, size_t n) {
  struct endpoint_addr *x = malloc(sizeof *x);
  obj_init(&x->o, T_ENDPOINTADDR, addr_destroy);
  x->id = id; x->relay_url = xstrdup(relay); x->n_addrs = n;
  x->addrs = malloc((n ? n : 1) * sizeof(char *));
  for (size_t i = 0; i < n; i++) x->addrs[i] = strdup(addrs[i]);
  return x;
}
#define ADDR(h) ((struct endpoint_addr *)h_get(h, T_ENDPOINTADDR))
OBJ_EXPORTS(endpointaddr, T_ENDPOINTADDR)
uint64_t uniffi_iroh_ffi_fn_constructor_endpointaddr_new(uint64_t id, RustBuffer relay, RustBuffer direct, RustCallStatus *s) {
  rbuf r = rbuf_of(relay);
  char *url = r_i8(&r) ? r_str(&r) : NULL;
  rb_free(relay);
  r = rbuf_of(direct);
  uint32_t n = r_i32(&r);
  if (n > r.len) n = r.len + 1;
  char **v = calloc(n + 1, sizeof(char *)); size_t k = 0; ierr e = { 0, "" };
  while (k < n && !r.bad && !e.kind) {
    char *a = r_str(&r);
    if (!a) break;
    v[k++] = a;
    if (addr_parse(a, NULL, NULL)) err_set(&e, K_INVALID_ARGUMENT, "invalid direct address: %s", a);
  }
  if (!e.kind && (r.bad || k < n)) err_set(&e, K_INVALID_ARGUMENT, "malformed address list");
  rb_free(direct);
  uint64_t h = 0;
  if (e.kind) { status_set_err(s, &e); h_drop(id); }
  else h = h_of(&endpoint_addr_new((struct endpoint_id *)h_get(id, T_ENDPOINTID), url, v, k)->o);
  for (size_t i = 0; i < k; i++) free(v[i]);
  free(v); free(url);
  return h;
}
RustBuffer uniffi_iroh_ffi_fn_method_endpointaddr_direct_addresses(uint64_t h, RustCallStatus *s) {
  (void)s; struct endpoint_addr *x = ADDR(h); wbuf w = {0};
  w_i32(&w, (uint32_t)x->n_addrs);
  for (size_t i = 0; i < x->n_addrs; i++) w_str(&w, x->addrs[i]);
  obj_unref(&x->o);
  return wbuf_finish(&w);
}
uint64_t uniffi_iroh_ffi_fn_method_endpointaddr_id(uint64_t h, RustCallStatus *s) {
  (void)s; struct endpoint_addr *x = ADDR(h);
  uint64_t r = h_of(obj_ref(&x->id->o));
  obj_unref(&x->o);
  return r;
}
RustBuffer uniffi_iroh_ffi_fn_method_endpointaddr_relay_url(uint64_t h, RustCallStatus *s) {
  (void)s; struct endpoint_addr *x = ADDR(h); wbuf w = {0};
  w_opt_str(&w, x->relay_url);
  obj_unref(&x->o);
  return wbuf_finish(&w);
}
