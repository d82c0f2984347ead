/*
 * Game entities use fixed-point coordinates (pixels shifted left by 10) with y growing upward. The
 * class covers shots, debris, smoke, pickups and effects, serves as the base of Character, and
 * holds the static level tables they all read. initLevel must run before anything moves, because
 * move reads the tile map, tile flags and slopeTable it binds. Each frame, update() dispatches on
 * kind, usually through move(speedX, speedY). That adds gravity, picks a collision list by team,
 * traces the object through the tile grid and then calls updateCollisions, which calls onCollide
 * on hits. Objects leave through remove(), which queues them; destroy() unlinks them and runs
 * kind-specific follow-ups such as debris, smoke or reactivating the node that spawned them.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameObject {

	/**
	 * When true, update() removes a kind 3 shot as soon as it is on the ground. Shot types 3, 5
	 * and 6 clear it, so they keep flying after touching ground.
	 */
	public boolean	removeOnLanding	= true;

	/**
	 * Set for shot types 3, 5 and 6. onCollide then keeps the shot alive after a hit, and a team 0
	 * owner gets 1 energy per hit instead of 2.
	 */
	public boolean	hostile;

	/**
	 * Marks that this shot has already added its hit to shotsHit and pendingScore, so a shot
	 * touching several targets is scored once.
	 */
	public boolean	flag;

	/**
	 * Shot type given to spawnShot, except that types 10 to 13 are stored as 9. update(),
	 * updateAnimation() and destroy() all switch on it.
	 */
	public byte	subKind	= 0;

	/**
	 * Index into shotsFired and shotsHit. It is set only for shots whose owner is the engine's
	 * player; -1 means the shot records no statistics.
	 */
	public byte	weaponIndex	= -1;

	/**
	 * Damage a kind 3 shot deals on contact. remove() zeroes it, and onCollide ignores shots at
	 * zero, so a queued shot can no longer hurt anything.
	 */
	public int	hitDamage;

	/**
	 * Per-tick shot speed that update() passes to move(); spawnShot negates it when dirFlag is 1.
	 */
	public int	shotVelX;

	public int	shotVelY;

	/**
	 * Time of the last debris puff from a subKind 7 shot, compared against reloadTime.
	 */
	public long	lastFireTime;

	/**
	 * Object that fired this shot. onCollide never hits it, and a team 0 parent gains energy from
	 * the shot's hits.
	 */
	public GameObject	parent;

	/**
	 * Sprite group chosen by the (owner, type, hp) constructor. Type 1 reads it from
	 * Sprite.itemSprites, every other type from Sprite.spriteTable.
	 */
	public static final byte[]	typeToClass	= { 6, 1, -1, -1 };

	/**
	 * Per level theme (0-3): map rows the camera may show below row 0 (Sprite.maxScrollRows), the
	 * height kept clear of sky for the backdrop (Sprite.skyBottom) and the sky colour.
	 */
	public static final byte[]	areaBandHeight	= { 1, 0, 0, 1 }, areaOffset = { 32, 0, 0, 0 };

	public static final int[]	areaSkyColor	= { 0x5A8CD2, 0, 0, 0x281E46 };

	public static byte[]	unitBoxes;

	/**
	 * Per-weapon counters for the current level, indexed by weaponIndex; recordLevel adds them
	 * into the totals and clears them.
	 */
	public static final int[]	shotsFired	= new int[7];

	public static final int[]	shotsHit	= new int[7];

	/**
	 * Running sums across levels; only resetStats clears them.
	 */
	public static final int[]	totalShotsFired	= new int[7];

	public static final int[]	totalShotsHit	= new int[7];

	/**
	 * Left limit in fixed-point for a team 0 kind 1 object in move(); initLevel resets it to 0 and
	 * cameraMaxX to levelWidth.
	 */
	public static int	cameraMinX;

	public static int	sceneOffset;

	public static int	cameraMaxX;

	public static int	baseHeight;

	/**
	 * Map width in fixed-point; move() holds every object except a team 0 kind 1 inside
	 * 0..levelWidth, and update() kills a shot that reaches either edge.
	 */
	public static int	levelWidth;

	/**
	 * Map height in fixed-point. move() does no terrain lookups at or above it, so an object that
	 * high passes through nothing.
	 */
	public static int	levelHeight;

	/**
	 * Guard so initLevel builds slopeTable only once; after the first build it holds 10240.
	 */
	public static int	tableVersion;

	/**
	 * Number of live kind 4 debris objects. spawnBulletEx refuses new ones at 5 unless forced, and
	 * destroy() decrements the count, so each debris object must be destroyed exactly once.
	 */
	public static int	activeProjectiles;

	/**
	 * Number of live kind 6 smoke objects. spawnSmoke refuses a new one while it is 2, and
	 * destroy() decrements it.
	 */
	public static int	activeDrones;

	/**
	 * Frame number shown for each pickup type, read by the pickup constructor.
	 */
	public static byte[]	typeFrameIndex;

	public static byte[]	typeBytes;

	/**
	 * For each tile type, the slopeTable row that gives its surface, or -1 for none; bound to the
	 * engine's theme tile array.
	 */
	public static byte[]	slopeIndex;

	/**
	 * Tile map indexed [cellX][cellY] in cells 16384 fixed-point units wide and high. -1 means
	 * empty, and row 0 is the lowest row, since y grows upward.
	 */
	public static byte[][]	terrain;

	/**
	 * For each set, an array of frame sequences; setAnimationSet copies one set into animationSet.
	 */
	public static byte[][][]	animationSets;

	/**
	 * Tile types whose top surface follows a slopeTable curve.
	 */
	public static boolean[]	slopeTypes;

	/**
	 * Tile types that stop movement in move().
	 */
	public static boolean[]	blockedTypes;

	/**
	 * For each column, the row move() treats as ground; the surface of that row is used even if
	 * its tile is empty.
	 */
	public static byte[]	groundHeights;

	/**
	 * Score indexed by [unitType][phase], added when a player's shot kills a kind 5 Character.
	 */
	public static short[][]	killScores;

	/**
	 * Seven rows of 16 surface heights, each a fixed-point offset from the bottom of a cell,
	 * indexed by the pixel column inside the cell.
	 */
	public static int[][]	slopeTable;

	/**
	 * Holds 91 entries for 0..90 degrees; sin and cos fold every other angle onto this range.
	 */
	public static int[]	sinTable;

	/**
	 * Engine of the current level, set by initLevel. Lists, clocks and the player are all reached
	 * through it.
	 */
	public static GameEngine	engine;

	public static Random	random	= new Random();

	/**
	 * When true, move(speedX, speedY) subtracts gravityStrength from the vertical speed before
	 * tracing, with the result floored at -15360.
	 */
	public boolean	affectedByGravity	= true;

	/**
	 * updateAnimation sets it true on the ground and false in the air. When it is false at the end
	 * of a sequence, the last frame is held instead of wrapping.
	 */
	public boolean	loopAnimation	= true;

	/**
	 * If false, move() skips updateCollisions and other objects' collision scans ignore this one.
	 */
	public boolean	collidable	= true;

	/**
	 * When true, move() applies the speed with no clamping, terrain or collision checks, and
	 * draw() shows animIndex as the frame.
	 */
	public boolean	fixedPosition;

	public boolean	onGround;

	public boolean	moving;

	public boolean	animated;

	/**
	 * Set while in the air, so that the first grounded update can pick landing sequence 4 or 5.
	 */
	public boolean	wasAirborne;

	public boolean	stunned;

	/**
	 * Set when move() clamps x at a level or camera edge; update() then drops a kind 3 shot's
	 * health to 0.
	 */
	public boolean	blockedByWall;

	/**
	 * Cleared at the start of each move() and set when a solid tile stopped a step; update()
	 * removes a shot that has it.
	 */
	public boolean	hitBlocked;

	/**
	 * For kind 7 type 1, marks that the chase timer from chaseStartTime is running.
	 */
	public boolean	chasing;

	public boolean	dead;

	/**
	 * Class code that update(), onCollide, destroy() and draw() switch on; setBounds sets it.
	 * Kinds 1, 5 and 12 are cast to Character where they are used.
	 */
	public byte	kind	= 0;

	/**
	 * Debris type (0 or 1) chosen in spawnBulletEx.
	 */
	public byte	projectileType;

	/**
	 * 2 after moving toward lower x and 5 after moving toward higher x; it selects the left or
	 * right animation sequences.
	 */
	public byte	facing	= 5;

	public byte	frameIndex;

	/**
	 * Frame used when there is no frame sequence or the object is fixed. Pickups use it as their
	 * pickup type in onCollide.
	 */
	public byte	animIndex;

	/**
	 * Shots skip targets on the same team. move(speedX, speedY) picks which list to collide
	 * against from the team.
	 */
	public byte	team	= 0;

	/**
	 * Set by a hitting shot to 2 when the shot moved toward lower x, else 5; startFleeing uses it
	 * to choose the knock-back side.
	 */
	public byte	direction;

	public byte	typeId;

	/**
	 * Stored as a signed byte; onCollide reads it back as 0..255.
	 */
	public byte	pickupValue;

	public byte	stepDir	= 1;

	/**
	 * Fixed-point x of the left edge. posY is the bottom edge, since draw() places the sprite's
	 * top at posY plus the height.
	 */
	public int	posX;

	public int	posY;

	/**
	 * Position before the latest move(); it gives the start of the swept box and of the
	 * wouldHitSwept path.
	 */
	public int	prevX;

	public int	prevY;

	public int	velX;

	public int	velY;

	public int	prevVelX;

	public int	prevVelY;

	/**
	 * Fixed-point size; halfWidth is half of width and marks the horizontal center used by the
	 * terrain trace.
	 */
	public int	width;

	public int	height;

	public int	halfWidth;

	/**
	 * Box from updateBoundingBox. The swept version covers both the previous and the current
	 * position.
	 */
	public int	boundLeft;

	public int	boundTop;

	public int	boundRight;

	public int	boundBottom;

	public int	maxHealth	= 255;

	/**
	 * The value -1 marks a pickup that damage() ignores. Shots lose healthDelta each update and
	 * pass what is left as the energy of their burst debris.
	 */
	public int	health	= 255;

	/**
	 * Added to health on every update for kinds 3 and 13. For example, -20 from 255 reaches -5 on
	 * the 13th update, and the shot is removed.
	 */
	public int	healthDelta	= -5;

	/**
	 * Extra vertical pixel shift applied to the main frame in draw().
	 */
	public int	frameOffset;

	/**
	 * Amount subtracted from the vertical speed on every move(speedX, speedY) while
	 * affectedByGravity is set.
	 */
	public int	gravityStrength	= 1500;

	/**
	 * Shortest travel to a hit found so far in the current updateCollisions scan. wouldHitSwept
	 * lowers it and compares against it.
	 */
	public int	lastDistX;

	public int	lastDistY;

	/**
	 * Taken from engine.realTime for team 0 and from engine.gameTime otherwise, at the start of
	 * each update.
	 */
	public long	currentTime;

	public long	stunStartTime;

	public long	stunDuration	= 600L;

	public long	frameStartTime;

	/**
	 * Milliseconds per animation frame. For kind 13, draw() shows this value as a number, and
	 * spawnEffect stores its ticks argument here.
	 */
	public long	frameDuration	= 70L;

	public long	chaseStartTime;

	public long	lastAttackTime;

	/**
	 * Per frame, the x and y pixel offsets of the overlay image.
	 */
	public int[][]	frameOffsets;

	/**
	 * Per frame, the index into overlayImages drawn over the main frame.
	 */
	public byte[]	overlayIndex;

	public byte[]	currentFrames;

	public byte[][]	animationSet;

	public Sprite[]	frameImages;

	public Sprite[]	overlayImages;

	/**
	 * List node that holds this object; destroy() unlinks the object from it.
	 */
	public SceneNode	cell;

	/**
	 * Scene node that produced this object; destroy() updates its state and reactivates it.
	 */
	public SceneNode	spawnOwner;

	/**
	 * Filled by loadData with four shorts per entry.
	 */
	public static short[]	playerStats;

	public static byte[]	mapIndices	= new byte[9];

	/**
	 * Sum of pendingScore over every level passed to recordLevel.
	 */
	public static long	totalScore;

	/**
	 * Sum of GameEngine.totalPlayTime over recorded levels.
	 */
	public static long	totalBonus;

	/**
	 * Score earned in the current level; recordLevel moves it into totalScore.
	 */
	public static long	pendingScore;

	/**
	 * Per unitType, chooses the debris type and smoke in onDeath.
	 */
	public static byte[]	deathKinds;

	public static byte[]	unitMuzzles;

	public static short[]	muzzleJitter;

	public static int[]	bonusTable;

	public static int[]	thresholds;

	public static short[]	shortTableB;

	/**
	 * For pickup animIndex 0 to 4, the action passed to Character.setAnimation along with the
	 * pickup value.
	 */
	public static byte[]	hitActions;

	public static int	overlayFrame;

	public static byte[]	walkerFrames;

	public static byte[][]	muzzleFrames;

	public static byte[]	pickupTable;

	public static long[]	timeTable;

	public static boolean[]	fireWhileHeld;

	public static int	maxSpeed	= 2048;

	public static byte[]	headFrames;

	public static int[][]	headOffsets;

	public static int[][]	headOffsetsType2;

	public static byte[]	tableC;

	public static byte[]	weaponIcons;

	public static byte[]	tableE;

	/**
	 * Frame sequences startFleeing gives a knocked-back Character, chosen by the side it was hit
	 * from.
	 */
	public static byte[]	knockedLeftFrames;

	public static byte[]	knockedRightFrames;

	public static byte[]	weaponShots;

	public static int[]	gunStateDelays;

	public static int[]	tableH;

	public static byte[]	tableI;

	public static byte[]	tableJ;

	public static byte[]	weapon19Frames;

	public static byte[]	sparksLeft;

	public static byte[]	sparksRight;

	public static byte[]	tableN;

	public static byte[]	tableO;

	/**
	 * Per level 0 to 4 (shot types 9 to 13): damage, speed in pixels and health decay.
	 */
	public static byte[]	damages;

	public static byte[]	speeds;

	public static byte[]	decays;

	public static byte[]	themeGroundOffsets;

	/**
	 * Milliseconds between forced debris puffs from a subKind 7 shot.
	 */
	public static long	reloadTime	= 200L;

	public int	timeLimit	= 60000;

	/**
	 * Remaps frame numbers 0 to 6 in draw() for kind 5 Characters of unitType 0 or 1.
	 */
	public static final byte[]	flipIndex	= { 0, 0, 1, 0, 2, 2, 2 };

	/**
	 * Per set, the condition bytes of each entry; ruleWeights holds five weights of 0..255 for
	 * each entry.
	 */
	public static byte[][][]	ruleConditions;

	public static short[][][]	ruleWeights;

	/**
	 * Filled by loadData, one entry per sprite; unitStats and unitRanges hold three rows of five
	 * values for each.
	 */
	public static byte[]	frameCounts;

	public static byte[][][]	unitStats;

	public static short[][][]	unitRanges;

	/**
	 * Binds the static tables to the engine's level and resets the camera limits and the debris
	 * and smoke counters. Call it before any object moves, since move() reads terrain, tile flags
	 * and slopeTable.
	 */
	public static final void initLevel(GameEngine graphicsEngine) {
		engine = graphicsEngine;
		levelWidth = cameraMaxX = graphicsEngine.mapPixelWidth << 10;
		levelHeight = baseHeight = graphicsEngine.mapHeight << 10;
		sceneOffset = 0;
		cameraMinX = 0;
		terrain = graphicsEngine.tileMap;
		slopeTypes = graphicsEngine.tileFlags;
		slopeIndex = graphicsEngine.themeTiles;
		blockedTypes = graphicsEngine.solidTiles;
		activeProjectiles = 0;
		activeDrones = 0;
		if (tableVersion != 10240) {
			tableVersion = 10240;
			int size = 16;
			int rows = 16;
			slopeTable = new int[7][size];
			// With 16 columns and 16 rows the step is 512, so each pixel column raises a slope by
			// half a pixel.
			int step = rows * 512 / size;
			for (int k = 0; k < size * 2; k++) {
				// Runs k over 0..31. For k = 3, value is 11776: row 1 gets 11776 and row 2 gets
				// 11776 + 1024 - 16384 = -3584. For k = 20, row 3 gets 20480 - 16384 = 4096 at
				// column 4. Row 0 stays flat at 10240.
				int value = step * k + 10240;
				if (k < size) {
					slopeTable[0][k] = 10240;
					slopeTable[1][k] = value;
					slopeTable[2][k] = value + 1024 - (rows << 10);
				} else {
					slopeTable[3][k - size] = value - (rows << 10);
				}
			}

			// Rows 4 to 6 are rows 1 to 3 mirrored, so a slope rising toward higher x gets a twin
			// that rises toward lower x.
			for (int k = 0; k < size; k++) {
				slopeTable[4][k] = slopeTable[1][size - 1 - k];
				slopeTable[5][k] = slopeTable[2][size - 1 - k];
				slopeTable[6][k] = slopeTable[3][size - 1 - k];
			}
		}

		// Levels below 5 give Character one set of special tile ids, and later levels another.
		if (GameEngine.currentLevel < 5) {
			Character.floorTile = 7;
			Character.ceilTile = 8;
			Character.edgeTile = 10;
			Character.wallTile = 12;
		} else {
			Character.floorTile = 12;
			Character.ceilTile = 20;
			Character.edgeTile = 9;
			Character.wallTile = 17;
		}

	}

	/**
	 * Starts on sequence 0 at frame 0; updateAnimation picks the right sequence on the next
	 * update.
	 */
	public void setAnimationSet(byte animSetIndex) {
		animationSet = animationSets[animSetIndex];
		frameIndex = 0;
		currentFrames = animationSet[0];
	}

	/**
	 * The result keeps the sign of nextRandom, so it lies in -(max-1)..max-1. For example,
	 * randomInt(5) gives -4..4, which makes it jitter in both directions. max must not be 0.
	 */
	public static final int randomInt(int max) {
		return nextRandom() % max;
	}

	/**
	 * abs makes the result 0..bound-1 for the values the generator returns.
	 */
	public static final int randomMod(int bound) {
		return abs(nextRandom()) % bound;
	}

	public static final int nextRandom() {
		return random.nextInt();
	}

	/**
	 * Creates a kind 13 floating number from a fixed-point position. It rises 1024 units per
	 * update, shows ticks as its text and loses speed health per update. onDeath passes 100 and
	 * -10, so the label "100" lasts 26 updates: 255 - 260 is the first value at or below 0.
	 */
	public static final void spawnEffect(int x, int y, int ticks, int speed) {
		GameObject fx = new GameObject();
		fx.setBounds((byte) 13, x >> 10, y >> 10, 0, 0, true);
		fx.healthDelta = speed;
		fx.affectedByGravity = false;
		fx.collidable = false;
		fx.animated = false;
		fx.frameDuration = ticks;
		fx.cell = engine.effectList;
		fx.cell.addChild(fx, null);
		fx.velY = 1024;
	}

	/**
	 * Pickup of kind 8, with position and speeds in whole pixels. health -1 makes damage() ignore
	 * it, and team 1 places it on the pickup side. update() lets it fall under gravity and stops
	 * its sliding once it lands.
	 */
	public GameObject(int x, int y, int speedX, int speedY, byte type, byte value) {
		setBounds((byte) 8, x, y, Sprite.spriteTable[16][0].width, Sprite.spriteTable[16][0].height, false);
		animated = false;
		velX = speedX << 10;
		velY = speedY << 10;
		typeId = type;
		animIndex = typeFrameIndex[type];
		frameIndex = 0;
		frameImages = Sprite.spriteTable[16];
		health = -1;
		cell = engine.pickupList;
		team = 1;
		cell.addChild(this, null);
		pickupValue = value;
	}

	public GameObject() {
	}

	/**
	 * Kind 7 object spawned at the owner node's origin. For types 0 and 1 the hp argument is
	 * replaced by a fixed value. Type 4 becomes a fixed effect with no gravity or collisions, kept
	 * in effectList instead of spriteList.
	 */
	public GameObject(SceneNode owner, byte type, short hp) {
		typeId = type;
		spawnOwner = owner;
		animated = true;
		frameDuration = 150L;
		stunDuration = 200L;
		if (type == 1) {
			frameImages = Sprite.itemSprites[typeToClass[type]];
		} else {
			frameImages = Sprite.spriteTable[typeToClass[type]];
		}
		cell = engine.spriteList;
		boolean fixed = false;
		switch (type) {
			case 0:
				setAnimationSet((byte) 0);
				hp = 38;
				break;

			case 1:
				setAnimationSet((byte) 1);
				hp = 114;
				break;

			case 4:
				cell = engine.effectList;
				collidable = false;
				fixed = true;
				animated = false;
				affectedByGravity = false;
				animIndex = 0;
				gravityStrength = 0;
				break;

			default:
				break;
		}
		maxHealth = hp;
		health = hp;
		team = 1;
		// Added to its list before setBounds, since setBounds only needs the frame size that
		// frameImages already gives.
		cell.addChild(this, null);
		setBounds((byte) 7, owner.originX >> 10, owner.originY >> 10, frameImages[0].width, frameImages[0].height, fixed);
		if (type == 4) {
			// starts just left of the visible area, at the top of the map
			posX = engine.activeLeft - width;
			posY = engine.mapHeight << 10;
			if (posX < 0) {
				posX = 0;
			}
		}
	}

	/**
	 * Same as spawnBulletEx but without forceSpawn, so it returns null once 5 debris objects are
	 * live.
	 */
	public static final GameObject spawnBullet(GameEngine graphicsEngine, byte projectileKind, int x, int y, int speedX, int speedY, int dx, int dy, int energy) {
		return spawnBulletEx(graphicsEngine, projectileKind, x, y, speedX, speedY, dx, dy, energy, false);
	}

	/**
	 * Debris of kind 4 from a fixed-point position. Speeds are used raw per update, and dx and dy
	 * give the pixel jitter range. The count rises even when forceSpawn bypasses the cap, and
	 * destroy() brings it back down.
	 */
	public static final GameObject spawnBulletEx(GameEngine graphicsEngine, byte projectileKind, int x, int y, int speedX, int speedY, int dx, int dy, int energy, boolean forceSpawn) {
		if ((activeProjectiles >= 5) && !forceSpawn) {
			return null;
		}
		activeProjectiles++;
		GameObject bullet = new GameObject();
		int w = 0;
		int h = 0;
		int cellX = x >> 10;
		int cellY = y >> 10;
		// A zero range would make the modulo in randomInt divide by zero; 2 gives a jitter of
		// -1..1 pixel.
		if (dx == 0) {
			dx = 2;
		}
		if (dy == 0) {
			dy = 2;
		}
		x = cellX + randomInt(dx);
		y = cellY + randomInt(dy);
		bullet.affectedByGravity = false;
		bullet.collidable = false;
		bullet.projectileType = projectileKind;
		bullet.animated = true;
		bullet.velX = speedX;
		bullet.velY = speedY;
		switch (projectileKind) {
			case 0: // '\0'
				bullet.frameDuration = 70L;
				bullet.frameImages = Sprite.spriteTable[11];
				bullet.setAnimationSet((byte) 3);
				w = 16;
				h = 16;
				break;

			case 1: // '\001'
				bullet.frameDuration = 70L;
				bullet.frameImages = Sprite.spriteTable[10];
				bullet.setAnimationSet(speedX <= 0 ? (byte) 4 : (byte) 5);
				w = 16;
				h = 16;
				break;
		}
		// Energy is clamped to 0..255, and lower energy starts later in the sequence. With 8
		// frames, energy 200 gives (55 * 8) >> 8 = 1, energy 255 gives frame 0 and energy 0 gives
		// frame 7. update() removes kind 4 when its sequence ends.
		bullet.frameIndex = (byte) ((255 - (energy <= 255 ? energy < 0 ? 0 : energy : 255)) * bullet.currentFrames.length >> 8);
		// y is moved down by half the height so the debris is centered on the given point.
		bullet.setBounds((byte) 4, x, y - (h >> 1), w, h, false);
		bullet.cell = graphicsEngine.effectList;
		bullet.cell.addChild(bullet, null);
		return bullet;
	}

	/**
	 * Smoke of kind 6 from a fixed-point position. It returns null while 2 are live. It is never
	 * given a frame sequence, so draw() shows animIndex: 0 for smokeType 1, otherwise 1.
	 */
	public static final GameObject spawnSmoke(GameEngine graphicsEngine, int smokeType, int x, int y) {
		if (activeDrones == 2) {
			return null;
		}
		activeDrones++;
		GameObject smoke = new GameObject();
		x >>= 10;
		y >>= 10;
		x += randomInt(5);
		y += randomInt(5);
		smoke.collidable = false;
		smoke.animated = false;
		smoke.velX = randomInt(6) << 10;
		// randomInt(4) gives -3..3 pixels, every value below 5120, so the next step makes velY
		// 5120 minus it. It ends between 2048 and 8192, always upward, and gravity then pulls it
		// back until it lands and is removed.
		smoke.velY = randomInt(4) << 10;
		smoke.healthDelta = 0;
		if (smoke.velY < 5120) {
			smoke.velY = 5120 - smoke.velY;
		}
		smoke.frameImages = Sprite.spriteTable[7];
		smoke.animIndex = (byte) (smokeType != 1 ? 1 : 0);
		smoke.setBounds((byte) 6, x, y - (8 >> 1), 8, 8, false);
		smoke.cell = graphicsEngine.effectList;
		smoke.cell.addChild(smoke, null);
		return smoke;
	}

	/**
	 * Takes the position and size in pixels and stores them in fixed-point. It sets prevX and
	 * prevY equal to the position so the first swept box is not stretched.
	 */
	public void setBounds(byte objectKind, int x, int y, int objWidth, int objHeight, boolean isFixed) {
		kind = objectKind;
		prevX = posX = x << 10;
		prevY = posY = y << 10;
		width = objWidth << 10;
		height = objHeight << 10;
		halfWidth = width >> 1;
		fixedPosition = isFixed;
	}

	/**
	 * Applies one step of movement, then traces it from the previous horizontal center through the
	 * tile grid. The traced distance replaces velX and velY and gives the final position. The
	 * object then collides against list.
	 */
	public void move(int speedX, int speedY, SceneNode list) {
		// While engine.risingTarget names a team, objects of every other team move at a third of
		// their speed.
		if ((engine.risingTarget != -1) && (team != engine.risingTarget)) {
			speedX /= 3;
			speedY /= 3;
		}
		prevVelX = velX;
		prevVelY = velY;
		prevX = posX;
		prevY = posY;
		hitBlocked = false;
		velX = speedX;
		velY = speedY;
		posX += velX;
		posY += velY;

		// A fixed object keeps the raw step and has no clamping, terrain or collisions.
		if (fixedPosition) {
			return;
		}
		int startX = prevX + halfWidth;
		int startY = prevY;
		int endX = posX + halfWidth;
		int dx = velX;
		int dy = velY;
		int offsetLeft = 0;
		int levelRight2 = levelWidth;
		// Only kind 1 on team 0 is held inside the scrolling bounds cameraMinX..cameraMaxX. Every
		// other object is limited to 0..levelWidth.
		if ((team == 0) && (kind == 1)) {
			offsetLeft = cameraMinX;
			levelRight2 = GameObject.cameraMaxX;
		}
		int overlapLeft = endX - halfWidth - offsetLeft;
		if (overlapLeft < 0) {
			endX -= overlapLeft;
			dx -= overlapLeft;
			blockedByWall = true;
		}
		int overlapRight = levelRight2 - (endX + halfWidth);
		if (overlapRight < 0) {
			endX += overlapRight;
			dx += overlapRight;
			blockedByWall = true;
		}

		// An upward step lifts the object off the ground. A downward step that starts on the
		// ground is doubled, so the trace probes twice as far below.
		if (dy > 0) {
			onGround = false;
		} else if (onGround) {
			dy *= 2;
		}
		int curX = startX;
		int curY = startY;
		int frameHeight = levelHeight;
		int tileSize = 8192;
		// Steps come in half-cell units (8192) plus 2. For dx = 20480 and dy = -15360, stepsX is 4
		// and stepsY is 1, so 4 steps of 5120 and -3840 are taken.
		int stepsX = (dx / tileSize) + 2;
		int stepsY = (dy / tileSize) + 2;
		int totalSteps;
		if (stepsX > stepsY) {
			totalSteps = stepsX;
		} else {
			totalSteps = stepsY;
		}
		int stepDx = dx / totalSteps;
		int stepDy = dy / totalSteps;
		// Looks one step ahead at the starting row. If that tile is solid, horizontal motion is
		// cancelled for the whole trace.
		if (stepDx != 0) {
			int cellX = (curX + stepDx) / 16384;
			int cellY = curY / 16384;
			if (curY < frameHeight) {
				byte tile = terrain[cellX][cellY];
				if ((tile != -1) && (blockedTypes[tile])) {
					stepDx = 0;
					hitBlocked = true;
				}
			}
		}
		int originalY = startY;
		boolean landed = false;
		boolean isBullet = true;
		// isBullet is false only for shot subKind 3, which ends the trace at the first landing or
		// blocking step. All other objects keep tracing after touching ground.
		if ((kind == 3) && (subKind == 3)) {
			isBullet = false;
		}
		// Falling or level movement: ground rows and slopes can snap the object upward onto their
		// surface.
		if (dy <= 0) {
			for (int i = 0; i < totalSteps; i++) {
				if (landed) {
					break;
				}
				curX += stepDx;
				curY += stepDy;
				int cellX = curX / 16384;
				int cellY = curY / 16384;
				int cellLeft = cellX * 16384;
				int cellBottom = cellY * 16384;
				// localX is the pixel column 0..15 inside the cell, which indexes slopeTable;
				// localY stays in fixed-point.
				int localX = (curX - cellLeft) >> 10;
				int localY = curY - cellBottom;
				byte tileType;
				if (curY < frameHeight) {
					tileType = terrain[cellX][cellY];
				}
				else {
					continue;
				}
				// The column's ground row is treated as a floor, and a tile with no slope row uses
				// the flat row 0 surface.
				byte row = groundHeights[cellX];
				if (cellY == row) {
					byte slopeType = slopeIndex[tileType];
					if (slopeType == -1) {
						slopeType = 0;
					}
					int slopeHeight = slopeTable[slopeType][localX];
					if ((localY <= slopeHeight) && (dy <= 0)) {
						curY = cellBottom + slopeHeight;
						onGround = true;
						if (!isBullet) {
							landed = true;
						}
					}
				} else if (tileType != -1) {
					if (slopeTypes[tileType] && (dy <= 0)) {
						byte slopeType = slopeIndex[tileType];
						int slopeHeight = slopeTable[slopeType][localX];
						// A slope tile snaps the object only if it started at or above that
						// surface, so an object below a slope is not lifted onto it.
						if ((localY <= slopeHeight) && (dy <= 0) && (originalY >= cellBottom + slopeHeight)) {
							curY = cellBottom + slopeHeight;
							onGround = true;
							if (!isBullet) {
								landed = true;
							}
						}
					} else {
						onGround = false;
					}
					// A solid tile undoes the step and stops horizontal motion. For objects that
					// keep tracing, the loop is also shortened by one step.
					if (blockedTypes[tileType]) {
						curX -= stepDx;
						curY -= stepDy;
						stepDx = 0;
						hitBlocked = true;
						if (!isBullet) {
							landed = true;
						} else {
							stepDx = 0;
							totalSteps--;
						}
					} else if (cellY < row) {
						tileType = terrain[cellX][row];
						curY = slopeTable[slopeIndex[tileType]][localX] + row * 16384;
						onGround = true;
						if (!isBullet) {
							landed = true;
						}
					}
				} else {
					onGround = false;
				}
			}
		} else {
			// Rising movement only checks solid tiles; slopes and the ground row are ignored.
			for (int i = 0; (i < totalSteps) && !landed; i++) {
				curX += stepDx;
				curY += stepDy;
				int cellX = curX / 16384;
				int cellY = curY / 16384;
				if (curY >= frameHeight) {
					continue;
				}
				byte tileType = terrain[cellX][cellY];
				if ((tileType != -1) && blockedTypes[tileType]) {
					curX -= stepDx;
					curY -= stepDy;
					stepDx = 0;
					hitBlocked = true;
					if (!isBullet) {
						landed = true;
					} else {
						stepDx = 0;
						totalSteps--;
					}
				}
			}
		}
		// velX and velY now hold the distance actually travelled. Adding them to prevX and prevY
		// also cancels the halfWidth offset used during the trace.
		velX = curX - startX;
		velY = curY - startY;
		posX = prevX + velX;
		posY = prevY + velY;
		if (collidable) {
			updateCollisions(list);
		}
	}

	/**
	 * Finds the collidable objects in collisionList whose boxes overlap this object's swept box,
	 * keeping the nearest hit first, and calls onCollide for each one that still overlaps. The
	 * first node of the list is a header and holds no object.
	 */
	public final void updateCollisions(SceneNode collisionList) {
		SceneNode hitList = new SceneNode();

		if (collisionList == null) {
			return;
		}
		SceneNode node = collisionList.next;
		updateBoundingBox(true);
		// Starts the nearest-hit distances at the full move, so wouldHitSwept counts a hit as
		// closer only when it is reached earlier along one axis.
		lastDistX = abs(velX);
		lastDistY = abs(velY);
		while (node != null) {
			GameObject other = (GameObject) node.item;
			node = node.next;
			if (other.collidable && (other != this) && other.intersects(this)) {
				// a closer hit replaces the ones found so far
				if (other.wouldHitSwept(this)) {
					// A closer hit drops the hits found so far; hits that are not closer are still
					// appended after it.
					hitList.clearChildren();
				}
				hitList.addChild(other, null);
				// wouldHitSwept leaves this object's box set to a single probe position, so the
				// swept box is rebuilt before the next candidate is tested.
				updateBoundingBox(true);
			}
		}

		SceneNode hitNode = hitList.next;
		if (hitNode != null) {
			while (hitNode != null) {
				GameObject hit = (GameObject) hitNode.item;
				if (hit.intersects(this)) {
					onCollide(hit);
				}
				hitNode = hitNode.next;
			}
		}
	}

	public void onCollide(GameObject other) {
		if (kind != 3) {
			if (kind == 7) {
				if (other.kind == 3) {
					other.onCollide(this);
				}
			} else if (kind == 8) {
				if (!onGround) {
					return;
				}
				Character oc = (Character) other;
				if ((animIndex == 5) && (oc.health == oc.maxHealth)) {
					return;
				}
				int amount = pickupValue;
				if (amount < 0) {
					amount += 256;
				}
				if (oc == engine.player) {
					pendingScore += 50L;
				}
				if (animIndex < 5) {
					oc.setAnimation(hitActions[animIndex], amount);
				}
				else {
					switch (animIndex) {
					case 5:
						oc.health = oc.maxHealth;
						break;

					case 6:
						oc.reset((byte) 2);
						break;

					case 7:
						oc.reset((byte) 1);
						break;

					case 8:
						if (oc.team == 0) {
							engine.energy = 255;
						}
						break;

					case 9:
						oc.lives++;
						if (oc == engine.player) {
							GameEngine.lives++;
						}
						break;
					}
				}
				remove();
				health = -2;
			} else if (kind == 12) {
				Character oc = (Character) other;
				if (oc.mode != 2) {
					oc.damage(-50, true, this);
				}
			}
		} else {
			if (hitDamage == 0) {
				return;
			}
			if (((other.kind == 1) || (other.kind == 5) || (other.kind == 7) || (other.kind == 12)) && (other != parent)) {
				if (team != other.team) {
					if (!flag && (weaponIndex != -1)) {
						flag = true;
						shotsHit[weaponIndex]++;
						pendingScore += 5L;
					}
					if ((other.kind == 5) || (other.kind == 12)) {
						((Character) other).damage(-hitDamage, true, this);
					} else if (other.kind == 1) {
						if (((Character) other).mode != 2) {
							other.damage(-hitDamage, true, this);
						}
					} else {
						other.damage(-hitDamage, true, this);
					}
					other.direction = velX < 0 ? (byte) 2 : (byte) 5;
					if ((parent != null) && (subKind != 5) && (subKind != 6)) {
						int points = 2;
						if (hostile) {
							points = 1;
						}
						if (parent.team == 0) {
							engine.energy += points;
						}
					}
				}
				if (!hostile) {
					remove();
				}
			}
		}
	}

	/**
	 * Walks other, the moving object, along its last move in about one step per cell crossed and
	 * tests each probe against this object. It returns true when the hit comes at a shorter travel
	 * than other's best so far, and stores that distance. other's position is restored, but its
	 * bound box is left at the last probe.
	 */
	public boolean wouldHitSwept(GameObject other) {
		int oldOtherX = other.posX;
		int oldOtherY = other.posY;
		int baseStartX = other.prevX;
		int baseStartY = other.prevY;
		int baseEndX = other.posX;
		int baseEndY = other.posY;
		int moveDx = baseEndX - baseStartX;
		int moveDy = baseEndY - baseStartY;
		int startX = baseStartX;
		int endX = baseEndX;

		// When moving toward higher x, the leading right edge is used to count the cells crossed.
		if (moveDx > 0) {
			startX += other.width;
			endX += other.width;
		}
		int startCellX = startX / 16384;
		int endCellX = endX / 16384;
		int startCellY = baseStartY / 16384;
		int endCellY = baseEndY / 16384;
		int dx = startCellX - endCellX;
		int dy = startCellY - endCellY;
		int stepsX = abs(dx) + 1;
		int stepsY = abs(dy) + 1;
		int totalSteps = stepsY;
		if (stepsX > stepsY) {
			totalSteps = stepsX;
		}
		// Example: from 8192 to 49152 crosses cells 0 to 3, so there are 4 steps of 10240, and the
		// loop runs up to 5 probes.
		int stepDx = (endX - startX) / totalSteps;
		int stepDy = (baseEndY - baseStartY) / totalSteps;
		int curX = startX;
		int curY = baseStartY;
		boolean hit = false;
		for (int i = 0; (i <= totalSteps) && !hit; i++) {
			curX += stepDx;
			curY += stepDy;
			other.posX = curX;
			other.posY = curY;
			other.updateBoundingBox(false);
			if (intersects(other)) {
				hit = true;
			}
		}
		other.posX = oldOtherX;
		other.posY = oldOtherY;

		// Travel is measured to the probe before the hitting one, so a hit at the first probe
		// counts as 0.
		int travelX = curX - startX - stepDx;
		int travelY = curY - baseStartY - stepDy;
		int newDistX = abs(travelX);
		int newDistY = abs(travelY);

		if ((newDistX >= other.lastDistX) && (newDistY >= other.lastDistY)) {
			return false;
		}
		other.lastDistX = newDistX;
		other.lastDistY = newDistY;
		return true;
	}

	/**
	 * With swept true the box spans the previous and current positions, so a fast object cannot
	 * skip past a thin target between updates.
	 */
	public void updateBoundingBox(boolean swept) {
		if (swept) {
			if (prevX > posX) {
				boundLeft = posX;
				boundRight = prevX + width;
			} else {
				boundLeft = prevX;
				boundRight = posX + width;
			}
			if (prevY > posY) {
				boundTop = posY;
				boundBottom = prevY + height;
			} else {
				boundTop = prevY;
				boundBottom = posY + height;
			}
		} else {
			boundLeft = posX;
			boundRight = posX + width;
			boundTop = posY;
			boundBottom = posY + height;
		}
	}

	/**
	 * Compares this object's current rectangle with other's bound box. The inequalities are
	 * strict, so boxes that only share an edge do not intersect.
	 */
	public boolean intersects(GameObject other) {
		if ((other.boundLeft < (posX + width)) && (other.boundRight > posX) && (other.boundTop < (posY + height)) && (other.boundBottom > posY)) {
			return true;
		}
		return false;
	}

	public static final int abs(int value) {
		return value < 0 ? -value : value;
	}

	/**
	 * Runs once per frame per object: chooses the clock by team, then moves and ages the object
	 * according to kind and subKind.
	 */
	public void update() {
		try {
			if (team == 0) {
				currentTime = engine.realTime;
			} else {
				currentTime = engine.gameTime;
			}
			if (kind == 3) {
				if (team == 0) {
					currentTime = engine.realTime;
				} else {
					currentTime = engine.gameTime;
				}
				switch (subKind) {
				case 0: // '\0'
				case 1: // '\001'
				case 2: // '\002'
				case 5: // '\005'
				case 9: // '\t'
				case 15: // '\017'
					move(shotVelX, shotVelY);
					break;

				case 3: // '\003'
					// When subKind 3 shows frame number 0, its horizontal shot speed shrinks by
					// 1700 toward zero and its vertical speed grows by 1700 on each such update.
					if (currentFrames[frameIndex] == 0) {
						frameDuration = 70L;
						if (shotVelX > 0) {
							shotVelX -= 1700;
						}
						else if (shotVelX < 0) {
							shotVelX += 1700;
						}
						shotVelY += 1700;
					}
					move(shotVelX, shotVelY);
					// Adds up to one pixel of vertical jitter in either direction after the move.
					posY += randomInt(1024);
					break;

				case 4: // '\004'
				case 14: // '\016'
					// Passes velY, the distance actually travelled, back in, so gravity
					// accumulates into an arc. Shot type 4 starts at 7168 and with 1500 gravity
					// rises 5668, then 4168, and so on, until the vertical speed is floored at
					// -15360.
					move(shotVelX, velY);
					break;

				case 6: // '\006'
					// Drifts by -1..1 pixel horizontally and 0..2 pixels vertically on top of the
					// shot speed.
					move(shotVelX + (randomInt(2) << 10), shotVelY + (randomInt(2) + 1 << 10));
					break;

				case 7: // '\007'
					move(shotVelX, shotVelY);
					// Leaves forced debris behind the shot once every reloadTime ms, so the debris
					// cap does not stop the trail.
					if ((engine.gameTime - lastFireTime) > reloadTime) {
						lastFireTime = engine.gameTime;
						if (velX > 0) {
							spawnBulletEx(engine, (byte) 0, (posX - width) - 4096, posY + 5120, 0, 0, 2, 2, 200, true);
						} else {
							spawnBulletEx(engine, (byte) 0, posX + width, posY + 5120, 0, 0, 2, 2, 200, true);
						}
					}
					break;

				case 8: // '\b'
					move(shotVelX, velY);
					if (velX > 0) {
						// Not forced, so this per-update trail stops while 5 debris objects are
						// live.
						spawnBullet(engine, (byte) 0, posX - 6000, posY + 6000, 0, 0, 2, 2, 140);
					} else {
						spawnBullet(engine, (byte) 0, (posX + width) - 11000, posY + 6000, 0, 0, 2, 2, 140);
					}
					break;
				}
				health += healthDelta;
				// Touching the left, bottom or right edge of the level, or being clamped by
				// move(), ends the shot.
				if ((posX <= 0) || (posY <= 0) || (posX + width >= levelWidth) || blockedByWall) {
					health = 0;
				}
				if ((health <= 0) || hitBlocked) {
					remove();
				} else if (onGround && removeOnLanding) {
					remove();
				}
			} else if (kind == 8) {
				move(velX, velY);
				if (onGround) {
					velX = 0;
				}
			} else if (kind == 7) {
				move(velX, velY);
				if ((typeId == 1) && !dead) {
					if (chasing) {
						// After 5000 ms of chasing, the object stuns itself whenever more than two
						// frame durations (300 ms at 150) have passed. At 7000 ms it clears
						// chasing and is removed, which makes destroy() spawn a Character in its
						// place.
						if ((currentTime - chaseStartTime) > 5000L) {
							if ((currentTime - lastAttackTime) > (frameDuration * 2L)) {
								lastAttackTime = currentTime;
								startStun();
							}
							if ((currentTime - chaseStartTime) > 7000L) {
								chasing = false;
								remove();
							}
						}
					} else if ((posX > engine.activeLeft) && (posX < engine.activeRight)) {
						chaseStartTime = currentTime;
						chasing = true;
					}
				}
			} else if (kind == 6) {
				move(velX, velY);
				if (onGround || ((velX == 0) && (velY == 0))) {
					remove();
				}
			} else if (kind == 4) {
				posX += velX;
				posY += velY;
				updateAnimation();
			} else if (kind == 13) {
				move(0, velY);
				health += healthDelta;
				if (health <= 0) {
					remove();
				}
			} else {
				// Other kinds stand still but still fall under gravity and collide.
				move(0, 0);
			}
		} catch (Exception e) {
			remove();
		}
	}

	/**
	 * Adds gravity and picks the collision list from the team. It then runs the tile trace and
	 * derives facing and moving from the actual change in x. Animated objects then advance their
	 * frame sequence.
	 */
	public void move(int speedX, int speedY) {
		if (affectedByGravity) {
			speedY -= gravityStrength;
			if (speedY < -15360) {
				speedY = -15360;
			}
		}
		SceneNode list = null;
		if (team == 1) {
			list = engine.allyList;
		} else {
			list = engine.enemyList;
		}
		// Team 1 kind 7 objects are tested against projectileList instead of allyList.
		if ((team == 1) && (kind == 7)) {
			list = engine.projectileList;
		}
		move(speedX, speedY, list);
		if ((posX - prevX) > 0) {
			facing = 5;
			moving = true;
		} else if ((prevX - posX) > 0) {
			facing = 2;
			moving = true;
		} else {
			moving = false;
		}
		if (animated) {
			updateAnimation();
		}
	}

	/**
	 * Draws the object with its position converted to screen pixels. Screen y is flipped because
	 * world y grows upward.
	 */
	public void draw(Graphics g, int offX, int offY) {
		int halfH = height >> 10;
		int halfW = width >> 10;
		int px = posX >> 10;
		int py = posY >> 10;
		// Objects fully off screen horizontally are skipped, except kinds 1 and 12, which are
		// always drawn.
		if (!((((offX + px) <= engine.screenWidth) && (((offX + px) + halfW) >= 0)) || (kind == 1) || (kind == 12))) {
			return;
		}
		if (kind == 13) {
			// Kind 13 draws its frameDuration as text instead of a sprite.
			Sprite.drawNumber(g, "" + frameDuration, (offX + px) - 7, (offY + GameCanvas.screenHeight) - py, 3);
			return;
		}
		int drawX = offX + px;
		// halfH holds the full height in pixels, so the sprite's top sits one height above the
		// screen row of posY.
		int drawY = (offY + GameCanvas.screenHeight) - py - halfH;
		byte frame;
		if (!fixedPosition && (currentFrames != null)) {
			frame = currentFrames[frameIndex];
			if (kind == 5) {
				Character ch = (Character) this;
				if ((ch.unitType == 0) || (ch.unitType == 1)) {
					frame = flipIndex[frame];
				}
			}
		} else {
			frame = animIndex;
		}
		if ((kind == 1) && (((Character) this).mode != 0)) {
			// ring of sprites circling the character
			Character ch = (Character) this;
			int partnerCenterX = offX + ((posX + halfWidth) >> 10);
			int partnerDrawY = ((offY + GameCanvas.screenHeight) - py) - (height >> 11) - 6;
			int angle = ch.angle;
			int stepDeg = 51;
			Sprite[] ringImages = null;
			if (ch.mode == 2) {
				ringImages = Sprite.spriteTable[20];
			} else {
				ringImages = Sprite.spriteTable[17];
			}
			int left = partnerCenterX - (ringImages[0].width >> 1);
			int top = partnerDrawY - (ringImages[0].height >> 1);
			int count = ringImages.length;
			// Wrapping pulse keeps the start index valid if the sprite set changes between
			// mode 1 and 2.
			ch.pulse %= count;
			int index = ch.pulse;
			// Seven sprites spaced 51 degrees apart, placed at cos and sin of the angle times
			// ch.speed >> 10 around the center, stepping through the sprite set from pulse.
			for (int i = 0; i < 7; i++) {
				int dx = (((cos(angle) * ch.speed) >> 10)) + left;
				int dy = (((sin(angle) * ch.speed) >> 10)) + top;
				ringImages[index].draw(g, dx, dy);
				index = (index + 1) % count;
				angle = (angle + stepDeg) % 360;
			}
		}
		frameImages[frame].draw(g, drawX, drawY + frameOffset);
		if (overlayImages != null) {
			overlayImages[overlayIndex[frame]].draw(g, drawX + frameOffsets[frame][0], drawY + frameOffsets[frame][1]);
		}
		// Passes the screen row of the object's bottom edge to subclasses.
		paintExtra(g, drawX, (offY + GameCanvas.screenHeight) - py);
	}

	public void paintExtra(Graphics g, int drawX, int drawY) {
	}

	/**
	 * Picks the sequence from ground state, facing and motion. Sets 0 to 3 are moving or idle for
	 * facing 2 and 5, 4 and 5 are landing, 6 to 9 are rising or falling, and 10 and 11 are stun.
	 * It then advances the frame once per frameDuration.
	 */
	public void updateAnimation() {
		byte[] prevFrames = currentFrames;
		if (onGround) {
			loopAnimation = true;
			// The landing sequence plays only when set 4 exists and the object has stopped
			// horizontally; otherwise it goes straight to walking or idle.
			if (wasAirborne && (animationSet[4] != null) && (velX == 0)) {
				wasAirborne = false;
				if (facing == 2) {
					currentFrames = animationSet[4];
				} else {
					currentFrames = animationSet[5];
				}
			} else {
				wasAirborne = false;
				if (facing == 2) {
					if (moving) {
						currentFrames = animationSet[0];
					} else {
						currentFrames = animationSet[2];
					}
				} else {
					if (moving) {
						currentFrames = animationSet[1];
					} else {
						currentFrames = animationSet[3];
					}
				}
			}
		} else {
			loopAnimation = false;
			wasAirborne = true;
			if (velY > 0) {
				if (facing == 2) {
					currentFrames = animationSet[6];
				} else {
					currentFrames = animationSet[8];
				}
			} else if (facing == 2) {
				currentFrames = animationSet[7];
			} else {
				currentFrames = animationSet[9];
			}
		}
		// Stun sequences override everything else for stunDuration ms when the set has them.
		// Afterward stunned is cleared, which happens only once the stun time is strictly
		// exceeded.
		if (stunned && ((currentTime - stunStartTime) < stunDuration) && (animationSet[10] != null)) {
			if (facing == 2) {
				currentFrames = animationSet[10];
			} else {
				currentFrames = animationSet[11];
			}
		} else if (stunned && ((currentTime - stunStartTime) > stunDuration)) {
			stunned = false;
		}
		// A change of sequence restarts it at frame 0 and resets the frame timer.
		if (currentFrames != prevFrames) {
			frameIndex = 0;
			frameStartTime = currentTime;
		} else if ((currentTime - frameStartTime) > frameDuration) {
			frameStartTime = currentTime;
			frameIndex++;
			if (frameIndex == currentFrames.length) {
				// Shots always wrap, and a sequence without looping holds its last frame.
				if (kind == 3) {
					loopAnimation = true;
				}
				if (loopAnimation) {
					frameIndex = 0;
					if (wasAirborne) {
						wasAirborne = false;
					}
				} else {
					frameIndex--;
				}
				// Kind 4 debris and shot subKinds 3, 5 and 6 end when their sequence finishes
				// once.
				if (kind == 4) {
					remove();
				}
				if ((kind == 3) && ((subKind == 3) || (subKind == 5) || (subKind == 6))) {
					remove();
				}
			}
		}
	}

	public void startStun() {
		stunned = true;
		stunStartTime = currentTime;
	}

	/**
	 * Removal is deferred through deferredList, so lists are not changed while they are being
	 * walked. Zeroing hitDamage disables the object right away.
	 */
	public void remove() {
		engine.deferredList.addChild(this, null);
		hitDamage = 0;
	}

	/**
	 * Unlinks the object from its list and runs kind-specific follow-ups. It also decrements the
	 * debris and smoke counters, so it must run exactly once per object.
	 */
	public void destroy() {
		if (cell != null) {
			// Unlinking from the current cell must happen before kind-specific work, because a
			// dying kind 7 object may add itself to spriteList again.
			cell.removeChild(cell.findChild(this));
		}
		cell = null;
		switch (kind) {
		case 1: // '\001'
		case 5: // '\005'
		{
			Character ch = (Character) this;
			if (ch.rival != null) {
				// A surviving partner is released and searches again.
				ch.rival.searching = true;
				ch.rival.rival = null;
				ch.rival = null;
			}
			// A role 2 carrier drops a random pickup: 0..3 pixels sideways, 3..7 upward, type
			// 1..4, value 10..39. The spawner or group then takes the dead object's center as its
			// origin.
			if (ch.role == 2) {
				if (ch == Character.carrier) {
					Character.carrier = null;
					new GameObject(posX >> 10, posY >> 10, randomMod(4), 5 + randomInt(3), (byte) (randomMod(4) + 1), (byte) (randomMod(30) + 10));
				}
				if (ch.spawner != null) {
					ch.spawner.originX = posX + halfWidth;
					ch.spawner.originY = posY + (height / 2);
					ch.spawner.state--;
					ch.spawner.activate();
				} else if (ch.group != null) {
					ch.group.originX = posX + halfWidth;
					ch.group.originY = posY + (height / 2);
				}
				if (ch.group != null) {
					ch.group.state--;
					ch.group.activate();
				}
			} else if (ch.role == 0) {
				engine.finishLevel();
			}
			break;
		}

		case 3: // '\003'
			// A shot whose health went negative bursts into nothing. One stopped by a tile, a hit
			// or the level edge bursts according to subKind, with its remaining health as debris
			// energy.
			if (health >= 0) {
				switch (subKind) {
				case 0:
				case 1:
				case 9:
				case 15:
					spawnBullet(engine, (byte) 0, posX - velX / 2, posY, 0, 1024, 3, 3, health);
					break;

				case 2:
					spawnBullet(engine, (byte) 1, posX, posY, shotVelX / 2, 3072, 3, 3, health - 30);
					break;

				case 4:
				case 14:
					// Each type 5 shot also spawns a type 6 at the same point, so these four calls
					// create eight shots in a small diamond.
					spawnShot(parent, engine, (byte) 5, posX >> 10, posY >> 10, 0);
					spawnShot(parent, engine, (byte) 5, (posX >> 10) - 1, (posY >> 10) + 1, 0);
					spawnShot(parent, engine, (byte) 5, (posX >> 10) - 1, (posY >> 10) - 1, 0);
					spawnShot(parent, engine, (byte) 5, (posX >> 10) + 1, (posY >> 10) + 1, 0);
					if (parent == null) {
						// Only as many of these smoke objects appear as the cap of 2 live ones
						// allows.
						spawnSmoke(engine, 1, posX, posY + 17000);
						spawnSmoke(engine, 1, posX, posY + 17000);
						spawnSmoke(engine, 1, posX, posY + 17000);
						spawnShot(parent, engine, (byte) 5, (posX >> 10) + 1, (posY >> 10) + 9, 0);
						spawnShot(parent, engine, (byte) 5, (posX >> 10) + 1, (posY >> 10) + 7, 0);
					}
					break;

				case 7:
					// A kind 5 owner gets type 6 shots, which spawn no extra type 6, and its burst
					// skips the screen flash and the counter below.
					if (parent != null && parent.kind == 5) {
						spawnShot(parent, engine, (byte) 6, posX >> 10, posY >> 10, 0);
						spawnShot(parent, engine, (byte) 6, (posX >> 10) - 1, (posY >> 10) + 1, 0);
						spawnShot(parent, engine, (byte) 6, (posX >> 10) - 1, (posY >> 10) - 1, 0);
						spawnShot(parent, engine, (byte) 6, (posX >> 10) + 1, (posY >> 10) + 1, 0);
						break;
					}
					spawnShot(parent, engine, (byte) 5, posX >> 10, posY >> 10, 0);
					spawnShot(parent, engine, (byte) 5, (posX >> 10) - 1, (posY >> 10) + 1, 0);
					spawnShot(parent, engine, (byte) 5, (posX >> 10) - 1, (posY >> 10) - 1, 0);
					spawnShot(parent, engine, (byte) 5, (posX >> 10) + 1, (posY >> 10) + 1, 0);
					if (parent == null) {
						engine.flashScreen = true;
						// Each ownerless subKind 7 burst counts quakeCounter down. At zero or
						// below it starts the cutscene by setting gameState to 4.
						if (--engine.quakeCounter <= 0) {
							engine.cutsceneActive = true;
							engine.gameState = 4;
						}
					}
					break;

				case 8:
					spawnShot(parent, engine, (byte) 5, posX >> 10, posY >> 10, 0);
					spawnShot(parent, engine, (byte) 5, (posX >> 10) - 1, (posY >> 10) + 1, 0);
					spawnShot(parent, engine, (byte) 5, (posX >> 10) - 1, (posY >> 10) - 1, 0);
					spawnShot(parent, engine, (byte) 5, (posX >> 10) + 1, (posY >> 10) + 1, 0);
					engine.flashScreen = true;
					break;

				default:
					break;
				}
			}
			break;

		case 4: // '\004'
			activeProjectiles--;
			break;

		case 6: // '\006'
			activeDrones--;
			break;

		case 7: // '\007'
			// Every typeId except 3 bursts into three debris objects, two moving toward higher x
			// and one toward lower x.
			if (typeId != 3) {
				int centerX = posX + halfWidth;
				int centerY = posY + (height >> 1);
				int speed = 512;
				spawnBullet(engine, (byte) 0, centerX, centerY, speed, 1024, 1, 8, 255);
				spawnBullet(engine, (byte) 0, centerX, centerY, -speed, 1024, 2, 8, 255);
				spawnBullet(engine, (byte) 0, centerX, centerY, speed, 1024, 3, 8, 200);
				if (typeId != 1) {
					spawnSmoke(engine, 1, centerX, centerY);
					spawnSmoke(engine, 1, centerX, centerY);
				}
				if (typeId == 1) {
					spawnSmoke(engine, 2, centerX, centerY);
					spawnSmoke(engine, 2, centerX, centerY);
					dead = true;
					setAnimationSet((byte) 2);
					collidable = false;
					cell = engine.spriteList;
					cell.addChild(this, null);
					// When not chasing, which includes the timeout path in update() that clears
					// chasing before remove(), it spawns a team 1 Character of type 3 here and
					// returns without the reactivation below.
					if (!chasing) {
						if (spawnOwner != null) {
							Character temp = new Character(spawnOwner, null, (byte) 3, (byte) 0, posX, posY, engine.enemyList);
							temp.team = 1;
							spawnOwner.state = 1;
							spawnOwner.handler = null;
							spawnOwner = null;
						}

						return;
					}
				}
			}
			// The spawning node becomes state 0 at the object's center and is reactivated; the
			// link is then dropped so a later destroy cannot reach it.
			if (spawnOwner != null) {
				spawnOwner.state = 0;
				spawnOwner.left = posX + halfWidth;
				spawnOwner.top = posY + (height / 2);
				spawnOwner.handler = null;
				spawnOwner.activate();
				spawnOwner = null;
			}
			break;

		case 8: // '\b'
			if (spawnOwner != null) {
				spawnOwner.state--;
				spawnOwner.activate();
				spawnOwner = null;
			}
			break;

		case 12: // '\f'
		{
			int centerX = posX + halfWidth;
			int centerY = posY + (height >> 1);
			health = -2;
			// Asks for 20 debris objects and 40 smoke objects, but the caps of 5 debris and 2
			// smoke, counting those already live, drop most of them.
			for (int t = 0; t < 10; t++) {
				spawnBullet(engine, (byte) 0, centerX + randomInt(halfWidth), centerY + randomInt(height >> 1), randomInt(8000), randomInt(8000), 0, 0, 255);
				spawnBullet(engine, (byte) 1, centerX + randomInt(halfWidth), centerY + randomInt(height >> 1), randomInt(8000), randomInt(8000), 0, 0, 255);
				spawnSmoke(engine, 2, centerX, centerY);
				spawnSmoke(engine, 2, centerX, centerY);
				spawnSmoke(engine, 2, centerX, centerY);
				spawnSmoke(engine, 2, centerX, centerY);
			}
			engine.finishLevel();
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Adds amount (negative for harm) to health, clamped to 0..maxHealth. Pickups with health -1
	 * are ignored. A negative amount with stun set stuns even when health does not change.
	 */
	public void damage(int amount, boolean stun, GameObject source) {
		if (health == -1) {
			return;
		}
		int newHealth = health + amount;
		if (newHealth < 0) {
			newHealth = 0;
		} else if (newHealth > maxHealth) {
			newHealth = maxHealth;
		}
		if (amount < 0 && stun) {
			startStun();
		}
		// onDeath runs only when health changed, so a second hit at 0 does not repeat the kill.
		// For example, health 20 and amount -30 give 0 and call onDeath once.
		if (newHealth != health) {
			health = newHealth;
			onDeath(source);
		}
	}

	/**
	 * Acts only when health is exactly 0: credits the player for kills by the player's shots, then
	 * removes or reacts according to kind.
	 */
	public void onDeath(GameObject killer) {
		if (health == 0) {
			if ((killer != null) && (killer.kind == 3) && (killer.parent == engine.player)) {
				if (kind == 5) {
					Character oc = (Character) this;
					pendingScore += killScores[oc.unitType][oc.phase];
				} else if (kind == 7 && typeId == 0) {
					pendingScore += 100L;
					spawnEffect(posX + halfWidth, posY + (height >> 1), 100, -10);
				}
			}
			if (kind == 5) {
				remove();
				// Debris type is 0 when the death kind is 0 or 2, else 1. It flies away from the
				// facing side, and death kinds above 1 add smoke, of which at most 2 can be live.
				byte t = deathKinds[((Character) this).unitType];
				int s = 0;
				if ((t != 0) && (t != 2)) {
					s = 1;
				}
				int centerX = posX + halfWidth;
				int centerY = posY + (height >> 1);
				int speed = 512;
				if (facing == 5) {
					speed = -speed;
				}
				spawnBullet(engine, (byte) s, centerX, centerY, speed, 1 << 10, 1, 8, 255);
				spawnBullet(engine, (byte) s, centerX, centerY, speed, 1 << 10, 2, 8, 255);
				spawnBullet(engine, (byte) s, centerX, centerY, speed, 1 << 10, 3, 8, 200);
				if (t > 1) {
					spawnSmoke(engine, t == 2 ? 1 : 2, centerX, centerY);
					spawnSmoke(engine, t == 2 ? 1 : 2, centerX, centerY);
					spawnSmoke(engine, t == 2 ? 1 : 2, centerX, centerY);
					spawnSmoke(engine, t == 2 ? 1 : 2, centerX, centerY);
					spawnSmoke(engine, t == 2 ? 1 : 2, centerX, centerY);
					spawnSmoke(engine, t == 2 ? 1 : 2, centerX, centerY);
				}
			} else if (kind == 1) {
				startFleeing((Character) this);
			} else if (kind == 7) {
				remove();
			} else if (kind == 12) {
				int centerX = posX + halfWidth;
				int centerY = posY + (height >> 1);
				// When a boss guard exists, it and any carrier are killed through onDeath with the
				// player as killer, and 150000 is added to pendingScore.
				Character.gameOver = true;
				if (Character.bossGuard != null) {
					if (Character.carrier != null) {
						Character.carrier.health = 0;
						Character.carrier.onDeath(engine.player);
						Character.carrier = null;
					}
					Character.bossGuard.health = 0;
					Character.bossGuard.onDeath(engine.player);
					Character.bossGuard = null;
					pendingScore += 150000L;
				}

				for (int t = 0; t < 3; t++) {
					spawnBullet(engine, (byte) 0, centerX + randomInt(halfWidth), centerY + randomInt(height >> 1), randomInt(2000), randomInt(2000), 0, 0, 255);
				}

			}
		}
	}

	/**
	 * Runs only once, until the phase leaves 1. It swaps in the knock-back frames, turns off
	 * collisions and sends the Character toward the side the hit came from at its moveX and moveY
	 * speeds.
	 */
	public void startFleeing(Character ic) {
		if (ic.phase != 1) {
			ic.setDefaults();
			ic.phase = 1;
			ic.currentFrames = direction == 2 ? knockedLeftFrames : knockedRightFrames;
			facing = (direction == 2) ? (byte) 5 : (byte) 2;
			ic.animIndex = 0;
			ic.animated = false;
			ic.frameIndex = 0;
			ic.collidable = false;
			ic.velY = ic.moveY;
			ic.velX = ((direction == 2) ? -1 : 1) * ic.moveX;
			engine.stopRising();
			ic.lastSeenTime = 0;
		}
	}

	/**
	 * Arguments are passed as (dy, dx), which is harmless because approxDistance treats both axes
	 * the same way.
	 */
	public static int distance(GameObject objA, GameObject objB) {
		return approxDistance(objA.posY - objB.posY, objA.posX - objB.posX);
	}

	/**
	 * Estimates the length of (dx, dy) without a square root, as (1007*max + 441*min) / 1024,
	 * minus 40*max when max is under 16*min, rounded. For 3000 and 4000 this gives 5069, against
	 * an exact 5000.
	 */
	public static int approxDistance(int dx, int dy) {
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		int min;
		int max;
		if (dx < dy) {
			min = dx;
			max = dy;
		} else {
			min = dy;
			max = dx;
		}
		int result = 1007 * max + 441 * min;
		if (max < (min << 4)) {
			result -= 40 * max;
		}
		return (result + 512) >> 10;
	}

	/**
	 * Angles must be non-negative. sin and cos read sinTable as if entry i held the cosine of i
	 * degrees: sin(30) returns sinTable[60], and sin(120) returns sinTable[30].
	 */
	public static int sin(int angle) {
		int a = angle % 360;
		if (a < 180) {
			if (a > 90) {
				return sinTable[a - 90];
			}
			return sinTable[90 - a];
		}
		a -= 180;
		if (a > 90) {
			return -sinTable[a - 90];
		}
		return -sinTable[90 - a];
	}

	/**
	 * cos(30) returns sinTable[30]. Angles between 90 and 270 use the negated mirror entry, so
	 * cos(120) returns -sinTable[60].
	 */
	public static int cos(int angle) {
		int a = angle % 360;
		if (a < 180) {
			if (a > 90) {
				return -sinTable[180 - a];
			}
			return sinTable[a];
		}
		a -= 180;
		if (a > 90) {
			return sinTable[180 - a];
		}
		return -sinTable[a];
	}

	/**
	 * Reads the unit, rule and map tables in a fixed order. Each count is a signed byte, so counts
	 * must be 0..127. Within each unit row, three bytes come first, then five shorts, then two
	 * more bytes.
	 */
	public static final void loadData(DataInputStream stream) throws Exception {
		byte spawnCount = stream.readByte();
		playerStats = new short[4 * spawnCount];
		for (int i = 0; i < spawnCount * 4; i++) {
			playerStats[i] = stream.readShort();
		}
		byte spriteCount = stream.readByte();
		frameCounts = new byte[spriteCount];
		unitStats = new byte[spriteCount][3][5];
		unitRanges = new short[spriteCount][3][5];
		for (int i = 0; i < spriteCount; i++) {
			frameCounts[i] = stream.readByte();
			for (int j = 0; j < 3; j++) {
				unitStats[i][j][0] = stream.readByte();
				unitStats[i][j][1] = stream.readByte();
				unitStats[i][j][2] = stream.readByte();
				unitRanges[i][j][0] = stream.readShort();
				unitRanges[i][j][1] = stream.readShort();
				unitRanges[i][j][2] = stream.readShort();
				unitRanges[i][j][3] = stream.readShort();
				unitRanges[i][j][4] = stream.readShort();
				unitStats[i][j][3] = stream.readByte();
				unitStats[i][j][4] = stream.readByte();
			}
		}
		// The set count is read before the nine map indices but is used only after them.
		byte setCount = stream.readByte();
		for (int i = 0; i < 9; i++) {
			mapIndices[i] = stream.readByte();
		}
		ruleConditions = new byte[setCount][][];
		ruleWeights = new short[setCount][][];
		for (int i = 0; i < setCount; i++) {
			byte entryCount = stream.readByte();
			ruleConditions[i] = new byte[entryCount][];
			ruleWeights[i] = new short[entryCount][5];
			for (int j = 0; j < entryCount; j++) {
				ruleConditions[i][j] = SceneNode.readBytes(stream);
				for (int k = 0; k < 5; k++) {
					// stored as unsigned bytes
					ruleWeights[i][j][k] = (short) stream.readByte();
					if (ruleWeights[i][j][k] < 0) {
						ruleWeights[i][j][k] += 256;
					}
				}
			}
		}
	}

	/**
	 * Moves this level's shot counters and pendingScore into the running totals and clears them.
	 * It also adds the engine's play time to totalBonus.
	 */
	public static final void recordLevel(GameEngine graphicsEngine) {
		for (int i = 0; i < 7; i++) {
			totalShotsFired[i] += shotsFired[i];
			totalShotsHit[i] += shotsHit[i];
			shotsHit[i] = 0;
			shotsFired[i] = 0;
		}
		totalScore += pendingScore;
		pendingScore = 0L;
		totalBonus += GameEngine.totalPlayTime;
		GameEngine.totalPlayTime = 0L;
	}

	/**
	 * Clears only the cross-level totals. The per-level counters and pendingScore are cleared by
	 * recordLevel.
	 */
	public static final void resetStats() {
		for (int i = 0; i < 7; i++) {
			totalShotsHit[i] = 0;
			totalShotsFired[i] = 0;
		}
		totalScore = 0L;
		totalBonus = 0L;
	}

	/**
	 * Sums this level's hits or shots across all seven weapons.
	 */
	public static final long countObjects(boolean hits) {
		int[] counts = hits ? shotsHit : shotsFired;
		long sum = 0L;
		for (int i = 0; i < counts.length; i++) {
			sum += counts[i];
		}
		return sum;
	}

	/**
	 * Creates a kind 3 shot at a pixel position, heading toward higher x unless dirFlag is 1.
	 * Speed, damage, sprites and lifetime depend on shotType. An ownerless shot is team 0, and
	 * shots fired by the player are counted per weapon.
	 */
	public static final void spawnShot(GameObject owner, GameEngine graphicsEngine, byte shotType, int x, int y, int dirFlag) {
		GameObject shot = new GameObject();
		shot.parent = owner;
		shot.subKind = shotType;
		shot.animated = true;
		if (owner != null) {
			shot.team = owner.team;
		} else {
			shot.team = 0;
		}
		int w = 0;
		int h = 0;
		if (owner != null && owner == graphicsEngine.player) {
			shot.weaponIndex = ((Character) owner).animId;
			shotsFired[shot.weaponIndex]++;
		}
		switch (shotType) {
			case 0:
				shot.affectedByGravity = false;
				shot.hitDamage = 30;
				shot.shotVelX = 10240;
				shot.shotVelY = 0;
				shot.frameImages = Sprite.spriteTable[2];
				shot.setAnimationSet((byte) 20);
				w = 13;
				h = 4;
				shot.healthDelta = -20;
				break;

			case 1:
				shot.affectedByGravity = false;
				shot.hitDamage = 20;
				shot.shotVelX = 10240;
				shot.shotVelY = 0;
				shot.frameImages = Sprite.spriteTable[3];
				shot.setAnimationSet((byte) 21);
				w = 13;
				h = 4;
				shot.healthDelta = -20;
				break;

			case 2:
				shot.affectedByGravity = false;
				shot.hitDamage = 45;
				shot.shotVelX = 10240;
				shot.shotVelY = 0;
				shot.frameImages = Sprite.spriteTable[4];
				shot.setAnimationSet((byte) 22);
				w = 13;
				h = 4;
				y--;
				shot.healthDelta = -20;
				break;

			case 3:
				shot.hostile = true;
				shot.affectedByGravity = false;
				shot.hitDamage = 5;
				shot.shotVelX = 7168;
				shot.shotVelY = 0;
				shot.frameImages = Sprite.spriteTable[11];
				shot.setAnimationSet((byte) 23);
				w = 16;
				h = 16;
				// Shifted 4 pixels down and 3 pixels toward the firing side.
				y += 4;
				if (dirFlag == 1) {
					x += 3;
				} else {
					x -= 3;
				}
				shot.healthDelta = 0;
				shot.frameDuration = 50L;
				shot.removeOnLanding = false;
				break;

			case 4:
				shot.hitDamage = 50;
				shot.shotVelX = 6144;
				// An ownerless type 4 shot moves sideways at a third of the usual speed, 2048
				// instead of 6144.
				if (owner == null) {
					shot.shotVelX = 2048;
				}
				shot.shotVelY = 7168;
				shot.velY = 7168;
				shot.frameImages = Sprite.spriteTable[12];
				shot.setAnimationSet((byte) 24);
				if (dirFlag == 1) {
					shot.currentFrames = shot.animationSet[0];
				} else {
					shot.currentFrames = shot.animationSet[1];
				}
				w = 8;
				h = 8;
				shot.healthDelta = 0;
				break;

			case 5:
			case 6:
			{
				shot.hostile = true;
				int rangeX = 2;
				int rangeY = 2;
				shot.frameDuration = 150L;
				if (shotType == 6) {
					if (owner != null) {
						shot.frameDuration = 50L;
					} else {
						shot.frameDuration = 200L;
					}
					rangeX = 5;
					rangeY = 3;
				} else {
					// Each type 5 shot also fires a type 6 from the same point, with a wider
					// spread.
					spawnShot(owner, graphicsEngine, (byte) 6, x, y, 0);
				}
				shot.affectedByGravity = false;
				shot.hitDamage = 1;
				// Type 5 drifts -1..1 pixel sideways and 0..2 pixels vertically; type 6 drifts
				// -4..4 sideways and -1..3 vertically. Its animation end removes it.
				shot.shotVelX = randomInt(rangeX) << 10;
				shot.shotVelY = randomInt(rangeY) + rangeY / 2 << 10;
				shot.frameImages = Sprite.spriteTable[11];
				shot.setAnimationSet((byte) 25);
				w = 16;
				h = 16;
				shot.healthDelta = 0;
				shot.removeOnLanding = false;
				break;
			}

			case 7:
				shot.affectedByGravity = false;
				if (owner != null && owner.kind == 5) {
					shot.hitDamage = 20;
				} else {
					shot.hitDamage = 50;
				}
				shot.shotVelX = 7168;
				shot.shotVelY = 0;
				shot.frameImages = Sprite.spriteTable[18];
				shot.setAnimationSet((byte) 26);
				w = 8;
				h = 8;
				shot.healthDelta = 0;
				break;

			case 8:
				shot.hitDamage = 60;
				if (owner != null && owner.kind == 12) {
					shot.hitDamage = 10;
					// A kind 12 owner fires weaker shots with a random speed of 4..13 pixels.
					shot.shotVelX = randomMod(10) + 4 << 10;
				} else {
					shot.shotVelX = 6144;
				}
				shot.shotVelY = 3548;
				shot.velY = 3548;
				shot.frameImages = Sprite.miscSprites[1];
				shot.setAnimationSet((byte) 27);
				w = 8;
				h = 8;
				shot.healthDelta = 0;
				break;

			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			{
				// Types 9 to 13 select row 0 to 4 of the damages, speeds and decays tables and are
				// then stored as subKind 9.
				int level = shotType - 9;
				shot.affectedByGravity = false;
				shot.hitDamage = damages[level];
				shot.shotVelX = speeds[level] << 10;
				shot.shotVelY = 0;
				shot.frameImages = Sprite.spriteTable[8];
				shot.setAnimationSet((byte) 18);
				w = 6;
				h = 6;
				shot.healthDelta = decays[level];
				shot.subKind = 9;
				shot.frameDuration = 100L;
				break;
			}

			case 14:
				shot.hitDamage = 15;
				shot.shotVelX = 6144;
				shot.shotVelY = 10240;
				shot.velY = 10240;
				shot.frameImages = Sprite.miscSprites[2];
				shot.setAnimationSet((byte) 19);
				w = 8;
				h = 8;
				shot.healthDelta = 0;
				shot.frameDuration = 150L;
				break;

			case 15:
				shot.hitDamage = 45;
				shot.frameImages = Sprite.spriteTable[19];
				shot.animIndex = 5;
				w = 8;
				h = 8;
				shot.healthDelta = -1;
				// Gravity stays on and update() passes the fixed shotVelY each time, so the shot
				// sinks a steady 2000 units per update. It also loses 1 health per update and ends
				// on landing.
				shot.shotVelY = -500;
				shot.animated = false;
				break;

			default:
				break;
		}
		shot.frameIndex = 0;
		if (shot.animationSet != null) {
			// Sequence 3 heads toward higher x. With dirFlag 1, the shot uses sequence 2, reverses
			// its speed and starts w pixels to the left, so its right edge sits at x.
			shot.currentFrames = shot.animationSet[3];
			if (dirFlag == 1) {
				x -= w;
				shot.shotVelX = -shot.shotVelX;
				shot.currentFrames = shot.animationSet[2];
			}
		}
		// Here x is in pixels but mapPixelWidth is compared unshifted. A shot outside the check is
		// never placed in a list, so it is dropped, but it has still been counted in shotsFired.
		if (x > 0 && y + h / 2 > 0 && x + w < graphicsEngine.mapPixelWidth) {
			shot.setBounds((byte) 3, x, y - h / 2, w, h, false);
			if (owner != null) {
				// A shot from an owner in allyList goes into projectileList, and any other owner's
				// shot goes into enemyShotList.
				shot.cell = owner.cell == graphicsEngine.allyList ? graphicsEngine.projectileList : graphicsEngine.enemyShotList;
			} else {
				shot.cell = graphicsEngine.projectileList;
			}
			shot.cell.addChild(shot, null);
			// A kind 1 owner in mode 1 deals four times the damage; only shots that were placed
			// get the bonus.
			if (owner != null && owner.kind == 1 && ((Character) owner).mode == 1) {
				shot.hitDamage *= 4;
			}
		}
	}

}
