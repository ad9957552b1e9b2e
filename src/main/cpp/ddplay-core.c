/*
 * ddplay-core.c - native core ("ddplay-core") of the ddplay cave-digging arcade game.
 *
 * The Java side (com.am.ddplay.PlayContext) only draws sprite ids and plays sounds; this file
 * loads the cave files, keeps the running game and advances it one tick (150 ms) per call.
 *
 * ---------------------------------------------------------------------------------------------
 * Sprite ids (int) = page << 8 | code
 * Page 1 = res/drawable-nodpi/sprite_main.png, 13 rows x 8 columns of 16x16 cells,
 * code = row * 8 + column.
 *   0 space (empty)          1 dirt                 2 brick wall            3 steel wall
 *   4 magic wall, dormant    5 magic wall, active   6 boulder               7 diamond
 *   8 firefly                9 butterfly           10 amoeba               11 inbox
 *  12 outbox, closed        13 outbox, open        14 explosion (to space) 15 explosion (to diamond)
 *  16 covered tile (shown while the cave is uncovering / covering)
 *  17..103 unused
 * Page 2 = res/drawable-nodpi/sprite_rock.png, 5 rows x 8 columns (Rockford)
 *   0 standing   1 moving/facing left   2 moving/facing right   3 grabbing (action held, snap)
 *   4..39 unused
 * Page 0 is never produced (Java draws it as the "unknown" sprite).
 *
 * Arrays handed to Java (preview and game): { width, height, width*height sprite ids row by row }.
 *
 * ---------------------------------------------------------------------------------------------
 * Cave file format: subset of BDCFF (text, lines end with \n, a \r before it is dropped).
 *   [BDCFF] [game] ... [cave] ... [map] rows [/map] ... [/cave] ... [/game] [/BDCFF]
 *   - Lines starting with ';' are comments, blank lines are ignored, section names are matched
 *     without regard to case, unknown sections and keys are ignored.
 *   - Key lines "Key=values ; comment" (keys case-sensitive):
 *       in [game]:  Levels=1 or 5 (absent: 1; accepted 1..5)
 *       in [cave]:  CaveTime (seconds), DiamondsRequired: one value per level, or fewer values
 *                   (a level past the list uses the last value); defaults 150 s and 0.
 *                   MagicWallTime (seconds, default 20), AmoebaTime (seconds, default 30).
 *   - [map] rows, all of the same length: W steel wall, w brick wall, . dirt, ' ' space,
 *     r boulder, d diamond, P inbox, X outbox, M magic wall, a amoeba, q firefly (moves left
 *     first), c butterfly (moves down first). Width and height 1..255.
 *   - A file is rejected when it has no cave, a cave without map or inbox, rows of unequal
 *     length, a size over 255, an unknown map character, or a bad Levels value.
 *   - The first inbox (scan order) is where Rockford is born; further inboxes are scenery.
 * File paths are "ddplay://<X>", read from the asset "BDCFF/<X>".
 */

#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ------------------------------------------------------------------------------------------ */
/* Constants                                                                                  */
/* ------------------------------------------------------------------------------------------ */

enum {
    T_SPACE = 0, T_DIRT = 1, T_BRICK = 2, T_STEEL = 3, T_MAGIC = 4, T_MAGIC_ACTIVE = 5,
    T_BOULDER = 6, T_DIAMOND = 7, T_FIREFLY = 8, T_BUTTERFLY = 9, T_AMOEBA = 10, T_INBOX = 11,
    T_OUTBOX = 12, T_OUTBOX_OPEN = 13, T_EXPLODE_SPACE = 14, T_EXPLODE_DIAMOND = 15,
    T_COVER = 16,
    T_ROCKFORD = 32 /* internal only, drawn from page 2 */
};

#define PAGE_MAIN 1
#define PAGE_ROCK 2
#define SPRITE(page, code) (((page) << 8) | (code))

enum { ROCK_SPRITE_STAND = 0, ROCK_SPRITE_LEFT = 1, ROCK_SPRITE_RIGHT = 2, ROCK_SPRITE_GRAB = 3 };

enum { MODE_INITIAL = 0, MODE_UNCOVERING = 1, MODE_PLAYING = 2, MODE_COVERING = 3, MODE_FINAL = 4 };

#define CTRL_LEFT   1
#define CTRL_RIGHT  2
#define CTRL_UP     4
#define CTRL_DOWN   8
#define CTRL_ACTION 16

#define FX_DIAMOND_LAND   1
#define FX_BOULDER_LAND   2
#define FX_WALK_DIRT      4
#define FX_WALK_SPACE     8
#define FX_EXPLOSION     16
#define FX_BIRTH         32
#define FX_EXIT_OPENED   64
#define FX_COLLECT      128

#define BG_COVER      1
#define BG_AMOEBA     2
#define BG_MAGIC_WALL 4

#define TICK_MS             150  /* one updateGameJNI call */
#define COVER_TICKS          10  /* ticks of uncovering and of covering */
#define INBOX_TICKS           3  /* PLAYING ticks the inbox stays before Rockford is born */
#define END_TICKS            20  /* ticks after death / time up before the cave covers */
#define EXPLOSION_TICKS       3  /* ticks an explosion cell is shown */
#define PUSH_CHANCE           8  /* 1 in 8 per tick when pushImmediately is off */
#define AMOEBA_SLOW_CHANCE   32  /* 1 in 32 per amoeba cell and tick during AmoebaTime */
#define AMOEBA_FAST_CHANCE    4  /* 1 in 4 afterwards */
#define AMOEBA_MAX          200  /* that many cells turn into boulders */

#define MAX_LEVELS                5
#define MAX_SIZE                255
#define DEFAULT_CAVE_TIME       150 /* seconds */
#define DEFAULT_DIAMONDS          0
#define DEFAULT_MAGIC_WALL_TIME  20 /* seconds */
#define DEFAULT_AMOEBA_TIME      30 /* seconds */
#define MAX_FILE_BYTES  (16 * 1024 * 1024)

static const char FILE_PREFIX[] = "ddplay://";
static const char ASSET_DIR[] = "BDCFF/";

/* Directions, clockwise, so turning right is +1 and turning left is +3 (mod 4). */
enum { DIR_UP = 0, DIR_RIGHT = 1, DIR_DOWN = 2, DIR_LEFT = 3 };
static const int DX[4] = { 0, 1, 0, -1 };
static const int DY[4] = { -1, 0, 1, 0 };
static int turn_left(int dir) { return (dir + 3) & 3; }
static int turn_right(int dir) { return (dir + 1) & 3; }

/* ------------------------------------------------------------------------------------------ */
/* Parsed cave files                                                                          */
/* ------------------------------------------------------------------------------------------ */

typedef struct {
    int width, height;
    uint8_t *map;                 /* width * height page-1 codes */
    int caveTime[MAX_LEVELS];     /* seconds */
    int caveTimeCount;
    int diamonds[MAX_LEVELS];
    int diamondsCount;
    int magicWallTime;            /* seconds */
    int amoebaTime;               /* seconds */
    int hasInbox;
} CaveDef;

typedef struct {
    int levels;
    int caveCount, caveCap;
    CaveDef *caves;
} BdFile;

typedef struct {
    char *path;                   /* full "ddplay://..." path */
    BdFile *file;
} FileEntry;

static FileEntry *s_files = NULL;
static int s_fileCount = 0, s_fileCap = 0;

static void bd_free(BdFile *f)
{
    int i;
    if (!f) return;
    for (i = 0; i < f->caveCount; i++) free(f->caves[i].map);
    free(f->caves);
    free(f);
}

static int level_value(const int *values, int count, int level, int def)
{
    if (count <= 0) return def;
    return level < count ? values[level] : values[count - 1];
}

/* ------------------------------------------------------------------------------------------ */
/* Parser                                                                                     */
/* ------------------------------------------------------------------------------------------ */

#define PARSE_DEPTH 16
#define PARSE_NAME  16

typedef struct {
    const char *text;
    size_t len, pos;
    BdFile *file;
    int cave;                             /* index of the cave being parsed, -1 if none */
    int inMap;
    int depth;
    char stack[PARSE_DEPTH][PARSE_NAME];  /* open sections, innermost last */
    int failed;
} Parser;

static int next_line(Parser *p, const char **line, size_t *n)
{
    const char *s, *nl;
    size_t rest, l;
    if (p->pos >= p->len) return 0;
    s = p->text + p->pos;
    rest = p->len - p->pos;
    nl = memchr(s, '\n', rest);
    l = nl ? (size_t)(nl - s) : rest;
    p->pos += nl ? l + 1 : l;
    if (l > 0 && s[l - 1] == '\r') l--;
    *line = s;
    *n = l;
    return 1;
}

static int is_blank(char c) { return c == ' ' || c == '\t' || c == '\r' || c == '\v' || c == '\f'; }

static void trim(const char **s, size_t *n)
{
    while (*n > 0 && is_blank(**s)) { (*s)++; (*n)--; }
    while (*n > 0 && is_blank((*s)[*n - 1])) (*n)--;
}

static int name_equals(const char *a, const char *b)
{
    for (; *a && *b; a++, b++) {
        char ca = (*a >= 'A' && *a <= 'Z') ? (char)(*a - 'A' + 'a') : *a;
        char cb = (*b >= 'A' && *b <= 'Z') ? (char)(*b - 'A' + 'a') : *b;
        if (ca != cb) return 0;
    }
    return *a == *b;
}

static const char *current_section(const Parser *p)
{
    return p->depth > 0 ? p->stack[p->depth - 1] : "";
}

static int map_char_code(char c)
{
    switch (c) {
    case 'W': return T_STEEL;
    case 'w': return T_BRICK;
    case '.': return T_DIRT;
    case ' ': return T_SPACE;
    case 'r': return T_BOULDER;
    case 'd': return T_DIAMOND;
    case 'P': return T_INBOX;
    case 'X': return T_OUTBOX;
    case 'M': return T_MAGIC;
    case 'a': return T_AMOEBA;
    case 'q': return T_FIREFLY;
    case 'c': return T_BUTTERFLY;
    default:  return -1;
    }
}

static void begin_cave(Parser *p)
{
    BdFile *f = p->file;
    CaveDef *c;
    if (f->caveCount == f->caveCap) {
        int cap = f->caveCap ? f->caveCap * 2 : 16;
        CaveDef *caves = realloc(f->caves, (size_t)cap * sizeof(CaveDef));
        if (!caves) { p->failed = 1; return; }
        f->caves = caves;
        f->caveCap = cap;
    }
    c = &f->caves[f->caveCount];
    memset(c, 0, sizeof(*c));
    c->magicWallTime = DEFAULT_MAGIC_WALL_TIME;
    c->amoebaTime = DEFAULT_AMOEBA_TIME;
    p->cave = f->caveCount++;
}

static void end_cave(Parser *p)
{
    if (p->cave >= 0) {
        const CaveDef *c = &p->file->caves[p->cave];
        if (c->height == 0 || !c->hasInbox) p->failed = 1;
    }
    p->cave = -1;
    p->inMap = 0;
}

static void add_map_row(Parser *p, const char *s, size_t n)
{
    CaveDef *c = &p->file->caves[p->cave];
    uint8_t *map;
    size_t i;
    if (n == 0 || n > MAX_SIZE || (c->height > 0 && (size_t)c->width != n) || c->height >= MAX_SIZE) {
        p->failed = 1;
        return;
    }
    map = realloc(c->map, (size_t)(c->height + 1) * n);
    if (!map) { p->failed = 1; return; }
    c->map = map;
    c->width = (int)n;
    for (i = 0; i < n; i++) {
        int code = map_char_code(s[i]);
        if (code < 0) { p->failed = 1; return; }
        if (code == T_INBOX) c->hasInbox = 1;
        map[(size_t)c->height * n + i] = (uint8_t)code;
    }
    c->height++;
}

/* Reads up to max integers separated by blanks; returns how many were read. */
static int parse_ints(const char *s, size_t n, int *out, int max)
{
    int count = 0;
    size_t i = 0;
    while (i < n && count < max) {
        long v = 0;
        int neg = 0, digits = 0;
        while (i < n && is_blank(s[i])) i++;
        if (i < n && (s[i] == '-' || s[i] == '+')) { neg = s[i] == '-'; i++; }
        while (i < n && s[i] >= '0' && s[i] <= '9') {
            if (v < 100000000L) v = v * 10 + (s[i] - '0');
            i++;
            digits++;
        }
        if (!digits) break;
        out[count++] = neg ? 0 : (int)v;   /* negative values make no sense here */
    }
    return count;
}

static int key_is(const char *key, size_t n, const char *name)
{
    return strlen(name) == n && memcmp(key, name, n) == 0;
}

static void parse_key_line(Parser *p, const char *s, size_t n)
{
    const char *eq, *key, *val, *semi;
    size_t keyLen, valLen;
    const char *section = current_section(p);
    semi = memchr(s, ';', n);
    if (semi) n = (size_t)(semi - s);
    eq = memchr(s, '=', n);
    if (!eq) return;
    key = s;
    keyLen = (size_t)(eq - s);
    val = eq + 1;
    valLen = n - keyLen - 1;
    trim(&key, &keyLen);
    trim(&val, &valLen);

    if (name_equals(section, "game") || name_equals(section, "bdcff")) {
        if (key_is(key, keyLen, "Levels")) {
            int v = 0;
            if (parse_ints(val, valLen, &v, 1) != 1 || v < 1 || v > MAX_LEVELS) p->failed = 1;
            else p->file->levels = v;
        }
    } else if (name_equals(section, "cave") && p->cave >= 0) {
        CaveDef *c = &p->file->caves[p->cave];
        int v;
        if (key_is(key, keyLen, "CaveTime")) {
            c->caveTimeCount = parse_ints(val, valLen, c->caveTime, MAX_LEVELS);
        } else if (key_is(key, keyLen, "DiamondsRequired")) {
            c->diamondsCount = parse_ints(val, valLen, c->diamonds, MAX_LEVELS);
        } else if (key_is(key, keyLen, "MagicWallTime")) {
            if (parse_ints(val, valLen, &v, 1) == 1) c->magicWallTime = v;
        } else if (key_is(key, keyLen, "AmoebaTime")) {
            if (parse_ints(val, valLen, &v, 1) == 1) c->amoebaTime = v;
        }
    }
}

static void open_section(Parser *p, const char *name)
{
    if (p->depth < PARSE_DEPTH) {
        size_t n = strlen(name);            /* parse_tag keeps names short */
        if (n >= PARSE_NAME) n = PARSE_NAME - 1;
        memcpy(p->stack[p->depth], name, n);
        p->stack[p->depth][n] = '\0';
        p->depth++;
    } else {
        p->failed = 1;
        return;
    }
    if (name_equals(name, "cave")) {
        if (p->cave >= 0) end_cave(p);   /* an unclosed cave ends where the next starts */
        begin_cave(p);
    } else if (name_equals(name, "map") && p->cave >= 0) {
        p->inMap = 1;
    }
}

static void pop_section(Parser *p)
{
    const char *name = p->stack[--p->depth];
    if (name_equals(name, "map")) p->inMap = 0;
    else if (name_equals(name, "cave")) end_cave(p);
}

static void close_section(Parser *p, const char *name)
{
    int i;
    for (i = p->depth - 1; i >= 0; i--) {
        if (name_equals(p->stack[i], name)) {
            while (p->depth > i) pop_section(p);
            return;
        }
    }
    /* a closing tag without opening tag is ignored */
}

static void parse_tag(Parser *p, const char *s, size_t n)
{
    char name[PARSE_NAME];
    int closing = 0;
    s++; n -= 2;                       /* drop '[' and ']' */
    if (n > 0 && *s == '/') { closing = 1; s++; n--; }
    trim(&s, &n);
    if (n >= PARSE_NAME) n = PARSE_NAME - 1;
    memcpy(name, s, n);
    name[n] = '\0';
    if (closing) close_section(p, name);
    else open_section(p, name);
}

/* Parses a whole cave file held in memory; returns NULL when it's not a usable file. */
static BdFile *bd_parse(const char *text, size_t len)
{
    Parser p;
    const char *line;
    size_t n;

    memset(&p, 0, sizeof(p));
    p.text = text;
    p.len = len;
    p.cave = -1;
    if (len >= 3 && (unsigned char)text[0] == 0xEF && (unsigned char)text[1] == 0xBB
        && (unsigned char)text[2] == 0xBF) {
        p.pos = 3;                     /* UTF-8 byte order mark */
    }
    p.file = calloc(1, sizeof(BdFile));
    if (!p.file) return NULL;
    p.file->levels = 1;

    while (!p.failed && next_line(&p, &line, &n)) {
        const char *t = line;
        size_t tn = n;
        trim(&t, &tn);
        if (n == 0 || (tn > 0 && t[0] == ';')) continue;
        if (tn >= 2 && t[0] == '[' && t[tn - 1] == ']') parse_tag(&p, t, tn);
        else if (p.inMap) add_map_row(&p, line, n);     /* a row of spaces is a map row */
        else if (tn > 0) parse_key_line(&p, t, tn);
    }
    while (!p.failed && p.depth > 0) pop_section(&p);   /* unclosed sections end at EOF */
    if (!p.failed && p.cave >= 0) end_cave(&p);

    if (p.failed || p.file->caveCount == 0) {
        bd_free(p.file);
        return NULL;
    }
    return p.file;
}

/* ------------------------------------------------------------------------------------------ */
/* File store                                                                                 */
/* ------------------------------------------------------------------------------------------ */

static FileEntry *find_file(const char *path)
{
    int i;
    for (i = 0; i < s_fileCount; i++) {
        if (strcmp(s_files[i].path, path) == 0) return &s_files[i];
    }
    return NULL;
}

/* Takes ownership of path and file on success. */
static int store_file(char *path, BdFile *file)
{
    FileEntry *e = find_file(path);
    if (e) {
        bd_free(e->file);
        e->file = file;
        free(path);
        return 1;
    }
    if (s_fileCount == s_fileCap) {
        int cap = s_fileCap ? s_fileCap * 2 : 64;
        FileEntry *files = realloc(s_files, (size_t)cap * sizeof(FileEntry));
        if (!files) return 0;
        s_files = files;
        s_fileCap = cap;
    }
    s_files[s_fileCount].path = path;
    s_files[s_fileCount].file = file;
    s_fileCount++;
    return 1;
}

/* ------------------------------------------------------------------------------------------ */
/* Game state                                                                                 */
/* ------------------------------------------------------------------------------------------ */

#define F_SCANNED 1   /* already handled in this tick */
#define F_FALLING 2   /* boulder / diamond in motion */

typedef struct {
    uint8_t type;     /* T_* */
    uint8_t flags;    /* F_* */
    uint8_t dir;      /* fireflies and butterflies */
    uint8_t timer;    /* explosions: ticks left */
} Cell;

enum { ROCK_UNBORN, ROCK_ALIVE, ROCK_DEAD, ROCK_EXITED };
enum { MW_DORMANT, MW_ACTIVE, MW_EXPIRED };

typedef struct {
    int running;
    int width, height;
    Cell *cells;
    uint8_t *covered;           /* 1 = drawn as covered tile */
    uint32_t rng;

    int mode, modeTicks;
    int success;
    int fx;

    int timeMs, timeUp;
    int playTicks, playMs;
    int endTicks;

    int diamonds, diamondsRequired, outboxOpened;

    int magicState, magicWallMs, magicLeftMs;
    int amoebaSlowMs, amoebaCount, amoebaCanGrow;

    int rockState, rockX, rockY, rockSprite, facing;
    int inboxX, inboxY;
} Game;

static Game s_game;

static struct {
    int safeImpact;
    int safeFlyTouch;
    int pushImmediately;
} s_settings;

/* xorshift32 */
static uint32_t rng_next(Game *g)
{
    uint32_t x = g->rng;
    x ^= x << 13;
    x ^= x >> 17;
    x ^= x << 5;
    g->rng = x;
    return x;
}

static int rng_chance(Game *g, int n) { return rng_next(g) % (uint32_t)n == 0; }

static uint32_t rng_seed(int index, int level)
{
    uint32_t s = 0x2545F491u ^ ((uint32_t)(index + 1) * 0x9E3779B1u) ^ ((uint32_t)(level + 1) * 0x85EBCA77u);
    return s ? s : 1u;
}

static int in_cave(const Game *g, int x, int y)
{
    return x >= 0 && y >= 0 && x < g->width && y < g->height;
}

static Cell *cell_at(Game *g, int x, int y) { return &g->cells[y * g->width + x]; }

/* Outside the cave counts as steel wall. */
static int type_at(Game *g, int x, int y)
{
    return in_cave(g, x, y) ? cell_at(g, x, y)->type : T_STEEL;
}

static void set_cell(Game *g, int x, int y, int type)
{
    Cell *c = cell_at(g, x, y);
    c->type = (uint8_t)type;
    c->flags = F_SCANNED;
    c->dir = 0;
    c->timer = 0;
}

/* Moves the object at (x,y) to (nx,ny), leaving space behind; it's done for this tick. */
static void move_cell(Game *g, int x, int y, int nx, int ny)
{
    Cell *from = cell_at(g, x, y);
    Cell *to = cell_at(g, nx, ny);
    *to = *from;
    to->flags |= F_SCANNED;
    set_cell(g, x, y, T_SPACE);
}

static int game_ended(const Game *g) { return g->rockState == ROCK_DEAD || g->timeUp; }

static void enter_covering(Game *g, int success)
{
    g->success = success;
    g->mode = MODE_COVERING;
    g->modeTicks = 0;
}

/* ------------------------------------------------------------------------------------------ */
/* Start                                                                                      */
/* ------------------------------------------------------------------------------------------ */

static int game_start(Game *g, const CaveDef *cave, int index, int level)
{
    size_t count = (size_t)cave->width * (size_t)cave->height;
    Cell *cells = realloc(g->cells, count * sizeof(Cell));
    uint8_t *covered;
    size_t i;
    int inboxFound = 0;

    if (!cells) { g->running = 0; return 0; }
    g->cells = cells;
    covered = realloc(g->covered, count);
    if (!covered) { g->running = 0; return 0; }
    g->covered = covered;

    g->width = cave->width;
    g->height = cave->height;
    g->amoebaCount = 0;
    for (i = 0; i < count; i++) {
        Cell *c = &cells[i];
        c->type = cave->map[i];
        c->flags = 0;
        c->timer = 0;
        c->dir = c->type == T_FIREFLY ? DIR_LEFT : (c->type == T_BUTTERFLY ? DIR_DOWN : DIR_UP);
        if (c->type == T_AMOEBA) g->amoebaCount++;
        if (c->type == T_INBOX && !inboxFound) {
            inboxFound = 1;
            g->inboxX = (int)(i % (size_t)cave->width);
            g->inboxY = (int)(i / (size_t)cave->width);
        }
    }
    memset(covered, 1, count);

    g->rng = rng_seed(index, level);
    g->mode = MODE_INITIAL;
    g->modeTicks = 0;
    g->success = 0;
    g->fx = 0;
    g->timeMs = level_value(cave->caveTime, cave->caveTimeCount, level, DEFAULT_CAVE_TIME) * 1000;
    g->timeUp = 0;
    g->playTicks = 0;
    g->playMs = 0;
    g->endTicks = 0;
    g->diamonds = 0;
    g->diamondsRequired = level_value(cave->diamonds, cave->diamondsCount, level, DEFAULT_DIAMONDS);
    g->outboxOpened = 0;
    g->magicState = MW_DORMANT;
    g->magicWallMs = cave->magicWallTime * 1000;
    g->magicLeftMs = 0;
    g->amoebaSlowMs = cave->amoebaTime * 1000;
    g->amoebaCanGrow = 0;
    g->rockState = ROCK_UNBORN;
    g->rockX = g->inboxX;
    g->rockY = g->inboxY;
    g->rockSprite = ROCK_SPRITE_STAND;
    g->facing = ROCK_SPRITE_RIGHT;
    g->running = 1;
    return 1;
}

/* ------------------------------------------------------------------------------------------ */
/* Rules                                                                                      */
/* ------------------------------------------------------------------------------------------ */

/* 3x3 explosion around (cx,cy); steel wall, inbox and outbox survive. */
static void explode(Game *g, int cx, int cy, int toDiamond)
{
    int x, y;
    for (y = cy - 1; y <= cy + 1; y++) {
        for (x = cx - 1; x <= cx + 1; x++) {
            Cell *c;
            if (!in_cave(g, x, y)) continue;
            c = cell_at(g, x, y);
            if (c->type == T_STEEL || c->type == T_INBOX || c->type == T_OUTBOX || c->type == T_OUTBOX_OPEN) {
                continue;
            }
            if (c->type == T_ROCKFORD) g->rockState = ROCK_DEAD;
            set_cell(g, x, y, toDiamond ? T_EXPLODE_DIAMOND : T_EXPLODE_SPACE);
            c->timer = EXPLOSION_TICKS;
        }
    }
    g->fx |= FX_EXPLOSION;
}

static void update_explosion(Game *g, int x, int y)
{
    Cell *c = cell_at(g, x, y);
    if (c->timer > 0) c->timer--;
    if (c->timer == 0) set_cell(g, x, y, c->type == T_EXPLODE_DIAMOND ? T_DIAMOND : T_SPACE);
}

static void check_outbox(Game *g)
{
    int i, count, opened = 0;
    if (g->outboxOpened || g->diamonds < g->diamondsRequired) return;
    g->outboxOpened = 1;
    count = g->width * g->height;
    for (i = 0; i < count; i++) {
        if (g->cells[i].type == T_OUTBOX) { g->cells[i].type = T_OUTBOX_OPEN; opened = 1; }
    }
    if (opened) g->fx |= FX_EXIT_OPENED;
}

static void collect_diamond(Game *g)
{
    g->diamonds++;
    g->fx |= FX_COLLECT;
    check_outbox(g);
}

static void rockford_birth(Game *g)
{
    set_cell(g, g->inboxX, g->inboxY, T_ROCKFORD);
    g->rockState = ROCK_ALIVE;
    g->rockX = g->inboxX;
    g->rockY = g->inboxY;
    g->rockSprite = ROCK_SPRITE_STAND;
    g->fx |= FX_BIRTH;
}

static int control_dir(int control)
{
    if (control & CTRL_LEFT) return DIR_LEFT;
    if (control & CTRL_RIGHT) return DIR_RIGHT;
    if (control & CTRL_UP) return DIR_UP;
    if (control & CTRL_DOWN) return DIR_DOWN;
    return -1;
}

static void rockford_step(Game *g, int x, int y, int nx, int ny)
{
    move_cell(g, x, y, nx, ny);
    g->rockX = nx;
    g->rockY = ny;
}

static void try_push(Game *g, int x, int y, int dir)
{
    int bx = x + DX[dir], by = y + DY[dir];
    int beyondX = bx + DX[dir];
    if (dir != DIR_LEFT && dir != DIR_RIGHT) return;
    if (type_at(g, beyondX, by) != T_SPACE) return;
    if (cell_at(g, bx, by)->flags & F_FALLING) return;
    if (!s_settings.pushImmediately && !rng_chance(g, PUSH_CHANCE)) return;
    move_cell(g, bx, by, beyondX, by);
    rockford_step(g, x, y, bx, by);
    g->fx |= FX_BOULDER_LAND;
}

static void update_rockford(Game *g, int x, int y, int control)
{
    int dir = control_dir(control);
    int tx, ty, target;

    if (dir < 0) { g->rockSprite = ROCK_SPRITE_STAND; return; }
    if (dir == DIR_LEFT) g->facing = ROCK_SPRITE_LEFT;
    if (dir == DIR_RIGHT) g->facing = ROCK_SPRITE_RIGHT;
    tx = x + DX[dir];
    ty = y + DY[dir];
    target = type_at(g, tx, ty);

    if (control & CTRL_ACTION) {            /* grab without moving */
        g->rockSprite = ROCK_SPRITE_GRAB;
        if (target == T_DIRT) { set_cell(g, tx, ty, T_SPACE); g->fx |= FX_WALK_DIRT; }
        else if (target == T_DIAMOND) { set_cell(g, tx, ty, T_SPACE); collect_diamond(g); }
        return;
    }

    g->rockSprite = g->facing;
    switch (target) {
    case T_SPACE:
        rockford_step(g, x, y, tx, ty);
        g->fx |= FX_WALK_SPACE;
        break;
    case T_DIRT:
        rockford_step(g, x, y, tx, ty);
        g->fx |= FX_WALK_DIRT;
        break;
    case T_DIAMOND:
        set_cell(g, tx, ty, T_SPACE);
        collect_diamond(g);
        rockford_step(g, x, y, tx, ty);
        break;
    case T_OUTBOX_OPEN:                     /* Rockford disappears into the exit */
        set_cell(g, x, y, T_SPACE);
        g->rockState = ROCK_EXITED;
        enter_covering(g, 1);
        break;
    case T_BOULDER:
        try_push(g, x, y, dir);
        break;
    default:
        break;                              /* blocked */
    }
}

/* What a resting boulder or diamond rolls off; an expired magic wall is a brick wall. */
static int is_rounded(const Game *g, int type)
{
    return type == T_BOULDER || type == T_DIAMOND || type == T_BRICK
        || (type == T_MAGIC && g->magicState == MW_EXPIRED);
}

static void pass_magic_wall(Game *g, int x, int y)
{
    int converted = cell_at(g, x, y)->type == T_BOULDER ? T_DIAMOND : T_BOULDER;
    if (g->magicState == MW_DORMANT) {
        g->magicState = MW_ACTIVE;
        g->magicLeftMs = g->magicWallMs;
    }
    set_cell(g, x, y, T_SPACE);
    if (type_at(g, x, y + 2) == T_SPACE) {
        set_cell(g, x, y + 2, converted);
        cell_at(g, x, y + 2)->flags |= F_FALLING;
    }
}

/* A falling boulder or diamond at (x,y) hits what is below it. */
static void land(Game *g, int x, int y, int below)
{
    Cell *c = cell_at(g, x, y);
    switch (below) {
    case T_ROCKFORD:
        if (!s_settings.safeImpact) { explode(g, x, y + 1, 0); return; }
        break;
    case T_FIREFLY:
        explode(g, x, y + 1, 0);
        return;
    case T_BUTTERFLY:
        explode(g, x, y + 1, 1);
        return;
    case T_MAGIC:
        if (g->magicState != MW_EXPIRED) { pass_magic_wall(g, x, y); return; }
        break;
    default:
        break;
    }
    c->flags &= (uint8_t)~F_FALLING;
    g->fx |= c->type == T_BOULDER ? FX_BOULDER_LAND : FX_DIAMOND_LAND;
}

static void try_roll(Game *g, int x, int y)
{
    int side;
    for (side = -1; side <= 1; side += 2) {
        if (type_at(g, x + side, y) == T_SPACE && type_at(g, x + side, y + 1) == T_SPACE) {
            cell_at(g, x, y)->flags |= F_FALLING;
            move_cell(g, x, y, x + side, y);
            return;
        }
    }
}

static void update_falling_object(Game *g, int x, int y)
{
    Cell *c = cell_at(g, x, y);
    int below = type_at(g, x, y + 1);
    if (below == T_SPACE) {
        c->flags |= F_FALLING;
        move_cell(g, x, y, x, y + 1);
    } else if (c->flags & F_FALLING) {
        land(g, x, y, below);
    } else if (is_rounded(g, below)) {
        try_roll(g, x, y);
    }
}

/* Fireflies keep the wall on their left, butterflies on their right. */
static void update_fly(Game *g, int x, int y)
{
    Cell *c = cell_at(g, x, y);
    int butterfly = c->type == T_BUTTERFLY;
    int d, first, ahead;

    for (d = 0; d < 4; d++) {
        int t = type_at(g, x + DX[d], y + DY[d]);
        if ((t == T_ROCKFORD && !s_settings.safeFlyTouch) || t == T_AMOEBA) {
            explode(g, x, y, butterfly);
            return;
        }
    }
    first = butterfly ? turn_right(c->dir) : turn_left(c->dir);
    ahead = c->dir;
    if (type_at(g, x + DX[first], y + DY[first]) == T_SPACE) {
        c->dir = (uint8_t)first;
        move_cell(g, x, y, x + DX[first], y + DY[first]);
    } else if (type_at(g, x + DX[ahead], y + DY[ahead]) == T_SPACE) {
        move_cell(g, x, y, x + DX[ahead], y + DY[ahead]);
    } else {
        c->dir = (uint8_t)(butterfly ? turn_left(c->dir) : turn_right(c->dir));
    }
}

static void update_amoeba(Game *g, int x, int y)
{
    int candidates[4], n = 0, d, chance;
    for (d = 0; d < 4; d++) {
        int t = type_at(g, x + DX[d], y + DY[d]);
        if (t == T_SPACE || t == T_DIRT) candidates[n++] = d;
    }
    if (n == 0) return;
    g->amoebaCanGrow = 1;
    chance = g->playMs < g->amoebaSlowMs ? AMOEBA_SLOW_CHANCE : AMOEBA_FAST_CHANCE;
    if (rng_chance(g, chance)) {
        d = candidates[rng_next(g) % (uint32_t)n];
        set_cell(g, x + DX[d], y + DY[d], T_AMOEBA);
    }
}

static void replace_all(Game *g, int from, int to)
{
    int i, count = g->width * g->height;
    for (i = 0; i < count; i++) {
        if (g->cells[i].type == from) {
            g->cells[i].type = (uint8_t)to;
            g->cells[i].flags = 0;
        }
    }
}

/* After the scan: too big -> boulders, enclosed -> diamonds. */
static void finish_amoeba(Game *g)
{
    int i, count = g->width * g->height, amoeba = 0;
    for (i = 0; i < count; i++) {
        if (g->cells[i].type == T_AMOEBA) amoeba++;
    }
    if (amoeba >= AMOEBA_MAX) { replace_all(g, T_AMOEBA, T_BOULDER); amoeba = 0; }
    else if (amoeba > 0 && !g->amoebaCanGrow) { replace_all(g, T_AMOEBA, T_DIAMOND); amoeba = 0; }
    g->amoebaCount = amoeba;
}

static void scan_cave(Game *g, int control)
{
    int x, y;
    for (y = 0; y < g->height; y++) {
        for (x = 0; x < g->width; x++) {
            Cell *c = cell_at(g, x, y);
            if (c->flags & F_SCANNED) continue;
            c->flags |= F_SCANNED;
            switch (c->type) {
            case T_ROCKFORD:        update_rockford(g, x, y, control); break;
            case T_BOULDER:
            case T_DIAMOND:         update_falling_object(g, x, y); break;
            case T_FIREFLY:
            case T_BUTTERFLY:       update_fly(g, x, y); break;
            case T_AMOEBA:          update_amoeba(g, x, y); break;
            case T_EXPLODE_SPACE:
            case T_EXPLODE_DIAMOND: update_explosion(g, x, y); break;
            default:                break;
            }
            if (g->mode != MODE_PLAYING) return;   /* Rockford got out */
        }
    }
}

/* ------------------------------------------------------------------------------------------ */
/* Ticks                                                                                      */
/* ------------------------------------------------------------------------------------------ */

static void tick_playing(Game *g, int control)
{
    int i, count = g->width * g->height;

    if (game_ended(g) && ++g->endTicks >= END_TICKS) {
        enter_covering(g, 0);
        return;
    }
    for (i = 0; i < count; i++) g->cells[i].flags &= (uint8_t)~F_SCANNED;

    g->playTicks++;
    if (g->rockState == ROCK_UNBORN && !g->timeUp && g->playTicks > INBOX_TICKS) rockford_birth(g);
    check_outbox(g);

    g->amoebaCanGrow = 0;
    scan_cave(g, control);
    if (g->mode != MODE_PLAYING) return;
    finish_amoeba(g);

    if (g->magicState == MW_ACTIVE) {
        g->magicLeftMs -= TICK_MS;
        if (g->magicLeftMs <= 0) g->magicState = MW_EXPIRED;
    }
    if (!g->timeUp) {
        g->timeMs -= TICK_MS;
        if (g->timeMs <= 0) {
            g->timeMs = 0;
            g->timeUp = 1;
            if (g->rockState == ROCK_ALIVE) explode(g, g->rockX, g->rockY, 0);
        }
    }
    g->playMs += TICK_MS;
}

/* One tick of uncovering (cover = 0) or covering (cover = 1). Each still-to-change cell
   changes with chance 1/(ticks left), so about a tenth of all cells change per tick and
   everything has changed after the last tick. */
static void tick_cover(Game *g, int cover)
{
    int i, count = g->width * g->height;
    int ticksLeft = COVER_TICKS - g->modeTicks;
    for (i = 0; i < count; i++) {
        if (g->covered[i] != cover && rng_chance(g, ticksLeft)) g->covered[i] = (uint8_t)cover;
    }
    if (++g->modeTicks >= COVER_TICKS) {
        g->mode = cover ? MODE_FINAL : MODE_PLAYING;
        g->modeTicks = 0;
    }
}

static void game_tick(Game *g, int control)
{
    if (!g->running) return;
    g->fx = 0;
    switch (g->mode) {
    case MODE_INITIAL:
        g->mode = MODE_UNCOVERING;
        g->modeTicks = 0;
        break;
    case MODE_UNCOVERING: tick_cover(g, 0); break;
    case MODE_PLAYING:    tick_playing(g, control); break;
    case MODE_COVERING:   tick_cover(g, 1); break;
    default:              break;
    }
}

static void game_try_replay(Game *g)
{
    if (g->running && g->mode == MODE_PLAYING && game_ended(g)) enter_covering(g, 0);
}

static int game_bg_mask(const Game *g)
{
    if (!g->running) return 0;
    switch (g->mode) {
    case MODE_UNCOVERING:
    case MODE_COVERING:
        return BG_COVER;
    case MODE_PLAYING:
        return (g->amoebaCount > 0 ? BG_AMOEBA : 0) | (g->magicState == MW_ACTIVE ? BG_MAGIC_WALL : 0);
    default:
        return 0;
    }
}

static int cell_sprite(const Game *g, const Cell *c)
{
    switch (c->type) {
    case T_ROCKFORD: return SPRITE(PAGE_ROCK, g->rockSprite);
    case T_MAGIC:    return SPRITE(PAGE_MAIN, g->magicState == MW_ACTIVE ? T_MAGIC_ACTIVE : T_MAGIC);
    default:         return SPRITE(PAGE_MAIN, c->type);
    }
}

/* Fills out[0..1] with the size and out[2..] with the sprite ids; out holds 2 + w*h. */
static void game_draw(const Game *g, jint *out)
{
    int i, count = g->width * g->height;
    int allCovered = g->mode == MODE_INITIAL || g->mode == MODE_FINAL;
    out[0] = g->width;
    out[1] = g->height;
    for (i = 0; i < count; i++) {
        out[2 + i] = (allCovered || g->covered[i]) ? SPRITE(PAGE_MAIN, T_COVER) : cell_sprite(g, &g->cells[i]);
    }
}

static void cave_draw(const CaveDef *cave, jint *out)
{
    int i, count = cave->width * cave->height;
    out[0] = cave->width;
    out[1] = cave->height;
    for (i = 0; i < count; i++) out[2 + i] = SPRITE(PAGE_MAIN, cave->map[i]);
}

/* ------------------------------------------------------------------------------------------ */
/* JNI helpers                                                                                */
/* ------------------------------------------------------------------------------------------ */

static char *dup_jstring(JNIEnv *env, jstring s)
{
    const char *chars;
    char *copy;
    if (!s) return NULL;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (!chars) { (*env)->ExceptionClear(env); return NULL; }
    copy = malloc(strlen(chars) + 1);
    if (copy) strcpy(copy, chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static BdFile *lookup_file(JNIEnv *env, jstring path)
{
    char *p = dup_jstring(env, path);
    FileEntry *e = p ? find_file(p) : NULL;
    free(p);
    return e ? e->file : NULL;
}

static int clear_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

static jintArray new_int_array(JNIEnv *env, const jint *values, int count)
{
    jintArray array = (*env)->NewIntArray(env, count);
    if (!array) { clear_exception(env); return NULL; }
    (*env)->SetIntArrayRegion(env, array, 0, count, values);
    return array;
}

/* Reads the whole asset through am.open(name) / InputStream.read(byte[]) / close().
   Returns a malloc'd NUL-terminated buffer or NULL on any failure. */
static char *read_asset(JNIEnv *env, jobject am, const char *name, size_t *outLen)
{
    jstring jname = NULL;
    jclass amClass = NULL, streamClass = NULL;
    jobject stream = NULL;
    jbyteArray chunk = NULL;
    jmethodID openId, readId = NULL, closeId = NULL;
    char *buf = NULL;
    size_t len = 0, cap = 0;
    int failed = 1;

    jname = (*env)->NewStringUTF(env, name);
    if (!jname) goto done;
    amClass = (*env)->GetObjectClass(env, am);
    openId = (*env)->GetMethodID(env, amClass, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    if (!openId) goto done;
    stream = (*env)->CallObjectMethod(env, am, openId, jname);
    if ((*env)->ExceptionCheck(env) || !stream) goto done;
    streamClass = (*env)->FindClass(env, "java/io/InputStream");
    if (!streamClass) goto done;
    readId = (*env)->GetMethodID(env, streamClass, "read", "([B)I");
    closeId = (*env)->GetMethodID(env, streamClass, "close", "()V");
    if (!readId || !closeId) goto done;
    chunk = (*env)->NewByteArray(env, 4096);
    if (!chunk) goto done;

    for (;;) {
        jint n = (*env)->CallIntMethod(env, stream, readId, chunk);
        if ((*env)->ExceptionCheck(env)) goto done;
        if (n < 0) break;
        if (len + (size_t)n + 1 > cap) {
            size_t newCap = cap ? cap * 2 : 16384;
            char *newBuf;
            while (newCap < len + (size_t)n + 1) newCap *= 2;
            if (newCap > MAX_FILE_BYTES) goto done;
            newBuf = realloc(buf, newCap);
            if (!newBuf) goto done;
            buf = newBuf;
            cap = newCap;
        }
        (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *)(buf + len));
        len += (size_t)n;
    }
    if (!buf) buf = malloc(1);
    if (buf) { buf[len] = '\0'; failed = 0; }

done:
    if (clear_exception(env)) failed = 1;
    if (stream && closeId) {
        (*env)->CallVoidMethod(env, stream, closeId);
        if (clear_exception(env)) failed = 1;
    }
    if (chunk) (*env)->DeleteLocalRef(env, chunk);
    if (streamClass) (*env)->DeleteLocalRef(env, streamClass);
    if (stream) (*env)->DeleteLocalRef(env, stream);
    if (amClass) (*env)->DeleteLocalRef(env, amClass);
    if (jname) (*env)->DeleteLocalRef(env, jname);
    if (failed) { free(buf); return NULL; }
    *outLen = len;
    return buf;
}

/* ------------------------------------------------------------------------------------------ */
/* JNI: files                                                                                 */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT jboolean JNICALL Java_com_am_ddplay_PlayContext_loadFileJNI(JNIEnv *env, jclass cls, jobject am,
                                                                     jstring jpath, jboolean fromAssets)
{
    char *path, *asset, *data;
    size_t prefixLen = strlen(FILE_PREFIX), len = 0;
    BdFile *file;
    (void)cls;
    (void)fromAssets;   /* files always come through the handed-in AssetManager */

    if (!am) return JNI_FALSE;
    path = dup_jstring(env, jpath);
    if (!path) return JNI_FALSE;
    if (strncmp(path, FILE_PREFIX, prefixLen) != 0) { free(path); return JNI_FALSE; }

    asset = malloc(strlen(ASSET_DIR) + strlen(path + prefixLen) + 1);
    if (!asset) { free(path); return JNI_FALSE; }
    strcpy(asset, ASSET_DIR);
    strcat(asset, path + prefixLen);
    data = read_asset(env, am, asset, &len);
    free(asset);
    if (!data) { free(path); return JNI_FALSE; }

    file = bd_parse(data, len);
    free(data);
    if (!file) { free(path); return JNI_FALSE; }
    if (!store_file(path, file)) { bd_free(file); free(path); return JNI_FALSE; }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_am_ddplay_PlayContext_hasFileJNI(JNIEnv *env, jclass cls, jstring path)
{
    (void)cls;
    return lookup_file(env, path) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_am_ddplay_PlayContext_getFileCountJNI(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return s_fileCount;
}

JNIEXPORT jint JNICALL Java_com_am_ddplay_PlayContext_getFileIndexCountJNI(JNIEnv *env, jclass cls,
                                                                          jstring path)
{
    BdFile *f = lookup_file(env, path);
    (void)cls;
    return f ? f->caveCount : 0;
}

JNIEXPORT jint JNICALL Java_com_am_ddplay_PlayContext_getFileLevelCountJNI(JNIEnv *env, jclass cls,
                                                                          jstring path)
{
    BdFile *f = lookup_file(env, path);
    (void)cls;
    return f ? f->levels : 0;
}

/* ------------------------------------------------------------------------------------------ */
/* JNI: game                                                                                  */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT jintArray JNICALL Java_com_am_ddplay_PlayContext_getCavePreviewAndPlayJNI(JNIEnv *env, jclass cls,
                                                                                    jstring path, jint index,
                                                                                    jint level, jboolean isGame)
{
    BdFile *f = lookup_file(env, path);
    const CaveDef *cave;
    jint *values;
    jintArray array;
    int count;
    (void)cls;

    if (!f || index < 0 || index >= f->caveCount || level < 0 || level >= f->levels) return NULL;
    cave = &f->caves[index];
    count = 2 + cave->width * cave->height;
    values = malloc((size_t)count * sizeof(jint));
    if (!values) return NULL;
    cave_draw(cave, values);
    if (isGame && !game_start(&s_game, cave, index, level)) { free(values); return NULL; }
    array = new_int_array(env, values, count);
    free(values);
    return array;
}

JNIEXPORT void JNICALL Java_com_am_ddplay_PlayContext_setGameSettingsJNI(JNIEnv *env, jclass cls,
                                                                         jboolean safeImpact, jboolean safeFlyTouch,
                                                                         jboolean pushImmediately)
{
    (void)env; (void)cls;
    s_settings.safeImpact = safeImpact ? 1 : 0;
    s_settings.safeFlyTouch = safeFlyTouch ? 1 : 0;
    s_settings.pushImmediately = pushImmediately ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_am_ddplay_PlayContext_updateGameJNI(JNIEnv *env, jclass cls, jint control)
{
    (void)env; (void)cls;
    game_tick(&s_game, control);
}

JNIEXPORT jintArray JNICALL Java_com_am_ddplay_PlayContext_drawGameJNI(JNIEnv *env, jclass cls)
{
    jint *values;
    jintArray array;
    int count;
    (void)cls;
    if (!s_game.running) return NULL;
    count = 2 + s_game.width * s_game.height;
    values = malloc((size_t)count * sizeof(jint));
    if (!values) return NULL;
    game_draw(&s_game, values);
    array = new_int_array(env, values, count);
    free(values);
    return array;
}

JNIEXPORT jint JNICALL Java_com_am_ddplay_PlayContext_getGameModeJNI(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return s_game.running ? s_game.mode : MODE_INITIAL;
}

JNIEXPORT jint JNICALL Java_com_am_ddplay_PlayContext_getGameDiamondCountJNI(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return s_game.running ? s_game.diamonds : 0;
}

JNIEXPORT jint JNICALL Java_com_am_ddplay_PlayContext_getGameDiamondLimitJNI(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return s_game.running ? s_game.diamondsRequired : 0;
}

JNIEXPORT jboolean JNICALL Java_com_am_ddplay_PlayContext_isGameSuccessJNI(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return (s_game.running && s_game.success) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_am_ddplay_PlayContext_tryGameReplayJNI(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    game_try_replay(&s_game);
}

JNIEXPORT jint JNICALL Java_com_am_ddplay_PlayContext_getGameSoundFxMaskJNI(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return s_game.running ? s_game.fx : 0;
}

JNIEXPORT jint JNICALL Java_com_am_ddplay_PlayContext_getGameSoundBgMaskJNI(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return game_bg_mask(&s_game);
}
