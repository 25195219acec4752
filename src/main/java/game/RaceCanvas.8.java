package game;

import javax.microedition.lcdui.Canvas;

import game.playw.planet51racer.Mid;

public final class RaceCanvas extends Canvas {
    private static String[] vehicleFiles = {"car_traffic.ajo", "police.ajo", "jeep.ajo"};
    private static int trackIndex = 0;
    private static int[] mapColumns = {13, 4, 3, 3};
    private static int[] mapRows = {6, 4, 3, 5};
    /**
     * Map tiles are 384 px, so these hold each track's width in pixels, as mapHeightPx holds its
     * height.
     */
    private static int[] laneOffsetsA = { mapColumns[0] * 384, mapColumns[1] * 384, mapColumns[2] * 384, mapColumns[3] * 384 };
    private static int[] mapHeightPx = { mapRows[0] * 384, mapRows[1] * 384, mapRows[2] * 384, mapRows[3] * 384 };
    private static boolean finished = false;
    public static byte menuState = 0;
    private static int[][] pathBuffers = new int[2][];
    private static int ballX = 43;
    private static final String[] cinematicFiles = {"cin1_1.png", "cin1_2.png", "cin1_3.png"};
    private int introStage;
    private static TextRenderer bigFontWhite;
    public static TextRenderer audio;
    private static Sprite[] sprites = null;
    public static int[] cameraPos;
    private static short[] tileMap;
    private static byte[][] tileObjects;
    private static int carCount;
    private static int[] checkpointPositions;
    public static final int[] carKinds;
    public static int levelIndex;
    private static int[] carPositions;
    private static int[] cornerPositions;
    private static int[] playerPos;
    private static int bonusTimer2;
    private static int bonusTarget;
    private static int heading;
    private static int endTime;
    private static int headingDelta;
    private static int speed2;
    private static boolean honking;
    private static int[] maxSpeeds;
    private static int[] steerScales;
    private static int collided;
    private static int checkpointIndex;
    private static int directionIndex;
    private static int boostTimer;
    private int distSq = 0;
    public static int frameDelay;


    /**
     * This moves the non-player car each frame according to carKinds for the level. Kind 1 picks
     * the nearest target car, kind 4 runs the rival steering, checkpoint and chase logic, and kind
     * 2 follows tile turn markers and the finish.
     */
    private void updateOpponents() {
        // This holds the car just reached, so the nearest-car search does not pick it again in the
        // same frame.
        int skipped = -1;  //no encontrado
        CarEngine.getInstance();

        if(carKinds[levelIndex] == 1) {

            if(bonusTarget != -1) {
                int screenX = carPositions[bonusTarget * 3] - cameraPos[0] >> 16;
                int screenY = carPositions[bonusTarget * 3 + 1] - cameraPos[1] >> 16;

                // The target counts as reached once it is within this on-screen window, with 24 px
                // of margin on each side.
                if(screenX >= -24 && screenX <= 200 && screenY >= -24 && screenY <= 244) {
                    // In this branch playerPos holds whole pixels, not 16.16 fixed point.
                    playerPos[0] = carPositions[bonusTarget * 3] >> 16;
                    playerPos[1] = carPositions[bonusTarget * 3 + 1] >> 16;
                    skipped = bonusTarget;
                    bonusTarget = -1;
                }
            }

            if(bonusTarget == -1) {
                // The search starts from the squared map diagonal. Track 0 gives 4992² + 2304² =
                // 30228480, so any car on the map is nearer.
                int bestDist = mapHeightPx[trackIndex] * mapHeightPx[trackIndex] + (laneOffsetsA[trackIndex] * laneOffsetsA[trackIndex]);

                // There are 50 car slots at 3 ints each (x, y, state). A state of -1 marks an
                // empty slot.
                for(int car = 0; car < 50; car++) {
                    if(carPositions[car * 3 + 2] != -1 && car != skipped) {
                        int dx = RaceCanvas.abs((carPositions[car * 3] >> 16) - playerPos[0]);
                        int dy = RaceCanvas.abs((carPositions[car * 3 + 1] >> 16) - playerPos[1]);
                        if(dx * dx + dy * dy < bestDist) {
                            bestDist = dx * dx + dy * dy;
                            bonusTarget = car;
                            // This is the Manhattan distance in 48 px steps, times the level's
                            // steer scale. A distance of 96 by 48 px gives 3 × steerScales.
                            bonusTimer2 = (dx / 48 + ((dy / 48))) * steerScales[levelIndex];
                        }
                    }
                }
            }


     //******************************************************************************************************
        } else if(carKinds[levelIndex] == 4) { //Mantenimiento de rivales
            if(menuState == 1) {
                int currentHeading = heading;

                RaceCanvas self = this;

//Comprobar direccion
                int rivalX = playerPos[0] >> 16;
                int rivalY = playerPos[1] >> 16;

                // Heading is 0..359, so this sector is 0..11. Going by the slope table below, 0
                // points toward negative y, 3 toward positive x, 6 toward positive y and 9 toward
                // negative x.
                int direction = currentHeading / 30;
                int avoiding = 0;

                // There are 15 traffic slots at 3 ints each. A state of -1 marks an empty slot.
                for(int traffic = 0; traffic < 15; traffic++) {
                    if(cornerPositions[traffic * 3 + 2] != -1) {
                        // The state word packs the sprite set in bits 8-9 and a direction 0..7 in
                        // bits 0-2. Directions above 4 reuse a mirrored frame, so direction 6
                        // draws frame 2.
                        int spriteIndex = cornerPositions[traffic * 3 + 2] >> 8 & 3;
                        int trafficDir;
                        int frame = trafficDir = cornerPositions[traffic * 3 + 2] & 7;
                        if(trafficDir > 4) {
                            frame = 8 - trafficDir;
                        }

                        /*
                         * SENSOR (calculo de distancias area-perimetro)
                         */

                        int trafficX = cornerPositions[traffic * 3] >> 16;
                        int trafficY = cornerPositions[traffic * 3 + 1] >> 16;

                        // The sensing box is the traffic sprite's frame size widened by 120 px on
                        // each side.
                        int right = trafficX + (sprites[spriteIndex].getFrameWidth(frame) >> 1) + 120;
                        int left = trafficX - (sprites[spriteIndex].getFrameWidth(frame) >> 1) - 120;
                        int bottom = trafficY + (sprites[spriteIndex].getFrameHeight(frame) >> 1) + 120;
                        int top = trafficY - (sprites[spriteIndex].getFrameHeight(frame) >> 1) - 120;

                        //prueba 8 puntos delante del rival
                        for(int probe = 0; probe < 8; probe++) {

//CAMBIO DE DIRECCION
                            int offset = (direction << 4) + (probe << 1);
                            int probeX = rivalX + Mid.probeOffsets[offset];
                            int probeY = rivalY + Mid.probeOffsets[offset + 1];

                            if(probeX >= left && probeX <= right && probeY >= top && probeY <= bottom && collided == 0) {
                                System.out.println("Rival direction = " + direction);
                                System.out.println("Traffic direction = " + trafficDir);
                                if(trafficDir == 0 && (direction == 0 || direction == 11 || direction == 1) && probeY > trafficY
                                        && abs(trafficX - probeX) < 50 && probeY - trafficY < 100) {
                                    if(direction == 0) {
                                        direction = 11;
                                    } else {
                                        direction--;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 0 && (direction == 6 || direction == 7 || direction == 5) && probeY < trafficY
                                        && abs(trafficX - probeX) < 50 && trafficY - probeY < 100) {
                                    direction++;
                                    avoiding = 1;
                                } else if(trafficDir == 0 && (direction == 9 || direction == 3) && abs(trafficX - probeX) < 100
                                        && abs(trafficY - probeY) < 50) {
                                    if(direction == 9 && probeX > trafficX) {
                                        direction++;
                                    } else if(direction == 3 && probeX < trafficX) {
                                        direction--;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 1 && (direction == 11 || direction == 0 || direction == 1 || direction == 2) && probeY > trafficY
                                        && abs(trafficX - probeX) < 50 && probeY - trafficY < 100) {
                                    if(direction == 0) {
                                        direction = 11;
                                    } else {
                                        direction--;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 1 && (direction == 6 || direction == 7) && probeY < trafficY && abs(trafficX - probeX) < 50
                                        && trafficY - probeY < 100) {
                                    direction++;
                                    avoiding = 1;
                                } else if(trafficDir == 1 && (direction == 9 || direction == 3) && abs(trafficX - probeX) < 100
                                        && abs(trafficY - probeY) < 50) {
                                    if(direction == 9 && probeX > trafficX) {
                                        direction++;
                                    } else if(direction == 3 && probeX < trafficX) {
                                        direction--;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 1 && direction == 4 && probeY < trafficY && probeX < trafficX && abs(trafficX - probeX) < 50
                                        && trafficY - probeY < 100) {
                                    direction++;
                                    avoiding = 1;
                                } else if(trafficDir == 2 && (direction == 2 || direction == 3 || direction == 4 || direction == 5) && probeX < trafficX
                                        && trafficX - probeX < 100 && abs(probeY - trafficY) < 50) {
                                    direction--;
                                    avoiding = 1;
                                } else if(trafficDir == 2 && (direction == 10 || direction == 9 || direction == 8 || direction == 7) && probeX > trafficX
                                        && probeX - trafficX < 100 && abs(trafficY - probeY) < 50) {
                                    direction++;
                                    avoiding = 1;
                                } else if(trafficDir == 2 && (direction == 0 || direction == 6) && abs(probeX - trafficX) < 50
                                        && abs(trafficY - probeY) < 100) {
                                    if(direction == 0 && probeY > trafficY) {
                                        direction = 11;
                                    } else if(direction == 6 && probeY < trafficY) {
                                        direction++;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 3 && (direction == 10 || direction == 11 || direction == 0 || direction == 1) && probeY > trafficY
                                        && abs(trafficX - probeX) < 50 && probeY - trafficY < 100) {
                                    if(direction == 11) {
                                        direction = 0;
                                    } else {
                                        direction++;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 3 && (direction == 6 || direction == 7 || direction == 8) && probeY > trafficY && probeX > trafficX
                                        && abs(trafficX - probeX) < 50 && trafficY - probeY < 100) {
                                    direction--;
                                    avoiding = 1;
                                } else if(trafficDir == 3 && (direction == 9 || direction == 3) && abs(trafficX - probeX) < 100
                                        && abs(trafficY - probeY) < 50) {
                                    if(direction == 9 && probeX > trafficX) {
                                        direction++;
                                    } else if(direction == 3 && probeX < trafficX) {
                                        direction--;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 3 && direction == 5 && probeY < trafficY && probeX < trafficX && abs(trafficX - probeX) < 50
                                        && trafficY - probeY < 100) {
                                    direction--;
                                    avoiding = 1;
                                } else if(trafficDir == 4 && (direction == 0 || direction == 11 || direction == 10) && probeY > trafficY
                                        && abs(trafficX - probeX) < 50 && probeY - trafficY < 100) {
                                    if(direction == 11) {
                                        direction = 0;
                                    } else {
                                        direction++;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 4 && (direction == 6 || direction == 7 || direction == 8 || direction == 5) && probeY < trafficY
                                        && abs(trafficX - probeX) < 50 && trafficY - probeY < 100) {
                                    direction--;
                                    avoiding = 1;
                                } else if(trafficDir == 4 && (direction == 9 || direction == 3) && abs(trafficX - probeX) < 100
                                        && abs(trafficY - probeY) < 50) {
                                    if(direction == 9 && probeX > trafficX) {
                                        direction++;
                                    } else if(direction == 3 && probeX < trafficX) {
                                        direction--;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 5 && (direction == 10 || direction == 11 || direction == 0 || direction == 1) && probeY > trafficY
                                        && abs(trafficX - probeX) < 50 && probeY - trafficY < 100) {
                                    if(direction == 11) {
                                        direction = 0;
                                    } else {
                                        direction++;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 5 && (direction == 6 || direction == 7 || direction == 8) && probeY < trafficY && probeX < trafficX
                                        && abs(trafficX - probeX) < 50 && trafficY - probeY < 100) {
                                    direction--;
                                    avoiding = 1;
                                } else if(trafficDir == 5 && (direction == 9 || direction == 3) && abs(trafficX - probeX) < 100
                                        && abs(trafficY - probeY) < 50) {
                                    if(direction == 3 && probeX < trafficX) {
                                        direction--;
                                    } else if(direction == 9 && probeX > trafficX) {
                                        direction++;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 5 && direction == 5 && probeY > trafficY && probeX < trafficX && abs(trafficX - probeX) < 50
                                        && trafficY - probeY < 100) {
                                    direction--;
                                    avoiding = 1;
                                } else if(trafficDir == 6 && (direction == 1 || direction == 2 || direction == 3 || direction == 4) && probeX < trafficX
                                        && trafficX - probeX < 100 && abs(probeY - trafficY) < 50) {
                                    direction++;
                                    avoiding = 1;
                                } else if(trafficDir == 6 && (direction == 11 || direction == 10 || direction == 9 || direction == 8) && probeX > trafficX
                                        && probeX - trafficX < 100 && abs(trafficY - probeY) < 50) {
                                    direction--;
                                    avoiding = 1;
                                } else if(trafficDir == 6 && (direction == 0 || direction == 6) && abs(probeX - trafficX) < 50
                                        && abs(trafficY - probeY) < 100) {
                                    if(direction == 0 && probeY > trafficY) {
                                        direction = 1;
                                    } else if(direction == 6 && probeY < trafficY) {
                                        direction = 5;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 7 && (direction == 11 || direction == 0 || direction == 1 || direction == 2) && probeY > trafficY
                                        && probeX > trafficX && abs(trafficX - probeX) < 50 && probeY - trafficY < 100) {
                                    if(direction == 0) {
                                        direction = 11;
                                    } else {
                                        direction--;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 7 && (direction == 6 || direction == 7 || direction == 8) && probeY < trafficY && probeX > trafficX
                                        && abs(trafficX - probeX) < 50 && trafficY - probeY < 100) {
                                    direction--;
                                    avoiding = 1;
                                } else if(trafficDir == 7 && (direction == 9 || direction == 3) && abs(trafficX - probeX) < 100
                                        && abs(trafficY - probeY) < 50) {
                                    if(direction == 9 && probeX < trafficX) {
                                        direction++;
                                    } else if(direction == 3 && probeX > trafficX) {
                                        direction--;
                                    }
                                    avoiding = 1;
                                } else if(trafficDir == 7 && direction == 5 && probeY < trafficY && probeX > trafficX && abs(trafficX - probeX) < 50
                                        && trafficY - probeY < 100) {
                                    direction--;
                                    avoiding = 1;
                                }
                            }

                           //rango
                           right = trafficX + (sprites[spriteIndex].getFrameWidth(frame) >> 1) + 2;
                           left = trafficX - (sprites[spriteIndex].getFrameWidth(frame) >> 1) - 2;
                           bottom = trafficY + (sprites[spriteIndex].getFrameHeight(frame) >> 1) + 2;
                           top = trafficY - (sprites[spriteIndex].getFrameHeight(frame) >> 1) - 2;

                            //direccion del objetivo
                           int hitOffset = (direction << 4) + (probe << 1);
                           int hitX = rivalX + Mid.probeOffsets[hitOffset];
                           int hitY = rivalY + Mid.probeOffsets[hitOffset + 1];

                            if(hitX >= left && hitX <= right       //si el auto choca con el trafico
                                   && hitY >= top && hitY <= bottom
                                   && collided == 0 && honking == false) {

                                honking = true;
                            }
                        }
                    }
                }

/***************************  Siguiente punto de control  *****************/

                int headingDir = currentHeading / 30;
                int facingOk;

                switch(directionIndex) {
                    case 0:
                        // facingOk is 0 when the heading sector lies in the range that counts as
                        // the wrong way for this checkpoint direction.
                        facingOk = headingDir > 3 && headingDir < 9 ? 0 : 1;
                        break;
                    case 1:
                        facingOk = headingDir > 5 && headingDir < 10 ? 0 : 1;
                        break;
                    case 2:
                        if(headingDir <= 6 && headingDir >= 0){
                        facingOk = 1;
                        }
                        else{
                        facingOk = 0;
                        }
                        break;
                    case 3:
                        if(headingDir <= 8 && headingDir >= 1){
                       facingOk = 1;
                        }
                        else{
                        facingOk = 0;
                        }
                        break;
                    case 4:
                        if(headingDir <= 9 && headingDir >=3){
                        facingOk = 1;
                        }
                        else{
                        facingOk = 0;
                        }
                        break;
                    case 5:
                        if(headingDir <= 11 && headingDir >=4){
                        facingOk = 1;
                        }
                        else{
                        facingOk = 0;
                        }
                        break;
                    case 6:
                        facingOk = headingDir > 0 && headingDir < 6 ? 0 : 1;
                        break;
                    case 7:
                        facingOk = headingDir > 2 && headingDir < 7 ? 0 : 1;
                        break;
                    default:
                        facingOk = 1;
                }

                //si va en sentido contrario, recorre los checkpoints al reves
                if(facingOk == 0) {
                    // Adding or subtracting 4 gives the opposite of the eight checkpoint
                    // directions.
                    if(directionIndex >= 4) {
                        directionIndex -= 4;
                    } else {
                        directionIndex += 4;
                    }

                    boostTimer = -boostTimer;
                    if((checkpointIndex += boostTimer) < 0) {
                        checkpointIndex = 0;
                        directionIndex = 0;
                    } else if(checkpointIndex > 12) {
                        checkpointIndex = 12;
                        directionIndex = 2;
                    }
                }
                System.out.println("currentCheckPoint = " + checkpointIndex);
                System.out.println("inc = " + boostTimer);


                /*****************  Persecucion al jugador  *****************/
                //Empieza a seguirme
                int following = 0;
                CarEngine.getInstance();
                // Subtracting before >> 16, because of operator precedence, turns the 16.16
                // difference into whole pixels.
                int targetX = CarEngine.position[0] - playerPos[0] >> 16;
                CarEngine.getInstance();
                int targetY = CarEngine.position[1] - playerPos[1] >> 16;
                self.distSq = targetX * targetX + targetY * targetY;

                // This is about 167 px, since 167² is about 28000. The rival follows the player
                // only if the straight path between them is not blocked.
                if(self.distSq < 28000){
                    System.out.println("siguiendo = TRUE");
                    //Ve si puede seguirme
                    following = 1;
                    int fromX = playerPos[0] >> 16;
                    int fromY = playerPos[1] >> 16;
                    CarEngine.getInstance();
                    int toX = CarEngine.position[0] >> 16;
                    CarEngine.getInstance();
                    if(self.isPathBlocked(fromX, fromY, toX, CarEngine.position[1] >> 16) == true){
                        following = 0;
                    }
                }


//PUNTO DE INTERVENCION DE DESPLAZAMIENTO WAYPOINT RIVAL //
                int nearX = checkpointPositions[checkpointIndex << 1] - playerPos[0] >> 16;
                int nearY = checkpointPositions[(checkpointIndex << 1) + 1] - playerPos[1] >> 16;
                self.distSq = nearX * nearX + nearY * nearY;

                // This threshold is about 77 px, since 77² is about 6000.
                if(self.distSq < 6000) {
                    int nextDirection = getNearbyObjectValue();

                    // When the next checkpoint direction is exactly two of the eight steps away,
                    // the car takes the one in between. From 3 to 5, or from 5 to 3, it takes 4.
                    if(directionIndex != nextDirection && Math.abs(directionIndex - nextDirection) == 2) {
                        int current = directionIndex;  //valor actual de direccion
                        int next = nextDirection;      //siguiente valor de direccion
                        int auxiliary = current;       //variable intermediaria (auxiliar)
                        if(current > next || auxiliary == 0 && next == 6) {
                            auxiliary = next;    //copia el valor de direccion al auxiliar
                        }

                        directionIndex = auxiliary + 1;
                    } else {
                        directionIndex = nextDirection;
                    }

                    // boostTimer is the step through the checkpoints, +1 or -1 after the flip
                    // above. The index is clamped to 0..12, and directionIndex is reset at each
                    // end.
                    if((checkpointIndex += boostTimer) < 0) {
                        checkpointIndex = 0;
                        directionIndex = 0;
                    } else if(checkpointIndex > 12) {
                        checkpointIndex = 12;
                        directionIndex = 2;
                    }
                }
                System.out.println("nextCheckpointDirection = " + directionIndex);


                System.out.println("X rival: " + Integer.toString(playerPos[0] >> 16)  + "Y rival: " +  Integer.toString(playerPos[1] >> 16));
                System.out.println("X Checkpoint: " + Integer.toString(checkpointPositions[checkpointIndex << 1] >> 16) + "Y Checkpoint: " + Integer.toString(checkpointPositions[(checkpointIndex << 1) + 1] >> 16));
                int checkpointDx = checkpointPositions[checkpointIndex << 1] - playerPos[0] >> 16; //distancia a siguiente Waypoint
                int checkpointDy = checkpointPositions[(checkpointIndex << 1) + 1] - playerPos[1] >> 16;

                //si no sigue al jugador, va al siguiente Waypoint
                if(following == 0 && checkpointIndex << 1 < checkpointPositions.length) {
                    targetX = checkpointDx;
                    targetY = checkpointDy;
                }

                // This nudges dx to 1 so the slope division never divides by zero, and a
                // straight-up or straight-down target still gets a very steep slope.
                if(targetX == 0) {
                    targetX++;
                }

                // The slope is dy/dx scaled by 100000. The thresholds 26794, 100000 and 373205 are
                // tan 15°, tan 45° and tan 75° at that scale, which are the borders between the
                // twelve 30° sectors. For example, dx=10 and dy=-20 give -200000, which falls in
                // sector 1. A slope exactly on a border matches no branch, so direction keeps its
                // earlier value.
                int slope = targetY * 100000 / targetX;

                if(avoiding == 0) {
                    if(targetX > 0) {
                        if(targetY < 0) {
                            if(slope > -26794) {
                                direction = 3;
                            } else if(slope < -373205) {
                                direction = 0;
                            } else if(slope > -373205 && slope < -100000) {
                                direction = 1;
                            } else if(slope < -26794 && slope > -100000) {
                                direction = 2;
                            }
                        } else if(slope < 26794) {
                            direction = 3;
                        } else if(slope > 373205) {
                            direction = 6;
                        } else if(slope < 373205 && slope > 100000) {
                            direction = 5;
                        } else if(slope > 26794 && slope < 100000) {
                            direction = 4;
                        }
                    } else if(targetY < 0) {
                        if(slope < 26794) {
                            direction = 9;
                        } else if(slope > 373205) {
                            direction = 0;
                        } else if(slope < 373205 && slope > 100000) {
                            direction = 11;
                        } else if(slope > 26794 && slope < 100000) {
                            direction = 10;
                        }
                    } else if(slope > -26794) {
                        direction = 9;
                    } else if(slope < -373205) {
                        direction = 6;
                    } else if(slope > -373205 && slope < -100000) {
                        direction = 7;
                    } else if(slope < -26794 && slope > -100000) {
                        direction = 8;
                    }
                }

                int newDirection = direction;

                int rango = 14000;
/***************************************/
                if(distSq < 28000 && distSq > rango) {
                    // The long cast keeps the product from overflowing before << 16 turns it into
                    // 16.16 fixed point. The >> frameDelay then scales the step.
                    playerPos[0] = (int)(playerPos[0] + ((long)speed2 * sin(heading) << 16 >> frameDelay));
                    playerPos[1] = (int)(playerPos[1] + ((long)speed2 * -sin(heading + 90) << 16 >> frameDelay));
                } else {
                    playerPos[0] = (int)(playerPos[0] + ((long)speed2 * sin(newDirection * 30) << 16 >> frameDelay));
                    playerPos[1] = (int)(playerPos[1] + ((long)speed2 * -sin(newDirection * 30 + 90) << 16 >> frameDelay));
                }

                if(menuState == 1) { //(jugando)
                    // The car accelerates by 32 per frame up to the level's cap and brakes by 16
                    // down to 0. Other states leave the speed unchanged.
                    speed2 = Math.min(maxSpeeds[carCount], speed2 + 32);
                } else if(menuState == 3 || menuState == 2) { //(pide frenar/salir del nivel)
                    speed2 = Math.max(0, speed2 - 16);  //(reduzco la velocidad)
                }


                endTime = newDirection * 30;

                // Adding 360 keeps the result non-negative when the delta is negative, because
                // Java's % keeps the dividend's sign. The sum stays non-negative only while
                // turnStep is at most 360.
                heading = (heading + 360 + headingDelta * CarEngine.turnStep) % 360;

                // Turning stops only when the heading lands exactly on a multiple of 30.
                if(heading == endTime) {
                    headingDelta = 0;
                } else {

                    // This turns the shorter way round the twelve sectors. Heading 330 (sector 11)
                    // toward 30 (sector 1) counts 2 steps forward against 10 backward, so the
                    // delta is +1.
                    if((endTime / 30 + 12 - heading / 30) % 12 < (heading / 30 + 12 - endTime / 30) % 12) {
                        headingDelta = 1;
                    } else {
                        headingDelta = -1;
                    }
                }
            }
        }


     //******************************************************************************************************
        else if(carKinds[levelIndex] == 2) { //piloto de jeep

            // The shift here is << 11 instead of the rival's << 16, so the same speed moves the
            // jeep 1/32 as far.
            playerPos[1] = (int)((long)playerPos[1] + (((long)speed2 * -sin(heading + 90) << 11) >> frameDelay));
            playerPos[0] = (int)((long)playerPos[0] + (((long)speed2 * sin(heading) << 11) >> frameDelay));
            if(menuState == 1) {
                speed2 = Math.min(maxSpeeds[carCount], speed2 + 32);
            } else if(menuState == 3 || menuState == 2) {
                speed2 = Math.max(0, speed2 - 16);
            }

            if((heading = (heading + 360 + headingDelta * CarEngine.turnStep) % 360) == endTime) {
                headingDelta = 0;
            }

            int playerX = playerPos[0] >> 16;
            int playerY = playerPos[1] >> 16;

            // Tiles are 384 px squares. The index wraps in both axes by the track size and is
            // row-major with mapColumns per row.
            short tile = tileMap[(playerY / 384 % mapRows[trackIndex]) * mapColumns[trackIndex] + playerX / 384 % mapColumns[trackIndex]];
            // This is the 48 px sub-cell inside the 384 px tile, one of 8×8. Pixel (1000, 500)
            // gives row 10%8=2 and column 20%8=4, so cell 20.
            int cell = ((playerY / 48 % 8) << 3) + playerX / 48 % 8;
            // Each tile object is 7 bytes. Bytes 0-1 are x, bytes 2-3 are y, the low nibble of
            // byte 4 is the type and its high nibble a level, and byte 6 holds extra data.
            int objectCount = tileObjects[tile].length / 7;
            boolean turned = false;

            for(int obj = 0; obj < objectCount; ++obj) {
                int objX;
                int objY;
                // Type 2 sets a new target heading. Only the first one whose cell matches is used
                // each frame.
                if((tileObjects[tile][obj * 7 + 4] & 15) == 2 && turned == false) {
                    // The high byte is taken signed and the low byte made unsigned by (b+256)%256.
                    // The bytes 1 and -112 give 256 + 144 = 400.
                    objX = (tileObjects[tile][obj * 7] << 8) + (tileObjects[tile][obj * 7 + 1] + 256) % 256;
                    objY = (tileObjects[tile][obj * 7 + 2] << 8) + (tileObjects[tile][obj * 7 + 3] + 256) % 256;
                    if(cell == ((objY / 48 % 8) << 3) + objX / 48 % 8) {
                        // The stored code is in half-right-angle units, so 3 gives 3*90>>1 = 135
                        // degrees.
                        int targetHeading = endTime = tileObjects[tile][obj * 7 + 6] * 90 >> 1;
                        int current = heading;
                        // This handles wraparound. Heading 350 toward 0 is treated as toward 360,
                        // giving delta +1. Heading 0 toward 270 is treated as 360 toward 270,
                        // giving delta -1.
                        if(targetHeading == 0 && current > 180) {
                            targetHeading = 360;
                        } else if(current == 0 && targetHeading == 270) {
                            current = 360;
                        }

                        if(current != targetHeading) {
                            // The result is only the sign, +1 or -1. The turn rate itself comes
                            // from CarEngine.turnStep.
                            headingDelta = (targetHeading - current) / abs(targetHeading - current);
                        }

                        turned = true;
                    }
                } else if((tileObjects[tile][obj * 7 + 4] & 15) == 5) {
                    //LLEGO A LA META MEDIANTE COLISION
                    if(((tileObjects[tile][obj * 7 + 4] >> 4) & 15) == levelIndex && (tileObjects[tile][obj * 7 + 6] & 1) == 1 && menuState == 1) {
                        objX = (tileObjects[tile][obj * 7] << 8) + (tileObjects[tile][obj * 7 + 1] + 256) % 256;
                        objY = (tileObjects[tile][obj * 7 + 2] << 8) + (tileObjects[tile][obj * 7 + 3] + 256) % 256;
                        if(cell == ((objY / 48 % 8) << 3) + objX / 48 % 8) {
                            finished = false;
                            drawHud(LevelData.endStates[levelIndex]);
                            endLevel();
                        }
                    }
                }
            }
        }
    }
}
