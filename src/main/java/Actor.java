/*
 * Models one fighter in a side-scrolling brawler: the player (kind 0) or an enemy (kind 1), with
 * its stats, position, facing and animation state. On each tick, update picks a path by kind and
 * then by state. The player's path runs skills, idle, combo, hurt, walking and health regen. The
 * enemy's path runs idling, wandering, chasing, attacking, hurt and a death that may drop a
 * crystal. Hits are resolved with getHitbox, which turns the current frame's box from the sprite
 * into a screen rectangle, and GameMap.intersects tests it against other actors in
 * GameCanvas.actors, where slot 0 is the player. render draws the shadow, sprite, slash flash and
 * blood and then advances the frame, so animation timing depends on drawing. The player images and
 * actorSprite are static and shared. Each enemy owns its sprite, but every enemy constructor
 * reassigns the static enemyImage.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance keeps its own stats, state and frame counters. The images, the player sprite,
 * stepSize, spawnCount and active are static and shared by all actors.
 */
public final class Actor {
	
	// 基础信息
	public int width, height, weaponCount = 1; // 拥有的武器数量
	
	// 朝向：0左，1右
	public byte facing;
	/**
	 * waitTimer paces an enemy's idle and walk rolls and the gap between its swings. rangeX and
	 * rangeY are random per-spawn offsets to the chase distances. regenTimer paces healing in
	 * player state 7.
	 */
	private int waitTimer, rangeX, rangeY, regenTimer;
	
	// 角色属性
	public int level, experience, experienceNeeded;
	/**
	 * For the player, energy grows only through hits and is capped at 100 on each increase.
	 * useSkill needs at least 50 and spends exactly 50, so energy never goes negative.
	 */
	public int health, maxHealth, energy, attackPower;
	/**
	 * Indexes skillDamages for every normal hit and, doubled, for every skill hit. This class
	 * never assigns it.
	 */
	public int weaponIndex;
	/**
	 * Parallel to skillDamages and skillLabels, with one entry per skill. upgradeSkill raises a
	 * level and the matching damage together.
	 */
	public int[] skillLevels = { 1, 0, 0, 0, 0 };
	/**
	 * A normal hit deals skillDamages[weaponIndex] and a skill deals twice that. Example:
	 * weaponIndex 0 gives 10 and 20.
	 */
	public int[] skillDamages = { 10, 15, 20, 25, 80 };
	public static String[] skillLabels = { "腰刀", "烈焰", "逐风", "斩月", "秘刃" };
	/**
	 * Set on a dead enemy that dropped a crystal. While it is set, render shows the item icon
	 * instead of the sprite, and crystalTimer counts ticks until the enemy is removed.
	 */
	public boolean hasCrystal;
	public int crystalTimer;
	
	// 角色的动作与状态
	public int state, previousState;
	
	// 0主角，1怪物
	public int kind;
	/**
	 * variant chooses the enemy's art and stats and is compared with the kill-task target.
	 * skillPoints and skillProgress are the player's upgrade resources: each crystal drop adds one
	 * progress point (capped at 99), and upgradeSkill spends both.
	 */
	public int variant, skillPoints, skillProgress;
	
	
	// 怪物移动步长
	public static byte stepSize;
	
	// 同屏数量
	public static int spawnCount;
	// 主角活动状态
	public static boolean active;
	
	
	// 采用单一图片绘制
	public static Image actorImage, bloodImage, enemyImage, lightImage;
	// 记录翻转
	public boolean flipped;
	
	// 当前动作的帧
	public int frame;
	// 动作
	public int action;
	
	
	/**
	 * startAttack increments this on every attack call, and combo state 2 in updateActor sets it
	 * back to zero on each tick.
	 */
	public int actionTicks;
	
	// 每个关键帧的间隔时间，每帧到达就+1，到达间隔，则下一帧，0到上限
	public byte frameTick; 
	// 全局帧的标识（不重复，帧标识）
	public int frameId;
	// 连击段数
	public int attackStep;
	// 坐标
	public int posX, posY, frontX;
		
	//下一个技能
	private int pendingSkill;
	//精灵
	public static Sprite actorSprite;
	// 动作播放完毕
	public boolean animationEnded;
	
	// 怪物精灵
	public Sprite sprite;
	
	
	/**
	 * Kind 0 reloads the shared player images and actorSprite. Kind 1 replaces the static
	 * enemyImage and loads frame data into this actor's own sprite. Variants 1 and 3 reuse the
	 * data of 0 and 2 with a recolored sheet, and 4 and 5 share one sheet. Load failures are
	 * printed and construction continues.
	 */
	public Actor(int kind, int variant){
		this.kind = kind;
		this.variant = variant;
		sprite = new Sprite();
		switch (kind) {
		case 0: // 主角
			level = 1;
			health = 100;
			maxHealth = 100;
			energy = 0;
			experience = 0;
			experienceNeeded = 100;
			posX = -20;
			posY = 100;
			facing = 1;
			width = 17;
			height = 35;
			state = 0;
			
			try {
				actorImage = Image.createImage("/actor.png");
				bloodImage = Image.createImage("/blood.png");
				lightImage = Image.createImage("/light.png");
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// getResourceAsStream returns null for a missing resource. Any exception that load
			// then throws is caught and printed.
			InputStream is = getClass().getResourceAsStream("/actor.dat");
			DataInputStream dis = new DataInputStream(is);
			    
			actorSprite = new Sprite();

			try {
				actorSprite.load(dis);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			break;
			
		case 1: // 怪物
			// Cleared first so the previous sheet can be collected before a new one is created. A
			// variant outside 0 to 5 leaves it null.
			enemyImage = null;
			
			switch (variant) {
			case 0:
				try {
					enemyImage = Image.createImage("/enemy1.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				InputStream is00 = getClass().getResourceAsStream("/enemy1.dat");
				DataInputStream dis00 = new DataInputStream(is00);
				    
				try {
					sprite.load(dis00);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
			case 1:
				// The two arrays are paired by index and handed to loadRecolored together with the
				// base sheet that variant 0 uses.
				int[] oldColor1 = { 0x1a7dd0, 0x145f9d, 0x000000, 0x444343, };
				int[] newColor1 = { 0x145f9d, 0xff0505, 0x6b4200, 0xf0d100, };
				
				enemyImage = GameCanvas.gameUtil.loadRecolored("/enemy1.png", oldColor1,
						newColor1);
				
				InputStream is01 = getClass().getResourceAsStream("/enemy1.dat");
				DataInputStream dis01 = new DataInputStream(is01);
				
				    
				try {
					sprite.load(dis01);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
			case 2:
				try {
					enemyImage = Image.createImage("/enemy2.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				InputStream is02 = getClass().getResourceAsStream("/enemy2.dat");
				DataInputStream dis02 = new DataInputStream(is02);
				    
				try {
					sprite.load(dis02);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				
				break;
				
			case 3:
				int[] oldColor3 = { 0x807373, 0x5b4c4c, 0x966551, 0x714736, 0x492d21, };
				int[] newColor3 = { 0xf80000, 0x940202, 0x6b4200, 0xf0d100, 0xf94f07, };
				
				enemyImage = GameCanvas.gameUtil.loadRecolored("/enemy2.png", oldColor3,
						newColor3);
				
				InputStream is03 = getClass().getResourceAsStream("/enemy2.dat");
				DataInputStream dis03 = new DataInputStream(is03);
				    
				try {
					sprite.load(dis03);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			
			case 4:
				try {
					enemyImage = Image.createImage("/enemy3.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				InputStream is04 = getClass().getResourceAsStream("/enemy3.dat");
				DataInputStream dis04 = new DataInputStream(is04);
				    
				try {
					sprite.load(dis04);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
			case 5:
				try {
					enemyImage = Image.createImage("/enemy3.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				InputStream is05 = getClass().getResourceAsStream("/enemy3.dat");
				DataInputStream dis05 = new DataInputStream(is05);
				    
				try {
					sprite.load(dis05);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			
			// The second switch sets the stats. For enemies, the experience field is the reward
			// handed to the player on death, not the enemy's own progress.
			switch (variant) {
			case 0:
				level = 1;
				health = 100;
				maxHealth = 100;
				attackPower = 10;
				
				width = 15;
				height = 35;
				// stepSize is static, so every enemy moves by the value the last constructor set.
				// Each variant here sets 2.
				stepSize = 2;
				
				experience = 10;
				// State -1 marks the actor as absent: updateEnemy has no case for it, render skips
				// it, and takeDamage ignores it until spawnAt brings it in.
				state = -1;
				break;
				
			case 1:
				level = 0;
				health = 300;
				maxHealth = 300;
				attackPower = 35;
				
				width = 15;
				height = 35;
				stepSize = 2;
				
				experience = 200;
				state = -1;
				break;
				
			case 2:
				level = 0;
				health = 400;
				maxHealth = 400;
				attackPower = 55;
				
				width = 15;
				height = 35;
				stepSize = 2;
				
				experience = 50;
				state = -1;
				break;
				
			case 3:
				level = 0;
				health = 450;
				maxHealth = 450;
				attackPower = 65;
				
				width = 15;
				height = 35;
				stepSize = 2;
				
				experience = 60;
				state = -1;
				break;
				
			case 4:
				level = 0;
				health = 500;
				maxHealth = 500;
				attackPower = 70;
				
				width = 15;
				height = 35;
				stepSize = 2;
				
				experience = 80;
				state = -1;
				break;
				
			case 5:
				
				health = 1000;
				maxHealth = 1000;
				attackPower = 100;
				
				width = 15;
				height = 35;
				stepSize = 2;
				
				experience = 0;
				state = -1;
				break;
			}
			
			break;
		
		default:
			width = 0;
			height = 0;
			break;
		}
	}
	
	// 切换主角图片：0原图，1换色
	public static void loadActorImage(int index) {
		// Index 0 reloads the plain sheet and index 1 builds a recolored one. Any other index
		// leaves actorImage unchanged, because the release and System.gc happen inside each case,
		// before the load.
		switch (index) {
			case 0 :
					actorImage = null;
					System.gc();
	
					try {
						actorImage = Image.createImage("/actor.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					break;

			case 1 :
					actorImage = null;
					System.gc();
	
					int[] oldColor1 = { 0x624743, 0x856763, 0x000000, };
					int[] newColor1 = { 0x856763, 0x8d3838, 0x330000, };
					
					actorImage = GameCanvas.gameUtil
							.loadRecolored("/actor.png", oldColor1, newColor1);
					break;
		}
		
	}
	
	/**
	 * 获得某帧的碰撞框（屏幕坐标）
	 * 
	 * 下标0左，1上，2宽
	 * 
	 * @param index 0受击框，1攻击框
	 * @return
	 */
	private int[] getHitbox(int index) {
		// The sprite's box for frameId replaces buf and is then adjusted in place. Any kind other
		// than 0 or 1 keeps this new array.
		int[] buf = new int[4];
		
		switch (kind) {
		case 0:
			
			switch (index) {
			case 0: // get hit box
				buf = actorSprite.getHurtBox(frameId);
				break;
				
			case 1: // get attack hit box
				buf = actorSprite.getAttackBox(frameId);
				break;
			}
			
			break;

		case 1:
			switch (index) {
			case 0: // get hit box
				buf = sprite.getHurtBox(frameId);
				break;
				
			case 1: // get attack hit box
				buf = sprite.getAttackBox(frameId);
				break;
			}
			
			break;
		}
		
		// Mirrors the box by negating and swapping the left and right edges, then adds 10, the
		// same shift render applies to flipped sprites. Example: sprite edges 2 and 12 become -2
		// and 8.
		if (flipped) { // 如果是翻转的
			int tmp = buf[0];
			buf[0] = -buf[2];
			buf[2] = -tmp;
			buf[0] += 10;
			buf[2] += 10;
		}
		// Index 2 enters as a right edge and leaves as a width. Example, unflipped: edges 2 and 12
		// with posX 100 and scrollX 40 give left 62, right 72 and width 10.
		buf[0] += posX - GameMap.scrollX;
		buf[1] += posY - GameMap.scrollY;
		buf[2] += posX - GameMap.scrollX;
		buf[2] -= buf[0];
		
		return buf;
	}
	
	// 主角更新
	private final void updateActor() {
		// One tick of the player's states: 1 skill, 0 idle, 2 combo, 4 hurt, 6 walk and 7 regen.
		// State 2 only chooses the combo animation; startAttack deals the damage of a normal
		// attack when it is called.
		switch (state) {
			case 1 : // 发动技能
				// Rebuilt on every tick so the attack box follows the skill animation frame by
				// frame.
				int[] hitbox = getHitbox(1);
				
				// The village empties the enemy slots, so null slots are skipped.
				for (int i = 1; i < GameCanvas.actors.length; i++) {
					if (GameCanvas.actors[i] != null && GameCanvas.actors[i].state != -1) {
						int[] targetHitbox = GameCanvas.actors[i].getHitbox(0);
	
						if (GameMap.intersects(hitbox[0], hitbox[1], hitbox[2],
								hitbox[3], targetHitbox[0], targetHitbox[1],
								targetHitbox[2], targetHitbox[3])) {
							// Skills deal twice the base damage for weaponIndex. The skill id plus
							// one is passed as the damage type and picks the enemy's death
							// animation. This runs on every tick of the skill, but an enemy struck
							// once is in state 4 and ignores further hits until its hurt animation
							// ends.
							GameCanvas.actors[i].takeDamage(
									skillDamages[weaponIndex] * 2, pendingSkill + 1);
							energy += 5;
	
							if (energy > 100) {
								energy = 100;
							}
						}
					}
				}
				
	
				// 如果瓦拉卡在附近
				int[] target = GameCanvas.tileMap.getTargetBox();
	
				// During a skill, touching the target box advances the dialog only when
				// Config.autoAdvance is 1. startAttack needs it to be 0. Both paths set hitActive.
				if (GameMap.intersects(hitbox[0], hitbox[1], hitbox[2], hitbox[3],
							target[0], target[1], target[2], target[3])) {
					if (Config.autoAdvance == 1) {
						GameCanvas.dialog.advance();
					}
					
					GameMap.hitActive = true;
				}
				
				
				// 向前移动一段距离
				switch (action) {
					// Action 10 is the animation useSkill sets for id 1, and it moves the player 2
					// pixels forward per tick. Since state stays 1, move does not switch to
					// walking. Face -1 lets the step direction decide facing.
					case 10 : // 逐风
						switch (facing) {
							case 0 : // 左
								move(-2, 0, -1);
								break;
								
							case 1 : // 右
								move(2, 0, -1);
								break;
						}
						
						break;
				}
				
					// When the skill animation ends, the player returns to idle and moveCommand is
					// cleared so walking does not resume on its own.
					if (animationEnded) {
						state = 0;
						
						GameCanvas.moveCommand = 0;
						reset();
						return;
					}
				
				break;

			case 0 : // idle
				// Facing 0 draws mirrored. setAnimation does nothing while action 0 is already
				// playing, so calling it on every tick keeps the loop running without restarting
				// it.
				switch (facing) {
					case 0: // face left
						setAnimation(0, false);
				
						if (!flipped) {
							flipped = true;
						}
				
						break;

					case 1: // 向右
						setAnimation(0, false);
				
						
						if (flipped) {
							flipped = false;
						}
				
						break;
				}
				
				break;

				
			case 2 : // 连击
				// Steps 1 to 5 select combo animations 4 to 8. Step 0, after a wrap, leaves the
				// current animation in place.
				actionTicks = 0;
	
				switch (attackStep) {
					case 1 :
						setAnimation(4, false);
						break;
						
					case 2 :
						setAnimation(5, false);
						break;
						
					case 3 :
						setAnimation(6, false);
						break;
					case 4 :
						setAnimation(7, false);
						break;
					case 5 :
						setAnimation(8, false);
						break;
				}
				
				break;

			// The player leaves the hurt state after a single tick, and drawEffects shows blood
			// only during that tick.
			case 4 : // 恢复
				// Cool-down time
				state = 0;
	
				break;

			case 6 : // 移动
				// Only the walking animation and mirroring are set here; move changes the position
				// and set this state.
				switch (facing) {
					case 0 : // 左
						setAnimation(1, false);
						flipped = true;
						break;

					case 1 : // 右
						setAnimation(1, false);
						flipped = false;
						break;
				}
	
				break;

			case 7 : // 恢复体力
				// Every sixth tick adds 5% of maxHealth, capped at maxHealth. Example: maxHealth
				// 140 heals 7 per step.
				regenTimer++;
	
				if (regenTimer > 5) {
					regenTimer = 0;
					health += maxHealth / 20; // 5%
	
					if (health > maxHealth) {
						health = maxHealth;
					}
				}
	
				break;
		}
	}
	
	/**
	 * 角色的更新方法
	 */
	public final void update() {
		// Recomputed before the state logic so this tick's distance checks use the current
		// position. The player's frontX is the value from its own last update.
		switch (facing) {
			case 0 : // Left
				// frontX is the front edge on the facing side, and all distance checks between
				// actors use it. Example: posX 100 and width 15 give 93 facing left and 107 facing
				// right.
				frontX = posX - width / 2;
				break;

			case 1 : // Right
				frontX = posX + width / 2;
				break;
		}


		// For any other kind, only frontX is updated.
		switch (kind) {
			case 0 : // 主角
						updateActor();
				break;

			case 1 : // 怪物
	
				updateEnemy();
				
				break;
		}
		
	}
	
	/**
	 * Enemy states: 0 idle, 6 wander, 5 chase, 2 attack, 4 hurt, 3 dying and -1 gone; 8 and 9 do
	 * nothing. spawnAt starts the chase, chasing leads to attacking, attacking falls back to
	 * chasing when out of range, and hurt returns to the interrupted state.
	 */
	private void updateEnemy() {
		switch (state) {
			case 0 : // idle
				switch (facing) {
					case 0 : // Left
						setAnimation(0, false);
			
						if (!flipped) {
							flipped = true;
						}
			
						break;

					case 1 : // Right
						setAnimation(0, false);
			
						if (flipped) {
							flipped = false;
						}
			
						break;
				}
	
	
				// While the player is inactive, the enemy keeps its idle animation but makes no
				// choices and waitTimer stays put.
				if (!active) { // 主角未激活
					return;
				}
				
				// The chance to start walking is 1 in (50 - waitTimer) per tick, so it grows with
				// waiting: 1 in 50 at first and certain once waitTimer is 49. Math.abs is needed
				// because nextInt may be negative.
				if (Math.abs(GameCanvas.random.nextInt() % (50 - waitTimer)) == 0) {
					// A possibly negative int modulo 2 is -1, 0 or 1, and abs maps that to 0 or 1.
					facing = (byte) Math.abs(GameCanvas.random.nextInt() % 2); // 0 left or 1 right
					state = 6;
					waitTimer = 0;
	
					return;
				}
	
				waitTimer++;
				break;

			case 2 : // 发起攻击
				attack();
				break;

			case 8 :
				break;

			case 3 : // 死亡，无伤害
					// After the death animation, a 1 in 5 roll turns the body into a crystal drop;
					// otherwise the enemy is removed and the on-screen count drops, floored at
					// zero.
					if (animationEnded) {
						
						// 20%概率掉落"黄水晶"
						if(!hasCrystal){
							// The absolute value of a remainder by 5 is 0 to 4, so 0 comes up once
							// in five. The progress point is granted here, when the drop appears.
							if (Math.abs(GameCanvas.random.nextInt() % 5) == 0) {
																
								//增加技能进度
								GameCanvas.actors[0].skillProgress++;
								if(GameCanvas.actors[0].skillProgress > 99){
									GameCanvas.actors[0].skillProgress = 99;
								}
								hasCrystal = true;
								crystalTimer = 0;
								
							} else {
								state = -1; // 销毁
								spawnCount--;	
								
								if (spawnCount < 0) {
									spawnCount = 0;
								}
							}
						} else { //携带"黄水晶"阶段
							// The drop stays up for 10 ticks, rising one pixel per tick in render.
							// Then the message shows and the enemy is removed.
							crystalTimer++;
							if(crystalTimer >= 10){
								hasCrystal = false;
								crystalTimer = 0;
								GameCanvas.showMessage("获得黄水晶");
								
								state = -1; // 销毁
								spawnCount--;	
								
								if (spawnCount < 0) {
									spawnCount = 0;
								}
							}	
						}
					}
					
				break;

			case 4 : // 恢复
				// Hurt ends with the hurt animation and restores the state that takeDamage saved,
				// so a chasing or attacking enemy carries on.
				if (animationEnded) {
					state = previousState;
				}
				
				break;

			case 5 : // 追击
				chasePlayer();
				break;

			case 6 : // 移动
			
				if (!active) { // 主角未激活
					return;
				}
				
				switch (facing) {
					case 0 : // 左
						setAnimation(1, false);
						
						// Enemies move by the shared stepSize, and move applies no tile checks to
						// them.
						move(-stepSize, 0, -1);
						
						if (!flipped) {
							flipped = true;
						}
						
						break;

					case 1 : // 右
						setAnimation(1, false);
						
						move(stepSize, 0, -1);
						
						if (flipped) {
							flipped = false;
						}
						
						break;
				}
				
				// waitTimer is zeroed when the walk starts and is not increased while walking, so
				// each tick has a flat 1 in 10 chance to stop.
				if (Math.abs(GameCanvas.random.nextInt() % (10 - waitTimer)) == 0) {
					state = 0;
					waitTimer = 0;
					
					return;
				}
	
				break;

			case 9 :
				break;
		}
	}
	
	/**
	 * 追击
	 */
	private final void chasePlayer() {
		// The walking animation and mirroring follow facing before the active check, so the sprite
		// keeps animating even while the player is inactive.
		switch (facing) {
		case 0: // Left
			setAnimation(1, false);
			
				if (!flipped) {
					flipped = true;
				}
				
				break;

		case 1: // Right
			setAnimation(1, false);
			
				if (flipped) {
					flipped = false;
				}
				
				break;
		}
		
		if (!active) { // 主角未激活
			return;
		}
		
		boolean moved = false;
		
		// 35 + rangeX is the horizontal stopping distance between frontX values. spawnAt rolls
		// rangeX (0 to 4) and rangeY (2 to 4) per spawn, so enemies stop at slightly different
		// spots. The enemy switches to attacking only once neither axis needs a step.
		if (frontX > GameCanvas.actors[0].frontX + 35 + rangeX) {
			flipped = true;
			move(-stepSize, 0, -1);
			
			facing = 0;
			moved = true;
		} else if (frontX < GameCanvas.actors[0].frontX - 35 - rangeX) {
			flipped = false;
			move(stepSize, 0, -1);
			
			facing = 1;
			moved = true;
		}
		
		// The vertical tolerance is rangeY each way. Example: with rangeY 3 and the player at posY
		// 100, the enemy holds still between 97 and 103 and steps toward the player outside that
		// band.
		if (posY > GameCanvas.actors[0].posY + rangeY) {
			move(0, -stepSize, -1);
			moved = true;
			
		} else if (posY < GameCanvas.actors[0].posY - rangeY) {
			move(0, stepSize, -1);
			moved = true;
		}
		
		// Both axes may step in the same tick, and only a tick with no step starts the attack.
		if (!moved) { // 准备攻击
			state = 2;
		}
	}
	
	// 攻击
	private final void attack() {
		// waitTimer also times the gap between swings. After ten ticks of waiting, attack action 5
		// plays until it ends, and then the count starts again.
		if (waitTimer >= 10) {
			setAnimation(5, false);
			
			// 面向主角
			if (frontX < GameCanvas.actors[0].frontX) {
				facing = 1;
				flipped = false;
			} else if (frontX > GameCanvas.actors[0].frontX) {
				facing = 0;
				flipped = true;
			}
			
			if (!active) { // 主角未激活
				return;
			}
	
			// 伤害
			int[] hitbox = getHitbox(1);
			int[] targetHitbox = GameCanvas.actors[0].getHitbox(0);
	
			if (GameMap.intersects(hitbox[0], hitbox[1], hitbox[2], hitbox[3],
					targetHitbox[0], targetHitbox[1], targetHitbox[2],
					targetHitbox[3])) {
				GameCanvas.actors[0].takeDamage(attackPower, -1);
			}
	
			if (animationEnded) {
				waitTimer = 0;
			}
		} else {
			// Between swings, the idle animation takes over once the last swing has finished.
			if (animationEnded) {
				setAnimation(0, false);
			}
			
			waitTimer++;
		}
	
		
		// 离开攻击范围？
		if (frontX > GameCanvas.actors[0].frontX + 35 + rangeX
				|| frontX < GameCanvas.actors[0].frontX - 35 - rangeX
				|| posY < GameCanvas.actors[0].posY - 5 - rangeY
				|| posY > GameCanvas.actors[0].posY + 5 + rangeY) {
			// Leaving range allows 5 more pixels of vertical slack than chasePlayer needs to stop,
			// so small drift does not flip the enemy between chasing and attacking. Example: with
			// rangeY 3, attacking continues while posY is within 8 of the player's.
			state = 5;
		}
	}
	
	/**
	 * The combo step advances only when the previous animation has finished, wrapping from 5 to 0.
	 * Damage uses the attack box of the frame that is showing, because updateActor sets the new
	 * combo animation later.
	 */
	public final void startAttack() {
		if(animationEnded){
			attackStep++;
			
			if(attackStep > 5){
				attackStep = 0;
			}
		}
		state = 2;
		
		int[] hitbox = getHitbox(1);
		
		for (int i = 1; i < GameCanvas.actors.length; i++) {
			if (GameCanvas.actors[i].state != -1) {
				int[] targetHitbox = GameCanvas.actors[i].getHitbox(0);
	
				if (GameMap.intersects(hitbox[0], hitbox[1], hitbox[2], hitbox[3],
					targetHitbox[0], targetHitbox[1], targetHitbox[2],
					targetHitbox[3])) {
					// Damage type 0 makes a killed enemy play animation 2. Each enemy struck adds
					// 5 energy, capped at 100.
					GameCanvas.actors[i].takeDamage(skillDamages[weaponIndex], 0);
					energy += 5;
	
					if (energy > 100) {
						energy = 100;
					}
				}
			}
		}
	
		// 如果瓦拉卡在碰撞范围内
		int[] target = GameCanvas.tileMap.getTargetBox();
	
		// The dialog is advanced only when the map has no active or pending hit, so one strike
		// cannot advance it twice.
		if (!GameMap.hitActive) {
			if (!GameCanvas.tileMap.pendingHit) {
				if (GameMap.intersects(hitbox[0], hitbox[1], hitbox[2], hitbox[3],
						target[0], target[1], target[2], target[3])) {
					if (Config.autoAdvance == 0) {
						GameCanvas.dialog.advance();
					}
					
					GameMap.hitActive = true;
				}
			}
		}
		
		actionTicks++;
	}
	
	
	// 技能升级
	public final boolean upgradeSkill(int index) {
		// Needs a skill point and progress above ten times the current level. Example: skill 0 at
		// level 1 with progress 25 becomes level 2, damage rises by 1 and progress becomes 5.
		// Index 4 gains a level but no damage.
		if (skillPoints <= 0) {
			return false;
		}
		
		if(skillProgress > skillLevels[index] * 10){
			skillLevels[index]++;
			
			//有差异技能加成情况
			switch (index) {				
			case 0: /* 腰刀 */
					skillDamages[index] += 1;
					break;
					
			case 1: /* 烈焰 */
					skillDamages[index] += 2;
					break;
					
			case 2: /* 逐风 */
					skillDamages[index] += 3;
					break;

			case 3: /* 斩月 */
					skillDamages[index] += 4;
					break;
									
			}
			
			skillPoints--;
			// The new level is used here, so the cost is ten times the level reached.
			skillProgress = skillProgress - skillLevels[index] * 10;
		} else { //熟练度不够
			return false;
		}
		
		return true;
	}
	
	
	
	/**
	 * Draws a 24 by 20 blood splash from bloodImage. The player gets it only in hurt state 4,
	 * placed by facing. An enemy gets it in state 4 for actions 2, 3, 9 and 10, mirrored for 9 and
	 * 10.
	 */
	private final void drawEffects(Graphics g) {
		switch (kind) {
		case 0: // 主角
			switch (state) {
			case 4: // 恢复
				switch (facing) {
				case 0: // 左
					GameUtil.drawPart(g, bloodImage, posX - 12 - GameMap.scrollX,
							posY + 4 - GameMap.scrollY, 0, 0, 24, 20, false);

					break;

				case 1: // 右
					GameUtil.drawPart(g, bloodImage, posX - 10 - GameMap.scrollX,
							posY + 4 - GameMap.scrollY, 0, 0, 24, 20, true);

					break;
				}

				// Both branches of the player's switch return, so nothing falls through into the
				// enemy case.
				return;

			default:
				return;
			}

		case 1: // 怪物
			switch (state) {
			case 3: // 击倒
				break;

			case 4: // 恢复
				switch (action) {
				case 2:
					GameUtil.drawPart(g, bloodImage, posX - GameMap.scrollX - 7,
							posY - GameMap.scrollY - 1, 0, 0, 24, 20, false);

					break;

				case 3:
					GameUtil.drawPart(g, bloodImage, posX - GameMap.scrollX - 15,
							posY - GameMap.scrollY, 0, 0, 24, 20, false);

					break;

				case 9:
					GameUtil.drawPart(g, bloodImage, posX - GameMap.scrollX - 7,
							posY - GameMap.scrollY - 1, 0, 0, 24, 20, true);

					break;

				case 10:
					GameUtil.drawPart(g, bloodImage, posX - GameMap.scrollX - 7,
							posY - GameMap.scrollY - 1, 0, 0, 24, 20, true);

					break;
				}
			}

			break;
		}
	}
	
	/**
	 * 增加经验
	 * 
	 * @param exp
	 */
	private void gainExperience(int exp) {
		// On reaching the threshold, the excess experience is dropped and the threshold grows by
		// 100 here and by a third more in levelUp. Example: need 100, gain 120: experience becomes
		// 0 and need becomes 200, then 266.
		experience += exp;
		
		if (experience >= experienceNeeded) {
			experienceNeeded += 100;
			experience = 0;
			levelUp();
		}
	}
	
	
	/**
	 * 升级提示
	 */
	public final void levelUp() {
		// At level 50 nothing changes, although gainExperience has already raised the threshold.
		// Each level adds 20 to maxHealth and refills health.
		if (level >= 50) { // max is 50
			return;
		}
		
		GameCanvas.showMessage("等级提升");
		GameCanvas.showMessage("体力上限增加");

		level++;
		maxHealth += 20;
		health = maxHealth;
		experienceNeeded += experienceNeeded / 3;
	}
	
	// 角色复位
	public final void reset() {
		state = 0;
		attackStep = 0;
	}
	
	// 发动技能
	public final int useSkill(int id){
	
		// The id is stored in pendingSkill and later becomes the damage type. Only ids 0 and 1 set
		// an animation; other ids keep the current one. The method returns 0 in every case.
		if (energy < 50) {
			return 0;
		}
	
		// 进入攻击
		state = 1;
		pendingSkill = id;
	
		switch (id) {
		case 0: // 腰刀
			setAnimation(9, false);
			break;
			
		case 1: // 逐风
			setAnimation(10, false);
			break;
			
		}
	
		energy -= 50;
	
		return 0;
		
	}
	
	// 受到伤害
	private void takeDamage(int damage, int kind) {
		// State 4 also acts as invulnerability, and previousState records where to return. Death
		// needs health below zero; a hit that leaves exactly 0 only plays the hurt animation.
		if (state == 3 || state == -1 || state == 4) { // 死亡、已销毁或冷却中，伤害无效
			return;
		}
	
		previousState = state; //老状态
		state = 4; //冷却
		health -= damage;
	
		if (health < 0) {
			switch (this.kind) {
			case 0: // 主角
				// For the player, this only sets idle; health is left below zero.
				state = 0;
				
				break;

			case 1: // 怪物
				if (GameCanvas.dialog.taskState == 1) { // 战斗对话
					// In a kill task taskTarget holds the variant to count. Each kill of that
					// variant adds to taskCount, and reaching taskTotal advances the story.
					if (GameCanvas.dialog.taskTarget == variant) { // 是我们的对象？
						GameCanvas.dialog.taskCount++;
	
						if (GameCanvas.dialog.taskCount >= GameCanvas.dialog.taskTotal) { // 达到数量，推进对话
							GameCanvas.dialog.advance();
						}
					}
				}
	
				// The parameter kind is the damage type and hides the field, which is why
				// this.kind is used above. Type 0 maps to action 2, 1 to action 4 and 2 to action
				// 3; a skill with pendingSkill 0 arrives as type 1.
				switch (kind) { // 伤害类型
				case 0:
					setAnimation(2, false);
					
					break;

				case 1: // 腰刀
					setAnimation(4, false);
					break;
					
				case 2: // 逐风
					setAnimation(3, false);
					break;
				}
				
				// The dead enemy's experience field is the reward passed to the player.
				GameCanvas.actors[0].gainExperience(experience);
				state = 3;
			
				break;
			}
			
			return;
		}
	
		switch (this.kind) {
		case 0: // 主角
			if (state == 1) {
				return;
			}
	
			// forced restarts the hurt animation even while action 2 is already playing.
			setAnimation(2, true);
	
			// 恢复精力
			energy += 10;
	
			if (energy > 100) {
				energy = 100;
			}
		
			break;

		case 1: // 怪物
			setAnimation(2, true);
				
			break;
		
		}
	}
	
	
	// 在指定位置生成
	public final void spawnAt(int x, int y) {
		// A call made while three are up is turned away and leaves the count and this actor's
		// state untouched.
		// max is 3 //同屏上限
		if (spawnCount >= 3) {
			return;
		}
		spawnCount++; //同屏++
	
		// Refilling health lets an actor from state -1 be placed again in its slot.
		health = maxHealth;
		this.posX = x;
		this.posY = y;
		rangeX = Math.abs(GameCanvas.random.nextInt() % 5); //随机
		rangeY = Math.abs(GameCanvas.random.nextInt() % 3) + 2;
	
		// 开始追击
		state = 5;
		
	}
	
	/**
	 * Probes tileAt with first argument 1 near the feet, and any non-zero result blocks. Left and
	 * right test that edge 10 pixels above the feet and at the feet. Up tests 14 above and down 4
	 * below, at both sides inset by 4.
	 */
	private boolean canMove(int direction) {
		switch (direction) {
				case 0 : // 左
					if (GameCanvas.tileMap.tileAt(1, posX, posY + height - 10) != 0) {
						return false;
					}
						
					if (GameCanvas.tileMap.tileAt(1, posX, posY + height) != 0) {
						return false;
					}
						
					break;
		
				case 1 : // 右
					if (GameCanvas.tileMap.tileAt(1, posX + width, posY + height - 10) != 0) {
						return false;
					}
					
					if (GameCanvas.tileMap.tileAt(1, posX + width, posY + height) != 0) {
						return false;
					}
					
					break;
		
				case 2 : // 上
					if (GameCanvas.tileMap.tileAt(1, (posX + 4), posY + height - 14) != 0) {
						return false;
					}
		
					if (GameCanvas.tileMap.tileAt(1, (posX + width) - 4, posY + height
							- 14) != 0) {
						return false;
					}
		
					break;
		
				case 3 : // 下
					if (GameCanvas.tileMap.tileAt(1, (posX + 4), (posY + height) + 4) != 0) {
						return false;
					}
		
					if (GameCanvas.tileMap.tileAt(1, (posX + width) - 4, (posY + height) + 4) != 0) {
						return false;
					}
		
					break;

				default:
					break;
		}

		return true;
	}
	
	
	// 移动
		public final void move(int horizontal, int vertical, int face) {
			// Only the player is tile-checked, scrolls the map and can enter the task area;
			// enemies only shift. The checks are skipped in game state 19. A blocked axis cancels
			// the whole move, including the other axis.
			if (kind == 0) { // Is the actor a PC?
				if (GameCanvas.gameState != 19) {
					if (horizontal < 0) {
						if (!canMove(0)) {
							return;
						}
					} else if (horizontal > 0) {
						if (!canMove(1)) {
							return;
						}
					}

					if (vertical < 0) {
						if (!canMove(2)) {
							return;
						}
					} else if (vertical > 0) {
						if (!canMove(3)) {
							return;
						}
					}
				}

				// 移动
				posX += horizontal;
				posY += vertical;
				
				
				// 卷动地图
				if (horizontal > 0) { // 是否需要滚动？
					// Scrolls while the player's centre is right of screen x 120 when moving
					// right, or left of it when moving left; vertical scrolling uses 160. Example:
					// posX 130, width 17 and scrollX 0 give a centre of 138, so a step right
					// scrolls too.
					if (posX + width / 2 - GameMap.scrollX > 120) {
						GameCanvas.tileMap.scroll(horizontal, vertical);
					}
				} else if (horizontal < 0) {
					if (posX + width / 2 - GameMap.scrollX < 120) {
						GameCanvas.tileMap.scroll(horizontal, vertical);
					}
				}
				
				if (vertical > 0) { // 需要上下滚动?
					if ((posY + height / 2) - GameMap.scrollY > 160) {
						GameCanvas.tileMap.scroll(horizontal, vertical);
					}
				} else if (vertical < 0) {
					if ((posY + height / 2) - GameMap.scrollY < 160) {
						GameCanvas.tileMap.scroll(horizontal, vertical);
					}
				}
				
				// Face -1 takes facing from the horizontal direction and leaves it alone for
				// purely vertical moves.
				if (face == -1) { // 不设置面对？
					if (horizontal > 0) {
						facing = 1;
					} else if (horizontal < 0) {
						facing = 0;
					}
				} else {
					facing = (byte) face;
				}
				
				// A move during a skill keeps state 1; any other move becomes walking.
				if (state != 1) {
					state = 6;
					
					// Walking into the task area while progress equals the task's taskTarget
					// stops the player and switches to game state 19.
					if (GameCanvas.dialog.taskState == 0) {
						if (GameCanvas.progress == GameCanvas.dialog.taskTarget) {
							if (GameMap.intersects(posX, posY, width, height,
									GameCanvas.dialog.taskArea[0],
									GameCanvas.dialog.taskArea[1],
									GameCanvas.dialog.taskArea[2],
									GameCanvas.dialog.taskArea[3])) {
								
								// 打开对话
								GameCanvas.moveCommand = 0;
								
								setAnimation(0, false);
								
								state = 0;
								
								GameCanvas.gameState = 19;
								
								GameCanvas.dialogStep = 0;
								
								// 重置按键
								for (int i = 0; i < GameCanvas.keyCount; i++) {
									GameCanvas.keyBuffer[i] = 0;
									GameCanvas.keyCount = 0;
								}
							}
									
						}
					}
				}
			} else {
				posX += horizontal;
				posY += vertical;
	
			}
		}

		// 设置现在的动作
		public final void setAnimation(int newAction, boolean forced) {
			// The same action without forced does nothing, so callers can request an animation on
			// every tick without restarting it. A change resets the frame and tick counters and
			// takes frame 0's frameId from the sprite matching kind.
			if (forced || newAction != action) {
				
				animationEnded = false;
				action = newAction;
				frame = 0;
				frameTick = 0;
				
				switch (kind) {
				case 0 : // 主角
					frameId = actorSprite.getFrameIndex(action, frame);
					break;
					
				case 1 : // 敌人
					frameId = sprite.getFrameIndex(action, frame);
					break;
				}
				
			}
			
		}
	
	
	/**
	 * Overlays slash flashes from lightImage for combo actions 4 to 7 on certain frames; other
	 * actions and frames draw nothing. Left-facing draws are mirrored and shifted by 10 like the
	 * sprite. Example: action 4 frame 1 puts the 22-wide flash at posX+23 facing right and at
	 * posX-35 facing left.
	 */
	private final void drawWeapon(Graphics g) {
		switch (action) {
		case 4:
			switch (frame) {
			case 1:
					switch (facing) {
					case 0: // 左
						GameUtil.drawPart(g, lightImage, (posX - GameMap.scrollX)
								- (23 + 22) + 10, (posY - GameMap.scrollY) + 3, 0,
								27, 22, 24, true);
						break;

					case 1: // 右
						GameUtil.drawPart(g, lightImage,
								(posX - GameMap.scrollX) + 23,
								(posY - GameMap.scrollY) + 3, 0, 27, 22, 24, false);
						break;
					}
					
					break;
	
			case 2:
					switch (facing) {
					case 0: // 左
						GameUtil.drawPart(g, lightImage, (posX - GameMap.scrollX)
								- (23 + 21) + 10, (posY - GameMap.scrollY) + 3, 22, 27,
								21, 22, true);
						break;

						
					case 1: // 右
						GameUtil.drawPart(g, lightImage,
								(posX - GameMap.scrollX) + 23,
								(posY - GameMap.scrollY) + 3, 22, 27, 21, 22, false);
						break;
					}
					
	
					break;
			}
			
			break;
	
		case 5:
			switch (frame) {
			case 1:
				switch (facing) {
					case 0: // 左
						GameUtil.drawPart(g, lightImage, (posX - GameMap.scrollX)
								- (29 + 19) + 10, (posY - GameMap.scrollY) + 14, 0, 66,
								19, 7, true);
						break;

					case 1: // 右
						GameUtil.drawPart(g, lightImage,
								(posX - GameMap.scrollX) + 29,
								(posY - GameMap.scrollY) + 14, 0, 66, 19, 7, false);
						break;
					
				}
	
				break;
	
			case 2:
				switch (facing) {
					case 0: // 左
						GameUtil.drawPart(g, lightImage, ((posX - GameMap.scrollX) + 13)
								- 46 + 10, (posY - GameMap.scrollY) - 3, 50, 23, 46,
								29, true);
						break;
	
					case 1: // 右
						GameUtil.drawPart(g, lightImage,
								(posX - GameMap.scrollX) - 13,
								(posY - GameMap.scrollY) - 3, 50, 23, 46, 29, false);
						break;
				}
	
				break;
			}
	
			break;
	
		case 6:
			switch (frame) {
			case 1:
					
					switch (facing) {
					case 0: // 左
						GameUtil.drawPart(g, lightImage, ((posX - GameMap.scrollX) - 1)
								- 49 + 10, (posY - GameMap.scrollY) - 4, 0, 0, 49, 23,
								true);
						break;

					case 1: // 右
						GameUtil.drawPart(g, lightImage,
								(posX - GameMap.scrollX) + 1,
								(posY - GameMap.scrollY) - 4, 0, 0, 49, 23, false);
	
						break;
					}
					
	
					break;
	
			case 2:
					switch (facing) {
					case 0: // 左
						GameUtil.drawPart(g, lightImage,
								((posX - GameMap.scrollX) - 8) - 40 + 10,
								(posY - GameMap.scrollY) - 2, 49, 0, 40, 22, true);
						break;

					case 1: // 右
						GameUtil.drawPart(g, lightImage,
								(posX - GameMap.scrollX) + 8,
								(posY - GameMap.scrollY) - 2, 49, 0, 40, 22, false);
	
						break;
					}
					
	
				break;
			}
				
				break;

		case 7:
			switch (frame) {
			case 2:
					switch (facing) {
					case 0: // 左
						GameUtil.drawPart(g, lightImage, ((posX - GameMap.scrollX) - 4)
								- 53 + 10, (posY - GameMap.scrollY) + 13, 37, 55, 53, 3,
								true);
						break;
					case 1: // 右
						GameUtil.drawPart(g, lightImage,
								(posX - GameMap.scrollX) + 4,
								(posY - GameMap.scrollY) + 13, 37, 55, 53, 3, false);
						break;
					}
					
					break;

			case 3:
					switch (facing) {
					case 0: // 左
						GameUtil.drawPart(g, lightImage, ((posX - GameMap.scrollX) - 22)
								- 37 + 10, (posY - GameMap.scrollY) + 5, 0, 51, 37, 15,
								true);
						break;

					case 1: // 右
						GameUtil.drawPart(g, lightImage,
								(posX - GameMap.scrollX) + 22,
								(posY - GameMap.scrollY) + 5, 0, 51, 37, 15, false);
						break;
					}
					
					break;
			}
			
			break;
		}
	}
	
	
	// 绘制阴影
	private final void drawShadow(Graphics g) {
		// Draws an ellipse 3 pixels above the bottom of the actor, sized per action and frame. In
		// many player cases facing (0 or 1) cancels the leftward offset. Example: for action 5,
		// facing 0 starts at posX-16 and facing 1 at posX.
		g.setColor(88, 89, 89);

		switch (kind) {
		case 0: // 主角
			switch (action) {
			case 0: // Idle
				g.fillArc(posX - GameMap.scrollX - 2, posY - GameMap.scrollY + height - 3, 12, 6, 0, 360);
				break;

			case 1: // 移动
				switch (frame) {
				case 0:
				case 2:
					g.fillArc(posX - GameMap.scrollX - 5, posY - GameMap.scrollY + height - 3, 18, 6, 0, 360);
					break;
	
				case 1:
				case 3:
					g.fillArc(posX - GameMap.scrollX - 5, posY - GameMap.scrollY + height - 3, 26, 6, 0, 360);
					break;
					
				}
	
				break;

			case 2: // 受击
				g.fillArc(posX - GameMap.scrollX, posY - GameMap.scrollY + height - 3, 30, 6, 0, 360);
				break;

			case 3:
				g.fillArc(posX - GameMap.scrollX - (facing * 10) + (facing * width) - 10, posY - GameMap.scrollY + height - 3, 28, 6, 0, 360);
				break;

			case 4:
				switch (frame) {
				case 0:
					g.fillArc(posX - GameMap.scrollX - 11 + (facing * 11), posY - GameMap.scrollY + height - 3, 21, 6, 0, 360);
					break;
				case 1:
				case 2:
				case 3:
				case 4:
					g.fillArc(posX - GameMap.scrollX - 19 + (facing * 19), posY - GameMap.scrollY + height - 3, 29, 6, 0, 360);
					break;
					
				}
	
				break;

			case 5:
				g.fillArc(posX - GameMap.scrollX - 16 + (facing * 16), posY - GameMap.scrollY + height - 3, 26, 6, 0, 360);
				break;

			case 6:
				g.fillArc(posX - GameMap.scrollX - 17 + (facing * 17), posY - GameMap.scrollY + height - 3, 27, 6, 0, 360);
				break;

			case 7:
				switch (frame) {
				case 0:
					g.fillArc(posX - GameMap.scrollX - 15 + (facing * 15), posY - GameMap.scrollY + height - 3, 25, 6, 0, 360);
					break;
				case 1:
				case 2:
				case 3:
				case 4:
					g.fillArc(posX - GameMap.scrollX - 17 + (facing * 17), posY - GameMap.scrollY + height - 3, 27, 6, 0, 360);
					break;
					
					
				}
	
				break;
			case 8:
				g.fillArc(posX - GameMap.scrollX - 17 + (facing * 17), posY - GameMap.scrollY + height - 3, 27, 6, 0, 360);
				break;
				
			}
			
			break;

		case 1: // 怪物
			switch (action) {
			case 0:
			case 7:
				g.fillArc(posX - GameMap.scrollX - 2, posY - GameMap.scrollY + height - 3, 16, 6, 0, 360);
				break;

			case 1:
			case 8:
				switch (frame) {
				case 0:
				case 2:
					g.fillArc(posX - GameMap.scrollX - 2, posY - GameMap.scrollY + height - 3, 16, 6, 0, 360);
					break;
	
				case 1:
				case 3:
					g.fillArc(posX - GameMap.scrollX - 6, posY - GameMap.scrollY + height - 3, 26, 6, 0, 360);
					break;
				}
	
				break;
				
			// Actions 2 and 3 fall through and share the ellipse of 9 and 10.
			case 2:
				
			case 3:

			case 9:
			case 10:
				g.fillArc(posX - GameMap.scrollX - 6, posY - GameMap.scrollY + height - 3, 26, 6, 0, 360);
				break;
				
			}
			break;
		}
		
	}
	
	/**
	 * 绘制精灵和效果
	 * 
	 * @param g
	 */
	public final void render(Graphics g) {
		// The shadow goes under the sprite and the flash and effects on top. The frame advances
		// after drawing, but not in game state 5, so animation speed follows render calls.
		switch (kind) {
		
		case 0: // 主角
			// 绘制阴影
			drawShadow(g);
			
			// The +10 shift for flipped drawing matches the +10 in getHitbox, keeping the drawn
			// sprite and its collision boxes aligned.
			if (flipped) {
				drawSprite(g, actorSprite, actorImage, (posX - GameMap.scrollX)+10,
						posY - GameMap.scrollY, flipped);
			} else {
				drawSprite(g, actorSprite, actorImage, posX - GameMap.scrollX, posY - GameMap.scrollY, flipped);
			}
			
			drawWeapon(g);
			drawEffects(g);

			// 增加动画帧
			if (GameCanvas.gameState != 5) {
				advanceFrame(actorSprite);
			}

			break;

		case 1: // 怪物
			if (state != -1) {
				if (!hasCrystal) {
					// 绘制阴影
					drawShadow(g);
					
					if (flipped) { // 如果是左侧
						drawSprite(g, sprite, enemyImage,
								posX - GameMap.scrollX + 10,
								posY - GameMap.scrollY, flipped);
					} else {
						drawSprite(g, sprite, enemyImage,
								posX - GameMap.scrollX,
								posY - GameMap.scrollY, flipped);
					}
					drawEffects(g); // 效果绘制
					
					// 绘制血条
					if (GameCanvas.gameState == 2) {
						
						g.setColor(0, 0, 0);
						// The bar is at most 20 pixels inside a 21 by 4 outline, centred on the
						// actor. Multiplying before dividing keeps precision. Example: 150 of 300
						// health fills 10 pixels.
						g.drawRect((posX + (width / 2)) - 10 - 1
								- GameMap.scrollX, posY - 6 - GameMap.scrollY,
								21, 4);

						g.setColor(255, 0, 0);
						g.fillRect((posX + (width / 2)) - 10
								- GameMap.scrollX, posY - 5 - GameMap.scrollY,
								20 * health / maxHealth, 3);
					}

					if (GameCanvas.gameState != 5) {
						advanceFrame(sprite);
					}

				} else {
					// A dropped crystal replaces the sprite, and the animation does not advance
					// while it shows.
					GameUtil.drawPart(g, GameCanvas.itemIcons,
							posX - GameMap.scrollX, (posY - GameMap.scrollY) + height - 16 - crystalTimer,
							0, 0, 15, 16, false);
				}
			}

			break;
		}

	}
	
	/**
	 * 绘制精灵
	 * 
	 * @param g
	 * @param sprite
	 * @param image
	 * @param x
	 * @param y
	 * @param flipped
	 */
	private void drawSprite(Graphics g, Sprite sprite, Image image, int x, int y, boolean flipped) {
		try {
			// Exceptions from drawing are printed and that frame is skipped, so one bad draw does
			// not end the render pass.
			sprite.drawFrame(g, image, x, y, flipped, false, frameId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 前进到下一帧
	 * 
	 * @param sprite
	 */
	private void advanceFrame(Sprite sprite) {
		frameTick++;
		
		// Each frame owns a pair of entries in actionFrames[action], and the second one is how many
		// ticks the frame stays up. Example: frame 2 reads index 5.
		if (frameTick >= sprite.actionFrames[action][(frame << 1) + 1]) {
			frame++;
			
			// & 0xFF reads the count as an unsigned byte value. After the last frame the animation
			// wraps to 0 and sets animationEnded, which stays true until the next setAnimation.
			if (frame > (sprite.frameCounts[action] & 0xFF) - 1) {
				frame = 0;
				animationEnded = true;
				
			}

			frameId = sprite.getFrameIndex(action, frame);
			frameTick = 0;
		}
	}
	
}
