import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

/**
 * Every field shown is static, so all instances share one game state.
 */
public final class GameEngine extends FullCanvas implements Runnable {

    static byte stateByte;

    public static boolean running = true;

    Image[] sprites; 

    static boolean paused2 = false;
    static boolean running2 = true;
    static boolean[] optionFlags = new boolean[7];
    static boolean musicOn2 = true;
    static boolean active = true;

    static int languageIndex = 0;

    static int lives;
    static boolean[] unlocked = new boolean[4];
    static long[] timers = new long[4];
    static int menuIndex = 0;
    static int charHeight = 0;
    static int menuIndex2 = 0;
    static long currentTime = 0L;

    static SpriteAnimator[] actors = new SpriteAnimator[4];

    static SpriteAnimator menuSlot = new SpriteAnimator();
    static int charCode;
    static int attempts2;
    static long startTime2;
    static int hitCount3 = 0;
    static boolean gameOver2 = false;
    static boolean animating = false;

    static int hitCount = 0;
    static int combo = 0;
    static int bonusCount = 0;
    static int multiplier = 1;

    static boolean hasSavedGame;
    static int pageIndex = 0;
    static long[] scores = new long[7];
    static byte creditLevel = 0;
    static int flagBits;
    static boolean doubleReward;
    static int chainCount;
    static int mode;
    static byte hitState = 0;
    static byte multiplier2;
    static boolean autoSave;
    static int carIndex;
    static byte deathCount;
    static int comboCount2;
    static int bonusPoints;
    static boolean[] collected = new boolean[8];
    static int lastChoice = -1;
    static boolean hasSave;
    static int difficulty2 = -1;
    /**
     * countdown[ 0 ] picks the sequence run by stepState and countdown[ 1 ] holds its step.
     * Sequences 0 and 3 also use countdown[ 3 ] as a tick counter and countdown[ 4 ] as the text
     * phase: 0 starts the text, 1 is typing, 2 or more means done. Sequence 6 passes countdown[ 2
     * ] to updateSave.
     */
    static int[] countdown = new int[5];
    static boolean hasSaveData;
    static int cooldown;
    static int changedFlag;
    static boolean bonusClaimed;
    static boolean bossDefeated = false;

    static String menuText;
    static String menuHint;

    static boolean mergeReady;
    static int cameraY2;
    static int bonusTimer;
    static int cameraY3;

    static long lastInputTime;
    /**
     * This is the deadline for the current step, compared against currentTime2. Most steps set it
     * 2000 ms ahead when they advance.
     */
    static long nextEventTime;
    static boolean assetsReady;
    static long currentTime2;
    static byte[] keyStates2;

    // Runs one frame of the scripted sequence chosen by countdown[ 0 ]; countdown[ 1 ] holds its current step.
    private static void stepState() {
        switch( countdown[0] )
        {
            case 0:
            {
                hasSavedGame = false;
                
                // A negative keyStates2[ 5 ] skips ahead. It loads screen 208 at once, jumps to
                // step 12 and sets countdown[ 3 ] to 2, so finishing then waits only for
                // assetsReady.
                if( keyStates2[ 5 ] < 0 && countdown[ 1 ] < 11 )
                {
                    countdown[ 3 ] = 2;
                    countdown[ 1 ] = 12;
                    loadScreen( 208, false, true );
                    cameraY3 = 119;
                }
                
                if( countdown[ 4 ] == 0 )
                {
                    setTextLines( bytesToString( 102 ), bytesToString( 103 ), 1500 );
                    countdown[ 4 ]++;
                    playMidi( 3, 1, trackFor( 3 ) );
                }
                else if( countdown[ 4 ] == 1 )
                {
                    setBuffer( 6291456 );
                    if( typeText( false ) )
                    {
                        countdown[ 4 ]++;
                    }
                }
                
                // Deadlines are tested by subtracting and checking the sign of the difference, not
                // by comparing the two values directly, so the test stays right if the long clock
                // wraps. Ticks start only once the text has finished typing (countdown[ 4 ] > 1),
                // and then come every 3000 ms.
                if( currentTime2 - nextEventTime >= 0L && countdown[ 4 ] > 1 )
                {
                    if( countdown[ 3 ] <= 0 )
                    {
                        showTaggedStyle( bytesToString( 132 ), true, false, false, true );
                    }
                    countdown[ 3 ]++;
                    nextEventTime = currentTime2 + 3000L;
                }
                
                // The checks run from the highest step down. Step 12 finishes once assets are
                // ready, step 11 waits for the second tick, steps 0 to 10 wait for the first tick,
                // and negative steps scroll the camera.
                if( countdown[ 1 ] >= 12 && assetsReady )
                {
                    resetState();
                    initScreen( 0 );
                    animating = true;
                    deactivateTile( 16 );
                    setTimer( 6, -1 );
                    setMode( 4 );
                }
                else if( countdown[ 1 ] >= 11 )
                {
                    if( countdown[ 3 ] > 1 )
                    {
                        loadScreen( 208, false, true );
                        countdown[ 1 ] = 12;
                    }
                }
                else if( countdown[ 1 ] >= 0 )
                {
                    if( countdown[ 3 ] > 0 )
                    {
                        countdown[ 1 ] = 11;
                    }
                }
                else
                {
                    // This runs on every call during the scroll once more than 500 ms have passed
                    // since lastInputTime.
                    if( currentTime2 - lastInputTime > 500L )
                    {
                        setResult( 1, 80, 16777215 );
                        setTargetIfPlaying( 3, 3, 500 );
                    }
                    // The camera moves 4 per call and is clamped at 119, which then starts step 0.
                    // Starting from 0, this takes 30 calls.
                    cameraY3 += 4;
                    
                    if( cameraY3 >= 119 )
                    {
                        cameraY3 = 119;
                        countdown[ 1 ] = 0;
                    }
                }
            }
            break;
            
            case 3:
            {
                hasSaveData = false;
                hitCount3 = 0;
                gameOver2 = false;
                deathCount = 0;
                
                // The skip sets step 11 and countdown[ 3 ] to 2, so the completion check further
                // down succeeds in this same call.
                if( keyStates2[ 5 ] < 0 && countdown[ 1 ] < 11 )
                {
                    countdown[ 1 ] = 11;
                    countdown[ 3 ] = 2;
                    cameraY3 = 119;
                }
                
                if( countdown[ 4 ] == 0 )
                {
                    setTextLines( bytesToString( 104 ), bytesToString( 105 ), 1500 );
                    countdown[ 4 ]++;
                    playMidi( 3, 1, trackFor( 3 ) );
                }
                else if( countdown[ 4 ] == 1 )
                {
                    setBuffer( 6291456 );
                    if( typeText( false ) )
                    {
                        countdown[ 4 ]++;
                    }
                }
                
                if( currentTime2 - nextEventTime >= 0L && countdown[ 4 ] > 1 )
                {
                    // The message shows only on the first tick. Ticks here come every 2500 ms, and
                    // step 11 completes after the second one.
                    if( countdown[ 3 ] == 0 )
                    {
                        showTaggedStyle( bytesToString( 121 ), true, false, false, true );
                    }
                    countdown[ 3 ]++;
                    nextEventTime = currentTime2 + 2500L;
                }
                
                // The order of these checks matters: step 11 or more completes, step 10 scrolls
                // the camera up, and anything lower is handled last.
                if( countdown[ 1 ] >= 11 )
                {
                    if( countdown[ 3 ] >= 2 )
                    {
                        resetState();
                        
                        for( int i = 0; i < 4; i++ )
                        {
                            actors[ i ].selectSprite( 10 );
                            actors[ i ].pendingImage = 18;
                            actors[ i ].setSequence( 0 );
                        }                        
                        setMode( 8 );
                        initScreen( 24 );
                        setBuffer( 6291456 );
                    }
                }
                else if( countdown[ 1 ] >= 10 )
                {
                    if( currentTime2 - lastInputTime > 500L )
                    {
                        showTaggedStyle( bytesToString( 121 ), true, false, false, true );                        
                        setResult( 1, 80, 16777215 );
                        setTargetIfPlaying( 3, 3, 500 );
                    }
                    cameraY3 += 4;
                    // The camera moves up 4 per call. Starting from 0 it reaches 120 after 30
                    // calls, is clamped to 119, and then step 11 begins.
                    if( cameraY3 > 119 )
                    {
                        cameraY3 = 119;
                        countdown[ 1 ] = 11;
                    }
                }
                else
                {
                    // Steps 0 to 9 advance one per call, so step 10 is reached ten calls after the
                    // screen appears. Negative steps scroll the camera down 4 per call until it is
                    // at or below 0. Starting from 119, that takes 30 calls.
                    if( countdown[ 1 ] >= 0 && countdown[ 1 ] <= 10 )
                    {
                        countdown[ 1 ]++;
                    }
                    else
                    {
                        cameraY3 -= 4;
                        if( cameraY3 <= 0 )
                        {
                            showScreen( 43, false, true );
                            cameraY3 = 0;
                            countdown[ 1 ] = 0;
                        }
                    }
                }
            }
            break;
            
            case 4:
            {
                switch( countdown[ 1 ] )
                {
                    case 0:
                        autoSave = false;
                        
                        showScreen( 9, false, false );
                        
                        if( hasSaveData )
                        {
                            doubleReward = unlockFeature( 1, true );
                        }
                        break;
                    
                    // Without save data these steps do not wait, so the sequence runs straight
                    // through at one step per call.
                    case 1:
                    case 5:
                        if( hasSaveData && currentTime2 - nextEventTime < 0L )
                        {
                            return;
                        }
                        break;
                        
                    case 2:
                        playCue( 6, 2, 2, 2, 1, 2, 2 );
                        break;
                        
                    case 3:
                    case 7:
                        break;
                        
                    case 4:
                        if( hasSaveData )
                        {
                            showTagged( new StringBuffer().append( bytesToString( 127 ) ).append( formatNumber( doubleReward ? 12000000L : 6000000L ) ).append( ">" ).toString(), true, false );
                        }
                        break;
                        
                    case 6:
                        if( hasSaveData )
                        {
                            // This pays 6,000,000 (12,000,000 with doubleReward) into creditLevel
                            // and 1,000,000 (2,000,000) into 3. The first amount matches the one
                            // shown at step 4.
                            addScore( ( long ) ( doubleReward ? 12000000 : 6000000 ), ( int ) creditLevel );
                            addScore( ( long ) ( doubleReward ? 2000000 : 1000000 ), 3 );
                        }
                        playCue( 0, 2, 2, 2, 1, 2, 2 );
                        break;
                        
                    case 8:
                        resetState();
                        drawHud();
                        initScreen( cameraY2 );
                        hasSaveData = false;
                        return;
                        
                    default:
                        return;
                }
                
                // This is the shared advance. A step that ends in break moves to the next step on
                // the next call and gets a fresh 2000 ms deadline. A step that must wait returns
                // before reaching this point.
                countdown[ 1 ]++;
                nextEventTime = currentTime2 + 2000L;
            }
            break;
            
            case 5:
            {
                switch( countdown[ 1 ] )
                {
                    case 0:
                        autoSave = false;
                        
                        if( hasSaveData )
                        {
                            playMidi( 5, 1, trackFor( 5 ) );
                            for( int i = 1; i < 4; i++ )
                            {
                                actors[ i ].selectSprite( 10 );
                                actors[ i ].pendingImage = 18;
                                actors[ i ].setSequence( 0 );
                            }
                            if( collected[ 4 ] )
                            {
                                // When collected[ 4 ] is already set, chainCount takes
                                // cycleDifficulty()'s result. The first time through, chainCount
                                // is fixed at 1 and the result of cycleDifficulty() is ignored.
                                // That call comes only after the text is shown.
                                chainCount = cycleDifficulty();
                                // The string index is 176 for lastChoice 1 and 2, and 178 for
                                // lastChoice 3. lastChoice is read after cycleDifficulty() on the
                                // line above has already run.
                                showIndexed( new StringBuffer().append( "#C<2" ).append( bytesToString( 189 ) ).append( "> " ).append( bytesToString( 176 + ( lastChoice == 2 ? 0 : lastChoice - 1 ) ) ).append( " " ).append( "<2" ).append( bytesToString( 190 ) ).append( ">\n#C" ).append( menuText ).toString(), true, 3 );
                            }
                            else
                            {
                                chainCount = 1;
                                unlockFeature( 4, false );
                                showIndexed( new StringBuffer().append( "#C<2" ).append( bytesToString( 189 ) ).append( "> " ).append( bytesToString( 42 ) ).append( " " ).append( "<2" ).append( bytesToString( 190 ) ).append( ">\n#C<1" ).append( bytesToString( 184 ) ).append( ">" ).toString(), true, 3 );
                                cycleDifficulty();
                            }
                        }
                        else
                        {
                            chainCount = 1;
                            playMidi( 4, 1, trackFor( 5 ) );
                        }
                        break;
                    
                    case 1:
                        if( currentTime2 - nextEventTime >= 0L )
                        {
                            // With chainCount > 1 the chain line is shown. Otherwise the payout
                            // scores[ 1 ] * chainCount is shown; for example 400,000 with
                            // chainCount 3 gives 1,200,000, which step 3 pays.
                            showTagged( ( chainCount > 1 ? new StringBuffer().append( "#C<1" ).append( bytesToString( 187 ) ).append( " " ).append( bytesToString( 188 ) ).append( " " ).append( bytesToString( 172 ) ).append( chainCount ) : new StringBuffer().append( bytesToString( 133 ) ).append( formatNumber( scores[ 1 ] * chainCount ) ) ).append( ">" ).toString(), true, false );
                        }
                        else
                        {
                            return;
                        }
                        break;
                    
                    case 2:
                        // Step 2 advances on the next call whether or not its text was shown.
                        if( chainCount > 1 && currentTime2 - nextEventTime >= 0L )
                        {
                            showTagged( new StringBuffer().append( bytesToString( 133 ) ).append( formatNumber( scores[ 1 ] * chainCount ) ).append( ">" ).toString(), true, false );
                        }
                        break;
                    
                    case 3:
                        if( currentTime2 - nextEventTime >= 0L )
                        {
                            addScore( scores[ 1 ] * chainCount, 0 );
                            scores[ 1 ] = 0L;
                            creditLevel = 0;
                            resetState();
                            clearMessages2();
                            bonusPoints = 0;
                            initScreen( 0 );
                            // -5 is ~4, so only the bit with value 4 is cleared.
                            flagBits &= -5;
                            setTimer( 23, -1 );
                            drawHud();
                            finishStep();
                            updateSave( 0 );
                            bonusClaimed = true;
                            setCellProps( 62, 4, 0 );
                        }
                        // Step 3 returns on every path, so the shared advance below is never
                        // reached from it.
                        return;
                        
                    default:
                        return;
                }
                
                countdown[ 1 ]++;
                nextEventTime = currentTime2 + 2000L;
            }
            break;
            
            case 6:
            {
                switch( countdown[ 1 ] )
                {
                    case 0:
                        autoSave = false;
                        
                        if( hasSaveData )
                        {
                            playMidi( 0, 1, trackFor( 0 ) );
                            doubleReward = unlockFeature( 3, true );
                        }
                        else
                        {
                            // Without save data the sequence stays at step 0.
                            return;
                        }
                        break;
                        
                    case 1:
                    case 3:
                    case 7:
                        if( currentTime2 - nextEventTime < 0L )
                        {
                            return;
                        }
                        break;
                        
                    case 2:
                    {
                        // i is scores[ 2 ], doubled when doubleReward is set. The text shows i and
                        // ten times i.
                        long i = doubleReward ? scores[ 2 ] * 2L : scores[ 2 ];
                        showTagged( new StringBuffer().append( "#C<1" ).append( formatNumber( i ) ).append( ">\n#C<2" ).append( bytesToString( 119 ) ).append( formatNumber( i * 10L ) ).append( ">" ).toString(), true, false );
                    }
                    break;
                    
                    case 4:
                        playCue( 6, 2, 2, 2, 1, 2, 2 );
                        break;
                        
                    case 5:
                    case 9:
                        break;
                    
                    case 6:
                        showTagged( new StringBuffer().append( "#C<2" ).append( bytesToString( 120 ) ).append( ">\n#C" ).append( formatNumber( scores[ 2 ] * 10L ) ).toString(), true, false );
                        break;
                    
                    case 8:
                        if( hasSaveData )
                        {
                            addScore( scores[ 2 ] * 10L * ( doubleReward ? 1 : 2 ), 0 );
                            scores[ 2 ] = 0L;
                            creditLevel = 0;
                            playCue( 0, 2, 2, 2, 1, 2, 2 );
                        }
                        break;
                    
                    case 10:
                        loadPackage( "/VIDEO_BASIC2.pak", 0 );
                        resetState();
                        drawHud();
                        // This is the only place countdown[ 2 ] is used in this method.
                        updateSave( countdown[ 2 ] );
                        mode = 0;
                        return;
                        
                    default:
                        return;
                }
                
                countdown[ 1 ]++;
                nextEventTime = currentTime2 + 2000L;
            }
            break;
            
            case 7:
                switch( countdown[ 1 ] )
                {
                    case 0:
                    {
                        // Each step of this sequence advances itself and returns, so no shared
                        // advance follows it. Step 1 keeps pushing the deadline forward until
                        // assets are ready, and step 2 leaves countdown[ 1 ] at 2.
                        autoSave = false;
                        playCue( 326, 2, 2, 2, 1, 2, 2 );
                        countdown[ 1 ]++;
                        nextEventTime = currentTime2 + 2000L;
                        playMidi( 4, 1, trackFor( 4 ) );
                        return;
                    }
                    case 1:
                    {
                        updateAnimation();
                        if( assetsReady )
                        {
                            countdown[ 1 ]++;
                        }
                        nextEventTime = currentTime2 + 2000L;
                        return;
                    }
                    case 2:
                    {
                        resetState();
                        initScreen( cameraY2 );
                        drawHud();
                        updateSave( 0 );
                        bonusClaimed = true;
                        mode = 0;
                        break;
                    }
                }
                return;
            
            case 8:
            {
                switch( countdown[ 1 ] )
                {
                    case 0:
                        autoSave = false;
                        setBuffer( 0x600000 );
                        if( hasSaveData )
                        {
                            doubleReward = unlockFeature( 7, true );
                        }
                        else
                        {
                            selectFlag( 7 );
                        }
                        break;
                        
                    case 1:
                        // Without save data step 1 does not wait, and it plays cue 316 instead of
                        // 306.
                        if( currentTime2 - nextEventTime < 0L && hasSaveData )
                        {
                            return;
                        }
                        countdown[ 1 ]++;
                        nextEventTime = currentTime2 + 2000L;
                        if( hasSaveData )
                        {
                            playCue( 306, 2, 2, 2, 1, 2, 2 );
                        }
                        else
                        {
                            playCue( 316, 2, 2, 2, 1, 2, 2 );
                        }
                        return;
                        
                    // When assets are ready, step 2 pushes nextEventTime 2000 ms ahead before
                    // falling into step 3, so step 3's wait returns on that call. When they are
                    // not ready, step 3 runs against the old deadline while countdown[ 1 ] is
                    // still 2.
                    case 2:
                        updateAnimation();
                        if( assetsReady )
                        {
                            showTagged( new StringBuffer().append( "#C<1" ).append( bytesToString( 194 ) ).append( ">" ).toString(), true, false );
                            countdown[ 1 ]++;
                            nextEventTime = currentTime2 + 2000L;
                        }
                        // falls through into step 3
                        
                    case 3:
                        if( currentTime2 - nextEventTime < 0L )
                        {
                            return;
                        }
                        showTagged( new StringBuffer().append( "#C<1" ).append( bytesToString( 122 ) ).append( bonusPoints ).append( ">" ).toString(), true, false );
                        break;
                        
                    case 4:
                    case 6:
                        if( currentTime2 - nextEventTime < 0L )
                        {
                            return;
                        }
                        break;
                        
                    case 5:
                    {
                        int i;
                        int j;
                        if( doubleReward )
                        {
                            i = bonusPoints * 50000;
                            j = 2;
                        }
                        else
                        {
                            i = bonusPoints;
                            j = 50000;
                        }
                        // This is an int product. With doubleReward, 3 points give 3 * 50000 * 2 =
                        // 300,000, otherwise 150,000. It overflows once bonusPoints passes 21,474
                        // when doubled, or 42,949 when not.
                        showTagged( new StringBuffer().append( bytesToString( 123 ) ).append( formatNumber( i * j ) ).toString(), true, false );
                    }
                    break;
                        
                    case 7:
                    {
                        long l;
                        addScore( l = doubleReward ? scores[ 1 ] * 2L : scores[ 1 ], 0 );
                        scores[ 1 ] = 0L;
                        creditLevel = 0;
                        break;
                    }
                        
                    case 8:
                        updateAnimation();
                        // Step 8 holds until assetsReady turns true.
                        if( !assetsReady )
                        {
                            return;
                        }
                        break;
                                
                    case 9:
                        bonusPoints = 0;
                        resetState();
                        initScreen( cameraY2 );
                        drawHud();
                        startCooldown2( 20 );
                        releaseButton( 9 );
                        // -9 is ~8, so only the bit with value 8 is cleared.
                        flagBits &= -9;
                        bossDefeated = true;
                        clearHud( false );
                        return;
                        
                    default:
                        return;
                }
                countdown[ 1 ]++;
                nextEventTime = currentTime2 + 2000L;
            }
            break;
            
            case 9:
            {
                switch( countdown[ 1 ] )
                {
                    case 0:
                        // Step 0 jumps straight to step 2, so step 1 is never entered from here.
                        countdown[ 1 ] = 2;
                        nextEventTime = currentTime2 + 2000L;
                        return;
                    
                    case 1:
                    case 6:
                        if( currentTime2 - nextEventTime < 0L )
                        {
                            return;
                        }
                        break;
                    
                    case 2:
                        loadScreen( 192, false, true );
                        break;
                    
                    // Step 3 holds until assets are ready and only then plays the cue.
                    case 3:
                        updateAnimation();
                        if( assetsReady )
                        {
                            playCue( 6, 2, 2, 2, 1, 2, 2 );
                            break;
                        }
                        else
                        {
                            return;
                        }
                    
                    case 4:
                    case 8:
                        break;
                        
                    case 5:
                        showTagged( new StringBuffer().append( bytesToString( 130 ) ).append( formatNumber( doubleReward ? 6000000L : 3000000L ) ).toString(), true, false );
                        break;
                        
                    case 7:
                        addScore( 3000000L, creditLevel );
                        addScore( 300000L, 3 );
                        playCue( 0, 2, 2, 2, 1, 2, 2 );
                        break;
                        
                    case 9:
                        loadPackage( "/VIDEO_BASIC2.pak", 0 );
                        resetState();
                        initScreen( cameraY2 );
                        drawHud();
                        return;
                        
                    default:
                        return;
                }
                
                countdown[ 1 ]++;
                nextEventTime = currentTime2 + 2000L;
            }
            break;
            
            case 10:
            {
                // Every branch of this inner switch returns, so control never falls out of case 10
                // into case 11 even though no break follows it.
                switch( countdown[ 1 ] )
                {
                    case 0:
                        // With save data the sequence passes through step 1's 2000 ms wait.
                        // Without it, selectFlag( 0 ) runs and step 2 follows on the next call
                        // with no wait.
                        if( hasSaveData )
                        {
                            doubleReward = unlockFeature( 0, true );
                            countdown[ 1 ]++;
                            nextEventTime = currentTime2 + 2000L;
                            return;
                        }
                        selectFlag( 0 );
                        countdown[ 1 ] = 2;
                        nextEventTime = currentTime2 + 2000L;
                        return;
                    
                    case 1:
                        if( currentTime2 - nextEventTime >= 0L )
                        {
                            countdown[ 1 ]++;
                            nextEventTime = currentTime2 + 2000L;
                        }
                        return;
                    
                    case 2:
                        resetState();
                        initScreen( cameraY2 );
                        drawHud();
                        return;
                        
                    default:
                        return;
                }
            }
            
            case 11:
            {
                switch( countdown[ 1 ] )
                {
                    case 0:
                        loadScreen( 50, true, true );
                        showScreen( 14, false, false );
                        countdown[ 1 ]++;
                        return;
                    
                    case 1:
                        updateAnimation();
                        if( assetsReady )
                        {
                            countdown[ 1 ]++;
                            nextEventTime = currentTime2 + 2000L;
                        }
                        return;
                    
                    case 2:
                        // The multiplier line is shown only when multiplier2 is at least 2. The
                        // step advances either way.
                        if( multiplier2 >= 2 )
                        {
                            showTaggedFull( new StringBuffer().append( bytesToString( 140 ) ).append( "X" ).append( multiplier2 == 0 ? 1 : ( int ) multiplier2 ).append( ">\n#C<1" ).append( formatNumber( scores[ 3 ] ) ).append( ">" ).toString(), true, false, false, false, true );
                            countdown[ 1 ]++;
                            nextEventTime = currentTime2 + 2000L;
                        }
                        else
                        {
                            countdown[ 1 ]++;
                            nextEventTime = currentTime2 + 2000L;
                        }
                        return;
                    
                    case 3:
                        if( currentTime2 - nextEventTime >= 0L )
                        {
                            showTaggedFull( new StringBuffer().append( bytesToString( 141 ) ).append( formatNumber( scores[ 3 ] * ( multiplier2 == 0 ? ( byte ) 1 : multiplier2 ) ) ).append( ">" ).toString(), true, false, false, false, true );
                            countdown[ 1 ]++;
                            nextEventTime = currentTime2 + 2000L;
                        }
                        return;
                    
                    // Steps 4 and 5 only advance, one call each, without checking the deadline.
                    case 4:
                        countdown[ 1 ]++;
                        nextEventTime = currentTime2 + 2000L;
                        return;
                    
                    case 5:
                        countdown[ 1 ]++;
                        nextEventTime = currentTime2 + 2000L;
                        return;
                        
                    default:
                        // A multiplier2 of 0 counts as 1, so an unset multiplier never zeroes the
                        // payout. For example, scores[ 3 ] = 2,000,000 with multiplier2 = 3 pays
                        // 6,000,000.
                        addScore( scores[ 3 ] * ( multiplier2 == 0 ? ( byte ) 1 : multiplier2 ), 0 );
                        // The next reward base is hitState * 5,000,000, for example 3 gives
                        // 15,000,000, and zero or negative gives 5,000,000. hitState is a byte, so
                        // the largest value is 127 * 5,000,000 = 635,000,000, which fits in an
                        // int.
                        scores[ 3 ] = hitState <= 0 ? 5000000 : hitState * 5000000;
                        clearFeatures();
                        resetState();
                        initScreen( cameraY2 );
                        drawHud();
                        finishStep();
                        break;
                }
            }
            break;
            
            case 13:
            {
                switch( countdown[ 1 ] )
                {
                    case 0:
                        autoSave = false;
               
                        if( hasSaveData )
                        {
                            playMidi( 0, 1, trackFor( 0 ) );
                            // The bonus of scores[ 6 ] * 5 is added here at step 0, before it is
                            // shown at steps 1 and 5. For example, 200 adds 1,000. Step 7 only
                            // clears it.
                            addScore( scores[ 6 ] * 5L, 0 );
                        }
                        break;
                        
                    case 1:
                    {
                        long i = scores[ 6 ];
                        showTagged( new StringBuffer().append( "#C<1" ).append( formatNumber( i ) ).append( ">\n#C<2" ).append( bytesToString( 170 ) ).append( formatNumber( i * 5L ) ).append( ">" ).toString(), true, false );
                    }
                    break;
                        
                    case 2:
                    case 6:
                        if( currentTime2 - nextEventTime < 0L )
                        {
                            return;
                        }
                        break;
                        
                    case 3:
                        playCue( 6, 2, 2, 2, 1, 2, 2 );
                        break;
                        
                    case 4:
                    case 8:
                        break;
                        
                    case 5:
                        showTagged( new StringBuffer().append( "#C<2" ).append( bytesToString( 167 ) ).append( ">\n#C" ).append( formatNumber( scores[ 6 ] * 5L ) ).toString(), true, false );
                        break;
                            
                    case 7:
                        scores[ 6 ] = 0L;
                        creditLevel = 0;
                        playCue( 0, 2, 2, 2, 1, 2, 2 );
                        break;
                        
                    case 9:
                        loadPackage( "/VIDEO_BASIC2.pak", 0 );
                        resetState();
                        initScreen( cameraY2 );
                        drawHud();
                        finishStep();
                        return;
                        
                    default:
                        return;
                }
                    
                countdown[ 1 ]++;
                nextEventTime = currentTime2 + 2000L;
            }
            break;
                
            case 14:
                switch( countdown[ 1 ] )
                {
                    case 0:
                        setTextLines( bytesToString( 96 ), bytesToString( 97 ), 1500 );
                        playMidi( 3, 1, trackFor( 3 ) );
                        System.gc();
                        countdown[ 1 ]++;
                        nextEventTime = currentTime2 + 2000L;
                        return;
                    
                    case 1:
                        setBuffer( 6291456 );
                        // Step 1 advances when typing finishes or keyStates2[ 5 ] is negative.
                        // Step 3 does the same with asset loading.
                        if( !typeText( false ) && keyStates2[ 5 ] >= 0 )
                        {
                            return;
                        }
                        countdown[ 1 ]++;
                        nextEventTime = currentTime2 + 2000L;
                        return;
                    
                    case 2:
                        loadScreen( 344, false, true );
                        countdown[ 1 ]++;
                        nextEventTime = currentTime2 + 2000L;
                        return;
                    
                    case 3:
                        if( !assetsReady && keyStates2[ 5 ] >= 0 )
                        {
                            return;
                        }
                        showTaggedStyle( bytesToString( 113 ), true, false, false, true );
                        initActors();
                        // This sets the bit with value 512 and leaves the others as they are.
                        flagBits |= 0x200;
                        countdown[ 1 ]++;
                        nextEventTime = currentTime2 + 2000L;
                        return;
                    
                    case 4:
                        // Step 4 ends once the deadline has passed or the skip key is down.
                        if( currentTime2 - nextEventTime >= 0L || keyStates2[ 5 ] < 0 )
                        {
                            resetState();
                            initScreen( 0 );
                            animating = true;
                            finishStep();
                        }
                        break;
                }
                return;
                
            case 15:
            {
                switch( countdown[ 1 ] )
                {
                    case 0:
                        autoSave = false;
                        
                        mergeReady = false;
                        if( hasSaveData )
                        {
                            playMidi( 5, 1, trackFor( 5 ) );
                            
                            doubleReward = unlockFeature( 2, false );
                            if( doubleReward )
                            {
                                cycleMenuOption();
                                showIndexed( new StringBuffer().append( "#C<2" ).append( bytesToString( 189 ) ).append( "> " ).append( bytesToString( 173 + difficulty2 ) ).append( " " ).append( "<2" ).append( bytesToString( 190 ) ).append( ">\n#C" ).append( menuHint ).toString(), true, 3 );
                            }
                            else
                            {
                                showIndexed( new StringBuffer().append( "#C<2" ).append( bytesToString( 189 ) ).append( "> " ).append( bytesToString( 44 ) ).append( " " ).append( "<2" ).append( bytesToString( 190 ) ).append( ">\n#C<1" ).append( bytesToString( 185 ) ).append( ">" ).toString(), true, 3 );
                            }
                        }
                        break;
                        
                    case 1:
                        if( currentTime2 - nextEventTime < 0L && hasSaveData )
                        {
                            return;
                        }
                        // Screen 350 is loaded with save data and 360 without. Step 1 waits for
                        // the deadline only when there is save data.
                        loadScreen( hasSaveData ? 350 : 360, false, true );
                        break;
                        
                    case 2:                            
                        if( !assetsReady )
                        {
                            return;
                        }
                        else if( hasSaveData && doubleReward )
                        {
                            countdown[ 1 ]++;
                            nextEventTime = currentTime2 + 2000L;
                            showTaggedStyle( new StringBuffer().append( "#C<1" ).append( bytesToString( 186 ) ).append( " " ).append( bytesToString( 188 ) ).append( " " ).append( bytesToString( 172 ) ).append( difficulty2 + 2 ).append( ">" ).toString(), true, false, false, true );
                        }
                        else
                        {
                            countdown[ 1 ]++;
                        }
                        return;
                        
                    case 3:
                        // The step advances when the reward is not doubled and assets are ready,
                        // or else once 1000 ms have passed after the deadline, which is 3000 ms
                        // after step 2.
                        if( ( !doubleReward && assetsReady ) || currentTime2 - ( nextEventTime + 1000L ) >= 0L )
                        {
                            countdown[ 1 ]++;
                            nextEventTime = currentTime2 + 2000L;
                                
                            if( hasSaveData )
                            {
                                if( doubleReward )
                                {
                                    // 0x5b8d80 is 6,000,000, multiplied as an int by difficulty2 +
                                    // 2. With difficulty2 = 1 this gives 18,000,000, and with its
                                    // initial -1 it gives the base 6,000,000. The product stays in
                                    // int range only while difficulty2 + 2 is at most 357.
                                    showTaggedStyle( new StringBuffer().append( bytesToString( 182 ) ).append( formatNumber( 0x5b8d80 * ( difficulty2 + 2 ) ) ).append( ">" ).toString(), true, false, false, true );
                                }
                                else
                                {
                                    showTaggedStyle( new StringBuffer().append( bytesToString( 182 ) ).append( formatNumber( 0x5b8d80L ) ).append( ">" ).toString(), true, false, false, true );
                                }
                            }
                        }
                        return;
                            
                    case 4:
                        // Step 4 ends at the deadline, or at once when there is no save data.
                        if( currentTime2 - nextEventTime >= 0L || !hasSaveData )
                        {
                            startCooldown();
                            menuSlot.running = true;
                            resetState();
                            initScreen( 0 );
                            animating = true;
                            if( hasSave )
                            {
                                resetMenuOptions();
                            }
                            updateSave( 0 );
                            drawHud();                                
                        }
                        return;
                        
                    default:
                        return;
                }
                    
                countdown[ 1 ]++;
                nextEventTime = currentTime2 + 2000L;
            }
            break;
            
            case 16:
            {
                switch( countdown[ 1 ] )
                {
                    case 0:
                        showTaggedStyle( new StringBuffer().append( "#C" ).append( bytesToString( 195 ) ).append( "\n#C" ).append( bytesToString( 181 ) ).toString(), true, false, false, true );
                        countdown[ 1 ]++;
                        nextEventTime = currentTime2 + 2000L;
                        return;
                    
                    case 1:
                        if( currentTime2 - nextEventTime >= 0L )
                        {
                            showTaggedStyle( bytesToString( 196 ), true, false, false, true );
                            // This inner break leaves countdown[ 1 ] at 1, because no shared
                            // advance follows this switch.
                            setCellProps2( 165, 5000, 133, 138, 143, 113 );
                            resetState();
                            initScreen( 23 );
                        }
                        break;
                }
            }
            break;
            
            case 17:
                switch( countdown[ 1 ] )
                {
                    case 0:
                        autoSave = false;
                        loadScreen( 78, true, true );
                        countdown[ 1 ]++;
                        nextEventTime = currentTime2 + 2000L;
                        return;
                    
                    case 1:
                        updateAnimation();
                        if( assetsReady )
                        {
                            showTaggedStyle( new StringBuffer().append( "#C" ).append( bytesToString( 197 ) ).append( "\n#C" ).append( bytesToString( 181 ) ).toString(), true, false, false, true );
                            countdown[ 1 ]++;
                            nextEventTime = currentTime2 + 2000L;
                        }
                        break;
                    
                    case 2:
                        if( currentTime2 - nextEventTime >= 0L )
                        {
                            // This shows the threshold for the level after the current hitState.
                            showTaggedStyle( new StringBuffer().append( "#C" ).append( bytesToString( 188 ) ).append( "\n#C" ).append( formatNumber( getThreshold( hitState + 1, false ) ) ).toString(), true, false, false, true );
                            countdown[ 1 ]++;
                            nextEventTime = currentTime2 + 2000L;
                        }
                        break;
                    
                    case 3:
                        if( currentTime2 - nextEventTime >= 0L )
                        {
                            resetState();
                            setMode2( 0x10, 0 );
                        }
                        break;
                }
                return;
            
            default:
                break;
        }
        
    }

}
