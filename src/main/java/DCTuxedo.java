/*
 * Runs the game's top-level state machine: handleKey routes key events by smCurrState, update
 * advances the current state each frame and paint draws it, all through static fields shared with
 * the static helpers. A change is requested with setNextState, or with gotoState, which picks menu
 * state 0 and stores a screen index in smSetGSOnEnter; the next update applies it in
 * applyPendingState, then enterPendingState, before any state logic runs. loadStateResources marks
 * sprite slots and routes through loading state 1000, which loads one slot per frame and ends in
 * loadStateAssets; that method builds the target state and sets smNextState. Progress persists in
 * record "g", volume in record "s".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly every field is static, so the instance callbacks (handleKey, update, paint, onLifecycle)
 * and the static helpers all read and write the same class-wide state; only smFadeOutText,
 * isSnowAdd, isCanvasContain and the three speed fields live on the instance.
 */
public class DCTuxedo extends GameMidlet {
   /**
    * Filled from MainCanvas in step 0 of updateLoading (state 24); until then both are 0, and
    * every layout, clamp and centring sum below reads them.
    */
   public static int smScreenHeight;
   public static int smScreenWidth;
   public static boolean isResumeGame = true;
   private static Image smHudIcons;
   private static Image smLockIcon;
   /**
    * Set from text 4 during startup and drawn word-wrapped on the splash after 9000 ms, but only
    * when neither logo image 1 nor 3 is loaded; clearWorldData sets it back to null.
    */
   private static String sPromptWarning;
   /**
    * Six slots created by buildStartScreen: slot 2 is the start-screen picture, and loadGraphics
    * fills 0, 1, 3, 4 and 5. The splash sets 0, 2, 4 and 5 to null when it ends, while 1 and 3
    * stay; slot 3 is reused as the main menu title and as the picture for loading phase 3.
    */
   private static Image[] logoAndlabelImages;
   /**
    * Turned on by the key sequence in state 0; it enables the extra key index 42 and 55 actions on
    * the map and in play, and while it is set saveGameState writes nothing.
    */
   public static boolean cheatsEnabled = false;
   /**
    * Number of sequence keys matched so far; it indexes sCheatSequence, so it stays below the
    * array length and goes back to 0 on completion or on any mismatch.
    */
   private static int cheatInputIndex;
   /**
    * Key codes that must be pressed in this exact order while in state 0; a single wrong key
    * resets the match index to 0, and completing the sequence sets cheatsEnabled and opens
    * menu screen 9.
    */
   private static byte[] sCheatSequence = {50, 54, 56, 50, 55, 50, 56, 52, 50};
   /**
    * Nine intro sprites built once from slots 116 to 124 in loadStateAssets phase 3; state 3 steps
    * through them with animIndex.
    */
   private static Sprite[] introSprites;
   private static Sprite tipsSprite;
   /**
    * Intro sprite in play: 0 slides in from below, the following ones play centred in turn, and 7
    * slides left over sprite 8; the end of 7 ends the intro.
    */
   private static int animIndex;
   private static String[] saTipsLabels;
   public static boolean inPause = false;
   /**
    * Target of the next applyPendingState; -1 means no switch is pending, and applyPendingState
    * puts it back to -1 after switching.
    */
   private static int smNextState;
   public static int smCurrState;
   /**
    * State that was current before the last switch; used to return from menus (action 108), to
    * choose the pause menu entries and to pick which quit confirmation to show.
    */
   private static int smOldGameState;
   /**
    * Copies of the game state kept across a quit confirmation (screens 24 and 25) and a pause, so
    * buildPauseScreens can restore smOldGameState after the menu itself has become the old state.
    */
   private static int smLoseProgressOldState;
   private static int smPauseOldState;
   /**
    * Next sprite slot examined by loading state 1000; slot 0 marks the setup frames, and the scan
    * stops at 149.
    */
   private static int smLoadSlot;
   /**
    * Slots loaded so far; paint draws the bar as (progress + smLoadTimer) out of (smLoadingTotal +
    * 12).
    */
   private static int smLoadingProgress;
   private static int smLoadingTotal;
   /**
    * Set by paint in states 5, 23 and 1000, so state 1000 starts loading only after the bar has
    * been drawn once.
    */
   private static boolean smDrawLoadBar;
   /**
    * State whose resources are being loaded; loadStateAssets switches on it and copies it to
    * smNextState when done.
    */
   private static int smLoadingPhase;
   /**
    * Step counter for loadStateAssets: phases that finish in one call jump it to 12, while phases
    * 1001, 1002 and 1004 raise it by one per frame, so their own loaders see steps 0 to 11.
    */
   private static int smLoadTimer;
   /**
    * When set, the state stored in smVariable[6] is reached through loadStateResources once the
    * pane in state 18 closes, instead of being switched to directly.
    */
   private static boolean smDoGSByTicker;
   /**
    * Menu forms indexed by screen id (26 slots); gotoState(n) shows doScreens[n] inside state 0,
    * and the tips states 6 to 9 and replay prompt state 21 draw forms 16 to 19 and 21.
    */
   private static Form[] doScreens;
   private static boolean smStartGameIsDoScreens;
   /**
    * Per-screen back target: the screen id passed to gotoState when that screen reports action 5
    * or 7.
    */
   private static int[] scDrawGSOnFadeOut;
   /**
    * Screen id waiting to be shown in state 0, or -1; enterPendingState consumes it.
    */
   private static int smSetGSOnEnter;
   /**
    * Screen shown in state 0; -1 before the first one, and then key events in state 0 reach no
    * form.
    */
   private static int smCurrScreen = -1;
   /**
    * Frame data for four snow sprite types loaded during startup; updateSnow indexes it with
    * GameWorld.randomInt(3).
    */
   private static short[][] shSnowData;
   /**
    * Five slots for live snow particles; null marks a free slot.
    */
   private static Sprite[] shSnowParticles;
   /**
    * Number of live particles in shSnowParticles; updateSnow tops it up to 2.
    */
   private static int smSnowCount;
   private static Sprite[] shStartIcon;
   /**
    * Bitmask of pressed buttons: bit 1 pairs with key index 52, 2 with 54, 4 with 50, 8 with 56
    * and 16 with 53 or a confirm soft key. Many states only test it for non-zero, and
    * applyPendingState clears it on every switch.
    */
   public static int smButtonStatus;
   /**
    * Pane fetched from MainCanvas in updateLoading; state 18 draws it and polls getWeight for a
    * result, isEnabled(n) decides whether it appears at a given point, and getLabel supplies the
    * optional first main-menu item.
    */
   private static Pane rMGalaxyController;
   private static int smStateTimer;
   /**
    * Shared scratch slots: [0] menu music restart flag (1 requested, 2 playing), [1] step counter
    * for multi-frame sequences and their progress bars, [2] set when saved settings or app
    * property 7 exist, [3] volume changed and not yet saved, [4] and [5] transition target state
    * and screen, [6] and [7] state and screen to reach after the pane in state 18, [8] focus of
    * screen 0.
    */
   public static int[] smVariable = new int[9];
   private static boolean smOnPauseMode;
   /**
    * Set after each logic step and cleared after painting, so the states that test it redraw only
    * when their logic has advanced.
    */
   private boolean smFadeOutText;
   /**
    * Accumulates frame time; the throttled states step only once it passes 20 ms, cap it at 200 ms
    * so one stall gives at most a 200 ms step, then reset it to 0.
    */
   private static int smSnowDeltaTime;
   /**
    * Grows by the elapsed milliseconds in state 1002 when smImproveRank is set or the level's
    * column 5 equals 2.
    */
   public static int smWalletMoney;
   /**
    * Millisecond counter advanced by the snow and by state 1002; drawInterface derives the
    * parallax offsets from it.
    */
   public static int smTick;
   /**
    * Face, style and size arguments for Font.getFont, one row per entry of smFonts, read in
    * updateLoading step 30.
    */
   private static final int[][] FONTS = {{32, 0, 16}, {32, 0, 0}, {32, 0, 8}};
   public static Font[] smFonts;
   public static OutlinedText[] doOutlinedText;
   /**
    * One frame array per sprite slot, 149 slots, loaded from the matching id in smSpriteIds.
    */
   public static short[][] smLoadedSprites;
   /**
    * Load status per slot: 0 not wanted, 1 requested by loadStateResources, 2 loaded;
    * unloadLevelSprites frees the slots in status 2.
    */
   public static byte[] smLoadedStats;
   /**
    * Resource id of each slot, read from data stream 393358 during startup for slots 1 to 148;
    * slot 0 gets no id from the table.
    */
   public static int[] smSpriteIds;
   /**
    * Camera origin in 16.16 fixed point (pixels shifted left by 16); drawing uses the value
    * shifted right by 16.
    */
   private static int smCameraX;
   private static int smCameraY;
   /**
    * Camera velocity in fixed-point units per millisecond, applied until smCamMoveTime runs out.
    */
   private static int smCamSpeedX;
   private static int smCamSpeedY;
   private static int smCamMoveTime;
   /**
    * Camera position that centres the selected map node, in fixed point.
    */
   private static int smTargetX;
   private static int smTargetY;
   /**
    * Row of GameWorld.mapData the hero stands on; initGameStatus starts it at 39, and it is saved
    * as one byte.
    */
   public static int smSelectedLevel;
   /**
    * Four decoration sprites for the world map; a decoration of type t draws smLevelSprites[t -
    * 1], and slot 3 animates.
    */
   public static Sprite[] smLevelSprites;
   public static Sprite[] mapSprites;
   /**
    * World map reveal clock in ms, 0 to 512; below 512 only the clock advances and the map is
    * drawn under the drawWind cover.
    */
   public static int sScrollTime;
   int speedA;
   int speedB;
   /**
    * Hero position and destination in 16.16 fixed point.
    */
   private static int smHeroX;
   private static int smHeroY;
   private static int smHeroTargetX;
   private static int smHeroTargetY;
   /**
    * -1 idle; 0 moving up, 1 right, 2 down, 3 left, matching the sign of each move in update.
    */
   private static int smHeroState;
   int speedC;
   private static Sprite shHero;
   /**
    * Idle countdown in ms: when the animation has finished and it is 0, looping animation 2 starts
    * and it is set to 1000 plus randomInt(3000); it then counts down, and once below 0 animation 2
    * plus randomInt(4) plays once and it returns to 0.
    */
   private static int shHeroIdleTimer;
   private static Sprite mapMarkerSprite;
   public static long smStartTime;
   public static boolean smLockPause;
   public static boolean smDisplayPathInLife;
   public static boolean smButtonsWithCombo;
   public static boolean smSlowBoss;
   public static boolean smUnlockMenu;
   public static boolean smDirectLocations;
   public static boolean smImproveRank;
   /**
    * Per-level progress: 0 and 1 are not completed and drawn with different markers, 2 to 4 store
    * a result of 1 to 3 stars as stars + 1, and 5 marks a finished special level; 2 or more lets
    * the hero walk on from that node.
    */
   public static byte[] scLevelStars;
   /**
    * Best score per level; only endLevel raises it.
    */
   public static int[] smBestScore;
   /**
    * Sum of best star results over levels; endLevel swaps a level's old count for a better one,
    * and the sum is compared with getPassedToSmallLevelsLimit to open the unlock dialog.
    */
   public static int totalPassedSmallLevels;
   /**
    * Running total of stars earned, raised on every scored run even when the level's best does not
    * improve.
    */
   public static int totalPassed;
   /**
    * Difficulty tier, starting at 1; map nodes and paths are drawn only when their column 5 is
    * below it, and higher tiers add rows to the unlock dialog.
    */
   public static byte sDifficulty;
   private static int smScreenTimer;
   /**
    * Number of abilities unlocked so far; it selects the star threshold in
    * getPassedToSmallLevelsLimit.
    */
   public static int smNextUnlockLevel;
   /**
    * Bitmask of unlocked abilities, one bit per unlock dialog entry.
    */
   public static int smNextAbility;
   public static boolean smIsGameRestart;
   private boolean isSnowAdd;
   private boolean isCanvasContain;
   private static String[] aLoadingText;
   private static Font smLoadingTextFont;
   private static Form doDialog;
   /**
    * Unlock dialog phase: 0 waiting, 1 menu active, 2 to 4 rank dialog steps, 5 closing back to
    * the map.
    */
   private static byte smDialogState;
   private static int smDialogTimer;
   /**
    * Last highlighted dialog entry, so handleKey rewrites the description only when the focus
    * moves.
    */
   private static int upgradeMenuLastSelection;
   private static Form doRankDialog;
   /**
    * Countdown blink timer: -1 off, otherwise it grows from 1 and blinks the star counter until it
    * passes 15000.
    */
   public static int smCountdownTimer = -1;
   /**
    * Text box phase: 0 hidden, 1 sliding in, 2 shown, 3 sliding out; smTextBoxAlpha is the clock
    * for the current phase.
    */
   public static int smTextBoxState;
   /**
    * Set by createTextBox to font 1's height plus 10; used by getMessageY and drawTextPanel.
    */
   public static int smTextBoxHeight = 0;
   /**
    * Marks that the first-level hint is up, so walking left or right swaps in the hint for the new
    * side.
    */
   public static boolean smTextBoxVisible;
   public static int smTextBoxAlpha;
   public static Form doTextBox;
   /**
    * 33 one-shot hint flags saved with progress; this class reads and sets entries 12 and 27.
    */
   public static boolean[] smShowLevelHint;
   /**
    * Four possible loading pictures; one is picked per load and kept in loadingSprite until
    * loading ends.
    */
   private static Sprite[] loadingSprites;
   private static Sprite loadingSprite;
   public static String COINS = "---";

   /**
    * Star total needed for the next unlock, chosen by the number of abilities already unlocked: 0
    * needs 5, 1 needs 10, up to 80 at 7, and 8 or more gives 96. With 2 unlocked and 20 stars, 20
    * <= 20, so callers open the unlock dialog.
    */
   public static final int getPassedToSmallLevelsLimit() {
      switch(smNextUnlockLevel) {
      case 0:
         return 5;
      case 1:
         return 10;
      case 2:
         return 20;
      case 3:
         return 30;
      case 4:
         return 40;
      case 5:
         return 50;
      case 6:
         return 65;
      case 7:
         return 80;
      default:
         return 96;
      }
   }

   /**
    * True while at most 8 abilities are unlocked; callers test it before comparing stars with the
    * threshold, so after the ninth unlock the dialog stops opening.
    */
   public static final boolean isCheckpassedSmallLevelsLimit() {
      return smNextUnlockLevel <= 8;
   }

   /**
    * Supplies a new Form as the renderer.
    */
   public Renderer createRenderer() {
      return new Form();
   }

   /**
    * Routes one key event by state. keyCode is the raw code and keyIndex its mapped game key;
    * action 0 and action 1 set and clear the same bits, pairing them as press and release, while
    * action 3 carries the soft key ids registered in registerKeyBindings. Handlers mostly set bits
    * in smButtonStatus for update to act on, or forward the event to the active form.
    */
   public void handleKey(int keyCode, int action) {
      int keyIndex = MainCanvas.mapGameKey(keyCode);
      switch(smCurrState) {
      case 0:
         if(action == 0) {
            // Matches the raw keyCode, not keyIndex; a mismatching key restarts the count without
            // being tested against the first entry, so it never begins a new attempt itself.
            if(keyCode == sCheatSequence[cheatInputIndex]) {
               ++cheatInputIndex;
               if(cheatInputIndex == sCheatSequence.length) {
                  cheatInputIndex = 0;
                  cheatsEnabled = true;
                  // Shows menu screen 9, which holds text 126.
                  gotoState(9);
               }
            } else {
               cheatInputIndex = 0;
            }
         }

         // Any key in state 0 asks for the menu music to restart; update plays it and moves the
         // flag to 2 when the current screen is not 0, 1, 3, 4 or 5.
         if(smVariable[0] == 0) {
            smVariable[0] = 1;
         }

         // smCurrScreen stays -1 until enterPendingState has shown a screen.
         if(smCurrScreen != -1) {
            doScreens[smCurrScreen].handleKey(keyCode, action);
         }
         break;
      case 2:
         // Skips the splash: the bit makes update jump the timer to the warning phase, or to the
         // end when already there.
         if(action == 0 && (keyIndex == 53 || keyIndex == 42)) {
            smButtonStatus |= 16;
         }
         break;
      case 3:
         // Soft key 14 or key index 53 ends the intro; update then loads the map reveal (state
         // 22).
         if(action == 3 && keyCode == 14) {
            smButtonStatus |= 16;
         }

         if(action == 0 && keyIndex == 53) {
            smButtonStatus |= 16;
         }
         break;
      case 6:
      case 7:
      case 8:
      case 9:
         // Tips screens: soft key 7 sets bit 1 and soft keys 1 and 2 set bit 16; update uses bit
         // 16 to tell confirm from back, and any other key goes to the state's form.
         if(action == 3 && keyCode == 7) {
            smButtonStatus |= 1;
         } else if(action == 3 && keyCode == 2) {
            smButtonStatus |= 16;
         } else if(action == 3 && keyCode == 1) {
            smButtonStatus |= 16;
         } else {
            // States 6, 7 and 9 forward to forms 16, 17 and 19; state 8 uses form 18.
            if(smCurrState == 6) {
               doScreens[16].handleKey(keyCode, action);
            } else if(smCurrState == 7) {
               doScreens[17].handleKey(keyCode, action);
            } else if(smCurrState == 9) {
               doScreens[19].handleKey(keyCode, action);
            } else {
               doScreens[18].handleKey(keyCode, action);
            }

            if(action == 0 && keyIndex == 53) {
               smButtonStatus |= 16;
            }
         }
         break;
      case 13:
         if(action == 0) {
            switch(keyIndex) {
            case 42:
               // With cheatsEnabled, key index 42 marks an uncompleted level done: special nodes
               // (column 4 equal to 3) get 5, others get 4, the stored form of 3 stars, and both
               // star totals rise by 3; the map resources are then reloaded.
               if(cheatsEnabled && scLevelStars[smSelectedLevel] < 2) {
                  if(GameWorld.mapData[smSelectedLevel][4] == 3) {
                     scLevelStars[smSelectedLevel] = 5;
                  } else {
                     scLevelStars[smSelectedLevel] = 4;
                     totalPassedSmallLevels += 3;
                     totalPassed += 3;
                  }

                  loadStateResources(13);
               }
               break;
            // Key indexes 50, 52, 54 and 56 walk the hero up, left, right and down; 53 enters the
            // selected level.
            case 50:
               moveHero(2);
               break;
            case 52:
               moveHero(0);
               break;
            case 53:
               moveHero(4);
               break;
            case 54:
               moveHero(1);
               break;
            case 55:
               // With cheatsEnabled, key index 55 opens tips state 8, first creating a 32-entry
               // GameWorld.extraData and resetting the level if none exists.
               if(cheatsEnabled) {
                  if(GameWorld.extraData == null) {
                     GameWorld.extraData = new short[32];
                     GameWorld.resetLevel();
                  }

                  loadStateResources(8);
               }
               break;
            case 56:
               moveHero(3);
               break;
            default:
               break;
            }
         }

         if(action == 3) {
            if(keyCode == 9) {
               gotoState(4);
            }

            // Entering a level needs an idle hero, a selectable node (index below 39 and map type
            // above 0), and the soft key. This mirrors moveHero(4) and the condition updateMapSoftKeys
            // uses to show key 205.
            if(keyCode == 205 && smHeroState == -1 && smSelectedLevel < 39 && GameWorld.mapData[smSelectedLevel][4] > 0) {
               smTextBoxState = 0;
               smTextBoxAlpha = 0;
               smTextBoxVisible = false;
               // A completed level (2 or more) goes through the replay prompt in state 21; any
               // other level loads play state 1001 at once.
               if(scLevelStars[smSelectedLevel] >= 2) {
                  setNextState(21);
               } else {
                  loadStateResources(1001);
               }
            }
         }
         break;
      case 18:
         // The pane in state 18 receives every key.
         rMGalaxyController.setPosition(keyCode, action);
         break;
      case 20:
         // The dialog menu receives keys only while it is active (phase 1).
         if(smDialogState == 1) {
            doDialog.handleKey(keyCode, action);
         }

         if(action == 0) {
            switch(keyIndex) {
            // Key index 53 confirms the highlighted ability, shows a hint and returns straight to
            // state 13 without reloading; soft key 201 below does the same through
            // loadStateResources(13) and shows no hint.
            case 53:
               smTextBoxAlpha = 0;
               smTextBoxState = 0;
               MainCanvas.clearSoftKeys();
               unlockAbility(doDialog.getSelected());
               showLevelHintOrNext(3);
               setNextState(13);
               break;
            default:
               break;
            }
         }

         if(action == 3 && keyCode != 0) {
            if(keyCode == 201) {
               smTextBoxAlpha = 0;
               smTextBoxState = 0;
               MainCanvas.clearSoftKeys();
               unlockAbility(doDialog.getSelected());
               loadStateResources(13);
            } else if(keyCode == 5 && smDialogState == 1) {
               smTextBoxAlpha = 0;
               smTextBoxState = 0;
               setDialogState(5);
            }
         }

         // Runs after every key: when the focus moved, the new ability description is shown and
         // alpha set to 1, which in text box phase 2 starts the height pulse in drawTextPanel.
         int selectedIndex = doDialog.getSelected();
         if(upgradeMenuLastSelection != selectedIndex) {
            showTextBox(MainCanvas.getText(getAbilityTextId(selectedIndex)));
            smTextBoxAlpha = 1;
            upgradeMenuLastSelection = selectedIndex;
         }
         break;
      case 21:
         // Replay prompt: soft key 2 or key index 53 sets bit 16 (play), soft key 7 sets bit 8
         // (back to the map); other keys go to form 21.
         if(action == 3 && keyCode == 2) {
            smButtonStatus |= 16;
         } else if(action == 3 && keyCode == 7) {
            smButtonStatus |= 8;
         } else {
            if(action == 0) {
               switch(keyIndex) {
               case 53:
                  smButtonStatus |= 16;
               default:
               }
            }

            doScreens[21].handleKey(keyCode, action);
         }
         break;
      case 22:
         if(action == 3 && keyCode == 14) {
            smButtonStatus |= 16;
         }

         if(action == 0 && keyIndex == 53) {
            smButtonStatus |= 16;
         }

         if(action == 3 && keyCode == 9) {
            gotoState(4);
         }
         break;
      case 1001:
         // Play state: intro phase 2 sends keys to the intro form; once result forms exist, phase
         // 5 sends them to the results form and phase 6 to the rank form.
         if(LinkWorldCalculations.gameState == 2) {
            LinkWorldCalculations.introForm.handleKey(keyCode, action);
         } else if(GameWorld.resultsForm != null) {
            if(LinkWorldCalculations.gameState == 5) {
               GameWorld.resultsForm.handleKey(keyCode, action);
            } else if(LinkWorldCalculations.gameState == 6) {
               GameWorld.rankForm.handleKey(keyCode, action);
            }
         }

         if(action == 0) {
            switch(keyIndex) {
            case 42:
               // With cheatsEnabled and pause not locked, key index 42 ends the run: the current
               // score becomes both the last and the first-part score, and the play phase moves to
               // 3.
               if(cheatsEnabled && !smLockPause) {
                  hideTextBox();
                  AchievementController.firstPartScore = GameWorld.lastScore = LinkWorldCalculations.score;
                  LinkWorldCalculations.gameState = 3;
               }
               break;
            case 50:
               // Presses set the bit paired with each key index; key index 53 also sets fireHeld.
               smButtonStatus |= 4;
               break;
            case 52:
               smButtonStatus |= 1;
               break;
            case 53:
               smButtonStatus |= 16;
               LinkWorldCalculations.fireHeld = true;
               break;
            case 54:
               smButtonStatus |= 2;
               break;
            case 56:
               smButtonStatus |= 8;
               break;
            default:
               break;
            }
         }

         if(action == 1) {
            switch(keyIndex) {
            case 50:
               // Releases clear the same bits by masking with the complement: -5 is ~4, -2 is ~1,
               // -17 is ~16, -3 is ~2 and -9 is ~8.
               smButtonStatus &= -5;
               break;
            case 52:
               smButtonStatus &= -2;
               break;
            case 53:
               smButtonStatus &= -17;
               LinkWorldCalculations.fireHeld = false;
               break;
            case 54:
               smButtonStatus &= -3;
               break;
            case 56:
               smButtonStatus &= -9;
               break;
            default:
               break;
            }
         }

         if(LinkWorldCalculations.gameState == 2) {
            // Before play (phase 2): soft key 202 starts the run and clears bit 16, soft key 203
            // returns to the map; both leave only soft key 9 shown.
            if(action == 3 && keyCode == 202) {
               MainCanvas.clearSoftKeys();
               MainCanvas.setSoftKey(9, 0);
               LinkWorldCalculations.initWorldValues();
               smButtonStatus &= -17;
            } else if(action == 3 && keyCode == 203) {
               MainCanvas.clearSoftKeys();
               MainCanvas.setSoftKey(9, 0);
               loadStateResources(13);
            }
         } else if(LinkWorldCalculations.gameState != 5 && LinkWorldCalculations.gameState != 6) {
            // In any play phase other than results (5) and rank (6), soft key 9 opens the pause
            // screen.
            if(action == 3 && keyCode == 9) {
               gotoState(4);
            }
         } else {
            // On the results and rank screens: soft key 1 acts as fire, 200 switches to the rank
            // view from step 0, and 5 goes back to the results view.
            if(keyCode == 1) {
               LinkWorldCalculations.fireHeld = true;
            }

            if(keyCode == 200) {
               GameWorld.resultStep = 0;
               GameWorld.rankForm.reset();
               LinkWorldCalculations.gameState = 6;
            }

            if(keyCode == 5) {
               // Rebuilds the rows of the results screen from the current run values, starting
               // again from step 0.
               GameWorld.resultRows = GameWorld.buildResults(GameWorld.getRunGood(), GameWorld.scoreTarget, GameWorld.getRunBad(), 0, true);
               GameWorld.resultStep = 0;
               GameWorld.resultsForm.reset();
               LinkWorldCalculations.gameState = 5;
            }
         }
         break;
      case 1002:
         // State 1002 mirrors the play state, keyed on AchievementController.state: 3 is the
         // results form and 4 the rank form.
         if(GameWorld.resultsForm != null) {
            if(AchievementController.state == 3) {
               GameWorld.resultsForm.handleKey(keyCode, action);
            } else if(AchievementController.state == 4) {
               GameWorld.rankForm.handleKey(keyCode, action);
            }
         }

         if(action == 3) {
            if(keyCode == 9) {
               gotoState(4);
            }

            if(AchievementController.state == 3 || AchievementController.state == 4) {
               if(keyCode == 1) {
                  // Soft key 1 sets actionHeld, 200 opens the rank view and 5 rebuilds and shows
                  // the results, as in state 1001.
                  AchievementController.actionHeld = true;
               }

               if(keyCode == 200) {
                  GameWorld.resultStep = 0;
                  GameWorld.rankForm.reset();
                  AchievementController.state = 4;
               }

               if(keyCode == 5) {
                  GameWorld.resultRows = GameWorld.buildResults(GameWorld.getUnitsTaken(), GameWorld.scoreTarget, GameWorld.getUnitsLeft(), 0, true);
                  GameWorld.resultStep = 0;
                  GameWorld.resultsForm.reset();
                  AchievementController.state = 3;
               }
            }
         }

         if(action == 0) {
            switch(keyIndex) {
            case 42:
               if(cheatsEnabled && !smLockPause) {
                  hideTextBox();
                  // Adds one unit of type 7 for each unit counted by getUnitsLeft before the state
                  // moves on.
                  int unitCount = GameWorld.getUnitsLeft();
                  for(int i = 0; i < unitCount; ++i) {
                     GameWorld.addUnit(7, 1);
                  }

                  // With smUnlockMenu set, AchievementController moves to its state 5 and
                  // GameWorld scrolls over 3500 ms so the focus point ends centred: on a 240 by
                  // 320 screen, focus (400, 500) scrolls to (280, 340). Otherwise the controller
                  // moves to state 2.
                  if(smUnlockMenu) {
                     AchievementController.phase = 0;
                     AchievementController.state = 5;
                     int cX = GameWorld.focusPoint.x;
                     int cY = GameWorld.focusPoint.y;
                     GameWorld.startScroll(cX - (smScreenWidth >> 1), cY - (smScreenHeight >> 1), 3500);
                     break;
                  }

                  AchievementController.state = 2;
               }
               break;
            case 50:
               smButtonStatus |= 4;
               break;
            case 52:
               smButtonStatus |= 1;
               break;
            case 53:
               smButtonStatus |= 16;
               AchievementController.actionHeld = true;
               break;
            case 54:
               smButtonStatus |= 2;
               break;
            case 56:
               smButtonStatus |= 8;
               break;
            default:
               break;
            }
         }

         if(action == 1) {
            switch(keyIndex) {
            case 50:
               smButtonStatus &= -5;
               break;
            case 52:
               smButtonStatus &= -2;
               break;
            case 53:
               smButtonStatus &= -17;
               AchievementController.actionHeld = false;
               break;
            case 54:
               smButtonStatus &= -3;
               break;
            case 56:
               smButtonStatus &= -9;
               break;
            default:
               break;
            }
         }
         break;
      case 1004:
         // State 1004 hands every key to GameWorld.
         GameWorld.handleKey(keyCode, action);
         break;
      default:
         break;
      }

   }

   /**
    * Tips exit from state 8: with 96 or more stars, the last threshold, shows state 9, otherwise
    * state 7.
    */
   private static void showOriGalaxyMenu() {
      if(totalPassedSmallLevels >= 96) {
         loadStateResources(9);
      } else {
         loadStateResources(7);
      }

   }

   /**
    * Places the hero at (cx, cy), already in 16.16, and centres the camera on it: smScreenWidth <<
    * 15 is half the width in fixed point, so a 240-wide screen subtracts 120 << 16. setCameraSpeed
    * then aims a 1024 ms pan at the selected node, and the start position is clamped to the map.
    */
   public static void initCamera(int cx, int cy) {
      smHeroX = cx;
      smHeroY = cy;
      smTargetX = GameWorld.mapData[smSelectedLevel][0] - (smScreenWidth >> 1) << 16;
      smTargetY = GameWorld.mapData[smSelectedLevel][1] - (smScreenHeight >> 1) << 16;
      smHeroTargetX = GameWorld.mapData[smSelectedLevel][0] << 16;
      smHeroTargetY = GameWorld.mapData[smSelectedLevel][1] << 16;
      smCameraX = smHeroX - (smScreenWidth << 15);
      smCameraY = smHeroY - (smScreenHeight << 15);
      setCameraSpeed(1024);
      // Clamps to the map: not left of 0 or above minY, and not past maxX or maxY minus the screen
      // size when the map is larger than the screen.
      if(smCameraX < 0) {
         smCameraX = 0;
      } else if(GameWorld.maxX > smScreenWidth && smCameraX >> 16 > GameWorld.maxX - smScreenWidth) {
         smCameraX = GameWorld.maxX - smScreenWidth << 16;
      }

      if(smCameraY >> 16 < GameWorld.minY) {
         smCameraY = GameWorld.minY << 16;
      } else if(GameWorld.maxY > smScreenHeight && smCameraY >> 16 > GameWorld.maxY - smScreenHeight) {
         smCameraY = GameWorld.maxY - smScreenHeight << 16;
      }

   }

   /**
    * Recomputes the targets for the selected node and sets a per-millisecond speed that covers the
    * distance in time ms: a 100 px gap is 6553600 units, and / 1024 gives 6400 per ms.
    * updateCamera stops the pan when the time runs out.
    */
   private static final void setCameraSpeed(int time) {
      smTargetX = GameWorld.mapData[smSelectedLevel][0] - (smScreenWidth >> 1) << 16;
      smTargetY = GameWorld.mapData[smSelectedLevel][1] - (smScreenHeight >> 1) << 16;
      smHeroTargetX = GameWorld.mapData[smSelectedLevel][0] << 16;
      smHeroTargetY = GameWorld.mapData[smSelectedLevel][1] << 16;
      smCamSpeedX = (smTargetX - smCameraX) / time;
      smCamSpeedY = (smTargetY - smCameraY) / time;
      smCamMoveTime = time;
   }

   /**
    * Lifecycle events: 2 starts boot loading state 24; 0 clears key state and opens pause screen 4
    * outside startup, loading and some menu states, or main menu screen 2 from the splash; 1
    * clears input and may request menu music; 5 unloads level sprites and shows the pane,
    * returning to screen 2 afterwards.
    */
   public void onLifecycle(int event) {
      if(event == 2) {
         setNextState(24);
      }

      if(event == 0) {
         smVariable[0] = 0;
         Form.keyState = 0;
         // States 1, 1000 and 24 keep running; states 0, 14, 15, 16 and 18 are left as they are.
         if(smCurrState != 1 && smCurrState != 1000 && smCurrState != 24) {
            if(smCurrState != 0 && smCurrState != 16 && smCurrState != 14 && smCurrState != 15 && smCurrState != 18 && smCurrState != 2) {
               gotoState(4);
            } else if(smCurrState == 2) {
               gotoState(2);
            }
         }
      }

      if(event == 1) {
         isSnowAdd = false;
         isCanvasContain = false;
         // Resuming in state 0 on a screen other than 0, 1, 3, 4 and 5, or in the pane state,
         // requests the menu music again.
         if(smCurrState == 0 && smCurrScreen != 4 && smCurrScreen != 5 && smCurrScreen != 1 && smCurrScreen != 0 && smCurrScreen != 3 || smCurrState == 18) {
            smVariable[0] = 1;
         }

         Form.keyState = 0;
         smButtonStatus = 0;
      }

      if(event == 5) {
         unloadLevelSprites();
         setNextState(18);
         smVariable[6] = 0;
         smVariable[7] = 2;
      }

   }

   /**
    * Stores the wall-clock start used for frame timing.
    */
   public final void initTiming() {
      smStartTime = System.currentTimeMillis();
   }

   /**
    * Per-frame entry: applies any pending state and pending menu screen first, then runs the
    * current state's logic. Exceptions are printed and swallowed, so one failing frame does not
    * stop later frames.
    */
   public void update(int deltaTime) {
      // Only the map state 13 and the play states 1001, 1002 and 1004 keep normal timing; every
      // other state asks the midlet to skip frame timing.
      if(smCurrState != 1002 && smCurrState != 13 && smCurrState != 1004 && smCurrState != 1001) {
         GameMidlet.requestSkipTiming();
      }

      try {
         applyPendingState();
         enterPendingState();
         // Flag 1 becomes 2 only when play reports success, so a failed start is tried again next
         // frame.
         if(smCurrState == 0 && smCurrScreen != 4 && smCurrScreen != 5 && smCurrScreen != 1 && smCurrScreen != 0 && smCurrScreen != 3 && smVariable[0] == 1 && SoundsPlayer.play(65544, -1, false)) {
            smVariable[0] = 2;
         }

         switch(smCurrState) {
         case 0:
            // Screens 2 and above draw the animated backdrop, so their input and snow step at the
            // throttled rate; screens 0 and 1 process input every frame.
            if(smCurrScreen >= 2) {
               smSnowDeltaTime += deltaTime;
               if(smSnowDeltaTime > 20) {
                  if(smSnowDeltaTime > 200) {
                     smSnowDeltaTime = 200;
                  }

                  handleScreenResult();
                  updateSnow(smSnowDeltaTime);
                  smFadeOutText = true;
                  smSnowDeltaTime = 0;
               }
               return;
            }

            handleScreenResult();
            smFadeOutText = true;
            return;
         case 1:
            updateStartup(deltaTime);
            return;
         case 2:
            // Splash: logos for 9000 ms, then the warning until 12000. A key jumps the timer to
            // 9000, or to 12000 once past that. At the end the splash images are dropped and main
            // menu screen 2 opens.
            smStateTimer += deltaTime;
            if(smButtonStatus != 0) {
               if(smStateTimer < 9000) {
                  smStateTimer = 9000;
               } else {
                  smStateTimer = 12000;
               }

               smButtonStatus = 0;
            }

            if(smStateTimer >= 12000) {
               logoAndlabelImages[0] = null;
               logoAndlabelImages[4] = null;
               logoAndlabelImages[5] = null;
               logoAndlabelImages[2] = null;
               gotoState(2);
            }
            return;
         case 3: {
            smStateTimer += deltaTime;
            // Each finished sprite advances animIndex; finishing sprite 6 also restarts the timer
            // for the sliding finale, and the end of 7 or any key loads state 22.
            introSprites[animIndex].update(deltaTime);
            boolean introOver = false;
            if(introSprites[animIndex].isFinished()) {
               switch(animIndex) {
               case 6:
                  smStateTimer = 0;
                  ++animIndex;
                  break;
               case 7:
                  introOver = true;
                  break;
               default:
                  ++animIndex;
                  break;
               }
            }

            if(smButtonStatus != 0) {
               introOver = true;
            }

            if(introOver) {
               loadStateResources(22);
            }
            return;
         }
         case 5:
            // Quit to menu, one step per frame keyed on smVariable[1]: the first step resets the
            // world, 25 clears level data, 50 unloads sprites and resources, 75 rebuilds the main
            // menu if the full menu set is gone, 100 plays menu music and fades to screen 2. paint
            // draws smVariable[1] out of 100 meanwhile.
            if(smVariable[1] == 100) {
               SoundsPlayer.play(65544, -1, false);
               gotoTransition(0, 2);
               return;
            }

            if(smVariable[1] == 75) {
               if(!smStartGameIsDoScreens) {
                  buildMainMenu(true);
               }

               smVariable[1] = 100;
               return;
            }

            if(smVariable[1] == 50) {
               unloadLevelSprites();
               AchievementController.clearState();
               MainCanvas.clearResource();
               smVariable[1] = 75;
               return;
            }

            if(smVariable[1] == 25) {
               GameWorld.clearLevelData();
               clearWorldData();
               GameWorld.finishLevel();
               smVariable[1] = 50;
               return;
            }

            resetWorld();
            smVariable[1] = 25;
            return;
         case 6:
         case 7:
         case 8:
         case 9:
            // Tips states step at the throttled rate. A key ends them: state 8 goes to
            // showOriGalaxyMenu, 6 quits to the menu through state 5 and first wipes progress on
            // bit 16, 7 and 9 score the special level on bit 16 and otherwise return to tips state
            // 6.
            smSnowDeltaTime += deltaTime;
            if(smSnowDeltaTime > 20) {
               if(smSnowDeltaTime > 200) {
                  smSnowDeltaTime = 200;
               }

               tipsSprite.update(smSnowDeltaTime);
               if(smCurrState == 6) {
                  doScreens[16].update(smSnowDeltaTime);
               } else if(smCurrState == 9) {
                  doScreens[19].update(smSnowDeltaTime);
               } else if(smCurrState == 8) {
                  doScreens[18].update(smSnowDeltaTime);
               } else {
                  doScreens[17].update(smSnowDeltaTime);
               }

               updateCamera(smSnowDeltaTime);
               smScreenTimer += smSnowDeltaTime;
               if(smButtonStatus != 0) {
                  if(smCurrState == 8) {
                     showOriGalaxyMenu();
                  } else if(smCurrState != 7 && smCurrState != 9) {
                     if(smCurrState == 6) {
                        if((smButtonStatus & 16) != 0) {
                           initGameStatus();
                        }

                        setNextState(5);
                     } else {
                        loadStateResources(22);
                     }
                  } else if((smButtonStatus & 16) != 0) {
                     endLevel(2);
                  } else {
                     setNextState(6);
                  }
               }

               smFadeOutText = true;
               smSnowDeltaTime = 0;
            }
            return;
         case 13:
            break;
         case 17:
            updateTransition();
            return;
         case 18: {
            // Pane result: smOnPauseMode becomes true only for result 4. Then, in order: result 3
            // with target 13 opens screen 2; target 17 goes through the transition to startup
            // state 1; target 0 shows screen smVariable[7]; with smDoGSByTicker the target is
            // loaded through loadStateResources; otherwise it is switched to directly.
            int result = rMGalaxyController.getWeight(deltaTime);
            if(result != 0) {
               smOnPauseMode = result == 4;
               if(result == 3 && smVariable[6] == 13) {
                  gotoState(2);
                  return;
               }

               if(smVariable[6] == 17) {
                  gotoTransition(1, 0);
                  return;
               }

               if(smVariable[6] == 0) {
                  gotoState(smVariable[7]);
                  return;
               }

               if(smDoGSByTicker) {
                  loadStateResources(smVariable[6]);
                  smDoGSByTicker = false;
                  return;
               }

               setNextState(smVariable[6]);
            }
            return;
         }
         case 20:
            // The unlock dialog draws the map behind it, so the camera is held inside the map
            // before the dialog steps.
            if(smCameraX < 0) {
               smCameraX = 0;
            } else if(GameWorld.maxX > smScreenWidth && smCameraX >> 16 > GameWorld.maxX - smScreenWidth) {
               smCameraX = GameWorld.maxX - smScreenWidth << 16;
            }

            if(smCameraY >> 16 < GameWorld.minY) {
               smCameraY = GameWorld.minY << 16;
            } else if(GameWorld.maxY > smScreenHeight && smCameraY >> 16 > GameWorld.maxY - smScreenHeight) {
               smCameraY = GameWorld.maxY - smScreenHeight << 16;
            }

            updateDialog(deltaTime);
            return;
         case 21:
            // Replay prompt: bit 16 loads play state 1001; any other bit returns to map state 13,
            // showing the first-level hint again while level 1 is uncompleted.
            smScreenTimer += deltaTime;
            doScreens[21].update(deltaTime);
            if(smButtonStatus != 0) {
               if((smButtonStatus & 16) != 0) {
                  loadStateResources(1001);
                  return;
               }

               if(scLevelStars[1] < 2) {
                  if(smSelectedLevel != 39) {
                     showTextBox(MainCanvas.getText(83));
                  } else {
                     showTextBox(MainCanvas.getText(82));
                  }

                  fadeInMessage();
                  smTextBoxVisible = true;
               }

               setNextState(13);
            }
            return;
         case 22:
            // The reveal is skipped here: state 22 keeps the clock at 512 and then runs the shared
            // map logic below.
            sScrollTime = 512;
            break;
         case 23:
            // Restart sequence over frames: the first step moves to 25, 25 registers the soft
            // keys, 75 rebuilds the main menu, 100 fades into menu screen 5.
            if(smVariable[1] == 100) {
               gotoTransition(0, 5);
               return;
            }

            if(smVariable[1] == 75) {
               buildMainMenu(true);
               smVariable[1] = 100;
               return;
            }

            if(smVariable[1] == 25) {
               registerKeyBindings();
               smVariable[1] = 75;
               return;
            }

            smVariable[1] = 25;
            return;
         case 24:
            // Boot loading, one step per frame (see updateLoading).
            updateLoading();
            return;
         case 1000:
            if(smDrawLoadBar) {
               // One sprite set is loaded per frame. smLoadSlot scans the 149 slots, and slot 0
               // is used only for the first setup frame.
               if(smLoadingProgress < smLoadingTotal && smLoadSlot < 149) {
                  if(smLoadSlot == 0) {
                     if(loadingSprites == null) {
                        loadingSprites = new Sprite[4];
                     }

                     // The first setup frame picks a picture by randomInt(4) and returns, so paint
                     // shows it before the clearing done on the next frame; phase 3 draws logo
                     // image 3 instead.
                     if(smLoadingPhase != 3) {
                        if(loadingSprite == null) {
                           int index = GameWorld.randomInt(4);
                           switch(index) {
                           case 0:
                              loadingSprites[index] = new Sprite(Sprite.loadFrames(smSpriteIds[132]), false);
                              break;
                           case 1:
                              loadingSprites[index] = new Sprite(Sprite.loadFrames(smSpriteIds[133]), false);
                              break;
                           case 2:
                              loadingSprites[index] = new Sprite(Sprite.loadFrames(smSpriteIds[134]), false);
                              break;
                           case 3:
                              loadingSprites[index] = new Sprite(Sprite.loadFrames(smSpriteIds[135]), false);
                              break;
                           default:
                              break;
                           }

                           loadingSprite = loadingSprites[index];
                           return;
                        }
                     } else {
                        loadingSprite = null;
                     }

                     // The second setup frame drops the menu forms when the full set exists,
                     // clears level and world data and the dialog forms, then moves on to slot 1.
                     if(smStartGameIsDoScreens) {
                        clearRemovedScreens();
                     }

                     GameWorld.clearLevelData();
                     resetWorld();
                     LinkWorldCalculations.introForm = null;
                     doDialog = null;
                     doRankDialog = null;
                     ++smLoadSlot;
                     return;
                  }

                  // Loads the slot only if its frames are missing, marks it 2, then advances
                  // smLoadSlot to the next requested slot, so each frame costs at most one load.
                  if(smLoadedStats[smLoadSlot] == 1) {
                     if(smLoadedSprites[smLoadSlot] == null) {
                        smLoadedSprites[smLoadSlot] = Sprite.loadFrames(smSpriteIds[smLoadSlot]);
                     }

                     ++smLoadingProgress;
                     smLoadedStats[smLoadSlot] = 2;
                  }

                  if(smLoadingProgress < smLoadingTotal) {
                     while(smLoadSlot < 149 && smLoadedStats[smLoadSlot] != 1) {
                        ++smLoadSlot;
                     }
                  }
                  return;
               }

               // All slots done: loadStateAssets runs once per frame, with smLoadTimer as its
               // step, until it sets smNextState.
               loadStateAssets(smLoadTimer);
            }
            return;
         case 1001:
            // Play state steps LinkWorldCalculations at the throttled rate.
            smSnowDeltaTime += deltaTime;
            if(smSnowDeltaTime > 20) {
               if(smSnowDeltaTime > 200) {
                  smSnowDeltaTime = 200;
               }

               LinkWorldCalculations.update(smSnowDeltaTime);
               smFadeOutText = true;
               smSnowDeltaTime = 0;
            }
            return;
         case 1002:
            smSnowDeltaTime += deltaTime;
            if(smSnowDeltaTime > 20) {
               if(smSnowDeltaTime > 200) {
                  smSnowDeltaTime = 200;
               }

               AchievementController.update(smSnowDeltaTime);
               if(smImproveRank || GameWorld.mapData[smSelectedLevel][5] == 2) {
                  smWalletMoney += smSnowDeltaTime;
               }

               smTick += smSnowDeltaTime;
               smFadeOutText = true;
               smSnowDeltaTime = 0;
            }
            return;
         case 1004:
            smSnowDeltaTime += deltaTime;
            if(smSnowDeltaTime > 20) {
               if(smSnowDeltaTime > 200) {
                  smSnowDeltaTime = 200;
               }

               GameWorld.update(smSnowDeltaTime);
               smFadeOutText = true;
               smSnowDeltaTime = 0;
            }
            return;
         default:
            return;
         }

         // world map states 13 and 22
         smSnowDeltaTime += deltaTime;
         if(smSnowDeltaTime > 20) {
            if(smSnowDeltaTime > 200) {
               smSnowDeltaTime = 200;
            }

            // Map reveal: while the clock is below 512 ms only it advances; the camera, hero,
            // sprites and message box wait.
            if(sScrollTime < 512) {
               sScrollTime += smSnowDeltaTime;
            } else {
               if(smCurrState == 22) {
                  smScreenTimer += smSnowDeltaTime;
                  // After 5000 ms or any key, the camera snaps onto the selected node and the map
                  // opens as state 13.
                  if(smScreenTimer > 5000 || smButtonStatus != 0) {
                     smCameraX = GameWorld.mapData[smSelectedLevel][0] - (smScreenWidth >> 1) << 16;
                     smCameraY = GameWorld.mapData[smSelectedLevel][1] - (smScreenHeight >> 1) << 16;
                     smCamSpeedX = 0;
                     smCamSpeedY = 0;
                     smCamMoveTime = 0;
                     setNextState(13);
                  }
               }

               if(smCurrState == 13) {
                  updateMessageBox(smSnowDeltaTime);
                  // The countdown blink runs from 1 up past 15000 ms, then switches off at -1.
                  if(smCountdownTimer > 0) {
                     if(smCountdownTimer > 15000) {
                        smCountdownTimer = -1;
                     } else {
                        smCountdownTimer += smSnowDeltaTime;
                     }
                  }
               }

               // Only the animated map sprites and decoration 3 are stepped; the rest hold one
               // frame.
               mapSprites[2].update(smSnowDeltaTime);
               mapSprites[13].update(smSnowDeltaTime);
               mapSprites[14].update(smSnowDeltaTime);
               mapSprites[15].update(smSnowDeltaTime);
               mapSprites[12].update(smSnowDeltaTime);
               if(smLevelSprites != null && smLevelSprites[3] != null) {
                  smLevelSprites[3].update(smSnowDeltaTime);
               }

               updateCamera(smSnowDeltaTime);
               // Idle hero plays idle animations; a walking hero moves 4500 fixed-point units per
               // ms toward its target (90000 units, about 1.4 px, in a 20 ms step), then stops
               // exactly on it, goes idle, refreshes the soft keys and plays a one-shot animation.
               switch(smHeroState) {
               case -1:
                  if(shHero.isFinished() && shHeroIdleTimer == 0) {
                     shHero.play(2, -1, false);
                     shHeroIdleTimer = 1000 + GameWorld.randomInt(3000);
                     break;
                  }

                  if(shHeroIdleTimer < 0) {
                     shHero.play(2 + GameWorld.randomInt(4), 1, false);
                     shHeroIdleTimer = 0;
                     break;
                  }

                  if(shHeroIdleTimer > 0) {
                     shHeroIdleTimer -= smSnowDeltaTime;
                  }
                  break;
               case 0:
                  smHeroY -= 4500 * smSnowDeltaTime;
                  if(smHeroY < smHeroTargetY) {
                     smHeroY = smHeroTargetY;
                     smHeroState = -1;
                     updateMapSoftKeys();
                     shHero.play(2 + GameWorld.randomInt(4), 1, false);
                  }
                  break;
               case 1:
                  smHeroX += 4500 * smSnowDeltaTime;
                  if(smHeroX > smHeroTargetX) {
                     smHeroX = smHeroTargetX;
                     smHeroState = -1;
                     updateMapSoftKeys();
                     shHero.play(2 + GameWorld.randomInt(4), 1, false);
                  }
                  break;
               case 2:
                  smHeroY += 4500 * smSnowDeltaTime;
                  if(smHeroY > smHeroTargetY) {
                     smHeroY = smHeroTargetY;
                     smHeroState = -1;
                     updateMapSoftKeys();
                     shHero.play(2 + GameWorld.randomInt(4), 1, false);
                  }
                  break;
               case 3:
                  smHeroX -= 4500 * smSnowDeltaTime;
                  if(smHeroX < smHeroTargetX) {
                     smHeroX = smHeroTargetX;
                     smHeroState = -1;
                     updateMapSoftKeys();
                     shHero.play(2 + GameWorld.randomInt(4), 1, false);
                  }
                  break;
               default:
                  break;
               }

               shHero.update(smSnowDeltaTime);
            }

            smFadeOutText = true;
            smSnowDeltaTime = 0;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Builds the objects for smLoadingPhase once its sprite slots are in memory. Phases 3, 6 to 9,
    * 13, 20 and 22 finish in one call; 1001, 1002 and 1004 pass the step (0 to 11) to their own
    * loader each frame. At step 12, resources are released, the loading picture is dropped and the
    * phase becomes the next state.
    */
   private static void loadStateAssets(int state) {
      boolean mustFinishLoading = true;
      switch(smLoadingPhase) {
      case 3:
         if(introSprites == null) {
            introSprites = new Sprite[9];
            introSprites[0] = new Sprite(smLoadedSprites[116], false);
            introSprites[1] = new Sprite(smLoadedSprites[117], false);
            introSprites[2] = new Sprite(smLoadedSprites[118], false);
            introSprites[3] = new Sprite(smLoadedSprites[119], false);
            introSprites[4] = new Sprite(smLoadedSprites[120], false);
            introSprites[5] = new Sprite(smLoadedSprites[121], false);
            introSprites[6] = new Sprite(smLoadedSprites[122], false);
            introSprites[7] = new Sprite(smLoadedSprites[123], false);
            introSprites[8] = new Sprite(smLoadedSprites[124], false);
         }
         break;
      case 6:
      case 7:
      case 8:
      case 9:
         // Tips: a looping sprite from slot 147 and text 66 wrapped to three quarters of the
         // width; the tip forms are rebuilt only when the full menu set has been dropped.
         tipsSprite = new Sprite(smLoadedSprites[147], true);
         saTipsLabels = Form.wrapOutlinedText(MainCanvas.getText(66), doOutlinedText[0], smScreenWidth - (smScreenWidth >> 2));
         if(!smStartGameIsDoScreens) {
            buildSubMenus();
         }
         break;
      case 13:
      case 20:
      case 22:
         // Map phases show the first-level hint while level 1 is below 2.
         if(scLevelStars[1] < 2) {
            if(smSelectedLevel != 39) {
               showTextBox(MainCanvas.getText(83));
            } else {
               showTextBox(MainCanvas.getText(82));
            }

            fadeInMessage();
            smTextBoxVisible = true;
         }
         // falls through to the map setup shared with state 1001
      case 1001:
         // Step 0 loads the map tiles, ignoring errors; outside play it also builds the hero from
         // eight slots, places camera and hero on the selected node, and creates the map and
         // decoration sprites if they are missing.
         if(state == 0) {
            try {
               GameWorld.loadTiles(MainCanvas.openDataStream(65536), 44, false, 4);
               MainCanvas.invalidateResource(4);
            } catch (Exception ex) {
            }

            if(smLoadingPhase != 1001) {
               if(shHero == null) {
                  shHero = new Sprite(new short[][]{smLoadedSprites[72], smLoadedSprites[73], smLoadedSprites[50], smLoadedSprites[54], smLoadedSprites[55], smLoadedSprites[52], smLoadedSprites[53], smLoadedSprites[51]}, true);
               }

               if(GameWorld.mapData[smSelectedLevel] != null) {
                  initCamera(GameWorld.mapData[smSelectedLevel][0] << 16, GameWorld.mapData[smSelectedLevel][1] << 16);
               }

               smHeroState = -1;
               shHero.play(2, -1, false);
               if(mapSprites == null) {
                  mapSprites = new Sprite[16];
                  mapSprites[0] = new Sprite(smLoadedSprites[81], false);
                  mapSprites[1] = new Sprite(smLoadedSprites[82], false);
                  mapSprites[2] = new Sprite(smLoadedSprites[84], true);
                  mapSprites[3] = new Sprite(smLoadedSprites[83], false);
                  mapSprites[4] = new Sprite(smLoadedSprites[85], false);
                  mapSprites[6] = new Sprite(smLoadedSprites[89], false);
                  mapSprites[7] = new Sprite(smLoadedSprites[136], false);
                  mapSprites[8] = new Sprite(smLoadedSprites[137], false);
                  mapSprites[9] = new Sprite(smLoadedSprites[138], false);
                  mapSprites[10] = new Sprite(smLoadedSprites[139], false);
                  mapSprites[13] = new Sprite(smLoadedSprites[86], true);
                  mapSprites[14] = new Sprite(smLoadedSprites[12], true);
                  mapSprites[11] = new Sprite(smLoadedSprites[90], false);
                  mapSprites[12] = new Sprite(smLoadedSprites[87], true);
                  mapSprites[15] = new Sprite(smLoadedSprites[88], true);
               }

               if(smLevelSprites == null) {
                  smLevelSprites = new Sprite[4];
                  smLevelSprites[0] = new Sprite(smLoadedSprites[91], false);
                  smLevelSprites[1] = new Sprite(smLoadedSprites[92], false);
                  smLevelSprites[2] = new Sprite(smLoadedSprites[93], false);
                  smLevelSprites[3] = new Sprite(smLoadedSprites[94], true);
               }

               mapMarkerSprite = new Sprite(smLoadedSprites[27], false);
               GameWorld.hudIcon = new Sprite(smLoadedSprites[148], false);
               if(GameWorld.hintIcon == null || GameWorld.infoIcon == null) {
                  GameWorld.hintIcon = new Sprite(smLoadedSprites[78], false);
                  GameWorld.infoIcon = new Sprite(smLoadedSprites[33], false);
               }
            }
         }

         // Play phase: resource 4 is invalidated after step 0 and LinkWorldCalculations loads one
         // step per frame.
         if(smLoadingPhase == 1001) {
            mustFinishLoading = false;
            if(state == 0) {
               MainCanvas.invalidateResource(4);
            }

            LinkWorldCalculations.load(state);
         } else if(smLoadingPhase == 20) {
            // Unlock phase builds the dialog.
            showUnlockMenu();
         } else if(smLoadingPhase == 22) {
            // Reveal phase: the camera starts on the first uncompleted special node (column 4
            // equal to 3), clamped, and pans back to the selected node over 5000 ms; with no such
            // node it stays where initCamera put it.
            smScreenTimer = 0;

            for(int i = 1; i < GameWorld.mapCount; ++i) {
               if(GameWorld.mapData[i] != null && (scLevelStars[i] == 1 || scLevelStars[i] == 0) && GameWorld.mapData[i][4] == 3) {
                  smCameraX = GameWorld.mapData[i][0] - (smScreenWidth >> 1) << 16;
                  smCameraY = GameWorld.mapData[i][1] - (smScreenHeight >> 1) << 16;
                  if(smCameraX < 0) {
                     smCameraX = 0;
                  } else if(GameWorld.maxX > smScreenWidth && smCameraX >> 16 > GameWorld.maxX - smScreenWidth) {
                     smCameraX = GameWorld.maxX - smScreenWidth << 16;
                  }

                  if(smCameraY >> 16 < GameWorld.minY) {
                     smCameraY = GameWorld.minY << 16;
                  } else if(GameWorld.maxY > smScreenHeight && smCameraY >> 16 > GameWorld.maxY - smScreenHeight) {
                     smCameraY = GameWorld.maxY - smScreenHeight << 16;
                  }

                  setCameraSpeed(5000);
                  break;
               }
            }
         }
         break;
      case 1002:
         mustFinishLoading = false;
         AchievementController.updateScreen(state);
         break;
      case 1004:
         mustFinishLoading = false;
         GameWorld.loadStage(state);
         break;
      default:
         break;
      }

      // One-call phases jump to the finishing step; stepped phases count up and finish after 12
      // calls.
      if(mustFinishLoading) {
         smLoadTimer = 12;
      } else {
         ++smLoadTimer;
      }

      if(smLoadTimer >= 12) {
         MainCanvas.clearResource();
         smNextState = smLoadingPhase;
         loadingSprite = null;
      }

   }

   /**
    * Keeps two snow particles on the menu backdrop. When fewer than two exist, free slots get new
    * particles below the screen with random sideways drift and an upward speed, and that call
    * moves nothing. Otherwise each particle loses life, moves and changes speed, and its slot is
    * freed when life runs out.
    */
   private void updateSnow(int deltaTime) {
      int screenWidth = smScreenWidth;
      int screenHeight = smScreenHeight;
      smTick += deltaTime;
      if(smSnowCount < 2) {
         int snowToAdd = 2 - smSnowCount;
         smSnowCount += snowToAdd;

         for(int i = 0; i < snowToAdd; ++i) {
            for(int slot = 0; slot < shSnowParticles.length; ++slot) {
               if(shSnowParticles[slot] == null) {
                  shSnowParticles[slot] = new Sprite(shSnowData[GameWorld.randomInt(3)], true);
                  shSnowParticles[slot].life = 3000 + GameWorld.randomInt(2000);
                  shSnowParticles[slot].posX = GameWorld.randomInt(DCTuxedo.smScreenWidth) << 16;
                  shSnowParticles[slot].posY = DCTuxedo.smScreenHeight + GameWorld.randomInt(30) << 16;
                  shSnowParticles[slot].velX = GameWorld.randomInt(5000) - 2500;
                  shSnowParticles[slot].velY = -24500;
                  break;
               }
            }
         }
      } else if(smSnowCount > 0) {
         for(int i = 0; i < shSnowParticles.length; ++i) {
            if(shSnowParticles[i] != null) {
               shSnowParticles[i].life -= deltaTime;
               if(shSnowParticles[i].life > 0) {
                  // Movement scales with screen size: on a 320-high screen a 20 ms step moves y by
                  // 320 * -24500 * 20 >> 8 = -612500 units, about 9.3 px up; velY then grows by
                  // 500, so the rise slows and later turns into a fall.
                  shSnowParticles[i].posX += screenWidth * shSnowParticles[i].velX * deltaTime >> 7;
                  shSnowParticles[i].posY += screenHeight * shSnowParticles[i].velY * deltaTime >> 8;
                  shSnowParticles[i].velY += 25 * deltaTime;
                  shSnowParticles[i].update(deltaTime);
               } else {
                  --smSnowCount;
                  shSnowParticles[i] = null;
               }
            }
         }
      }

   }

   /**
    * Advances the camera by speed times elapsed ms, stops the pan when its time runs out, and
    * clamps the result to the map as initCamera does.
    */
   private static void updateCamera(int deltaTime) {
      if(smCamMoveTime > 0) {
         smCamMoveTime -= deltaTime;
         if(smCamMoveTime <= 0) {
            smCamSpeedX = 0;
            smCamSpeedY = 0;
            smCamMoveTime = 0;
         }
      }

      smCameraX += smCamSpeedX * deltaTime;
      smCameraY += smCamSpeedY * deltaTime;
      if(smCameraX < 0) {
         smCameraX = 0;
      } else if(GameWorld.maxX > smScreenWidth && smCameraX >> 16 > GameWorld.maxX - smScreenWidth) {
         smCameraX = GameWorld.maxX - smScreenWidth << 16;
      }

      if(smCameraY >> 16 < GameWorld.minY) {
         smCameraY = GameWorld.minY << 16;
      } else if(GameWorld.maxY > smScreenHeight && smCameraY >> 16 > GameWorld.maxY - smScreenHeight) {
         smCameraY = GameWorld.maxY - smScreenHeight << 16;
      }

   }

   /**
    * Queues a switch for the next update; a later call in the same frame overwrites it.
    */
   public static final void setNextState(int state) {
      smNextState = state;
   }

   /**
    * Queues menu state 0 with screen state; screen 4, the pause menu, also sets inPause and keeps
    * the state that was left so the pause menu can return to it.
    */
   public static final void gotoState(int state) {
      GameState.printMessage("== NEXT GAMESTATE: MENU " + state + " ==");
      smNextState = 0;
      smSetGSOnEnter = state;
      if(state == 4) {
         System.out.println("GS_INPAUSE = true;");
         inPause = true;
         smPauseOldState = smOldGameState;
      }

   }

   /**
    * Shows the queued screen once state 0 is current: resets its form, keeps the focus of screen
    * 0, and for screens 4 and 5 turns music off and sets the restart flag. Input bits and
    * Form.keyState are cleared as the screen opens.
    */
   private static final void enterPendingState() {
      if(smSetGSOnEnter != -1 && smCurrState == 0) {
         smCurrScreen = smSetGSOnEnter;
         doScreens[smCurrScreen].reset();
         smSetGSOnEnter = -1;
         if(smCurrScreen == 0) {
            smVariable[8] = doScreens[smCurrScreen].getSelected();
         }

         if(smCurrScreen != 1 && smCurrScreen != 0 && (smCurrScreen == 4 || smCurrScreen == 5)) {
            SoundsPlayer.setMusicEnabled(false);
            smVariable[0] = 1;
         }

         smButtonStatus = 0;
         Form.keyState = 0;
         return;
      }
   }

   /**
    * Performs a queued switch: records the old state, clears input, rebuilds the pause menu for
    * the new old state, runs the entry setup of the new state, then zeroes the throttle and
    * restarts the frame clock.
    */
   private static final void applyPendingState() {
      if(smNextState == -1) {
         return;
      }

      smButtonStatus = 0;
      smOldGameState = smCurrState;
      smCurrState = smNextState;
      smNextState = -1;
      buildPauseScreens();
      switch(smCurrState) {
      case 0:
         smStateTimer = 0;
         smButtonStatus = 0;
         if(smIsGameRestart) {
            buildMainMenu(true);
            smIsGameRestart = false;
         }

         // Returning to the menu from state 16 restarts menu music.
         if(smOldGameState == 16) {
            SoundsPlayer.play(65544, -1, false);
         }

         // Screens 2, 4 and 21 draw the themed backdrop, so its sprites are reloaded.
         if(smCurrScreen != 2 && smCurrScreen != 4 && smCurrScreen != 21) {
            break;
         }

         showMenuSprites();
         break;
      // Restart state 23 turns music off and then shares startup's reset of the step counter,
      // timing and soft keys.
      case 23:
         SoundsPlayer.setMusicEnabled(false);
      case 1:
         smVariable[1] = 0;
         smStateTimer = 0;
         smButtonStatus = 0;
         GameMidlet.getInstance().initTiming();
         MainCanvas.clearSoftKeys();
         break;
      case 2:
         SoundsPlayer.play(65544, -1, false);
         smStateTimer = 0;
         smButtonStatus = 0;
         break;
      case 3:
         MainCanvas.clearSoftKeys();
         MainCanvas.setSoftKey(14, 0);
         smStateTimer = 0;
         smButtonStatus = 0;

         // Every intro sprite is rewound, so replaying the intro starts from the first frames.
         for(int i = 0; i < 9; ++i) {
            introSprites[i].setFrame(0);
         }

         animIndex = 0;
         SoundsPlayer.play(65544, -1, false);
         break;
      // Quit state 5 restarts its step counter and then shares loading state 1000's music and soft
      // key reset.
      case 5:
         smVariable[1] = 0;
      case 1000:
         smButtonStatus = 0;
         MainCanvas.clearSoftKeys();
         SoundsPlayer.setMusicEnabled(false);
         break;
      case 6:
      case 7:
      case 8:
      case 9:
         smStateTimer = 0;
         smButtonStatus = 0;
         smScreenTimer = 0;
         if(smCurrState == 8) {
            doScreens[18].reset();
         } else if(smCurrState == 6) {
            doScreens[16].reset();
         } else if(smCurrState == 7) {
            doScreens[17].reset();
         } else if(smCurrState == 9) {
            doScreens[19].reset();
         }
         break;
      // Entering the map drops the result forms and saves progress. A completed chapter is
      // consumed here and redirects to tips state 8 at difficulty 4, or to the reveal (22)
      // otherwise.
      case 13:
         GameWorld.resultsForm = null;
         GameWorld.rankForm = null;
         saveGameState();
         if(GameWorld.chapterCompleted) {
            GameWorld.chapterCompleted = false;
            if(sDifficulty == 4) {
               loadStateResources(8);
               break;
            }

            loadStateResources(22);
            break;
         }

         SoundsPlayer.play(65546, -1, false);
         updateMapSoftKeys();
         break;
      case 18:
         SoundsPlayer.setMusicEnabled(true);
         MainCanvas.clearSoftKeys();
         break;
      case 20:
         if(smDialogState == 1) {
            doDialog.reset();
         }
         break;
      case 21:
         smScreenTimer = 0;
         smButtonStatus = 0;
         doScreens[21].reset();
         break;
      case 22:
         MainCanvas.clearSoftKeys();
         MainCanvas.setSoftKey(14, 0);
         smStateTimer = 0;
         smButtonStatus = 0;
         smScreenTimer = 0;
         break;
      case 24:
         smVariable[1] = 0;
         break;
      case 1001:
         // Entering play from the menu, the transition state or play itself applies theme 3.
         if(smOldGameState == 0 || smOldGameState == 17 || smOldGameState == 1001) {
            GameWorld.setTheme(3);
         }

         // Resets the form the current phase shows: intro form for 2, results for 4 and 5, rank
         // for 6; other phases show only soft key 9.
         if(LinkWorldCalculations.gameState == 2) {
            LinkWorldCalculations.introForm.reset();
         } else if(LinkWorldCalculations.gameState != 4 && LinkWorldCalculations.gameState != 5) {
            if(LinkWorldCalculations.gameState == 6) {
               GameWorld.rankForm.reset();
            } else {
               MainCanvas.clearSoftKeys();
               MainCanvas.setSoftKey(9, 0);
            }
         } else {
            GameWorld.resultsForm.reset();
         }

         SoundsPlayer.play(65547, -1, false);
         break;
      case 1002:
         // Mode 1002 themes the world from the level's column 5 and resets the results form
         // (controller states 2 and 3) or the rank form (4).
         if(smOldGameState == 0 || smOldGameState == 17 || smOldGameState == 1002) {
            GameWorld.setTheme(GameWorld.mapData[smSelectedLevel][5]);
         }

         if(AchievementController.state != 2 && AchievementController.state != 3) {
            if(AchievementController.state == 4) {
               GameWorld.rankForm.reset();
            } else {
               MainCanvas.clearSoftKeys();
               MainCanvas.setSoftKey(9, 0);
            }
         } else {
            GameWorld.resultsForm.reset();
         }

         SoundsPlayer.play(65544, -1, false);
         break;
      // State 1004 applies theme 1, resets the map, and resets its menu form when
      // GameWorld.menuState is 13.
      case 1004:
         if(smOldGameState == 0 || smOldGameState == 17 || smOldGameState == 1004) {
            GameWorld.setTheme(1);
         }

         GameWorld.resetMap();
         if(GameWorld.menuState == 13) {
            GameWorld.menuForm.reset();
         }

         SoundsPlayer.play(65548, -1, false);
         break;
      default:
         break;
      }

      smSnowDeltaTime = 0;
      GameMidlet.getInstance().initTiming();
   }

   /**
    * -1 closes the current effect; any other index plays once.
    */
   public static final void playSound(int soundIndex) {
      if(soundIndex == -1) {
         MainCanvas.closeEffect();
      } else {
         MainCanvas.playEffect(soundIndex, 1);
      }

   }

   /**
    * Writes progress to record "g" in this order: difficulty byte, star total byte, unlock count
    * and ability mask ints, a byte per level's stars, an int per best score, 33 hint booleans,
    * selected level byte. loadGameState reads the same order, so both must change together.
    * Nothing is written with cheatsEnabled or in pause mode, and a write error stores null.
    */
   private static void saveGameState() {
      if(!cheatsEnabled && !smOnPauseMode) {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);

         try {
            output.writeByte(sDifficulty);
            // writeByte keeps the low 8 bits and readByte sign-extends, so the star total and the
            // selected level round-trip only within 0 to 127.
            output.writeByte(totalPassedSmallLevels);
            output.writeInt(smNextUnlockLevel);
            output.writeInt(smNextAbility);

            for(int i = 0; i < scLevelStars.length; ++i) {
               output.writeByte(scLevelStars[i]);
            }

            for(int i = 0; i < smBestScore.length; ++i) {
               output.writeInt(smBestScore[i]);
            }

            for(int i = 0; i < smShowLevelHint.length; ++i) {
               output.writeBoolean(smShowLevelHint[i]);
            }

            output.writeByte(smSelectedLevel);
            MainCanvas.saveRecord("g", bytes.toByteArray());
         } catch (Exception ex) {
            MainCanvas.saveRecord("g", null);
         }
      }

      MainCanvas.invalidateResource(4);
   }

   /**
    * Resets progress to a new game at difficulty 1 on node 39 and stores null in record "g".
    */
   private static void initGameStatus() {
      for(int i = 0; i < scLevelStars.length; ++i) {
         scLevelStars[i] = 0;
         smBestScore[i] = 0;
      }

      for(int i = 0; i < smShowLevelHint.length; ++i) {
         smShowLevelHint[i] = false;
      }

      sDifficulty = 1;
      totalPassedSmallLevels = 0;
      smNextUnlockLevel = 0;
      smNextAbility = 0;
      smSelectedLevel = 39;
      MainCanvas.saveRecord("g", null);
   }

   /**
    * Sizes the progress arrays from GameWorld.mapCount (hint flags fixed at 33), then reads record
    * "g" in the order saveGameState writes it. A missing record, a short one or any read error
    * falls back to initGameStatus, which also overwrites values already read.
    */
   private static void loadGameState() {
      scLevelStars = new byte[GameWorld.mapCount];
      smBestScore = new int[GameWorld.mapCount];
      smShowLevelHint = new boolean[33];
      byte[] data = MainCanvas.readRecord("g");
      if(data != null) {
         try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(bytes);
            sDifficulty = input.readByte();
            totalPassedSmallLevels = input.readByte();
            smNextUnlockLevel = input.readInt();
            smNextAbility = input.readInt();

            for(int i = 0; i < scLevelStars.length; ++i) {
               scLevelStars[i] = input.readByte();
            }

            for(int i = 0; i < smBestScore.length; ++i) {
               smBestScore[i] = input.readInt();
            }

            for(int i = 0; i < smShowLevelHint.length; ++i) {
               smShowLevelHint[i] = input.readBoolean();
            }

            smSelectedLevel = input.readByte();
         } catch (Exception ex) {
            initGameStatus();
         }
      } else {
         initGameStatus();
      }

      MainCanvas.invalidateResource(4);
   }

   /**
    * Polls the current menu form with the last frame time and acts on its result: result[0] 1
    * carries an item's action code, result[0] 0 a screen-level answer. Action codes from 1 to 25
    * open that menu screen with focus on its first item.
    */
   private static final void handleScreenResult() {
      int[] result = doScreens[smCurrScreen].processInput(GameMidlet.getInstance().getLastFrameTime());
      // While the restart flag is 1 and no screen is queued, screens other than 0, 1, 4 and 5 play
      // the menu music each frame.
      if(smCurrState == 0 && smCurrScreen != 1 && smCurrScreen != 0 && smCurrScreen != 4 && smCurrScreen != 5 && smSetGSOnEnter == -1 && smVariable[0] == 1) {
         System.out.println("Restart music on resume");
         SoundsPlayer.play(65544, -1, false);
      }

      if(result != null) {
         if(result[0] == 1) {
            int action = result[1];
            if(action > 0 && action < 26) {
               gotoState(action);
               if(doScreens[action] != null) {
                  doScreens[action].setFocus(0);
               }
            }

            // 111 shows the pane (state 18), returning to screen 2 afterwards.
            if(action == 111) {
               smVariable[6] = 0;
               smVariable[7] = 2;
               rMGalaxyController.isEnabled(4);
               setNextState(18);
            }

            if(action == 109) {
               setNextState(1);
            }

            // 106: option 3's value sets both music and effect volume, plays a sample effect and
            // marks the setting for saving at the next transition.
            if(action == 106) {
               Form form = doScreens[smCurrScreen];
               MainCanvas.setMusicVolume(form.getValue(3));
               MainCanvas.setEffectVolume(form.getValue(3));
               MainCanvas.playEffect(65545, 1);
               smVariable[3] = 1;
               refreshSoundOptions();
            }

            // 102 (play): with the pane enabled it goes first and the target is loaded afterwards.
            // The target is the intro (3) while level 1 is 0, the unlock dialog (20) when the star
            // threshold is met, else the map (13).
            if(action == 102) {
               if(rMGalaxyController.isEnabled(3)) {
                  smDoGSByTicker = true;
                  if(scLevelStars[1] == 0) {
                     smVariable[6] = 3;
                  } else if(isCheckpassedSmallLevelsLimit() && getPassedToSmallLevelsLimit() <= totalPassedSmallLevels) {
                     smVariable[6] = 20;
                  } else {
                     smVariable[6] = 13;
                  }

                  setNextState(18);
               } else if(scLevelStars[1] == 0) {
                  loadStateResources(3);
               } else if(isCheckpassedSmallLevelsLimit() && getPassedToSmallLevelsLimit() <= totalPassedSmallLevels) {
                  loadStateResources(20);
               } else {
                  loadStateResources(13);
               }
            }

            if(action == 112) {
               loadStateResources(1004);
            }

            // 113 (pause item in play): reloads play; with an unsaved volume change it goes
            // through transition state 17 toward the queued state so the setting is saved.
            if(action == 113) {
               loadStateResources(1001);
               if(smVariable[3] == 1) {
                  gotoTransition(smNextState, -1);
               }
            }

            // 108 (resume): back to the state the menu was opened from, through the saving
            // transition when volume changed.
            if(action == 108) {
               if(smVariable[3] == 1) {
                  gotoTransition(smOldGameState, -1);
               } else {
                  setNextState(smOldGameState);
               }
            }

            // 10 (help): with an unsaved volume change it queues the saving transition; otherwise
            // it rebuilds help screens 10 to 15, with screen 10 returning to the pause menu when
            // paused and to the main menu otherwise.
            if(action == 10) {
               if(smVariable[3] == 1) {
                  gotoTransition(smOldGameState, -1);
               } else {
                  doScreens[10] = new Form();
                  doScreens[10].setLayout(0, 5, 0);
                  doScreens[10].setTitle(MainCanvas.getText(7), null, 1);
                  doScreens[10].addItem(0, 0, MainCanvas.getText(73), null, 11);
                  doScreens[10].addItem(1, 0, MainCanvas.getText(76), null, 12);
                  doScreens[10].addItem(3, 0, MainCanvas.getText(75), null, 14);
                  doScreens[10].addItem(4, 0, MainCanvas.getText(77), null, 15);
                  doScreens[10].setFlag(0, 0);
                  doScreens[10].setFlag(5, 1);
                  if(!inPause) {
                     scDrawGSOnFadeOut[10] = 2;
                  } else {
                     scDrawGSOnFadeOut[10] = 4;
                  }

                  doScreens[10].setSize(MainCanvas.screenWidth(), MainCanvas.screenHeight());
                  doScreens[10].setFocus(0);
                  doScreens[11] = new Form();
                  doScreens[11].setLayout(1, 1, 0);
                  doScreens[11].setTitle(MainCanvas.getText(73), null, 1);
                  String controls = MainCanvas.getText(67);
                  String controlsText = controls + "\\n\\n" + MainCanvas.getText(68);
                  doScreens[11].addItem(0, 1, controlsText, null, 0);
                  scDrawGSOnFadeOut[11] = 10;
                  doScreens[11].setFlag(5, 1);
                  doScreens[11].setSize(MainCanvas.screenWidth(), MainCanvas.screenHeight());
                  doScreens[12] = new Form();
                  doScreens[12].setLayout(1, 1, 0);
                  doScreens[12].setTitle(MainCanvas.getText(76), null, 1);
                  doScreens[12].addItem(0, 1, MainCanvas.getText(70), null, 0);
                  scDrawGSOnFadeOut[12] = 10;
                  doScreens[12].setFlag(5, 1);
                  doScreens[12].setSize(MainCanvas.screenWidth(), MainCanvas.screenHeight());
                  doScreens[13] = new Form();
                  doScreens[13].setLayout(1, 1, 0);
                  doScreens[13].setTitle(MainCanvas.getText(74), null, 1);
                  doScreens[13].addItem(0, 1, MainCanvas.getText(71), null, 0);
                  scDrawGSOnFadeOut[13] = 10;
                  doScreens[13].setFlag(5, 1);
                  doScreens[13].setSize(MainCanvas.screenWidth(), MainCanvas.screenHeight());
                  doScreens[14] = new Form();
                  doScreens[14].setLayout(1, 1, 0);
                  doScreens[14].setTitle(MainCanvas.getText(75), null, 1);
                  doScreens[14].addItem(0, 1, MainCanvas.getText(72), null, 0);
                  scDrawGSOnFadeOut[14] = 10;
                  doScreens[14].setFlag(5, 1);
                  doScreens[14].setSize(MainCanvas.screenWidth(), MainCanvas.screenHeight());
                  doScreens[15] = new Form();
                  doScreens[15].setLayout(1, 1, 0);
                  doScreens[15].setTitle(MainCanvas.getText(77), null, 1);
                  doScreens[15].addItem(0, 1, MainCanvas.getText(69), null, 0);
                  scDrawGSOnFadeOut[15] = 10;
                  doScreens[15].setFlag(5, 1);
                  doScreens[15].setSize(MainCanvas.screenWidth(), MainCanvas.screenHeight());
               }
            }
         }

         if(result[0] == 0) {
            int action = result[1];
            // Action 5 (back): returns to the screen's back target; from screens 4 and 5 with
            // unsaved volume it fades through the saving transition. Leaving screen 5 restarts
            // menu music.
            if(action == 5) {
               if(smCurrScreen != 4 && smCurrScreen != 5 || smVariable[3] != 1) {
                  gotoState(scDrawGSOnFadeOut[smCurrScreen]);
               } else {
                  gotoTransition(0, scDrawGSOnFadeOut[smCurrScreen]);
               }

               if(smCurrScreen == 5) {
                  SoundsPlayer.play(65544, -1, false);
                  smVariable[0] = 2;
               }
            }

            // Action 13 (quit): hides the text box, then asks for confirmation on screen 25 from
            // state 1004 or on screen 24 from play states 1001 and 1002, keeping the game state;
            // elsewhere it quits directly through state 5.
            if(action == 13) {
               smTextBoxState = 0;
               smTextBoxAlpha = 0;
               smTextBoxVisible = false;
               if(smOldGameState == 1004) {
                  smLoseProgressOldState = smOldGameState;
                  smPauseOldState = smOldGameState;
                  System.out.println("MENU_LOSE_PROGRESS_STRATEGY==25");
                  gotoState(25);
               } else if(smOldGameState != 1001 && smOldGameState != 1002) {
                  setNextState(5);
               } else {
                  smLoseProgressOldState = smOldGameState;
                  smPauseOldState = smOldGameState;
                  gotoState(24);
               }
            }

            switch(smCurrScreen) {
            // Start screen 1: answer 2 turns sound on at level 3 if it was off, any other answer
            // mutes; either way it fades into startup state 1.
            case 1:
               if(action == 2) {
                  if(MainCanvas.getEffectVolume() == 0) {
                     MainCanvas.setEffectVolume(3);
                     MainCanvas.setMusicVolume(3);
                  }
               } else {
                  MainCanvas.setEffectVolume(0);
                  MainCanvas.setMusicVolume(0);
               }

               gotoTransition(1, 0);
               break;
            case 2:
               // Screen 2 answer 6 opens screen 3; on screen 3 answer 2 stops the midlet and any
               // other returns to screen 2.
               if(action == 6) {
                  gotoState(3);
               }
               break;
            case 3:
               if(action == 2) {
                  GameMidlet.getInstance().stopped = true;
                  break;
               }

               gotoState(2);
               break;
            case 7:
               if(action == 1) {
                  gotoState(5);
               }
               break;
            case 9:
               if(action == 5) {
                  gotoState(scDrawGSOnFadeOut[smCurrScreen]);
               }
               break;
            case 20:
               // Screen 20: 7 goes back, 2 wipes progress and opens the main menu.
               if(action == 7) {
                  gotoState(scDrawGSOnFadeOut[smCurrScreen]);
                  break;
               }

               if(action == 2) {
                  initGameStatus();
                  gotoState(2);
               }
               break;
            case 24:
            case 25:
               // Quit confirmations: 7 returns to the pause menu and restores the kept game state,
               // so the pause menu keeps its resume item; 2 quits through state 5.
               if(action == 7) {
                  gotoState(scDrawGSOnFadeOut[smCurrScreen]);
                  smOldGameState = smLoseProgressOldState;
                  smPauseOldState = smOldGameState;
                  buildPauseScreens();
                  break;
               }

               if(action == 2) {
                  setNextState(5);
               }
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Startup state 1, one stage per frame keyed on smVariable[1]: 0 moves on, 25 loads logos,
    * sounds, snow and menu icons, 50 reads progress and builds the main menu, 75 builds help
    * screens, the slot tables and the backdrop, 80 opens the splash.
    */
   private static final void updateStartup(int deltaTime) {
      if(deltaTime > 0) {
         smStateTimer += deltaTime;
      }

      if(smVariable[1] == 0) {
         smVariable[1] = 25;
      } else if(smVariable[1] == 25) {
         sPromptWarning = MainCanvas.getText(4);
         loadGraphics();
         preloadSounds();
         smVariable[0] = 1;
         if(shSnowParticles == null) {
            shSnowData = new short[4][];
            shSnowData[0] = Sprite.loadFrames(131125);
            shSnowData[1] = Sprite.loadFrames(65562);
            shSnowData[2] = Sprite.loadFrames(131277);
            shSnowData[3] = Sprite.loadFrames(131247);
         }

         if(shStartIcon == null) {
            shStartIcon = new Sprite[20];
            shStartIcon[0] = loadSpriteUnlock(65560);
            shStartIcon[1] = loadSpriteUnlock(131255);
            shStartIcon[2] = loadSpriteUnlock(65550);
            shStartIcon[3] = loadSpriteUnlock(131273);
            shStartIcon[4] = loadSpriteUnlock(131271);
            shStartIcon[5] = loadSpriteUnlock(131110);
            shStartIcon[6] = loadSpriteUnlock(131129);
            shStartIcon[7] = loadSpriteUnlock(131266);
            shStartIcon[8] = loadSpriteUnlock(131147);
            shStartIcon[9] = loadSpriteUnlock(131074);
            shStartIcon[10] = loadSpriteUnlock(131187);
            shStartIcon[11] = loadSpriteUnlock(131150);
            shStartIcon[12] = loadSpriteUnlock(131166);
            shStartIcon[13] = loadSpriteUnlock(131199);
            shStartIcon[14] = loadSpriteUnlock(131265);
            shStartIcon[15] = loadSpriteUnlock(131108);
            shStartIcon[16] = loadSpriteUnlock(131257);
            shStartIcon[17] = loadSpriteUnlock(131201);
            shStartIcon[18] = loadSpriteUnlock(131300);
            shStartIcon[19] = loadSpriteUnlock(131302);
         }

         if(shSnowParticles == null) {
            shSnowParticles = new Sprite[5];
         }

         smVariable[1] = 50;
      } else if(smVariable[1] == 50) {
         loadGameState();
         buildMainMenu(false);
         smButtonStatus = 0;
         smVariable[1] = 75;
      } else if(smVariable[1] == 75) {
         buildHelpScreens();
         smLoadedSprites = new short[149][];
         smLoadedStats = new byte[149];
         smSpriteIds = new int[149];
         // Reads 148 sprite ids for slots 1 to 148; a read error leaves the remaining ids at 0.
         DataInputStream input = MainCanvas.openDataStream(393358);

         try {
            for(int i = 1; i < 149; ++i) {
               smSpriteIds[i] = input.readInt();
            }

            input.close();
         } catch (IOException ex) {
         }

         MainCanvas.invalidateResource(4);
         GameWorld.initLevel();
         GameWorld.setBackground(new Sprite(new short[][]{Sprite.loadFrames(131114)}, false));
         showMenuSprites();
         smVariable[1] = 80;
      } else if(smVariable[1] == 80) {
         smVariable[1] = 100;
         setNextState(2);
      }

   }

   /**
    * Backdrop theme is sDifficulty - 1 clamped to 0..2: difficulty 1 loads slots 126 and 125, 2
    * loads 128 and 127, 3 and above slot 129, each marked loaded (2).
    */
   private static void showMenuSprites() {
      int theme = sDifficulty - 1;
      if(theme < 0) {
         theme = 0;
      }

      if(theme > 2) {
         theme = 2;
      }

      switch(theme) {
      case 0:
         smLoadedSprites[126] = Sprite.loadFrames(196703);
         smLoadedSprites[125] = Sprite.loadFrames(196705);
         smLoadedStats[126] = 2;
         smLoadedStats[125] = 2;
         break;
      case 1:
         smLoadedSprites[128] = Sprite.loadFrames(196751);
         smLoadedSprites[127] = Sprite.loadFrames(196749);
         smLoadedStats[128] = 2;
         smLoadedStats[127] = 2;
         break;
      default:
         smLoadedSprites[129] = Sprite.loadFrames(262236);
         smLoadedStats[129] = 2;
         break;
      }

      GameWorld.setTheme(theme);
   }

   /**
    * Queues transition state 17 toward targetState, or toward menu screen targetMenu when
    * targetState is 0.
    */
   private static final void gotoTransition(int targetState, int targetMenu) {
      smVariable[4] = targetState;
      smVariable[5] = targetMenu;
      smVariable[1] = 0;
      setNextState(17);
   }

   /**
    * Takes two frames: the first only advances the step, the second switches and saves the volume
    * setting.
    */
   private static final void updateTransition() {
      if(smVariable[1] == 0) {
         smVariable[1] = 50;
      } else {
         if(smVariable[4] == 0) {
            gotoState(smVariable[5]);
         } else {
            setNextState(smVariable[4]);
         }

         saveSettings();
      }

   }

   /**
    * Copies the current volume and vibration flag into options screen 5 and pause screen 4; does
    * nothing until screen 5 exists.
    */
   private static final void refreshSoundOptions() {
      if(doScreens != null && doScreens[5] != null) {
         int volume = MainCanvas.getEffectVolume();
         Form optionsForm = doScreens[5];
         optionsForm.setValue(3, volume);
         optionsForm.setValue(4, MainCanvas.getVibration() == 0 ? 0 : 1);
         Form pauseForm = doScreens[4];
         pauseForm.setValue(3, volume);
         pauseForm.setValue(4, MainCanvas.getVibration() == 0 ? 0 : 1);
         return;
      }
   }

   /**
    * Saves effect volume as one int in record "s" with the record lock held, clears the unsaved
    * flag, then leaves the lock set unless in pause mode.
    */
   private static final void saveSettings() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);

      try {
         output.writeInt(MainCanvas.getEffectVolume());
      } catch (Exception ex) {
      }

      MainCanvas.setRecordLock(true);
      MainCanvas.saveRecord("s", bytes.toByteArray());
      smVariable[3] = 0;
      MainCanvas.setRecordLock(!smOnPauseMode);
   }

   /**
    * Starts both volumes at 3, replaces them from record "s" when it can be read, and sets
    * smVariable[2] when the record or app property 7 exists.
    */
   private static final void loadSettings() {
      byte[] data = MainCanvas.readRecord("s");
      MainCanvas.setEffectVolume(3);
      MainCanvas.setMusicVolume(3);
      if(data != null) {
         try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            int volume = new DataInputStream(bytes).readInt();
            MainCanvas.setEffectVolume(volume);
            MainCanvas.setMusicVolume(volume);
         } catch (Exception ex) {
         }

         smVariable[2] = 1;
      }

      if(MainCanvas.getAppString(7) != null) {
         smVariable[2] = 1;
      }

   }

   /**
    * Fills the screen white and centres the wrapped loading text line by line; the lines are
    * wrapped once and cached.
    */
   private static void drawLoadingText(Graphics g) {
      g.setColor(16777215);
      g.fillRect(0, 0, MainCanvas.screenWidth(), MainCanvas.screenHeight());
      g.setColor(0);
      g.setFont(smLoadingTextFont);
      if(aLoadingText == null) {
         aLoadingText = wrapText(MainCanvas.formatString(MainCanvas.getText(-2), new String[]{MainCanvas.getText(4)}), MainCanvas.screenWidth() - MainCanvas.screenWidth() / 8, smLoadingTextFont);
      }

      int y = MainCanvas.screenHeight() / 2 - aLoadingText.length * smLoadingTextFont.getHeight() / 2;

      for(int i = 0; i < aLoadingText.length; ++i) {
         int x = MainCanvas.screenWidth() / 2 - smLoadingTextFont.stringWidth(aLoadingText[i]) / 2;
         g.drawString(aLoadingText[i], x, y, 20);
         y += smLoadingTextFont.getHeight();
      }

   }

   /**
    * Splits text into lines no wider than width, breaking at the two-character marker "\n" and
    * otherwise at the last space that fits. With 1-pixel characters and width 3, "ab cd" fills "ab
    * " to 3, backs up to the space and emits "ab", skips the space, then emits "cd". Without a
    * space the last counted character moves to the next line. Empty input gives one empty line.
    */
   static String[] wrapText(String source, int width, Font font) {
      String NEWLINE = "\\n";
      int init = 0;
      int p = 0;
      int len = source.length();
      Vector result = new Vector();
      if(source.length() == 0) {
         result.addElement(source);
      }

      while(p < len) {
         p = source.indexOf(NEWLINE, init);
         if(p == -1) {
            p = len;
         }

         boolean isNewLine = false;
         while(!isNewLine) {
            int index = init;
            int lineWidth = 0;
            int mark = -1;
            int maxWidth = width;

            while(lineWidth < maxWidth && index < p) {
               char c = source.charAt(index);
               lineWidth += font.charWidth(c);
               ++index;
               if(c == ' ') {
                  mark = index;
               }
            }

            // The rest of the segment fitted before its marker or the end, so this line closes the
            // segment.
            if(index == p && lineWidth <= maxWidth) {
               isNewLine = true;
            } else if(mark != -1) {
               index = mark - 1;
            } else {
               --index;
            }

            result.addElement(source.substring(init, index));
            // skip the two-character "\n" marker
            if(isNewLine && index < len) {
               index += 2;
            } else if(mark != -1) {
               ++index;
            }

            init = index;
         }
      }

      String[] ret = new String[result.size()];

      for(int i = 0; i < ret.length; ++i) {
         ret[i] = (String)result.elementAt(i);
      }

      return ret;
   }

   /**
    * Draws the current state; the throttled states redraw only when smFadeOutText shows their
    * logic advanced. Exceptions are printed and swallowed.
    */
   public void paint(Graphics g) {
      try {
         if(isCanvasContain) {
            drawLoadingText(g);
         }

         switch(smCurrState) {
         case 0:
            if(smFadeOutText) {
               if(smCurrScreen >= 2) {
                  drawInterface(g);
               }

               doScreens[smCurrScreen].draw(g, 0, 0);
            }
            break;
         case 1:
            drawLoadBar(g);
            break;
         case 2:
            g.setColor(16777215);
            g.fillRect(0, 0, smScreenWidth, smScreenHeight);
            // After 9000 ms the splash shows logo image 1, else image 3, else the wrapped warning
            // text, centred with anchor 3 (HCENTER | VCENTER).
            if(smStateTimer > 9000) {
               if(logoAndlabelImages[1] != null) {
                  g.drawImage(logoAndlabelImages[1], smScreenWidth >> 1, smScreenHeight >> 1, 3);
                  break;
               }

               if(logoAndlabelImages[3] != null) {
                  g.drawImage(logoAndlabelImages[3], smScreenWidth >> 1, smScreenHeight >> 1, 3);
                  break;
               }

               g.setColor(0);
               Font font = g.getFont();
               String[] lines = wrapText(sPromptWarning, smScreenWidth, font);
               int y = (smScreenHeight >> 1) - (lines.length * font.getHeight() >> 1);

               for(int i = 0; i < lines.length; ++i) {
                  g.drawString(lines[i], smScreenWidth >> 1, y, 17);
                  y += font.getHeight();
               }
               break;
            }

            if(logoAndlabelImages != null && logoAndlabelImages[0] != null) {
               // Before that, images 4, 5 and 0 show for about 3000 ms each.
               if(smStateTimer < 3000) {
                  g.drawImage(logoAndlabelImages[4], smScreenWidth >> 1, smScreenHeight >> 1, 3);
                  break;
               }

               if(smStateTimer < 6000 && smStateTimer > 3000) {
                  g.drawImage(logoAndlabelImages[5], smScreenWidth >> 1, smScreenHeight >> 1, 3);
                  break;
               }

               if(smStateTimer < 9000 && smStateTimer > 6000) {
                  g.drawImage(logoAndlabelImages[0], smScreenWidth >> 1, smScreenHeight >> 1, 3);
               }
            }
            break;
         case 3:
            g.setColor(5226992);
            g.fillRect(0, 0, smScreenWidth, smScreenHeight);
            if(animIndex == 7) {
               // Final intro sprite slides left from the centre: x = w/2 - t*w/3300, so on a
               // 240-wide screen it is at 120 when t = 0 and at 0 when t = 1650.
               int anispeed = (smScreenWidth >> 1) - smStateTimer * smScreenWidth / 3300;
               introSprites[8].drawAt(g, smScreenWidth >> 1, smScreenHeight >> 1);
               introSprites[7].drawAt(g, anispeed, smScreenHeight >> 1);
               break;
            }

            if(animIndex == 0) {
               int anispeed;
               // First sprite rises to the centre over 3300 ms: on a 320-high screen it starts at
               // 160 + 320 and is at 160 + 160 = 320 when t = 1650.
               if(smStateTimer < 3300) {
                  anispeed = (smScreenHeight >> 1) + (3300 - smStateTimer) * smScreenHeight / 3300;
               } else {
                  anispeed = smScreenHeight >> 1;
               }

               introSprites[0].drawAt(g, smScreenWidth >> 1, anispeed);
               break;
            }

            introSprites[animIndex].drawAt(g, smScreenWidth >> 1, smScreenHeight >> 1);
            break;
         case 5:
         case 23:
         case 1000: {
            // In state 1000 progress counts loaded slots plus loadStateAssets steps over total +
            // 12; in 5 and 23 it is the step counter over 100. With 24 slots, 12 loaded and no
            // steps on a 240-wide screen, the fill is 189 * 12 / 36 = 63 px.
            int progress = smLoadingProgress + smLoadTimer;
            int total = smLoadingTotal + 12;
            if(smCurrState == 5 || smCurrState == 23) {
               progress = smVariable[1];
               total = 100;
            }

            g.setColor(5226992);
            g.fillRect(0, 0, smScreenWidth, smScreenHeight);
            if(smLoadingPhase == 3) {
               g.drawImage(logoAndlabelImages[3], smScreenWidth >> 1, smScreenHeight >> 1, 3);
            } else if(loadingSprite != null) {
               loadingSprite.drawAt(g, smScreenWidth >> 1, smScreenHeight >> 1);
            }

            int barX = 25;
            int barHeight = 4;
            int barY = smScreenHeight - (smScreenHeight >> 3) - 4;
            g.setColor(16777215);
            g.drawRect(barX, barY, smScreenWidth - 50, barHeight);
            g.setColor(16552004);
            g.fillRect(26, barY + 1, (smScreenWidth - 50 - 1) * progress / total, 3);
            // Marks that the bar has been painted, which lets state 1000 start loading.
            smDrawLoadBar = true;
            break;
         }
         case 6:
         case 7:
         case 8:
         case 9:
            if(smFadeOutText) {
               g.setColor(5226992);
               g.fillRect(0, 0, smScreenWidth, smScreenHeight);
               tipsSprite.drawAt(g, smScreenWidth >> 1, smScreenHeight >> 1);
               int centerX = smScreenWidth >> 1;
               int centerY = smScreenHeight >> 1;
               int lineCount = saTipsLabels.length;
               int spacing = 2;
               int lineHeight = doOutlinedText[0].measureHeight() + spacing;
               // Centres the tip lines on mid-screen using the outline font height plus 2 px
               // spacing.
               int y = centerY - lineHeight * (lineCount >> 1);

               for(int i = 0; i < lineCount; ++i) {
                  doOutlinedText[0].drawText(g, saTipsLabels[i], centerX, y, 65);
                  y += lineHeight;
               }

               if(smCurrState == 7) {
                  GameWorld.drawScreenPanel(g, doScreens[17], smScreenTimer);
               } else if(smCurrState == 6) {
                  GameWorld.drawScreenPanel(g, doScreens[16], smScreenTimer);
               } else if(smCurrState == 9) {
                  GameWorld.drawScreenPanel(g, doScreens[19], smScreenTimer);
               }

               smFadeOutText = false;
            }
            break;
         case 13:
         case 22:
            if(smFadeOutText) {
               // During the reveal the cover from drawWind recedes with progress t*t >> 10: 0 at t
               // = 0 and 256, fully open, at t = 512, since 512 * 512 << 8 >> 18 = 256.
               if(sScrollTime < 512) {
                  drawWorld(g);
                  drawCountdown(g);
                  drawWind(g, sScrollTime * sScrollTime << 8 >> 18, 0);
               } else {
                  drawWorld(g);
                  if(smCurrState == 13) {
                     drawMessageBox(g);
                  }

                  drawCountdown(g);
               }

               smFadeOutText = false;
            }
            break;
         case 18:
            drawBackground(g);
            rMGalaxyController.draw(g);
            break;
         case 20:
            drawDialog(g);
            break;
         case 21:
            drawInterface(g);
            GameWorld.drawScreenPanel(g, doScreens[21], smScreenTimer);
            break;
         case 24:
            drawLoadBar(g);
            break;
         case 1001:
            if(smFadeOutText) {
               LinkWorldCalculations.draw(g);
               smFadeOutText = false;
            }
            break;
         case 1002:
            if(smFadeOutText) {
               AchievementController.drawScreen(g);
               smFadeOutText = false;
            }
            break;
         case 1004:
            if(smFadeOutText) {
               GameWorld.draw(g);
               smFadeOutText = false;
            }
            break;
         default:
            break;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Draws the world map: tiled background at the camera, the paths between nodes, plain nodes,
    * then decorations and level nodes in drawOrder with the hero placed by depth. Without map
    * sprites it fills one colour.
    */
   private static void drawWorld(Graphics g) {
      if(mapSprites == null) {
         g.setColor(5232383);
         g.fillRect(0, 0, smScreenWidth, smScreenHeight);
         return;
      }

      int camX = smCameraX >> 16;
      int camY = smCameraY >> 16;
      GameWorld.drawMap(g, 0, 0, smScreenWidth, smScreenHeight, camX, camY);
      int vertPathWidth = mapSprites[9].getWidth();
      int vertPathWidth2 = vertPathWidth << 1;
      int vertPathHeight = mapSprites[9].getHeight();
      int horzPathWidth = mapSprites[7].getWidth();
      int horzPathHeight = mapSprites[7].getHeight();
      int horzPathHeight2 = horzPathHeight << 1;

      // paths between levels
      for(int level = 1; level < GameWorld.mapCount; ++level) {
         if(GameWorld.mapData[level] != null) {
            // Nodes and paths are drawn only for levels whose column 5 is below sDifficulty.
            if(GameWorld.mapData[level][5] < sDifficulty) {
               int x = GameWorld.mapData[level][0] - camX;
               int y = GameWorld.mapData[level][1] - camY;

               // Column 7 links to a node to the right and column 8 to one below; the path length
               // is that node's screen coordinate minus this one's, and the path is drawn when the
               // region around either end is on screen.
               for(int link = 7; link <= 8; ++link) {
                  if(GameWorld.mapData[level][link] > 0 && GameWorld.mapData[GameWorld.mapData[level][link]] != null) {
                     boolean startVisible = GameWorld.rectsIntersect(0, 0, smScreenWidth, smScreenHeight, x - vertPathWidth, y - horzPathHeight, vertPathWidth2, horzPathHeight2);
                     int pathWidth;
                     int pathHeight;
                     boolean visible;
                     if(link == 8) {
                        pathWidth = 1;
                        pathHeight = GameWorld.mapData[GameWorld.mapData[level][link]][1] - y - camY;
                        visible = startVisible | GameWorld.rectsIntersect(0, 0, smScreenWidth, smScreenHeight, x - vertPathWidth, y + pathHeight - horzPathHeight, vertPathWidth2, horzPathHeight2);
                     } else {
                        pathWidth = GameWorld.mapData[GameWorld.mapData[level][link]][0] - x - camX;
                        pathHeight = 1;
                        visible = startVisible | GameWorld.rectsIntersect(0, 0, smScreenWidth, smScreenHeight, x + pathWidth - vertPathWidth, y - horzPathHeight, vertPathWidth2, horzPathHeight2);
                     }

                     if(visible) {
                        // When both ends have non-zero progress, path sprites 7 and 9 are used,
                        // otherwise 8 and 10; the clip limits the repeated tiles to the path's
                        // span.
                        if(scLevelStars[level] != 0 && scLevelStars[GameWorld.mapData[level][link]] != 0) {
                           if(link != 6 && link != 8) {
                              g.setClip(x, 0, pathWidth, smScreenHeight);

                              for(int px = x; px < x + pathWidth; px += horzPathWidth) {
                                 mapSprites[7].drawAt(g, px, y);
                              }
                           } else {
                              g.setClip(0, y, smScreenWidth, pathHeight);

                              for(int py = y; py < y + pathHeight; py += vertPathHeight) {
                                 mapSprites[9].drawAt(g, x, py);
                              }
                           }
                        } else if(link != 6 && link != 8) {
                           g.setClip(x, 0, pathWidth, smScreenHeight);

                           for(int px = x; px < x + pathWidth; px += horzPathWidth) {
                              mapSprites[8].drawAt(g, px, y);
                           }
                        } else {
                           g.setClip(0, y, smScreenWidth, pathHeight);

                           for(int py = y; py < y + pathHeight; py += vertPathHeight) {
                              mapSprites[10].drawAt(g, x, py);
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // drawOrder is walked for mapCount + 20 entries: values below 256 are map rows, values of
      // 256 or more index GameWorld.decorations.
      int drawCount = GameWorld.mapCount;
      drawCount += 20;
      g.setClip(0, 0, smScreenWidth, smScreenHeight);

      // First pass: plain nodes (column 4 equal to 0) with non-zero progress, drawn beneath
      // everything else.
      for(int n = 1; n < drawCount; ++n) {
         int level = GameWorld.drawOrder[n];
         if(level < 256 && GameWorld.mapData[level] != null && GameWorld.mapData[level][5] < sDifficulty && scLevelStars[level] != 0) {
            int x = GameWorld.mapData[level][0] - camX;
            int y = GameWorld.mapData[level][1] - camY;
            if(GameWorld.mapData[level][4] == 0 && GameWorld.isSpriteVisible(0, 0, smScreenWidth, smScreenHeight, x, y, mapSprites[0])) {
               mapSprites[0].drawAt(g, x, y);
            }
         }
      }

      // Hero screen position, offset by (11, 5) from its fixed-point spot.
      int heroX = (smHeroX - smCameraX >> 16) + 11;
      int heroY = (smHeroY - smCameraY >> 16) + 1 + 4;
      boolean heroDrawn = false;
      int lastY = 0;

      // objects sorted by depth, with the hero inserted at its row
      for(int n = 1; n < drawCount; ++n) {
         int entry = GameWorld.drawOrder[n];
         if(entry >= 256) {
            // Each decoration takes three entries: type (0 means none, t draws smLevelSprites[t -
            // 1]), x and y.
            int base = (entry - 256) * 3;
            if(GameWorld.decorations[base + 0] != 0) {
               int x = GameWorld.decorations[base + 1] - camX;
               int y = GameWorld.decorations[base + 2] - camY;
               // The hero is drawn just before the first object lower than it, so lower objects
               // overlap it; this gives depth order when drawOrder runs top to bottom.
               if(!heroDrawn && shHero != null && lastY <= heroY && y > heroY) {
                  shHero.drawAt(g, heroX, heroY);
                  heroDrawn = true;
               }

               lastY = y;
               if(GameWorld.isSpriteVisible(0, 0, smScreenWidth, smScreenHeight, x, y, smLevelSprites[GameWorld.decorations[base + 0] - 1])) {
                  smLevelSprites[GameWorld.decorations[base + 0] - 1].drawAt(g, x, y);
               }
            }
         } else if(GameWorld.mapData[entry] != null && GameWorld.mapData[entry][5] < sDifficulty && GameWorld.mapData[entry][4] != 0) {
            int x = GameWorld.mapData[entry][0] - camX;
            int y = GameWorld.mapData[entry][1] - camY;
            // Value 0 shows sprite 13 for type 3 and sprite 3 otherwise; 1 shows 13 for types 2
            // and 3 and sprite 2 otherwise; 2 to 5 show 15 for node 39, 13 plus 11 for type 2 and
            // 4 otherwise, with a star badge for 2 to 4 on nodes not of type 3.
            switch(scLevelStars[entry]) {
            case 0:
               if(GameWorld.mapData[entry][4] == 3) {
                  if(GameWorld.isSpriteVisible(0, 0, smScreenWidth, smScreenHeight, x, y, mapSprites[13])) {
                     mapSprites[13].drawAt(g, x, y);
                  }
                  break;
               }

               if(GameWorld.isSpriteVisible(0, 0, smScreenWidth, smScreenHeight, x, y, mapSprites[3])) {
                  mapSprites[3].drawAt(g, x, y);
               }
               break;
            case 1:
               if(GameWorld.mapData[entry][4] == 2) {
                  if(GameWorld.isSpriteVisible(0, 0, smScreenWidth, smScreenHeight, x, y, mapSprites[13])) {
                     mapSprites[13].drawAt(g, x, y);
                  }
                  break;
               }

               if(GameWorld.mapData[entry][4] == 3) {
                  if(GameWorld.isSpriteVisible(0, 0, smScreenWidth, smScreenHeight, x, y, mapSprites[13])) {
                     mapSprites[13].drawAt(g, x, y);
                  }
                  break;
               }

               if(GameWorld.isSpriteVisible(0, 0, smScreenWidth, smScreenHeight, x, y, mapSprites[2])) {
                  mapSprites[2].drawAt(g, x, y);
               }
               break;
            case 2:
            case 3:
            case 4:
            case 5:
               if(entry == 39) {
                  if(GameWorld.isSpriteVisible(0, 0, smScreenWidth, smScreenHeight, x, y, mapSprites[15])) {
                     mapSprites[15].drawAt(g, x, y);
                  }
                  break;
               }

               if(GameWorld.mapData[entry][4] == 2) {
                  if(GameWorld.isSpriteVisible(0, 0, smScreenWidth, smScreenHeight, x, y, mapSprites[13])) {
                     mapSprites[13].drawAt(g, x, y);
                  }

                  if(GameWorld.isSpriteVisible(0, 0, smScreenWidth, smScreenHeight, x, y, mapSprites[11])) {
                     mapSprites[11].drawAt(g, x, y);
                  }
               } else if(GameWorld.isSpriteVisible(0, 0, smScreenWidth, smScreenHeight, x, y, mapSprites[4])) {
                  mapSprites[4].drawAt(g, x, y);
               }

               if(GameWorld.mapData[entry][4] != 3 && scLevelStars[entry] >= 2 && scLevelStars[entry] <= 4) {
                  // Badge frame is the stored value minus 1, so 1 star (value 2) uses frame 1 and
                  // 3 stars (value 4) frame 3.
                  mapSprites[6].setFrame(scLevelStars[entry] - 2 + 1);
                  if(GameWorld.isSpriteVisible(0, 0, smScreenWidth, smScreenHeight, x, y, mapSprites[6])) {
                     mapSprites[6].drawAt(g, x, y);
                  }
               }
               break;
            default:
               break;
            }

            // Special nodes (type 3) add an overlay: sprite 12 once completed, 14 otherwise.
            if(GameWorld.mapData[entry][4] == 3) {
               if(scLevelStars[entry] != 1 && scLevelStars[entry] != 0) {
                  if(GameWorld.isSpriteVisible(0, 0, smScreenWidth, smScreenHeight, x, y, mapSprites[12])) {
                     mapSprites[12].drawAt(g, x, y);
                  }
               } else if(GameWorld.isSpriteVisible(0, 0, smScreenWidth, smScreenHeight, x, y, mapSprites[14])) {
                  mapSprites[14].drawAt(g, x, y);
               }
            }

            if(entry != 39 && GameWorld.mapData[entry][4] == 2 && GameWorld.isSpriteVisible(0, 0, smScreenWidth, smScreenHeight, x, y, mapSprites[11])) {
               mapSprites[11].drawAt(g, x, y);
            }

            if(!heroDrawn && shHero != null && lastY <= heroY && y > heroY) {
               shHero.drawAt(g, heroX, heroY);
               heroDrawn = true;
            }

            lastY = y;
         }
      }

      // If no object lay below the hero, it is drawn last, on top.
      if(!heroDrawn && shHero != null) {
         shHero.drawAt(g, heroX, heroY);
      }

   }

   private static void drawBackground(Graphics g) {
      Form.fillGradient(g, 0, 0, smScreenWidth, smScreenHeight, 16746538, 16774535, 10);
   }

   /**
    * Menu backdrop: solid sky above and ground below two gradient bands around a horizon at four
    * fifths of the height, two parallax layers repeating every 4000 and 10000 ms of smTick, then
    * the snow.
    */
   private static void drawInterface(Graphics g) {
      System.out.println("drawMenuBackground");
      int horizon = smScreenHeight - smScreenHeight / 5;
      int gradientHeight = 137;
      int gradientSteps = 5;
      int skyTop = horizon - 110;
      if(skyTop > 0) {
         g.setColor(GameWorld.skyColors[0]);
         g.fillRect(0, 0, smScreenWidth, skyTop);
      }

      int groundBottom = horizon + 110;
      if(groundBottom < smScreenHeight) {
         g.setColor(GameWorld.skyColors[3]);
         g.fillRect(0, groundBottom, smScreenWidth, smScreenHeight - groundBottom);
      }

      Form.fillGradient(g, 0, skyTop, smScreenWidth, gradientHeight, GameWorld.skyColors[0], GameWorld.skyColors[1], gradientSteps);
      Form.fillGradient(g, 0, horizon, smScreenWidth, gradientHeight, GameWorld.skyColors[2], GameWorld.skyColors[3], gradientSteps);
      int layerWidth = GameWorld.parallaxLayers[0].getWidth();
      int layerSpan = GameWorld.parallaxLayers[0].getSpan();
      int x;
      // Start offset is -width * (smTick mod 4000) / 4000, stepped right until the layer reaches
      // the screen; a 100 px layer at smTick 1000 starts at -25.
      for(x = -layerWidth * (smTick % 4000) / 4000; x + layerWidth < 0; x += layerWidth) {
      }

      for(; x - layerSpan < smScreenWidth; x += layerWidth) {
         GameWorld.parallaxLayers[0].drawAt(g, x, horizon);
      }

      if(GameWorld.parallaxLayers[1] != null) {
         int x2;
         for(x2 = -layerWidth * (smTick % 10000) / 10000; x2 + layerWidth < 0; x2 += layerWidth) {
         }

         for(; x2 - layerSpan < smScreenWidth; x2 += layerWidth) {
            GameWorld.parallaxLayers[1].drawAt(g, x2, horizon);
         }
      }

      if(smSnowCount > 0) {
         for(int i = 0; i < shSnowParticles.length; ++i) {
            if(shSnowParticles[i] != null) {
               shSnowParticles[i].drawAt(g, shSnowParticles[i].posX >> 16, shSnowParticles[i].posY >> 16);
            }
         }
      }

   }

   /**
    * Boot bar: a 42 by 6 frame near the bottom centre filled 39 * step / 100 px, so step 50 fills
    * 19 px.
    */
   private static final void drawLoadBar(Graphics g) {
      int barWidth = 42;
      int barHeight = 6;
      int x = (smScreenWidth >> 1) - 21;
      int y = smScreenHeight - 12;
      g.setColor(16777215);
      g.fillRect(0, 0, smScreenWidth, smScreenHeight);
      if(smVariable[1] <= 100) {
         g.setColor(0);
         g.drawRect(x, y, barWidth, barHeight);
         g.fillRect(x + 2, y + 2, 39 * smVariable[1] / 100, 3);
      }

   }

   /**
    * Binds each soft key id that handleKey receives with action 3 to a label text id; id 9 also
    * gets an image.
    */
   private static final void registerKeyBindings() {
      MainCanvas.registerItem(1, 36, null, 0);
      MainCanvas.registerItem(0, 38, null, 0);
      MainCanvas.registerItem(2, 39, null, 0);
      MainCanvas.registerItem(5, 40, null, 2);
      MainCanvas.registerItem(6, 41, null, 3);
      MainCanvas.registerItem(14, 18, null, 0);
      MainCanvas.registerItem(7, 42, null, 2);
      MainCanvas.registerItem(9, 43, MainCanvas.loadImage(65542), 2);
      MainCanvas.registerItem(13, 44, null, 2);
      MainCanvas.registerItem(200, 20, null, 0);
      MainCanvas.registerItem(201, 3, null, 0);
      MainCanvas.registerItem(202, 34, null, 0);
      MainCanvas.registerItem(203, 97, null, 2);
      MainCanvas.registerItem(204, 19, null, 0);
      MainCanvas.registerItem(205, 21, null, 0);
   }

   private static final void loadGraphics() {
      logoAndlabelImages[0] = MainCanvas.loadImage(65537);
      logoAndlabelImages[1] = MainCanvas.loadImage(65540);
      logoAndlabelImages[3] = MainCanvas.loadImage(65541);
      logoAndlabelImages[4] = MainCanvas.loadImage(65538);
      logoAndlabelImages[5] = MainCanvas.loadImage(65539);
   }

   /**
    * Preloads the sound ids that applyPendingState plays, plus the -1 entries as given.
    */
   private static final void preloadSounds() {
      MainCanvas.preloadSound(65544);
      MainCanvas.preloadSound(65546);
      MainCanvas.preloadSound(65547);
      MainCanvas.preloadSound(-1);
      MainCanvas.preloadSound(-1);
      MainCanvas.preloadSound(-1);
      MainCanvas.preloadSound(-1);
      MainCanvas.preloadSound(-1);
      MainCanvas.preloadSound(-1);
      MainCanvas.preloadSound(-1);
      MainCanvas.preloadSound(65548);
   }

   /**
    * Either random branch calls playSound(-1), which closes the current effect.
    */
   public static final void playMusic() {
      switch(GameWorld.randomInt(2)) {
      case 0:
         playSound(-1);
         break;
      default:
         playSound(-1);
         break;
      }

   }

   /**
    * Drops every menu form except pause (4), the replay prompt (21) and the quit confirmations
    * (24, 25), and records that the full set is gone so buildSubMenus runs at the next tips load.
    */
   private static final void clearRemovedScreens() {
      for(int i = 0; i < doScreens.length; ++i) {
         if(i != 4 && i != 24 && i != 25 && i != 21) {
            doScreens[i] = null;
         }
      }

      smStartGameIsDoScreens = false;
   }

   /**
    * Builds screens 2, 3, 4 (created once), 5 and 22 and clears inPause. Each main item's last
    * argument is the action handleScreenResult receives: 111 pane, 102 play, 112 state 1004, 10
    * help, 5 options, 22 screen 22. With buildAll the help and text screens follow.
    */
   private static final void buildMainMenu(boolean buildAll) {
      System.out.println("GS_INPAUSE = false");
      inPause = false;
      if(doScreens == null) {
         doScreens = new Form[26];
      }

      doScreens[2] = new Form();
      doScreens[2].setLayout(0, 9, 0);
      // Uses logo image 3 as the title when loaded, otherwise text 4.
      if(logoAndlabelImages[3] != null) {
         doScreens[2].setTitle(null, logoAndlabelImages[3], 1);
      } else {
         doScreens[2].setTitle(MainCanvas.getText(4), logoAndlabelImages[3], 1);
      }

      doScreens[2].setFlag(0, 0);
      doScreens[2].setFlag(6, 1);
      String promoLabel = rMGalaxyController.getLabel();
      if(promoLabel != null) {
         doScreens[2].addSpriteItem(0, 0, promoLabel, shStartIcon[2], 111);
      }

      doScreens[2].addSpriteItem(1, 0, MainCanvas.getText(5), shStartIcon[10], 102);
      doScreens[2].addSpriteItem(2, 0, MainCanvas.getText(15), shStartIcon[17], 112);
      doScreens[2].addSpriteItem(3, 0, MainCanvas.getText(7), shStartIcon[3], 10);
      doScreens[2].addSpriteItem(5, 0, MainCanvas.getText(8), shStartIcon[13], 5);
      doScreens[2].addSpriteItem(8, 0, MainCanvas.getText(14), shStartIcon[0], 22);
      doScreens[2].setSize(MainCanvas.screenWidth(), MainCanvas.screenHeight());
      doScreens[2].setFocus(0);
      doScreens[3] = new Form();
      doScreens[3].setLayout(1, 1, 3);
      doScreens[3].setFlag(2, 0);
      doScreens[3].setFlag(7, 1);
      doScreens[3].addItem(0, 1, MainCanvas.getText(13), null, -1);
      doScreens[3].setTitle(MainCanvas.getText(41), null, 1);
      doScreens[3].setSize(MainCanvas.screenWidth(), MainCanvas.screenHeight());
      if(doScreens[4] == null) {
         doScreens[4] = new Form();
      }

      buildPauseScreens();
      doScreens[5] = new Form();
      scDrawGSOnFadeOut[5] = 2;
      doScreens[5].setLayout(0, 8, 0);
      doScreens[5].setFlag(0, 0);
      doScreens[5].setFlag(5, 1);
      doScreens[5].setTitle(MainCanvas.getText(8), null, 1);
      setFormItems(doScreens[5]);
      doScreens[5].setSize(MainCanvas.screenWidth(), MainCanvas.screenHeight());
      doScreens[22] = new Form();
      doScreens[22].setLayout(1, 3, 0);
      doScreens[22].setTitle(MainCanvas.getText(14), null, 1);
      if(rMGalaxyController.getLabel() == null) {
         doScreens[22].addItem(0, 1, MainCanvas.getText(23), null, -1);
      } else {
         doScreens[22].addItem(0, 1, MainCanvas.getText(24), null, -1);
      }

      smLockIcon = Sprite.loadImage(131206, 0, 1);
      doScreens[22].addItem(1, 1, null, new Image[]{smLockIcon}, -1);
      doScreens[22].addItem(2, 1, MainCanvas.getText(25), null, -1);
      doScreens[22].setFlag(5, 1);
      scDrawGSOnFadeOut[22] = 2;
      doScreens[22].setSize(MainCanvas.screenWidth(), MainCanvas.screenHeight());
      if(buildAll) {
         buildHelpScreens();
      }

   }

   /**
    * Builds the tip forms, help topics 10 to 15 (topics return to 10, and 10 returns to 2), screen
    * 20, replay prompt 21, screen 9 and quit confirmations 24 and 25, then marks the full set as
    * present.
    */
   private static final void buildHelpScreens() {
      buildSubMenus();
      doScreens[10] = new Form();
      doScreens[10].setLayout(0, 5, 0);
      doScreens[10].setTitle(MainCanvas.getText(7), null, 1);
      doScreens[10].addItem(0, 0, MainCanvas.getText(73), null, 11);
      doScreens[10].addItem(1, 0, MainCanvas.getText(76), null, 12);
      doScreens[10].addItem(2, 0, MainCanvas.getText(74), null, 13);
      doScreens[10].addItem(3, 0, MainCanvas.getText(75), null, 14);
      doScreens[10].addItem(4, 0, MainCanvas.getText(77), null, 15);
      doScreens[10].setFlag(0, 0);
      doScreens[10].setFlag(5, 1);
      scDrawGSOnFadeOut[10] = 2;
      doScreens[10].setSize(MainCanvas.screenWidth(), MainCanvas.screenHeight());
      doScreens[10].setFocus(0);
      doScreens[11] = new Form();
      doScreens[11].setLayout(1, 1, 0);
      doScreens[11].setTitle(MainCanvas.getText(73), null, 1);
      String controls = MainCanvas.getText(67);
      String controlsText = controls + "\\n\\n" + MainCanvas.getText(68);
      doScreens[11].addItem(0, 1, controlsText, null, 0);
      scDrawGSOnFadeOut[11] = 10;
      doScreens[11].setFlag(5, 1);
      doScreens[11].setSize(MainCanvas.screenWidth(), MainCanvas.screenHeight());
      doScreens[12] = new Form();
      doScreens[12].setLayout(1, 1, 0);
      doScreens[12].setTitle(MainCanvas.getText(76), null, 1);
      doScreens[12].addItem(0, 1, MainCanvas.getText(70), null, 0);
      scDrawGSOnFadeOut[12] = 10;
      doScreens[12].setFlag(5, 1);
      doScreens[12].setSize(MainCanvas.screenWidth(), MainCanvas.screenHeight());
      doScreens[13] = new Form();
      doScreens[13].setLayout(1, 1, 0);
      doScreens[13].setTitle(MainCanvas.getText(74), null, 1);
      doScreens[13].addItem(0, 1, MainCanvas.getText(71), null, 0);
      scDrawGSOnFadeOut[13] = 10;
      doScreens[13].setFlag(5, 1);
      doScreens[13].setSize(MainCanvas.screenWidth(), MainCanvas.screenHeight());
      doScreens[14] = new Form();
      doScreens[14].setLayout(1, 1, 0);
      doScreens[14].setTitle(MainCanvas.getText(75), null, 1);
      doScreens[14].addItem(0, 1, MainCanvas.getText(72), null, 0);
      scDrawGSOnFadeOut[14] = 10;
      doScreens[14].setFlag(5, 1);
      doScreens[14].setSize(MainCanvas.screenWidth(), MainCanvas.screenHeight());
      doScreens[15] = new Form();
      doScreens[15].setLayout(1, 1, 0);
      doScreens[15].setTitle(MainCanvas.getText(77), null, 1);
      doScreens[15].addItem(0, 1, MainCanvas.getText(69), null, 0);
      scDrawGSOnFadeOut[15] = 10;
      doScreens[15].setFlag(5, 1);
      doScreens[15].setSize(MainCanvas.screenWidth(), MainCanvas.screenHeight());
      doScreens[20] = new Form();
      doScreens[20].setLayout(1, 1, 3);
      doScreens[20].setTitle(MainCanvas.getText(16), null, 1);
      doScreens[20].addItem(0, 1, MainCanvas.getText(17), null, 0);
      scDrawGSOnFadeOut[20] = 5;
      doScreens[20].setFlag(2, 0);
      doScreens[20].setFlag(7, 1);
      doScreens[20].setSize(MainCanvas.screenWidth(), MainCanvas.screenHeight());
      doScreens[21] = createTextScreen(null, MainCanvas.getText(78));
      doScreens[21].setFlag(2, 0);
      doScreens[21].setFlag(7, 1);
      doScreens[9] = new Form();
      doScreens[9].setLayout(1, 3, 3);
      doScreens[9].addItem(0, 1, MainCanvas.getText(126), null, -1);
      doScreens[9].setFlag(5, 1);
      scDrawGSOnFadeOut[9] = 2;
      doScreens[9].setSize(MainCanvas.screenWidth(), MainCanvas.screenHeight());
      doScreens[24] = new Form();
      doScreens[24].setLayout(1, 1, 3);
      doScreens[24].setTitle(MainCanvas.getText(10), null, 1);
      doScreens[24].addItem(0, 1, MainCanvas.getText(122), null, 0);
      scDrawGSOnFadeOut[24] = 4;
      doScreens[24].setFlag(2, 0);
      doScreens[24].setFlag(7, 1);
      doScreens[24].setSize(MainCanvas.screenWidth(), MainCanvas.screenHeight());
      doScreens[25] = new Form();
      doScreens[25].setLayout(1, 1, 3);
      doScreens[25].setTitle(MainCanvas.getText(10), null, 1);
      doScreens[25].addItem(0, 1, MainCanvas.getText(123), null, 0);
      scDrawGSOnFadeOut[25] = 4;
      doScreens[25].setFlag(2, 0);
      doScreens[25].setFlag(7, 1);
      doScreens[25].setSize(MainCanvas.screenWidth(), MainCanvas.screenHeight());
      smStartGameIsDoScreens = true;
      refreshSoundOptions();
      MainCanvas.clearSoftKeys();
   }

   /**
    * Tip forms 16 to 19 share one layout through createTextScreen; 18 holds empty text.
    */
   private static void buildSubMenus() {
      doScreens[18] = createTextScreen(null, "");
      doScreens[17] = createTextScreen(null, MainCanvas.getText(65));
      doScreens[17].setFlag(2, 0);
      doScreens[17].setFlag(7, 1);
      doScreens[19] = createTextScreen(null, MainCanvas.getText(124));
      doScreens[19].setFlag(2, 0);
      doScreens[19].setFlag(7, 1);
      doScreens[16] = createTextScreen(null, MainCanvas.getText(17));
      doScreens[16].setFlag(2, 0);
      doScreens[16].setFlag(7, 1);
   }

   /**
    * Adds the volume option (option 3, action 106) to a menu; the pause menu also gets a quit item
    * (113) only when the old state is 1001 or 1002, and any other menu gets the item that opens
    * screen 20.
    */
   private static final void setFormItems(Renderer screen) {
      if(screen == null) {
         return;
      }

      Form form = (Form)screen;
      form.addOption(3, MainCanvas.getText(30), shStartIcon[8], 0, 5, 106);
      form.setValue(3, MainCanvas.getEffectVolume());
      if(doScreens[4] == form && (smOldGameState == 1001 || smOldGameState == 1002)) {
         doScreens[4].addSpriteItem(6, 0, MainCanvas.getText(9), shStartIcon[12], 113);
      }

      if(doScreens[4] != form) {
         form.addSpriteItem(6, 0, MainCanvas.getText(16), shStartIcon[11], 20);
      }

   }

   /**
    * Rebuilds pause screen 4 only when it already exists. If the last state was the menu itself,
    * the kept game state is restored first; resume (108) appears only when there is a game state
    * to return to.
    */
   public static final void buildPauseScreens() {
      System.out.println("smOldGameState====" + smOldGameState);
      System.out.println("smLoseProgressOldState====" + smLoseProgressOldState);
      System.out.println("smPauseOldState====" + smPauseOldState);
      if(doScreens != null && doScreens[4] != null) {
         if(smOldGameState == 0) {
            smOldGameState = smLoseProgressOldState;
            smOldGameState = smPauseOldState;
         }

         doScreens[4] = new Form();
         scDrawGSOnFadeOut[4] = 2;
         doScreens[4].setLayout(0, 9, 0);
         doScreens[4].setFlag(0, 0);
         doScreens[4].setFlag(13, 1);
         doScreens[4].setTitle(MainCanvas.getText(43), null, 1);
         if(inPause) {
            smPauseOldState = smOldGameState;
         }

         if(smOldGameState != 0) {
            doScreens[4].addSpriteItem(0, 0, MainCanvas.getText(6), shStartIcon[1], 108);
         }

         doScreens[4].addSpriteItem(2, 0, MainCanvas.getText(7), shStartIcon[3], 10);
         setFormItems(doScreens[4]);
         doScreens[4].setSize(MainCanvas.screenWidth(), MainCanvas.screenHeight());
         refreshSoundOptions();
         return;
      }
   }

   /**
    * Creates the screen arrays and start screen 1 with its picture and text 33; runs in boot step
    * 80.
    */
   private static final void buildStartScreen() {
      logoAndlabelImages = new Image[6];
      logoAndlabelImages[2] = Sprite.loadImage(131197, 0, 1);
      doScreens = new Form[26];
      scDrawGSOnFadeOut = new int[26];
      doScreens[1] = new Form();
      doScreens[1].setLayout(1, 2, 3);
      doScreens[1].setFlag(2, 0);
      doScreens[1].setFlag(7, 1);
      doScreens[1].addItem(0, 1, null, new Image[]{logoAndlabelImages[2]}, -1);
      doScreens[1].addItem(1, 1, MainCanvas.getText(33), null, -1);
      doScreens[1].setMode(1);
      doScreens[1].setSize(MainCanvas.screenWidth(), MainCanvas.screenHeight());
   }

   /**
    * Drops play data and sprites of both play modes and GameWorld's cache before a new load or a
    * quit.
    */
   private static final void resetWorld() {
      LinkWorldCalculations.levelData = null;
      LinkWorldCalculations.runData = null;
      LinkWorldCalculations.objectData = null;
      if(LinkWorldCalculations.objectSprites != null) {
         for(int i = 0; i < LinkWorldCalculations.objectSprites.length; ++i) {
            LinkWorldCalculations.objectSprites[i] = null;
         }
      }

      if(AchievementController.fieldSprites != null) {
         for(int i = 0; i < AchievementController.fieldSprites.length; ++i) {
            AchievementController.fieldSprites[i] = null;
         }
      }

      GameWorld.playerUnits = null;
      GameWorld.clearCache();
      AchievementController.fishData = null;
   }

   /**
    * Drops map and dialog objects, map data and level tables; the quit sequence in state 5 uses
    * it.
    */
   private static final void clearWorldData() {
      doDialog = null;
      doRankDialog = null;
      LinkWorldCalculations.introForm = null;
      mapSprites = null;
      shHero = null;
      GameWorld.mapData = null;
      GameWorld.mapTiles = null;
      GameWorld.unitSprites = null;
      GameWorld.resetLevel();
      GameWorld.extraData = null;
      GameWorld.cachedLabels = null;
      sPromptWarning = null;
   }

   /**
    * Frees every loaded slot (status 2) but leaves requests (1) intact, and drops the map and hero
    * sprites and the HUD icon.
    */
   private static final void unloadLevelSprites() {
      for(int i = 0; i < 149; ++i) {
         if(smLoadedStats[i] != 0 && smLoadedStats[i] != 1) {
            smLoadedStats[i] = 0;
            smLoadedSprites[i] = null;
         }
      }

      mapSprites = null;
      shHero = null;
      GameWorld.hudIcon = null;
   }

   /**
    * Queues a switch to state through the loader. Music stops; after unloadLevelSprites and the
    * next loop every slot is 0, so each slot listed below is counted and loaded again even if it
    * was in memory, and a slot listed twice counts once. With no slots the target is entered
    * directly and loadStateAssets does not run for it.
    */
   public static void loadStateResources(int state) {
      SoundsPlayer.setMusicEnabled(false);
      unloadLevelSprites();

      for(int i = 0; i < 149; ++i) {
         if(smLoadedStats[i] != 2) {
            smLoadedStats[i] = 0;
         }
      }

      switch(state) {
      case 3:
         smLoadedStats[116] = 1;
         smLoadedStats[117] = 1;
         smLoadedStats[118] = 1;
         smLoadedStats[119] = 1;
         smLoadedStats[120] = 1;
         smLoadedStats[121] = 1;
         smLoadedStats[122] = 1;
         smLoadedStats[123] = 1;
         smLoadedStats[124] = 1;
         break;
      case 7:
      case 9:
         buildSubMenus();
         break;
      case 8:
         smLoadedStats[147] = 1;
         break;
      // Map states also restart the reveal clock.
      case 13:
      case 20:
      case 22:
         GameWorld.clearCache();
         GameWorld.mapTiles = null;
         sScrollTime = 0;
         smLoadedStats[72] = 1;
         smLoadedStats[73] = 1;
         smLoadedStats[50] = 1;
         smLoadedStats[78] = 1;
         smLoadedStats[33] = 1;
         smLoadedStats[148] = 1;
         smLoadedStats[27] = 1;
         smLoadedStats[78] = 1;
         smLoadedStats[33] = 1;
         smLoadedStats[81] = 1;
         smLoadedStats[82] = 1;
         smLoadedStats[84] = 1;
         smLoadedStats[85] = 1;
         smLoadedStats[89] = 1;
         smLoadedStats[83] = 1;
         smLoadedStats[86] = 1;
         smLoadedStats[90] = 1;
         smLoadedStats[12] = 1;
         smLoadedStats[87] = 1;
         smLoadedStats[88] = 1;
         smLoadedStats[136] = 1;
         smLoadedStats[137] = 1;
         smLoadedStats[138] = 1;
         smLoadedStats[139] = 1;
         smLoadedStats[91] = 1;
         smLoadedStats[92] = 1;
         smLoadedStats[93] = 1;
         smLoadedStats[94] = 1;
         smLoadedStats[53] = 1;
         smLoadedStats[52] = 1;
         smLoadedStats[51] = 1;
         smLoadedStats[55] = 1;
         smLoadedStats[54] = 1;
         smLoadedStats[95] = 1;
         break;
      case 1001:
         GameWorld.clearCache();
         GameWorld.mapTiles = null;
         smLoadedStats[19] = 1;
         smLoadedStats[78] = 1;
         smLoadedStats[33] = 1;
         smLoadedStats[23] = 1;
         smLoadedStats[22] = 1;
         smLoadedStats[81] = 1;
         smLoadedStats[82] = 1;
         smLoadedStats[73] = 1;
         smLoadedStats[56] = 1;
         smLoadedStats[57] = 1;
         smLoadedStats[61] = 1;
         smLoadedStats[45] = 1;
         smLoadedStats[69] = 1;
         smLoadedStats[75] = 1;
         smLoadedStats[76] = 1;
         smLoadedStats[59] = 1;
         smLoadedStats[61] = 1;
         smLoadedStats[62] = 1;
         smLoadedStats[58] = 1;
         smLoadedStats[50] = 1;
         smLoadedStats[79] = 1;
         smLoadedStats[80] = 1;
         smLoadedStats[70] = 1;
         smLoadedStats[71] = 1;
         smLoadedStats[72] = 1;
         smLoadedStats[113] = 1;
         smLoadedStats[115] = 1;
         smLoadedStats[114] = 1;
         smLoadedStats[37] = 1;
         smLoadedStats[68] = 1;
         smLoadedStats[63] = 1;
         smLoadedStats[67] = 1;
         smLoadedStats[48] = 1;
         smLoadedStats[31] = 1;
         smLoadedStats[20] = 1;
         smLoadedStats[34] = 1;
         smLoadedStats[1] = 1;
         smLoadedStats[30] = 1;
         smLoadedStats[29] = 1;
         smLoadedStats[28] = 1;
         smLoadedStats[24] = 1;
         smLoadedStats[74] = 1;
         smLoadedStats[130] = 1;
         smLoadedStats[131] = 1;
         smLoadedStats[148] = 1;
         smLoadedStats[32] = 1;
         smLoadedStats[53] = 1;
         smLoadedStats[52] = 1;
         smLoadedStats[51] = 1;
         smLoadedStats[55] = 1;
         smLoadedStats[54] = 1;
         break;
      case 1002:
         GameWorld.clearCache();
         GameWorld.mapTiles = null;
         smLoadedStats[4] = 1;
         smLoadedStats[3] = 1;
         smLoadedStats[7] = 1;
         smLoadedStats[6] = 1;
         smLoadedStats[10] = 1;
         smLoadedStats[9] = 1;
         smLoadedStats[38] = 1;
         smLoadedStats[146] = 1;
         smLoadedStats[39] = 1;
         smLoadedStats[40] = 1;
         smLoadedStats[41] = 1;
         smLoadedStats[42] = 1;
         smLoadedStats[43] = 1;
         smLoadedStats[44] = 1;
         smLoadedStats[2] = 1;
         smLoadedStats[45] = 1;
         smLoadedStats[77] = 1;
         smLoadedStats[46] = 1;
         smLoadedStats[47] = 1;
         smLoadedStats[35] = 1;
         smLoadedStats[36] = 1;
         smLoadedStats[49] = 1;
         smLoadedStats[67] = 1;
         smLoadedStats[60] = 1;
         smLoadedStats[78] = 1;
         smLoadedStats[148] = 1;
         smLoadedStats[26] = 1;
         smLoadedStats[19] = 1;
         smLoadedStats[32] = 1;
         smLoadedStats[79] = 1;
         smLoadedStats[80] = 1;
         smLoadedStats[65] = 1;
         smLoadedStats[34] = 1;
         smLoadedStats[64] = 1;
         smLoadedStats[66] = 1;
         smLoadedStats[13] = 1;
         smLoadedStats[14] = 1;
         smLoadedStats[15] = 1;
         smLoadedStats[16] = 1;
         smLoadedStats[17] = 1;
         smLoadedStats[48] = 1;
         smLoadedStats[63] = 1;
         smLoadedStats[22] = 1;
         smLoadedStats[30] = 1;
         smLoadedStats[29] = 1;
         smLoadedStats[28] = 1;
         smLoadedStats[68] = 1;
         smLoadedStats[25] = 1;
         smLoadedStats[21] = 1;
         // Backdrop slots follow the level's column 5, matching the themes in showMenuSprites.
         if(GameWorld.mapData[smSelectedLevel][5] == 0) {
            smLoadedStats[126] = 1;
            smLoadedStats[125] = 1;
         } else if(GameWorld.mapData[smSelectedLevel][5] == 1) {
            smLoadedStats[128] = 1;
            smLoadedStats[127] = 1;
         } else {
            smLoadedStats[129] = 1;
         }

         smLoadedStats[18] = 1;
         smLoadedStats[5] = 1;
         smLoadedStats[8] = 1;
         smLoadedStats[11] = 1;
         break;
      case 1004:
         smLoadedStats[95] = 1;
         smLoadedStats[109] = 1;
         smLoadedStats[111] = 1;
         smLoadedStats[110] = 1;
         smLoadedStats[112] = 1;
         smLoadedStats[140] = 1;
         smLoadedStats[141] = 1;
         smLoadedStats[143] = 1;
         smLoadedStats[142] = 1;
         smLoadedStats[145] = 1;
         smLoadedStats[144] = 1;
         smLoadedStats[127] = 1;
         smLoadedStats[128] = 1;
         smLoadedStats[101] = 1;
         smLoadedStats[102] = 1;
         smLoadedStats[103] = 1;
         smLoadedStats[104] = 1;
         smLoadedStats[105] = 1;
         smLoadedStats[106] = 1;
         smLoadedStats[107] = 1;
         smLoadedStats[108] = 1;
         smLoadedStats[97] = 1;
         smLoadedStats[98] = 1;
         smLoadedStats[99] = 1;
         smLoadedStats[100] = 1;
         smLoadedStats[96] = 1;
         smLoadedStats[78] = 1;
         smLoadedStats[33] = 1;
         smLoadedStats[27] = 1;
         break;
      default:
         break;
      }

      smLoadingTotal = 0;

      for(int i = 0; i < 149; ++i) {
         if(smLoadedStats[i] == 1) {
            ++smLoadingTotal;
         }
      }

      // Resets the loader so state 1000 starts with its setup frames at slot 0 and waits for the
      // bar to be painted.
      smLoadTimer = 0;
      smLoadingProgress = 0;
      smLoadSlot = 0;
      smDrawLoadBar = false;
      smLoadingPhase = state;
      if(smLoadingTotal == 0) {
         setNextState(smLoadingPhase);
      } else {
         setNextState(1000);
      }

   }

   /**
    * Column 2 (play, 1001) or column 3 (1002) of the selected level for the loading phase, using
    * level 1 when the index is 0; -1 in other phases.
    */
   public static int getLevelStat() {
      switch(smLoadingPhase) {
      case 1001:
         if(smSelectedLevel > 0) {
            return GameWorld.mapData[smSelectedLevel][2];
         }

         return GameWorld.mapData[1][2];
      case 1002:
         if(smSelectedLevel > 0) {
            return GameWorld.mapData[smSelectedLevel][3];
         }

         return GameWorld.mapData[1][3];
      default:
         return -1;
      }
   }

   /**
    * Text form in the middle: 5 px margins, from a quarter of the height down through half of it.
    */
   public static Form createTextScreen(String title, String text) {
      Form form = new Form();
      form.setLayout(1, 2, 0);
      if(title != null) {
         form.setTitle(title, null, 1);
      }

      form.addItem(1, 1, text, null, -1);
      form.setMode(2);
      form.setFlag(1, 0);
      layoutScreen(form, 5, smScreenHeight >> 2, smScreenWidth - 10, smScreenHeight >> 1);
      return form;
   }

   /**
    * Creates the shared text box: one line of font 1 tall plus 10 px, placed by getMessageY,
    * starting hidden.
    */
   public static void createTextBox() {
      doTextBox = new Form();
      doTextBox.setLayout(1, 0, 0);
      doTextBox.setTitle("", null, 1);
      doTextBox.setMode(8);
      doTextBox.setBounds(0, getMessageY(), smScreenWidth, smScreenHeight);
      int padding = 2;
      doTextBox.setFonts(smFonts[1], null, null);
      smTextBoxHeight = smFonts[1].getHeight() + 8 + padding;
      doTextBox.setSelectable(0);
      smTextBoxState = 0;
      smTextBoxAlpha = 0;
   }

   /**
    * Changes the box text and places it again; the phase is left unchanged.
    */
   public static void showTextBox(String text) {
      doTextBox.setTitle(text, null, 1);
      doTextBox.setBounds(0, getMessageY(), smScreenWidth, smScreenHeight);
      doTextBox.setSelectable(0);
   }

   /**
    * Starts sliding the box in from alpha 0.
    */
   public static final void fadeInMessage() {
      smTextBoxAlpha = 0;
      smTextBoxState = 1;
   }

   /**
    * Starts sliding out only when the box is sliding in or shown.
    */
   public static final void hideTextBox() {
      if(smTextBoxState == 1 || smTextBoxState == 2) {
         smTextBoxState = 3;
      }

   }

   /**
    * While sliding, alpha runs 0 to 1020 and >> 2 maps it to 0 to 255; the shown phase passes 255
    * so the text is drawn.
    */
   public static final void drawMessageBox(Graphics g) {
      if(smTextBoxState == 0) {
         return;
      }

      drawTextPanel(g, doTextBox, smTextBoxState != 2 ? smTextBoxAlpha >> 2 : 255);
   }

   /**
    * Box top: one font line plus the box height above the bottom edge.
    */
   public static final int getMessageY() {
      return smScreenHeight - MainCanvas.getFontHeight() - smTextBoxHeight;
   }

   // text box states: 0 hidden, 1 sliding in, 2 shown, 3 sliding out
   public static final void updateMessageBox(int deltaTime) {
      // Sliding in ends past 1020 ms, switching to shown with alpha 0. While shown, a non-zero
      // alpha counts up past 256 for the height pulse and then returns to 0. Sliding out counts
      // alpha down; from the shown phase it starts at 0, so the box hides on the next update.
      switch(smTextBoxState) {
      case 0:
         return;
      case 1:
         smTextBoxAlpha += deltaTime;
         if(smTextBoxAlpha > 1020) {
            smTextBoxAlpha = 0;
            smTextBoxState = 2;
         }
         break;
      case 2:
         if(smTextBoxAlpha != 0) {
            smTextBoxAlpha += deltaTime;
            if(smTextBoxAlpha > 256) {
               smTextBoxAlpha = 0;
            }
         }
         break;
      case 3:
         smTextBoxAlpha -= deltaTime;
         if(smTextBoxAlpha < 0) {
            smTextBoxAlpha = 0;
            smTextBoxState = 0;
         }
         break;
      default:
         break;
      }

      doTextBox.update(deltaTime);
   }

   /**
    * Draws the text box: white body, frame tiles along the top and bottom, and the text only at
    * full alpha; alpha 0 draws nothing.
    */
   public static final void drawTextPanel(Graphics g, Form panel, int alpha) {
      if(alpha == 0) {
         return;
      }

      int panelWidth = panel.getWidth();
      int boxHeight = DCTuxedo.smTextBoxHeight;
      int panelX = panel.getX();
      int panelY = panel.getY() - 4;
      GameWorld.frameSprite.play(0, 0, false);
      GameWorld.frameSprite.setFrame(0);
      short tileWidth = GameWorld.frameSprite.getFrameData()[GameWorld.frameSprite.getFrameOffset() + 4];
      g.setClip(0, 0, smScreenWidth, smScreenHeight);
      int slideX = 0;
      // Slide offset: sliding in starts one screen width to the right and reaches 0 at 256, so at
      // alpha 128 on a 240-wide screen it is 120; sliding out moves left the same way.
      if(alpha != 255) {
         switch(smTextBoxState) {
         case 1:
            slideX = smScreenWidth - (smScreenWidth * alpha >> 8);
            break;
         case 3:
            slideX = -smScreenWidth + (smScreenWidth * alpha >> 8);
            break;
         default:
            break;
         }
      }

      if(smTextBoxState == 2 && smTextBoxAlpha != 0) {
         // Height pulse: h/2 + |a - 128| * h / 256, full height at a = 0 or 256 and half at 128;
         // alpha 254 keeps the text hidden while it pulses.
         boxHeight = (boxHeight >> 1) + (Math.abs(smTextBoxAlpha - 128) * boxHeight >> 8);
         alpha = 254;
      }

      g.setColor(16777215);
      g.fillRect(slideX + panelX, panelY + 1, panelWidth, boxHeight - 1);
      int panelRight = panelX + panelWidth;

      // The last tile is pulled back to end exactly at the right edge, and the loop then exits.
      for(int x = panelX; x < panelRight; x += tileWidth) {
         if(x + tileWidth > panelRight) {
            x = panelRight - tileWidth;
         }

         GameWorld.frameSprite.setFrame(0);
         GameWorld.frameSprite.drawAt(g, slideX + x, panelY);
         GameWorld.frameSprite.setFrame(4);
         GameWorld.frameSprite.drawAt(g, slideX + x, panelY + boxHeight);
      }

      if(alpha == 255) {
         g.setClip(0, 0, smScreenWidth, smScreenHeight);
         panel.drawContent(g);
      }

   }

   /**
    * Steps the unlock dialog by phase; the message box is advanced before and after, so it
    * animates twice per update here.
    */
   public static final void updateDialog(int deltaTime) {
      updateMessageBox(deltaTime);
      switch(smDialogState) {
      case 0:
         smDialogTimer += deltaTime;
         if(smDialogTimer > 500) {
            setDialogState(1);
         }
         break;
      case 1:
         smDialogTimer += deltaTime;
         doDialog.update(deltaTime);
         break;
      case 2:
         smDialogTimer += deltaTime;
         if(smDialogTimer > 1000) {
            setDialogState(3);
         }

         doRankDialog.update(deltaTime);
         break;
      case 3:
         smDialogTimer += deltaTime;
         doRankDialog.update(deltaTime);
         break;
      case 4:
         smDialogTimer += deltaTime;
         if(smDialogTimer > 1000) {
            setDialogState(1);
         }

         doRankDialog.update(deltaTime);
         break;
      case 5:
         smDialogTimer += deltaTime;
         if(smDialogTimer > 500) {
            setNextState(13);
         }
         break;
      default:
         doDialog.update(deltaTime);
         break;
      }

      updateMessageBox(deltaTime);
   }

   /**
    * Map behind, then the ability menu or the rank dialog with a phase-dependent timer argument,
    * then the message box.
    */
   private static final void drawDialog(Graphics g) {
      drawWorld(g);
      switch(smDialogState) {
      case 2:
         GameWorld.drawScreenPanel(g, doRankDialog, 1001);
         break;
      case 3:
         GameWorld.drawScreenPanel(g, doRankDialog, smDialogTimer);
         break;
      case 4:
         GameWorld.drawScreenPanel(g, doRankDialog, 10001 - smDialogTimer);
         break;
      default:
         GameWorld.drawScreenPanel(g, doDialog, 1001);
         break;
      }

      drawMessageBox(g);
   }

   /**
    * Each phase change restarts the message slide with the highlighted ability's text and resets
    * the timer; phases 3 and 1 also reset their forms.
    */
   private static final void setDialogState(int state) {
      fadeInMessage();
      showTextBox(MainCanvas.getText(getAbilityTextId(doDialog.getSelected())));
      if(state == 3) {
         doRankDialog.reset();
      } else if(state == 1) {
         doDialog.reset();
      }

      smDialogTimer = 0;
      smDialogState = (byte)state;
   }

   /**
    * Sets bit 1 << ability for entries 0 to 8 (3 gives 8) and counts one more unlock, also for any
    * other entry.
    */
   public static final void unlockAbility(int ability) {
      switch(ability) {
      case 0:
         smNextAbility = AchievementController.setFlag(smNextAbility, 1);
         break;
      case 1:
         smNextAbility = AchievementController.setFlag(smNextAbility, 2);
         break;
      case 2:
         smNextAbility = AchievementController.setFlag(smNextAbility, 4);
         break;
      case 3:
         smNextAbility = AchievementController.setFlag(smNextAbility, 8);
         break;
      case 4:
         smNextAbility = AchievementController.setFlag(smNextAbility, 16);
         break;
      case 5:
         smNextAbility = AchievementController.setFlag(smNextAbility, 32);
         break;
      case 6:
         smNextAbility = AchievementController.setFlag(smNextAbility, 64);
         break;
      case 7:
         smNextAbility = AchievementController.setFlag(smNextAbility, 128);
         break;
      case 8:
         smNextAbility = AchievementController.setFlag(smNextAbility, 256);
         break;
      default:
         break;
      }

      ++smNextUnlockLevel;
   }

   /**
    * Description text id for each dialog entry; 0 for any other.
    */
   private static final int getAbilityTextId(int upgradeMenuIndex) {
      switch(upgradeMenuIndex) {
      case 0:
         return 48;
      case 1:
         return 50;
      case 2:
         return 52;
      case 3:
         return 56;
      case 4:
         return 54;
      case 5:
         return 58;
      case 6:
         return 60;
      case 7:
         return 64;
      case 8:
         return 62;
      default:
         return 0;
      }
   }

   /**
    * Builds the unlock dialog: each row offers the first locked ability of a group (0 or 7, 1 or
    * 2, 3, 4 or 6, 5 or 8), with 7, 5 and 8 needing a higher difficulty. Item ids equal ability
    * indexes. Height is half the screen, cut to fit above the message box and centred in what is
    * left: with the box at 280 on a 320-high screen, 160 px at y = (275 - 160) >> 1 = 57.
    */
   public static final void showUnlockMenu() {
      GameWorld.unlockMenuShown = true;
      doDialog = new Form();
      doDialog.bgColor = 9688060;
      doDialog.setLayout(0, 9, 0);
      doDialog.setTitle(MainCanvas.getText(46), null, 1);
      doDialog.setSelectable(0);
      if(!AchievementController.hasFlag(smNextAbility, 1)) {
         doDialog.addSpriteItem(0, 0, MainCanvas.getText(47), loadSpriteUnlock(393305), 0);
      } else if(sDifficulty >= 2 && !AchievementController.hasFlag(smNextAbility, 128)) {
         doDialog.addSpriteItem(7, 0, MainCanvas.getText(63), loadSpriteUnlock(393311), 7);
      }

      if(!AchievementController.hasFlag(smNextAbility, 2)) {
         doDialog.addSpriteItem(1, 0, MainCanvas.getText(49), loadSpriteUnlock(393307), 1);
      } else if(!AchievementController.hasFlag(smNextAbility, 4)) {
         doDialog.addSpriteItem(2, 0, MainCanvas.getText(51), loadSpriteUnlock(393299), 2);
      }

      if(!AchievementController.hasFlag(smNextAbility, 8)) {
         doDialog.addSpriteItem(3, 0, MainCanvas.getText(55), loadSpriteUnlock(393303), 3);
      }

      if(!AchievementController.hasFlag(smNextAbility, 16)) {
         doDialog.addSpriteItem(4, 0, MainCanvas.getText(53), loadSpriteUnlock(393309), 4);
      } else if(!AchievementController.hasFlag(smNextAbility, 64)) {
         doDialog.addSpriteItem(6, 0, MainCanvas.getText(59), loadSpriteUnlock(393297), 6);
      }

      if(sDifficulty >= 2) {
         if(!AchievementController.hasFlag(smNextAbility, 32)) {
            doDialog.addSpriteItem(5, 0, MainCanvas.getText(57), loadSpriteUnlock(393313), 5);
         } else if(sDifficulty >= 3 && !AchievementController.hasFlag(smNextAbility, 256)) {
            doDialog.addSpriteItem(8, 0, MainCanvas.getText(61), loadSpriteUnlock(393301), 8);
         }
      }

      doDialog.setMode(2);
      doDialog.setFocus(0);
      int selected = doDialog.getSelected();
      upgradeMenuLastSelection = selected;
      showTextBox(MainCanvas.getText(getAbilityTextId(selected)));
      int height = smScreenHeight >> 1;
      int padding = 5;
      int remainingSpaceforUnlockBox = getMessageY() - padding;
      System.out.println("remainingSpaceforUnlockBox = " + remainingSpaceforUnlockBox);
      if(remainingSpaceforUnlockBox < height) {
         height = remainingSpaceforUnlockBox;
      }

      int y = remainingSpaceforUnlockBox == height ? 0 : remainingSpaceforUnlockBox - height >> 1;
      layoutScreen(doDialog, padding, y, smScreenWidth - 10, height);
      doDialog.setFlag(201, 0);
      doDialog.setFlag(-1, 1);
      setDialogState(1);
   }

   /**
    * Star counter against the next threshold; while the countdown runs it shows only in the second
    * half of each 2000 ms cycle.
    */
   public static void drawCountdown(Graphics g) {
      int limit = getPassedToSmallLevelsLimit();
      if(smCountdownTimer == -1 || smCountdownTimer % 2000 > 1000) {
         GameWorld.drawHudLabel(g, totalPassedSmallLevels, limit, false, GameWorld.hudIcon);
      }

   }

   /**
    * Scores a finished level. Type 0 uses play results, 1 uses mode 1002 results; a better star
    * count replaces the old one in the star total and is stored as stars + 1, and a higher score
    * replaces the best. Type 2 stores 5 when any star is earned. Then the unlock dialog opens if
    * the threshold is met, else a hint shows and the map reloads; the hero goes idle.
    */
   public static void endLevel(int endType) {
      // Old stars from the stored value: 4 gives 3, while 0 and 1 give 0 after the floor.
      int oldStars = scLevelStars[smSelectedLevel] - 2 + 1;
      if(oldStars < 0) {
         oldStars = 0;
      }

      byte newStars = 0;
      if(endType == 0) {
         newStars = GameWorld.calcScore(GameWorld.getRunGood(), GameWorld.scoreTarget, GameWorld.getRunBad());
         if(newStars > oldStars) {
            totalPassedSmallLevels -= oldStars;
            totalPassedSmallLevels += newStars;
            scLevelStars[smSelectedLevel] = (byte)(2 + newStars - 1);
         }

         totalPassed += newStars;
         // Play score is 5 per good result; mode 1002 weights its bonuses 1, 5, 10, 15 and 20,
         // units taken 5, and the first-part score 10.
         int score = GameWorld.getRunGood() * 5;
         if(score > smBestScore[smSelectedLevel]) {
            smBestScore[smSelectedLevel] = score;
            int totalScore = 0;

            for(int i = 0; i < smBestScore.length; ++i) {
               totalScore += smBestScore[i];
            }
         }
      } else if(endType == 1) {
         newStars = GameWorld.calcScore(GameWorld.getUnitsTaken(), GameWorld.scoreTarget, GameWorld.getUnitsLeft());
         if(newStars > oldStars) {
            totalPassedSmallLevels -= oldStars;
            totalPassedSmallLevels += newStars;
            scLevelStars[smSelectedLevel] = (byte)(2 + newStars - 1);
         }

         totalPassed += newStars;
         int score = GameWorld.bonusA * 1 + GameWorld.getUnitsTaken() * 5 + GameWorld.bonusB * 10 + GameWorld.bonusC * 15 + GameWorld.bonusD * 20 + AchievementController.firstPartScore * 10;
         if(score > smBestScore[smSelectedLevel]) {
            smBestScore[smSelectedLevel] = score;
            int totalScore = 0;

            for(int i = 0; i < smBestScore.length; ++i) {
               totalScore += smBestScore[i];
            }
         }
      } else if(endType == 2) {
         newStars = GameWorld.calcScore(GameWorld.getUnitsTaken(), GameWorld.scoreTarget, GameWorld.getUnitsLeft());
         if(newStars > 0) {
            scLevelStars[smSelectedLevel] = 5;
         }
      }

      smCountdownTimer = -1;
      smTextBoxAlpha = 0;
      smTextBoxState = 0;
      if(isCheckpassedSmallLevelsLimit() && getPassedToSmallLevelsLimit() <= totalPassedSmallLevels) {
         loadStateResources(20);
      } else {
         showLevelHintOrNext(newStars);
         loadStateResources(13);
      }

      if(shHero != null) {
         shHero.play(2, -1, false);
      }

      smHeroState = -1;
   }

   /**
    * Shows at most one hint: the once-only hint 27 when stars were earned and the node in column 9
    * is of type 2 and is not node 39; else the first-level hint while level 1 is uncompleted; else
    * once, with 1 to 4 stars, hint 12 with the stars still needed and the blinking counter.
    */
   private static final void showLevelHintOrNext(int stars) {
      if(!smShowLevelHint[27] && stars != 0 && GameWorld.mapData[smSelectedLevel][9] != 0 && GameWorld.mapData[GameWorld.mapData[smSelectedLevel][9]][4] == 2 && GameWorld.mapData[smSelectedLevel][9] != 39) {
         showTextBox(MainCanvas.getText(93));
         fadeInMessage();
         smShowLevelHint[27] = true;
      } else if(scLevelStars[1] < 2) {
         if(smSelectedLevel != 39) {
            showTextBox(MainCanvas.getText(83));
         } else {
            showTextBox(MainCanvas.getText(82));
         }

         fadeInMessage();
         smTextBoxVisible = true;
      } else if(!smShowLevelHint[12] && totalPassedSmallLevels >= 1 && totalPassedSmallLevels < 5) {
         showTextBox(MainCanvas.formatString(MainCanvas.getText(84), new String[]{Integer.toString(getPassedToSmallLevelsLimit() - totalPassedSmallLevels)}));
         fadeInMessage();
         smShowLevelHint[12] = true;
         smCountdownTimer = 1;
      }

   }

   /**
    * Four-frame set of one image, with a different last frame for three ids; -1 gives null.
    */
   public static final Sprite loadSpriteUnlock(int spriteId) {
      if(spriteId != -1) {
         int lastFrameId = spriteId;
         if(spriteId == 131147) {
            lastFrameId = 131074;
         } else if(spriteId == 131300) {
            lastFrameId = 131302;
         } else if(spriteId == 131265) {
            lastFrameId = 131108;
         }

         return new Sprite(Sprite.loadFrameSet(new int[]{spriteId, spriteId, spriteId, lastFrameId}), false);
      }

      return null;
   }

   /**
    * Covers the screen in bands with wavy edges that recede as progress goes from 0 to 256. Mode 0
    * draws 5 px rows from the left, each w - progress * (w + wobble) >> 8 wide; mode 1 draws 4 px
    * columns up from the bottom. wobble is sin(phase) * amplitude >> 10, with phase stepping per
    * band from the style's seed.
    */
   public static final void drawWind(Graphics g, int progress, int style) {
      int mode = 0;
      int seed = 0;
      int amplitude = 20;
      int step = 3;
      if(style == 1) {
         step = 2;
         amplitude = 40;
         seed = 256;
      } else if(style == 2) {
         step = 10;
         amplitude = 10;
         seed = 24;
      } else if(style == 3) {
         step = 1;
         amplitude = 60;
         seed = 43;
         mode = 1;
      } else if(style == 4) {
         step = 2;
         amplitude = 14;
         seed = 18;
      }

      int stripWidth = 4;
      int stripHeight = 5;
      int screenWidth = DCTuxedo.smScreenWidth;
      int screenHeight = DCTuxedo.smScreenHeight;
      int phase = seed;
      g.setColor(5226992);
      switch(mode) {
      case 0:
         for(int y = 0; y < screenHeight; y += stripHeight) {
            phase += step;
            g.fillRect(0, y, screenWidth - (progress * (screenWidth + (GameWorld.sin(phase) * amplitude >> 10)) >> 8), stripHeight);
         }
         break;
      case 1:
         for(int x = 0; x < screenWidth; x += stripWidth) {
            phase += step;
            int stripTop = progress * (screenHeight + (GameWorld.sin(phase) * amplitude >> 10)) >> 8;
            g.fillRect(x, stripTop, stripWidth, screenHeight - stripTop);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Map soft keys: state 22 shows only 14; state 13 shows 9 and, when the hero is idle on an
    * enterable node, 205.
    */
   private static final void updateMapSoftKeys() {
      MainCanvas.clearSoftKeys();
      if(smCurrState == 22) {
         MainCanvas.setSoftKey(14, 0);
      } else {
         MainCanvas.setSoftKey(9, 0);
         if(smHeroState == -1 && smSelectedLevel < 39 && GameWorld.mapData[smSelectedLevel][4] > 0) {
            MainCanvas.setSoftKey(205, 0);
         }
      }

   }

   /**
    * Walks from the selected node along column 9 (left), 7 (right), 6 (up) or 8 (down) when idle
    * and either node has 2 or more; the selected level changes at once and update moves the hero.
    * From an uncompleted node whose right neighbour stores 4, the hero may walk right. Direction 4
    * enters the level.
    */
   private static final void moveHero(int direction) {
      switch(direction) {
      case 0:
         if(smHeroState == -1 && GameWorld.mapData[smSelectedLevel][9] > 0 && (scLevelStars[smSelectedLevel] >= 2 || scLevelStars[smSelectedLevel] < 2 && scLevelStars[GameWorld.mapData[smSelectedLevel][9]] >= 2)) {
            smHeroX = GameWorld.mapData[smSelectedLevel][0] << 16;
            smHeroY = GameWorld.mapData[smSelectedLevel][1] << 16;
            smSelectedLevel = GameWorld.mapData[smSelectedLevel][9];
            shHero.play(1, -1, false);
            smHeroState = 3;
            updateMapSoftKeys();
            setCameraSpeed(1024);
            if(smTextBoxState != 0 && smTextBoxVisible) {
               showTextBox(MainCanvas.getText(82));
            }
         }
         break;
      case 1:
         if(smHeroState == -1 && GameWorld.mapData[smSelectedLevel][7] > 0 && (scLevelStars[smSelectedLevel] >= 2 || scLevelStars[smSelectedLevel] < 2 && scLevelStars[GameWorld.mapData[smSelectedLevel][7]] >= 2)) {
            smHeroX = GameWorld.mapData[smSelectedLevel][0] << 16;
            smHeroY = GameWorld.mapData[smSelectedLevel][1] << 16;
            smSelectedLevel = GameWorld.mapData[smSelectedLevel][7];
            shHero.play(0, -1, false);
            smHeroState = 1;
            updateMapSoftKeys();
            setCameraSpeed(1024);
            if(smTextBoxState != 0 && smTextBoxVisible) {
               showTextBox(MainCanvas.getText(83));
            }
         }
         break;
      case 2:
         if(smHeroState == -1 && GameWorld.mapData[smSelectedLevel][6] > 0 && (scLevelStars[smSelectedLevel] >= 2 || scLevelStars[smSelectedLevel] < 2 && scLevelStars[GameWorld.mapData[smSelectedLevel][6]] >= 2)) {
            smHeroX = GameWorld.mapData[smSelectedLevel][0] << 16;
            smHeroY = GameWorld.mapData[smSelectedLevel][1] << 16;
            smSelectedLevel = GameWorld.mapData[smSelectedLevel][6];
            shHero.play(0, -1, false);
            smHeroState = 0;
            updateMapSoftKeys();
            setCameraSpeed(1024);
         }
         break;
      case 3:
         if(smHeroState == -1 && GameWorld.mapData[smSelectedLevel][8] > 0 && (scLevelStars[smSelectedLevel] >= 2 || scLevelStars[smSelectedLevel] < 2 && scLevelStars[GameWorld.mapData[smSelectedLevel][8]] >= 2)) {
            smHeroX = GameWorld.mapData[smSelectedLevel][0] << 16;
            smHeroY = GameWorld.mapData[smSelectedLevel][1] << 16;
            smSelectedLevel = GameWorld.mapData[smSelectedLevel][8];
            shHero.play(1, -1, false);
            smHeroState = 2;
            updateMapSoftKeys();
            setCameraSpeed(1024);
         }
         break;
      case 4:
         if(smHeroState == -1 && smSelectedLevel < 39 && GameWorld.mapData[smSelectedLevel][4] > 0) {
            smTextBoxState = 0;
            smTextBoxAlpha = 0;
            smTextBoxVisible = false;
            if(scLevelStars[smSelectedLevel] >= 2) {
               setNextState(21);
            } else {
               loadStateResources(1001);
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Boot state 24, one step per frame from 0 to 90 in tens: screen size, settings, soft keys and
    * pane, sprite frames, fonts, option sprites, default fonts, start screen, text box. At 100 the
    * pane shows first when enabled, otherwise start screen 1 opens.
    */
   private static final void updateLoading() {
      int step = smVariable[1];
      if(step == 0) {
         smScreenWidth = MainCanvas.screenWidth();
         smScreenHeight = MainCanvas.screenHeight();
      } else if(step == 10) {
         loadSettings();
         registerKeyBindings();
         rMGalaxyController = MainCanvas.getScreen();
      } else if(step == 20) {
         try {
            Sprite.initFrames();
         } catch (Exception ex) {
         }
      } else if(step == 30) {
         smHudIcons = MainCanvas.loadImage(65543);
         smFonts = new Font[3];
         smFonts[0] = Font.getFont(FONTS[0][0], FONTS[0][1], FONTS[0][2]);
         smFonts[1] = Font.getFont(FONTS[1][0], FONTS[1][1], FONTS[1][2]);
         smFonts[2] = Font.getFont(FONTS[2][0], FONTS[2][1], FONTS[2][2]);
         doOutlinedText = new OutlinedText[]{new OutlinedText(smFonts[0], 16777215, 0, true)};
      } else if(step == 40) {
         short[] framesA = Sprite.loadFrames(131253);
         short[] framesB = Sprite.loadFrames(131131);
         Sprite optionSprite = new Sprite(new short[][]{framesA, framesB, null}, false);
         short[] framesC = Sprite.loadFrames(131291);
         short[] framesD = Sprite.loadFrames(196616);
         Form.setOptionSprites(optionSprite, new Sprite(new short[][]{framesC, framesD, null}, false));
      } else if(step != 50) {
         if(step == 60) {
            Form.setDefaultFonts(smFonts[0], smFonts[1], smFonts[1]);
         } else if(step != 70) {
            if(step == 80) {
               buildStartScreen();
            } else if(step == 90) {
               createTextBox();
            }
         }
      }

      smVariable[1] += 10;
      if(smVariable[1] >= 100) {
         if(rMGalaxyController.isEnabled(2)) {
            smOnPauseMode = true;
            setNextState(18);
            smVariable[6] = 0;
            smVariable[7] = 1;
         } else {
            gotoState(1);
         }
      }

   }

   /**
    * Sets only the form's bounds.
    */
   public static void layoutScreen(Form screen, int x, int y, int width, int height) {
      screen.setBounds(x, y, width, height);
   }

   /**
    * Starts the game, then sets the three speed fields.
    */
   public void onStart() {
      startGame();
      speedA = 7000;
      speedB = 3500;
      speedC = 4500;
   }

   public void onStop() {
      stopGame();
   }
}
