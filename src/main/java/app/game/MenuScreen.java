/*
 * Runs the game's menu as a state machine on screenState. Each state picks the list or page that
 * paint draws and decides how processKeys handles each key drained from the shared T9Input.
 * runLoop handles keys, advances animations in fixed 50 ms steps and repaints until quitRequested
 * is cleared. loadResources must run first, because font, strings and the images are used by every
 * draw method and by menuItemsFor. Server actions each run a ServerClient on its own thread behind
 * a waiting dialog, then readScores or handleNetworkResult chooses the next state and fills the
 * parallel record arrays that drawHighScores reads.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.sudoku.GameMIDlet;

public final class MenuScreen extends Screen {
  /**
   * Owner of shared settings and progress: levels, playerName, scores, the sound flags and the
   * save and load calls this screen uses.
   */
  public GameMIDlet midlet;
  /**
   * Two static text buffers that the state 16 page shows, one at a time. showPrimaryLog picks
   * which one, and the '0' key switches between them.
   */
  public static StringBuffer primaryLog = new StringBuffer(), secondaryLog = new StringBuffer();
  /**
   * runLoop repeats while this is true. runLoop sets it on entry, and menu choices that hand
   * control elsewhere clear it.
   */
  public boolean quitRequested = false;
  /**
   * Milliseconds of time already covered by 50 ms update steps, measured from lastFrameTime. It is
   * static, so it keeps its value between runLoop calls.
   */
  public static long frameAccumulator;
  public long lastFrameTime = 0;
  /**
   * Key decoder shared by every state. keyPressed and keyReleased feed it, processKeys drains it
   * with nextChar, and text entry in state 12 edits its text buffer directly.
   */
  public static T9Input textInput = new T9Input("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");
  /**
   * Left margin of text pages. drawTextPage uses the same margin on the right, so page width is
   * screenWidth minus twice this value.
   */
  public int listX = 13;
  /**
   * Entries of the current list, or null in states without one. Choices are matched by comparing
   * the entry text with strings entries, not by position in the array.
   */
  public String[] menuItems;
  /**
   * selectedIndex is the highlighted list row, selectedLevel the shown level from 0 to 19, and
   * scrollOffset the first wrapped line drawn on a text page.
   */
  public int selectedIndex = 0, selectedLevel = 0, scrollOffset = 0;
  public boolean exitRequested = false;
  /**
   * States used here: 0, 2, 5 and 13 are lists, 1 is the level card, 3 the option picker, 6, 7 and
   * 9 are text pages, 10 is level details, 12 is name entry, 15 the ranking and 16 the log page.
   */
  public int screenState = 0;
  /**
   * True while keys edit textInput.text in name entry. When it turns false, the typed text is
   * copied into nameText.
   */
  public boolean textEntryActive = false;
  /**
   * Line spans from font.wrapLines for the current page text. drawTextPage applies them to the
   * text it rebuilds itself, so they must be recomputed whenever the page text changes.
   */
  public short[][] wrappedLines;
  public int linesPerPage = 0;
  /**
   * Two hidden key sequences. Each *Pos field counts how many keys in a row have matched so far.
   */
  public static final char debugCheatCode[] = {'1', '4', '7', '8', '9', '6', '3', '2'};
  public static final char hintsCheatCode[] = {'1', '2', '3', '6', '9', '8', '7', '4'};
  public int debugCheatPos = 0, hintsCheatPos = 0;
  /**
   * Source rectangles {x, y, width, height} inside arrowImage. Rows 0 and 1 are the left and right
   * arrows, row 3 is drawn above a text page and row 2 below it.
   */
  public static final int[][] arrowBounds =
      {
          {13, 2, 9, 13},
          {21, 2, 9, 13},
          {0, 8, 13, 9},
          {0, 0, 13, 9}
      };

  /**
   * Handle from SoundManager.load, used to play, stop and replay the menu music.
   */
  public int menuMusicId = 0;
  public TextRenderer font;
  public String[] strings;
  public Image background, arrowImage, cornerIcon;
  /**
   * Index found by findFirstEmptyLevel. The new-game confirmation shows it plus one.
   */
  public int firstEmptyLevel = 0;
  /**
   * Name text committed from textInput when editing stops. submitName sends it, and
   * handleNetworkResult can replace it with text from the server.
   */
  public String nameText = "";
  private boolean showPrimaryLog = true;
  /**
   * Time the music was last started or the state last entered. restartMusicIfDue replays the music
   * 65 s after it.
   */
  public long musicStartTime = 0;
  /**
   * scrollY is the ranking's scroll position in pixels, and contentHeight the full pixel height of
   * its rows, as set by readScores.
   */
  public int scrollY = 0, contentHeight = 0;
  public boolean scrollable = false;
  /**
   * blinkTimer and animPhase grow by 100 per update step; shifting either right by 10 gives a slow
   * counter. buttonIndex is 0 for the name field and 1 for the confirm row.
   */
  public int blinkTimer = 0, buttonIndex = 0, animPhase = 0;
  /**
   * Rank the server returned for the player. 0 means no rank, and readScores then appends a
   * placeholder row for the player.
   */
  public int playerRank = 0;
  public byte entryCount = 0;
  /**
   * Parallel arrays indexed by ranking row and filled together by readScores.
   */
  public String[] recordNames, recordLabels;
  public int[] recordScores;
  public long[] recordTimes;
  public int[] recordLevels;
  /**
   * Scroll bar sizes for the ranking, valid only while scrollable is true.
   */
  public int visibleRows = 0, scrollTrackHeight = 0, scrollThumbHeight = 0;

  public MenuScreen(GameMIDlet midlet) {
    this.midlet = midlet;
  }

  public final void enterState(int state) {
    // Every entry resets selection, level, animation and page layout, so no state keeps a stale
    // position from an earlier visit.
    selectedIndex = selectedLevel = animPhase = scrollOffset = linesPerPage = 0;
    exitRequested = false;
    this.screenState = state;
    // Restarting this timer makes restartMusicIfDue count its 65 s from the moment the state is
    // entered.
    musicStartTime = System.currentTimeMillis();
    int c = 0;
    if (state == 15) {
      // The ranking shows once readScores has loaded it; until then, and when no request gets
      // that far, the screen is the main menu. Entering state 15 with no stored name asks the
      // server for one first. A null result means the request failed.
      this.screenState = 0;
      // The server is asked for a name only when none is stored. requestPlayerName returns "" on
      // success, the stored name or null on failure.
      if (midlet.playerName.equals("")) midlet.playerName = requestPlayerName();
      if (midlet.playerName == null) {
        c = 1;
        midlet.playerName = "";
      }
      // Settings are saved even when the name is still empty, so the reset name is stored.
      midlet.saveSettings();
      if (c == 0) {
        // With a name, the score is uploaded; on success readScores switches to state 15.
        if (!midlet.playerName.equals("")) submitProgress();
        else {
          // With no name, a dialog asks whether to enter one. Result 1 opens name entry with the
          // text buffer enabled and the empty name appended.
          c = TextDialog.showDialog(midlet.messages[1], font, 13015614, 1, cornerIcon, null);
          if (c == 1) {
            this.screenState = 12;
            buttonIndex = 0;
            textEntryActive = true;
            textInput.setBufferEnabled(true);
            textInput.text.append(midlet.playerName);
          }
          else this.screenState = 0;
        }
      }
      else this.screenState = 0;
    }
    // Uses the final state, so after a successful upload (state 15) or in name entry (state 12)
    // menuItems becomes null.
    menuItems = menuItemsFor(this.screenState);
  }

  public final void loadResources() {
    try {
      // The progress bar shows during loading. Its image is set next, from menubg.png, before the
      // other images are preloaded.
      ProgressBar loadingScreen = new ProgressBar(this, 8, Display.screenHeight - 20, midlet.messages[0], midlet.font);
      long startTime = System.currentTimeMillis();
      loadingScreen.image = ResourceLoader.getInstance().createImage("menubg.png");
      String[] backgroundArray = new String[3];
      backgroundArray[0] = "menubg.png";
      backgroundArray[1] = "iconos.png";
      backgroundArray[2] = "bArrow.png";
      // All three images are preloaded first, then each is created and released in turn. The
      // created Image objects stay in this screen's fields.
      ResourceLoader.getInstance().preload(backgroundArray);
      Util.loadLines("menuTexts.data");
      strings = Util.lines;
      // The menu texts are read into Util.lines and passed to prepareTexts before strings is used
      // by menuItemsFor or any draw method.
      GameMIDlet.prepareTexts(strings);
      font = midlet.font;
      background = loadingScreen.image;
      ResourceLoader.getInstance().release("menubg.png");
      arrowImage = ResourceLoader.getInstance().createImage("bArrow.png");
      ResourceLoader.getInstance().release("bArrow.png");
      cornerIcon = ResourceLoader.getInstance().createImage("iconos.png");
      ResourceLoader.getInstance().release("iconos.png");
      SoundManager.getInstance();
      // The music handle is stored for runLoop, restartMusicIfDue and the music toggle.
      menuMusicId = SoundManager.load("menu.mid");
      // Keep the loading screen up for at least 2.5 seconds.
      while (System.currentTimeMillis() - startTime < 2500L) {
      }
      // The loading screen is removed only after the minimum display time has passed.
      loadingScreen.dispose();
      System.gc();
    }
    catch (Exception e) {
      // Any loading failure is only printed. Fields assigned after the failing step stay null.
      e.printStackTrace();
    }
  }

  /**
   * Drops the loaded texts, font and images and releases sound. loadResources has to run again
   * before this screen paints or handles keys.
   */
  public final void unloadResources() {
    strings = null;
    font = null;
    background = null;
    arrowImage = null;
    SoundManager.getInstance().release();
    System.gc();
  }

  /**
   * Picks the level the level card opens on. The first level whose status field (index 1) is 2
   * wins; failing that the first with status 0; failing that level 0. Example: statuses {1, 0, 2,
   * ...} give 2, and {1, 0, 1, ...} give 1.
   */
  private int findFirstEmptyLevel() {
    int i = 0;
    while (i < midlet.levels.length) {
      if (midlet.levels[i][1] == 2) break;
      i++;
    }
    if (i >= midlet.levels.length) {
      for (i = 0; i < midlet.levels.length; i++) if (midlet.levels[i][1] == 0) break;
      if (i >= midlet.levels.length) i = 0;
    }
    return i;
  }

  /**
   * Drains every queued key in one call. Keys are handled only when textInput.pendingMode is 0,
   * and each state reads keys either as small codes or as the characters '2', '4', '5', '6' and
   * '8'.
   */
  private void processKeys() {
    int c;
    while (textInput.ready) {
      char key = textInput.nextChar();
      if (textInput.pendingMode == 0) {
        // This check runs before the state switch, so with debugEnabled a '0' opens the log page
        // from every state except 16, name entry included. In state 16, '0' falls through to the
        // log switch instead.
        if (screenState != 16 && key == '0' && midlet.debugEnabled) {
          screenState = 16;
          showPrimaryLog = true;
          wrappedLines = font.wrapLines(primaryLog.toString().toCharArray(), Display.screenWidth - 40);
          // The return leaves any further keys queued, because nextChar has not consumed them;
          // they are handled on the next call. Example for linesPerPage: screen height 320 and
          // line step 14 give (320 - 117) / 14 = 14 lines.
          linesPerPage = (Display.screenHeight - 80 - 30 - 7) / (font.lineHeight + font.lineSpacing);
          return;
        }
        switch (screenState) {
          case 0:
          case 2:
          case 5:
          case 13:
            // Hidden key sequences toggle two midlet flags.
            if (key == debugCheatCode[debugCheatPos]) {
              // A wrong key resets the count to 0 without testing that key against the first
              // element. So in 1,4,1,4,7,8,9,6,3,2 the second '1' resets the count and the
              // following '4' fails too, and the flag does not toggle.
              debugCheatPos++;
              if (debugCheatPos >= debugCheatCode.length) {
                midlet.debugEnabled = !midlet.debugEnabled;
                debugCheatPos = 0;
              }
            }
            else debugCheatPos = 0;
            // The two sequences are tracked separately, so one key can advance both; both start
            // with '1'.
            if (key == hintsCheatCode[hintsCheatPos]) {
              hintsCheatPos++;
              if (hintsCheatPos >= hintsCheatCode.length) {
                midlet.showHints = !midlet.showHints;
                hintsCheatPos = 0;
              }
            }
            else hintsCheatPos = 0;
            switch (key) {
              // Moves the highlight to the previous row, which is drawn higher. From row 0 it
              // wraps to the last row.
              case 5:
              case 50:
                selectedIndex--;
                if (selectedIndex < 0) selectedIndex = menuItems.length - 1;
                break;
              // Moves to the next row and wraps from the last row back to 0.
              case 6:
              case 56:
                selectedIndex++;
                if (selectedIndex >= menuItems.length) selectedIndex = 0;
                break;
              case 0:
              case 2:
              case 53:
                // In state 5, the two entries open text pages 7 and 6. The wrap width screenWidth
                // - 30 equals the drawing width screenWidth - 2 * (listX + 2) while listX is 13.
                if (screenState == 5) {
                  if (menuItems[selectedIndex].equals(strings[29])) {
                    screenState = 7;
                    wrappedLines = font.wrapLines(strings[32].toCharArray(), Display.screenWidth - 30);
                    // 117 is the text page top at 80, plus the 30 px bottom margin that
                    // drawTextPage leaves, plus 7 px of padding.
                    linesPerPage = (Display.screenHeight - 80 - 7 - 30) / (font.lineHeight + font.lineSpacing);
                    scrollOffset = 0;
                  }
                  else if (menuItems[selectedIndex].equals(strings[30])) {
                    screenState = 6;
                    wrappedLines = font.wrapLines(strings[31].toCharArray(), Display.screenWidth - 30);
                    linesPerPage = (Display.screenHeight - 80 - 7 - 30) / (font.lineHeight + font.lineSpacing);
                    scrollOffset = 0;
                  }
                }
                else if (screenState == 13) {
                  // In state 13, one entry recounts solved levels and shows level details (state
                  // 10). The others fetch the ranking or upload the score; both end in state 15
                  // when they succeed.
                  if (menuItems[selectedIndex].equals(strings[42])) {
                    countSolvedLevels();
                    screenState = 10;
                  }
                  else if (menuItems[selectedIndex].equals(strings[41])) fetchHighScores();
                  else if (menuItems[selectedIndex].equals(strings[44])) submitProgress();
                }
                else if (screenState == 2) {
                  if (menuItems[selectedIndex].equals(strings[16])) {
                    // The picker opens on the stored choice, and the text shown for choice n is
                    // strings[25 + n].
                    selectedIndex = GameMIDlet.optionIndex;
                    scrollOffset = 0;
                    animPhase = 0;
                    wrappedLines = font.wrapLines(strings[25 + selectedIndex].toCharArray(), Display.screenWidth - 30);
                    // The line budget matches the space below the title bar that drawOptionPicker
                    // places at the picker's text start.
                    linesPerPage = (Display.screenHeight - 30 - ((Display.screenHeight - font.lineHeight >> 1) - 25 + font.lineHeight + 15)) / (font.lineHeight + font.lineSpacing);
                    screenState = 3;
                    menuItems = menuItemsFor(this.screenState);
                  }
                  else if (menuItems[selectedIndex].equals(strings[15])) {
                    // Toggles the sound flag, saves it and confirms with a dialog. drawMenu shows
                    // the new on or off suffix on the next paint.
                    GameMIDlet.soundEnabled = !GameMIDlet.soundEnabled;
                    midlet.saveSettings();
                    TextDialog.showDialog(strings[40], font, 13015614, 0, cornerIcon, null);
                  }
                  else if (menuItems[selectedIndex].equals(strings[17])) {
                    GameMIDlet.musicEnabled = !GameMIDlet.musicEnabled;
                    // The music flag takes effect at once: the menu music starts or stops here.
                    if (GameMIDlet.musicEnabled) SoundManager.getInstance().play(menuMusicId);
                    else {
                      SoundManager.getInstance();
                      SoundManager.stop(menuMusicId);
                    }
                    midlet.saveSettings();
                  }
                  else if (menuItems[selectedIndex].equals(strings[20])) {
                    screenState = 9;
                    // The version text added here must match what drawTextPage adds for text index
                    // 34, because wrappedLines holds positions in that exact string.
                    wrappedLines = font.wrapLines((strings[34] + "\n\n V. " + GameMIDlet.version + '\n' + strings[35]).toCharArray(), Display.screenWidth - 40);
                    linesPerPage = (Display.screenHeight - 80 - 30 - 7) / (font.lineHeight + font.lineSpacing);
                    scrollOffset = 0;
                  }
                  else if (menuItems[selectedIndex].equals(strings[22])) {
                    selectedIndex = 0;
                    screenState = 5;
                    menuItems = menuItemsFor(this.screenState);
                  }
                }
                else if (screenState == 0) {
                  if (menuItems[selectedIndex].equals(strings[0])) {
                    // Opens the level card on the level chosen by findFirstEmptyLevel. That index
                    // is kept in firstEmptyLevel for the confirmation text.
                    selectedLevel = firstEmptyLevel = findFirstEmptyLevel();
                    animPhase = 0;
                    screenState = 1;
                  }
                  else if (menuItems[selectedIndex].equals(strings[1])) {
                    // This entry is only listed when a "sudoku" record exists. It sets
                    // midlet.state to 2 and ends runLoop with exitRequested set.
                    midlet.state = 2;
                    exitRequested = true;
                    quitRequested = false;
                  }
                  else if (menuItems[selectedIndex].equals(strings[2])) {
                    selectedIndex = 0;
                    screenState = 2;
                    menuItems = menuItemsFor(this.screenState);
                  }
                  else if (menuItems[selectedIndex].equals(strings[3])) {
                    // Settings are saved before runLoop ends and midlet.running is cleared.
                    midlet.saveSettings();
                    quitRequested = false;
                    midlet.running = false;
                  }
                  else if (menuItems[selectedIndex].equals(strings[21])) {
                    selectedIndex = 0;
                    if (midlet.playerName.equals("")) {
                      c = TextDialog.showDialog(midlet.messages[2], font, 13015614, 1, cornerIcon, null);
                      if (c == 1) {
                        midlet.playerName = requestPlayerName();
                        int failed = 0;
                        // null from requestPlayerName means the request did not succeed, so
                        // neither name entry nor an upload follows.
                        if (midlet.playerName == null) {
                          failed = 1;
                          midlet.playerName = "";
                        }
                        midlet.saveSettings();
                        if (failed == 0) {
                          // A successful request returns "", so this path offers name entry. A
                          // non-empty name only arrives when handleNetworkResult stored one from
                          // the server.
                          if (midlet.playerName.equals("")) {
                            c = TextDialog.showDialog(midlet.messages[1], font, 13015614, 1, cornerIcon, null);
                            if (c == 1) {
                              screenState = 12;
                              buttonIndex = 0;
                              textEntryActive = true;
                              textInput.setBufferEnabled(true);
                              textInput.text.append(midlet.playerName);
                            }
                          }
                          else {
                            // An upload is offered only when totalScore exceeds submittedScore.
                            // Declining opens state 13.
                            if (midlet.totalScore > midlet.submittedScore) {
                              c = TextDialog.showDialog(midlet.messages[3], font, 13015614, 1, cornerIcon, null);
                              if (c == 1) submitProgress();
                              else {
                                screenState = 13;
                                menuItems = menuItemsFor(this.screenState);
                              }
                            }
                          }
                        }
                      }
                    }
                    else {
                      // With a stored name, the same upload offer applies; with nothing new to
                      // send, state 13 opens directly.
                      if (midlet.totalScore > midlet.submittedScore) {
                        c = TextDialog.showDialog(midlet.messages[3], font, 13015614, 1, cornerIcon, null);
                        if (c == 1) submitProgress();
                        else {
                          screenState = 13;
                          menuItems = menuItemsFor(this.screenState);
                        }
                      }
                      else {
                        screenState = 13;
                        menuItems = menuItemsFor(this.screenState);
                      }
                    }
                  }
                }
                break;
              case 1:
                // Back returns from options (2) and from the online list (13) to the main menu,
                // and from state 5 to options. In state 0 it only resets the highlight.
                selectedIndex = 0;
                if (screenState == 2) screenState = 0;
                else if (screenState == 5) screenState = 2;
                else if (screenState == 13) screenState = 0;
                menuItems = menuItemsFor(this.screenState);
                break;
            }
            break;
          // In the option picker, keys 5 and 6 (or '2' and '8') scroll the description, keys 3 and
          // 4 change the choice, and confirm stores the choice.
          case 3:
            switch (key) {
              case 5:
              case 50:
                scrollOffset--;
                if (scrollOffset < 0) scrollOffset = 0;
                break;
              case 6:
              case 56:
                scrollOffset++;
                // Scrolling may go one line past the end. Example: 10 wrapped lines and 4 per page
                // give a largest offset of 10 + 1 - 4 = 7. When the page holds more than that, the
                // result goes below 0 and is clamped to 0.
                if (scrollOffset + linesPerPage > wrappedLines.length + 1) scrollOffset = wrappedLines.length + 1 - linesPerPage;
                if (scrollOffset < 0) scrollOffset = 0;
                break;
              case 0:
              case 2:
              case 53:
                // Only confirm stores selectedIndex as GameMIDlet.optionIndex and saves it; back
                // leaves the stored choice unchanged.
                GameMIDlet.optionIndex = selectedIndex;
                midlet.saveSettings();
                selectedIndex = 0;
                screenState = 2;
                menuItems = menuItemsFor(this.screenState);
                break;
              case 1:
                // selectedIndex keeps the picker position (0 or 1), so the options list comes back
                // with that row highlighted.
                screenState = 2;
                menuItems = menuItemsFor(this.screenState);
                break;
              case 3:
                selectedIndex--;
                // Each change of choice rewraps its description and scrolls back to the top.
                // linesPerPage stays as computed on entry.
                if (selectedIndex < 0) selectedIndex = menuItems.length - 1;
                scrollOffset = 0;
                if (screenState == 3) wrappedLines = font.wrapLines(strings[25 + selectedIndex].toCharArray(), Display.screenWidth - 30);
                break;
              case 4:
                selectedIndex++;
                if (selectedIndex >= menuItems.length) selectedIndex = 0;
                scrollOffset = 0;
                if (screenState == 3) wrappedLines = font.wrapLines(strings[25 + selectedIndex].toCharArray(), Display.screenWidth - 30);
                break;
            }
            break;
          case 1:
          case 10:
            switch (key) {
              case 3:
              case 52:
                selectedLevel--;
                // The level count is fixed at 20 here, matching the "/20" in drawLevelDetail.
                // Stepping wraps between 0 and 19.
                if (selectedLevel < 0) selectedLevel = 19;
                break;
              case 4:
              case 54:
                selectedLevel++;
                if (selectedLevel >= 20) selectedLevel = 0;
                break;
              case 0:
              case 2:
              case 53:
                // Confirm acts only on the level card. Level details (state 10) are view-only.
                if (screenState != 10) {
                  // When a save exists: a level with status 2 asks with strings[33] and leaves
                  // with exitRequested set. Any other level asks about starting a new game and
                  // counts it in gamesPlayed.
                  if (GameMIDlet.recordExists("sudoku")) {
                    if (midlet.levels[selectedLevel][1] == 2) {
                      c = TextDialog.showDialog(strings[33], font, 13015614, 1, cornerIcon, null);
                      if (c == 1) {
                        midlet.state = 2;
                        quitRequested = false;
                        exitRequested = true;
                      }
                    }
                    else {
                      // The level shown is one-based. Example: firstEmptyLevel 4 puts "5)" between
                      // strings[27] and strings[28].
                      c = TextDialog.showDialog(strings[27] + " " + (firstEmptyLevel + 1) + ")" + " " + strings[28], font, 13015614, 1, cornerIcon, null);
                      if (c == 1) {
                        midlet.state = 2;
                        quitRequested = false;
                        exitRequested = false;
                        midlet.gamesPlayed++;
                        midlet.saveProgress();
                      }
                    }
                  }
                  else {
                    // With no save, a new game starts without a dialog and is counted and saved
                    // first.
                    midlet.gamesPlayed++;
                    midlet.saveProgress();
                    midlet.state = 2;
                    quitRequested = false;
                  }
                }
                break;
              case 1:
                // menuItems is not rebuilt here because entering states 1 and 10 never replaced
                // it, so it still holds the list of the state being returned to.
                if (screenState == 1) {
                  selectedIndex = 0;
                  screenState = 0;
                }
                else {
                  selectedIndex = 0;
                  screenState = 13;
                }
                break;
            }
            break;
          case 6:
          case 7:
          case 9:
          case 16:
            switch (key) {
              // Back from state 16 goes to the main menu, from 9 to options, and from 6 or 7 to
              // state 5.
              case 1:
                selectedIndex = 0;
                if (screenState == 16) screenState = 0;
                else if (screenState == 9) screenState = 2;
                else screenState = 5;
                menuItems = menuItemsFor(this.screenState);
                break;
              case 5:
              case 50:
                scrollOffset--;
                if (scrollOffset < 0) scrollOffset = 0;
                break;
              case 6:
              case 56:
                scrollOffset++;
                if (scrollOffset + linesPerPage > wrappedLines.length + 1) scrollOffset = wrappedLines.length + 1 - linesPerPage;
                if (scrollOffset < 0) scrollOffset = 0;
                break;
              case 48:
                if (screenState == 16) {
                  // Switches the log page between the two buffers and rewraps. Each switch starts
                  // from the same scrollOffset.
                  showPrimaryLog = !showPrimaryLog;
                  if (showPrimaryLog) wrappedLines = font.wrapLines(primaryLog.toString().toCharArray(), Display.screenWidth - 40);
                  else wrappedLines = font.wrapLines(secondaryLog.toString().toCharArray(), Display.screenWidth - 40);
                  linesPerPage = (Display.screenHeight - 80 - 30 - 7) / (font.lineHeight + font.lineSpacing);
                }
                break;
            }
            break;
          case 12:
            switch (key) {
              case 1:
              case 9:
                // While editing, keys 1 and 9 delete the last character. Outside editing, key 1
                // clears nameText and returns to the main menu, and key 9 does nothing.
                if (textEntryActive) {
                  if (textInput.text.length() > 0) textInput.text.deleteCharAt(textInput.text.length() - 1);
                }
                else if (key == 1) {
                  nameText = "";
                  screenState = 0;
                  menuItems = menuItemsFor(this.screenState);
                }
                break;
              case 0:
              case 2:
              case 53:
                // Confirm on the field row toggles editing. Starting puts nameText into the
                // buffer; stopping copies the buffer into nameText and moves to the confirm row.
                if (buttonIndex == 0) {
                  if (!textEntryActive) {
                    textEntryActive = true;
                    textInput.setBufferEnabled(true);
                    textInput.text.append(nameText);
                  }
                  else {
                    textEntryActive = false;
                    textInput.setBufferEnabled(false);
                    nameText = textInput.text.toString();
                    buttonIndex = 1;
                  }
                }
                else if (nameText == null || nameText.length() < 3) TextDialog.showDialog(midlet.messages[15], font, 13015614, 0, cornerIcon, null);
                else submitName();
                break;
              case 6:
              case 56:
                // Moving between the two rows wraps, and it ends editing and commits the typed
                // text the same way confirm does.
                buttonIndex++;
                if (buttonIndex > 1) buttonIndex = 0;
                if (textEntryActive) {
                  textEntryActive = false;
                  textInput.setBufferEnabled(false);
                  nameText = textInput.text.toString();
                }
                break;
              case 5:
              case 50:
                buttonIndex--;
                if (buttonIndex < 0) buttonIndex = 1;
                if (textEntryActive) {
                  textEntryActive = false;
                  textInput.setBufferEnabled(false);
                  nameText = textInput.text.toString();
                }
                break;
            }
            break;
          case 15:
            switch (key) {
              case 1:
                // Back from the ranking goes to the online list, rebuilt so its submit entry
                // matches the current scores.
                selectedIndex = 0;
                screenState = 13;
                menuItems = menuItemsFor(this.screenState);
                break;
              case 5:
              case 50:
                // The ranking scrolls 4 px per key, and only when readScores found it taller than
                // its panel.
                if (scrollable) {
                  scrollY -= 4;
                  if (scrollY < 0) scrollY = 0;
                }
                break;
              case 6:
              case 56:
                if (scrollable) {
                  scrollY += 4;
                  // scrollY is clamped to the content height minus the visible panel height, which
                  // is Display.screenHeight minus 92.
                  if (scrollY >= contentHeight - (Display.screenHeight - 80 - 12)) scrollY = contentHeight - (Display.screenHeight - 80 - 12);
                }
                break;
            }
            break;
        }
      }
    }
  }

  /**
   * Reloads progress, then rebuilds solvedCount and totalScore from the levels. A level counts
   * when its field 2 or field 3 is positive, and field 3 adds to the total. Example: (30, 120),
   * (0, 0), (0, 45) give 2 solved and a total of 165.
   */
  private void countSolvedLevels() {
    midlet.loadProgress();
    midlet.solvedCount = 0;
    midlet.totalScore = 0;
    int i = 0;
    while (i < midlet.levels.length) {
      if (midlet.levels[i][2] > 0 || midlet.levels[i][3] > 0) {
        midlet.solvedCount++;
        midlet.totalScore += midlet.levels[i][3];
      }
      i++;
    }
  }

  /**
   * Returns the menu entries for a state, or null for states that have no list. The main menu adds
   * entries depending on an existing save and on ServerClient.enabled, and state 13 leaves out the
   * submit entry when nothing new is waiting to be sent.
   */
  private String[] menuItemsFor(int state) {
    String[] array;
    if (state == 3) array = new String[]{strings[23], strings[24]};
    else if (state == 0) if (GameMIDlet.recordExists("sudoku")) {
      if (ServerClient.enabled) array = new String[]{strings[0], strings[1], strings[2], strings[21], strings[3]};
      else array = new String[]{strings[0], strings[1], strings[2], strings[3]};
    }
    else if (ServerClient.enabled) array = new String[]{strings[0], strings[2], strings[21], strings[3]};
    else array = new String[]{strings[0], strings[2], strings[3]};
    else if (state == 5) array = new String[]{strings[29], strings[30]};
    else if (state == 13) if (midlet.totalScore == midlet.submittedScore) array = new String[]{strings[41], strings[42]};
    else array = new String[]{strings[41], strings[42], strings[44]};
    else if (state == 2) array = new String[]{strings[15], strings[16], strings[17], strings[20], strings[22]};
    else array = null;
    return array;
  }

  private void restartMusicIfDue() {
    // Replays the menu music every 65 s of running time. It is called only when music is enabled.
    if (System.currentTimeMillis() - musicStartTime > 65000L) {
      SoundManager.getInstance().play(menuMusicId);
      musicStartTime = System.currentTimeMillis();
    }
  }

  /**
   * Runs once per 50 ms step. animPhase goes 0, 100, ..., 4000 and then wraps, because 4100 >> 10
   * is 4. That gives arrow offsets of 0 to 3 px over 41 steps, about 2 s.
   */
  private void updateAnimations() {
    if (GameMIDlet.musicEnabled) restartMusicIfDue();
    if ((screenState == 3 || screenState == 1) || screenState == 10) {
      animPhase += 100;
      if (animPhase >> 10 > 3) animPhase = 0;
    }
    // In name entry the caret parity (blinkTimer >> 10) flips every 1024 units, about every 512
    // ms.
    if (screenState == 12) blinkTimer += 100;
  }

  public final void runLoop() {
    long currentTime;
    long elapsed;
    // Setting the flag first lets menu choices clear it during processKeys and stop the loop.
    quitRequested = true;
    currentTime = System.currentTimeMillis();
    if (GameMIDlet.musicEnabled) SoundManager.getInstance().play(menuMusicId);
    while (quitRequested) {
      currentTime = System.currentTimeMillis();
      // Example: on the first pass lastFrameTime is 0, so lastFrameTime moves to now minus 150 and
      // elapsed becomes 150. Three steps then bring frameAccumulator to 150. Ten ms later elapsed
      // is 160, so one more step runs.
      elapsed = currentTime - lastFrameTime;
      // Limit catch-up after a stall to 150 ms of pending updates.
      if (elapsed - frameAccumulator > 150L) {
        lastFrameTime += elapsed - frameAccumulator - 150L;
        elapsed -= elapsed - frameAccumulator - 150L;
      }
      processKeys();
      // Steps stop as soon as quitRequested is cleared, so no update runs after a key ends the
      // menu.
      while (frameAccumulator < elapsed && quitRequested) {
        frameAccumulator += 50L;
        updateAnimations();
      }
      requestRepaint();
      // serviceRepaints makes the requested paint finish before the loop sleeps and polls again.
      Screen.canvas.serviceRepaints();
      try {
        Thread.sleep(10L);
      }
      catch (InterruptedException ex) {
      }
    }
    // One last paint after the loop ends, so the screen shows the final state.
    requestRepaint();
    Screen.canvas.serviceRepaints();
  }

  /**
   * Clears the screen and draws the background, then the view for the current state, then the
   * frame and soft-key icons on top. Anchor 20 is TOP|LEFT.
   */
  public final void paint(Graphics gr) {
    Screen.fillScreen(gr, 0);
    gr.drawImage(background, 0, 0, 20);
    switch (screenState) {
      case 0:
      case 2:
      case 5:
      case 13:
        drawMenu(gr);
        break;
      case 1:
        drawLevelCard(gr);
        break;
      case 3:
        drawOptionPicker(gr);
        break;
      case 6:
        drawTextPage(gr, listX, 80, 31, scrollOffset);
        break;
      case 7:
        drawTextPage(gr, listX, 80, 32, scrollOffset);
        break;
      case 9:
        drawTextPage(gr, listX, 80, 34, scrollOffset);
        break;
      case 10:
        drawLevelDetail(gr);
        break;
      case 12:
        drawNameEntry(gr);
        break;
      case 15:
        drawHighScores(gr);
        break;
      case 16:
        drawTextPage(gr, listX, 80, 100, scrollOffset);
    }
    drawSoftKeys(gr);
  }

  private void drawHighScores(Graphics gr) {
    font.drawString(gr, midlet.messages[4], Display.screenWidth >> 1, 80 - font.lineHeight - 2, 17);
    int i = 0;
    // With a rank above 5, the last record is the player's own row and is drawn apart, so the list
    // excludes it. With rank 0, readScores added a slot at index entryCount, so all entryCount
    // rows are listed. Example: rank 12 and 6 entries list 5 rows and draw index 5 below the dots,
    // numbered 12.
    int listedRows = playerRank > 5 ? entryCount - 1 : entryCount;
    // The width of "A" serves as the character width for sizing the rank column.
    int digitWidth = font.charsWidth("A".toCharArray());

    int y = 81;
    fillRectColor(gr, 15, 81, Display.screenWidth - 32 - 8, Display.screenHeight - 80 - 12, -2141945422);
    gr.setColor(13434879);
    gr.drawRect(14, 80, Display.screenWidth - 32 - 1 - 8, Display.screenHeight - 80 - 11);
    // fillRectColor resets the clip, so the panel clip has to be set after it. The clip keeps
    // scrolled rows inside the panel.
    gr.setClip(15, 81, Display.screenWidth - 32 - 8, Display.screenHeight - 80 - 12);

    int digitCount = 3;
    // The rank column is at least three characters wide. It only grows when playerRank itself has
    // more digits.
    if (playerRank > 999) digitCount = String.valueOf(playerRank).length();
    int color;

    for (i = 0; i < listedRows; i++) {
      // The row whose rank equals playerRank is the player's own, so it is drawn in the highlight
      // colour instead of the alternating colours.
      if (i + 1 == playerRank) {
        // Each row has two boxes two line steps high: a rank box digitCount * digitWidth + 6 wide,
        // and a box taking the rest of the width.
        Util.drawBevelBox(gr, 16, y - scrollY, digitCount * digitWidth + 6, font.lineHeight + font.lineSpacing << 1, 13434879, 2);
        Util.drawBevelBox(gr, 18 + (digitCount * digitWidth + 6), y - scrollY, Display.screenWidth - (digitCount * digitWidth + 6) - 32 - 10, font.lineHeight + font.lineSpacing << 1, 13434879, 2);
      }
      else {
        color = i % 2 == 0 ? 8808232 : 13015614;
        Util.drawBevelBox(gr, 16, y - scrollY, digitCount * digitWidth + 6, font.lineHeight + font.lineSpacing << 1, color, 2);
        Util.drawBevelBox(gr, 18 + (digitCount * digitWidth + 6), y - scrollY, Display.screenWidth - (digitCount * digitWidth + 6) - 32 - 10, font.lineHeight + font.lineSpacing << 1, color, 2);
      }

      // The first line holds the centred rank number and the label. The second holds the name
      // under the rank column and the score, right-aligned with anchor 24 (TOP|RIGHT).
      font.drawString(gr, "" + (i + 1), 16 + (digitCount * digitWidth + 6 >> 1), y - scrollY + 3, 17);
      font.drawString(gr, recordLabels[i], 16 + (digitCount + 1) * digitWidth + 3, y - scrollY + 3, 20);
      y += font.lineHeight + font.lineSpacing;
      font.drawString(gr, recordNames[i], 19 + (digitCount * digitWidth >> 1), y - scrollY, 17);
      String scoreStr = String.valueOf(recordScores[i]);
      font.drawString(gr, scoreStr, Display.screenWidth - 30 - 10, y - scrollY, 24);
      // Each row advances two line steps plus 2 px. readScores uses the same row height for
      // contentHeight.
      y += font.lineHeight + font.lineSpacing + 2;
    }

    // The player's row is drawn after the dots, always highlighted, showing "-" when there is no
    // rank.
    if (playerRank > 5 || playerRank == 0) {
      font.drawString(gr, "...", Display.screenWidth >> 1, y - scrollY, 17);
      y += font.lineHeight + font.lineSpacing;
      Util.drawBevelBox(gr, 16, y - scrollY, digitCount * digitWidth + 6, font.lineHeight + font.lineSpacing << 1, 13434879, 2);
      Util.drawBevelBox(gr, 18 + (digitCount * digitWidth + 6), y - scrollY, Display.screenWidth - (digitCount * digitWidth + 6) - 32 - 10, font.lineHeight + font.lineSpacing << 1, 13434879, 2);
      if (playerRank != 0) font.drawString(gr, "" + playerRank, 16 + (digitCount * digitWidth + 6 >> 1), y - scrollY + 3, 17);
      else font.drawString(gr, "-", 16 + (digitCount * digitWidth + 6 >> 1), y - scrollY + 3, 17);
      font.drawString(gr, recordLabels[listedRows], 16 + (digitCount + 1) * digitWidth + 3, y - scrollY + 3, 20);
      y += font.lineHeight + font.lineSpacing;
      font.drawString(gr, recordNames[listedRows], 19 + (digitCount * digitWidth >> 1), y - scrollY, 17);
      String scoreStr = String.valueOf(recordScores[listedRows]);
      font.drawString(gr, scoreStr, Display.screenWidth - 30 - 10, y - scrollY, 24);
    }

    gr.setClip(0, 0, Display.screenWidth, Display.screenHeight);
    if (scrollable) {
      gr.setColor(0);
      gr.fillRect(15 + Display.screenWidth - 26 - 1, 79, 7, scrollTrackHeight + 2);
      gr.setColor(8808232);
      gr.fillRect(15 + Display.screenWidth - 26, 80, 5, scrollTrackHeight);
      // The thumb is clipped to the track so it cannot be drawn beyond it.
      gr.setClip(15 + Display.screenWidth - 26, 80, 5, scrollTrackHeight);
      gr.setColor(13434879);
      // The thumb moves one thumb height per whole line scrolled. Example: a line step of 14 and
      // scrollY 30 give 30 / 14 = 2, so the thumb top is at 81 + 2 * scrollThumbHeight.
      gr.fillRect(15 + Display.screenWidth - 26 + 1, 81 + (scrollY / (font.lineHeight + font.lineSpacing)) * scrollThumbHeight, 3, scrollThumbHeight);
      gr.setClip(0, 0, Display.screenWidth, Display.screenHeight);
    }
    gr.setClip(0, 0, Display.screenWidth, Display.screenHeight);
  }

  /**
   * Draws the selected level's panel, which is eight line heights tall, above the corner icon.
   * Arrows on both sides drift outward by animPhase >> 10 px, and a statistics box is drawn above
   * the panel.
   */
  private void drawLevelDetail(Graphics gr) {
    int startY = 0, cx = 0;
    int panelW = Display.screenWidth - 40;
    int panelH = font.lineHeight << 3;
    int panelY = Display.screenHeight - panelH - cornerIcon.getHeight() - 10;

    fillRectColor(gr, 20, panelY, panelW, panelH, -2141945422);
    gr.setColor(13434879);
    gr.drawRect(20, panelY, panelW, panelH);

    cx = 20 + (panelW >> 1);
    gr.setClip(20 - (animPhase >> 10) - 10, panelY + (panelH - arrowBounds[0][3] >> 1), arrowBounds[0][2], arrowBounds[0][3]);
    gr.drawImage(arrowImage, 20 - (animPhase >> 10) - 10 - arrowBounds[0][0], panelY + (panelH - arrowBounds[0][3] >> 1) - arrowBounds[0][1], 20);
    gr.setClip(20 + (animPhase >> 10) + panelW + 3, panelY + (panelH - arrowBounds[0][3] >> 1), arrowBounds[1][2], arrowBounds[1][3]);
    gr.drawImage(arrowImage, 20 + (animPhase >> 10) + panelW + 3 - arrowBounds[1][0], panelY + (panelH - arrowBounds[0][3] >> 1) - arrowBounds[1][1], 20);
    gr.setClip(0, 0, Display.screenWidth, Display.screenHeight);

    font.drawString(gr, "" + strings[5] + " " + (selectedLevel + 1), cx, panelY + (font.lineHeight >> 1), 17);
    startY = panelY + (font.lineHeight << 1);
    // The level's field 0 picks its text from strings[6] onward.
    font.drawString(gr, strings[6 + midlet.levels[selectedLevel][0]], cx, startY + font.lineHeight, 17);

    String levelTypeStr = "";
    // Status 0, 1 and 2 show strings[13], [12] and [14]. Any other value leaves the line empty.
    if (midlet.levels[selectedLevel][1] == 0) levelTypeStr = strings[13];
    else if (midlet.levels[selectedLevel][1] == 1) levelTypeStr = strings[12];
    else if (midlet.levels[selectedLevel][1] == 2) levelTypeStr = strings[14];

    font.drawString(gr, levelTypeStr, cx, startY + (font.lineHeight << 1), 17);
    // Time and score are shown here only for status 1, while drawLevelCard shows them for any
    // status above 0.
    if (midlet.levels[selectedLevel][1] == 1) {
      font.drawString(gr, SudokuScreen.formatTime(midlet.levels[selectedLevel][2], false), cx, startY + font.lineHeight * 3, 17);
      font.drawString(gr, strings[11] + " " + midlet.levels[selectedLevel][3], cx, startY + font.lineHeight * 4, 17);
    }

    int statsX = 10 + (Display.screenWidth - 20 >> 1);
    // The statistics box is six line heights tall. Its top is 20 px plus six line heights above
    // startY.
    int statsY = startY - 20 - font.lineHeight * 6;
    fillRectColor(gr, 10, statsY, Display.screenWidth - 20, font.lineHeight * 6, -2141945422);
    gr.setColor(13434879);
    gr.drawRect(10, statsY, Display.screenWidth - 20, font.lineHeight * 6);
    statsY += font.lineHeight >> 1;
    font.drawString(gr, strings[36], statsX, statsY, 17);
    font.drawString(gr, strings[37] + " " + midlet.gamesPlayed, statsX, statsY + font.lineHeight + (font.lineHeight >> 1), 17);
    font.drawString(gr, strings[38] + " " + midlet.solvedCount + "/20", statsX, statsY + (font.lineHeight << 1) + (font.lineHeight >> 1), 17);
    font.drawString(gr, strings[39] + " " + midlet.totalScore, statsX, statsY + font.lineHeight * 3 + (font.lineHeight >> 1), 17);
    gr.setClip(0, 0, Display.screenWidth, Display.screenHeight);
  }

  /**
   * Centres a block four line steps tall. The selection bar marks the field row when buttonIndex
   * is 0, or the confirm row two line steps plus 2 px lower when it is 1.
   */
  private void drawNameEntry(Graphics gr) {
    int startY = 0;
    int boxH = font.lineHeight + font.lineSpacing << 2;
    startY = Display.screenHeight - boxH >> 1;
    if (buttonIndex == 1) drawSelectionBar(gr, startY + (font.lineHeight + font.lineSpacing + 1 << 1), 0);
    else drawSelectionBar(gr, startY, 0);

    font.drawString(gr, midlet.messages[5], 15, startY, 20);
    // The field colour tells whether the text is being edited.
    if (textEntryActive) gr.setColor(16504980);
    else gr.setColor(16764006);
    gr.fillRect(8, startY + (font.lineHeight + font.lineSpacing), Display.screenWidth - 16, font.lineHeight + 2);

    if (textEntryActive) {
      // While editing, the text starts at screen centre (TOP|LEFT) so the caret can follow its
      // width. Otherwise the committed name is drawn centred.
      font.drawString(gr, textInput.text.toString(), Display.screenWidth >> 1, startY + (font.lineHeight + font.lineSpacing + 1), 20);
      gr.setColor(0);
      // The caret is drawn only while (blinkTimer >> 10) is even.
      if ((blinkTimer >> 10) % 2 == 0)
        gr.fillRect((Display.screenWidth >> 1) + 1 + font.charsWidth(textInput.text.toString().toCharArray()), startY + (font.lineHeight + font.lineSpacing + 1), 2, font.lineHeight);
    }
    else font.drawString(gr, nameText, Display.screenWidth >> 1, startY + (font.lineHeight + font.lineSpacing + 1), 17);
    font.drawString(gr, strings[45], 15, startY + (font.lineHeight + font.lineSpacing + 1 << 1), 20);

    gr.setClip(0, 0, Display.screenWidth, Display.screenHeight);
  }

  private void drawTextPage(Graphics gr, int xPos, int yPos, int textIndex, int scrollPos) {
    String pageText = "";
    // Text index 100 means the log page, so the text comes from a log buffer rather than strings.
    if (textIndex == 100 && showPrimaryLog) pageText = primaryLog.toString();
    else if (textIndex == 100) pageText = secondaryLog.toString();
    else pageText = strings[textIndex];

    // Index 34 gets the same version suffix that processKeys put into the wrapped text for state
    // 9.
    if (textIndex == 34) pageText += "\n\n V. " + GameMIDlet.version + '\n' + strings[35];

    fillRectColor(gr, xPos, yPos, Display.screenWidth - (xPos << 1), Display.screenHeight - yPos - 30, -2141945422);
    gr.setColor(13434879);
    gr.drawRect(xPos, yPos, Display.screenWidth - (xPos << 1), Display.screenHeight - yPos - 30);

    gr.setClip(0, 0, Display.screenWidth, Display.screenHeight);

    // A page with more lines than fit is drawn from the top at scrollPos. A shorter page is
    // centred in the box. Example: box height 210 and 3 lines of step 14 put it at yPos + 5 + 105
    // - 21.
    if (wrappedLines.length > linesPerPage)
      font.drawLines(gr, pageText.toCharArray(), wrappedLines, xPos + 3, yPos + 5, Display.screenWidth - (xPos + 2 << 1), 17, scrollPos, linesPerPage);
    else
      font.drawLines(gr, pageText.toCharArray(), wrappedLines, xPos + 3, yPos + 5 + (Display.screenHeight - yPos - 30 >> 1) - (wrappedLines.length * (font.lineHeight + font.lineSpacing) >> 1), Display.screenWidth - (xPos + 2 << 1), 17, scrollPos, linesPerPage);

    // Up and down arrows are drawn when the text fills the page. Row 3 is drawn just above the box
    // and row 2 just below it.
    if (wrappedLines.length >= linesPerPage) {
      gr.setClip(Display.screenWidth - arrowBounds[3][2] >> 1, yPos - arrowBounds[3][3], arrowBounds[3][2], arrowBounds[3][3]);
      gr.drawImage(arrowImage, (Display.screenWidth - arrowBounds[3][2] >> 1) - arrowBounds[3][0], yPos - arrowBounds[3][3] - arrowBounds[3][1], 20);
      gr.setClip(Display.screenWidth - arrowBounds[2][2] >> 1, yPos + (Display.screenHeight - yPos - 30) + 1, arrowBounds[2][2] + 1, arrowBounds[2][3] - 1);
      gr.drawImage(arrowImage, (Display.screenWidth - arrowBounds[2][2] >> 1) + 1 - arrowBounds[2][0], yPos + (Display.screenHeight - yPos - 30) + 1 - arrowBounds[2][1], 20);
    }
    gr.setClip(0, 0, Display.screenWidth, Display.screenHeight);
  }

  private void drawOptionPicker(Graphics gr) {
    drawPickerTitle(gr);
    // Places the description below the title row. The line budget computed in processKeys for
    // state 3 uses this same offset.
    int startY = (Display.screenHeight - font.lineHeight >> 1) - 25 + font.lineHeight + 15;
    drawTextPage(gr, listX, startY, 25 + selectedIndex, scrollOffset);
  }

  private void drawPickerTitle(Graphics gr) {
    // The title row is 25 px above vertical centre and shows the current choice.
    int yPos = (Display.screenHeight - font.lineHeight >> 1) - 25;
    fillRectColor(gr, 4, yPos - 1, Display.screenWidth - 9, font.lineHeight + 3, -2141945422);
    font.drawString(gr, menuItems[selectedIndex], Display.screenWidth >> 1, yPos, 17);

    // Each arrow sits 3 px plus the bob offset beyond half the title's width, so the arrows follow
    // the text length.
    gr.setClip((Display.screenWidth >> 1) - (font.charsWidth(menuItems[selectedIndex].toCharArray()) >> 1) - 3 - (animPhase >> 10) - arrowBounds[0][2], yPos - 1 + (font.lineHeight + 3 - arrowBounds[0][3] >> 1), arrowBounds[0][2], arrowBounds[0][3]);
    gr.drawImage(arrowImage, (Display.screenWidth >> 1) - (font.charsWidth(menuItems[selectedIndex].toCharArray()) >> 1) - arrowBounds[0][2] - 3 - (animPhase >> 10) - arrowBounds[0][0], yPos - 1 + (font.lineHeight + 3 - arrowBounds[0][3] >> 1) - arrowBounds[0][1], 20);
    gr.setClip((Display.screenWidth >> 1) + 3 + (animPhase >> 10) + (font.charsWidth(menuItems[selectedIndex].toCharArray()) >> 1), yPos - 1 + (font.lineHeight + 3 - arrowBounds[0][3] >> 1), arrowBounds[1][2], arrowBounds[1][3]);
    gr.drawImage(arrowImage, (Display.screenWidth >> 1) + 3 + (animPhase >> 10) + (font.charsWidth(menuItems[selectedIndex].toCharArray()) >> 1) - arrowBounds[1][0], yPos - 1 + (font.lineHeight + 3 - arrowBounds[0][3] >> 1) - arrowBounds[1][1], 20);
    gr.setClip(0, 0, Display.screenWidth, Display.screenHeight);
  }

  private static void fillRectColor(Graphics g, int x, int y, int width, int height, int argbColor) {
    // Only the low 24 bits are kept, since Graphics.setColor(int) takes RGB; the top byte of the
    // value is dropped.
    int rgb = argbColor & 16777215;
    g.setColor(rgb);
    g.fillRect(x, y, width, height);
    // The clip is reset to the full screen, so callers must set any clip after calling this.
    g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
  }

  private void drawSoftKeys(Graphics gr) {
    // The frame covers the whole screen. The two soft-key icons are the left and right halves of
    // cornerIcon, each shown by clipping to half its width.
    midlet.drawFrame(gr, 0, 0, Display.screenWidth, Display.screenHeight, true);
    // The left icon is hidden on text pages 6, 7 and 9, the ranking and level details.
    if (screenState != 6 && screenState != 7 && screenState != 15 && screenState != 9 && screenState != 10) {
      gr.setClip(4, Display.screenHeight - cornerIcon.getHeight() - 4, cornerIcon.getWidth() >> 1, cornerIcon.getHeight());
      gr.drawImage(cornerIcon, 4, Display.screenHeight - cornerIcon.getHeight() - 4, 20);
    }
    // The right icon is shown in every state except the main menu and name entry. Name entry draws
    // its own right-hand key below.
    if (screenState != 0 && screenState != 12) {
      gr.setClip(Display.screenWidth - (cornerIcon.getWidth() >> 1) - 4, Display.screenHeight - cornerIcon.getHeight() - 4, cornerIcon.getWidth() >> 1, cornerIcon.getHeight());
      gr.drawImage(cornerIcon, Display.screenWidth - cornerIcon.getWidth() - 4, Display.screenHeight - cornerIcon.getHeight() - 4, 20);
    }
    if (screenState == 12) {
      // While editing, the right key shows the letter 'C', matching the delete key in name entry.
      // Otherwise the icon half is drawn.
      if (textEntryActive) {
        gr.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        font.drawChar(gr, 'C', Display.screenWidth - font.charsWidth("C".toCharArray()) - 6, Display.screenHeight - font.lineHeight);
      }
      else {
        gr.setClip(Display.screenWidth - (cornerIcon.getWidth() >> 1) - 4, Display.screenHeight - cornerIcon.getHeight() - 4, cornerIcon.getWidth() >> 1, cornerIcon.getHeight());
        gr.drawImage(cornerIcon, Display.screenWidth - cornerIcon.getWidth() - 3, Display.screenHeight - cornerIcon.getHeight() - 4, 20);
      }
    }
    gr.setClip(0, 0, Display.screenWidth, Display.screenHeight);
  }

  private void drawLevelCard(Graphics gr) {
    gr.setClip(0, 0, Display.screenWidth, Display.screenHeight);
    // The card is 120 px wide and centred. Its top leaves six line heights plus 60 px above the
    // bottom, and the title sits one line above it.
    int cardTop = Display.screenHeight - 10 - font.lineHeight * 6 - 50;
    int cardX = Display.screenWidth - 120 >> 1;

    font.drawString(gr, strings[4] + " " + strings[5], Display.screenWidth >> 1, cardTop - font.lineHeight - 6, 17);
    gr.setClip(0, 0, Display.screenWidth, Display.screenHeight);

    gr.setColor(13015614);
    gr.fillRect(cardX, cardTop, 120, font.lineHeight * 6 + 20);
    gr.setColor(8808232);
    // A header band along the card top holds the one-based level number.
    gr.fillRect(cardX + 2, cardTop + 2, 116, (font.lineHeight >> 1) + font.lineHeight - 2);
    midlet.drawFrame(gr, cardX, cardTop, 120, font.lineHeight * 6 + 20, false);

    font.drawString(gr, String.valueOf(selectedLevel + 1), Display.screenWidth >> 1, cardTop + (font.lineHeight >> 1) - 1, 17);
    font.drawString(gr, strings[6 + midlet.levels[selectedLevel][0]], Display.screenWidth >> 1, cardTop + 10 + (font.lineHeight >> 1) + font.lineHeight, 17);
    gr.setClip(0, 0, Display.screenWidth, Display.screenHeight);

    String levelTypeStr = "";
    if (midlet.levels[selectedLevel][1] == 0) levelTypeStr = strings[13];
    else if (midlet.levels[selectedLevel][1] == 1) levelTypeStr = strings[12];
    else if (midlet.levels[selectedLevel][1] == 2) levelTypeStr = strings[14];

    font.drawString(gr, levelTypeStr, Display.screenWidth >> 1, cardTop + 10 + (font.lineHeight >> 1) + (font.lineHeight << 1), 17);
    gr.setClip(0, 0, Display.screenWidth, Display.screenHeight);

    // Time and score are shown for every status above 0.
    if (midlet.levels[selectedLevel][1] > 0) {
      font.drawString(gr, SudokuScreen.formatTime(midlet.levels[selectedLevel][2], false), Display.screenWidth >> 1, cardTop + 10 + (font.lineHeight >> 1) + font.lineHeight * 3, 17);
      font.drawString(gr, strings[11] + " " + midlet.levels[selectedLevel][3], Display.screenWidth >> 1, cardTop + 10 + (font.lineHeight >> 1) + font.lineHeight * 4, 17);
      gr.setClip(0, 0, Display.screenWidth, Display.screenHeight);
    }

    // Arrows sit 11 px left and 2 px right of the card, centred on its body and drifting outward
    // by animPhase >> 10.
    gr.setClip(cardX - (animPhase >> 10) - 11, cardTop + (font.lineHeight * 6 + 15 - arrowBounds[0][3] >> 1), arrowBounds[0][2], arrowBounds[0][3]);
    gr.drawImage(arrowImage, cardX - (animPhase >> 10) - 11 - arrowBounds[0][0], cardTop + (font.lineHeight * 6 + 15 - arrowBounds[0][3] >> 1) - arrowBounds[0][1], 20);
    gr.setClip(cardX + (animPhase >> 10) + 120 + 2, cardTop + (font.lineHeight * 6 + 15 - arrowBounds[1][3] >> 1), arrowBounds[1][2], arrowBounds[1][3]);
    gr.drawImage(arrowImage, cardX + (animPhase >> 10) + 120 + 2 - arrowBounds[1][0], cardTop - arrowBounds[1][1] + (font.lineHeight * 6 + 15 - arrowBounds[0][3] >> 1), 20);
    gr.setClip(0, 0, Display.screenWidth, Display.screenHeight);
  }

  private void drawMenu(Graphics gr) {
    // Centres the list using lineHeight times the row count, while rows are spaced lineHeight + 9
    // apart. The selection bar uses the same spacing.
    int menuY = (Display.screenHeight - font.lineHeight * menuItems.length >> 1) - 2;
    drawSelectionBar(gr, menuY, selectedIndex);

    for (int i = 0; i < menuItems.length; i++) {
      if (i != selectedIndex) {
        // Rows that are not selected get a panel, and the selected row shows the bar drawn first.
        fillRectColor(gr, 4, menuY - 1 + (font.lineHeight + 9) * i, Display.screenWidth - 9, font.lineHeight + 3, -2141945422);
      }
      if (screenState != 2) {
        font.drawString(gr, menuItems[i], Display.screenWidth >> 1, menuY + (font.lineHeight + 9) * i, 17);
      }
      else {
        String suffix = " ";
        // In the options list, sound and music rows show strings[18] when enabled or strings[19]
        // when disabled.
        if (menuItems[i].equals(strings[15])) suffix = " " + (GameMIDlet.soundEnabled ? strings[18] : strings[19]);
        else if (menuItems[i].equals(strings[17])) suffix = " " + (GameMIDlet.musicEnabled ? strings[18] : strings[19]);
        font.drawString(gr, menuItems[i] + suffix, Display.screenWidth >> 1, menuY + (font.lineHeight + 9) * i, 17);
      }
      gr.setClip(0, 0, Display.screenWidth, Display.screenHeight);
    }
  }

  private void drawSelectionBar(Graphics g, int y, int index) {
    // Tiles from x = 4. Example: width 240 and a 16 px tile give 240 / 16 + 1 = 16, and 15 tiles
    // are drawn, covering x 4 to 244.
    int tilesCount = Display.screenWidth / midlet.selectionTile.getWidth() + 1;
    for (int i = 0; i < tilesCount - 1; i++) {
      g.drawImage(midlet.selectionTile, 4 + i * midlet.selectionTile.getWidth(), y - 1 + (font.lineHeight + 9) * index + (font.lineHeight + 4 - midlet.selectionTile.getHeight() >> 1), 20);
    }
    // End caps go on both sides. The right cap uses anchor 24 (TOP|RIGHT) at screenWidth - 4.
    g.drawImage(midlet.selectionCap, 4, y - 1 + (font.lineHeight + 9) * index + (font.lineHeight + 4 - midlet.selectionTile.getHeight() >> 1) - 2, 20);
    g.drawImage(midlet.selectionCap, Display.screenWidth - 4, y - 1 + (font.lineHeight + 9) * index + (font.lineHeight + 4 - midlet.selectionTile.getHeight() >> 1) - 2, 24);
  }

  public final void keyPressed(int keyCode) {
    // Keys are only recorded here; processKeys acts on them on the runLoop thread.
    textInput.press(keyCode);
  }

  public final void keyReleased(int keyCode) {
    textInput.release(keyCode);
  }

  /**
   * Sends nameText to the server with request state 2 until handleNetworkResult ends the attempts.
   * On success the name is stored and an upload is offered when there is new score. Any exception
   * shows the "-6" error dialog and leaves the state unchanged.
   */
  private void submitName() {
    try {
      boolean done;
      do {
        ServerClient ntt;
        Thread nttRunner = new Thread(ntt = new ServerClient(midlet));
        ntt.state = 2;
        ntt.request = new ByteArrayOutputStream();
        // getBytes() uses the platform's default encoding.
        ntt.request.write(nameText.getBytes());
        nttRunner.start();
        // The dialog waits on the request thread, so ntt.status is read only after that thread has
        // run.
        TextDialog.showDialogAndWait(midlet.messages[6], font, 13015614, nttRunner);
        if (ntt.status == 0) {
          done = true;
          midlet.playerName = nameText;
          midlet.saveSettings();
          if (midlet.totalScore > midlet.submittedScore) {
            int val = TextDialog.showDialog(midlet.messages[3], font, 13015614, 1, cornerIcon, null);
            if (val == 1) {
              // This request's streams are closed before submitProgress opens a new one. Setting
              // ntt to null makes the closing block below skip them.
              if (ntt.response != null) ntt.response.close();
              ntt.connection.close();
              ntt = null;
              System.gc();
              submitProgress();
            }
            else {
              this.screenState = 13;
              this.menuItems = this.menuItemsFor(this.screenState);
            }
          }
          else {
            this.screenState = 13;
            menuItems = menuItemsFor(this.screenState);
          }
        }
        else {
          // A false result runs the loop again. If status 3 replaced nameText, the retry sends the
          // server's text.
          done = handleNetworkResult(ntt);
        }
        if (ntt != null) {
          if (ntt.response != null) ntt.response.close();
          if (ntt.connection != null) ntt.connection.close();
        }
        System.gc();
      }
      while (!done);
    }
    catch (Exception ex) {
      TextDialog.showDialog("-6: " + midlet.messages[7], font, 13015614, 0, cornerIcon, null);
    }
  }

  /**
   * Uploads the score with request state 0 and retries while handleNetworkResult returns false. On
   * success it records what was sent, and readScores switches to the ranking; on an exception it
   * shows the error and returns to the main menu.
   */
  private void submitProgress() {
    try {
      boolean done = false;
      ServerClient ntt;
      do {
        Thread nttRunner = new Thread(ntt = new ServerClient(midlet));
        ntt.state = 0;
        ntt.request = new ByteArrayOutputStream();
        // DataOutputStream writes big-endian, so this request is 25 bytes: three groups, each of
        // three bytes followed by an int, an int or a long.
        DataOutputStream dos;
        (dos = new DataOutputStream(ntt.request)).writeByte(0);
        dos.writeByte(1);
        dos.writeByte(2);
        dos.writeInt(midlet.totalScore);
        dos.writeByte(0);
        dos.writeByte(2);
        dos.writeByte(2);
        dos.writeInt(midlet.statValue);
        dos.writeByte(0);
        dos.writeByte(3);
        dos.writeByte(3);
        dos.writeLong(midlet.statTime);
        // The whole request is in memory before the thread starts.
        nttRunner.start();
        TextDialog.showDialogAndWait(midlet.messages[6], this.font, 13015614, nttRunner);
        dos.close();
        if (ntt.status == 0) {
          done = true;

          // Copying the sent values makes totalScore equal submittedScore, which hides the submit
          // entry and stops the upload offers until the score changes.
          midlet.submittedScore = midlet.totalScore;
          midlet.submittedStatTime = midlet.statTime;
          midlet.submittedStatValue = midlet.statValue;
          midlet.saveProgress();
          DataInputStream dis = new DataInputStream(ntt.response);
          readScores(dis, ntt);
        }
        else done = handleNetworkResult(ntt);
        if (ntt.response != null) ntt.response.close();
        if (ntt.connection != null) ntt.connection.close();
        System.gc();
      }
      while (!done);
    }
    catch (Exception ex) {
      TextDialog.showDialog("-6: " + midlet.messages[7], font, 13015614, 0, cornerIcon, null);
      this.screenState = 0;
      menuItems = menuItemsFor(this.screenState);
    }
  }

  /**
   * Requests the ranking with request state 1 and an 8 byte body, retrying the same way. On
   * success readScores switches to state 15.
   */
  private void fetchHighScores() {
    try {
      boolean done = false;
      ServerClient ntt;
      do {
        Thread nttRunner = new Thread(ntt = new ServerClient(midlet));
        ntt.state = 1;
        ntt.request = new ByteArrayOutputStream();
        DataOutputStream dos;
        (dos = new DataOutputStream(ntt.request)).writeByte(13);
        dos.writeByte(4);
        dos.writeByte(1);
        dos.writeByte(1);
        dos.writeByte(1);
        dos.writeByte(2);
        dos.writeByte(0);
        dos.writeByte(3);
        nttRunner.start();
        TextDialog.showDialogAndWait(midlet.messages[6], font, 13015614, nttRunner);
        dos.close();
        if (ntt.status == 0) {
          done = true;
          DataInputStream dataInputStream = new DataInputStream(ntt.response);
          readScores(dataInputStream, ntt);
        }
        else done = handleNetworkResult(ntt);
        if (ntt.response != null) ntt.response.close();
        if (ntt.connection != null) ntt.connection.close();
        System.gc();
      }
      while (!done);
    }
    catch (Exception ex) {
      TextDialog.showDialog("-6: " + midlet.messages[7], font, 13015614, 0, cornerIcon, null);
      screenState = 0;
      menuItems = menuItemsFor(screenState);
    }
  }

  /**
   * The response starts with an int rank and a signed byte count, followed by one record per
   * entry: two strings, two ints and a long. Arrays get one extra slot when the rank is not
   * positive.
   */
  private void readScores(DataInputStream dis, ServerClient ntt) throws Exception {
    scrollY = 0;
    playerRank = dis.readInt();
    entryCount = dis.readByte();
    if (playerRank > 0) {
      recordNames = new String[entryCount];
      recordLabels = new String[entryCount];
      recordScores = new int[entryCount];
      recordTimes = new long[entryCount];
      recordLevels = new int[entryCount];
    }
    else {
      recordNames = new String[entryCount + 1];
      recordLabels = new String[entryCount + 1];
      recordScores = new int[entryCount + 1];
      recordTimes = new long[entryCount + 1];
      recordLevels = new int[entryCount + 1];
    }
    int i = 0;
    while (i < entryCount) {
      // The names are read straight from ntt.response, while the numbers are read through dis, which
      // wraps that same stream. The two must stay in this order.
      recordNames[i] = ServerClient.readString(ntt.response).toUpperCase();
      recordLabels[i] = ServerClient.readString(ntt.response).toUpperCase();
      recordScores[i] = dis.readInt();
      recordLevels[i] = dis.readInt();
      recordTimes[i] = dis.readLong();
      i += 1;
    }
    // With no rank, the extra slot becomes the player's row: the label holds the player's name,
    // and the name, score, level and time are empty or zero.
    if (playerRank == 0) {
      recordNames[entryCount] = "";
      recordLabels[entryCount] = midlet.playerName.toUpperCase();
      recordScores[entryCount] = 0;
      recordLevels[entryCount] = 0;
      recordTimes[entryCount] = 0L;
    }
    // Rows are two line steps plus 2 px, counted for entryCount + 1 rows plus 2 px. A separate
    // player row adds two more line steps. Example: step 14 and 5 entries give 182 for rank 3, and
    // 210 for rank 12.
    contentHeight = (playerRank > 5 || playerRank == 0) ? ((font.lineHeight + font.lineSpacing << 1) + 2) * (entryCount + 1) + 2 + (font.lineHeight + font.lineSpacing << 1) : ((font.lineHeight + font.lineSpacing << 1) + 2) * (entryCount + 1) + 2;
    // Scrolling turns on when the rows exceed screenHeight - 100. Example: a 208 px screen allows
    // 108.
    scrollable = contentHeight > (Display.screenHeight - 80 - 20);
    if (scrollable) {
      // Example: a 208 px screen, step 14 and contentHeight 210 give 94 / 14 = 6 visible rows, 210
      // / 14 = 15 lines and a thumb of 108 / 9 = 12.
      visibleRows = (Display.screenHeight - 80 - 20 - font.lineHeight - font.lineSpacing) / (font.lineHeight + font.lineSpacing);
      int scrollRange = contentHeight / (font.lineHeight + font.lineSpacing);
      scrollTrackHeight = Display.screenHeight - 80 - 20;
      // The thumb height divides the track by the number of lines that have to scroll.
      scrollThumbHeight = scrollTrackHeight / (scrollRange - visibleRows);
    }
    // The state is set last, so it changes only after the whole response has been read.
    screenState = 15;
  }

  /**
   * Asks the server with request state 3 and an empty body. Success returns "", which makes
   * callers offer name entry. A failure that ends the retries returns the stored name, or null
   * when none is stored; an exception also returns null.
   */
  private String requestPlayerName() {
    String name = "";
    try {
      boolean done = false;
      ServerClient ntt;
      do {
        Thread nttRunner = new Thread(ntt = new ServerClient(midlet));
        ntt.state = 3;
        ntt.request = new ByteArrayOutputStream();
        nttRunner.start();
        TextDialog.showDialogAndWait(midlet.messages[8], this.font, 13015614, nttRunner);
        if (ntt.status == 0) {
          done = true;
          name = "";
        }
        else {
          done = handleNetworkResult(ntt);
          name = midlet.playerName.equals("") ? null : midlet.playerName;
        }
        if (ntt.response != null) ntt.response.close();
        if (ntt.connection != null) ntt.connection.close();
        System.gc();
      }
      while (!done);
    }
    catch (Exception ex) {
      TextDialog.showDialog("-6: " + midlet.messages[7], font, 13015614, 0, cornerIcon, null);
      return null;
    }
    return name;
  }

  /**
   * Returns true to stop retrying, false to send the request again. Each status shows its own
   * message and may change state, nameText or the stored name.
   */
  private boolean handleNetworkResult(ServerClient networkTask) throws Exception {
    String text;
    int i;
    switch (networkTask.status) {

      case 1:
        TextDialog.showDialog(this.midlet.messages[9], this.font, 13015614, 0, this.cornerIcon, null);
        this.screenState = 0;
        this.menuItems = this.menuItemsFor(this.screenState);
        return true;

      case 2:
        TextDialog.showDialog(this.midlet.messages[10], this.font, 13015614, 0, this.cornerIcon, null);
        return true;

      case 3:
        // Status 3 reads a name from the response and shows it. Result 2 stops; otherwise the name
        // goes into nameText and the request repeats.
        text = ServerClient.readString(networkTask.response).toUpperCase();
        i = TextDialog.showDialog(this.midlet.messages[11] + " " + text, this.font, 13015614, 1, this.cornerIcon, null);
        if (i == 2) {
          return true;
        }
        this.nameText = text;
        break;

      case 4:
        text = ServerClient.readString(networkTask.response).toUpperCase();
        TextDialog.showDialog(this.midlet.messages[13] + " " + text.toUpperCase(), this.font, 13015614, 0, this.cornerIcon, null);
        // Status 4 stores the name from the response as the player's name and opens state 13.
        this.midlet.playerName = text;
        this.midlet.saveSettings();
        this.screenState = 13;
        this.menuItems = this.menuItemsFor(this.screenState);
        return true;

      case 5:
        TextDialog.showDialog(this.midlet.messages[12], this.font, 13015614, 0, this.cornerIcon, null);
        this.nameText = "";
        this.screenState = 0;
        this.menuItems = this.menuItemsFor(this.screenState);
        return true;

      case 6:
        // Status 6 reads one response byte as an error code. The byte cast shows read() values
        // above 127 as negative; for example 200 becomes -56. Result 2 gives up to the main menu,
        // anything else retries.
        i = networkTask.response.read();
        text = (byte) i + ": " + this.midlet.messages[7] + ". " + this.midlet.messages[14];
        i = TextDialog.showDialog(text, this.font, 13015614, 1, this.cornerIcon, null);
        if (i == 2) {
          this.nameText = "";
          this.screenState = 0;
          this.menuItems = this.menuItemsFor(this.screenState);
          return true;
        }
        break;

      case 7:
        // Status 7 clears the stored name. Result 1 opens name entry again; any other result also
        // clears nameText and returns to the main menu.
        i = TextDialog.showDialog(this.midlet.messages[1], this.font, 13015614, 1, this.cornerIcon, null);
        if (i == 1) {
          this.midlet.playerName = "";
          this.midlet.saveSettings();
          this.screenState = 12;
          this.buttonIndex = 0;
          this.textEntryActive = true;
          textInput.setBufferEnabled(true);
          textInput.text.append(this.midlet.playerName);
        } else {
            this.nameText = "";
            this.midlet.playerName = "";
            this.midlet.saveSettings();
            this.screenState = 0;
            this.menuItems = this.menuItemsFor(this.screenState);

        }
        return true;

      default:
        // Any other status shows a general error. Result 2 returns to the main menu, and anything
        // else retries.
        i = TextDialog.showDialog(this.midlet.messages[7] + ". " + this.midlet.messages[14], this.font, 13015614, 1, this.cornerIcon, null);
        if (i == 2) {
          this.nameText = "";
          this.screenState = 0;
          this.menuItems = this.menuItemsFor(this.screenState);
          return true;
        }
        break;
    }

    return false;
  }
}
