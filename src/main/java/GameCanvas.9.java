import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
    public static final int[] sizeTable = {
        6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12
    };
    public static Object[] resources;
    private static Player musicPlayer;
    private static int busyFlag;
    private static int pendingArg;
    public static Object[] cachedObjects = new Object[31];
    public static int activeTrack;
    public static int gameState;
    public static int[] scoreDigits = new int[4];
    public static int[][] frameTables = new int[15][];
    public static byte mapLayer;
    public static int cursorX;
    public static int pressedKey = -1;
    public static int releasedKey = 0;
    public static int playerSpeed;
    public static int playerAngle;
    public static int playerLane;
    public static int playerLap;
    public static int[][] arcPathCurves = computeCurveCoefs(arcPath);
    public static int[][] lowArcPath = {{1536, 26624}, {53760, 9216}, {107520, 9216}, {159744, 26624}};
    public static int[][] lowArcPathSlopes = computeSlopeCoefs(lowArcPath);
    public static int ballX;
    public static int ballSpeedX;
    public static int ballSpeedY;
    public static int[] teamScores = new int[2];
    public static int matchTime;
    public static int[] stateBuffer = new int[132];
    public static Sprite2 leadObject;
    public static Sprite2 secondObject;
    public static Sprite2 thirdObject;
    public static Sprite[] animations = new Sprite[38];
    public static byte menuTop;
    public static byte menuCount;
    public static byte menuMode;
    public static int dialogId = -1;
    public static boolean dialogOpen;
    public static int dialogX;
    public static int dialogY;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static boolean hintsEnabled;
    public static Sprite2 targetObject;
    public static short[][] textOffsets;
    public static short[][] textLengths;
    public static String[] menuTexts;
    public static String[] playerNames;
    public static int homeScore;
    public static int awayScore;
    public static int homeFouls;
    public static Sprite popupAnim = null;
    public static int[] pathX;
    public static int[] pathZ;
    public static int[] pathTime;
    public static int pathIndex;
    public static int pathLength;
    public static int pathDirection = 1;
    public static int spinX;
    public static int spinY;
    public static int powerTarget;
    public static int kickSpeed;
    public static boolean replaySaved = false;
    public static boolean formationChanged;
    public static boolean showRadar = true;
    public static boolean showNames = false;
    public static boolean statsReady;
    public static int radarCount;
    public static int[] statValues;
    public static int statIndex;
    public static int statTimer;
    public static boolean hudDirty = true;
    public static boolean hudVisible;
    public static int[] hudValues;
    public static int[] hudPrevious;
    public static int[] hudColors;
    public static int hudX;
    public static int hudY;
    public static int spawnCount = 0;
    public static boolean spawning = false;
    public static int effectX;
    public static int effectType;
    public static int shakeX = 0;
    public static int shakeY = 0;
    public static int shakeTime = 0;
    public static int flashTime = 0;
    public static int fadeLevel = 0;
    public static int fadeTarget;
    public static int fadeSpeed;
    public static int transitionStep;
    public static int messageX;
    public static int messageY;
    public static int messageTimer;
    public static int[] messageLines;
    public static int scrollPos;
    public static int scrollMax;
    public static int scrollSpeed;
    public static int pageIndex;
    public static int pageCount;
    public static int lineHeight;
    public static short[] eventTimes;
    public static byte[] eventTypes;
    public static byte[] eventPlayers;
    public static Sprite2 eventObject;
    public static boolean cameraLocked;
    public static int[] zoomLevels = new int[5];
    public static int zoomIndex;
    public static boolean zooming;
    public static int zoomTimer;
    public static int cornerCount;
    public static int wallDepth;
    public static int loadStep = 0;
    public static int loadProgress;
    public static byte[][][][] seasonStats;
    public static int penaltyX;
    public static int trainingIndex;
    public static int tickLength;
    public static Graphics screenGraphics;
    public static int fps;
    public static Sprite2[] drawList;
    public static Random effectRandom;
    
    private static void advanceIntro()
    {
        showNames=false;
        screenGraphics.setClip(0, 0, 176, 220);
        updateCamera(88,110);
        System.out.println("----------- _timer "+ballX);
        final int[] intro_dx={
            3840, -1920, 1280, -2560, -1280, 0, 0, 0, 0, 1664, 1280, 1280
        };
        // screenState 13 and 14 pick which intro cues run. Units 3 and 5 start at frame 56 unless
        // on 13 and at 60 unless on 14, and units 4 and 6 start at 92 unless on 14 and at 97
        // unless on 13.
        switch(ballX)
        {
            case 0:
            // intro_dx holds x,y offset pairs from the base 80640,47872. Pair k goes to units 1,
            // 2, 3, 4, 5 and 6 in that order, whatever the order of the calls.
            drawList[3].moveTo(80640+intro_dx[4], 47872+intro_dx[5]);
            // Units 4 and 6 are shifted a further 1280 in x except on screen 13.
            drawList[4].moveTo(80640+intro_dx[6]+((ballSpeedX==13)?0:1280), 47872+intro_dx[7]);
            drawList[6].moveTo(80640+intro_dx[10]+((ballSpeedX==13)?0:1280), 47872+intro_dx[11]);
            drawList[5].moveTo(80640+intro_dx[8], 47872+intro_dx[9]);
            drawList[2].moveTo(80640+intro_dx[2], 47872+intro_dx[3]);
            drawList[1].moveTo(80640+intro_dx[0], 47872+intro_dx[1]);
            moveCamera(0,0,drawList[1],true);
            break;
            
            case 56:
            if(ballSpeedX==13)break;
            queueAnimLooping(drawList[3].anim,80);
            queueAnimLooping(drawList[5].anim,80);
            drawList[3].state=7;drawList[3].flags=0;
            drawList[5].state=7;drawList[5].flags=0;
            break;
            
            case 60:
            if(ballSpeedX==14)break;
            queueAnimLooping(drawList[3].anim,80);
            queueAnimLooping(drawList[5].anim,80);
            drawList[3].state=7;drawList[3].flags=0;
            drawList[5].state=7;drawList[5].flags=0;
            break;
            
            case 62:
            queueAnimLooping(drawList[2].anim,81);
            queueAnimLooping(drawList[1].anim,81);
            drawList[2].state=7;drawList[2].flags=0;
            drawList[1].state=7;drawList[1].flags=0;
            break;
            
            case 92:
            if(ballSpeedX==14)break;
            queueAnimLooping(drawList[4].anim,81);
            queueAnimLooping(drawList[6].anim,81);
            drawList[4].state=7;drawList[4].flags=0;
            drawList[6].state=7;drawList[6].flags=0;
            break;
            
            case 97:
            if(ballSpeedX==13)break;
            queueAnimLooping(drawList[4].anim,81);
            queueAnimLooping(drawList[6].anim,81);
            drawList[4].state=7;drawList[4].flags=0;
            drawList[6].state=7;drawList[6].flags=0;
            break;
        }
        clearBorders();ballX++;
    }
    private static void resetRound()
    {
        countAtBat();
        resetGame(true);
        
        pathLength=0;if(leadObject.anim[5]==2)pathLength=0;
        if(soundEnabled&&pageIndex==2)advanceRunners();
        loadPortraits();
        setGameState(3);
    }
    private static void updateGameplay()
    {
        showNames=cameraLocked^true;
        if(secondObject.enabled||leadObject.enabled)
        {
            secondObject.enabled=leadObject.enabled=secondObject.visible=leadObject.visible=false;
        }
        
        int nextTimer;// while units are still in stock the timer is held, and dropped after 42 idle frames
        if(dialogX!=5&&Sprite2.runnerCount>0&&(eventPlayers[0]!=0||eventPlayers[1]!=0||eventPlayers[2]!=0))
            {nextTimer=2000;if(++spawnCount>42)nextTimer=0;}
        else 
            {spawnCount=0;nextTimer=kickSpeed-fps;}
        kickSpeed=nextTimer;
        // Since && binds tighter than ||, this reads as two cases: in mode 5 the turn ends when
        // playerSprite has bit 1 clear or bit 1024 set, unless the battle has ended or the camera
        // follows the player; in any other mode it ends once _timer reaches zero.
        if(dialogX==5&&(((thirdObject.flags&1)==0)||(thirdObject.flags&1024)!=0)&&!statsReady&&!cameraLocked||dialogX!=5&&kickSpeed<=0)
        {
            if(dialogX!=5&&pageIndex>2)
            {
                if(formationChanged)
                {
                    updateCamera(88,110);
                    // Screen 37 only when scores[0] is strictly ahead. A tie, e.g. 3 to 3, goes to
                    // 38.
                    if(!statsReady)setGameState((eventTimes[0]>eventTimes[1])?37:38);
                    
                    showRadar=true;
                    return;
                }
                else setGameState(10);
            }
            else 
            {
                // After two retries, with retry allowed, the retry screen is shown. Otherwise the
                // counter is cleared and play moves to the next turn.
                if(effectX>=2&&hudDirty){setupSlideMenu();setGameState(50);return;}
                else{effectX=0;startResult();}
            }
            showRadar=false;
            return;
        }
        if(dialogX==5||pathLength<0)
        {}
        else
        {
            // roundFrame counts frames until two waves of actors reset. After the second wave it
            // becomes -1, so the check above skips this block for the rest of the round.
            if(++pathLength==Sprite2.firstWaveFrame())resetActors(1,6);
            if(pathLength==Sprite2.secondWaveFrame()){resetActors(7,9);pathLength=-1;}
        }
        ++ballX;
        updateCamera(88,110);
        
        if(hudVisible&&!soundEnabled&&(thirdObject.flags&257)!=0)
        {
            screenGraphics.setClip(0,0,176,220);
            screenGraphics.setColor(16777215);
            // Sprite2.targetX/Y are shifted right 7 bits to match trailStartX and the camera, e.g.
            // 80640>>7 = 630.
            screenGraphics.drawLine(statIndex-playerLane, statTimer-playerLap, (Sprite2.targetX>>7)-playerLane, (Sprite2.targetY>>7)-playerLap);
        }
        if(soundEnabled)
        {
            if((cornerCount&256)!=0)applyToSprites(1,false);
            else if((cornerCount&1024)!=0)applyToSprites(2,false);
        }
        else
        {
            // nextTimer is reused only to hold findActiveSprite's result. _timer was already
            // stored above, so overwriting it does not change the countdown.
            if((nextTimer=findActiveSprite())==0&&(thirdObject.flags&256)!=0&&cornerCount!=0&&(pathDirection!=1||(pathDirection==1&&(thirdObject.flags&256)==0)))assignTarget();
            drawActorSprite(0);
        }
        spawning=true;
    }
    
    private static void prepareRound()
    {
        showNames=false;
        if(ballSpeedX==40)
        {
            if(dialogX==5)
            {
                spinY=4;
                loadUnit(257);
                loadUnit(82);
            }
            else
            {
                if ((penaltyX & 1)!=0&&eventTimes[0]>eventTimes[1]) {loadUnit(85);ballX=0;spinY=4;}
                else {loadUnit(84); ballX=30;spinY=0;}
                loadUnit(81);}
            loadUnit(233);
        }
        hudPrevious=createAnimStateAt(23,17);
        setAnimPosition(hudPrevious,88,ballSpeedX==40?115:110);
        // Loop mode stays off for the screen 32 path. Only the else branch below turns it on for
        // both panels.
        hudPrevious[7]=8;
        hudPrevious[10]=0;
        hudPrevious[6]=-1;
        hudColors=createAnimStateAt(23,17);
        setAnimPosition(hudColors,44,118);
        queueAnim(hudColors,0,false);
        // nextInt() may be negative, so % 3 yields -2..2. Math.abs folds this into 0..2, e.g. -7 %
        // 3 = -1, giving 1.
        hudX=Math.abs(effectRandom.nextInt()%3);
        hudY=Math.abs(effectRandom.nextInt()%3);
        
        if(ballSpeedX==32)
        {
            resetLevelLayout(false);
            queueAnim(secondObject.anim,4,false);
            spinY=1;
            radarCount=3;
            // With four units the banner comes from unit 39, otherwise from unit 41.
            // drawRoundTransition unloads both, so either choice is cleaned up.
            if(Sprite2.runnerCount==4)
            {
                loadUnit(39);
                statValues=createAnimStateAt(39,27);
                animations[27].prepareModules(0,0,-1,-1);
                animations[27].clearRawData();
                
            }
            else
            {
                loadUnit(41);
                statValues=createAnimStateAt(41,27);
                animations[27].prepareModules(0,0,-1,-1);
                animations[27].clearRawData();
                statValues[13]=2;
            }
            queueAnimLooping(statValues,0);
            queueAnimLooping(messageLines,3);
            loadHint(16);
            loadUnit(236);ballSpeedX=33;
        }
        else
        {
            hudPrevious[10]=1;
            hudColors[10]=1;//Enable loop mode
            ballSpeedX=41;
        }
        // limit must start at 0 so the result clip in drawRoundTransition opens from a closed
        // strip.
        playerLane=playerLap=powerTarget=0;
        musicEnabled=false;
        resetInputFlags();
        finishLoad();
    }
    private static void drawRoundTransition()
    {
        showNames=false;int reveal=0;
        ++ballX;
        // reveal grows by one per frame and stops at 60. The clip height and both panel offsets
        // follow it: the top panel slides from -59 to 0 while the clip opens.
        reveal=Math.min(ballX,60);
        screenGraphics.setClip(0,0,176,reveal);
        drawBackground(screenGraphics,0,reveal-60);
        redrawScene(true,220+reveal);
        
        if(ballSpeedX==33)
        {
            playTrack(16,true);
            drawBanners(5,reveal);
            drawBottomBar();
            drawJumbotron(reveal); 
            // The shop row enters from the right edge at 3 pixels per frame, e.g. x = 176 - 3*20 =
            // 116 on frame 20.
            setAnimPosition(hudValues,176-ballX*3,129+reveal);
            updateAndDrawSprite(hudValues,screenGraphics);
            secondObject.anim[3]=(short)(141+reveal);
            updateAndDrawSprite(secondObject.anim,screenGraphics);
        }
        if(spinY>0)
        {
            animations[17].paletteIndex=hudX;
            updateAndDrawSprite(hudPrevious,screenGraphics);
            animations[17].paletteIndex=hudY;
            updateAndDrawSprite(hudColors,screenGraphics);
            if(isAnimFinished(hudColors))
            {
                hudY=Math.abs(effectRandom.nextInt()%3);
                --spinY;
            }
            if(isAnimFinished(hudPrevious))
            {
                hudX=Math.abs(effectRandom.nextInt()%3);
            }
        }
        if(ballSpeedX==33){
            // For the first 60 frames only the header is shown, unless a key in 0x10040 skips
            // ahead.
            if(ballX<=60&&(cornerCount&0x10040)==0)showHeader(0x4000000,false);
            else
            {
                releasePanels();
                // bannerState 3 is set only in prepareRound's screen 32 path, so this release runs
                // once per banner.
                if(radarCount==3)
                {
                    removeSprite(statValues);loadHint(41);loadHint(39);
                    radarCount=1;
                }
                if(formationChanged){
                    if(eventTimes[0]>eventTimes[1]){setGameState(37);}
                    else {setGameState(38);}
             
            }
                else if((cornerCount&0x10040)!=0)
                {
                    finishTurn();
                    if(effectX>=2&&hudDirty){setupSlideMenu();setGameState(50);return;}
                    else {effectX=0;startResult();}
                }
                else{ballSpeedX=23;}
            }
        }
        else if(ballSpeedX==41)
        {
            // prepareRound starts phase2 at 30 on the path that loads unit 84, so this box shows
            // from the first frame there and after 30 frames otherwise.
            if(ballX>30)
            {
                int winner=0;
                // Index 1 is the winner only when bit 2 of bonusCount is set and scores[1] leads.
                // Everything else counts as winner 0.
                if((penaltyX&2)!=0&&eventTimes[1]>eventTimes[0]){winner=1;}
                
                // In mode 5 the box moves up by 40 and grows by 40: top 110-40-25 = 45, height
                // 106+40+15 = 161, against top 85 and height 121 otherwise.
                int boxShift=0;Image bannerImage;
                if(dialogX==5)
                {
                    if(popupAnim==null)popupAnim=loadLayer(257,0,true);
                    bannerImage=(Image)resources[82];
                    boxShift=0x28;
                }
                else bannerImage=(Image)resources[81];
                drawPanel(screenGraphics,18,110-boxShift-25,140,106+boxShift+15,0,true);
                // Any exception from drawing the held sprite is dropped, so the rest of this
                // frame's text and banner still draw.
                if(dialogX==5){try {
                    popupAnim.drawFrame(screenGraphics,0,68, 110-boxShift-25+43+74, 0, 0, 0);
                } catch (Exception e) {
                }}
                else 
                    screenGraphics.drawImage(bannerImage, 88, 110-boxShift-25+39+10, 0x11);//score banner
                setSpacingDefaults();
                String winnerName;
                if (winner==1&&spinY==0&&ballX>120)
                {
                    drawTextBlock(getString(15269897),88,110-boxShift-25+4+5,2,1, false);
                }
                else if(dialogX==5)
                {
                    winnerName=getWinnerName();
                    drawTextBlock(getString(15269898)+winnerName+"!",88,110-boxShift-25+8,2,1, false);
                }
                else
                {
                    drawTextBlock(getString(15269896)+playerNames[winner],88,110-boxShift-25+4+5,2,1, false);
                }
                if(spinY==0&&ballX>120)
                {
                    ++powerTarget;
                    if(dialogX==5){screenGraphics.setClip(0,0,176,220);}
                    else 
                    {
                        // The clip opens 11 pixels each way around y=110 per step: limit 1 gives y
                        // 99, height 23, and limit 10 gives y 0, height 230. Beyond 10 the full
                        // screen is used.
                        screenGraphics.setClip(0,powerTarget>10?0:110-11*powerTarget,176,powerTarget>10?220:23*powerTarget);   // gradient
                        drawDetailScreen(0==winner);
                    }
                    if(powerTarget>10)
                    {
                        updateAndDrawSprite(pathTime,screenGraphics);
                        drawTextLine(getString(15204402),88,209,2,1,screenGraphics);
                        if(dialogX!=5)drawBottomBar();
                        // Any key after the full reveal releases every unit loaded for this screen
                        // in prepareRound, plus unit 257, before the round ends.
                        if(cornerCount!=0)
                        {
                            loadHint(82);
                            loadHint(81);
                            loadHint(233);
                            releasePanels();
                            loadHint(257);
                            endOfRound();
                        }
                    }
                }}
            // A skip key sets phase2 to 120 and zeroes jumbotronType, so the result reveal above
            // starts on the next frame.
            if(ballX<120||spinY>0)
            {
                screenGraphics.setClip(0,0,176,220);
                showHeader(0x4000000,false);
                if((cornerCount&0x10040)!=0){ballX=120;spinY=0;}
            }
        }
        showRadar=false;
    }
    
    private static void releasePanels()
    {
        removeSprite(hudPrevious);hudPrevious=null;
        removeSprite(hudColors);hudColors=null;
        finishLoad();
        resetInputFlags();
    }
    private static void placeSprite(Sprite2 obj,int oldTag)//Unit initialization
    {
        obj.state=5;
        obj.x=84096;
        obj.y=58624;
        obj.velX=0;
        obj.velY=0;
        queueAnimLooping(obj.anim,oldTag);
    }
    
    private static void startNextRound(){
        showNames=false;
        if(!soundEnabled&&formationChanged)
        {
            setGameState((eventTimes[0]>eventTimes[1])?37:38);
            showRadar=false;
            return;
        }
        eventObject.x=66816;
        eventObject.y=52928;
        eventObject.base=3;
        eventObject.targetBase=4;
        eventObject.reset();
        eventObject.state=4;
        moveCamera(0,0,eventObject,false);
        Sprite2 ld1=null;Sprite2 ld2=null;
        // pick the first two other units in slots 10..13
        for(int clr=10;clr<=13;++clr)
            if(drawList[clr]!=null&&drawList[clr]!=eventObject)
            {if(ld1!=null){ld2=drawList[clr];break;}
                ld1=drawList[clr];}
            // The placement tag depends on how many units are in stock. With one, a fresh sprite
            // is placed, and with four, slot 12 is hidden.
            switch(Sprite2.runnerCount){
                case 1:
                Sprite2 chopper;
                placeSprite(chopper=new Sprite2(10,0,0,0,0,true,true),24);
                break;
                case 2:
                placeSprite(ld1,23);
                break;
                case 3:
                placeSprite(ld1,24);
                placeSprite(ld2,23);
                break;
                case 4:
                placeSprite(ld1,29);
                placeSprite(ld2,30);
                drawList[12].visible=false;
                break;
            }
            // 2000 is the same hold value updateGameplay keeps while units remain in stock.
            kickSpeed=2000;
            resetLevelLayout(true);drawList[2].visible=false;
            ballSpeedX=24;
    }
    private static void handleTimeout()
    {
        showNames=false;
        // A skip key ends the wait early in the same way as the timer running out.
        if((kickSpeed-=fps)<=0||(cornerCount&0x10040)!=0)
        {
            finishTurn();
            if(effectX>=2&&hudDirty){setupSlideMenu();setGameState(50);}
            else {effectX=0;startResult();loadHint(236);finishLoad();}
            return; 
        }
        updateCamera(88,110);
        showHeader(0x4000000,false);
    }
    
    private static void finishTurn()
    {
       // Stats are saved before clearRound runs.
       saveStats();
       clearFlyers();
    }
    
    private static boolean triggerAction(int id,int flag,int nextAction,int prevAction)
    {
        // The first 0x400 request only sets bit 0x1000 and returns false. The prompt for 0x400 can
        // appear only from the second request on.
        if(flag==0x400&&(zoomIndex&0x1000)<=0){zoomIndex|=0x1000;return false;}
        if(zooming&&(zoomIndex&flag)<=0)
        {
            if(ballSpeedX==18||ballSpeedX==21)setPose(0);
            // pendingAction holds the unit to load [0], the flag [1], the two action ids [2] and
            // [3], and the screen to return to [4]. confirmAction reads [0], [1] and [4].
            zoomLevels[0]=id;
            zoomLevels[1]=flag;
            zoomLevels[2]=nextAction;
            zoomLevels[3]=prevAction;
            zoomLevels[4]=ballSpeedX;
            if(flag==0x400)
            {
                queueAnimLooping(leadObject.anim,7);
                leadObject.anim[8]&=~1;
            }
            else if(flag==0x200){queueAnimLooping(pathX,3);}
            else if(flag==0x2000)
            {
                pathZ=createAnimStateAt(27,37);
                animations[37].prepareModules(0,0,-1,-1);
                animations[37].clearRawData();
                queueAnimLooping(pathZ,0);
            }
            setGameState(39);
            return true;
        }
        return false;
    }
    
    private static void resumeAction()
    {
        showNames=false;
        loadUnit(zoomLevels[0]);finishLoad();
        if(ballSpeedY!=3)setState(0);
        musicEnabled=false;
        ballSpeedX=12;
    }
    private static void confirmAction()
    {
        // The box is redrawn every frame for 0x400, 0x200 and 0x2000, whose animations run under
        // it. Other prompts draw it once.
        if(musicEnabled==false||zoomLevels[1]==0x400||zoomLevels[1]==0x200||zoomLevels[1]==0x2000)
        {
            drawMenuBox(true);
            musicEnabled=true;
        }
        if((cornerCount&4194368)!=0)
        {
            if(zoomLevels[1]==0x200){initMeters();}
            else if(zoomLevels[1]==0x400){queueAnimLooping(leadObject.anim,1);leadObject.anim[8]|=leadObject.facing==1?1:0;}
            else if(zoomLevels[1]==0x2000){animations[37]=null;pathZ=null;}
            // Recording the flag in rockSaved stops triggerAction from raising the same prompt
            // again.
            zoomIndex|=zoomLevels[1];
            loadHint(zoomLevels[0]);finishLoad();
            musicEnabled=false;
            setGameState(zoomLevels[4]);
        }
        showRadar=false;
    }
    private static void finishMatch()
    {
        Sprite2 ld;
        // Stat 25 is credited to the outgoing actor before the next actor, of role 3 and rated
        // above 2, becomes active.
        if ((ld= findHighestPriority())!=null&&ld.base==3&&countHigherPriority(ld)>2) {textOffsets[eventObject.playerId][25]++;eventObject=ld;
        if(eventTimes[0]==eventTimes[1]&&pageCount>=lineHeight<<1&&(pageCount&1)==0){textOffsets[eventObject.playerId][20]++;textLengths[trainingIndex][21]++;
            // Scores stop at 99. leading is read before the increment, so swapLead runs only when
            // cursorY was not already strictly ahead.
            if(eventTimes[awayScore]<99){boolean leading=eventTimes[awayScore]>eventTimes[homeScore];if(pageIndex<3)eventTimes[awayScore]++;
            if(leading==false)resolvePair(homeScore,awayScore);if(pageIndex<3)eventTypes[histogramSlot()]++;}}
        }
        resetGame(true);resetLevelLayout(true);moveCamera(0,0,eventObject,false);
        Sprite2.roundReset=true;ballX=0;eventObject.visible=true;setGameState(11);
    }
    /**
     * The short-circuit means phase2 starts counting only once it is nonzero or the actor has flag
     * bit 4. Play continues after 10 frames with no cooldown left, or at once when cameraLocked,
     * which ends the match.
     */
    private static void waitForStart(){updateCamera(88,110);if((ballX!=0||(eventObject!=null&&(eventObject.flags&4)!=0))&&(++ballX>=10&&messageX<=0||formationChanged)){checkGameOver(false);if(formationChanged){showRadar=false;setGameState((eventTimes[0]>eventTimes[1])?37:38);return;}startResult();}}
    
    private static void clearFlags(){showNames=false;showRadar=false;
    }
    private static void restartGame(){showNames=false;resetGame(true);thirdObject.enabled=thirdObject.visible=false;thirdObject.x=80640;thirdObject.y=57600;thirdObject.flags=0;clearFieldersReady();releaseSprites();
    // Slots 1 to 9 must all hold units here. Each is zeroed in counter and position.
    for(int idx=1;idx<=9;++idx){drawList[idx].timer=0;drawList[idx].x=drawList[idx].y=0;}
    initSprites(2,homeScore==0?149760:11520,14080);
    musicEnabled=false;showRadar=false;replaySaved=true;
    ballX=0;soundEnabled=true;resetInputFlags();
    dialogId=54;
    }
    private static void runScript()
    {
        showNames=false;
        showRadar=true;
        screenGraphics.setClip(0,0,176,220);
        updateCamera(88,110);
        // Input stays disabled until phase2 reaches 17, so the opening of the script cannot be
        // skipped.
        if(ballX<17)showRadar=false;
        switch(ballX)
        {
            case 5:
            addSprite(homeScore==0?149760:11520,51840);
            break;
            case 17:
            addSprite(homeScore==0?97792:63488,68736);
            break;
            case 35:
            drawList[7].x=39040;drawList[7].y=25216;
            drawList[8].x=80512;drawList[8].y=19456;
            drawList[9].x=122496;drawList[9].y=25216;
            drawList[3].spawnAt(108288,48256);
            break;
            case 40:
            drawList[4].spawnAt(80640,39040);
            break;
            case 45:
            drawList[6].spawnAt(73728,39936);
            break;
            case 50:
            drawList[5].spawnAt(52992,48256);
            break;
            case 85 :
            drawList[2].spawnAt(80640,62080);
            break;
            case 90:
            drawList[1].spawnAt(80640,47872);
            moveCamera(0,0,drawList[1],true);
            
            break;
            case 200:
            focusUnit(2,3);
            addSprite(drawList[7].x+8064,drawList[7].y+9600);
            break;
            case 220:
            focusUnit(5,2);
            addSprite(drawList[8].x,drawList[8].y+9600);
            break;
            case 221:
            drawList[5].moveTo(55296,45824);
            break;
            case 240:
            focusUnit(4,1);
            addSprite(drawList[9].x-8064,drawList[9].y+9600);
            break;
            case 241:
            drawList[4].moveTo(93696,39936);
            break;
            case 260:
            focusUnit(3,4);
            moveCamera(0,0,drawList[1],true);
            break;
            case 261:
            drawList[3].moveTo(104448,44544);
            break;
            case 280:
            focusUnit(2,5);
            moveCamera(0,0,drawList[1],true);
            break;
            case 310:
            setGameState(55);ballX=0;
            break;
        }
        // phase2 advances by exactly one per call, so each case above fires once.
        ++ballX;
        // The skip keys in 0x410040 jump straight to screen 55, just like the end of the script at
        // 310.
        if((cornerCount&0x410040)!=0)
        {
            setGameState(55);ballX=0;
        }
    }

    // Missing method called by GameCanvas.9.java (see merge/calls-decisions.txt).

    /**
     * The batter's at-bat (column 19 of his record) is counted when he puts the ball in play:
     * resetRound calls this as state 2 starts the field play. registerStrike takes it back,
     * once, when the ball goes foul; strikeouts count theirs in advanceRound(true).
     */
    private static void countAtBat()
    {
        textOffsets[leadObject.playerId][19]++;
    }
}
