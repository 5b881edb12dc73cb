/* Stand-in for the native iroh_ffi library: relays, presets, endpoint builder and endpoint options. */
#include "ffi.h"
#include <stdlib.h>
#include <string.h>

/* placeholder relays under the reserved .invalid domain: kept and shown, never contacted */
static const char *DEFAULT_RELAYS[] = { "https://relay-1.default.invalid/", "https://relay-2.default.invalid/", NULL };
static const char *STAGING_RELAYS[] = { "https://relay-1.staging.invalid/", NULL };

static void bad_arg(RustCallStatus *s, const char *msg, const char *what) {
  ierr e; err_set(&e, K_INVALID_ARGUMENT, "%s: %s", msg, what ? what : "");
  status_set_err(s, &e);
}

/* ---- RelayMap ---- */
void relay_cfg_free(struct relay_cfg *c) { free(c->url); free(c->auth_token); c->url = c->auth_token = NULL; }
static void map_destroy(obj *o) {
  struct relay_map *m = (struct relay_map *)o;
  for (size_t i = 0; i < m->n; i++) relay_cfg_free(&m->v[i]);
  free(m->v); pthread_mutex_destroy(&m->m); free(m);
}
struct relay_map *relay_map_new(void) {
  struct relay_map *m = calloc(1, sizeof *m);
  obj_init(&m->o, T_RELAYMAP, map_destroy);
  pthread_mutex_init(&m->m, NULL);
  return m;
}
static size_t map_find(struct relay_map *m, const char *url) {
  size_t i = 0;
  while (i < m->n && strcmp(m->v[i].url, url)) i++;
  return i;
}
void relay_map_insert(struct relay_map *m, const struct relay_cfg *c) {
  struct relay_cfg n = { strdup(c->url), c->has_quic_port, c->quic_port, xstrdup(c->auth_token) };
  pthread_mutex_lock(&m->m);
  size_t i = map_find(m, c->url);
  if (i < m->n) relay_cfg_free(&m->v[i]);
  else m->v = realloc(m->v, ++m->n * sizeof *m->v);
  m->v[i] = n;
  pthread_mutex_unlock(&m->m);
}
int relay_map_remove(struct relay_map *m, const char *url) {
  pthread_mutex_lock(&m->m);
  size_t i = map_find(m, url); int found = i < m->n;
  if (found) { relay_cfg_free(&m->v[i]); memmove(&m->v[i], &m->v[i + 1], (--m->n - i) * sizeof *m->v); }
  pthread_mutex_unlock(&m->m);
  return found;
}
struct relay_map *relay_map_copy(struct relay_map *m) {
  struct relay_map *c = relay_map_new();
  pthread_mutex_lock(&m->m);
  for (size_t i = 0; i < m->n; i++) relay_map_insert(c, &m->v[i]);
  pthread_mutex_unlock(&m->m);
  return c;
}
char **relay_map_urls(struct relay_map *m, size_t *n) {
  pthread_mutex_lock(&m->m);
  char **v = malloc((m->n + 1) * sizeof(char *));
  for (size_t i = 0; i < m->n; i++) v[i] = strdup(m->v[i].url);
  *n = m->n;
  pthread_mutex_unlock(&m->m);
  return v;
}
int relay_url_ok(const char *u) {
  size_t p = !strncmp(u, "http://", 7) ? 7 : !strncmp(u, "https://", 8) ? 8 : 0;
  return p && u[p] && u[p] != '/';
}
int relay_cfg_read(rbuf *r, struct relay_cfg *c) {
  memset(c, 0, sizeof *c);
  c->url = r_str(r);
  if ((c->has_quic_port = r_i8(r))) c->quic_port = r_i16(r);
  if (r_i8(r)) c->auth_token = r_str(r);
  if (!r->bad) return 0;
  relay_cfg_free(c);
  return -1;
}
static struct relay_map *map_of_list(const char **urls) {
  struct relay_map *m = relay_map_new();
  for (; *urls; urls++) { struct relay_cfg c = { (char *)*urls, 0, 0, NULL }; relay_map_insert(m, &c); }
  return m;
}
/* Seq<String> of URLs -> new map, or NULL with the error in s */
static struct relay_map *map_from_urls(RustBuffer b, RustCallStatus *s) {
  rbuf r = rbuf_of(b); uint32_t n = r_i32(&r);
  struct relay_map *m = relay_map_new();
  for (uint32_t i = 0; i < n && m; i++) {
    char *u = r_str(&r);
    if (!u || !relay_url_ok(u)) { bad_arg(s, "invalid relay url", u); obj_unref(&m->o); m = NULL; }
    else { struct relay_cfg c = { u, 0, 0, NULL }; relay_map_insert(m, &c); }
    free(u);
  }
  rb_free(b);
  return m;
}

#define MAP(h) ((struct relay_map *)h_get(h, T_RELAYMAP))
OBJ_EXPORTS(relaymap, T_RELAYMAP)
uint64_t uniffi_iroh_ffi_fn_constructor_relaymap_empty(RustCallStatus *s) { (void)s; return h_of(&relay_map_new()->o); }
uint64_t uniffi_iroh_ffi_fn_constructor_relaymap_from_urls(RustBuffer b, RustCallStatus *s) {
  struct relay_map *m = map_from_urls(b, s);
  return m ? h_of(&m->o) : 0;
}
int8_t uniffi_iroh_ffi_fn_method_relaymap_contains(uint64_t h, RustBuffer url, RustCallStatus *s) {
  (void)s; struct relay_map *m = MAP(h); char *u = rb_take_str(url);
  pthread_mutex_lock(&m->m);
  int8_t r = map_find(m, u) < m->n;
  pthread_mutex_unlock(&m->m);
  free(u); obj_unref(&m->o);
  return r;
}
RustBuffer uniffi_iroh_ffi_fn_method_relaymap_get(uint64_t h, RustBuffer url, RustCallStatus *s) {
  (void)s; struct relay_map *m = MAP(h); char *u = rb_take_str(url); wbuf w = {0};
  pthread_mutex_lock(&m->m);
  size_t i = map_find(m, u);
  w_i8(&w, i < m->n);
  if (i < m->n) {
    struct relay_cfg *c = &m->v[i];
    w_str(&w, c->url);
    w_i8(&w, c->has_quic_port);
    if (c->has_quic_port) w_i16(&w, c->quic_port);
    w_opt_str(&w, c->auth_token);
  }
  pthread_mutex_unlock(&m->m);
  free(u); obj_unref(&m->o);
  return wbuf_finish(&w);
}
void uniffi_iroh_ffi_fn_method_relaymap_insert(uint64_t h, RustBuffer cfg, RustCallStatus *s) {
  struct relay_map *m = MAP(h); struct relay_cfg c; rbuf r = rbuf_of(cfg);
  if (relay_cfg_read(&r, &c)) status_set_unexpected(s, "malformed RelayConfig");
  else {
    if (relay_url_ok(c.url)) relay_map_insert(m, &c);
    else bad_arg(s, "invalid relay url", c.url);
    relay_cfg_free(&c);
  }
  rb_free(cfg); obj_unref(&m->o);
}
int8_t uniffi_iroh_ffi_fn_method_relaymap_is_empty(uint64_t h, RustCallStatus *s) {
  (void)s; struct relay_map *m = MAP(h);
  int8_t r = m->n == 0;
  obj_unref(&m->o);
  return r;
}
uint64_t uniffi_iroh_ffi_fn_method_relaymap_len(uint64_t h, RustCallStatus *s) {
  (void)s; struct relay_map *m = MAP(h);
  uint64_t r = m->n;
  obj_unref(&m->o);
  return r;
}
int8_t uniffi_iroh_ffi_fn_method_relaymap_remove(uint64_t h, RustBuffer url, RustCallStatus *s) {
  (void)s; struct relay_map *m = MAP(h); char *u = rb_take_str(url);
  int8_t r = (int8_t)relay_map_remove(m, u);
  free(u); obj_unref(&m->o);
  return r;
}
RustBuffer uniffi_iroh_ffi_fn_method_relaymap_urls(uint64_t h, RustCallStatus *s) {
  (void)s; struct relay_map *m = MAP(h); size_t n; char **v = relay_map_urls(m, &n); wbuf w = {0};
  w_i32(&w, (uint32_t)n);
  for (size_t i = 0; i < n; i++) { w_str(&w, v[i]); free(v[i]); }
  free(v); obj_unref(&m->o);
  return wbuf_finish(&w);
}

/* ---- RelayMode ---- */
static void mode_destroy(obj *o) { struct relay_mode *x = (struct relay_mode *)o; if (x->map) obj_unref(&x->map->o); free(x); }
static uint64_t mode_new(int kind, struct relay_map *map /* consumed */) {
  struct relay_mode *x = malloc(sizeof *x);
  obj_init(&x->o, T_RELAYMODE, mode_destroy);
  x->kind = kind; x->map = map;
  return h_of(&x->o);
}
#define MODE(h) ((struct relay_mode *)h_get(h, T_RELAYMODE))
OBJ_EXPORTS(relaymode, T_RELAYMODE)
uint64_t uniffi_iroh_ffi_fn_constructor_relaymode_disabled(RustCallStatus *s) { (void)s; return mode_new(RM_DISABLED, NULL); }
uint64_t uniffi_iroh_ffi_fn_constructor_relaymode_default_mode(RustCallStatus *s) { (void)s; return mode_new(RM_DEFAULT, map_of_list(DEFAULT_RELAYS)); }
uint64_t uniffi_iroh_ffi_fn_constructor_relaymode_staging(RustCallStatus *s) { (void)s; return mode_new(RM_STAGING, map_of_list(STAGING_RELAYS)); }
uint64_t uniffi_iroh_ffi_fn_constructor_relaymode_custom(uint64_t map, RustCallStatus *s) {
  (void)s; struct relay_map *m = MAP(map);
  uint64_t r = mode_new(RM_CUSTOM, relay_map_copy(m));
  obj_unref(&m->o);
  return r;
}
uint64_t uniffi_iroh_ffi_fn_constructor_relaymode_custom_from_urls(RustBuffer b, RustCallStatus *s) {
  struct relay_map *m = map_from_urls(b, s);
  return m ? mode_new(RM_CUSTOM, m) : 0;
}
RustBuffer uniffi_iroh_ffi_fn_method_relaymode_relay_map(uint64_t h, RustCallStatus *s) {
  (void)s; struct relay_mode *x = MODE(h); wbuf w = {0};
  w_i8(&w, x->map != NULL);
  if (x->map) w_i64(&w, h_of(&relay_map_copy(x->map)->o));
  obj_unref(&x->o);
  return wbuf_finish(&w);
}

/* ---- endpoint configuration ---- */
static void cfg_set_relays(struct endpoint_config *c, int kind, struct relay_map *m /* consumed */) {
  if (c->relays) obj_unref(&c->relays->o);
  c->relay_kind = kind; c->relays = m;
}
static void cfg_clear_alpns(struct endpoint_config *c) {
  for (size_t i = 0; i < c->n_alpns; i++) free(c->alpns[i]);
  free(c->alpns); free(c->alpn_lens);
  c->alpns = NULL; c->alpn_lens = NULL; c->n_alpns = 0;
}
static void cfg_add_alpn(struct endpoint_config *c, const uint8_t *p, size_t n) {
  for (size_t i = 0; i < c->n_alpns; i++) if (c->alpn_lens[i] == n && !memcmp(c->alpns[i], p, n)) return;
  c->alpns = realloc(c->alpns, (c->n_alpns + 1) * sizeof *c->alpns);
  c->alpn_lens = realloc(c->alpn_lens, (c->n_alpns + 1) * sizeof *c->alpn_lens);
  c->alpns[c->n_alpns] = malloc(n ? n : 1);
  if (n) memcpy(c->alpns[c->n_alpns], p, n);
  c->alpn_lens[c->n_alpns++] = n;
}
/* reads Seq<ByteArray> into the ALPN list (replacing it); -1 if malformed */
static int cfg_read_alpns(struct endpoint_config *c, rbuf *r) {
  cfg_clear_alpns(c);
  uint32_t n = r_i32(r);
  for (uint32_t i = 0; i < n && !r->bad; i++) {
    size_t len; uint8_t *p = r_bytes(r, &len);
    if (p) cfg_add_alpn(c, p, len);
    free(p);
  }
  return r->bad ? -1 : 0;
}
void endpoint_config_free(struct endpoint_config *c) {
  if (!c) return;
  free(c->bind_addr); cfg_clear_alpns(c); cfg_set_relays(c, RM_DISABLED, NULL);
  for (size_t i = 0; i < c->n_protocols; i++) { free(c->protocols[i].alpn); cb_release(VT_CREATOR, c->protocols[i].creator); }
  free(c->protocols);
  memset(c->seed, 0, 32);
  free(c);
}
static struct endpoint_config *cfg_copy(const struct endpoint_config *c) {
  struct endpoint_config *d = calloc(1, sizeof *d);
  d->discovery = c->discovery; d->bind_addr = xstrdup(c->bind_addr);
  d->has_seed = c->has_seed; memcpy(d->seed, c->seed, 32);
  for (size_t i = 0; i < c->n_alpns; i++) cfg_add_alpn(d, c->alpns[i], c->alpn_lens[i]);
  d->relay_kind = c->relay_kind; d->relays = c->relays ? relay_map_copy(c->relays) : NULL;
  return d;
}

/* ---- EndpointBuilder ---- */
struct builder { obj o; pthread_mutex_t m; struct endpoint_config c; };
static void builder_destroy(obj *o) {
  struct builder *b = (struct builder *)o;
  struct endpoint_config *c = malloc(sizeof *c);
  *c = b->c; endpoint_config_free(c);
  pthread_mutex_destroy(&b->m); free(b);
}
static struct builder *builder_new(void) {
  struct builder *b = calloc(1, sizeof *b);
  obj_init(&b->o, T_ENDPOINTBUILDER, builder_destroy);
  pthread_mutex_init(&b->m, NULL);
  cfg_set_relays(&b->c, RM_DEFAULT, map_of_list(DEFAULT_RELAYS));
  return b;
}
#define BLD(h) ((struct builder *)h_get(h, T_ENDPOINTBUILDER))
OBJ_EXPORTS(endpointbuilder, T_ENDPOINTBUILDER)
uint64_t uniffi_iroh_ffi_fn_constructor_endpointbuilder_new(RustCallStatus *s) { (void)s; return h_of(&builder_new()->o); }

enum { P_MINIMAL, P_N0, P_N0_NO_RELAY };
static void builder_preset(struct builder *b, int p) {
  pthread_mutex_lock(&b->m);
  b->c.discovery = p != P_MINIMAL;
  if (p == P_N0) cfg_set_relays(&b->c, RM_DEFAULT, map_of_list(DEFAULT_RELAYS));
  else cfg_set_relays(&b->c, RM_DISABLED, NULL);
  pthread_mutex_unlock(&b->m);
}
static void apply_h(uint64_t h, int p) { struct builder *b = BLD(h); builder_preset(b, p); obj_unref(&b->o); }
void uniffi_iroh_ffi_fn_method_endpointbuilder_apply_minimal(uint64_t h, RustCallStatus *s) { (void)s; apply_h(h, P_MINIMAL); }
void uniffi_iroh_ffi_fn_method_endpointbuilder_apply_n0(uint64_t h, RustCallStatus *s) { (void)s; apply_h(h, P_N0); }
void uniffi_iroh_ffi_fn_method_endpointbuilder_apply_n0_disable_relay(uint64_t h, RustCallStatus *s) { (void)s; apply_h(h, P_N0_NO_RELAY); }

static void builder_mode(struct builder *b, struct relay_mode *m) {
  pthread_mutex_lock(&b->m);
  cfg_set_relays(&b->c, m->kind, m->map ? relay_map_copy(m->map) : NULL);
  pthread_mutex_unlock(&b->m);
}
void uniffi_iroh_ffi_fn_method_endpointbuilder_relay_mode(uint64_t h, uint64_t mode, RustCallStatus *s) {
  (void)s; struct builder *b = BLD(h); struct relay_mode *m = MODE(mode);
  builder_mode(b, m);
  obj_unref(&m->o); obj_unref(&b->o);
}
void uniffi_iroh_ffi_fn_method_endpointbuilder_alpns(uint64_t h, RustBuffer alpns, RustCallStatus *s) {
  struct builder *b = BLD(h); rbuf r = rbuf_of(alpns);
  pthread_mutex_lock(&b->m);
  if (cfg_read_alpns(&b->c, &r)) status_set_unexpected(s, "malformed ALPN list");
  pthread_mutex_unlock(&b->m);
  rb_free(alpns); obj_unref(&b->o);
}
/* sets the bind address if it is ip:port; 0 = ok */
static int builder_bind_addr(struct builder *b, char *a /* consumed */, ierr *e) {
  if (addr_parse(a, NULL, NULL)) { err_set(e, K_INVALID_ARGUMENT, "invalid bind address: %s", a); free(a); return -1; }
  pthread_mutex_lock(&b->m);
  free(b->c.bind_addr); b->c.bind_addr = a;
  pthread_mutex_unlock(&b->m);
  return 0;
}
static int builder_key(struct builder *b, const uint8_t *p, size_t n, ierr *e) {
  if (!p || n != 32) { err_set(e, K_INVALID_ARGUMENT, "secret key must be 32 bytes, got %zu", p ? n : 0); return -1; }
  pthread_mutex_lock(&b->m);
  b->c.has_seed = 1; memcpy(b->c.seed, p, 32);
  pthread_mutex_unlock(&b->m);
  return 0;
}
void uniffi_iroh_ffi_fn_method_endpointbuilder_bind_addr(uint64_t h, RustBuffer addr, RustCallStatus *s) {
  struct builder *b = BLD(h); ierr e;
  if (builder_bind_addr(b, rb_take_str(addr), &e)) status_set_err(s, &e);
  obj_unref(&b->o);
}
void uniffi_iroh_ffi_fn_method_endpointbuilder_secret_key(uint64_t h, RustBuffer key, RustCallStatus *s) {
  struct builder *b = BLD(h); ierr e; size_t n = 0;
  uint8_t *p = rb_take_bytes(key, &n);
  if (builder_key(b, p, n, &e)) status_set_err(s, &e);
  free(p); obj_unref(&b->o);
}
static struct endpoint_config *builder_cfg(struct builder *b) {
  pthread_mutex_lock(&b->m);
  struct endpoint_config *c = cfg_copy(&b->c);
  pthread_mutex_unlock(&b->m);
  return c;
}
static void bind_work(future *f, void *arg) { net_bind(f, arg); }
uint64_t uniffi_iroh_ffi_fn_method_endpointbuilder_bind(uint64_t h) {
  struct builder *b = BLD(h);
  struct endpoint_config *c = builder_cfg(b);
  obj_unref(&b->o);
  return future_spawn(bind_work, c);
}

/* ---- Preset ---- */
struct preset { obj o; int which; };
static void plain_free(obj *o) { free(o); }
static uint64_t preset_new(int which) {
  struct preset *p = malloc(sizeof *p);
  obj_init(&p->o, T_PRESET, plain_free);
  p->which = which;
  return h_of(&p->o);
}
OBJ_EXPORTS(preset, T_PRESET)
uint64_t uniffi_iroh_ffi_fn_func_preset_minimal(RustCallStatus *s) { (void)s; return preset_new(P_MINIMAL); }
uint64_t uniffi_iroh_ffi_fn_func_preset_n0(RustCallStatus *s) { (void)s; return preset_new(P_N0); }
uint64_t uniffi_iroh_ffi_fn_func_preset_n0_disable_relay(RustCallStatus *s) { (void)s; return preset_new(P_N0_NO_RELAY); }
void uniffi_iroh_ffi_fn_method_preset_apply(uint64_t h, uint64_t builder, RustCallStatus *s) {
  (void)s; struct preset *p = (struct preset *)h_get(h, T_PRESET);
  apply_h(builder, p->which);
  obj_unref(&p->o);
}

/* ---- Endpoint.bind(EndpointOptions) ---- */
static void opts_work(future *f, void *arg) {
  RustBuffer *ob = arg; rbuf r = rbuf_of(*ob); ierr e = { 0, "" };
  uint64_t preset = r_i8(&r) ? r_i64(&r) : 0;
  char *bind = r_i8(&r) ? r_str(&r) : NULL;
  int has_key = r_i8(&r); size_t klen = 0; uint8_t *key = has_key ? r_bytes(&r, &klen) : NULL;
  struct endpoint_config alp = {0}; int has_alpns = r_i8(&r);
  if (has_alpns) cfg_read_alpns(&alp, &r);
  uint64_t mode = r_i8(&r) ? r_i64(&r) : 0;
  struct proto *pr = NULL; uint32_t np = 0;
  if (r_i8(&r)) {
    np = r_i32(&r);
    if (np > r.len) { r.bad = 1; np = 0; }
    pr = calloc(np + 1, sizeof *pr);
    for (uint32_t i = 0; i < np && !r.bad; i++) { pr[i].alpn = r_bytes(&r, &pr[i].len); pr[i].creator = r_i64(&r); }
  }
  if (r.bad) err_set(&e, K_INVALID_ARGUMENT, "malformed EndpointOptions");
  rb_free(*ob); free(ob);

  struct builder *b = builder_new();
  if (preset & 1) {
    RustCallStatus st = { 0, { 0, 0, NULL } }; uint64_t unused = 0;  /* Kotlin wants a non-null out pointer */
    if (!g_vt_preset.apply) st.code = 2;
    else if (!e.kind) g_vt_preset.apply(preset, h_of(obj_ref(&b->o)), &unused, &st);
    if (st.code) { err_set(&e, K_INTERNAL, "preset apply failed"); rb_free(st.error_buf); }
    cb_release(VT_PRESET, preset);
  } else if (preset) {
    struct preset *p = (struct preset *)h_get(preset, T_PRESET);
    builder_preset(b, p->which);
    obj_unref(&p->o);
  }
  if (bind && !e.kind) builder_bind_addr(b, bind, &e);
  else free(bind);
  if (has_key && !e.kind) builder_key(b, key, klen, &e);
  free(key);
  if (mode) {
    struct relay_mode *m = MODE(mode);
    if (!e.kind) builder_mode(b, m);
    obj_unref(&m->o);
  }
  struct endpoint_config *c = builder_cfg(b);
  obj_unref(&b->o);
  if (has_alpns) { cfg_clear_alpns(c); for (size_t i = 0; i < alp.n_alpns; i++) cfg_add_alpn(c, alp.alpns[i], alp.alpn_lens[i]); }
  cfg_clear_alpns(&alp);
  c->protocols = pr; c->n_protocols = np;
  for (uint32_t i = 0; i < np; i++) if (pr[i].alpn) cfg_add_alpn(c, pr[i].alpn, pr[i].len);
  if (e.kind) { endpoint_config_free(c); fut_err(f, &e); }
  else net_bind(f, c);
}
uint64_t uniffi_iroh_ffi_fn_constructor_endpoint_bind(RustBuffer opts) {
  RustBuffer *ob = malloc(sizeof *ob);
  *ob = opts;
  return future_spawn(opts_work, ob);
}

/* ---- foreign-only object types: the stand-in makes none of them natively ---- */
OBJ_EXPORTS(protocolcreator, T_PROTOCOLCREATOR)
OBJ_EXPORTS(protocolhandler, T_PROTOCOLHANDLER)
OBJ_EXPORTS(networkchangecallback, T_NETWORKCHANGECALLBACK)
OBJ_EXPORTS(pathchangecallback, T_PATHCHANGECALLBACK)
OBJ_EXPORTS(patheventcallback, T_PATHEVENTCALLBACK)
static void not_native(ierr *e) { err_set(e, K_INVALID_ARGUMENT, "not a native object"); }
static void not_native_work(future *f, void *arg) { (void)arg; ierr e; not_native(&e); fut_err(f, &e); }
uint64_t uniffi_iroh_ffi_fn_method_protocolcreator_create(uint64_t h, uint64_t ep, RustCallStatus *s) {
  (void)h; ierr e; not_native(&e); status_set_err(s, &e); h_drop(ep);
  return 0;
}
uint64_t uniffi_iroh_ffi_fn_method_protocolhandler_accept(uint64_t h, uint64_t conn) { (void)h; h_drop(conn); return future_spawn(not_native_work, NULL); }
uint64_t uniffi_iroh_ffi_fn_method_protocolhandler_shutdown(uint64_t h) { (void)h; return future_spawn(not_native_work, NULL); }
uint64_t uniffi_iroh_ffi_fn_method_networkchangecallback_on_change(uint64_t h) { (void)h; return future_spawn(not_native_work, NULL); }
uint64_t uniffi_iroh_ffi_fn_method_pathchangecallback_on_change(uint64_t h, RustBuffer b) { (void)h; rb_free(b); return future_spawn(not_native_work, NULL); }
uint64_t uniffi_iroh_ffi_fn_method_patheventcallback_on_event(uint64_t h, RustBuffer b) { (void)h; rb_free(b); return future_spawn(not_native_work, NULL); }
