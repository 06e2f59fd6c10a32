import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
    public static final int[] attrDeltas = {
        6, 8, 5, 7, 4, 6, 2, 4, 5, 6, 6, 8, 8, 10, 10, 12
    };
    public static Object[] imgHandles;
    private static Player musicPlayer;
    private static int mediaCounter;
    private static int mediaSetting;
    public static Object[] resourceCache = new Object[31];
    public static int loadState;
    public static int menuIndex;
    public static int[] cornerValues = new int[4];
    public static int[][] animTable = new int[15][];
    public static byte settingByte;
    public static int eventCode;
    public static int selectedItem = -1;
    public static int menuOffset = 0;
    public static int itemCount;
    public static int lineCount;
    public static int cameraX3;
    public static int cameraY3;
    public static int[][] scaledTableA = unpackTable(packedTableA);
    public static int[][] slotPositions = {{1536, 26624}, {53760, 9216}, {107520, 9216}, {159744, 26624}};
    public static int[][] scaledTableB = unpackTable(packedTableB);
    public static int phase2;
    public static int screenState;
    public static int previousState;
    public static int[] pairValues = new int[2];
    public static int scrollX;
    public static int[] tileFlags = new int[132];
    public static Sprite2 player;
    public static Sprite2 enemyUnit;
    public static Sprite2 playerSprite;
    public static Layer[] layers = new Layer[38];
    public static byte levelByte;
    public static byte teamByte;
    public static byte roundByte;
    public static int queuedState = -1;
    public static boolean menuActive;
    public static int gameMode;
    public static int menuCursor;
    public static boolean flagSet;
    public static boolean needsRedraw;
    public static boolean keyLock;
    public static Sprite2 focusSprite;
    public static short[][] unitStats;
    public static short[][] unitData;
    public static String[] menuTexts;
    public static String[] descriptions;
    public static int cursorX;
    public static int cursorY;
    public static int levelCount;
    public static Sprite2 heldSprite = null;
    public static int[] playerStats;
    public static int[] enemyStats;
    public static int[] mapBuffer;
    public static int optionIndex;
    public static int roundFrame;
    public static int controlMode = 1;
    public static int bonusScore;
    public static int jumbotronType;
    public static int limit;
    public static int _timer;
    public static boolean gameOver = false;
    public static boolean cameraLocked;
    public static boolean inputEnabled = true;
    public static boolean dirtyMenu = false;
    public static boolean battleEnded;
    public static int bannerState;
    public static int[] bannerFront;
    public static int trailStartX;
    public static int trailStartY;
    public static boolean canRetry = true;
    public static boolean drawTrail;
    public static int[] shopIndices;
    public static int[] tileMask;
    public static int[] bottomPanel;
    public static int topAnimIndex;
    public static int bottomAnimIndex;
    public static int idleCount = 0;
    public static boolean wasDrawn = false;
    public static int retryCount;
    public static int roundCount;
    public static int hitCount = 0;
    public static int missCount = 0;
    public static int comboCount = 0;
    public static int bestCombo = 0;
    public static int totalPoints = 0;
    public static int offsetX;
    public static int offsetY;
    public static int offsetStep;
    public static int cooldownTimer;
    public static int markX;
    public static int markY;
    public static int[] choiceBoard;
    public static int shotPower;
    public static int shotAngle;
    public static int shotSpin;
    public static int armor;
    public static int bannerTimer;
    public static int exp;
    public static short[] scores;
    public static byte[] histogram;
    public static byte[] currentBest;
    public static Sprite2 activeActor;
    public static boolean followPlayer;
    public static int[] pendingAction = new int[5];
    public static int rockSaved;
    public static boolean colSaved;
    public static int turnCount;
    public static int keyMask;
    public static int gameFlags;
    public static int loadStep = 0;
    public static int resultCode;
    public static byte[][][][] levelData;
    public static int bonusCount;
    public static int selectedLevel;
    public static int pickIndex;
    public static Graphics graphics;
    public static int frameDelta;
    public static Sprite2[] units;
    public static Random random;
    
    private static void advanceIntro()
    {
        dirtyMenu=false;
        graphics.setClip(0, 0, 176, 220);
        updateCamera(88,110);
        System.out.println("----------- _timer "+phase2);
        final int[] intro_dx={
            3840, -1920, 1280, -2560, -1280, 0, 0, 0, 0, 1664, 1280, 1280
        };
        // screenState 13 and 14 pick which intro cues run. Units 3 and 5 start at frame 56 unless
        // on 13 and at 60 unless on 14, and units 4 and 6 start at 92 unless on 14 and at 97
        // unless on 13.
        switch(phase2)
        {
            case 0:
            // intro_dx holds x,y offset pairs from the base 80640,47872. Pair k goes to units 1,
            // 2, 3, 4, 5 and 6 in that order, whatever the order of the calls.
            units[3].moveTo(80640+intro_dx[4], 47872+intro_dx[5]);
            // Units 4 and 6 are shifted a further 1280 in x except on screen 13.
            units[4].moveTo(80640+intro_dx[6]+((screenState==13)?0:1280), 47872+intro_dx[7]);
            units[6].moveTo(80640+intro_dx[10]+((screenState==13)?0:1280), 47872+intro_dx[11]);
            units[5].moveTo(80640+intro_dx[8], 47872+intro_dx[9]);
            units[2].moveTo(80640+intro_dx[2], 47872+intro_dx[3]);
            units[1].moveTo(80640+intro_dx[0], 47872+intro_dx[1]);
            moveCamera(0,0,units[1],true);
            break;
            
            case 56:
            if(screenState==13)break;
            queueAnimLooping(units[3].anim,80);
            queueAnimLooping(units[5].anim,80);
            units[3].state=7;units[3].flags=0;
            units[5].state=7;units[5].flags=0;
            break;
            
            case 60:
            if(screenState==14)break;
            queueAnimLooping(units[3].anim,80);
            queueAnimLooping(units[5].anim,80);
            units[3].state=7;units[3].flags=0;
            units[5].state=7;units[5].flags=0;
            break;
            
            case 62:
            queueAnimLooping(units[2].anim,81);
            queueAnimLooping(units[1].anim,81);
            units[2].state=7;units[2].flags=0;
            units[1].state=7;units[1].flags=0;
            break;
            
            case 92:
            if(screenState==14)break;
            queueAnimLooping(units[4].anim,81);
            queueAnimLooping(units[6].anim,81);
            units[4].state=7;units[4].flags=0;
            units[6].state=7;units[6].flags=0;
            break;
            
            case 97:
            if(screenState==13)break;
            queueAnimLooping(units[4].anim,81);
            queueAnimLooping(units[6].anim,81);
            units[4].state=7;units[4].flags=0;
            units[6].state=7;units[6].flags=0;
            break;
        }
        refreshScene();phase2++;
    }
    private static void resetRound()
    {
        clickCount();
        resetGame(true);
        
        roundFrame=0;if(player.anim[5]==2)roundFrame=0;
        if(flagSet&&armor==2)prepareUnitsForMove();
        loadPortraits();
        setScreen(3);
    }
    private static void updateGameplay()
    {
        dirtyMenu=followPlayer^true;
        if(enemyUnit.busy||player.busy)
        {
            enemyUnit.busy=player.busy=enemyUnit.visible=player.visible=false;
        }
        
        int nextTimer;// while units are still in stock the timer is held, and dropped after 42 idle frames
        if(gameMode!=5&&Sprite2.unitCount>0&&(currentBest[0]!=0||currentBest[1]!=0||currentBest[2]!=0))
            {nextTimer=2000;if(++idleCount>42)nextTimer=0;}
        else 
            {idleCount=0;nextTimer=_timer-frameDelta;}
        _timer=nextTimer;
        // Since && binds tighter than ||, this reads as two cases: in mode 5 the turn ends when
        // playerSprite has bit 1 clear or bit 1024 set, unless the battle has ended or the camera
        // follows the player; in any other mode it ends once _timer reaches zero.
        if(gameMode==5&&(((playerSprite.flags&1)==0)||(playerSprite.flags&1024)!=0)&&!battleEnded&&!followPlayer||gameMode!=5&&_timer<=0)
        {
            if(gameMode!=5&&armor>2)
            {
                if(cameraLocked)
                {
                    updateCamera(88,110);
                    // Screen 37 only when scores[0] is strictly ahead. A tie, e.g. 3 to 3, goes to
                    // 38.
                    if(!battleEnded)setScreen((scores[0]>scores[1])?37:38);
                    
                    inputEnabled=true;
                    return;
                }
                else setScreen(10);
            }
            else 
            {
                // After two retries, with retry allowed, the retry screen is shown. Otherwise the
                // counter is cleared and play moves to the next turn.
                if(retryCount>=2&&canRetry){prepareRetry();setScreen(50);return;}
                else{retryCount=0;nextTurn();}
            }
            inputEnabled=false;
            return;
        }
        if(gameMode==5||roundFrame<0)
        {}
        else
        {
            // roundFrame counts frames until two waves of actors reset. After the second wave it
            // becomes -1, so the check above skips this block for the rest of the round.
            if(++roundFrame==Sprite2.firstWaveFrame())resetActors(1,6);
            if(roundFrame==Sprite2.secondWaveFrame()){resetActors(7,9);roundFrame=-1;}
        }
        ++phase2;
        updateCamera(88,110);
        
        if(drawTrail&&!flagSet&&(playerSprite.flags&257)!=0)
        {
            graphics.setClip(0,0,176,220);
            graphics.setColor(16777215);
            // Sprite2.targetX/Y are shifted right 7 bits to match trailStartX and the camera, e.g.
            // 80640>>7 = 630.
            graphics.drawLine(trailStartX-cameraX3, trailStartY-cameraY3, (Sprite2.targetX>>7)-cameraX3, (Sprite2.targetY>>7)-cameraY3);
        }
        if(flagSet)
        {
            if((keyMask&256)!=0)applyToSprites(1,false);
            else if((keyMask&1024)!=0)applyToSprites(2,false);
        }
        else
        {
            // nextTimer is reused only to hold findActiveSprite's result. _timer was already
            // stored above, so overwriting it does not change the countdown.
            if((nextTimer=findActiveSprite())==0&&(playerSprite.flags&256)!=0&&keyMask!=0&&(controlMode!=1||(controlMode==1&&(playerSprite.flags&256)==0)))handleSelection();
            drawActorSprite(0);
        }
        wasDrawn=true;
    }
    
    private static void prepareRound()
    {
        dirtyMenu=false;
        if(screenState==40)
        {
            if(gameMode==5)
            {
                jumbotronType=4;
                loadUnit(257);
                loadUnit(82);
            }
            else
            {
                if ((bonusCount & 1)!=0&&scores[0]>scores[1]) {loadUnit(85);phase2=0;jumbotronType=4;}
                else {loadUnit(84); phase2=30;jumbotronType=0;}
                loadUnit(81);}
            loadUnit(233);
        }
        tileMask=createAnimStateAt(23,17);
        setAnimPosition(tileMask,88,screenState==40?115:110);
        // Loop mode stays off for the screen 32 path. Only the else branch below turns it on for
        // both panels.
        tileMask[7]=8;
        tileMask[10]=0;
        tileMask[6]=-1;
        bottomPanel=createAnimStateAt(23,17);
        setAnimPosition(bottomPanel,44,118);
        queueAnim(bottomPanel,0,false);
        // nextInt() may be negative, so % 3 yields -2..2. Math.abs folds this into 0..2, e.g. -7 %
        // 3 = -1, giving 1.
        topAnimIndex=Math.abs(random.nextInt()%3);
        bottomAnimIndex=Math.abs(random.nextInt()%3);
        
        if(screenState==32)
        {
            resetLevelLayout(false);
            queueAnim(enemyUnit.anim,4,false);
            jumbotronType=1;
            bannerState=3;
            // With four units the banner comes from unit 39, otherwise from unit 41.
            // drawRoundTransition unloads both, so either choice is cleaned up.
            if(Sprite2.unitCount==4)
            {
                loadUnit(39);
                bannerFront=createAnimStateAt(39,27);
                layers[27].setRegion(0,0,-1,-1);
                layers[27].apply();
                
            }
            else
            {
                loadUnit(41);
                bannerFront=createAnimStateAt(41,27);
                layers[27].setRegion(0,0,-1,-1);
                layers[27].apply();
                bannerFront[13]=2;
            }
            queueAnimLooping(bannerFront,0);
            queueAnimLooping(choiceBoard,3);
            loadHint(16);
            loadUnit(236);screenState=33;
        }
        else
        {
            tileMask[10]=1;
            bottomPanel[10]=1;//Enable loop mode
            screenState=41;
        }
        // limit must start at 0 so the result clip in drawRoundTransition opens from a closed
        // strip.
        cameraX3=cameraY3=limit=0;
        needsRedraw=false;
        resetKeys();
        finishLoad();
    }
    private static void drawRoundTransition()
    {
        dirtyMenu=false;int reveal=0;
        ++phase2;
        // reveal grows by one per frame and stops at 60. The clip height and both panel offsets
        // follow it: the top panel slides from -59 to 0 while the clip opens.
        reveal=Math.min(phase2,60);
        graphics.setClip(0,0,176,reveal);
        drawTopPanel(graphics,0,reveal-60);
        drawBottomPanel(true,220+reveal);
        
        if(screenState==33)
        {
            setHint(16,true);
            drawPanelRow(5,reveal);
            drawSoftKeys();
            drawScoreBar(reveal); 
            // The shop row enters from the right edge at 3 pixels per frame, e.g. x = 176 - 3*20 =
            // 116 on frame 20.
            setAnimPosition(shopIndices,176-phase2*3,129+reveal);
            drawAnim(shopIndices,graphics);
            enemyUnit.anim[3]=(short)(141+reveal);
            drawAnim(enemyUnit.anim,graphics);
        }
        if(jumbotronType>0)
        {
            layers[17].frame=topAnimIndex;
            drawAnim(tileMask,graphics);
            layers[17].frame=bottomAnimIndex;
            drawAnim(bottomPanel,graphics);
            if(isAnimFinished(bottomPanel))
            {
                bottomAnimIndex=Math.abs(random.nextInt()%3);
                --jumbotronType;
            }
            if(isAnimFinished(tileMask))
            {
                topAnimIndex=Math.abs(random.nextInt()%3);
            }
        }
        if(screenState==33){
            // For the first 60 frames only the header is shown, unless a key in 0x10040 skips
            // ahead.
            if(phase2<=60&&(keyMask&0x10040)==0)showHeader(0x4000000,false);
            else
            {
                releasePanels();
                // bannerState 3 is set only in prepareRound's screen 32 path, so this release runs
                // once per banner.
                if(bannerState==3)
                {
                    removeSprite(bannerFront);unloadUnit(41);unloadUnit(39);
                    bannerState=1;
                }
                if(cameraLocked){
                    if(scores[0]>scores[1]){setScreen(37);}
                    else {setScreen(38);}
             
            }
                else if((keyMask&0x10040)!=0)
                {
                    finishTurn();
                    if(retryCount>=2&&canRetry){prepareRetry();setScreen(50);return;}
                    else {retryCount=0;nextTurn();}
                }
                else{screenState=23;}
            }
        }
        else if(screenState==41)
        {
            // prepareRound starts phase2 at 30 on the path that loads unit 84, so this box shows
            // from the first frame there and after 30 frames otherwise.
            if(phase2>30)
            {
                int winner=0;
                // Index 1 is the winner only when bit 2 of bonusCount is set and scores[1] leads.
                // Everything else counts as winner 0.
                if((bonusCount&2)!=0&&scores[1]>scores[0]){winner=1;}
                
                // In mode 5 the box moves up by 40 and grows by 40: top 110-40-25 = 45, height
                // 106+40+15 = 161, against top 85 and height 121 otherwise.
                int boxShift=0;Image bannerImage;
                if(gameMode==5)
                {
                    if(heldSprite==null)heldSprite=createSprite(257,0,true);
                    bannerImage=(Image)imgHandles[82];
                    boxShift=0x28;
                }
                else bannerImage=(Image)imgHandles[81];
                drawBox(graphics,18,110-boxShift-25,140,106+boxShift+15,0,true);
                // Any exception from drawing the held sprite is dropped, so the rest of this
                // frame's text and banner still draw.
                if(gameMode==5){try {
                    heldSprite.draw(graphics,0,68, 110-boxShift-25+43+74, 0, 0, 0);
                } catch (Exception e) {
                }}
                else 
                    graphics.drawImage(bannerImage, 88, 110-boxShift-25+39+10, 0x11);//score banner
                prepareText();
                String winnerName;
                if (winner==1&&jumbotronType==0&&phase2>120)
                {
                    drawText(readString(15269897),88,110-boxShift-25+4+5,2,1, false);
                }
                else if(gameMode==5)
                {
                    winnerName=getWinnerName();
                    drawText(readString(15269898)+winnerName+"!",88,110-boxShift-25+8,2,1, false);
                }
                else
                {
                    drawText(readString(15269896)+descriptions[winner],88,110-boxShift-25+4+5,2,1, false);
                }
                if(jumbotronType==0&&phase2>120)
                {
                    ++limit;
                    if(gameMode==5){graphics.setClip(0,0,176,220);}
                    else 
                    {
                        // The clip opens 11 pixels each way around y=110 per step: limit 1 gives y
                        // 99, height 23, and limit 10 gives y 0, height 230. Beyond 10 the full
                        // screen is used.
                        graphics.setClip(0,limit>10?0:110-11*limit,176,limit>10?220:23*limit);   // gradient
                        drawResultBanner(0==winner);
                    }
                    if(limit>10)
                    {
                        drawAnim(mapBuffer,graphics);
                        drawTextOn(readString(15204402),88,209,2,1,graphics);
                        if(gameMode!=5)drawSoftKeys();
                        // Any key after the full reveal releases every unit loaded for this screen
                        // in prepareRound, plus unit 257, before the round ends.
                        if(keyMask!=0)
                        {
                            unloadUnit(82);
                            unloadUnit(81);
                            unloadUnit(233);
                            releasePanels();
                            unloadUnit(257);
                            endOfRound();
                        }
                    }
                }}
            // A skip key sets phase2 to 120 and zeroes jumbotronType, so the result reveal above
            // starts on the next frame.
            if(phase2<120||jumbotronType>0)
            {
                graphics.setClip(0,0,176,220);
                showHeader(0x4000000,false);
                if((keyMask&0x10040)!=0){phase2=120;jumbotronType=0;}
            }
        }
        inputEnabled=false;
    }
    
    private static void releasePanels()
    {
        removeSprite(tileMask);tileMask=null;
        removeSprite(bottomPanel);bottomPanel=null;
        finishLoad();
        resetKeys();
    }
    private static void placeSprite(Sprite2 obj,int oldTag)//Unit initialization
    {
        obj.state=5;
        obj.x=84096;
        obj.y=58624;
        obj.vx=0;
        obj.vy=0;
        queueAnimLooping(obj.anim,oldTag);
    }
    
    private static void startNextRound(){
        dirtyMenu=false;
        if(!flagSet&&cameraLocked)
        {
            setScreen((scores[0]>scores[1])?37:38);
            inputEnabled=false;
            return;
        }
        activeActor.x=66816;
        activeActor.y=52928;
        activeActor.role=3;
        activeActor.pose=4;
        activeActor.resetMotion();
        activeActor.state=4;
        moveCamera(0,0,activeActor,false);
        Sprite2 ld1=null;Sprite2 ld2=null;
        // pick the first two other units in slots 10..13
        for(int clr=10;clr<=13;++clr)
            if(units[clr]!=null&&units[clr]!=activeActor)
            {if(ld1!=null){ld2=units[clr];break;}
                ld1=units[clr];}
            // The placement tag depends on how many units are in stock. With one, a fresh sprite
            // is placed, and with four, slot 12 is hidden.
            switch(Sprite2.unitCount){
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
                units[12].visible=false;
                break;
            }
            // 2000 is the same hold value updateGameplay keeps while units remain in stock.
            _timer=2000;
            resetLevelLayout(true);units[2].visible=false;
            screenState=24;
    }
    private static void handleTimeout()
    {
        dirtyMenu=false;
        // A skip key ends the wait early in the same way as the timer running out.
        if((_timer-=frameDelta)<=0||(keyMask&0x10040)!=0)
        {
            finishTurn();
            if(retryCount>=2&&canRetry){prepareRetry();setScreen(50);}
            else {retryCount=0;nextTurn();unloadUnit(236);finishLoad();}
            return; 
        }
        updateCamera(88,110);
        showHeader(0x4000000,false);
    }
    
    private static void finishTurn()
    {
       // Stats are saved before clearRound runs.
       saveStats();
       clearRound();
    }
    
    private static boolean triggerAction(int id,int flag,int nextAction,int prevAction)
    {
        // The first 0x400 request only sets bit 0x1000 and returns false. The prompt for 0x400 can
        // appear only from the second request on.
        if(flag==0x400&&(rockSaved&0x1000)<=0){rockSaved|=0x1000;return false;}
        if(colSaved&&(rockSaved&flag)<=0)
        {
            if(screenState==18||screenState==21)activeSprite(0);
            // pendingAction holds the unit to load [0], the flag [1], the two action ids [2] and
            // [3], and the screen to return to [4]. confirmAction reads [0], [1] and [4].
            pendingAction[0]=id;
            pendingAction[1]=flag;
            pendingAction[2]=nextAction;
            pendingAction[3]=prevAction;
            pendingAction[4]=screenState;
            if(flag==0x400)
            {
                queueAnimLooping(player.anim,7);
                player.anim[8]&=~1;
            }
            else if(flag==0x200){queueAnimLooping(playerStats,3);}
            else if(flag==0x2000)
            {
                enemyStats=createAnimStateAt(27,37);
                layers[37].setRegion(0,0,-1,-1);
                layers[37].apply();
                queueAnimLooping(enemyStats,0);
            }
            setScreen(39);
            return true;
        }
        return false;
    }
    
    private static void resumeAction()
    {
        dirtyMenu=false;
        loadUnit(pendingAction[0]);finishLoad();
        if(previousState!=3)setState(0);
        needsRedraw=false;
        screenState=12;
    }
    private static void confirmAction()
    {
        // The box is redrawn every frame for 0x400, 0x200 and 0x2000, whose animations run under
        // it. Other prompts draw it once.
        if(needsRedraw==false||pendingAction[1]==0x400||pendingAction[1]==0x200||pendingAction[1]==0x2000)
        {
            drawMenuBox(true);
            needsRedraw=true;
        }
        if((keyMask&4194368)!=0)
        {
            if(pendingAction[1]==0x200){resetStats();}
            else if(pendingAction[1]==0x400){queueAnimLooping(player.anim,1);player.anim[8]|=player.side==1?1:0;}
            else if(pendingAction[1]==0x2000){layers[37]=null;enemyStats=null;}
            // Recording the flag in rockSaved stops triggerAction from raising the same prompt
            // again.
            rockSaved|=pendingAction[1];
            unloadUnit(pendingAction[0]);finishLoad();
            needsRedraw=false;
            setScreen(pendingAction[4]);
        }
        inputEnabled=false;
    }
    private static void finishMatch()
    {
        Sprite2 ld;
        // Stat 25 is credited to the outgoing actor before the next actor, of role 3 and rated
        // above 2, becomes active.
        if ((ld= nextActor())!=null&&ld.role==3&&rateActor(ld)>2) {unitStats[activeActor.statIndex][25]++;activeActor=ld;
        if(scores[0]==scores[1]&&bannerTimer>=exp<<1&&(bannerTimer&1)==0){unitStats[activeActor.statIndex][20]++;unitData[selectedLevel][21]++;
            // Scores stop at 99. leading is read before the increment, so swapLead runs only when
            // cursorY was not already strictly ahead.
            if(scores[cursorY]<99){boolean leading=scores[cursorY]>scores[cursorX];if(armor<3)scores[cursorY]++;
            if(leading==false)swapLead(cursorX,cursorY);if(armor<3)histogram[histogramIndex()]++;}}
        }
        resetGame(true);resetLevelLayout(true);moveCamera(0,0,activeActor,false);
        Sprite2.roundReset=true;phase2=0;activeActor.visible=true;setScreen(11);
    }
    /**
     * The short-circuit means phase2 starts counting only once it is nonzero or the actor has flag
     * bit 4. Play continues after 10 frames with no cooldown left, or at once when cameraLocked,
     * which ends the match.
     */
    private static void waitForStart(){updateCamera(88,110);if((phase2!=0||(activeActor!=null&&(activeActor.flags&4)!=0))&&(++phase2>=10&&cooldownTimer<=0||cameraLocked)){checkDoubleTap(false);if(cameraLocked){inputEnabled=false;setScreen((scores[0]>scores[1])?37:38);return;}nextTurn();}}
    
    private static void clearFlags(){dirtyMenu=false;inputEnabled=false;
    }
    private static void restartGame(){dirtyMenu=false;resetGame(true);playerSprite.busy=playerSprite.visible=false;playerSprite.x=80640;playerSprite.y=57600;playerSprite.flags=0;resetState();clearEffects();
    // Slots 1 to 9 must all hold units here. Each is zeroed in counter and position.
    for(int idx=1;idx<=9;++idx){units[idx].counter=0;units[idx].x=units[idx].y=0;}
    initSprites(2,cursorX==0?149760:11520,14080);
    needsRedraw=false;inputEnabled=false;gameOver=true;
    phase2=0;flagSet=true;resetKeys();
    queuedState=54;
    }
    private static void runScript()
    {
        dirtyMenu=false;
        inputEnabled=true;
        graphics.setClip(0,0,176,220);
        updateCamera(88,110);
        // Input stays disabled until phase2 reaches 17, so the opening of the script cannot be
        // skipped.
        if(phase2<17)inputEnabled=false;
        switch(phase2)
        {
            case 5:
            addSprite(cursorX==0?149760:11520,51840);
            break;
            case 17:
            addSprite(cursorX==0?97792:63488,68736);
            break;
            case 35:
            units[7].x=39040;units[7].y=25216;
            units[8].x=80512;units[8].y=19456;
            units[9].x=122496;units[9].y=25216;
            units[3].spawnAt(108288,48256);
            break;
            case 40:
            units[4].spawnAt(80640,39040);
            break;
            case 45:
            units[6].spawnAt(73728,39936);
            break;
            case 50:
            units[5].spawnAt(52992,48256);
            break;
            case 85 :
            units[2].spawnAt(80640,62080);
            break;
            case 90:
            units[1].spawnAt(80640,47872);
            moveCamera(0,0,units[1],true);
            
            break;
            case 200:
            selectCard(2,3);
            addSprite(units[7].x+8064,units[7].y+9600);
            break;
            case 220:
            selectCard(5,2);
            addSprite(units[8].x,units[8].y+9600);
            break;
            case 221:
            units[5].moveTo(55296,45824);
            break;
            case 240:
            selectCard(4,1);
            addSprite(units[9].x-8064,units[9].y+9600);
            break;
            case 241:
            units[4].moveTo(93696,39936);
            break;
            case 260:
            selectCard(3,4);
            moveCamera(0,0,units[1],true);
            break;
            case 261:
            units[3].moveTo(104448,44544);
            break;
            case 280:
            selectCard(2,5);
            moveCamera(0,0,units[1],true);
            break;
            case 310:
            setScreen(55);phase2=0;
            break;
        }
        // phase2 advances by exactly one per call, so each case above fires once.
        ++phase2;
        // The skip keys in 0x410040 jump straight to screen 55, just like the end of the script at
        // 310.
        if((keyMask&0x410040)!=0)
        {
            setScreen(55);phase2=0;
        }
    }
}
