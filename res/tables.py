# The game's data tables, read by res/make.py. Each table is written in the order its loader
# reads it; the names are the loaders' own (first commit) with the meaning the code gives them.
# Positions and sizes are pixels unless said otherwise; "fixed" means pixels * 1024.

# ---------------------------------------------------------------- sprite sets and 3.dat
#
# Every set is one plain single-colour PNG. A set with "frame" is listed in 3.dat and cut by
# Sprite.loadSpriteSet into grid[0] x grid[1] frames of that size (row by row), then "extra"
# frames are added: (flags, frame) a transformed copy (1 mirror, 2 flip, 8 and 16 turn), or
# (4, overlay frame, base frame) a pair. A set without "frame" is one whole image ("size").
# pack: all (a sets), misc (m sets), env1 (o sets, levels 0-4), env2 (i sets, levels 5-9).

def s(name, pack, colour, frame=None, grid=(1, 1), size=None, extra=()):
    return {"name": name, "pack": pack, "colour": colour, "frame": frame, "grid": grid,
            "size": size, "extra": list(extra)}

SPRITE_SETS = [
    # all.pak, Sprite.spriteTable 0..22 (GameEngine calls them commonSprites)
    s("a00", "all", (255, 255, 255), frame=(8, 6), grid=(2, 1)),     # 0 pause icon, 0/1 menu arrows
    s("a01", "all", (60, 110, 220), frame=(24, 20), grid=(8, 2)),    # the player's body (PLAYER_FRAMES)
    s("a02", "all", (255, 230, 90), frame=(13, 4), grid=(8, 1)),     # shot 0 (13x4 box)
    s("a03", "all", (255, 180, 60), frame=(13, 4), grid=(8, 1)),     # shot 1
    s("a04", "all", (255, 120, 40), frame=(13, 4), grid=(8, 1)),     # shot 2
    s("a05", "all", (255, 255, 255), size=(5, 5)),                   # energy bar icon
    s("a06", "all", (150, 120, 90), frame=(16, 16), grid=(8, 1)),    # level object (type 0)
    s("a07", "all", (170, 170, 170), frame=(8, 8), grid=(4, 1)),     # smoke
    s("a08", "all", (255, 90, 90), frame=(6, 6), grid=(8, 1)),       # shots 9-13
    s("a09", "all", (255, 255, 160), frame=(16, 16), grid=(8, 1)),   # weapon overlay, 4 a side
    s("a10", "all", (255, 140, 0), frame=(16, 16), grid=(8, 1)),     # bullet, blast
    s("a11", "all", (255, 200, 0), frame=(16, 16), grid=(8, 1)),     # shots 3, 5, 6; blast
    s("a12", "all", (200, 255, 120), frame=(8, 8), grid=(8, 1)),     # shot 4
    s("a13", "all", (255, 255, 200), frame=(8, 8), grid=(8, 2)),     # muzzle and spark frames
    s("a14", "all", (140, 160, 255), frame=(2, 2), grid=(3, 1)),     # menu particles
    s("a15", "all", (255, 255, 255), frame=(4, 7), grid=(11, 1)),    # digits 0-9 and ':'
    s("a16", "all", (90, 230, 120), frame=(10, 10), grid=(8, 2)),    # pickups and HUD icons
    s("a17", "all", (120, 200, 255), frame=(6, 6), grid=(4, 1)),     # power ring
    s("a18", "all", (255, 120, 200), frame=(8, 8), grid=(8, 1)),     # shot 7
    s("a19", "all", (255, 250, 220), frame=(8, 8), grid=(8, 1)),     # fire frames, shot 15
    s("a20", "all", (255, 120, 120), frame=(6, 6), grid=(4, 1)),     # power ring, strong
    s("a21", "all", (255, 60, 60), size=(12, 12)),                   # alert icon
    s("a22", "all", (255, 255, 255), frame=(14, 9), grid=(2, 1)),    # OK and back icons

    # misc.pak, Sprite.miscSprites 0..10
    s("m00", "misc", (40, 60, 120), size=(96, 32)),                  # logo
    s("m01", "misc", (255, 160, 255), frame=(8, 8), grid=(8, 1)),    # shot 8 (level index 9)
    s("m02", "misc", (160, 255, 255), frame=(8, 8), grid=(8, 1)),    # shot 14 (level index 8)
    s("m03", "misc", (70, 120, 230), frame=(16, 16), grid=(8, 1)),   # character 0: face, head
    s("m04", "misc", (70, 200, 120), frame=(16, 16), grid=(8, 1)),   # character 1
    s("m05", "misc", (220, 170, 60), frame=(16, 16), grid=(8, 1)),   # character 2
    s("m06", "misc", (120, 40, 120), frame=(40, 40), grid=(8, 1)),   # the boss; the voice's face
    s("m07", "misc", (200, 80, 60), frame=(24, 24), grid=(8, 2)),    # enemy
    s("m08", "misc", (160, 60, 60), frame=(24, 24), grid=(8, 2)),    # enemy; the partner's face
    s("m09", "misc", (110, 110, 140), frame=(24, 16), grid=(8, 1)),  # flying enemy
    s("m10", "misc", (30, 40, 90), size=(120, 48)),                  # title

    # env1.pak, Sprite.hudSprites 0..4 (levels 0-4, theme 0)
    s("o00", "env1", (110, 150, 110), size=(96, 48)),                # backdrop, scrolls slowly
    s("o01", "env1", (90, 120, 70), size=(96, 24)),                  # ground layer
    s("o02", "env1", (180, 90, 50), frame=(24, 24), grid=(8, 2)),    # enemy
    s("o03", "env1", (150, 150, 150), frame=(16, 16), grid=(4, 1)),  # gun post
    s("o04", "env1", (120, 90, 60), frame=(16, 16), grid=(8, 2)),    # tiles (see TILES[0])

    # env2.pak, Sprite.itemSprites 0..3 (levels 5-9, theme 3)
    s("i00", "env2", (60, 50, 80), size=(96, 24)),                   # ground layer
    s("i01", "env2", (130, 130, 170), frame=(16, 16), grid=(8, 1)),  # level object (type 1)
    s("i02", "env2", (170, 70, 140), frame=(24, 24), grid=(8, 2)),   # enemy
    s("i03", "env2", (90, 80, 110), frame=(16, 16), grid=(8, 3)),    # tiles (see TILES[3])
]

# ---------------------------------------------------------------- levels (2.dat head)
# File names, opened as "_" + name: 0-4 from env1.pak, 5-9 from env2.pak. Each is
# res/levels/NAME.txt.
LEVEL_FILES = ["l0", "l1", "l2", "l3", "l4", "l5", "l6", "l7", "l8", "l9"]

# ---------------------------------------------------------------- the player (1.dat, 2.dat)
# Per playable character (GameEngine.characterIndex 0-2; names are texts 36-38):
# health, walk speed (fixed per frame), jump speed (fixed, up), unused.
PLAYERS = [
    (100, 3072, 15000, 0),
    (80, 3584, 15500, 0),
    (120, 2560, 14500, 0),
]

# Body frames of a01 used by the player's animation set (28). Each frame gets the head frame
# drawn over it (from the character's own set m03-m05) and where the head sits (dx, dy).
PLAYER_FRAMES = [
    # frame: (head frame, dx, dy)
    (0, 4, -12), (0, 4, -13), (0, 4, -12), (0, 4, -13),      # 0-3 walk left
    (1, 4, -12), (1, 4, -13), (1, 4, -12), (1, 4, -13),      # 4-7 walk right
    (0, 4, -12), (1, 4, -12),                                # 8, 9 stand left, right
    (2, 4, -12), (2, 4, -11), (3, 4, -12), (3, 4, -11),      # 10-13 rise/fall left, right
    (4, 4, -10), (5, 4, -10),                                # 14, 15 hit left, right
]
PLAYER_HEADS_TYPE2 = [(dx, dy + 1) for _, dx, dy in PLAYER_FRAMES]   # character 2 is taller
KNOCKED_LEFT = [14, 14]    # frames when a shot flying left knocks the player out (flying, lying)
KNOCKED_RIGHT = [15, 15]   # otherwise

# ---------------------------------------------------------------- weapons (2.dat)
# A weapon is what a character fires: the player starts with 0, pickups hand over others with
# their value as ammunition, enemies use the one in their ENEMIES row. Fields:
#   shot     shot type made (GameObject.spawnShot: 0-2 player bullets, 3 flame, 4 grenade,
#            5/6 debris, 7 rocket, 8 level-10 shot, 9-13 power shots, 14 level-9 shot, 15 spark)
#   muzzle   start/firing/end muzzle frames in a13: (facing right, facing left) each
#   jitter   random muzzle offset x, y
#   times    start ms, ms between shots, end ms, ms before the next burst, shots per burst
#   hold     keeps firing while the key is held
#   icon     HUD icon frame in a16 (-1 none)
def w(shot, times, hold=True, icon=-1, muzzle=((0, 1), (2, 3), (4, 5)), jitter=(0, 0)):
    return dict(shot=shot, times=times, hold=hold, icon=icon, muzzle=muzzle, jitter=jitter)

WEAPONS = [
    w(0, (0, 100, 60, 220, 1)),                  # 0 the player's gun
    w(1, (0, 80, 40, 120, 2), icon=0),           # 1 quick gun (pickup frame 0)
    w(2, (0, 120, 60, 300, 1), icon=1),          # 2 heavy gun (pickup frame 1)
    w(3, (0, 60, 60, 200, 3), icon=2,            # 3 flame, drawn with sparks (pickup frame 2)
      muzzle=((6, 7), (6, 7), (6, 7))),
    w(4, (100, 100, 100, 600, 1), icon=3),       # 4 grenades (pickup frame 3)
    w(13, (0, 100, 60, 250, 1), icon=4),         # 5 power gun (pickup frame 4)
    w(7, (300, 200, 200, 15000, 1), jitter=(0, 6)),  # 6 the boss's rockets
    w(9, (200, 150, 100, 900, 1)),               # 7 enemy gun
    w(10, (100, 100, 100, 1200, 1)),             # 8 gun post (8-17 draw an a09 overlay and
    w(11, (100, 100, 100, 900, 1)),              # 9 soldier's gun    fire at its frame 2)
    w(12, (100, 100, 100, 900, 1)),              # 10 heavy's gun
    w(11, (100, 100, 100, 800, 1)),              # 11-18 unused (19 must exist)
    w(11, (100, 100, 100, 800, 1)),
    w(12, (100, 100, 100, 800, 1)),
    w(12, (100, 100, 100, 800, 1)),
    w(13, (100, 100, 100, 800, 1)),
    w(13, (100, 100, 100, 800, 1)),
    w(9, (100, 100, 100, 800, 1)),
    w(9, (100, 100, 100, 800, 1)),
    w(15, (0, 150, 100, 900, 1)),                # 19 spark thrower, FIRE_FRAMES (flyers)
]
assert len(WEAPONS) == 20
# The player's weapons (0 and those of pickup frames 0-4) must be 0-6: the hit counts have 7.
FIRE_FRAMES = [0, 1, 2, 3, 4, 5]          # weapon 19, frames of a19; fires at the last but one
SPARKS_LEFT = [8, 9, 10]                  # weapon 3, frames of a13
SPARKS_RIGHT = [11, 12, 13]

# Power shots 9-13 (levels 0-4; 9-12 are the enemies' guns, 13 the power gun): damage, speed
# px/frame, health change per frame (a shot starts at 255 and is gone at 0).
POWER_SHOTS = [(8, 8, -20), (10, 9, -18), (12, 10, -16), (15, 11, -14), (40, 12, -12)]

# ---------------------------------------------------------------- pickups (2.dat)
# A level's drop (res/levels) names an item type; the type picks a pickup frame of a16, and the
# frame says what collecting does: 0-4 hand over WEAPON_OF_PICKUP[frame] with the drop's value
# as ammunition, 5 full health, 6 shield (5 s), 7 power (10 s), 8 energy full, 9 one more life.
ITEM_FRAME = [
    0,   # 0 (nothing is dropped)
    0,   # 1 quick gun
    1,   # 2 heavy gun
    2,   # 3 flame
    3,   # 4 grenades
    4,   # 5 power gun
    5,   # 6 full health
    6,   # 7 shield
    7,   # 8 power
    8,   # 9 energy full
    9,   # 10 one more life
    8,   # 11 energy full (second kind)
    0,   # 12 (a drop of type 12 is a falling blast, not a pickup)
    5,   # 13 full health (second kind)
    0,   # 14 (nothing is dropped)
]
WEAPON_OF_PICKUP = [1, 2, 3, 4, 5]

# ---------------------------------------------------------------- enemies (1.dat, 2.dat)
# Enemy kind k is a spawn group's param - 3; the first value of a phase is its WEAPONS entry.
# Art: 0 i02, 1 o02, 2 m08, 3 m07, 5 o03 (a gun post), 6 m09 (flying); kind 4 has none and is
# not used; param 10 is the boss (m06). Walkers see the player from beyond the screen's width,
# so no wave is left wandering off.
def ph(weapon, walk, jump, detect, attack, chase, pause, health, rules, fast=0):
    return dict(anim=weapon, moveX=walk, moveY=jump, detect=detect, attack=attack, chase=chase,
                pause=pause, health=health, fast=fast, rules=rules)

ENEMIES = [
    # box w, box h, muzzle x, muzzle y, death debris (0-3), kill points per phase, 3 phases
    dict(box=(20, 22), muzzle=(2, 12), debris=1, points=(100, 150, 200, 200), phases=[
        ph(7, 1, 5, 300, 70, 2000, 1200, 40, 0), ph(7, 2, 4, 300, 80, 2500, 900, 60, 0),
        ph(7, 2, 3, 300, 90, 3000, 700, 80, 0)]),
    dict(box=(20, 22), muzzle=(2, 12), debris=1, points=(100, 150, 200, 200), phases=[
        ph(7, 1, 5, 300, 70, 2000, 1200, 40, 0), ph(7, 2, 4, 300, 80, 2500, 900, 60, 0),
        ph(7, 2, 3, 300, 90, 3000, 700, 80, 0)]),
    dict(box=(20, 22), muzzle=(2, 12), debris=2, points=(150, 200, 300, 300), phases=[
        ph(9, 1, 10, 300, 80, 2500, 1000, 50, 0), ph(9, 2, 11, 300, 90, 3000, 800, 60, 0),
        ph(9, 2, 12, 300, 100, 3000, 600, 80, 0)]),
    dict(box=(20, 22), muzzle=(2, 10), debris=3, points=(200, 300, 400, 400), phases=[
        ph(10, 1, 9, 300, 110, 3000, 1200, 70, 0), ph(10, 1, 10, 300, 120, 3000, 1000, 90, 0),
        ph(4, 1, 10, 300, 130, 3500, 800, 110, 0)]),
    dict(box=(20, 22), muzzle=(2, 12), debris=0, points=(100, 100, 100, 100), phases=[
        ph(7, 1, 8, 300, 60, 2000, 1000, 40, 0), ph(7, 1, 8, 300, 60, 2000, 1000, 40, 0),
        ph(7, 1, 8, 300, 60, 2000, 1000, 40, 0)]),
    dict(box=(14, 14), muzzle=(0, 8), debris=2, points=(150, 200, 250, 250), phases=[
        ph(8, 0, 0, 160, 150, 2500, 1500, 50, 1), ph(8, 0, 0, 180, 170, 3000, 1200, 70, 1),
        ph(8, 0, 0, 200, 190, 3000, 900, 90, 1)]),
    dict(box=(21, 14), muzzle=(0, 4), debris=3, points=(200, 250, 300, 300), phases=[
        ph(19, 2, 1, 300, 140, 3000, 1000, 40, 0), ph(19, 2, 1, 300, 150, 3000, 900, 50, 0),
        ph(19, 2, 1, 300, 0, 4000, 800, 60, 0)]),   # phase 2, the boss's flyer, never fires
]
# Gun posts (kind 5) step through hidden, rising, firing, sinking, this many ms each, by phase.
POST_DELAYS = [900, 700, 500]
# Walkers of kinds 0/1 pick their frame from these indices into their animation (set 6):
# stunned L/R, walking left lo/hi, turning L/R, after stun L/R, walking right lo/hi.
WALKER_FRAMES = [0, 6, 1, 2, 1, 5, 2, 4, 4, 5]

# AI rule sets (Character.computeFlags): each rule is (condition flags, weights). A flag n > 0
# must hold, n <= 0 means flag -n must not; no flags always matches. Weights: left, right,
# stand, jump (> 0), 1 = do not fire. Flags: 4 blocked, 9 own health low, 13 has a target,
# 20/21 target left/right, 25 target in range, 28/29 facing left/right, 30/31 inside the view.
RULE_SETS = [
    [   # 0: walk at the target, stop and fire in range, patrol in view, jump when blocked
        ([13, 20], (4, 0, 0, 0, 0)),
        ([13, 21], (0, 4, 0, 0, 0)),
        ([13, 25], (0, 0, 9, 0, 0)),
        ([-13, 28], (2, 0, 1, 0, 0)),
        ([-13, 29], (0, 2, 1, 0, 0)),
        ([-13, -30], (0, 5, 0, 0, 0)),
        ([-13, -31], (5, 0, 0, 0, 0)),
        ([4], (0, 0, 0, 1, 0)),
    ],
    [   # 1: stand still (gun posts)
        (None, (0, 0, 1, 0, 0)),
    ],
]

# ---------------------------------------------------------------- tiles (2.dat)
# Per theme, per tile (= frame of o04 / i03): solid (blocks the way, and the topmost solid
# tile of a column is its ground row), stand (caught from above: feet rest 10 px into the
# cell; walkers of kinds 0/1 count it as ground), shape (0 flat, 1-3 rising, 4-6 falling,
# -1 none), variant (a second look at the end of the tile set; none here).
# Feet rest 10 px into the cell they stand in, and a solid tile there blocks walking and
# jumping; the topmost solid tile of a column is where feet come to rest. So the levels use no
# solid tiles: the floor is the bottom row (a column without solid tiles has its ground there)
# and everything higher is planks.
def tile(solid=False, stand=False, shape=-1):
    return (solid, stand, shape, False)

FLOOR, FILL, BLOCK, PLANK = 0, 1, 2, 3
KINDS = [tile(False, True, 0), tile(True, False, 0), tile(True, False, 0), tile(False, True, 0)]
TILES = {
    0: KINDS + [tile() for _ in range(12)],
    3: KINDS + [tile() for _ in range(20)],
}
SURFACE_TILE = {0: FLOOR, 3: FLOOR}
GROUND_LAYER_OFFSET = [0, 0, 0, 0]      # per theme: the ground layer image's drop below row 0

# ---------------------------------------------------------------- dialog faces (2.dat)
# Face of each character, and of the partner who speaks as "$2" (face 6: m08, loaded in levels
# 4, 5, 8 and 9 of the menu; the voice "$1" uses m06, loaded in the last level only).
FACES = [1, 2, 3, 6]
PARTNER = [3, 3, 3]

# ---------------------------------------------------------------- animation sets (2.dat)
# 29 sets of frame lists (GameObject.animationSets). Slots: 0 walk L, 1 walk R, 2 stand L,
# 3 stand R, 4/5 landing L/R, 6 rise L, 7 fall L, 8 rise R, 9 fall R, 10/11 hit L/R.
# "all" fills slots 0-3 and 6-9; "L"/"R" give the left/right slots their own lists.
def anim(all_, **slots):
    return {"shared": all_, "share_6_9": True, "slots": {int(k[1:]): v for k, v in slots.items()}}

def lr(left, right):
    return anim(left, s1=right, s3=right, s8=right, s9=right)

STATE_ANIMATIONS = [
    anim([0, 1]),                           # 0 level object type 0 (a06)
    anim([0, 1, 2, 3]),                     # 1 level object type 1 (i01)
    anim([4]),                              # 2 its wreck
    anim([0, 1, 2, 3, 4, 5, 6, 7]),         # 3 debris (a11)
    anim([0, 1, 2, 3, 4, 5, 6, 7]),         # 4 debris left (a10)
    anim([7, 6, 5, 4, 3, 2, 1, 0]),         # 5 debris right (a10)
    anim([0, 1, 2, 3, 4, 5, 6]),            # 6 walkers, kinds 0/1 (frames 0-6 only)
    anim([0, 1], s1=[2, 3], s2=[4], s3=[5], s6=[6], s7=[6], s8=[7], s9=[7],
         s10=[8], s11=[9]),                 # 7 enemies, kinds 2/3
    anim([0]), anim([0]), anim([0]), anim([0]), anim([0]),     # 8-12 (not used)
    anim([0]), anim([0]), anim([0]), anim([0]), anim([0]),     # 13-17 (not used)
    anim([0, 1]),                           # 18 power shots (a08)
    anim([0, 1]),                           # 19 shot 14 (m02)
    lr([0, 1], [2, 3]),                     # 20 shot 0 (a02)
    lr([0, 1], [2, 3]),                     # 21 shot 1 (a03)
    lr([0, 1], [2, 3]),                     # 22 shot 2 (a04)
    anim([0, 1, 2, 3]),                     # 23 shot 3, flame (a11)
    anim([0, 1], s1=[2, 3]),                # 24 shot 4, grenade (a12)
    anim([4, 5, 6, 7]),                     # 25 shots 5/6, debris (a11)
    lr([0, 1], [2, 3]),                     # 26 shot 7, rocket (a18)
    anim([0, 1]),                           # 27 shot 8 (m01)
    anim([0, 1, 2, 3], s1=[4, 5, 6, 7], s2=[8], s3=[9], s6=[10], s7=[11], s8=[12], s9=[13],
         s10=[14], s11=[15]),               # 28 the player (a01)
]

# ---------------------------------------------------------------- 1.dat, as GameObject.loadData reads it
ENEMY_BOXES = [list(p) for p in PLAYERS]          # first block: 4 shorts per player type
ENEMY_KINDS = [{"frames": 0, "phases": e["phases"]} for e in ENEMIES]
RULE_SET_INDEX = [0] * 9                          # read, not used

# ---------------------------------------------------------------- 2.dat, in the order GameEngine.run reads it
# (name in GameEngine.run / name the code reads it by, form, values). Tables no code reads
# hold one 0 so that none is left null.
UNREAD = [0]
GAME_TABLES = [
    ("typeWidths/unitBoxes: box w+3, h per enemy kind", "bytes",
     [v for e in ENEMIES for v in (e["box"][0] + 3, e["box"][1])]),
    ("typeHeights/typeFrameIndex: pickup frame per item type", "bytes", ITEM_FRAME),
    ("typeHealth/typeBytes", "bytes", UNREAD),
    ("typeScores/sinTable: 1024 cos(i deg), i = 0..90", "ints",
     [round(1024 * __import__("math").cos(__import__("math").radians(i))) for i in range(91)]),
    ("typeAnimations/killScores: points per enemy kind and phase", "short_arrays",
     [list(e["points"]) for e in ENEMIES]),
    ("typeSpeeds/deathKinds: debris per enemy kind", "bytes", [e["debris"] for e in ENEMIES]),
    ("typeJumpHeights/unitMuzzles: muzzle x, y per enemy kind", "bytes",
     [v for e in ENEMIES for v in e["muzzle"]]),
    ("typeOffsets/muzzleJitter: muzzle jitter x, y per weapon", "shorts",
     [v for x in WEAPONS for v in x["jitter"]]),
    ("typeGravity/bonusTable", "ints", UNREAD),
    ("typeAcceleration/thresholds", "ints", UNREAD),
    ("typeRanges/shortTableB", "shorts", UNREAD),
    ("typeDamage/hitActions: weapon of pickup frames 0-4", "bytes", WEAPON_OF_PICKUP),
    ("typeFlags/walkerFrames: walker frames", "bytes", WALKER_FRAMES),
    ("typeFrameSequences/muzzleFrames: muzzle frames, 3 per weapon", "byte_arrays",
     [list(m) for x in WEAPONS for m in x["muzzle"]]),
    ("typeSounds/pickupTable", "bytes", UNREAD),
    ("typeDelays/timeTable: 5 times per weapon", "longs", [v for x in WEAPONS for v in x["times"]]),
    ("typeSolid/fireWhileHeld: weapon fires while held", "booleans", [x["hold"] for x in WEAPONS]),
    ("typeLayers/headFrames: head frame per body frame", "bytes", [f[0] for f in PLAYER_FRAMES]),
    ("typeSpriteSets/tableI", "bytes", UNREAD),
    ("typeDrops/tableJ", "bytes", UNREAD),
    ("surfaceTiles: per theme", "bytes", [SURFACE_TILE.get(t, 0) for t in range(4)]),
    ("tileVariantsTheme0", "booleans", [t[3] for t in TILES[0]]),
    ("solidTilesTheme0", "booleans", [t[0] for t in TILES[0]]),
    ("tileFlagsTheme0", "booleans", [t[1] for t in TILES[0]]),
    ("tileDataTheme0", "bytes", [t[2] for t in TILES[0]]),
    ("tileVariantsTheme3", "booleans", [t[3] for t in TILES[3]]),
    ("solidTilesTheme3", "booleans", [t[0] for t in TILES[3]]),
    ("tileFlagsTheme3", "booleans", [t[1] for t in TILES[3]]),
    ("tileDataTheme3", "bytes", [t[2] for t in TILES[3]]),
    ("characterPortraits", "bytes", FACES),
    ("partnerIndices", "bytes", PARTNER),
    ("effectFrames/damages: power shots", "bytes", [p[0] for p in POWER_SHOTS]),
    ("effectSpeeds/speeds", "bytes", [p[1] for p in POWER_SHOTS]),
    ("effectLife/decays", "bytes", [p[2] for p in POWER_SHOTS]),
    ("effectSprites/weapon19Frames: fire frames", "bytes", FIRE_FRAMES),
    ("effectFlags/sparksLeft: sparks, facing left", "bytes", SPARKS_LEFT),
    ("effectColors/sparksRight: sparks, facing right", "bytes", SPARKS_RIGHT),
    ("pathPoints/headOffsets: head offset per body frame", "int_arrays",
     [[dx, dy] for _, dx, dy in PLAYER_FRAMES]),
    ("pathTimes/headOffsetsType2: the same for character 2", "int_arrays", [list(v) for v in PLAYER_HEADS_TYPE2]),
    ("itemValues/tableC", "bytes", UNREAD),
    ("itemSprites/weaponIcons: HUD icon per weapon", "bytes", [x["icon"] for x in WEAPONS]),
    ("itemFlags/tableE", "bytes", UNREAD),
    ("weaponDamage/knockedLeftFrames: knocked out, shot from the right", "bytes", KNOCKED_LEFT),
    ("weaponSpeeds/knockedRightFrames: knocked out, otherwise", "bytes", KNOCKED_RIGHT),
    ("weaponRanges/weaponShots: shot type per weapon", "bytes", [x["shot"] for x in WEAPONS]),
    ("weaponCooldowns/gunStateDelays: gun post delays per phase", "ints", POST_DELAYS),
    ("weaponRecoil/tableH", "ints", UNREAD),
    ("themeGroundOffsets", "bytes", GROUND_LAYER_OFFSET),
    ("themeMusic/tableN", "bytes", UNREAD),
]
