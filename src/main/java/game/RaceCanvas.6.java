package game;

import javax.microedition.lcdui.Canvas;

import game.playw.planet51racer.Mid;

public final class RaceCanvas extends Canvas {
    private static String[] carSpriteFiles = {"car_traffic.ajo", "police.ajo", "jeep.ajo"};
    private static int trackIndex = 0;
    /**
     * Map size in 384 px cells per track; track 0 is 13 * 384 = 4992 px wide.
     */
    private static int[] mapColumns = {13, 4, 3, 3};
    private static int[] mapRows = {6, 4, 3, 5};
    private static int[] mapWidths = {mapColumns[0] * 384, mapColumns[1] * 384, mapColumns[2] * 384,
            mapColumns[3] * 384};
    private static int[] mapHeights = {mapRows[0] * 384, mapRows[1] * 384, mapRows[2] * 384,
            mapRows[3] * 384};
    private static int counter = 0;
    public static byte racing = 0;
    private static int[][] buffers = new int[2][];
    private static int baseSize = 23;
    private static String[] texts;
    private int mode;
    private static Asset secondaryAsset;
    public static Asset primaryAsset;
    private static Sprite[] carSprites = null;
    private static short[] tileMap;
    private static byte[][] tileObjects;
    public static int raceType;
    private static int currentCell;
    private static int itemCount;
    /**
     * Up to 15 items, each as x, y (16.16 fixed point) and a type, with -1 marking a free slot.
     * Traffic uses the same layout with a state word.
     */
    private static int[] items;
    private static int trafficCount;
    private static int[] traffic;
    private static int forceCollision;
    private boolean[] bonusFlags = {false, false, false, false};
    public static int speedShift;

    // Spawns and drops traffic cars and items around the player's map cell, then moves the traffic.
    private void updateTraffic() {
        int maxX = mapWidths[trackIndex] - 1;
        Player.instance();
        int playerX = Math.max(0, Math.min(maxX, Player.position[0] >> 16));
        int maxY = mapHeights[trackIndex] - 1;
        Player.instance();
        int playerY;
        int cell;
        // The cell index is row * columns + column of the 384 px map cell. The player position is
        // clamped first so the index stays inside the map. Dropping and spawning run only when the
        // player changes cell.
        if ((cell = (playerY = Math.max(0, Math.min(maxY, Player.position[1] >> 16))) / 384 % mapRows[trackIndex]
                * mapColumns[trackIndex] + playerX / 384 % mapColumns[trackIndex]) != currentCell) {
            currentCell = cell;
            // drop traffic that is no longer in or next to the player's cell
            for (int slot = 0; slot < 15 && traffic != null; slot++) {
                if (traffic[slot * 3 + 2] != -1) {
                    int carX = traffic[slot * 3] >> 16;
                    int carY;
                    int carCell;
                    // Keeps cars in the 3 by 3 cells around the player; a car more than one column
                    // or row away frees its slot.
                    if (abs((carCell = (carY = traffic[slot * 3 + 1] >> 16) / 384 % mapRows[trackIndex]
                            * mapColumns[trackIndex] + carX / 384 % mapColumns[trackIndex]) % mapColumns[trackIndex]
                            - cell % mapColumns[trackIndex]) > 1
                            || abs(carCell / mapColumns[trackIndex] - cell / mapColumns[trackIndex]) > 1) {
                        traffic[slot * 3 + 2] = -1;
                        trafficCount = Math.max(0, trafficCount - 1);
                    }
                }
            }
            for (int slot = 0; slot < 15 && items != null; slot++) {
                if (items[slot * 3 + 2] != -1) {
                    int itemX = items[slot * 3] >> 16;
                    int itemY;
                    int itemCell;
                    if (abs((itemCell = (itemY = items[slot * 3 + 1] >> 16) / 384 % mapRows[trackIndex]
                            * mapColumns[trackIndex] + itemX / 384 % mapColumns[trackIndex]) % mapColumns[trackIndex]
                            - cell % mapColumns[trackIndex]) > 1
                            || abs(itemCell / mapColumns[trackIndex] - cell / mapColumns[trackIndex]) > 1) {
                        items[slot * 3 + 2] = -1;
                        itemCount = Math.max(0, itemCount - 1);
                    }
                }
            }
            int cellColumn = currentCell % mapColumns[trackIndex];
            int cellRow = currentCell / mapColumns[trackIndex];
            // Spawns only into the eight neighbour cells, never the player's own cell.
            for (int column = cellColumn - 1; column <= cellColumn + 1; column++) {
                for (int row = cellRow - 1; row <= cellRow + 1; row++) {
                    if (column >= 0 && column < mapColumns[trackIndex] && row >= 0 && row < mapRows[trackIndex]
                            && (column != cellColumn || row != cellRow)) {
                        short tile = tileMap[row * mapColumns[trackIndex] + column];
                        int objectCount = tileObjects[tile].length / 7;
                        for (int obj = 0; obj < objectCount; obj++) {
                            if ((tileObjects[tile][obj * 7 + 4] & 0xf) == 3) {
                                // Tile objects are 7-byte records: x high, x low, y high, y low,
                                // kind in the low 4 bits (1 traffic spawn, 2 junction, 3 item), a
                                // chance or exit mask, then an item type or half a heading. (b +
                                // 256) % 256 reads the low byte unsigned. For example, bytes 1 and
                                // 32 give 256 + 32 = 288 px into the tile. The whole sum becomes
                                // 16.16 because + binds tighter than <<.
                                int itemX = column * 384 + (tileObjects[tile][obj * 7] << 8)
                                        + (tileObjects[tile][obj * 7 + 1] + 256) % 256 << 16;
                                int itemY = row * 384 + (tileObjects[tile][obj * 7 + 2] << 8)
                                        + (tileObjects[tile][obj * 7 + 3] + 256) % 256 << 16;
                                Player.instance();
                                int dx = itemX - Player.position[0] >> 16;
                                Player.instance();
                                int dy = itemY - Player.position[1] >> 16;
                                // 147456 is 384 squared, so an item appears only at least 384 px
                                // from the player, and only while fewer than 15 are held.
                                boolean canAdd = itemCount < 15 && dx * dx + dy * dy >= 147456;
                                for (int slot = 0; slot < 15 && canAdd; slot++) {
                                    // Matches any slot at the same position, including freed slots
                                    // that still keep their old coordinates.
                                    canAdd = !(itemX == items[slot * 3] && itemY == items[slot * 3 + 1]);
                                }
                                for (int slot = 0; canAdd && slot < 15; slot++) {
                                    if (items[slot * 3 + 2] == -1) {
                                        items[slot * 3] = itemX;
                                        items[slot * 3 + 1] = itemY;
                                        items[slot * 3 + 2] = tileObjects[tile][obj * 7 + 6];
                                        itemCount = Math.min(15, itemCount + 1);
                                        // Ends the search after filling one slot.
                                        slot = 15;
                                    }
                                }
                            } else if (traffic != null && (tileObjects[tile][obj * 7 + 4] & 0xf) == 1) {
                                boolean canSpawn = trafficCount < 15;
                                // Doubled, so spawned cars only face the axis directions 0, 2, 4
                                // and 6.
                                int heading = tileObjects[tile][obj * 7 + 6] << 1;
                                Display.random(0, carSprites.length - 1);
                                int spriteType;
                                // In race types 0 to 7 and 10, traffic uses sprite 0 except on one
                                // outcome of random(0, 6). Type 11 never uses sprite 0.
                                if (raceType >= 0 && raceType <= 7 || raceType == 10) {
                                    if (Display.random(0, 6) == 1) {
                                        spriteType = 1;
                                    } else {
                                        spriteType = 0;
                                    }
                                } else if (raceType == 11) {
                                    spriteType = Display.random(1, carSprites.length - 1);
                                } else {
                                    spriteType = Display.random(0, carSprites.length - 1);
                                }
                                int laneX = (column * 384 + (tileObjects[tile][obj * 7] << 8)
                                        + (tileObjects[tile][obj * 7 + 1] + 256) % 256) / 12;
                                // Cars facing 0 or 4 move vertically and start on an odd 12 px
                                // column. Cars facing 2 or 6 start on an even 12 px row, moved by
                                // the sprite's lane offset.
                                if (heading % 4 == 0 && laneX % 2 == 0) {
                                    laneX++;
                                }
                                int carX = laneX * 12 << 16;
                                int laneY = (row * 384 + (tileObjects[tile][obj * 7 + 2] << 8)
                                        + (tileObjects[tile][obj * 7 + 3] + 256) % 256) / 12;
                                if (heading % 4 == 2 && laneY % 4 % 2 != 0) {
                                    laneY--;
                                }
                                int carY = laneY * 12 << 16;
                                if (heading % 4 == 2) {
                                    carY += Mid.laneOffsets[spriteType] << 16;
                                }
                                for (int slot = 0; slot < 15 && canSpawn; slot++) {
                                    if (traffic[slot * 3 + 2] != -1) {
                                        // 3145728 is 48 << 16, so no car spawns while another is
                                        // within 48 px on both axes.
                                        canSpawn = !(abs(carX - traffic[slot * 3]) < 3145728
                                                && abs(carY - traffic[slot * 3 + 1]) < 3145728);
                                    }
                                }
                                for (int slot = 0; canSpawn && slot < 15; slot++) {
                                    if (traffic[slot * 3 + 2] == -1
                                            && Display.random(0, 100) <= tileObjects[tile][obj * 7 + 5]) {
                                        traffic[slot * 3] = carX;
                                        traffic[slot * 3 + 1] = carY;
                                        // State word: bits 0 to 2 direction, 3 to 5 remaining turn
                                        // steps, 6 turn sign, 8 to 9 sprite type, 10 to 12 a
                                        // random value, 16 to 23 last junction object (0xff for
                                        // none). The 0xffff0000 sets the junction field to none
                                        // and keeps the word negative; while the random value
                                        // stays within 0 to 4, bits 13 to 15 stay clear, so the
                                        // word is never the free-slot marker -1.
                                        traffic[slot * 3 + 2] = heading | 0xffff0000 | spriteType << 8
                                                | Display.random(0, 4) << 10;
                                        trafficCount = Math.min(15, trafficCount + 1);
                                        slot = 15;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Cars move only while racing is nonzero; dropping and spawning run either way.
        if (racing != 0) {
            int[] previous = new int[2];
            for (int slot = 0; slot < 15 && traffic != null; slot++) {
                if (traffic[slot * 3 + 2] != -1) {
                    previous[0] = traffic[slot * 3];
                    previous[1] = traffic[slot * 3 + 1];
                    int direction;
                    if (raceType == 11) {
                        // head towards the player, snapped to one of eight directions
                        int carX = traffic[slot * 3];
                        Player.instance();
                        // dx and dy run from the player to the car, so the chosen direction points
                        // back at the player. A car right of and below the player at a shallow
                        // slope goes left (6).
                        int dx = carX - Player.position[0] >> 16;
                        int carY = traffic[slot * 3 + 1];
                        Player.instance();
                        int dy = carY - Player.position[1] >> 16;
                        // Avoids division by zero when the car is straight above or below the
                        // player.
                        if (dx == 0) {
                            dx++;
                        }
                        // dy is scaled by 100000 so the slope compares in integers against tan
                        // 22.5° (0.41421) and tan 67.5° (2.41421). With the tallest map at 6 * 384
                        // = 2304 px, the product stays near 230 million, inside int range.
                        int slope = dy * 100000 / dx;
                        int chaseDirection;
                        if (dx > 0) {
                            if (dy > 0) {
                                if (slope < 41421) {
                                    chaseDirection = 6;
                                } else if (slope > 241421) {
                                    chaseDirection = 0;
                                } else {
                                    chaseDirection = 7;
                                }
                            } else if (slope < -241421) {
                                chaseDirection = 4;
                            } else if (slope > -41421) {
                                chaseDirection = 6;
                            } else {
                                chaseDirection = 5;
                            }
                        } else if (dy > 0) {
                            if (slope < -241421) {
                                chaseDirection = 0;
                            } else if (slope > -41421) {
                                chaseDirection = 2;
                            } else {
                                chaseDirection = 1;
                            }
                        } else if (slope < 41421) {
                            chaseDirection = 2;
                        } else if (slope > 241421) {
                            chaseDirection = 4;
                        } else {
                            chaseDirection = 3;
                        }
                        direction = chaseDirection;
                    } else {
                        direction = traffic[slot * 3 + 2] & 7;
                    }
                    int oldCell = (traffic[slot * 3 + 1] >> 16) / 384 % mapRows[trackIndex] * mapColumns[trackIndex]
                            + (traffic[slot * 3] >> 16) / 384 % mapColumns[trackIndex];
                    // Directions: 0 up, 1 up-right, 2 right, 3 down-right, 4 down, 5 down-left, 6
                    // left, 7 up-left, with y growing downward.
                    switch (direction) {
                        case 0:
                            {
                                traffic[slot * 3 + 1] -= 327680;
                                int laneOffset;
                                // Straight moves go 5 px along the axis and pull the cross axis
                                // toward offset 24 of its 48 px lane. The pull is 2 px a frame, or
                                // 1 px when one pixel off, so it never overshoots.
                                if ((laneOffset = (traffic[slot * 3] >> 16) - (traffic[slot * 3] >> 16) / 48 * 48) < 24) {
                                    if (24 - laneOffset == 1) {
                                        traffic[slot * 3] += 65536;
                                        break;
                                    }
                                    traffic[slot * 3] += 131072;
                                    break;
                                }
                                if (laneOffset > 24) {
                                    if (laneOffset - 24 == 1) {
                                        traffic[slot * 3] -= 65536;
                                        break;
                                    }
                                    traffic[slot * 3] -= 131072;
                                }
                                break;
                            }
                        case 1:
                            {
                                // Diagonal steps are scaled by speedShift, unlike the fixed 5 px
                                // (327680 in 16.16) axis steps.
                                traffic[slot * 3] = (int) (traffic[slot * 3] + (5L * sin(45 + 90) << 16 >> speedShift));
                                traffic[slot * 3 + 1] = (int) (traffic[slot * 3 + 1]
                                        - (5L * sin(45 + 90) << 16 >> speedShift));
                                break;
                            }
                        case 2:
                            {
                                traffic[slot * 3] += 327680;
                                int laneOffset;
                                if ((laneOffset = (traffic[slot * 3 + 1] >> 16)
                                        - (traffic[slot * 3 + 1] >> 16) / 48 * 48) < 24) {
                                    if (24 - laneOffset == 1) {
                                        traffic[slot * 3 + 1] += 65536;
                                        break;
                                    }
                                    traffic[slot * 3 + 1] += 131072;
                                    break;
                                }
                                if (laneOffset > 24) {
                                    if (laneOffset - 24 == 1) {
                                        traffic[slot * 3 + 1] -= 65536;
                                        break;
                                    }
                                    traffic[slot * 3 + 1] -= 131072;
                                }
                                break;
                            }
                        case 3:
                            {
                                traffic[slot * 3] = (int) (traffic[slot * 3] + (5L * sin(45 + 90) << 16 >> speedShift));
                                traffic[slot * 3 + 1] = (int) (traffic[slot * 3 + 1]
                                        + (5L * sin(45 + 90) << 16 >> speedShift));
                                break;
                            }
                        case 4:
                            {
                                traffic[slot * 3 + 1] += 327680;
                                int laneOffset;
                                if ((laneOffset = (traffic[slot * 3] >> 16) - (traffic[slot * 3] >> 16) / 48 * 48) < 24) {
                                    if (24 - laneOffset == 1) {
                                        traffic[slot * 3] += 65536;
                                        break;
                                    }
                                    traffic[slot * 3] += 131072;
                                    break;
                                }
                                if (laneOffset > 24) {
                                    if (laneOffset - 24 == 1) {
                                        traffic[slot * 3] -= 65536;
                                        break;
                                    }
                                    traffic[slot * 3] -= 131072;
                                }
                                break;
                            }
                        case 5:
                            {
                                traffic[slot * 3] = (int) (traffic[slot * 3] - (5L * sin(45 + 90) << 16 >> speedShift));
                                traffic[slot * 3 + 1] = (int) (traffic[slot * 3 + 1]
                                        + (5L * sin(45 + 90) << 16 >> speedShift));
                                break;
                            }
                        case 6:
                            {
                                traffic[slot * 3] -= 327680;
                                int laneOffset;
                                if ((laneOffset = (traffic[slot * 3 + 1] >> 16)
                                        - (traffic[slot * 3 + 1] >> 16) / 48 * 48) < 24) {
                                    if (24 - laneOffset == 1) {
                                        traffic[slot * 3 + 1] += 65536;
                                        break;
                                    }
                                    traffic[slot * 3 + 1] += 131072;
                                    break;
                                }
                                if (laneOffset > 24) {
                                    if (laneOffset - 24 == 1) {
                                        traffic[slot * 3 + 1] -= 65536;
                                        break;
                                    }
                                    traffic[slot * 3 + 1] -= 131072;
                                }
                                break;
                            }
                        case 7:
                            {
                                traffic[slot * 3] = (int) (traffic[slot * 3] - (5L * sin(45 + 90) << 16 >> speedShift));
                                traffic[slot * 3 + 1] = (int) (traffic[slot * 3 + 1]
                                        - (5L * sin(45 + 90) << 16 >> speedShift));
                                break;
                            }
                        default:
                            break;
                    }
                    // A car that leaves the map frees its slot.
                    if (traffic[slot * 3] >= 0 && traffic[slot * 3] <= mapWidths[trackIndex] << 16
                            && traffic[slot * 3 + 1] >= 0 && traffic[slot * 3 + 1] <= mapHeights[trackIndex] << 16) {
                        boolean blocked = false;
                        int spriteType = traffic[slot * 3 + 2] >> 8 & 3;
                        int facing;
                        int frame = facing = traffic[slot * 3 + 2] & 7;
                        // Directions 5 to 7 take the sizes of frames 3 to 1, mirrored around 4.
                        if (facing > 4) {
                            frame = 8 - facing;
                        }
                        int carX = traffic[slot * 3] >> 16;
                        int carY = traffic[slot * 3 + 1] >> 16;
                        // bounding box corners: (right, bottom), (left, bottom), (right, top), (left, top)
                        int[] corners = new int[8];
                        for (int k = 0; k < 8; k += 2) {
                            // Half the sprite size minus 2 px, so the box sits slightly inside the
                            // sprite.
                            corners[k] = carX + (1 - ((k >> 1) % 2 << 1))
                                    * ((carSprites[spriteType].getWidth(frame) >> 1) - 2);
                            corners[k + 1] = carY + (1 - (k >> 2 << 1))
                                    * ((carSprites[spriteType].getHeight(frame) >> 1) - 2);
                        }
                        int left = corners[2];
                        int right = corners[0];
                        int top = corners[7];
                        int bottom = corners[1];
                        // Maps the player's angle step to one of 12 hit boxes, two steps each,
                        // offset by one. Steps 23 and 0 use box 0; steps 1 and 2 use box 1. Each
                        // box holds four offsets from the player: left, top, right, bottom.
                        int hitBox = (Player.instance().getAngle() / Player.angleStep + 1) % 24 >> 1;
                        Player.instance();
                        int playerPosX = Player.position[0] >> 16;
                        Player.instance();
                        int playerPosY = Player.position[1] >> 16;
                        // In race type 11 traffic passes through the player. Otherwise a car
                        // corner inside the player box blocks it unless the player is invulnerable
                        // or bonusFlags[1] is set; forceCollision overrides both.
                        if (raceType != 11) {
                            for (int corner = 0; corner < 4 && !blocked; corner++) {
                                boolean hit = false;
                                if (corners[corner << 1] >= playerPosX + Player.instance().hitBoxes[hitBox << 2]
                                        && corners[corner << 1] <= playerPosX + Player.instance().hitBoxes[(hitBox << 2) + 2]
                                        && corners[(corner << 1) + 1] >= playerPosY
                                                + Player.instance().hitBoxes[(hitBox << 2) + 1]
                                        && corners[(corner << 1) + 1] <= playerPosY
                                                + Player.instance().hitBoxes[(hitBox << 2) + 3]) {
                                    if (forceCollision != 0) {
                                        hit = true;
                                    } else {
                                        Player.instance();
                                        if (!Player.isInvulnerable() && !bonusFlags[1]) {
                                            hit = true;
                                        }
                                    }
                                }
                                blocked = hit;
                            }
                        }
                        int[] otherCorners = new int[8];
                        for (int other = 0; !blocked && other < 15; other++) {
                            if (slot != other && traffic[other * 3 + 2] != -1) {
                                int otherType = traffic[other * 3 + 2] >> 8 & 3;
                                int otherFacing;
                                int otherFrame = otherFacing = traffic[other * 3 + 2] & 7;
                                if (otherFacing > 4) {
                                    otherFrame = 8 - otherFacing;
                                }
                                int otherX = traffic[other * 3] >> 16;
                                int otherY = traffic[other * 3 + 1] >> 16;
                                int otherRight = otherX + (carSprites[otherType].getWidth(otherFrame) >> 1) - 2;
                                int otherLeft = otherX - (carSprites[otherType].getWidth(otherFrame) >> 1) + 2;
                                int otherBottom = otherY + (carSprites[otherType].getHeight(otherFrame) >> 1) - 2;
                                int otherTop = otherY - (carSprites[otherType].getHeight(otherFrame) >> 1) + 2;
                                otherCorners[4] = otherLeft;
                                otherCorners[0] = otherLeft;
                                otherCorners[6] = otherRight;
                                otherCorners[2] = otherRight;
                                otherCorners[3] = otherTop;
                                otherCorners[1] = otherTop;
                                otherCorners[7] = otherBottom;
                                otherCorners[5] = otherBottom;
                                for (int corner = 0; corner < 4 && !blocked; corner++) {
                                    blocked = corners[corner << 1] >= otherLeft && corners[corner << 1] <= otherRight
                                            && corners[(corner << 1) + 1] >= otherTop
                                            && corners[(corner << 1) + 1] <= otherBottom;
                                }
                                // Tests corners both ways so a box lying wholly inside the other
                                // is still caught.
                                for (int corner = 0; corner < 4 && !blocked; corner++) {
                                    blocked = otherCorners[corner << 1] >= left && otherCorners[corner << 1] <= right
                                            && otherCorners[(corner << 1) + 1] >= top
                                            && otherCorners[(corner << 1) + 1] <= bottom;
                                }
                            }
                        }
                        if (blocked) {
                            // A blocked car goes back to where it started this frame and does not
                            // turn.
                            traffic[slot * 3] = previous[0];
                            traffic[slot * 3 + 1] = previous[1];
                        }
                        int newCell = (traffic[slot * 3 + 1] >> 16) / 384 % mapRows[trackIndex] * mapColumns[trackIndex]
                                + (traffic[slot * 3] >> 16) / 384 % mapColumns[trackIndex];
                        int lastJunction = traffic[slot * 3 + 2] >> 16 & 0xff;
                        if (newCell != oldCell) {
                            // Entering a new cell forgets the last junction, since object indices
                            // belong to the tile.
                            lastJunction = -1;
                        }
                        int turnSign = traffic[slot * 3 + 2] >> 6 & 1;
                        int turnSteps = traffic[slot * 3 + 2] >> 3 & 7;
                        if (!blocked) {
                            if (turnSteps > 0) {
                                turnSteps--;
                                // Sign 0 steps the direction forward by one each frame, sign 1
                                // back by one, wrapping within 0 to 7.
                                direction = (direction + 8 + (1 - (turnSign << 1))) % 8;
                            } else {
                                int posX = traffic[slot * 3] >> 16;
                                int posY = traffic[slot * 3 + 1] >> 16;
                                short tile = tileMap[posY / 384 % mapRows[trackIndex] * mapColumns[trackIndex]
                                        + posX / 384 % mapColumns[trackIndex]];
                                int block = (posY / 48 % 8 << 3) + posX / 48 % 8;
                                int subCell = (posY / 12 % 4 << 2) + posX / 12 % 4;
                                boolean found = false;
                                int objectCount = tileObjects[tile].length / 7;
                                for (int obj = 0; obj < objectCount && !found; obj++) {
                                    // Skips the junction just taken so a car still in its middle
                                    // does not turn again.
                                    if (obj != lastJunction && (tileObjects[tile][obj * 7 + 4] & 0xf) == 2) {
                                        int junctionX = (tileObjects[tile][obj * 7] << 8)
                                                + (tileObjects[tile][obj * 7 + 1] + 256) % 256;
                                        int junctionY = (tileObjects[tile][obj * 7 + 2] << 8)
                                                + (tileObjects[tile][obj * 7 + 3] + 256) % 256;
                                        // turn only near the middle of the junction's block
                                        if (block == (junctionY / 48 % 8 << 3) + junctionX / 48 % 8
                                                && (subCell == 5 || subCell == 6 || subCell == 9 || subCell == 10)) {
                                            found = true;
                                            lastJunction = obj;
                                            byte exits = tileObjects[tile][obj * 7 + 5];
                                            int newDirection;
                                            // Draws directions until one is allowed by the
                                            // junction's exit mask, where bit n allows direction
                                            // n. A mask with no bits set would never end this
                                            // loop. The current direction may come up, giving no
                                            // turn.
                                            do {
                                                newDirection = Display.random(0, 7);
                                            } while ((exits >> newDirection & 1) == 0);
                                            int low = Math.min(newDirection, direction);
                                            int high;
                                            // Turns the shorter way round the eight directions.
                                            // Example: heading 6, new 0 gives low 0, high 6 and
                                            // steps min(6, 2) = 2. High is the old heading and 2
                                            // != 6, so the sign is 0 and the car goes 6, 7, 0.
                                            turnSteps = Math.min((high = Math.max(newDirection, direction)) - low,
                                                    low + 8 - high);
                                            if (high == newDirection) {
                                                turnSign = turnSteps == high - low ? 0 : 1;
                                            } else {
                                                turnSign = turnSteps == high - low ? 1 : 0;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        traffic[slot * 3 + 2] = traffic[slot * 3 + 2] & ~0xff00ff | lastJunction << 16 & 0xff0000
                                | turnSign << 6 & 0x40 | turnSteps << 3 & 0x38 | direction & 7;
                    } else {
                        traffic[slot * 3 + 2] = -1;
                        trafficCount = Math.max(0, trafficCount - 1);
                    }
                }
            }
        }
        if (racing != 0) {
            updateOpponents();
        }
    }
}
