/* Stand-in for the native iroh_ffi library: shared internal declarations (runtime, keys, config, futures, callbacks). */
#ifndef FFI_H
#define FFI_H
#include <stdint.h>
#include <stddef.h>
#include <stdatomic.h>
#include <pthread.h>
#include <sys/socket.h>

/* internal helpers stay out of the library's exported symbols; the ABI functions are defined outside */
#pragma GCC visibility push(hidden)

/* ---- ABI types ---- */
typedef struct { uint64_t capacity, len; uint8_t *data; } RustBuffer;
typedef struct { int32_t len; uint8_t *data; } ForeignBytes;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

/* ---- errors (IrohErrorKind tags) ---- */
enum { K_INVALID_ARGUMENT = 1, K_NOT_FOUND, K_CONNECT, K_ALPN_REJECTED, K_CLOSED, K_VERIFY, K_TIMEOUT, K_IO, K_INTERNAL };
typedef struct { int kind; char msg[256]; } ierr;
void err_set(ierr *e, int kind, const char *fmt, ...);
void status_set_err(RustCallStatus *s, const ierr *e);          /* code 1 + IrohException buffer */
void status_set_unexpected(RustCallStatus *s, const char *msg);  /* code 2 + raw UTF-8 */

/* ---- buffers (big-endian). Returned RustBuffers always have non-NULL data. ---- */
typedef struct { uint8_t *p; size_t len, cap; } wbuf;            /* start with wbuf w = {0}; */
void w_i8(wbuf *w, uint8_t v);
void w_i16(wbuf *w, uint16_t v);
void w_i32(wbuf *w, uint32_t v);
void w_i64(wbuf *w, uint64_t v);
void w_str(wbuf *w, const char *s);                   /* i32 length + UTF-8 */
void w_bytes(wbuf *w, const void *p, size_t n);       /* i32 length + bytes */
void w_opt_str(wbuf *w, const char *s);               /* Option<String>: NULL = none */
RustBuffer wbuf_finish(wbuf *w);                      /* hands w's memory to the buffer */
typedef struct { const uint8_t *p; size_t len, pos; int bad; } rbuf;  /* bad=1 after a short read */
rbuf rbuf_of(RustBuffer b);                           /* reads in place: free b after */
uint8_t r_i8(rbuf *r);
uint16_t r_i16(rbuf *r);
uint32_t r_i32(rbuf *r);
uint64_t r_i64(rbuf *r);
char *r_str(rbuf *r);                                 /* malloc'd, NUL-terminated; NULL if bad */
uint8_t *r_bytes(rbuf *r, size_t *len);               /* malloc'd (never NULL unless bad) */
void rb_free(RustBuffer b);
RustBuffer rb_str(const char *s);                     /* top-level String (raw UTF-8) */
char *rb_take_str(RustBuffer b);                      /* malloc'd copy; frees b */
RustBuffer rb_bytes(const void *p, size_t n);         /* top-level ByteArray (i32 prefix) */
uint8_t *rb_take_bytes(RustBuffer b, size_t *len);    /* malloc'd; frees b; NULL if malformed */
char *xstrdup(const char *s);                         /* NULL-safe strdup */

/* ---- objects: handle = obj pointer (even). Each handle passed in is an owned ref. ---- */
enum { T_ENDPOINT = 1, T_ENDPOINTADDR, T_ENDPOINTBUILDER, T_ENDPOINTID, T_SIGNATURE, T_SECRETKEY,
       T_CONNECTION, T_SENDSTREAM, T_RECVSTREAM, T_BISTREAM, T_CONNECTING, T_ACCEPTING, T_INCOMING,
       T_WATCHHANDLE, T_RELAYMAP, T_RELAYMODE, T_SERVICESCLIENT, T_PRESET, T_PROTOCOLCREATOR,
       T_PROTOCOLHANDLER, T_NETWORKCHANGECALLBACK, T_PATHCHANGECALLBACK, T_PATHEVENTCALLBACK };
typedef struct obj { _Atomic long refs; int type; void (*destroy)(struct obj *); } obj;
void obj_init(obj *o, int type, void (*destroy)(obj *));  /* refs = 1 */
obj *obj_ref(obj *o);                                      /* +1, returns o */
void obj_unref(obj *o);                                    /* -1, destroy at 0; NULL-safe */
uint64_t h_of(obj *o);                                     /* the handle of o (no ref change) */
obj *h_get(uint64_t h, int type);                          /* no ref change; NULL if 0/odd/wrong type */
void h_drop(uint64_t h);                                   /* unref any even non-zero handle */
/* usage: obj *o = h_get(h, T_X); ...; obj_unref(o);  -- releases the owned self reference.
   Return a new object: return h_of(&x->o) (fresh, refs 1) or h_of(obj_ref(&x->o)). */
#define OBJ_EXPORTS(name, TYPE) \
  uint64_t uniffi_iroh_ffi_fn_clone_##name(uint64_t h, RustCallStatus *s) { \
    obj *o = h_get(h, TYPE); if (!o) { status_set_unexpected(s, "bad handle"); return 0; } \
    return h_of(obj_ref(o)); } \
  void uniffi_iroh_ffi_fn_free_##name(uint64_t h, RustCallStatus *s) { (void)s; obj_unref(h_get(h, TYPE)); }

/* ---- keys, ids, addresses ---- */
struct endpoint_id { obj o; uint8_t pk[32]; };
struct secret_key { obj o; uint8_t seed[32]; uint8_t sk[64]; uint8_t pk[32]; };
struct signature { obj o; uint8_t sig[64]; };
struct endpoint_addr { obj o; struct endpoint_id *id; char *relay_url; char **addrs; size_t n_addrs; };
struct endpoint_id *endpoint_id_new(const uint8_t pk[32]);          /* refs 1 */
struct secret_key *secret_key_from_seed(const uint8_t seed[32]);    /* refs 1 */
struct secret_key *secret_key_generate(void);                       /* refs 1 */
/* consumes the caller's ref on id; copies relay (may be NULL) and the address strings */
struct endpoint_addr *endpoint_addr_new(struct endpoint_id *id, const char *relay, char **addrs, size_t n);
void hex_enc(const uint8_t *p, size_t n, char *out);                /* out: 2n+1 chars, lowercase */
int hex_dec(const char *s, uint8_t *out, size_t n);                 /* exactly 2n hex chars; 0 = ok */
/* "ip:port" or "[ipv6]:port" with an IP literal; 0 = ok (ss/sl may be NULL) */
int addr_parse(const char *s, struct sockaddr_storage *ss, socklen_t *sl);

/* ---- relays ---- */
struct relay_cfg { char *url; int has_quic_port; uint16_t quic_port; char *auth_token /* or NULL */; };
struct relay_map { obj o; pthread_mutex_t m; struct relay_cfg *v; size_t n; };
enum { RM_DISABLED = 0, RM_DEFAULT, RM_STAGING, RM_CUSTOM };
struct relay_mode { obj o; int kind; struct relay_map *map /* NULL when disabled */; };
struct relay_map *relay_map_new(void);                              /* empty, refs 1 */
struct relay_map *relay_map_copy(struct relay_map *m);              /* deep copy, refs 1 */
int relay_url_ok(const char *url);                                  /* http:// or https:// */
int relay_cfg_read(rbuf *r, struct relay_cfg *c);                   /* RelayConfig record; 0 = ok */
void relay_cfg_free(struct relay_cfg *c);
void relay_map_insert(struct relay_map *m, const struct relay_cfg *c);  /* copies c; replaces same url */
int relay_map_remove(struct relay_map *m, const char *url);         /* 1 if it was there */
char **relay_map_urls(struct relay_map *m, size_t *n);              /* malloc'd copies; free each + array */

/* ---- endpoint configuration (built by CORE, owned by NET after net_bind) ---- */
struct proto { uint8_t *alpn; size_t len; uint64_t creator; /* foreign ProtocolCreator handle, owned */ };
struct endpoint_config {
  int discovery;              /* n0 preset: publish to & look up in the discovery folder */
  char *bind_addr;            /* "ip:port" (validated) or NULL = 127.0.0.1:0 */
  int has_seed; uint8_t seed[32];  /* no seed: NET generates a key */
  uint8_t **alpns; size_t *alpn_lens; size_t n_alpns;  /* served ALPNs; protocols' ALPNs included */
  int relay_kind;             /* RM_* */
  struct relay_map *relays;   /* owned ref, NULL when relays are disabled; home relay = first url */
  struct proto *protocols; size_t n_protocols;
};
/* c is malloc'd; frees all of it and c itself; cb_release()s each non-zero protocols[i].creator
   (zero one to keep it). NULL-safe. */
void endpoint_config_free(struct endpoint_config *c);

/* ---- futures ---- */
typedef struct future future;
/* runs work(f, arg) on a new detached pthread; returns the future handle at once */
uint64_t future_spawn(void (*work)(future *f, void *arg), void *arg);
/* exactly one of these ends the work: */
void fut_u64(future *f, uint64_t v);
void fut_i8(future *f, int8_t v);
void fut_i32(future *f, int32_t v);
void fut_buf(future *f, RustBuffer b);
void fut_void(future *f);
void fut_err(future *f, const ierr *e);
void fut_unexpected(future *f, const char *msg);

/* ---- foreign callbacks (vtables registered by Kotlin) ---- */
typedef struct { RustCallStatus call_status; } ForeignFutureResultVoid;
typedef void (*ForeignFutureCompleteVoid)(uint64_t cb_data, ForeignFutureResultVoid result);
typedef struct { uint64_t handle; void (*free)(uint64_t handle); } DroppedCallbackStruct;
#define VT_HEAD void (*uniffi_free)(uint64_t); uint64_t (*uniffi_clone)(uint64_t);
typedef void (*vt_async0)(uint64_t, ForeignFutureCompleteVoid, uint64_t, DroppedCallbackStruct *);
typedef void (*vt_async_h)(uint64_t, uint64_t, ForeignFutureCompleteVoid, uint64_t, DroppedCallbackStruct *);
typedef void (*vt_async_rb)(uint64_t, RustBuffer, ForeignFutureCompleteVoid, uint64_t, DroppedCallbackStruct *);
struct vt_addr { VT_HEAD vt_async_h on_change; };
struct vt_home { VT_HEAD vt_async_rb on_change; };
struct vt_net { VT_HEAD vt_async0 on_change; };
struct vt_pathchange { VT_HEAD vt_async_rb on_change; };
struct vt_pathevent { VT_HEAD vt_async_rb on_event; };
struct vt_preset { VT_HEAD void (*apply)(uint64_t, uint64_t, void *, RustCallStatus *); };
struct vt_creator { VT_HEAD void (*create)(uint64_t, uint64_t, uint64_t *, RustCallStatus *); };
struct vt_handler { VT_HEAD vt_async_h accept; vt_async0 shutdown; };
enum { VT_ADDR, VT_HOME, VT_NET, VT_PATHCHANGE, VT_PATHEVENT, VT_PRESET, VT_CREATOR, VT_HANDLER, VT_COUNT };
extern struct vt_addr g_vt_addr; extern struct vt_home g_vt_home; extern struct vt_net g_vt_net;
extern struct vt_pathchange g_vt_pathchange; extern struct vt_pathevent g_vt_pathevent;
extern struct vt_preset g_vt_preset; extern struct vt_creator g_vt_creator; extern struct vt_handler g_vt_handler;
/* Blocking helpers: call the Kotlin method and wait for its completion; never call them from a
   thread that Kotlin's poll is running on. Return 0 on success, -1 if Kotlin reported an error
   (or no vtable). The callback handle stays owned by the caller. */
int cb_addr_change(uint64_t cb, struct endpoint_addr *addr);     /* takes its own ref on addr for Kotlin */
int cb_home_relay(uint64_t cb, const char **urls, size_t n);
int cb_network_change(uint64_t cb);
int cb_path_change(uint64_t cb, RustBuffer paths);               /* Seq<PathSnapshot>; Kotlin frees it */
int cb_path_event(uint64_t cb, RustBuffer event);                /* PathEvent; Kotlin frees it */
int cb_protocol_create(uint64_t creator, uint64_t endpoint_handle_owned, uint64_t *handler_out);
int cb_protocol_accept(uint64_t handler, uint64_t conn_handle_owned);
int cb_protocol_shutdown(uint64_t handler);
void cb_release(int vt_kind, uint64_t foreign_handle);           /* vtable uniffi_free; 0 ignored */
uint64_t cb_clone(int vt_kind, uint64_t foreign_handle);         /* vtable uniffi_clone */

/* ---- logging: levels are LogLevel tags ---- */
enum { L_TRACE = 1, L_DEBUG, L_INFO, L_WARN, L_ERROR, L_OFF };
extern int g_log_level;                                          /* default L_WARN */
void ilog(int level, const char *fmt, ...);

/* ---- implemented by NET ---- */
/* Called inside a future's work; ends it with fut_u64(endpoint handle) or fut_err; owns cfg (frees it). */
void net_bind(future *f, struct endpoint_config *cfg);

#pragma GCC visibility pop
/* FFI_H_READY */
#endif
