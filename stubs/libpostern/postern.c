/*
 * Stand-in for the app's native engine libpostern, which is not part of this repo and can't be
 * had. It keeps the configuration (proxy chains, proxy groups, rule groups, hosts and the DNS
 * setting), imports it from and saves it to the configuration text, and records tunnel traffic
 * for the sniffer, but it does not forward any traffic.
 *
 * Every byte layout handed to Java is the one the Java parsers in
 * src/main/java/com/norvavel/postern/ read; integers are big-endian. A list is a 4-byte count
 * followed, per entry, by a 4-byte length and the entry bytes.
 *
 * Everything the engine accepts can be written to the configuration text and read back
 * unchanged, so values the text can't carry (a comma in a password, a chain of two proxies, ...)
 * are refused on the way in.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>

#define NAME_MAX_LEN 31		/* names fill a 32-byte NUL-padded field */
#define STR_MAX 255		/* proxy strings carry a one-byte length */
#define HOST_MAX 254		/* Hosts.deserialize reads strlen + 1 in one byte */
#define VALUE_MAX 255		/* rule values are under 256 bytes */
#define MAX_OPTIONS 16

enum { ADDR_DOMAIN = 1, ADDR_IPV4 = 2 };	/* Proxy.PROXY_ADDR_* */
enum { RT_GEOIP, RT_IPCIDR, RT_KEYWORD, RT_SUFFIX, RT_DOMAIN, RT_FINAL, RT_COUNT };
enum { ACT_DIRECT, ACT_DIRECT_REC, ACT_PROXY, ACT_PROXY_REC, ACT_REJECT, ACT_SMART, ACT_GROUP,
       ACT_COUNT };
enum { SEC_NONE, SEC_GENERAL, SEC_PROXY, SEC_GROUP, SEC_RULE, SEC_HOST, SEC_COUNT };
enum { P_USER, P_PASS, P_METHOD };	/* proxy strings, in the order of the byte record */

static const char *const rule_types[RT_COUNT] = { "GEOIP", "IP-CIDR", "DOMAIN-KEYWORD",
	"DOMAIN-SUFFIX", "DOMAIN", "FINAL" };
static const char *const actions[ACT_COUNT] = { "DIRECT", "DIRECT-RECORD", "PROXY",
	"PROXY-RECORD", "REJECT", "SMART", "GROUP" };
static const char *const sections[SEC_COUNT] = { "", "General", "Proxy", "Proxy Group", "Rule",
	"Host" };

/*
 * Proxy types in Proxy.PROXY_TYPE order, with the strings each takes after HOST, PORT and whether
 * they may be left out.
 */
static const struct ptype { const char *name; int nfields, fields[2], optional; } ptypes[] = {
	{ "ssh", 2, { P_USER, P_PASS }, 1 },
	{ "shadowsocks", 2, { P_METHOD, P_PASS }, 0 },
	{ "socks5", 2, { P_USER, P_PASS }, 1 },
	{ "https", 2, { P_USER, P_PASS }, 1 },
	{ "gfwpress", 1, { P_PASS }, 0 },
};
#define NPTYPES ((int)(sizeof ptypes / sizeof ptypes[0]))

struct proxy {
	int addr_type;
	unsigned char ip[4];
	char host[STR_MAX + 1];
	int port, type, ota;
	char str[3][STR_MAX + 1];
};

/* id is the first member of chains and rule groups, see unused_id() */
struct chain { int id; char name[NAME_MAX_LEN + 1]; struct proxy p; };
struct option { int action; char name[NAME_MAX_LEN + 1]; };
struct pgroup { char name[NAME_MAX_LEN + 1]; int nopts, sel; struct option opts[MAX_OPTIONS]; };
/* Values are kept as their text: "US", "10.0.0.0/8", "example.com"; FINAL has none. */
struct rgroup { int id, type, action; char name[NAME_MAX_LEN + 1]; int nvals; char **vals; };
struct host { char name[HOST_MAX + 1]; unsigned char ip[4]; };

struct config {
	int dns_auto, has_dns;	/* while not automatic there is always a manual server */
	unsigned char dns[4];
	struct chain *chains;
	struct pgroup *groups;
	struct rgroup *rules;
	struct host *hosts;
	int nchains, ngroups, nrules, nhosts;
};

struct parse { struct config c; int section, seen, failed; };

/* Configuration state, guarded by cfg_lock (the import runs on a background thread). */
static pthread_mutex_t cfg_lock = PTHREAD_MUTEX_INITIALIZER;
static struct config cfg = { .dns_auto = 1 };
static struct parse *imp;		/* import in progress */
static char *conf_dir;
static int has_sys_dns;			/* the server pushed by the system, not configuration */
static unsigned char sys_dns[4];

/* ---- memory and byte buffers ---- */

static void *xrealloc(void *p, size_t n)
{
	p = realloc(p, n ? n : 1);
	if (!p) abort();
	return p;
}

static char *xstrdup(const char *s)
{
	size_t n = strlen(s) + 1;
	return memcpy(xrealloc(NULL, n), s, n);
}

/* Makes room for element n of an array that grows one element at a time. */
static void *grow(void *p, int n, size_t size)
{
	if (n & (n - 1)) return p;
	return xrealloc(p, (size_t)(n ? 2 * n : 1) * size);
}

/* Copies src into dst of cap bytes; -1 when it doesn't fit. */
static int set_str(char *dst, size_t cap, const char *src)
{
	size_t n = strlen(src);
	if (n >= cap) return -1;
	memcpy(dst, src, n + 1);
	return 0;
}

/* Copies n bytes into a string of at least n + 1 bytes; -1 when they hold a NUL. */
static int copy_bytes(char *dst, const unsigned char *src, size_t n)
{
	if (memchr(src, 0, n)) return -1;
	memcpy(dst, src, n);
	dst[n] = 0;
	return 0;
}

struct buf { unsigned char *p; size_t len, cap; };

static void put(struct buf *b, const void *data, size_t n)
{
	if (b->len + n > b->cap) {
		b->cap = 2 * (b->len + n) + 64;
		b->p = xrealloc(b->p, b->cap);
	}
	memcpy(b->p + b->len, data, n);
	b->len += n;
}

/* v as n big-endian bytes */
static void putbe(struct buf *b, uint32_t v, int n)
{
	unsigned char c[4];
	for (int i = 0; i < n; i++)
		c[i] = v >> 8 * (n - 1 - i);
	put(b, c, n);
}
#define put8(b, v) putbe(b, v, 1)
#define put16(b, v) putbe(b, v, 2)
#define put32(b, v) putbe(b, v, 4)

/* A name in a 32-byte NUL-padded field. */
static void putname(struct buf *b, const char *name)
{
	char field[NAME_MAX_LEN + 1] = { 0 };
	memcpy(field, name, strlen(name));
	put(b, field, sizeof field);
}

/* A list entry: item_begin leaves room for the length that item_end fills in. */
static size_t item_begin(struct buf *b)
{
	put32(b, 0);
	return b->len;
}

static void item_end(struct buf *b, size_t start)
{
	size_t n = b->len - start;
	unsigned char *p = b->p + start - 4;
	p[0] = n >> 24, p[1] = n >> 16, p[2] = n >> 8, p[3] = n;
}

static uint32_t getbe(const unsigned char *p, int n)
{
	uint32_t v = 0;
	for (int i = 0; i < n; i++)
		v = v << 8 | p[i];
	return v;
}
#define get16(p) getbe(p, 2)
#define get32(p) getbe(p, 4)

/* ---- text ---- */

static char *trim(char *s)
{
	char *e;
	while (*s == ' ' || *s == '\t')
		s++;
	for (e = s + strlen(s); e > s && (e[-1] == ' ' || e[-1] == '\t'); e--)
		;
	*e = 0;
	return s;
}

/* Splits s at each sep into trimmed fields; the count, or -1 when there are more than max. */
static int split(char *s, int sep, char **f, int max)
{
	int n = 0;
	char *e;
	for (;;) {
		if (n == max) return -1;
		if ((e = strchr(s, sep))) *e = 0;
		f[n++] = trim(s);
		if (!e) return n;
		s = e + 1;
	}
}

static int lookup(const char *const *names, int n, const char *s)
{
	for (int i = 0; i < n; i++)
		if (!strcasecmp(names[i], s)) return i;
	return -1;
}

/*
 * Whether s reads back unchanged from a configuration line: at most max bytes, no control
 * characters, none of the bytes in forbid, no blank at either end.
 */
static int text_ok(const char *s, size_t max, const char *forbid)
{
	size_t n = strlen(s);
	if (n > max || (n && (s[0] == ' ' || s[n - 1] == ' '))) return 0;
	for (; *s; s++)
		if ((unsigned char)*s < 0x20 || *s == 0x7f || strchr(forbid, *s)) return 0;
	return 1;
}

/* Names start lines ("NAME = ...") and sit in comma-separated fields. */
static int name_ok(const char *s, size_t max)
{
	return *s && *s != '#' && *s != '[' && text_ok(s, max, ",=");
}

/* A dotted IPv4 address: four numbers 0..255 without leading zeros. */
static int parse_ipv4(const char *s, unsigned char ip[4])
{
	for (int i = 0; i < 4; i++) {
		int v = 0, n = 0;
		while (n < 3 && s[n] >= '0' && s[n] <= '9')
			v = v * 10 + s[n++] - '0';
		if (!n || (n > 1 && s[0] == '0') || v > 255) return -1;
		ip[i] = v;
		s += n;
		if (i < 3 && *s++ != '.') return -1;
	}
	return *s ? -1 : 0;
}

static int parse_uint(const char *s, unsigned max, unsigned *out)
{
	unsigned v = 0;
	size_t n = strspn(s, "0123456789");
	if (!n || s[n] || n > 9) return -1;
	for (; *s; s++)
		v = v * 10 + *s - '0';
	if (v > max) return -1;
	*out = v;
	return 0;
}

/* "a.b.c.d/N" with N 0..32, or a bare address meaning /32. */
static int parse_cidr(const char *s, unsigned char ip[4], unsigned *mask)
{
	char addr[16];
	const char *slash = strchr(s, '/');
	size_t n = slash ? (size_t)(slash - s) : strlen(s);
	if (n >= sizeof addr) return -1;
	memcpy(addr, s, n);
	addr[n] = 0;
	*mask = 32;
	if (parse_ipv4(addr, ip) || (slash && parse_uint(slash + 1, 32, mask))) return -1;
	return 0;
}

static void format_ip(char out[16], const unsigned char ip[4])
{
	snprintf(out, 16, "%u.%u.%u.%u", ip[0], ip[1], ip[2], ip[3]);
}

/* Checks one rule value and writes its stored text to out. */
static int parse_value(int type, const char *s, char out[VALUE_MAX + 1])
{
	unsigned char ip[4];
	unsigned mask;
	switch (type) {
	case RT_GEOIP:
		if (strlen(s) != 2) return -1;
		for (int i = 0; i < 2; i++) {
			char c = s[i] & ~0x20;	/* ASCII uppercase */
			if (c < 'A' || c > 'Z') return -1;
			out[i] = c;
		}
		out[2] = 0;
		return 0;
	case RT_IPCIDR:
		if (parse_cidr(s, ip, &mask)) return -1;
		snprintf(out, VALUE_MAX + 1, "%u.%u.%u.%u/%u", ip[0], ip[1], ip[2], ip[3], mask);
		return 0;
	case RT_KEYWORD:
	case RT_SUFFIX:
	case RT_DOMAIN:
		/* values are separated by spaces and the rule fields by commas */
		if (!*s || !text_ok(s, VALUE_MAX, ", ")) return -1;
		strcpy(out, s);
		return 0;
	}
	return -1;
}

/* ---- configuration ---- */

static int needs_chain(int action)
{
	return action == ACT_PROXY || action == ACT_PROXY_REC || action == ACT_SMART;
}

static int needs_name(int action)
{
	return needs_chain(action) || action == ACT_GROUP;
}

static void rgroup_free(struct rgroup *g)
{
	for (int i = 0; i < g->nvals; i++)
		free(g->vals[i]);
	free(g->vals);
}

static void add_value(struct rgroup *g, const char *v)
{
	g->vals = grow(g->vals, g->nvals, sizeof *g->vals);
	g->vals[g->nvals++] = xstrdup(v);
}

static void config_free(struct config *c)
{
	for (int i = 0; i < c->nrules; i++)
		rgroup_free(&c->rules[i]);
	free(c->chains);
	free(c->groups);
	free(c->rules);
	free(c->hosts);
	memset(c, 0, sizeof *c);
	c->dns_auto = 1;
}

static struct chain *find_chain(struct config *c, const char *name)
{
	for (int i = 0; i < c->nchains; i++)
		if (!strcmp(c->chains[i].name, name)) return &c->chains[i];
	return NULL;
}

static struct pgroup *find_group(struct config *c, const char *name)
{
	for (int i = 0; i < c->ngroups; i++)
		if (!strcmp(c->groups[i].name, name)) return &c->groups[i];
	return NULL;
}

static int find_rule(struct config *c, int id)
{
	for (int i = 0; i < c->nrules; i++)
		if (c->rules[i].id == id) return i;
	return -1;
}

static int find_host(struct config *c, const char *name)
{
	for (int i = 0; i < c->nhosts; i++)
		if (!strcmp(c->hosts[i].name, name)) return i;
	return -1;
}

/* The smallest id >= 0 not used by any of n structs whose first member is an int id. */
static int unused_id(const void *base, int n, size_t size)
{
	char *used = memset(xrealloc(NULL, n + 1), 0, n + 1);	/* the answer is at most n */
	int id;
	for (int i = 0; i < n; i++) {
		id = *(const int *)((const char *)base + i * size);
		if (id >= 0 && id <= n) used[id] = 1;
	}
	for (id = 0; used[id]; id++)
		;
	free(used);
	return id;
}

/* Whether a rule with this action names what it needs and that thing exists. */
static int target_ok(struct config *c, int action, const char *name)
{
	if (needs_chain(action)) return *name && find_chain(c, name);
	if (action == ACT_GROUP) return *name && find_group(c, name);
	return !*name;
}

static int refs_ok(struct config *c)
{
	for (int i = 0; i < c->ngroups; i++)
		for (int j = 0; j < c->groups[i].nopts; j++) {
			struct option *o = &c->groups[i].opts[j];
			if (needs_chain(o->action) && !find_chain(c, o->name)) return 0;
		}
	for (int i = 0; i < c->nrules; i++)
		if (!target_ok(c, c->rules[i].action, c->rules[i].name)) return 0;
	return 1;
}

static void set_host(struct config *c, const char *name, const unsigned char ip[4])
{
	int i = find_host(c, name);
	if (i < 0) {
		c->hosts = grow(c->hosts, c->nhosts, sizeof *c->hosts);
		i = c->nhosts++;
		strcpy(c->hosts[i].name, name);
	}
	memcpy(c->hosts[i].ip, ip, 4);
}

/* ---- proxies ---- */

static int proxy_ok(const struct proxy *p)
{
	unsigned char ip[4];
	const struct ptype *t;
	if (p->type < 0 || p->type >= NPTYPES || p->port < 0 || p->port > 65534) return 0;
	if (p->addr_type == ADDR_DOMAIN
	    && (!*p->host || !parse_ipv4(p->host, ip) || !text_ok(p->host, STR_MAX, ",")))
		return 0;
	t = &ptypes[p->type];
	for (int i = 0; i < 3; i++) {
		int carried = 0;
		for (int j = 0; j < t->nfields; j++)
			carried |= t->fields[j] == i;
		if (!text_ok(p->str[i], STR_MAX, ",") || (*p->str[i] && !carried)) return 0;
	}
	return 1;
}

/* One proxy record as Proxy.toBytes writes it. */
static int proxy_from_bytes(struct proxy *p, const unsigned char *b, size_t len)
{
	size_t pos;
	memset(p, 0, sizeof *p);
	if (len < 2) return -1;
	p->addr_type = b[0];
	if (p->addr_type == ADDR_IPV4) {
		if (b[1] != 4 || len < 6) return -1;
		memcpy(p->ip, b + 2, 4);
	} else if (p->addr_type != ADDR_DOMAIN || len < 2u + b[1]
		   || copy_bytes(p->host, b + 2, b[1]))
		return -1;
	pos = 2 + b[1];
	if (pos + 3 > len) return -1;
	p->port = get16(b + pos);
	p->type = b[pos + 2];
	pos += 3;
	for (int i = 0; i < 3; i++) {
		if (pos >= len || pos + 1 + b[pos] > len
		    || copy_bytes(p->str[i], b + pos + 1, b[pos]))
			return -1;
		pos += 1 + b[pos];
	}
	if (pos + 4 > len) return -1;
	p->ota = b[pos] & 1;	/* Proxy.toBytes writes the OTA field low byte first */
	return proxy_ok(p) ? 0 : -1;
}

static void proxy_to_bytes(struct buf *b, const struct proxy *p)
{
	put8(b, p->addr_type);
	if (p->addr_type == ADDR_IPV4) {
		put8(b, 4);
		put(b, p->ip, 4);
	} else {
		put8(b, strlen(p->host));
		put(b, p->host, strlen(p->host));
	}
	put16(b, p->port);
	put8(b, p->type);
	for (int i = 0; i < 3; i++) {
		put8(b, strlen(p->str[i]));
		put(b, p->str[i], strlen(p->str[i]));
	}
	put8(b, p->ota);	/* the OTA field is read low byte first, as Proxy.toBytes writes it */
	put(b, "\0\0\0", 3);
}

/*
 * TYPE, HOST, PORT, then the type's strings; a trailing "ota" field after all of them sets the
 * OTA flag.
 */
static int proxy_from_text(struct proxy *p, char **f, int n)
{
	const struct ptype *t;
	unsigned port;
	int extra;
	memset(p, 0, sizeof *p);
	if (n < 3) return -1;
	for (p->type = 0; p->type < NPTYPES && strcasecmp(ptypes[p->type].name, f[0]); p->type++)
		;
	if (p->type == NPTYPES || parse_uint(f[2], 65534, &port)) return -1;
	t = &ptypes[p->type];
	p->port = port;
	p->addr_type = parse_ipv4(f[1], p->ip) ? ADDR_DOMAIN : ADDR_IPV4;
	if (p->addr_type == ADDR_DOMAIN && set_str(p->host, sizeof p->host, f[1])) return -1;
	extra = n - 3;
	if (extra == t->nfields + 1 && !strcasecmp(f[n - 1], "ota")) p->ota = 1, extra--;
	if (extra > t->nfields || (!t->optional && extra < t->nfields)) return -1;
	for (int i = 0; i < extra; i++)
		if (set_str(p->str[t->fields[i]], STR_MAX + 1, f[3 + i])) return -1;
	return proxy_ok(p) ? 0 : -1;
}

static void chain_to_text(FILE *f, const struct chain *c)
{
	const struct proxy *p = &c->p;
	const struct ptype *t = &ptypes[p->type];
	char ip[16];
	int last = t->nfields;
	format_ip(ip, p->ip);
	fprintf(f, "%s = %s, %s, %d", c->name, t->name, p->addr_type == ADDR_IPV4 ? ip : p->host,
		p->port);
	if (t->optional && !p->ota)
		while (last > 0 && !*p->str[t->fields[last - 1]])
			last--;
	for (int i = 0; i < last; i++)
		fprintf(f, ", %s", p->str[t->fields[i]]);
	fputs(p->ota ? ", ota\n" : "\n", f);
}

/* ProxyChain.toBytes: id, name length + 1, name, NUL, proxy count, per proxy length + record. */
static int chain_from_bytes(struct chain *c, const unsigned char *b, size_t len)
{
	size_t n, pos, plen;
	memset(c, 0, sizeof *c);
	if (len < 5 || (n = b[4]) < 2 || n - 1 > NAME_MAX_LEN || 5 + n >= len
	    || copy_bytes(c->name, b + 5, n - 1) || !name_ok(c->name, NAME_MAX_LEN))
		return -1;
	pos = 5 + n;
	/* the configuration text holds chains of exactly one proxy */
	if (b[pos++] != 1 || pos + 2 > len) return -1;
	plen = get16(b + pos);
	pos += 2;
	if (pos + plen > len) return -1;
	return proxy_from_bytes(&c->p, b + pos, plen);
}

/* ---- rule groups ---- */

static size_t value_size(int type, const char *v)
{
	return type == RT_GEOIP ? 2 : type == RT_IPCIDR ? 8 : type == RT_FINAL ? 1 : strlen(v) + 1;
}

static void put_value(struct buf *b, int type, const char *v)
{
	unsigned char ip[4];
	unsigned mask;
	if (type == RT_FINAL) {
		put8(b, 0xff);
	} else if (type == RT_IPCIDR) {
		parse_cidr(v, ip, &mask);
		put(b, ip, 4);
		put32(b, mask);
	} else {
		put(b, v, value_size(type, v));
	}
}

/* One rule body as Rule*.serialize writes it. */
static int value_from_bytes(int type, const unsigned char *b, size_t len, char out[VALUE_MAX + 1])
{
	char s[VALUE_MAX + 1];
	const unsigned char *nul;
	switch (type) {
	case RT_GEOIP:
		if (len < 2 || copy_bytes(s, b, 2)) return -1;
		return parse_value(type, s, out);
	case RT_IPCIDR:
		if (len < 8 || get32(b + 4) > 32) return -1;
		snprintf(out, VALUE_MAX + 1, "%u.%u.%u.%u/%u", b[0], b[1], b[2], b[3],
			 (unsigned)get32(b + 4));
		return 0;
	case RT_FINAL:
		return len >= 1 && b[0] == 0xff ? 0 : -1;
	}
	if (!(nul = memchr(b, 0, len)) || nul - b > VALUE_MAX) return -1;
	memcpy(s, b, nul - b + 1);
	return parse_value(type, s, out);
}

/*
 * RuleGroup.serialize: count + 1, id, count, type, action, 32-byte name, then per rule an index,
 * a 2-byte length and the body. The ids in the bytes are ignored.
 */
static int rgroup_from_bytes(struct config *c, struct rgroup *g, const unsigned char *b, size_t len)
{
	char v[VALUE_MAX + 1];
	uint32_t count, type, action;
	size_t pos = 52;
	memset(g, 0, sizeof *g);
	if (len < pos) return -1;
	count = get32(b + 8);
	type = get32(b + 12);
	action = get32(b + 16);
	if (type >= RT_COUNT || action >= ACT_COUNT) return -1;
	g->type = type;
	g->action = action;
	if (needs_name(action)) {
		if (!memchr(b + 20, 0, 32)) return -1;
		strcpy(g->name, (const char *)b + 20);
	}
	if (!target_ok(c, g->action, g->name)) return -1;
	for (uint32_t i = 0; i < count; i++) {
		size_t n;
		if (pos + 6 > len || pos + 6 + (n = get16(b + pos + 4)) > len
		    || value_from_bytes(g->type, b + pos + 6, n, v))
			goto bad;
		if (g->type != RT_FINAL) add_value(g, v);
		pos += 6 + n;
	}
	if (g->type != RT_FINAL && !g->nvals) goto bad;
	return 0;
bad:
	rgroup_free(g);
	return -1;
}

static void rgroup_to_bytes(struct buf *b, const struct rgroup *g)
{
	int n = g->type == RT_FINAL ? 1 : g->nvals;
	put32(b, n + 1);
	put32(b, g->id);
	put32(b, n);
	put32(b, g->type);
	put32(b, g->action);
	putname(b, g->name);
	for (int i = 0; i < n; i++) {
		const char *v = g->type == RT_FINAL ? "" : g->vals[i];
		put32(b, i + 1);
		put16(b, value_size(g->type, v));
		put_value(b, g->type, v);
	}
}

/* TYPE, VALUES, ACTION[, NAME], or FINAL, ACTION[, NAME]. */
static int rgroup_from_text(struct rgroup *g, char **f, int n)
{
	char v[VALUE_MAX + 1], *tok, *save;
	int k;
	memset(g, 0, sizeof *g);
	if ((g->type = lookup(rule_types, RT_COUNT, f[0])) < 0) return -1;
	k = g->type == RT_FINAL ? 1 : 2;	/* the ACTION field */
	if (n < k + 1 || n > k + 2 || (g->action = lookup(actions, ACT_COUNT, f[k])) < 0
	    || needs_name(g->action) != (n == k + 2)
	    || (n == k + 2 && (!name_ok(f[k + 1], NAME_MAX_LEN) || !strcpy(g->name, f[k + 1]))))
		return -1;
	if (g->type == RT_FINAL) return 0;
	for (tok = strtok_r(f[1], " \t", &save); tok; tok = strtok_r(NULL, " \t", &save)) {
		if (parse_value(g->type, tok, v)) {
			rgroup_free(g);
			return -1;
		}
		add_value(g, v);
	}
	if (!g->nvals) return -1;
	return 0;
}

static void rgroup_to_text(FILE *f, const struct rgroup *g)
{
	fputs(rule_types[g->type], f);
	for (int i = 0; i < g->nvals; i++)
		fprintf(f, "%s%s", i ? " " : ", ", g->vals[i]);
	fprintf(f, ", %s%s%s\n", actions[g->action], *g->name ? ", " : "", g->name);
}

/* ---- proxy groups ---- */

/* OPTION, OPTION, ...: an action, a chain name for the actions that need one, "*" = selected. */
static int pgroup_from_text(struct pgroup *g, char **f, int n)
{
	g->nopts = n;
	g->sel = -1;
	for (int i = 0; i < n; i++) {
		char *o = f[i], *name;
		struct option *opt = &g->opts[i];
		if (*o == '*') {
			if (g->sel >= 0) return -1;
			g->sel = i;
			o = trim(o + 1);
		}
		name = o + strcspn(o, " \t");
		if (*name) *name++ = 0;
		name = trim(name);
		opt->action = lookup(actions, ACT_COUNT, o);
		if (opt->action < 0 || opt->action == ACT_GROUP || needs_chain(opt->action) != !!*name
		    || (*name && !name_ok(name, NAME_MAX_LEN)))
			return -1;
		strcpy(opt->name, name);
	}
	if (g->sel < 0) g->sel = 0;
	return 0;
}

static void pgroup_to_text(FILE *f, const struct pgroup *g)
{
	fprintf(f, "%s = ", g->name);
	for (int i = 0; i < g->nopts; i++) {
		const struct option *o = &g->opts[i];
		fprintf(f, "%s%s%s", i ? ", " : "", i == g->sel ? "*" : "", actions[o->action]);
		if (*o->name) fprintf(f, " %s", o->name);
	}
	fputc('\n', f);
}

/* ---- configuration text ---- */

static int parse_section_line(struct config *c, int section, char *line)
{
	char *f[MAX_OPTIONS], *key, *val, *eq;
	unsigned char ip[4];
	int n;
	if (section == SEC_RULE) {
		struct rgroup g;
		if ((n = split(line, ',', f, 4)) < 0 || rgroup_from_text(&g, f, n)) return -1;
		g.id = unused_id(c->rules, c->nrules, sizeof *c->rules);
		c->rules = grow(c->rules, c->nrules, sizeof *c->rules);
		c->rules[c->nrules++] = g;
		return 0;
	}
	if (!(eq = strchr(line, '='))) return -1;
	*eq = 0;
	key = trim(line);
	val = trim(eq + 1);
	switch (section) {
	case SEC_GENERAL:
		if (strcasecmp(key, "dns-server")) return -1;
		if (!strcasecmp(val, "system")) {
			c->dns_auto = 1;
			c->has_dns = 0;
		} else if (!parse_ipv4(val, c->dns)) {
			c->dns_auto = 0;
			c->has_dns = 1;
		} else
			return -1;
		return 0;
	case SEC_PROXY: {
		struct chain ch;
		if (!name_ok(key, NAME_MAX_LEN) || find_chain(c, key)
		    || (n = split(val, ',', f, 6)) < 0 || proxy_from_text(&ch.p, f, n))
			return -1;
		strcpy(ch.name, key);
		ch.id = unused_id(c->chains, c->nchains, sizeof *c->chains);
		c->chains = grow(c->chains, c->nchains, sizeof *c->chains);
		c->chains[c->nchains++] = ch;
		return 0;
	}
	case SEC_GROUP: {
		struct pgroup g;
		if (!name_ok(key, NAME_MAX_LEN) || find_group(c, key)
		    || (n = split(val, ',', f, MAX_OPTIONS)) < 0 || pgroup_from_text(&g, f, n))
			return -1;
		strcpy(g.name, key);
		c->groups = grow(c->groups, c->ngroups, sizeof *c->groups);
		c->groups[c->ngroups++] = g;
		return 0;
	}
	case SEC_HOST:
		if (!name_ok(key, HOST_MAX) || parse_ipv4(val, ip)) return -1;
		set_host(c, key, ip);
		return 0;
	}
	return -1;		/* a line before any section */
}

/* One line of the configuration text; marks the parse failed when it can't be read. */
static int parse_line(struct parse *ps, char *line)
{
	size_t n = strcspn(line, "\r\n");
	line[n] = 0;
	if (!strncmp(line, "\xef\xbb\xbf", 3))	/* byte order mark */
		line += 3;
	line = trim(line);
	n = strlen(line);
	/* U+FFFD: the text was read with the wrong charset, so the next one may be tried */
	if (strstr(line, "\xef\xbf\xbd")) goto bad;
	if (!n || *line == '#') return 0;
	if (line[0] == '[' && line[n - 1] == ']') {
		line[n - 1] = 0;
		if ((ps->section = lookup(sections, SEC_COUNT, trim(line + 1))) <= SEC_NONE)
			goto bad;
		ps->seen = 1;
		return 0;
	}
	if (!parse_section_line(&ps->c, ps->section, line)) return 0;
bad:
	ps->failed = 1;
	return -1;
}

/*
 * Whether a finished parse may replace the configuration. The engine's own file may hold names
 * left dangling by delpc, so only imports check them.
 */
static int parse_ok(struct parse *ps, int check_refs)
{
	return !ps->failed && ps->seen && (!check_refs || refs_ok(&ps->c));
}

static void apply_parse(struct parse *ps)
{
	config_free(&cfg);
	cfg = ps->c;
	memset(&ps->c, 0, sizeof ps->c);
}

static void import_drop(void)
{
	if (imp) {
		config_free(&imp->c);
		free(imp);
		imp = NULL;
	}
}

static char *conf_path(const char *suffix)
{
	size_t n = strlen(conf_dir) + strlen(suffix) + 16;
	char *path = xrealloc(NULL, n);
	snprintf(path, n, "%s/postern.conf%s", conf_dir, suffix);
	return path;
}

static int load_config(void)
{
	struct parse ps = { .c = { .dns_auto = 1 } };
	char *path = conf_path(""), *line = NULL;
	size_t cap = 0;
	FILE *f = fopen(path, "r");
	int rc = 0;
	free(path);
	if (!f) return errno == ENOENT ? 0 : -1;
	while (!ps.failed && getline(&line, &cap, f) >= 0)
		parse_line(&ps, line);
	if (ferror(f) || !parse_ok(&ps, 0))
		rc = -1;
	else
		apply_parse(&ps);
	config_free(&ps.c);
	free(line);
	fclose(f);
	return rc;
}

static void write_config(FILE *f, const struct config *c)
{
	char ip[16];
	format_ip(ip, c->dns);
	fprintf(f, "[General]\ndns-server = %s\n", c->dns_auto ? "system" : ip);
	fputs("\n[Proxy]\n", f);
	for (int i = 0; i < c->nchains; i++)
		chain_to_text(f, &c->chains[i]);
	fputs("\n[Proxy Group]\n", f);
	for (int i = 0; i < c->ngroups; i++)
		pgroup_to_text(f, &c->groups[i]);
	fputs("\n[Rule]\n", f);
	for (int i = 0; i < c->nrules; i++)
		rgroup_to_text(f, &c->rules[i]);
	fputs("\n[Host]\n", f);
	for (int i = 0; i < c->nhosts; i++) {
		format_ip(ip, c->hosts[i].ip);
		fprintf(f, "%s = %s\n", c->hosts[i].name, ip);
	}
}

/* Writes a temporary file and renames it, so a failed save leaves the old file whole. */
static int save_config(void)
{
	char *tmp, *path;
	FILE *f;
	int rc = -1;
	if (!conf_dir) return -1;
	tmp = conf_path(".tmp");
	path = conf_path("");
	if ((f = fopen(tmp, "w"))) {
		write_config(f, &cfg);
		rc = ferror(f) ? -1 : 0;
		if (fclose(f) || rc || rename(tmp, path)) rc = -1;
		if (rc) unlink(tmp);
	}
	free(tmp);
	free(path);
	return rc;
}

/* ---- sniffer ---- */

#define SNIFF_MAX_CONNS 4096
#define SNIFF_MAX_RECORDS 65536
#define SNIFF_MAX_BYTES (32u << 20)

struct conn { int proto; unsigned char src[4], dst[4]; unsigned sport, dport; };
struct record { int conn, dir, len; unsigned char *data; };

/* Recorded traffic, guarded by sn_lock (the tunnel reader writes it). */
static pthread_mutex_t sn_lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
	struct conn *conns;
	struct record *recs;
	int nconns, nrecs;
	size_t bytes;
} sn;

static void sniff_clear(void)
{
	pthread_mutex_lock(&sn_lock);
	for (int i = 0; i < sn.nrecs; i++)
		free(sn.recs[i].data);
	free(sn.conns);
	free(sn.recs);
	memset(&sn, 0, sizeof sn);
	pthread_mutex_unlock(&sn_lock);
}

/* Adds one uplink record to its connection; past the limits new data is dropped. */
static void sniff_record(const struct conn *key, const unsigned char *data, size_t len)
{
	int i;
	pthread_mutex_lock(&sn_lock);
	for (i = sn.nconns - 1; i >= 0; i--) {
		const struct conn *c = &sn.conns[i];
		if (c->proto == key->proto && c->sport == key->sport && c->dport == key->dport
		    && !memcmp(c->src, key->src, 4) && !memcmp(c->dst, key->dst, 4))
			break;
	}
	if (i < 0 && sn.nconns < SNIFF_MAX_CONNS) {
		sn.conns = grow(sn.conns, sn.nconns, sizeof *sn.conns);
		sn.conns[i = sn.nconns++] = *key;
	}
	if (i >= 0 && sn.nrecs < SNIFF_MAX_RECORDS && sn.bytes + len <= SNIFF_MAX_BYTES) {
		sn.recs = grow(sn.recs, sn.nrecs, sizeof *sn.recs);
		sn.recs[sn.nrecs++] = (struct record){ i, 0, len, memcpy(xrealloc(NULL, len), data, len) };
		sn.bytes += len;
	}
	pthread_mutex_unlock(&sn_lock);
}

/* One whole IPv4 packet: records the payload of a TCP or UDP packet. */
static void sniff_packet(const unsigned char *p, size_t len)
{
	size_t ihl = (p[0] & 15) * 4u, off, plen;
	const unsigned char *l4 = p + ihl, *data;
	struct conn key;
	if (get16(p + 6) & 0x1fff)	/* later fragments carry no ports */
		return;
	len -= ihl;
	key.proto = p[9];
	if (key.proto == 6) {
		if (len < 20 || (off = (l4[12] >> 4) * 4u) < 20 || off > len) return;
		data = l4 + off;
		plen = len - off;
	} else if (key.proto == 17) {
		if (len < 8 || (plen = get16(l4 + 4)) < 8) return;
		data = l4 + 8;
		plen = plen - 8 < len - 8 ? plen - 8 : len - 8;
	} else
		return;
	if (!plen) return;
	memcpy(key.src, p + 12, 4);
	memcpy(key.dst, p + 16, 4);
	key.sport = get16(l4);
	key.dport = get16(l4 + 2);
	sniff_record(&key, data, plen);
}

/*
 * Handles the whole packets at the start of a byte stream and returns how many bytes they used.
 * Bytes that can't start a packet make it give up on everything buffered.
 */
static size_t sniff_stream(const unsigned char *buf, size_t have)
{
	size_t used = 0, need;
	while (have - used >= 6) {
		const unsigned char *p = buf + used;
		if (p[0] >> 4 == 4) {
			need = get16(p + 2);
			if ((p[0] & 15) < 5 || need < (p[0] & 15) * 4u) return have;
		} else if (p[0] >> 4 == 6) {
			need = 40 + get16(p + 4);
		} else
			return have;
		if (have - used < need) break;
		if (p[0] >> 4 == 4) sniff_packet(p, need);
		used += need;
	}
	return used;
}

/* ---- tunnel reader ---- */

#define TUN_BUF (2 * 65536)	/* holds any IPv4 or IPv6 packet */

static pthread_mutex_t tun_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t tun_thread;
static int tun_fd = -1;
static int tun_stop;

static void *tun_main(void *arg)
{
	struct pollfd pfd = { .fd = (int)(intptr_t)arg, .events = POLLIN };
	unsigned char *buf = xrealloc(NULL, TUN_BUF);
	size_t have = 0, used;
	while (!__atomic_load_n(&tun_stop, __ATOMIC_ACQUIRE)) {
		int r = poll(&pfd, 1, 100);
		ssize_t n;
		if (r < 0 && errno != EINTR) break;
		if (r <= 0) continue;
		if (pfd.revents & (POLLERR | POLLNVAL)) break;
		if ((n = read(pfd.fd, buf + have, TUN_BUF - have)) < 0) {
			if (errno == EINTR || errno == EAGAIN) continue;
			break;
		}
		if (!n) break;
		have += n;
		used = sniff_stream(buf, have);
		memmove(buf, buf + used, have - used);
		have -= used;
	}
	free(buf);
	return NULL;
}

static int tun_detach(void)
{
	int rc = -1;
	pthread_mutex_lock(&tun_lock);
	if (tun_fd >= 0) {
		__atomic_store_n(&tun_stop, 1, __ATOMIC_RELEASE);
		pthread_join(tun_thread, NULL);
		close(tun_fd);
		tun_fd = -1;
		rc = 0;
	}
	pthread_mutex_unlock(&tun_lock);
	return rc;
}

/* ---- JNI helpers ---- */

#define JNI(cls, name) JNIEXPORT JNICALL Java_com_norvavel_postern_##cls##_##name

/* A malloc'd copy of a Java string (modified UTF-8); NULL for null. */
static char *jstr(JNIEnv *env, jstring s)
{
	const char *u;
	char *r;
	if (!s || !(u = (*env)->GetStringUTFChars(env, s, NULL))) return NULL;
	r = xstrdup(u);
	(*env)->ReleaseStringUTFChars(env, s, u);
	return r;
}

/* A malloc'd copy of a Java byte array; NULL for null. */
static unsigned char *jbytes(JNIEnv *env, jbyteArray a, size_t *len)
{
	unsigned char *b;
	if (!a) return NULL;
	*len = (*env)->GetArrayLength(env, a);
	b = xrealloc(NULL, *len);
	(*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)b);
	return b;
}

/* Hands the buffer to Java as a new byte array and frees it. */
static jbyteArray to_java(JNIEnv *env, struct buf *b)
{
	jbyteArray a = (*env)->NewByteArray(env, b->len);
	if (a) (*env)->SetByteArrayRegion(env, a, 0, b->len, (const jbyte *)b->p);
	free(b->p);
	return a;
}

/* ---- PosternApp ---- */

jint JNI(PosternApp, loadfile)(JNIEnv *env, jobject self, jstring dir)
{
	char *d = jstr(env, dir);
	int rc = 0;
	tun_detach();
	sniff_clear();
	pthread_mutex_lock(&cfg_lock);
	config_free(&cfg);
	has_sys_dns = 0;
	import_drop();
	free(conf_dir);
	if ((conf_dir = d)) rc = load_config();
	pthread_mutex_unlock(&cfg_lock);
	return rc;
}

jint JNI(PosternApp, savefile)(JNIEnv *env, jobject self)
{
	int rc;
	pthread_mutex_lock(&cfg_lock);
	rc = save_config();
	pthread_mutex_unlock(&cfg_lock);
	return rc;
}

/* ---- proxy chains ---- */

jint JNI(ProxyEditFragment, addpc)(JNIEnv *env, jclass cls, jbyteArray bytes)
{
	size_t len;
	unsigned char *b = jbytes(env, bytes, &len);
	struct chain c;
	int rc = -1;
	pthread_mutex_lock(&cfg_lock);
	if (b && !chain_from_bytes(&c, b, len) && !find_chain(&cfg, c.name)) {
		c.id = unused_id(cfg.chains, cfg.nchains, sizeof *cfg.chains);
		cfg.chains = grow(cfg.chains, cfg.nchains, sizeof *cfg.chains);
		cfg.chains[cfg.nchains++] = c;
		rc = 0;
	}
	pthread_mutex_unlock(&cfg_lock);
	free(b);
	return rc;
}

jint JNI(ProxyEditFragment, delpc)(JNIEnv *env, jclass cls, jstring name)
{
	char *s = jstr(env, name);
	struct chain *c;
	int rc = -1;
	pthread_mutex_lock(&cfg_lock);
	if (s && (c = find_chain(&cfg, s))) {
		memmove(c, c + 1, (cfg.chains + --cfg.nchains - c) * sizeof *c);
		rc = 0;
	}
	pthread_mutex_unlock(&cfg_lock);
	free(s);
	return rc;
}

jbyteArray JNI(ProxyChainManager, enumpc)(JNIEnv *env, jobject self)
{
	struct buf b = { 0 };
	pthread_mutex_lock(&cfg_lock);
	put32(&b, cfg.nchains);
	for (int i = 0; i < cfg.nchains; i++) {
		const struct chain *c = &cfg.chains[i];
		size_t start = item_begin(&b), n = strlen(c->name) + 1;
		struct buf pb = { 0 };
		put32(&b, c->id);
		put8(&b, n);
		put(&b, c->name, n);
		put8(&b, 1);
		proxy_to_bytes(&pb, &c->p);
		put16(&b, pb.len);
		put(&b, pb.p, pb.len);
		free(pb.p);
		item_end(&b, start);
	}
	pthread_mutex_unlock(&cfg_lock);
	return to_java(env, &b);
}

/* ---- proxy groups ---- */

jbyteArray JNI(ProxyGroupManager, enumpg)(JNIEnv *env, jobject self)
{
	struct buf b = { 0 };
	pthread_mutex_lock(&cfg_lock);
	put32(&b, cfg.ngroups);
	for (int i = 0; i < cfg.ngroups; i++) {
		const struct pgroup *g = &cfg.groups[i];
		size_t start = item_begin(&b);
		putname(&b, g->name);
		put32(&b, g->nopts);
		put32(&b, g->sel);
		for (int j = 0; j < g->nopts; j++) {
			put32(&b, g->opts[j].action);
			putname(&b, g->opts[j].name);
		}
		item_end(&b, start);
	}
	pthread_mutex_unlock(&cfg_lock);
	return to_java(env, &b);
}

jint JNI(ProxyGroupEditFragment, setproxygroup)(JNIEnv *env, jobject self, jstring name, jint sel)
{
	char *s = jstr(env, name);
	struct pgroup *g;
	int rc = -1;
	pthread_mutex_lock(&cfg_lock);
	if (s && (g = find_group(&cfg, s)) && sel >= 0 && sel < g->nopts) {
		g->sel = sel;
		rc = 0;
	}
	pthread_mutex_unlock(&cfg_lock);
	free(s);
	return rc;
}

/* ---- rule groups ---- */

jbyteArray JNI(RuleFragment, enumrulegroup)(JNIEnv *env, jobject self)
{
	struct buf b = { 0 };
	pthread_mutex_lock(&cfg_lock);
	put32(&b, cfg.nrules);
	for (int i = 0; i < cfg.nrules; i++) {
		size_t start = item_begin(&b);
		rgroup_to_bytes(&b, &cfg.rules[i]);
		item_end(&b, start);
	}
	pthread_mutex_unlock(&cfg_lock);
	return to_java(env, &b);
}

jint JNI(RuleFragment, ruledel)(JNIEnv *env, jclass cls, jint id)
{
	int i, rc = -1;
	pthread_mutex_lock(&cfg_lock);
	if ((i = find_rule(&cfg, id)) >= 0) {
		rgroup_free(&cfg.rules[i]);
		memmove(&cfg.rules[i], &cfg.rules[i + 1], (--cfg.nrules - i) * sizeof *cfg.rules);
		rc = 0;
	}
	pthread_mutex_unlock(&cfg_lock);
	return rc;
}

jint JNI(RuleEditFragment, ruleadd)(JNIEnv *env, jobject self, jint prev, jbyteArray bytes)
{
	size_t len;
	unsigned char *b = jbytes(env, bytes, &len);
	struct rgroup g;
	int at, rc = -1;
	pthread_mutex_lock(&cfg_lock);
	at = prev == -1 ? 0 : find_rule(&cfg, prev) + 1;	/* 0 for an unknown id */
	if (b && (prev == -1 || at > 0) && !rgroup_from_bytes(&cfg, &g, b, len)) {
		g.id = unused_id(cfg.rules, cfg.nrules, sizeof *cfg.rules);
		cfg.rules = grow(cfg.rules, cfg.nrules, sizeof *cfg.rules);
		memmove(&cfg.rules[at + 1], &cfg.rules[at], (cfg.nrules++ - at) * sizeof g);
		cfg.rules[at] = g;
		rc = 0;
	}
	pthread_mutex_unlock(&cfg_lock);
	free(b);
	return rc;
}

jint JNI(RuleEditFragment, rulemod)(JNIEnv *env, jobject self, jint id, jbyteArray bytes)
{
	size_t len;
	unsigned char *b = jbytes(env, bytes, &len);
	struct rgroup g;
	int i, rc = -1;
	pthread_mutex_lock(&cfg_lock);
	if (b && (i = find_rule(&cfg, id)) >= 0 && !rgroup_from_bytes(&cfg, &g, b, len)) {
		rgroup_free(&cfg.rules[i]);
		g.id = id;
		cfg.rules[i] = g;
		rc = 0;
	}
	pthread_mutex_unlock(&cfg_lock);
	free(b);
	return rc;
}

/* ---- DNS ---- */

jint JNI(DnsFragment, setdns)(JNIEnv *env, jobject self, jint is_auto, jstring dns)
{
	char *s = jstr(env, dns);
	unsigned char ip[4];
	int valid = s && !parse_ipv4(trim(s), ip), rc = 0;
	pthread_mutex_lock(&cfg_lock);
	if (valid) {
		memcpy(cfg.dns, ip, 4);
		cfg.has_dns = 1;
	}
	if (is_auto || cfg.has_dns)
		cfg.dns_auto = is_auto != 0;
	else
		rc = -1;	/* manual DNS needs a server */
	pthread_mutex_unlock(&cfg_lock);
	free(s);
	return rc;
}

jint JNI(DnsFragment, getdnsisauto)(JNIEnv *env, jobject self)
{
	int r;
	pthread_mutex_lock(&cfg_lock);
	r = cfg.dns_auto;
	pthread_mutex_unlock(&cfg_lock);
	return r;
}

jbyteArray JNI(DnsFragment, getdnsserver)(JNIEnv *env, jobject self)
{
	struct buf b = { 0 };
	pthread_mutex_lock(&cfg_lock);
	if (!cfg.dns_auto || has_sys_dns)
		put(&b, cfg.dns_auto ? sys_dns : cfg.dns, 4);
	pthread_mutex_unlock(&cfg_lock);
	return b.len ? to_java(env, &b) : NULL;
}

jint JNI(NetworkBroadcast, setdns)(JNIEnv *env, jobject self, jstring dns)
{
	char *s = jstr(env, dns);
	unsigned char ip[4];
	int rc = -1;
	pthread_mutex_lock(&cfg_lock);
	if (s && !parse_ipv4(trim(s), ip)) {
		memcpy(sys_dns, ip, 4);
		has_sys_dns = 1;
		rc = 0;
	}
	pthread_mutex_unlock(&cfg_lock);
	free(s);
	return rc;
}

/* ---- hosts ---- */

jint JNI(HostsEditFragment, addhostip)(JNIEnv *env, jobject self, jstring host, jbyteArray ip)
{
	size_t len = 0;
	char *s = jstr(env, host);
	unsigned char *b = jbytes(env, ip, &len);
	int rc = -1;
	pthread_mutex_lock(&cfg_lock);
	if (s && b && len == 4 && name_ok(s, HOST_MAX)) {
		set_host(&cfg, s, b);
		rc = 0;
	}
	pthread_mutex_unlock(&cfg_lock);
	free(s);
	free(b);
	return rc;
}

jint JNI(HostsEditFragment, delhostip)(JNIEnv *env, jobject self, jstring host)
{
	char *s = jstr(env, host);
	int i, rc = -1;
	pthread_mutex_lock(&cfg_lock);
	if (s && (i = find_host(&cfg, s)) >= 0) {
		memmove(&cfg.hosts[i], &cfg.hosts[i + 1], (--cfg.nhosts - i) * sizeof *cfg.hosts);
		rc = 0;
	}
	pthread_mutex_unlock(&cfg_lock);
	free(s);
	return rc;
}

jint JNI(HostsManager, gethostscount)(JNIEnv *env, jobject self)
{
	int n;
	pthread_mutex_lock(&cfg_lock);
	n = cfg.nhosts;
	pthread_mutex_unlock(&cfg_lock);
	return n;
}

jbyteArray JNI(HostsManager, enumhosts)(JNIEnv *env, jobject self, jint offset, jint count)
{
	struct buf b = { 0 };
	pthread_mutex_lock(&cfg_lock);
	if (offset < 0 || count < 0 || offset > cfg.nhosts) offset = count = 0;
	if (count > cfg.nhosts - offset) count = cfg.nhosts - offset;
	put32(&b, count);
	for (int i = offset; i < offset + count; i++) {
		const struct host *h = &cfg.hosts[i];
		size_t start = item_begin(&b), n = strlen(h->name) + 1;
		put(&b, h->ip, 4);
		put8(&b, n);
		put(&b, h->name, n);
		item_end(&b, start);
	}
	pthread_mutex_unlock(&cfg_lock);
	return to_java(env, &b);
}

/* ---- import ---- */

jint JNI(ImportFragment, fileprocinit)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&cfg_lock);
	import_drop();
	imp = memset(xrealloc(NULL, sizeof *imp), 0, sizeof *imp);
	imp->c.dns_auto = 1;
	pthread_mutex_unlock(&cfg_lock);
	return 0;
}

jint JNI(ImportFragment, fileprocline)(JNIEnv *env, jobject self, jstring data)
{
	char *s = jstr(env, data);
	int rc = -1;
	pthread_mutex_lock(&cfg_lock);
	if (imp && !imp->failed)
		rc = s ? parse_line(imp, s) : (imp->failed = 1, -1);
	pthread_mutex_unlock(&cfg_lock);
	free(s);
	return rc;
}

jint JNI(ImportFragment, fileprocupdate)(JNIEnv *env, jobject self)
{
	int rc = -1;
	pthread_mutex_lock(&cfg_lock);
	if (imp && parse_ok(imp, 1)) {
		apply_parse(imp);
		import_drop();
		rc = 0;
	}
	pthread_mutex_unlock(&cfg_lock);
	return rc;
}

jint JNI(ImportFragment, fileprocexit)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&cfg_lock);
	import_drop();
	pthread_mutex_unlock(&cfg_lock);
	return 0;
}

/* ---- tunnel and sniffer ---- */

jint JNI(PosternVpnService, attachfd)(JNIEnv *env, jobject self, jobject owner, jint fd)
{
	int rc = -1;
	pthread_mutex_lock(&tun_lock);
	if (tun_fd < 0 && fd >= 0) {
		__atomic_store_n(&tun_stop, 0, __ATOMIC_RELEASE);
		if (!pthread_create(&tun_thread, NULL, tun_main, (void *)(intptr_t)fd)) {
			tun_fd = fd;
			rc = 0;
		}
	}
	pthread_mutex_unlock(&tun_lock);
	return rc;
}

jint JNI(PosternVpnService, detachfd)(JNIEnv *env, jobject self)
{
	return tun_detach();
}

jbyteArray JNI(SnifferFragment, enumstrace)(JNIEnv *env, jobject self)
{
	struct buf b = { 0 };
	pthread_mutex_lock(&sn_lock);
	put32(&b, sn.nconns);
	put32(&b, sn.nrecs);
	for (int i = 0; i < sn.nconns; i++) {
		const struct conn *c = &sn.conns[i];
		size_t start = item_begin(&b);
		put32(&b, c->proto);
		put32(&b, 0);		/* state */
		put(&b, c->src, 4);
		put16(&b, c->sport);
		put32(&b, 1);		/* remote address type: IPv4 */
		put32(&b, 4);
		put(&b, c->dst, 4);
		put16(&b, c->dport);
		item_end(&b, start);
	}
	for (int i = 0; i < sn.nrecs; i++) {
		const struct record *r = &sn.recs[i];
		size_t start = item_begin(&b);
		put32(&b, r->conn);
		put32(&b, r->dir);
		put32(&b, r->len);
		put(&b, r->data, r->len);
		item_end(&b, start);
	}
	pthread_mutex_unlock(&sn_lock);
	return to_java(env, &b);
}
