/*
 * Models every moving thing in a level with one class whose methods split by role: projectiles use
 * spawn, update and interact; enemies use init, updateState, takeHit and die; pickups use
 * initWithState, collect and removeWithPoints; the player uses respawnAt, tick, onEvent and
 * takeDamage. Positions and sizes are fixed point with 256 units per map tile, and each sprite
 * pixel counts as 16 units. Every mover first shifts its position, then calls checkCollision,
 * which leaves its correction in the static pushX and pushY for the caller to add back straight
 * away. The player's timers and flags are static, so all instances share them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameObject
{
    /**
     * Top-left corner of the sprite box, in fixed point where one map tile is 256 units.
     */
    public int posX,  posY;
    /**
     * Tile coordinates that reset and updateState send an enemy back to; for pickups initWithState
     * stores its param in spawnX, which applyEffect uses as an index into CNM.ITEM_DESCRIPTIONS.
     */
    private int spawnX,  spawnY;
    public int velocityX,  velocityY;
    /**
     * Full sprite image size in units, set by updateSize; setTilePosition and setPosition use it
     * to place the object, so the sprite type must be set first.
     */
    public int width,  height;
    /**
     * Written by every checkCollision call, which first zeroes both; being static, they are shared
     * by all objects and must be read before the next object's check.
     */
    public static transient int pushX,  pushY;
    /**
     * Also the animation sequence for every state except 10, 11 and 12, which setState handles on
     * its own.
     */
    public byte state;
    public int animation,  sequence,  frame;
    public int spriteType;
    public int timer;
    public boolean facingLeft;
    private int walkDistance;
    /**
     * Bit 2 is what interact tests before a projectile kills this object; reset loads the bits per
     * type and setState clears them for states 10 and 11.
     */
    public byte hitFlags;
    /**
     * Hits left before an enemy dies (from HIT_COUNTS), or the player's hit points, capped at 5 by
     * setHitPoints.
     */
    public int hits;
    /**
     * These three tables are indexed by enemy type 0 to 8.
     */
    private static final int[] SCORES = {0xf,0xf,0x14,5,0xa,0xa,0x19,0x19,0x1e};
    private static final int[] DAMAGE = {1,1,2,1,2,1,1,1,2};
    private static final int[] HIT_COUNTS = {2,2,2,2,2,2,2,1,1};
    
    /**
     * Enemy type 0 to 8, projectile type 0 or 1, or pickup kind, depending on which init path set
     * it.
     */
    public byte type;
    /**
     * Hit box origin relative to posX/posY, recomputed by updateHitBox from the current frame.
     */
    public int offsetX,  offsetY;
    public int hitWidth,  hitHeight;

    /**
     * Compares centres with the player's centre: within 0x700 units (7 tiles) horizontally and
     * 0xa00 (10 tiles) vertically.
     */
    public final boolean isNearPlayer()
    {
        int playerX = CNM.spawnedPlayer.getCenterX();
        int playerY = CNM.spawnedPlayer.getCenterY();
        return Math.abs(playerX - getCenterX()) <= 0x700 && Math.abs(playerY - getCenterY()) <= 0xa00;
    }


    
    /**
     * Same 7-by-10-tile window as isNearPlayer, measured around a given point.
     */
    public final boolean isNearPoint(int x, int y)
    {
        return Math.abs(x - (posX + (width >> 1))) <= 0x700 && Math.abs(y - (posY + (height >> 1))) <= 2560;
    }
	
    public final void draw(Graphics g)
    {
        // The frame is looked up from animation, sequence and frame, then drawn at the top-left
        // screen position, passing 2 as the last argument when facing left and 0 otherwise.
        int frameIndex = CNM.getFrameIndex( CNM.requireAnimation(animation), sequence, frame);
        CNM.drawFrameTag( CNM.requireImageSet(spriteType), g, frameIndex, CNM.toScreenX(posX), CNM.toScreenY(posY), !facingLeft ? 0 : 2);
    }

    /**
     * Must run before setAnimation and before positioning, because both updateHitBox and the
     * position setters read width.
     */
    public final void setSpriteType(int spriteType)
    {
        this.spriteType = spriteType;
        updateSize();
    }

    /**
     * Restarts at sequence 0, frame 0 and refreshes the hit box for that first frame.
     */
    public final void setAnimation(int animation)
    {
        this.animation = animation;
        frame = 0;
        sequence = 0;
        updateHitBox();
    }



    /**
     * Does nothing when the sequence is unchanged, so setState with the current state does not
     * restart the animation.
     */
    public final void setSequence(int sequence)
    {
        if(this.sequence != sequence)
        {
            this.sequence = sequence;
            frame = 0;
            updateHitBox();
        }
    }



    /**
     * Centres the object on tile column x and sets its bottom edge on the bottom of row y. For
     * tile (3,5) with width 256 and height 512: posX = 768+128-128 = 768 and posY = 1280+256-512 =
     * 1024, so the bottom sits at 1536.
     */
    public final void setTilePosition(int x, int y)
    {
        posX = (x << 8) + 0x80 - width / 2;
        posY = (y << 8) + 0x100 - height;
    }



    /**
     * Places the centre, not the corner, at (x, y).
     */
    public final void setPosition(int x, int y)
    {
        posX = x - width / 2;
        posY = y - height / 2;
    }



    /**
     * Pixel size times 16: a 24-pixel image gives 24*256/16 = 384 units, one and a half tiles.
     */
    private final void updateSize()
    {
        int spriteId = CNM.requireImageSet(spriteType);
        width = ( CNM.getImageWidth(spriteId) << 8) / 16;
        height = ( CNM.getImageHeight(spriteId) << 8) / 16;
    }

    /**
     * Only setAnimation, setSequence and nextFrame call this, so a change to facingLeft reaches
     * offsetX only at the next of those calls.
     */
    private final void updateHitBox()
    {
        int animationId = CNM.requireAnimation(animation);
        int spriteId = CNM.requireImageSet(spriteType);
        int frameIndex = CNM.getFrameIndex(animationId, sequence, frame);
        int frameWidth = CNM.getFrameWidth(spriteId, frameIndex);
        int frameHeight = CNM.getFrameHeight(spriteId, frameIndex);
        hitWidth = (frameWidth << 8) / 16;
        hitHeight = (frameHeight << 8) / 16;
        int offX = -CNM.getFrameOffsetX(spriteId, frameIndex);
        int offY = -CNM.getFrameOffsetY(spriteId, frameIndex);
        // Facing left mirrors the box inside the sprite width: with width 512, offX 4 and
        // frameWidth 10, facing right gives offsetX 64 (box 64 to 224) and facing left gives 512 -
        // 14*256/16 = 288 (box 288 to 448).
        if(facingLeft)
            offsetX = width - (offX + frameWidth << 8) / 16;
        else
            offsetX = (offX << 8) / 16;
        offsetY = (offY << 8) / 16;
    }

    public final int getScreenX()
    {
        return CNM.toScreenX(posX + (width >> 1));
    }

    public final int getCenterX()
    {
        return posX + (width >> 1);
    }

    public final int getCenterY()
    {
        return posY + (height >> 1);
    }

    /**
     * The shift applies to the whole sum, so a body whose bottom is at 1536 gives row 6, the row
     * just under its feet.
     */
    public final int getBottomRow()
    {
        return posY + height >> 8;
    }

    public final int getCenterTileX()
    {
        return getCenterX() >> 8;
    }

    /**
     * Backs off 16 units from the bottom to get the row the feet stand in: a bottom of 1536 gives
     * 1520 >> 8 = 5.
     */
    public final int getFootRow()
    {
        return posY + (height - 16) >> 8;
    }

    public final int getHitTop()
    {
        return posY + offsetY;
    }

    /**
     * Wraps with a modulo, so frame returns to 0 at the end of each sequence; updateState and tick
     * treat that 0 as the end of a one-shot animation.
     */
    public final void nextFrame()
    {
        int animationId = CNM.requireAnimation(animation);
        int length = CNM.getSequenceLength(animationId, sequence);
        frame = (frame + 1) % length;
        updateHitBox();
    }

    /**
     * Compares hit boxes (offset plus hitWidth/hitHeight), not the full sprite rectangles.
     */
    public final boolean overlaps(GameObject other)
    {
        return CNM.rectsOverlap(posX + offsetX, posY + offsetY, hitWidth, hitHeight, other.posX + other.offsetX, other.posY + other.offsetY, other.hitWidth, other.hitHeight);
    }

    // Tests a move against the tile map; returns the touched tile flags and
    // leaves the correction needed to leave a solid tile in pushX / pushY.
    public final int checkCollision(int deltaX, int deltaY)
    {
        // Tile flag bits are checked one by one; 0x10 and 0x80 are collected without stopping the
        // scan, while solid bits set a push and end it.
        int collisionFlags = 0;
        int left = posX + offsetX;
        int right = left + hitWidth;
        int top = posY + offsetY;


        // The bottom uses the full sprite height while the top and sides use the hit box, so feet
        // always rest on the sprite's lower edge.
        int bottom = posY + height;
        pushY = 0;
        pushX = 0;
        // The vertical and horizontal tests both run on each call; callers in this class pass one
        // nonzero delta at a time, so only one of them takes effect.
        if(deltaY < 0)
            if(top >= 0)
            {
                // Moving up scans the row holding the top edge across every column the hit box
                // covers; the first tile with bit 4 pushes the body down to floorTo256(top + 256).
                int tileY = top >> 8;
                for(int tileX = left >> 8; tileX <= right >> 8; tileX++)
                {
                    int propertyFlags = CNM.getTileFlags(tileX, tileY);
                    if((propertyFlags & 0x10) != 0)
                        collisionFlags |= 0x10;
                    if((propertyFlags & 0x80) != 0)
                        collisionFlags |= 0x80;
                    if((propertyFlags & 4) != 0)
                    {
                        pushY = CNM.floorTo256(top + 0x100) - top;
                        collisionFlags |= 4;
                        break;
                    }
                }
            } else
            {
                // Above the top of the map the flags are set to 128 and pushY moves the top back
                // to 0.
                collisionFlags = 128;
                pushY = -top;
            }
        else
        if(deltaY > 0)
            if(bottom >= CNM.getMapHeight() << 8)
            {
                // Below the bottom of the map the body is pushed back onto the edge; with cheat 0
                // on, flag 1 is added (17 instead of 16) so callers also see a floor.
                pushY = (CNM.getMapHeight() << 8) - bottom;
                if(CNM.isCheatOn(0))
                    collisionFlags = 17;
                else
                    collisionFlags = 16;
            } else
            {
                int tileY = bottom >> 8;
                int tileX = left >> 8;
                do
                {
                    if(tileX > right >> 8)
                        break;
                    // Tiles in the row are tested only when the bottom before this move, bottom -
                    // deltaY, was not below floorTo256(bottom), so a body already inside that row
                    // does not land on it.
                    if(bottom - deltaY <= CNM.floorTo256(bottom))
                    {
                        int propertyFlags = CNM.getTileFlags(tileX, tileY);
                        if((propertyFlags & 0x10) != 0)
                            collisionFlags |= 0x10;
                        if((propertyFlags & 0x80) != 0)
                            collisionFlags |= 0x80;
                        if((propertyFlags & 0x20) != 0)
                            collisionFlags |= 0x20;
                        if((propertyFlags & 1) != 0)
                        {
                            pushY = CNM.floorTo256(bottom) - bottom;
                            collisionFlags |= 1;
                            break;
                        }
                    }
                    tileX++;
                }
                while(true);
            }
        // The top row is clamped to 0 when the body is above the map; the bottom row is taken 16
        // units above the bottom so the floor row is not tested as a wall.
        int topRow = top >= 0 ? top >> 8 : 0;
        int bottomRow = bottom - 16 >> 8;
        if(deltaX < 0)
            if(left > 0)
            {
                // Walls on the left use bit 8 and push the body right to floorTo256(left + 256);
                // bit 0x40 is reported without stopping.
                int tileX = left >> 8;
                for(int tileY = topRow; tileY <= bottomRow; tileY++)
                {
                    int propertyFlags = CNM.getTileFlags(tileX, tileY);
                    if((propertyFlags & 0x10) != 0)
                        collisionFlags |= 0x10;
                    if((propertyFlags & 0x40) != 0)
                        collisionFlags |= 0x40;
                    if((propertyFlags & 8) != 0)
                    {
                        pushX = CNM.floorTo256(left + 0x100) - left;
                        collisionFlags |= 8;
                        break;
                    }
                }

            } else
            {
                // At or past the left map edge (left <= 0) the body is pushed back to 0 and bit 8
                // is set even when left is exactly 0.
                pushX = -left;
                collisionFlags |= 8;
            }
        else
        if(deltaX > 0)
            if(right < CNM.getMapWidth() << 8)
            {
                // Walls on the right use bit 2 and pull the body back to floorTo256(right).
                int tileX = right >> 8;
                for(int k = topRow; k <= bottomRow; k++)
                {
                    int propertyFlags = CNM.getTileFlags(tileX, k);
                    if((propertyFlags & 0x10) != 0)
                        collisionFlags |= 0x10;
                    if((propertyFlags & 0x40) != 0)
                        collisionFlags |= 0x40;
                    if((propertyFlags & 2) != 0)
                    {
                        pushX = CNM.floorTo256(right) - right;
                        collisionFlags |= 2;
                        break;
                    }
                }

            } else
            {
                // At or past the right map edge the body is pulled back so right equals the map
                // width.
                pushX = (CNM.getMapWidth() << 8) - right;
                collisionFlags |= 2;
            }
        return collisionFlags;
    }

    /**
     * States 10 and 11 swap to sprite 21 / animation 34 and shift the position by half the size
     * change so the centre stays put: old width 256 and new width 512 moves posX left by 128.
     * State 12 keeps the current animation; other states use their number as the sequence.
     */
    public final void setState(byte state)
    {
        this.state = state;
        if(state == 10 || state == 11)
        {
            hitFlags = 0;
            int oldWidth = width;
            int oldHeight = height;
            setSpriteType(21);
            setAnimation(34);
            posX += oldWidth < width ? -(width - oldWidth >> 1) : oldWidth - width >> 1;
            posY += oldHeight < height ? -(height - oldHeight >> 1) : oldHeight - height >> 1;
        } else
        if(state != 12)
            setSequence(state);


    }

    /**
     * Sprite and animation are set before setPosition so centring uses the projectile's own size;
     * facing follows the sign of velocityX.
     */
    public final void spawn(int x, int y, byte type, int velocityX, int velocityY)
    {
        setSpriteType(20);
        setAnimation(33);
        this.type = type;
        setSequence(14 + type);
        setPosition(x, y);
        facingLeft = velocityX < 0;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
    }

    /**
     * Kills the other object and removes this projectile only when bit 2 of its hitFlags is set;
     * dying and respawning enemies have hitFlags cleared, so they are not hit twice.
     */
    public final void interact(GameObject other)
    {
        if((other.hitFlags & 2) != 0)
        {
            other.die();
            CNM.removeProjectile(this);
        }
    }

    private void hitEnemies()
    {
        CNM.interactVisibleObjects(this);
    }

    /**
     * Moves x then y, each followed by its own collision check; hitting a wall (bits 2 or 8)
     * reflects velocityX.
     */
    private void moveBouncing()
    {
        posX += velocityX;
        int collisionFlags = checkCollision(velocityX, 0);
        if((collisionFlags & 0xa) != 0)
        {
            posX += pushX;
            velocityX = -velocityX;
        }
        posY += velocityY;
        collisionFlags = checkCollision(0, velocityY);
        posY += pushY;
        // A floor or ceiling hit (bits 1 or 4) halves and reverses velocityY, so 100 becomes -50;
        // once half the speed is 16 or less the projectile is removed instead.
        if((collisionFlags & 5) != 0)
        {
            if(Math.abs(velocityY >> 1) <= 16)
                CNM.removeProjectile(this);
            else
                velocityY = -velocityY >> 1;
        } else
        if((collisionFlags & 0x10) != 0)
            CNM.removeProjectile(this);
        else
        {
            // Gravity adds 16 per update, clamped to plus or minus 256.
            velocityY += 16;
            velocityY = CNM.clampValue(velocityY, -256, 256);
        }
    }

    /**
     * Drops straight down and is removed on floor bit 1 or bit 0x10; pushY is applied only on that
     * hit.
     */
    private void moveFalling()
    {
        posY += velocityY;
        int collisionFlags = checkCollision(0, velocityY);
        if((collisionFlags & 0x11) != 0)
        {
            posY += pushY;
            CNM.removeProjectile(this);
        } else
        {
            velocityY += 16;
            velocityY = CNM.clampValue(velocityY, -256, 256);
        }
    }

    public final void update()
    {
        // Type 0 is fired by the player in onEvent and damages other objects; any other type is
        // dropped by enemies in changeDirection and hurts the player on contact.
        if(type == 0)
        {
            hitEnemies();
            moveBouncing();
        } else
        {
            if(CNM.spawnedPlayer != null && CNM.spawnedPlayer.isAlive() && overlaps(CNM.spawnedPlayer))
            {
                CNM.spawnedPlayer.takeDamage(1);
                CNM.removeProjectile(this);
            }
            moveFalling();
        }
        // The frame advances after movement, so the hit box used in the next overlap test matches
        // the new frame.
        nextFrame();
    }

    /**
     * Player blink counter set by takeDamage; while nonzero, damage is ignored and drawIfVisible
     * skips odd values.
     */
    private static int blinkTimer;

    /**
     * Stores the spawn tile, builds the type's defaults through reset, then enters state 11, whose
     * animation calls reset again when it wraps.
     */
    public final void init(int spawnX, int spawnY, byte type)
    {
        this.type = type;
        this.spawnX = spawnX;
        this.spawnY = spawnY;
        reset();
        setState((byte)11);
    }

    /**
     * Sets per-type sprite (11 + type), animation (24 + type), hitFlags and speed; type 6 moves
     * only vertically at 51 units per update. It ends by placing the enemy on its spawn tile in
     * state 0.
     */
    private void reset()
    {
        velocityY = 0;
        setSpriteType(11 + type);
        setAnimation(24 + type);
        if(type == 0)
        {
            hitFlags = 0xb;
            velocityX = 40;
        } else
        if(type == 1)
        {
            hitFlags = 0xb;
            velocityX = 40;
        } else
        if(type == 2)
        {
            hitFlags = 0xb;
            velocityX = 30;
        } else
        if(type == 3)
        {
            hitFlags = 0xf;
            velocityX = 40;
        } else
        if(type == 4)
        {
            hitFlags = 7;
            velocityX = 30;
        } else
        if(type == 5)
        {
            hitFlags = 0xf;
            velocityX = 61;
        } else
        if(type == 6)
        {
            hitFlags = 3;
            velocityY = 51;
            velocityX = 0;
        } else
        if(type == 7)
        {
            hitFlags = 7;
            velocityX = 40;
        } else
        if(type == 8)
        {
            hitFlags = 7;
            velocityX = 51;
        }
        hits = HIT_COUNTS[type];
        facingLeft = false;
        walkDistance = 0;
        setTilePosition(spawnX, spawnY);
        setState((byte)0);
    }

    /**
     * Draws nothing while waiting in state 12; type 6 also gets a white line from the centre it
     * has at its spawn tile down to its current centre.
     */
    public final void drawWithExtras(Graphics g)
    {
        if(state != 12)
        {
            if(type == 6)
            {
                g.setColor(0xffffff);
                g.setStrokeStyle(1);
                g.drawLine(CNM.toScreenX(getCenterX()), CNM.toScreenY((spawnY << 8) + 0x100 - height / 2), CNM.toScreenX(getCenterX()), CNM.toScreenY(getCenterY()));
            }
            draw(g);
            if(state == 10)
            {
                int fontId = CNM.requireFont(37);
                // In state 10 the score value is drawn above the sprite and rises 16 units per
                // animation frame.
                CNM.drawText(fontId, g, Integer.toString(getScore()), getScreenX(), CNM.toScreenY(posY - frame * 16) - CNM.getFontHeight(fontId), Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    public final int getScore()
    {
        return SCORES[type];
    }

    public final int getDamage()
    {
        return DAMAGE[type];
    }

    /**
     * Enemy lifecycle: 11 plays until the frame wraps and then reset; 10 plays until it wraps,
     * then hides in 12 for 361 updates; 12 returns to the spawn tile in 11. States 1 and 2 wait
     * out timer and return to 0; every other state moves.
     */
    public final void updateState()
    {
        if(state != 12)
            nextFrame();
        if(state == 11)
        {
            if(frame == 0)
                reset();
        } else
        if(state == 12)
        {
            if(--timer == 0)
            {
                setTilePosition(spawnX, spawnY);
                setState((byte)11);
            }
        } else
        if(state == 10)
        {
            if(frame == 0)
            {
                timer = 361;
                setState((byte)12);
            }
        } else
        if(state == 1 || state == 2)
        {
            if(--timer == 0)
                setState((byte)0);
        } else
        {
            moveEnemy();
            changeDirection();
        }
    }

    /**
     * Type 6 bounces vertically, reversing and pausing in state 1 on flags 0x80, 4 or 1; the
     * others walk, add the distance moved to walkDistance, and turn around on flags 0x40, 8 or 2.
     */
    public final void moveEnemy()
    {
        if(type == 6)
        {
            posY += velocityY;
            int collisionFlags = checkCollision(0, velocityY);
            if((collisionFlags & 0x85) != 0)
            {
                posY += pushY;
                velocityY = -velocityY;
                // randomRange(1,4)*1000/83: a roll of 2 gives 2000/83 = 24 updates of pause.
                timer = CNM.randomRange(1, 4) * 1000 / 83;
                setState((byte)1);
            }
        } else
        {
            posX += velocityX;
            walkDistance += Math.abs(velocityX);
            int collisionFlags = checkCollision(velocityX, 0);
            if((collisionFlags & 0x4a) != 0)
            {
                posX += pushX;
                velocityX = -velocityX;
                facingLeft = !facingLeft;
            }
        }
    }

    /**
     * Types 0 to 2 pick a random direction and pause after 1024 units (4 tiles), types 3 to 5
     * after 2048; type 6 does nothing here, and types above 6 drop a type 1 projectile every 4096
     * units without stopping.
     */
    private void changeDirection()
    {
        if(type < 3)
        {
            if(walkDistance > 1024)
            {
                walkDistance = 0;
                facingLeft = CNM.randomBoolean();
                velocityX = facingLeft ? -Math.abs(velocityX) : Math.abs(velocityX);
                timer = CNM.randomRange(1, 4) * 1000 / 83;
                setState((byte)1);
            }
        } else
        if(type < 6)
        {
            if(walkDistance > 2048)
            {
                walkDistance = 0;
                facingLeft = CNM.randomBoolean();
                velocityX = facingLeft ? -Math.abs(velocityX) : Math.abs(velocityX);
                timer = CNM.randomRange(1, 4) * 1000 / 83;
                setState((byte)1);
            }
        } else
        if(type > 6 && walkDistance > 4096)
        {
            walkDistance = 0;
            CNM.spawnProjectile(getCenterX(), getCenterY(), (byte)1, 0, 16);
        }
    }

    /**
     * Enters state 10, which also clears hitFlags, then adds this type's score.
     */
    public final void die()
    {
        setState((byte)10);

        CNM.markSound(61);
        CNM.addScore(getScore());
    }

    /**
     * Type 0 has 2 hits: the first leaves 1 and pauses it in state 2 for 24 to 48 updates, the
     * second kills it; types 7 and 8 have 1 hit and die at once.
     */
    public final void takeHit()
    {
        hits--;
        if(hits > 0)
        {
            timer = CNM.randomRange(2, 4) * 1000 / 83;
            setState((byte)2);
        } else
        {
            die();
        }
    }

    /**
     * Pickup setup: kinds 15 and 16 use their own sprites, all others use the projectile sprite
     * set with sequence equal to kind. state is assigned directly, bypassing setState, so the
     * chosen sequence is kept.
     */
    public final void initWithState(int x, int y, byte kind, int param)
    {
        if(kind == 15)
        {
            setSpriteType(22);
            setAnimation(35);
        } else
        if(kind == 16)
        {
            setSpriteType(10);
            setAnimation(23);
            setSequence(1);
            facingLeft = true;
        } else
        {
            setSpriteType(20);
            setAnimation(33);
            setSequence(kind);
        }
        type = kind;
        spawnX = param;
        setTilePosition(x, y);
        state = 0;
    }

    /**
     * Indexed by the caller-supplied index in getPrice; six entries, so valid indexes are 0 to 5.
     */
    private static final int[] PRICES = {35,90,15,250,30,25};
    /**
     * Indexed by pickup type 0 to 14; collect skips types 15 and up before this table is read.
     */
    public static final int[] BONUS_POINTS = {5,25,8,0,10,15,2,25,100,500,2500,0,0,8,0};

    public static final int getPrice(int index) {
        return PRICES[index];
    }

    public static final byte[] ITEM_FRAMES = {0,3,5,8,9,11,13,16,19,22,25,28,30,33,36,40};

    public final int getBonusPoints()
    {
        return BONUS_POINTS[type];
    }

    /**
     * Shows the bonus as a message 16 units above the top edge only when it is nonzero, then
     * removes the object either way.
     */
    public final void removeWithPoints()
    {
        if(getBonusPoints() != 0)
            CNM.addMessage(getCenterX(), posY - 16, Integer.toString(getBonusPoints()));
        CNM.removeActiveObject(this);
    }

    /**
     * Resets the player sprite, speed and every static timer; canRoll starts true only with cheat
     * 0 on.
     */
    public final void respawnAt(int x, int y)
    {
        setSpriteType(10);
        setAnimation(23);
        setTilePosition(x, y);
        velocityY = 0;
        velocityX = 0;
        speedUpTimer = 0;
        slowTimer = 0;
        flashTimer = 0;
        boostTimer = 0;
        fireCooldown = 0;
        blinkTimer = 0;
        canRoll = CNM.isCheatOn(0);
        setState((byte)0);
    }

    /**
     * Set to 12 by each shot and counted down once per tick, so fire is possible at most once
     * every 12 ticks.
     */
    private static int fireCooldown;


    public final void drawIfVisible(Graphics g)
    {
        if((blinkTimer & 1) == 0)
            draw(g);
    }

    /**
     * Horizontal pass: walls stop the player, except in state 7 where they reverse it; bit 0x10
     * explodes. In state 0, speed grows by 16 per tick up to 64, for example 16, 32, 48, 64, 64;
     * the cap is 76 during speed-up and 51 while slowed.
     */
    public final void updatePhysics()
    {
        posX += velocityX;
        int collisionFlags = checkCollision(velocityX, 0);
        if((collisionFlags & 0xa) != 0)
        {
            posX += pushX;
            if(state == 7)
            {
                velocityX = -velocityX;
                facingLeft = !facingLeft;
            } else
            {
                velocityX = 0;
            }
        } else
        if((collisionFlags & 0x10) != 0)
            explode();
        else
        if(state == 0)
        {
            if(facingLeft)
                velocityX -= 16;
            else
                velocityX += 16;
            if(speedUpTimer > 0)
                velocityX = CNM.clampValue(velocityX, -76, 76);
            else
            if(slowTimer > 0)
                velocityX = CNM.clampValue(velocityX, -51, 51);
            else
                velocityX = CNM.clampValue(velocityX, -64, 64);
        }
        posY += velocityY;
        // On map 1 an object hit below the player bounces it up at -77 in state 3 and skips the
        // tile check for this tick.
        if(CNM.mapIndex == 1 && CNM.checkObjectHit(this, velocityY))
        {
            posY += pushY;
            velocityY = -77;
            setState((byte)3);
            return;
        }
        collisionFlags = checkCollision(0, velocityY);
        posY += pushY;
        // Rolling (state 7) keeps velocityY at 16 on the ground, explodes on 0x10, and falls under
        // gravity otherwise.
        if(state == 7)
        {
            if((collisionFlags & 1) != 0)
                velocityY = 16;
            else
            if((collisionFlags & 0x10) != 0)
                explode();
            else
            {
                velocityY += 16;
                velocityY = CNM.clampValue(velocityY, -256, 256);
            }
            return;
        }
        // A dead player still gets its position corrected but no state changes.
        if(state == 10)
            return;
        // While rising, a ceiling (bit 4) starts the fall at 16; otherwise gravity runs and state
        // 2 begins as soon as velocityY turns positive.
        if(velocityY <= 0)
        {
            if((collisionFlags & 4) != 0)
            {
                velocityY = 16;
                setState((byte)2);
            } else
            if((collisionFlags & 0x10) != 0)
                explode();
            else
            {
                velocityY += 16;
                velocityY = CNM.clampValue(velocityY, -256, 256);
                if(velocityY > 0)
                    setState((byte)2);
            }
        } else
        if((collisionFlags & 1) != 0)
        {
            // Held at 16 rather than 0 because checkCollision only tests the floor when deltaY >
            // 0, so ground contact is seen again on the next tick.
            velocityY = 16;
            if(state != 0 && state != 1)
            {
                if(velocityX != 0)
                    setState((byte)0);
                else
                    setState((byte)1);
            }
        } else
        if((collisionFlags & 0x20) != 0)
        {
            // Bit 0x20 launches the player upward at -243, or -253 while boostTimer runs, in state
            // 6.
            velocityY = boostTimer > 0 ? -253 : -243;
            CNM.markSound(56);
            setState((byte)6);
        } else
        if((collisionFlags & 0x10) != 0)
            explode();
        else
        {
            if(state != 2)
                setState((byte)2);
            velocityY += 16;
            velocityY = CNM.clampValue(velocityY, -256, 256);
        }
    }

    /**
     * Applies a pickup by kind; sound 52 plays unless a kind sets another id or -1. Kinds 2 and 13
     * cancel each other: taking 2 while slowed only clears the slow.
     */
    public final void applyEffect(GameObject item)
    {
        byte kind = item.type;
        int soundId = 52;
        if(kind == 0)
            addHitPoints(3);
        else
        if(kind == 1)
        {
            addHitPoints(5);
            canRoll = true;
        } else
        if(kind == 2)
        {
            if(slowTimer > 0)
                slowTimer = 0;
            else
                speedUpTimer = 361;
        } else
        if(kind == 13)
        {
            if(speedUpTimer > 0)
                speedUpTimer = 0;
            else
                slowTimer = 361;
        } else
        if(kind == 4)
            boostTimer = 240;
        else
        if(kind == 5)
            CNM.addSnails(15);
        else
        if(kind == 6)
        {
            CNM.addCoins(1);
            CNM.decrementItem(kind);
        } else
        if(kind == 7)
        {
            CNM.addCoins(10);
            CNM.decrementItem(kind);
        } else
        if(kind == 8)
        {
            CNM.decrementItem(kind);
            soundId = 53;
        } else
        if(kind == 9)
        {
            CNM.addCoins(15);
            CNM.decrementItem(kind);
            soundId = 54;
        } else
        if(kind == 10)
        {
            CNM.addCoins(100);
            CNM.decrementItem(kind);
            soundId = 55;
        } else
        if(kind == 11)
        {
            CNM.decrementItem(kind);
            // On stage 5, taking the last kind-11 item removes the level-end sign and adds a kind
            // 16 object at tile (103, 16).
            if(CNM.stage == 5 && CNM.getItemCount(kind) == 0)
            {
                CNM.removeLevelEndSign();
                GameObject bonus = new GameObject();
                bonus.initWithState(103, 16, (byte)16, 0);
                CNM.addActiveObject(bonus);
            }
        } else
        if(kind == 12)
        {
            // spawnX here is the param passed to initWithState, used as the description index.
            CNM.showDialog("Info", CNM.ITEM_DESCRIPTIONS[item.spawnX], 0);
            soundId = -1;
        } else
        if(kind == 3)
            CNM.incrementLives();
        if(soundId != -1)
            CNM.markSound(soundId);
        CNM.addScore(item.getBonusPoints());
    }

    /**
     * Kinds 15 and above are ignored, so they are never applied or removed through this path.
     */
    public final void collect(GameObject item)
    {
        if(item.type < 15)
        {
            applyEffect(item);
            item.removeWithPoints();
        }
    }

    /**
     * Player update per tick: the animation advances first, then timers, keyboard input, physics,
     * the level-end check and the camera, in that order. In state 10 a life is taken when the
     * death animation wraps.
     */
    public final void tick()
    {
        nextFrame();
        if(state == 10)
        {
            if(frame == 0)
                CNM.decrementLives();
        } else
        {
            // At each wrap of the idle sequence there is a randomPercent(3) chance of sequence 4,
            // otherwise sequence 1 again.
            if(state == 1 && frame == 0)
                if(CNM.randomPercent(3))
                    setSequence(4);
                else
                    setSequence(1);
            decrementTimers();
            applyInput();
            updatePhysics();
            checkLevelEnd();
            CNM.setCameraTarget(this);
        }
    }

    /**
     * Set to 240 ticks by kind 4; while it runs, jumps start at -191 instead of -153 and springs
     * at -253 instead of -243.
     */
    private static int boostTimer;

    /**
     * Drives the player without input toward CNM.scrollTarget, moving only when more than 256
     * units away; at tile column 11 while heading left from state 0 or 1, it jumps at -153.
     */
    public final void walkToTarget()
    {
        nextFrame();
        boolean targetIsLeft = getCenterX() > CNM.scrollTarget + 256;
        boolean targetIsRight = getCenterX() < CNM.scrollTarget - 256;
        boolean columnIsEdge = (posX >> 8) == 11;
        if(targetIsLeft && columnIsEdge && (state == 1 || state == 0))
        {
            velocityY = -153;
            setState((byte)3);
        }
        steer(targetIsLeft, targetIsRight);
        updatePhysics();
    }

    /**
     * Every timer stops at 0, so a zero value means inactive.
     */
    private void decrementTimers()
    {
        if(blinkTimer > 0)
            blinkTimer--;
        if(fireCooldown > 0)
            fireCooldown--;
        if(boostTimer > 0)
            boostTimer--;
        if(flashTimer > 0)
            flashTimer--;
        if(speedUpTimer > 0)
            speedUpTimer--;
        if(slowTimer > 0)
            slowTimer--;
    }

    private static int flashTimer;


    /**
     * The previous result is passed back in and stored again, keeping the value across ticks in a
     * static field.
     */
    private void checkLevelEnd()
    {
        wasAtLevelEnd = CNM.updateAtLevelEnd(getCenterTileX(), getFootRow(), wasAtLevelEnd);
    }

    private static boolean wasAtLevelEnd;

    /**
     * If both directions are requested, left wins. In state 0 setFacing is called only on a turn,
     * since it resets speed to the base value and would lose the built-up acceleration.
     */
    private void steer(boolean goLeft, boolean goRight)
    {
        boolean moveLeft;
        if((moveLeft = goLeft) || goRight)
            switch(state)
            {
            case 0:
                if(facingLeft != moveLeft)
                    setFacing(moveLeft);
                break;

            case 1:
                setState((byte)0);
                setFacing(moveLeft);
                break;

            // Airborne states keep the current speed and only change its sign; from a standstill
            // they take the base speed.
            case 2:
            case 3:
            case 6:
                if(velocityX == 0)
                    setFacing(moveLeft);
                else
                    setVelocityX(moveLeft ? -Math.abs(velocityX) : Math.abs(velocityX));
                break;
            }
        // Walking stops in state 1 as soon as the key for the current facing is not held.
        if(state == 0 && (!facingLeft && !goRight || facingLeft && !goLeft))
        {
            velocityX = 0;
            setState((byte)1);
        }
    }

    private static boolean canRoll;

    private void applyInput()
    {
        // Bit 4 of the key state steers left and bit 8 steers right.
        steer((GameCanvas.keyState & 4) != 0, (GameCanvas.keyState & 8) != 0);
    }

    /**
     * A zero velocity counts as facing left.
     */
    private void setVelocityX(int velocityX)
    {
        facingLeft = velocityX <= 0;
        this.velocityX = velocityX;
    }

    /**
     * Base walking speed is 51; speed-up gives 6*51/5 = 61 and slow gives 4*51/5 = 40, with the
     * sign kept for left.
     */
    private void setFacing(boolean facingLeft)
    {
        this.facingLeft = facingLeft;
        velocityX = facingLeft ? -51 : 51;
        if(speedUpTimer > 0)
        { velocityX = (6 * velocityX) / 5; }
        else
        if(slowTimer > 0)
            velocityX = (4 * velocityX) / 5;
    }

    private static int slowTimer,  speedUpTimer;

    /**
     * Events are single bits: 1, 128 and 256 jump in place, left and right from the ground; 2
     * drops or stops; 64 toggles rolling; 16 fires; 32 opens the store.
     */
    public final void onEvent(int event)
    {
        if(state == 10)
            return;
        if(event == 1)
        {
            if(state == 1 || state == 0)
            {
                velocityY = boostTimer > 0 ? -191 : -153;
                setState((byte)3);
            }
        } else
        if(event == 128)
        {
            if(state == 1 || state == 0)
            {
                if(state != 0 || !facingLeft)
                    setFacing(true);
                velocityY = boostTimer > 0 ? -191 : -153;
                setState((byte)3);
            }
        } else
        if(event == 256)
        {
            if(state == 1 || state == 0)
            {
                if(state != 0 || facingLeft)
                    setFacing(false);
                velocityY = boostTimer > 0 ? -191 : -153;
                setState((byte)3);
            }
        } else
        if(event == 2)
        {
            if(state == 1 || state == 0)
            {
                // Dropping down works only when none of the tiles under the hit box has bit 4; the
                // body is moved 16 units down into the row below and starts falling in state 2.
                if(getBottomRow() < CNM.getMapHeight())
                {
                    int propertyFlags = 0;
                    int left = posX + offsetX;
                    int right = left + hitWidth;
                    int k = (right >> 8) + 1;
                    // The loop bound k - 1 is just right >> 8, so every column under the hit box
                    // is tested.
                    for(int tileX = left >> 8; tileX <= k - 1; tileX++)
                        propertyFlags |= CNM.getTileFlags(tileX, getBottomRow());

                    if((propertyFlags & 4) == 0)
                    {
                        posY += 16;
                        setState((byte)2);
                    }
                }
            } else
            if(state == 3)
            {
                velocityY = 0;
                velocityX = 0;
                setState((byte)2);
            } else
            if(state == 2)
                velocityX = 0;
        } else
        if(event == 64)
        {
            if(state == 1 || state == 0)
            {
                if(canRoll)
                {
                    velocityX = facingLeft ? -85 : 85;
                    setState((byte)7);
                }
            } else
            if(state == 7)
            {
                velocityX = 0;
                setState((byte)1);
            }
        } else
        if(event == 16)
        {
            // A shot needs a state other than 6, no cooldown and at least one snail; it spawns a
            // type 0 projectile at the centre moving 85 units sideways and 51 up.
            if(state != 6 && fireCooldown == 0 && CNM.snails > 0)
            {
                CNM.useSnail();
                fireCooldown = 12;
                CNM.markSound(63);
                CNM.spawnProjectile(getCenterX(), getCenterY(), (byte)0, facingLeft ? -85 : 85, -51);
            }
        } else
        if(event == 32)
        {
            int left = posX + offsetX;
            int right = left + hitWidth;
            int k = (right >> 8) + 1;
            // The store opens only if a tile in the foot row under the hit box has id 133.
            for(int tileX = left >> 8; tileX <= k - 1; tileX++)
                if(CNM.getTileId(tileX, getFootRow()) == 133)
                {
                    CNM.openStore();
                    return;
                }

        }
    }

    /**
     * Damage is ignored while blinking; a surviving hit starts 12 ticks of blinking and removes
     * rolling unless cheat 0 is on, and falling to 0 or below explodes the player.
     */
    public final void takeDamage(int amount)
    {
        if(blinkTimer != 0)
        {
            return;
        }
        hits -= amount;
        if(hits > 0)
        { blinkTimer = 12;
                    if(!CNM.isCheatOn(0))
                canRoll = false;
        } else
        { explode(); }
    }

    /**
     * With cheat 0 on, only the sound plays and the player stays alive.
     */
    public final void explode()
    {
        CNM.markSound(57);
        if(!CNM.isCheatOn(0))
            setState((byte)10);
    }

    private void addHitPoints(int amount)
    {
        setHitPoints(hits + amount);
    }

    /**
     * Capped at 5, so addHitPoints(5) from 3 gives 5, not 8.
     */
    public final void setHitPoints(int hitPoints)
    {
        hits = Math.min(hitPoints, 5);
    }



    public final boolean isAlive()
    {
        return state != 10;
    }

}
