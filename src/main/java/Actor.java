import javax.microedition.lcdui.Graphics;

/**
 * Runtime actor in the world. Each type has its own params and
 * update/paint logic.
 */
public final class Actor {

    // Actor types
    static final int TYPE_SPRITE   = 0;
    static final int TYPE_TEXT     = 1;
    static final int TYPE_BAR      = 2;
    static final int TYPE_PIXEL    = 3;
    static final int TYPE_TILEMAP  = 4;
    static final int TYPE_CAMERA   = 5;  // Camera that follows another actor within bounds
    static final int TYPE_MENU     = 6;  // Selectable item list
    static final int TYPE_SELECTOR = 7;  // Marker drawn over a target actor
    static final int TYPE_EXPLOSION = 8; // Animation attached to a target actor

    /**
     * mType is one of the TYPE_ constants. Paint and tick ignore an actor while state is 0.
     */
    int mType;
    int state;

    // Sprite animator (for TYPE_SPRITE)
    Animator sprite;

    // Item list (for TYPE_MENU)
    MenuLayout menu;

    // TileMap reference (for TYPE_TILEMAP)
    TileMap grid;

    // Fill state (for TYPE_BAR)
    private BarState bar;

    // Text box state: laid-out lines and their reveal (for TYPE_TEXT)
    private SpriteInfo animator;

    // Camera position
    static int cameraX = 0, cameraY = 0;

    boolean depthSorted = false;

    // Params array (type-specific, from actor definition)
    int[] params;

    // Position (for non-camera types)
    int x, y;

    // Interpolation movers
    Keyframes xMover;    // Keyframes for X axis
    Keyframes yMover;    // Keyframes for Y axis

    // Blink state (actor is hidden for every other half period)
    private Coords shake;

    // Offset jitter effect (types 0-4)
    private NpcBehavior effect;

    // Walk direction (0=up,1=down,2=left,3=right)
    static int walkDir;

    // Waypoints path (shared across all walking actors)
    static int[] pathPoints;
    /**
     * pathIndex points at the x entry of the current pair in pathPoints and is shared by all
     * actors.
     */
    static int pathIndex;
    static int chaserFacing;

    // ================================================================
    // Construction
    // ================================================================

    public Actor(int type, int paramCount) {
        this.mType = type;
        this.state = 0;
        params = new int[paramCount];
    }

    // ================================================================
    // Lifecycle
    // ================================================================

    final void activate() {
        state = 1;

        if (mType == TYPE_SPRITE) {
            SpriteSheet sheet = Engine.spriteSets[params[0]];
            if (sprite == null) {
                sprite = new Animator(sheet);
            } else {
                sprite.sprites = sheet;
            }
            // A sprite is reused across activations. Only its sheet, animation and flags are reset
            // from params 0-3.
            sprite.start(params[1], params[2] == 1);
            sprite.flags = params[3];
        }
        if (mType == TYPE_TEXT) {
            if (animator == null) animator = new SpriteInfo();
            // With no reveal timer (params[7]==0), offsetY starts at -1 and update() never changes
            // it.
            if (params[7] == 0) animator.offsetY = -1;
            loadFrames();
        }
        if (mType == TYPE_BAR) {
            if (bar == null) bar = new BarState();
            bar.animTimer = 0;
            bar.animIndex = 0;
        }
        if (mType == TYPE_CAMERA) {
            // The movers are created only on first activation, already stopped, with delta at the
            // current position. Camera tracking steps delta directly instead of running the
            // movers.
            if (xMover == null) {
                xMover = new Keyframes();
                xMover.delta = x;
                xMover.stopped = true;
            }
            if (yMover == null) {
                yMover = new Keyframes();
                yMover.delta = y;
                yMover.stopped = true;
            }
        }
    }

    final void deactivate() {
        state = 0;
    }

    // ================================================================
    // Tick — update actor state
    // ================================================================

    final void update() {
        if (state == 0) return;

        // Advance position movers — interpolate x/y when move is active
        if (xMover != null && !xMover.stopped) x = stepMover(xMover);
        if (yMover != null && !yMover.stopped) y = stepMover(yMover);

        // Advance blink, stop when its duration is over
        if (hasShake()) {
            // Every tick in this class counts as 40 ms. A posZ of 0 means the blink never ends;
            // otherwise it stops once posX passes posZ.
            shake.posX += 40;
            if (shake.posZ > 0 && shake.posX > shake.posZ) shake = null;
        }

        // Advance effect lifetime
        if (hasEffect()) {
            if (effect.mode > 0) {
                effect.elapsed += 40;
                if (effect.elapsed >= effect.mode) {
                    effect = null;
                }
            }
        }
        if (hasEffect()) {
            switch (effect.type) {
                case 0: case 1: {
                    // Each tick adds 40, so the threshold of 25 is reached on every tick and a new
                    // offset is drawn each tick.
                    effect.stepTimer += 40;
                    if (effect.stepTimer >= 25) {
                        effect.stepTimer = 0;
                        if (effect.type == 0) {
                            // Random offset within the full range
                            effect.offsetX = Engine.randomRange(-effect.rangeX, effect.rangeX);
                            effect.offsetY = Engine.randomRange(-effect.rangeY, effect.rangeY);
                        } else {
                            // Random offset within a range that shrinks over the lifetime
                            int rx = Engine.mapRange(effect.rangeX, 0, effect.elapsed, 0, effect.mode);
                            int ry = Engine.mapRange(effect.rangeY, 0, effect.elapsed, 0, effect.mode);
                            effect.offsetX = Engine.randomRange(-rx, rx);
                            effect.offsetY = Engine.randomRange(-ry, ry);
                        }
                    }
                    break;
                }
                case 2: {
                    // Offset converges from the full range to zero
                    effect.offsetX = Engine.mapRange(effect.rangeX, 0, effect.elapsed, 0, effect.mode);
                    effect.offsetY = Engine.mapRange(effect.rangeY, 0, effect.elapsed, 0, effect.mode);
                    break;
                }
                case 3: case 4: {
                    // Swing between the positive and negative edge
                    effect.stepTimer += 40;
                    if (effect.stepTimer >= 25) {
                        effect.stepTimer = 0;
                        int halfW, halfH;
                        if (effect.type == 3) {
                            halfW = effect.rangeX;
                            halfH = effect.rangeY;
                        } else {
                            halfW = Engine.mapRange(effect.rangeX, 0, effect.elapsed, 0, effect.mode);
                            halfH = Engine.mapRange(effect.rangeY, 0, effect.elapsed, 0, effect.mode);
                        }
                        // An offset of 0 only occurs before the first swing, so it starts toward
                        // the positive edge.
                        if (effect.offsetX <= -halfW || effect.offsetX == 0) {
                            // At negative edge or first tick — go positive
                            effect.offsetX = halfW;
                        } else if (effect.offsetX >= halfW) {
                            // At positive edge — go negative
                            effect.offsetX = -halfW;
                        }
                        if (effect.offsetY <= -halfH || effect.offsetY == 0) {
                            // At negative edge or first tick — go positive
                            effect.offsetY = halfH;
                        } else if (effect.offsetY >= halfH) {
                            // At positive edge — go negative
                            effect.offsetY = -halfH;
                        }
                    }
                    break;
                }
            }
        }

        switch (mType) {
            case TYPE_SPRITE:
                sprite.update();
                break;

            case TYPE_TEXT:
                // Frame timer auto-advance
                if (params[7] != 0) {
                    // Confirm while the shown page is complete (flipped) moves on by params[6]
                    // lines and restarts the reveal at 0. offsetX is capped at pixelData[0], the
                    // line total used as the end marker.
                    if ((Engine.keysPressed & 0x4020) != 0
                            && animator.flipped
                            && params[6] > 0
                            && animator.offsetX < animator.pixelData[0]) {
                        animator.flipped = false;
                        animator.offsetY = 0;
                        animator.spriteId += params[6];
                        animator.offsetX = Math.min(
                                animator.offsetX + params[6],
                                animator.pixelData[0]);
                    }
                    // The reveal advances one step per params[7] ms of accumulated time. With
                    // params[7]=20, each 40 ms tick adds two steps, and leftover time carries
                    // over.
                    animator.frameCount += 40;
                    while (animator.frameCount >= params[7]) {
                        animator.frameCount -= params[7];
                        animator.offsetY++;
                    }
                }
                break;

            case TYPE_BAR:
                // animTimer is clamped at params[1], the fill duration. Once it reaches that value
                // the bar is idle.
                bar.animTimer += 40;
                if (bar.animTimer > params[1]) bar.animTimer = params[1];
                // params[0]==0 maps the fill from params[5] down to 0 over the duration; any other
                // value maps it from 0 up to params[5].
                if (params[0] == 0) {
                    bar.animIndex = Engine.mapRange(params[5], 0,
                            bar.animTimer, 0, params[1]);
                } else {
                    bar.animIndex = Engine.mapRange(0, params[5],
                            bar.animTimer, 0, params[1]);
                }
                break;

            case TYPE_PIXEL:
                break;

            case TYPE_TILEMAP:
                break;

            case TYPE_CAMERA:
                if (!isMoving()) {
                    // Track target actor if param0 is set
                    Actor target = (params[0] != 0xFFF) ? Engine.actors[(params[0] >> 8) & 0xFF][params[0] & 0xFF] : null;
                    if (target != null) {
                        // Camera position that centres the target
                        int tx = target.x - 120;
                        int ty = target.y - 160;
                        // Clamp to bounds
                        if (tx < params[1]) tx = params[1];
                        if (tx > params[3]) tx = params[3];
                        if (ty < params[2]) ty = params[2];
                        if (ty > params[4]) ty = params[4];

                        // Inline interpolation (no new movers)
                        int dx = Math.abs(tx - x);
                        int dy = Math.abs(ty - y);
                        int incrementX = (dx == 0) ? 0 : 12;
                        int incrementY = (dy == 0) ? 0 : 12;

                        // Slow down when close
                        int sd = 20; // slowdown threshold
                        // Full speed is 12 per tick. Within 20 units of the goal the step scales
                        // down linearly; for example, dx=10 gives mapRange(0,12,10,0,20) = 6.
                        if (dx < sd) incrementX = Engine.mapRange(0, 12, dx, 0, sd);
                        if (dy < sd) incrementY = Engine.mapRange(0, 12, dy, 0, sd);

                        // Equalize steps
                        if (dx > 0 && dy > 0) {
                            // This scales the shorter axis so both axes arrive together. With
                            // dx=100 and dy=50, incrementY becomes 12*50/100 = 6.
                            if (dx > dy) incrementY = incrementY * dy / dx;
                            else if (dx < dy) incrementX = incrementX * dx / dy;
                        }

                        // Move camera toward target
                        if (xMover.delta < tx) {
                            xMover.delta += incrementX;
                            if (xMover.delta >= tx) xMover.delta = tx;
                        } else {
                            xMover.delta -= incrementX;
                            if (xMover.delta <= tx) xMover.delta = tx;
                        }
                        if (yMover.delta < ty) {
                            yMover.delta += incrementY;
                            if (yMover.delta >= ty) yMover.delta = ty;
                        } else {
                            yMover.delta -= incrementY;
                            if (yMover.delta <= ty) yMover.delta = ty;
                        }
                        x = xMover.delta;
                        y = yMover.delta;
                    }
                } else {
                    // Clamp to camera bounds and stop the movers there
                    if (x < params[1]) { x = params[1]; xMover.delta = x; xMover.stopped = true; }
                    if (x > params[3]) { x = params[3]; xMover.delta = x; xMover.stopped = true; }
                    if (y < params[2]) { y = params[2]; yMover.delta = y; yMover.stopped = true; }
                    if (y > params[4]) { y = params[4]; yMover.delta = y; yMover.stopped = true; }
                }
                // The camera's own effect offset is added here. Every painter that subtracts
                // cameraX/cameraY therefore shakes with it.
                cameraX = x;
                cameraY = y;
                if (hasEffect()) {
                    cameraX += effect.offsetX;
                    cameraY += effect.offsetY;
                }
                if (grid != null) {
                    grid.setScroll(-cameraX, -cameraY);
                }
                break;

            case TYPE_MENU: {
                menu.layout(x, y);
                if (!isMoving()) {
                    // Move selection with up/down, skipping disabled items
                    if (menu.partCount > 0) {
                        if ((Engine.keysPressed & 0x404) != 0) {
                            // The selection wraps around the list and skips entries whose command
                            // is negative, which marks them as disabled.
                            do {
                                if (menu.selection <= 0) menu.selection = menu.partCount - 1;
                                else menu.selection--;
                            } while (menu.parts[menu.selection] < 0);
                            Engine.playSoundAsync(3, 1, 1);
                        }
                        if ((Engine.keysPressed & 0x900) != 0) {
                            do {
                                if (menu.selection >= menu.partCount - 1) {
                                    menu.selection = 0;
                                } else menu.selection++;
                            } while (menu.parts[menu.selection] < 0);
                            Engine.playSoundAsync(3, 1, 1);
                        }
                        // Confirm selected item
                        if ((Engine.keysPressed & 0x4020) != 0
                                || ((Engine.keysPressed & 0x20000) != 0 && Engine.leftSoftKey == 16)) {
                            int selCmd = menu.parts[menu.selection];
                            // parts holds two rows of partCount entries: the item commands come
                            // first, then each item's target step at index + partCount. A negative
                            // step means no step switch.
                            int selState = menu.parts[menu.selection + menu.partCount];
                            // The label lets type-2 command 3 leave after requesting exit. That
                            // skips the step switch and the confirm command below.
                            select:
                            if (selCmd >= 0) {
                                // Per-list selection behavior
                                if (menu.type == 0) Engine.soundEnabled = (selCmd == 3);
                                if (menu.type == 7) {
                                    if (selCmd == 12) {
                                        // The assignment toggles soundEnabled first and the test
                                        // then reads the new value. Turning it off stops the
                                        // sounds; turning it on plays sound 0.
                                        if (!(Engine.soundEnabled = !Engine.soundEnabled)) {
                                            Engine.stopSound(-1);
                                        } else {
                                            Engine.playSoundAsync(0, 0, 1);
                                        }
                                    } else {
                                        if (Engine.vibrationEnabled = !Engine.vibrationEnabled) {
                                            Engine.vibrate(200);
                                        }
                                    }
                                }
                                if (menu.type == 2) {
                                    if (selCmd == 3) {
                                        Engine.quitRequested = true;
                                        break select;
                                    }
                                    if (Engine.stateStack[Engine.stackTop] == 4) {
                                        Engine.openMenu(4);
                                    } else {
                                        Engine.gotoLabel(3);
                                    }
                                }
                                if (menu.type == 1) {
                                    if (selCmd == 3) {
                                        Engine.unloadStage();
                                        Engine.setState(1, false);
                                        Engine.gotoLabel(25);
                                    } else {
                                        Engine.openMenu(4);
                                    }
                                }
                                if (selCmd == 10) {
                                    Engine.setState(3, false);
                                    Engine.setSoftKeys(18, 0xFFFE);
                                }
                                // Switch to the item's target step
                                if (selState >= 0) {
                                    if (Engine.stateStack[Engine.stackTop] == 4) {
                                        Engine.openMenu(selState);
                                    } else {
                                        Engine.gotoLabel(selState);
                                    }
                                }
                                if (menu.type != 7) {
                                    Engine.playSoundAsync(4, 1, 1);
                                }
                            }
                        }

                        // Back key
                        if ((Engine.keysPressed & 0x40000) != 0 && Engine.rightSoftKey == 17) {
                            if (Engine.stateStack[Engine.stackTop] == 4) {
                                if (menu.type == 7) Engine.saveSettings();
                                if (Engine.activeMenu == Engine.storedActors[4]) {
                                    Engine.setState(3, false);
                                    Engine.setSoftKeys(18, 0xFFFE);
                                } else {
                                    Engine.openMenu(4);
                                }
                            }
                            Engine.playSoundAsync(3, 1, 1);
                        }
                    }
                }
                break;
            }

            case TYPE_SELECTOR:
                break;
        }
    }

    // ================================================================
    // Paint
    // ================================================================

    final void draw(Graphics g, boolean camera) {
        if (state == 0) return;
        // The blink hides the actor for the second half of each window of 2*posY ms. With posY=200
        // and posX=240, 240 % 400 = 240 >= 200, so the actor is hidden this frame.
        if (hasShake() && (shake.posX % (shake.posY << 1) >= shake.posY)) return;

        int drawX = x, drawY = y;

        // Camera-relative offset
        if (camera) {
            drawX -= cameraX;
            drawY -= cameraY;
        }

        // Effect offset
        if (hasEffect()) {
            drawX += effect.offsetX;
            drawY += effect.offsetY;
        }

        switch (mType) {
            case TYPE_SPRITE:
                sprite.sprites.currentPalette = params[4];
                sprite.paint(g, drawX, drawY);
                break;

            case TYPE_TEXT: {
                SpriteSheet sheet = Engine.spriteSets[params[3]];
                // Engine.currentTable is global and is used while the record is read and drawn. It
                // is set to params[2] only for this call and then restored.
                int saveZ = Engine.currentTable;
                Engine.currentTable = params[2];

                sheet.currentPalette = params[4];

                if (sheet.drawWrapped(g, Engine.getText(params[1]),
                        animator.pixelData, drawX, drawY,
                        params[0], animator.offsetY,
                        animator.spriteId, animator.offsetX)) {
                    animator.flipped = true;
                }
                Engine.currentTable = saveZ;
                break;
            }

            case TYPE_BAR: {
                Engine.fillAlphaRect(g, drawX, drawY,
                        params[6], params[7],
                        0xFF000000 | (params[2] << 16) | (params[3] << 8) | params[4],
                        bar.animIndex);
                break;
            }

            case TYPE_PIXEL: {
                if (params[5] == 255) {
                    // This is the opaque path. MIDP setColor(int) uses only the low 24 bits, so
                    // the alpha byte does not matter here. Other alphas go through fillAlphaRect.
                    g.setColor((params[5] << 24) | (params[2] << 16) | (params[3] << 8) | params[4]);
                    g.fillRect(drawX, drawY, params[0], params[1]);
                } else {
                    Engine.fillAlphaRect(g, drawX, drawY, params[0], params[1],
                            0xFF000000 | (params[2] << 16) | (params[3] << 8) | params[4], params[5]);
                }
                break;
            }

            case TYPE_TILEMAP: {
                // The world's own grid is not painted by this actor.
                if (grid != Engine.mapActor.grid) {
                    grid.setScroll(drawX, drawY);
                    grid.paint(g);
                    grid.paintUpperLayers(g);
                }
                break;
            }

            case TYPE_CAMERA:
                break; // Transform-only, no paint

            case TYPE_SELECTOR: {
                // Marker drawn at the target actor's position
                Actor target = Engine.actors[(params[0] >> 8) & 0xFF][params[0] & 0xFF];
                Engine.spriteSets[2].drawTiles(g, 10, target.x - cameraX, target.y - cameraY, 0);
                break;
            }

            case TYPE_EXPLOSION: {
                // Animation finished or back at frame set 12 — reset and deactivate
                if (sprite.finished || sprite.animIndex == 12) {
                    params[1] = 0;
                    params[2] = 0;
                    sprite.start(12, false);
                    state = 0;
                    break;
                }
                // Advance timer, switch to animation 13 when it runs out
                params[2] += 40;
                if (params[2] >= params[1]) {
                    params[2] = 0;
                    // After switching to animation 13, params[1] is raised to 9999 ms so the
                    // switch cannot fire again in this run.
                    params[1] = 9999;
                    sprite.start(13, false);
                }
                // Track target position, add y offset
                Actor target = Engine.actors[(params[0] >> 8) & 0xFF][params[0] & 0xFF];
                // This type animates inside draw(). update() has no case for it, so an unpainted
                // explosion does not advance.
                sprite.update();
                sprite.paint(g, target.x - cameraX, target.y - cameraY + params[3]);
                break;
            }

            case TYPE_MENU: {
                // Item list rendering with selected item highlight
                int cy = menu.posY;
                int mode = menu.styleA.currentPalette;
                int dir = 0;
                if ((menu.alignment & 1) != 0) dir = 1;
                else if ((menu.alignment & 2) != 0) dir = 2;

                // List header label
                if (menu.type >= 0) {
                    menu.styleB.currentPalette = 1;
                    menu.styleB.drawTextWrapped(g, Engine.getText(menu.type),
                            menu.posX, menu.posY - menu.rowHeight,
                            dir | 8, 240);
                }

                int selY = 0; // y-position of selected item for overlay
                // When selected is set, the current row's slot is kept but its drawing is
                // deferred. That way its marker and text overlay the neighbouring rows.
                for (int i = 0; i < menu.partCount; i++) {
                    if (i == menu.selection) {
                        // Selected item — defer drawing until after loop
                        if (menu.selected) {
                            selY = cy;
                            cy += menu.rowHeight;
                            continue; // skip to next item, draw selected last
                        } else {
                            menu.styleA.currentPalette = 1;
                        }
                    } else if (menu.parts[i] >= 0 && menu.selected) {
                        Engine.spriteSets[2].drawTiles(g, 0x0C, menu.posX, cy + 10, 0);
                        menu.styleA.currentPalette = 0;
                    } else {
                        menu.styleA.currentPalette = 0;
                    }
                    menu.styleA.drawText(g,
                            menu.getFrameImage(i), menu.posX, cy, dir);
                    cy += menu.rowHeight;
                }
                // Draw selected item last (on top)
                if (menu.selected) {
                    Engine.spriteSets[2].drawTiles(g, 0x0B, menu.posX, selY + 10, 0);
                    menu.styleA.currentPalette = 1;
                    menu.styleA.drawText(g,
                            menu.getFrameImage(menu.selection), menu.posX, selY, dir);
                }

                // The palette is restored because styleA is shared and was switched per row above.
                menu.styleA.currentPalette = mode;
                break;
            }
        }

    }

    // ================================================================
    // Parameter modification
    // ================================================================

    final void setParam(int index, int value) {
        // Update the stored param
        params[index] = value;

        // Palette swap on map actors: update all layers
        if (mType == TYPE_TILEMAP && (index == 0 || index == 1)) {
            SpriteSheet sheet = Engine.spriteSets[params[0]];
            sheet.currentPalette = params[1];
            for (int i = 0; i < grid.layerCount; i++) grid.setRenderer(sheet);
        }

        // If active, apply changes immediately
        if (state == 0) return;

        if (mType == TYPE_SPRITE) {
            if (index == 0) {
                sprite.sprites = Engine.spriteSets[params[0]];
            } else if (index == 1 || index == 2) {
                sprite.start(params[1], params[2] == 1);
            } else if (index == 3) {
                sprite.flags = params[3];
            }
        }
        if (mType == TYPE_TEXT && (index == 1 || index == 2 || index == 3 || index == 5)) {
            // Layout inputs changed — reload
            loadFrames();
        }
        // Tracking restarts from where the camera is now, not from a stale delta left by the
        // previous target.
        if (mType == TYPE_CAMERA && index == 0) {
            // Target changed — restart from current position
            xMover.delta = x;
            yMover.delta = y;
        }
    }

    // ================================================================
    // Frame management
    // ================================================================

    private void loadFrames() {
        // This uses the same currentTable save and restore as draw(), so the layout is built with
        // the offset this actor draws with.
        int saveZ = Engine.currentTable;
        Engine.currentTable = params[2];
        byte[] data = Engine.getText(params[1]);
        SpriteSheet sheet = Engine.spriteSets[params[3]];
        if (animator != null) animator.flipped = false;
        animator.pixelData = sheet.layoutLines(data, animator.pixelData, params[5], 0, 0);
        Engine.currentTable = saveZ;

        // Start at params[6], or at the last entry if it is 0
        animator.offsetX = params[6];
        // With params[6]=0 every line is available at once. Otherwise the first params[6] lines
        // are.
        if (animator.offsetX == 0) animator.offsetX = animator.pixelData[0];
    }

    // ================================================================
    // Position/Movement
    // ================================================================

    /** Set position immediately */
    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        // Stop any running mover on both axes so the next update() does not overwrite the position
        // just set.
        if (xMover != null) xMover.stopped = true;
        if (yMover != null) yMover.stopped = true;
    }

    /** True if any mover active on this actor. */
    final boolean isMoving() {
        return (xMover != null && !xMover.stopped)
             || (yMover != null && !yMover.stopped);
    }

    /**
     * Configure interpolation on x or y axis.
     * axis: 0=X, 1=Y, 2=relX, 3=relY (target relative to current position)
     * mode: 0=LINEAR (a=duration),
     *       1=LINEAR_SPEED (a=speed),
     *       2=ACCEL (a=velocity, b=acceleration, c=stop time),
     *       3=EASED (a=duration),
     *       4=SLIDE (a=max speed, b=divisor of remaining gap),
     *       5=BOUNCE (a=velocity, b=acceleration, c=bounce count),
     *       6=SINE (a=amplitude, b=rate, c=phase, d=duration),
     *       7=stop the mover on the given axis
     */
    final void startMotion(int axis, int mode, int target, int a, int b, int c, int d) {
        if (mode == 7) {
            if (axis == 0 && xMover != null) xMover.stopped = true;
            if (axis == 1 && yMover != null) yMover.stopped = true;
            return;
        }

        int relative = 0;

        if (axis == 2) { axis = 0; relative = 1; }
        if (axis == 3) { axis = 1; relative = 1; }

        // Target params
        Keyframes mv = null;
        int start = 0;
        if (axis == 0) { if (xMover == null) xMover = new Keyframes(); mv = xMover; start = x; }
        if (axis == 1) { if (yMover == null) yMover = new Keyframes(); mv = yMover; start = y; }

        // Start clean
        mv.mode = mode;
        mv.value = target;
        mv.distance = 0;
        mv.delta = start;  // start position
        mv.index = 0;
        mv.peak = 0;
        mv.gravity = 0;
        mv.tsVec = 0;
        // Setting stopped=false starts the mover. The next update() then steps it from delta, the
        // start position, toward value.
        mv.stopped = false;

        switch (mode) {
            case 0: // LINEAR: a = duration
                mv.tsVec = a;
                break;
            case 1: // LINEAR_SPEED: a = speed
                mv.tsVec = a;
                break;
            case 2: // ACCEL: a=velocity, b=acceleration, c=stop time
                // The short casts keep only 16 bits, so velocity, acceleration and the like must
                // fit -32768..32767. index keeps the start for the ACCEL and BOUNCE formulas.
                mv.tsVec = (short)a;
                mv.gravity = (short)b;
                mv.peak = c;
                mv.index = start;
                break;
            case 3: // EASED: a = duration
                mv.tsVec = a;
                break;
            case 4: // SLIDE: a=max speed, b=divisor
                mv.tsVec = (short)a;
                mv.gravity = b;
                break;
            case 5: // BOUNCE: a=velocity, b=acceleration, c=bounce count
                mv.tsVec = (short)a;
                mv.gravity = (short)b;
                mv.peak = c;
                mv.index = start;
                break;
            case 6: // SINE: a=amplitude, b=rate, c=phase, d=duration
                mv.tsVec = a;              // amplitude
                mv.gravity = (short)b;     // rate (degrees/sec)
                mv.peak = (short)c;        // phase (degrees)
                mv.index = d;              // duration
                break;
        }

        // relX/relY adds start position
        if (relative != 0) mv.value += start;
    }

    /** Step mover forward by one tick. Returns new position. @param mv Keyframes to step */
    private static int stepMover(Keyframes mv) {
        switch (mv.mode) {
            case 0: { // LINEAR: linear interpolation over duration
                mv.distance += 40;
                if (mv.distance >= mv.tsVec) {
                    mv.stopped = true;
                    return mv.value;
                }
                return Engine.mapRange(mv.delta, mv.value,
                        mv.distance, 0, mv.tsVec);
            }
            case 1: { // LINEAR_SPEED: speed in units per second
                mv.distance += 40;
                // Distance is recomputed from total elapsed time rather than added up per tick, so
                // rounding does not pile up. Speed 96 gives 96*1000/1000 = 96 units after 1 s,
                // about 3.84 per tick.
                int traveled = (mv.tsVec * mv.distance) / 1000;
                if (traveled >= Math.abs(mv.value - mv.delta)) {
                    mv.stopped = true;
                    return mv.value;
                }
                if (mv.delta > mv.value) return mv.delta - traveled;
                return mv.delta + traveled;
            }
            case 2: { // ACCEL: start + velocity*t + accel*t²/2
                mv.distance += 40;
                // Position follows start + v*t/1000 + g*t²/2000000, with t in ms, v in units/s and
                // g in units/s². With v=0, g=1000 and t=1000 the result is start + 500. g*t*t must
                // stay within int range.
                int pos = mv.index
                        + (((mv.tsVec * mv.distance) / 1000)
                        + ((mv.gravity * mv.distance * mv.distance) / 2000000));
                if (mv.peak > 0 && mv.distance >= mv.peak) {
                    mv.value = pos;
                    mv.stopped = true;
                    return mv.value;
                }
                return pos;
            }
            case 3: { // EASED: sine-shaped move to target
                mv.distance += 40;
                if (mv.distance >= mv.tsVec) {
                    mv.stopped = true;
                    return mv.value;
                }
                // Elapsed time maps onto 0-90 degrees, and the table sine (0-256) maps onto
                // start-target. At half the duration, 45 degrees gives about 181/256, roughly 71%
                // of the way.
                int frac = Engine.mapRange(0, 90, mv.distance, 0, mv.tsVec);
                // sine of 0-90°, scaled to 0-256, maps delta→value
                return Engine.mapRange(mv.delta, mv.value,
                        Engine.dataTable[frac % 360], 0, 256);
            }
            case 4: { // SLIDE: move by a fraction of the remaining gap
                if (Math.abs(mv.value - mv.delta) <= 1) {
                    mv.stopped = true;
                    return mv.value;
                }
                // Each tick moves by gap/divisor, capped at tsVec*40/1000. With a gap of 100,
                // divisor 4 and tsVec 300, the step is 25, capped to 12. The move ends within 1
                // unit of the target.
                int step = (mv.value - mv.delta) / mv.gravity;
                // A gap smaller than the divisor still moves one unit.
                if (step == 0) step = mv.value > mv.delta ? 1 : -1;
                // Cap step size to the max speed
                int maxStep = (40 * mv.tsVec) / 1000;
                if (step < -maxStep) step = -maxStep;
                if (step > maxStep) step = maxStep;
                mv.delta += step;
                return mv.delta;
            }
            case 5: { // BOUNCE: accelerated move that bounces at the target
                mv.distance += 40;
                int pos = mv.index
                        + (((mv.tsVec * mv.distance) / 1000)
                        + ((mv.gravity * mv.distance * mv.distance) / 2000000));
                if ((mv.gravity > 0 && pos > mv.value)
                        || (mv.gravity < 0 && pos < mv.value)) {
                    // Bounce: reverse velocity with friction, decrement count
                    mv.tsVec = -((mv.tsVec + (((mv.gravity * mv.distance) / 1000))) * 3 / 4);
                    mv.peak--;
                    // Ground at target, reset time origin for next launch
                    mv.index = mv.value;
                    mv.distance = 0;
                    // Bouncing stops after peak bounces, or when the rebound speed is at most 1.
                    if (mv.peak <= 0 || Math.abs(mv.tsVec) <= 1)
                        mv.stopped = true;
                    return mv.value;
                }
                return pos;
            }
            case 6: { // SINE: oscillate around target, amplitude decays if timed
                int s;
                int amp = mv.tsVec;
                mv.distance += 40;
                // Timed → linear amp decay, duration 0 → forever
                if (mv.index > 0) {
                    // index is the duration in ms. A positive duration makes the amplitude fall
                    // linearly to 0 and ends on value. A duration of 0 oscillates forever.
                    if (mv.distance >= mv.index) {
                        mv.stopped = true;
                        return mv.value;
                    }
                    amp = Engine.mapRange(mv.tsVec, 0, mv.distance, 0, mv.index);
                }
                // phase = rate * t + start phase, in degrees
                s = Engine.dataTable[(mv.gravity * mv.distance / 1000 + mv.peak) % 360];
                return mv.value + ((amp * s) >> 8);
            }
        }
        // An unknown mode puts the actor at 0.
        return 0;
    }

    // Blink state
    final boolean hasShake() {
        return shake != null;
    }
    final void flash(int amplitude, int duration) {
        if (shake == null) shake = new Coords();
        shake.posX = 0;
        shake.posY = amplitude;
        shake.posZ = duration;
    }

    // Offset effect

    private boolean hasEffect() {
        return effect != null;
    }

    /**
     * Set offset effect on actor.
     * type: 0=random jitter, 1=shrinking jitter, 2=converge to zero,
     *       3=swing, 4=shrinking swing
     * peak/offset = x/y range, mode = lifetime in ms (0 = endless, allowed only for types 0 and 3)
     */
    final void startEffect(int type, int peak, int offset, int mode) {
        // Types 1, 2 and 4 use mode as the end of their mapRange input, so they need a lifetime.
        // Asking for them with mode 0 clears the effect instead.
        if (type != 0 && type != 3 && mode == 0) {
            effect = null;
            return;
        }
        if (effect == null) {
            effect = new NpcBehavior();
        }
        effect.type = type;
        effect.rangeX = peak;
        effect.rangeY = offset;
        effect.mode = mode;
    }

    /**
     * Set camera movement bounds.
     */
    final void setBounds(int x, int y, int bx1, int by1) {
        // These are the camera clamp bounds used by update(): params 1-4 are left, top, right and
        // bottom.
        params[1] = x;   // left
        params[2] = y;   // top
        params[3] = bx1; // right
        params[4] = by1; // bottom
    }

    // ================================================================
    // Visual — activity queries
    // ================================================================

    final boolean isIdle() {
        if (isMoving() || hasShake() || hasEffect()) return false;
        switch (mType) {
            case TYPE_SPRITE:
                return sprite == null || sprite.finished || sprite.loop;
            case TYPE_TEXT:
                return params[7] == 0
                        || animator == null
                        || (animator.offsetX >= animator.pixelData[0]
                        && animator.flipped);
            case TYPE_BAR:
                return bar == null
                        || bar.animTimer >= params[1];
            default:
                return true;
        }
    }

    // Wander / waypoint logic

    /**
     * Grid-stepped movement from input; the fire key uses the tile
     * under the actor.
     */
    final void control(boolean controlled) {
        // The map uses 24-unit tiles. index holds the tile under the actor, and a tile centre is
        // index*24+12.
        xMover.index = x / 24;
        yMover.index = y / 24;

        if (yMover.stopped) {
            // A horizontal move is taken only while the Y mover is stopped, and vertical only
            // while X is stopped, so walking stays on one axis.
            if ((Engine.keysHeld & 0x1010) != 0
                    && controlled) {
                // Left
                if (xMover.stopped
                        || xMover.value >= x) {
                    // A move starts only if the mover is stopped or not already heading left, so
                    // holding the key does not restart it every tick.
                    walkDir = 2;
                    int wall = findNextStop(-1, 0);
                    if (wall != x) {
                        startMotion(0, 1, wall,
                                96, 0, 0, 0);
                        sendMove(3, true, walkDir);
                    }
                }
            } else if (!xMover.stopped && xMover.value < x) {
                // Key released: stop at the next tile centre to the left
                int edge = (xMover.index * 24)
                        + 12;
                // On release the target is cut to the next tile centre ahead. At x=50 (tile 2,
                // centre 60) moving left, 60 is not below 50, so the actor stops at 36.
                if (edge < x) xMover.value = edge;
                else xMover.value =
                        edge - 24;
            } else if ((Engine.keysHeld & 0x2040) != 0
                    && controlled) {
                // Right
                if (xMover.stopped
                        || xMover.value <= x) {
                    walkDir = 3;
                    int wall = findNextStop(1, 0);
                    if (wall != x) {
                        startMotion(0, 1, wall,
                                96, 0, 0, 0);
                        sendMove(3, true, walkDir);
                    }
                }
            } else if (!xMover.stopped && xMover.value > x) {
                // Key released: stop at the next tile centre to the right
                int edge = (xMover.index * 24)
                        + 12;
                if (edge > x) xMover.value = edge;
                else xMover.value =
                        edge + 24;
            }
        }

        // The vertical branch mirrors the horizontal one, with 0x404 for up and 0x900 for down.
        if (xMover.stopped) {
            if ((Engine.keysHeld & 0x404) != 0
                    && controlled) {
                // Up
                if (yMover.stopped
                        || yMover.value >= y) {
                    walkDir = 0;
                    int wall = findNextStop(0, -1);
                    if (wall != y) {
                        startMotion(1, 1, wall,
                                96, 0, 0, 0);
                        sendMove(3, true, walkDir);
                    }
                }
            } else if (!yMover.stopped && yMover.value < y) {
                // Key released: stop at the next tile centre above
                int edge = (yMover.index * 24)
                        + 12;
                if (edge < y) yMover.value = edge;
                else yMover.value =
                        edge - 24;
            } else if ((Engine.keysHeld & 0x900) != 0
                    && controlled) {
                // Down
                if (yMover.stopped
                        || yMover.value <= y) {
                    walkDir = 1;
                    int wall = findNextStop(0, 1);
                    if (wall != y) {
                        startMotion(1, 1, wall,
                                96, 0, 0, 0);
                        sendMove(3, true, walkDir);
                    }
                }
            } else if (!yMover.stopped && yMover.value > y) {
                // Key released: stop at the next tile centre below
                int edge = (yMover.index * 24)
                        + 12;
                if (edge > y) yMover.value = edge;
                else yMover.value =
                        edge + 24;
            }
        }

        // Standing still: fire uses current tile, otherwise idle animation
        if (xMover.stopped && yMover.stopped) {
            if ((Engine.keysPressed & 0x4020) != 0
                    && controlled) {
                int tileType = grid.getTile(grid.overlayLayer,
                        xMover.index, yMover.index);
                int slot = -1;
                // Tiles 90-99 map to slots 0-9 and tiles 40-49 to slots 10-19. Slots 0-4 open only
                // when Script.vars[slot+3] is 0.
                if (tileType >= 90 && tileType <= 99) {
                    slot = tileType - 90;
                } else if (tileType >= 40 && tileType <= 49) {
                    slot = tileType - 40 + 10;
                }
                if (slot != -1
                        && (slot >= 5
                        || Script.vars[
                        slot + 3] == 0)) {
                    Engine.scripts[1].gotoLabel(slot);
                } else {
                    // With no usable slot the actor faces down, plays animation 14 or 6 at random,
                    // and script 1 goes to label 254.
                    walkDir = 1;
                    sprite.start(Engine.randomRange(
                            0, 1) == 0 ? 14 : 6, false);
                    Engine.scripts[1].gotoLabel(
                            254);
                }
            } else if (walkDir == 3
                    ? sprite.animIndex != 2
                    : sprite.animIndex != 0 + walkDir) {
                sendMove(0, true, walkDir);
            }
        }
    }

    /**
     * Walk one tile at a time until wall or chaser.
     * dx/dy > 0 = +direction, < 0 = -direction, = 0 = no movement on that axis.
     * If dx is non-zero the X axis is used, else the Y axis.
     */
    private int findNextStop(int dx, int dy) {
        int playerGX = Engine.chaser.x / 24;
        int playerGY = Engine.chaser.y / 24;
        if (dx != 0) {
            // X-axis movement (left/right) — Y held constant
            int step = dx < 0 ? -1 : 1;
            int pos = xMover.index;
            int end = step < 0 ? 0 : grid.mapWidth - 1;
            while (pos != end) {
                int tt = grid.getTile(grid.overlayLayer,
                        pos + step, yMover.index);
                // Tile values of 100 and up block movement. The walk also stops one tile short of
                // the chaser's tile on this row or column.
                if ((tt != -1 && tt >= 100)
                        || (playerGX - step == pos && playerGY == yMover.index)) {
                    // The stop is the centre of the last free tile; at the map edge it is the edge
                    // tile's centre.
                    return pos * 24
                            + 12;
                }
                pos += step;
            }
            return end * 24
                    + 12;
        } else {
            // Y-axis movement (up/down) — X held constant
            int step = dy < 0 ? -1 : 1;
            int pos = yMover.index;
            int end = step < 0 ? 0 : grid.mapHeight - 1;
            while (pos != end) {
                int tt = grid.getTile(grid.overlayLayer,
                        xMover.index, pos + step);
                if ((tt != -1 && tt >= 100)
                        || (playerGX == xMover.index && playerGY - step == pos)) {
                    return pos * 24
                            + 12;
                }
                pos += step;
            }
            return end * 24
                    + 12;
        }
    }

    /** Configure sprite animation for existing heading. */
    final void sendMove(int m, boolean loop, int dir) {
        if (dir >= 0) {
            // There is no right-facing animation. Direction 3 reuses the left one (m+2) drawn with
            // flags 2.
            if (dir == 3) {
                sprite.flags = 2;
                dir = 2;
            } else {
                sprite.flags = 0;
            }
            sprite.start(m + dir, loop);
        } else {
            sprite.start(m, loop);
        }
    }

    /**
     * Waypoint path following; triggers script 2 for special tiles
     * under the actor.
     */
    final void followWaypoints() {
        xMover.index = x / 24;
        yMover.index = y / 24;

        if (grid != null) {
            int tileType = grid.getTile(grid.overlayLayer, xMover.index, yMover.index) - 50;
            // Overlay tiles 50-89 send script 2 to labels 0-39. Player state 2 suppresses this, as
            // does tile 51 while heading right with vars[0] at 0.
            if (tileType >= 0 && tileType < 40) {
                // This check runs every update, so script 2 goes to the label again for as long as
                // the actor stands on the tile.
                if (Engine.player.state != 2 && ((Script.vars[0] == 0 && tileType == 1 && chaserFacing == 3) == false)) {
                    Engine.scripts[2].gotoLabel(tileType);
                }
            }
        }

        if (xMover.stopped && yMover.stopped) {
            // At current waypoint, advance to next
            pathIndex += 2;
            // pathPoints is a flat list of x,y pairs. Wrapping returns to index 2, so pair 0 is
            // passed over once the path loops.
            if (pathIndex >= pathPoints.length) pathIndex = 2;
            int tx = pathPoints[pathIndex];
            int ty = pathPoints[pathIndex + 1];
            if (tx != x) {
                startMotion(0, 1, tx,
                        48, 0, 0, 0);
                chaserFacing = tx < x ? 2 : 3;
            }
            // When both coordinates change, both movers run together and chaserFacing ends up as the
            // vertical direction.
            if (ty != y) {
                startMotion(1, 1, ty,
                        48, 0, 0, 0);
                chaserFacing = ty < y ? 0 : 1;
            }
            // A new walk animation starts only when a waypoint is reached, not on every tick.
            sendMove(3, true, chaserFacing);
        }
    }

}
