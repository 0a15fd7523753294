/*
 * Holds the game's shared layout metrics and tuning tables as static fields, and scales the
 * metrics from Mid.screenWidth and Mid.screenHeight for one of two modes chosen by
 * Game.orientation. Field initializers and the static block run in textual order when the class
 * loads, reading the screen size at that moment. applyLayout rewrites the same fields later. It
 * must run again whenever the screen size or Game.orientation changes, or the values stay at
 * their load-time figures. It also writes into the hudOffsets array in place rather than replacing
 * it.
 */
package game;

import javax.microedition.lcdui.Font;

import z.playw.pang.Mid;

public final class GameConfig {
   /**
    * Marking these arrays final fixes only the references; their elements can still be
    * overwritten.
    */
   public static final String[] characterNames = new String[]{"boy", "girl", "boy2", "girl2"};
   public static final String[] creatureNames = new String[]{"bird", "crab", "sparrow", "ghost", "elf"};
   public static final int[] baseCounts;
   public static final int[] offsetTable = new int[]{15, 7, -40, -68, -21, -42, 5, -13, -91, 30, 0, -25, -82, -11, 93, -26, -22, -52, -21, -29, -61, 15, 9, -26, -9, -28, -74, -30, 23, -49, 61, 5, 83, -24, 42, 55, 61, -17, 92, 30, -100, -59, 2, 21, 33, -56, 2, 21, 33, -56};
   public static final int[] dropWeights = new int[]{0, 0, 1, 2, 2};
   /**
    * Filled in the static block with five pairs, each value a multiple of 64, the same as the
    * sizePreset arrays below.
    */
   public static final int[][] creatureSizes;
   /**
    * creatureSizes is the (width, height) of each creature, in creatureNames order, in map
    * units. From bodyHeights to shotSpeeds each table holds one entry per character (index
    * Game.characterIndex), in map units (512 = one tile): the player's body height (A), foot-box width
    * (B) and height (C), hit-box height (D) and sensor height (E); then, per tick, the walking speed
    * cap (maxSpeeds), the ladder step (climbSteps), the hook's sideways speed (hookSpeeds), the
    * spread shot's x and y speeds (spreadSpeedsX, spreadSpeedsY), the diagonal chain's speed on each axis
    * (diagonalSpeeds) and the vertical shot speed (shotSpeeds).
    */
   public static final int[] bodyHeights;
   public static final int[] footWidths;
   public static final int[] footHeights;
   public static final int[] hitHeights;
   public static final int[] sensorHeights;
   public static final int[] maxSpeeds;
   public static final int[] climbSteps;
   public static final int[] hookSpeeds;
   public static final int[] spreadSpeedsX;
   public static final int[] spreadSpeedsY;
   public static final int[] diagonalSpeeds;
   public static final int[] shotSpeeds;
   /**
    * These five-entry tables, from ballDiameters down to ballGravity, all share one length, so an
    * index valid for one is valid for all.
    */
   public static final int[] ballDiameters;
   public static final int[] ballSpeedsX;
   public static final int[] ballSpeedsY;
   public static final int[] hexagonSpeedsX;
   /**
    * Each entry is the negation of the matching hexagonSpeedsX entry, so editing one table means
    * editing the other to keep the mirror.
    */
   public static final int[] hexagonSpeedsY;
   public static final int[] bombRadii;
   /**
    * Unlike the neighbouring tables these are not final, so the references themselves can be
    * reassigned.
    */
   public static int[] bounceSpeeds;
   public static int[] bounceSpeedsAlt;
   public static int[] ballGravity;
   /**
    * itemSizes, priceTable, rewardTable and bonusTable each hold nineteen entries, so they line
    * up index for index.
    */
   public static final int[][] itemSizes;
   public static final int[] priceTable;
   public static final int[] rewardTable;
   public static final int[] bonusTable;
   /**
    * rewardTable also gives the Player event durations and ball activation delays in ms (index =
    * event type). itemSizes is each item's (width, height) in map units. creaturePoints is the
    * points a creature is worth (index = Enemy type); ballPoints the points for popping a ball
    * (index = ball kind 0..7). stickDurations[0] is how long a sticky shot stays, in ms (more than
    * the 1500 ms of its blinking end).
    */
   public static final int[] creaturePoints;
   public static final int[] ballPoints;
   public static final int[] stickDurations;
   /**
    * Must hold at least eighteen entries, because applyLayout writes indexes 0 to 17 into this
    * array directly.
    */
   public static int[] hudOffsets;
   public static int hudMarginX;
   public static int hudMarginY;
   public static int hudOffsetY;
   public static int columnCount;
   public static int rowCount;
   public static int startIndex;
   /** The gap between list rows (PageList item spacing). */
   public static int rowSpacing;
   public static int listX;
   /** The list box's x (listX) and width (listWidth): menu rows are laid out across it. */
   public static int listWidth;
   public static int dialogBoxHeight;
   public static int dialogBoxY;
   public static int panelPadding;
   public static int buttonY;
   public static int iconSize;
   public static int scoreWidth;
   public static int timeWidth;
   public static int titleRowIconX;
   public static int titleRowIconDy;
   public static int titleRowTextX;
   public static int titleRowTextWidth;
   public static int titleRowHeight;
   public static int rowTextHeight;
   public static int itemBoxX;
   public static int itemBoxWidth;
   /**
    * Initialized at class load from the screen size, then recomputed with the same formulas in
    * applyLayout.
    */
   public static int iconOffsetX = Mid.screenHeight * 40 / 320;
   public static int iconHeight = Mid.screenHeight * 66 / 100;
   public static int roundSlotHalfSize = 42;
   public static int roundSlotLabelDy = 60;
   public static int roundSlotY = Mid.screenHeight * 145 / 320;
   public static int menuItemWidth;
   public static int menuItemPadding;
   public static int statRowIconX;
   public static int statRowNameX;
   public static int statRowStarsX = Mid.screenWidth * 185 / 240;
   public static int starSpacing = Mid.screenWidth * 16 / 240;
   public static int coinIconX = Mid.screenWidth * 210 / 240;
   public static int coinIconY = Mid.screenHeight * 72 / 320;
   public static int coinTextX;
   public static int coinTextY;
   public static int cursorSize;
   public static int starFullAnim;
   public static int starEmptyAnim;
   public static int selectionSize;
   public static int selectionOffset;
   public static int selectionWidth;
   public static int selectionGap;
   public static int progressWidth;
   public static int progressHeight;
   public static int titleOffset;
   public static int titleSize;
   public static int titleShift;
   public static int barSegments;
   public static int barSpacing;
   public static int barWidth;
   public static int barHeight;
   public static int barGap;
   public static int barTopMargin;
   public static int barSize;
   public static int barInset;
   public static int barInnerSize;
   public static int listCapacity;
   public static int listHalfCapacity;
   public static int backgroundColor;
   public static int bannerWidth;
   public static int bannerHeight;
   public static int bannerScale;
   public static int bannerMaxHeight;
   public static int bannerOffsetY;
   public static int subtitleY;
   public static int rankX;
   public static int rankScoreX;
   public static int accentIndex;
   public static int accentSize = 2;
   /**
    * Declaration order matters: loadingBarY reads loadingBarHeight, which is initialized just above.
    * With screenHeight 320, loadingBarHeight is 10 and loadingBarY is 305.
    */
   public static int loadingBarWidth = Mid.screenWidth - 10;
   public static int loadingBarHeight = Mid.screenHeight / 30;
   public static int loadingBarY = Mid.screenHeight - 5 - loadingBarHeight;
   public static int textColor = 16777215;
   public static int hudX;
   public static int hudY;
   public static int hudBarInset;
   public static int fieldX;
   public static int fieldY;

   public static int fieldWidth;
   public static int fieldHeight;

   /**
    * Screen layout, in pixels, computed in applyLayout like the fields above: x positions and
    * widths from screenWidth, y positions and heights from screenHeight. The play field is the
    * rectangle (fieldX, fieldY, fieldWidth, fieldHeight); the (y, height) box (dialogBoxY,
    * dialogBoxHeight) holds the dialogs (PlayScreen layouts 1 and 2) and the shop list.
    *
    * titleY is the top of the title band (barHeight tall) of menus, info pages and dialog
    * captions; helpTitleY the vertical centre of the help page's title.
    */
   public static int titleY;
   public static int helpTitleY;
   // Dialog (PlayScreen): the kind-3 box (WIDE_PANEL_Y is its top y, WIDE_PANEL_HEIGHT its
   // height), the inset of the text area inside a box (PADDING) and of the text inside that
   // (INNER_PAD), the scroll speed in px per tick, the kind-3 upgrade icon (STATUS_X, STATUS_Y: its
   // bottom centre) and the y of its level pips. SCROLL_ARROW_HEIGHT, the height of the scroll arrows, is
   // read once when PlayScreen loads, so it does not depend on the screen size.
   public static int WIDE_PANEL_Y;
   public static int WIDE_PANEL_HEIGHT;
   public static int PADDING;
   public static int INNER_PAD;
   public static int SCROLL_STEP;
   public static int STATUS_X;
   public static int STATUS_Y;
   public static int STAR_Y;
   public static int SCROLL_ARROW_HEIGHT = 6;
   // Info pages: the picture's centre y, the text box under it and the height of the box effect.
   public static int infoImageY;
   public static int infoTextY;
   public static int infoTextHeight;
   public static int infoBoxHeight;
   // Paging arrows (fillArrow): x inset from the screen edge, y, colour (arrowColor holds an RGB
   // colour, also of PageList's scroll arrows) and size (arrowHeight).
   public static int arrowInset;
   public static int arrowY;
   public static int arrowColor;
   public static int arrowHeight;
   // Help pages: the text box under the picture.
   public static int helpTextX;
   public static int helpTextY;
   public static int helpTextHeight;
   // Menu lists: the default list box (listX, listY, listWidth, listHeight); the row heights and
   // row gaps of the list layouts that do not use a font height; the stage map's invisible list;
   // the key-setup list box and the hint box under it.
   public static int listY;
   public static int listHeight;
   public static int fontRowSpacing;
   public static int itemRowSpacing;
   public static int buttonRowHeight;
   public static int panelRowHeight;
   public static int resultRowHeight;
   public static int levelRowHeight;
   public static int creditsTop;
   public static int creditsBottom;
   public static int boxMargin;
   public static int boxY;
   public static int boxHeight;
   public static int hintX;
   public static int hintY;
   public static int hintOffset;
   public static int hintHeight;
   // Pixel offsets that tile the diagonal chain's links (guns animations 13 and 14): overlaps
   // and shifts between neighbouring links. With square link frames 0 keeps the chain on its 45
   // degree path; each must stay below the link frame's width, or the tiling loop never ends.
   public static int chainRightDownOverlap;
   public static int chainRightDownStart;
   public static int chainRightUpShift;
   public static int chainRightUpOverlap;
   public static int chainLeftDownShift;
   public static int chainLeftUpShift;
   public static int chainLeftUpOverlap;

   /**
    * Every member is static, so an instance carries no state of its own.
    */
   public GameConfig() {
   }

   // Recomputes the layout metrics for the current mode.
   public static void applyLayout() {
      // Frame 0 takes one set of margins and the other branch covers every other value. Integer
      // division truncates toward zero, so with screenHeight 300 hudOffsetY is -900/320 = -2, not
      // -3.
      if (Game.orientation == 0) {
         hudMarginX = Mid.screenWidth * 5 / 100;
         hudMarginY = Mid.screenWidth * 14 / 100;
         hudOffsetY = Mid.screenHeight * -3 / 320;
         rankX = Mid.screenWidth * 2 / 10;
         rankScoreX = Mid.screenWidth * 8 / 10;
         subtitleY = Mid.screenHeight * 66 / 100;
      } else {
         // Multiplying by zero makes hudMarginX always 0 in this branch.
         hudMarginX = Mid.screenWidth * 0 / 100;
         hudMarginY = Mid.screenWidth * 3 / 100;
         hudOffsetY = Mid.screenHeight * -4 / 320;
         rankX = Mid.screenWidth * 3 / 10;
         rankScoreX = Mid.screenWidth * 7 / 10;
         subtitleY = Mid.screenHeight * 60 / 100;
      }

      columnCount = 4;
      rowCount = 4;
      startIndex = 0;
      rowSpacing = Mid.screenHeight * 4 / 100;
      listX = 0;
      // listX is 0 here, so listWidth equals screenWidth; the order matters, because listX must be
      // set first.
      listWidth = Mid.screenWidth - listX;
      dialogBoxHeight = 180 * Mid.screenHeight / 320;
      // Centres dialogBoxHeight along screenHeight by halving the leftover space with a shift. With
      // 320, dialogBoxHeight is 180 and dialogBoxY is 70; an odd remainder is floored.
      dialogBoxY = (Mid.screenHeight - dialogBoxHeight) >> 1;
      panelPadding = Mid.screenWidth * 5 / 100;
      if (Game.orientation == 0) {
         buttonY = Mid.screenHeight * 81 / 100;
      } else {
         buttonY = Mid.screenHeight * 86 / 100;
      }

      iconSize = Mid.screenHeight * 15 / 100;
      scoreWidth = Mid.screenHeight * 60 / 100;
      timeWidth = Mid.screenHeight * 25 / 100;
      // Scaled against a 240 reference width, so at 240 these give 20, 20, 40 and 180. Multiplying
      // before dividing keeps precision: at 176, 176*20/240 gives 14, whereas 20/240 first would
      // give 0.
      titleRowIconX = Mid.screenWidth * 20 / 240;
      titleRowIconDy = Mid.screenWidth * 20 / 240;
      titleRowTextX = Mid.screenWidth * 40 / 240;
      titleRowTextWidth = Mid.screenWidth * 180 / 240;
      titleRowHeight = Mid.screenHeight * 55 / 320;
      rowTextHeight = Mid.screenHeight * 80 / 320;
      itemBoxX = Mid.screenWidth * 15 / 100;
      itemBoxWidth = Mid.screenWidth * 80 / 100;
      // These repeat the field initializers so the values follow a screen size that changed after
      // class load.
      iconOffsetX = Mid.screenHeight * 40 / 320;
      iconHeight = Mid.screenHeight * 66 / 100;
      roundSlotHalfSize = 42;
      roundSlotLabelDy = 60;
      roundSlotY = Mid.screenHeight * 145 / 320;
      // Only menuItemWidth, coinIconY and coinTextY differ between the two branches; the
      // other lines assign identical values.
      if (Game.orientation == 0) {
         menuItemWidth = Mid.screenHeight * 80 / 320;
         menuItemPadding = Mid.screenHeight * 50 / 100;
         statRowIconX = Mid.screenWidth * 25 / 240;
         statRowNameX = Mid.screenWidth * 50 / 240;
         statRowStarsX = Mid.screenWidth * 185 / 240;
         starSpacing = Mid.screenWidth * 16 / 240;
         coinIconX = Mid.screenWidth * 210 / 240;
         coinIconY = Mid.screenHeight * 72 / 320;
         coinTextX = Mid.screenWidth * 196 / 240;
         coinTextY = Mid.screenHeight * 64 / 320;
      } else {
         menuItemWidth = Mid.screenHeight * 95 / 320;
         menuItemPadding = Mid.screenHeight * 50 / 100;
         statRowIconX = Mid.screenWidth * 25 / 240;
         statRowNameX = Mid.screenWidth * 50 / 240;
         statRowStarsX = Mid.screenWidth * 185 / 240;
         starSpacing = Mid.screenWidth * 16 / 240;
         coinIconX = Mid.screenWidth * 210 / 240;
         coinIconY = Mid.screenHeight * 94 / 320;
         coinTextX = Mid.screenWidth * 196 / 240;
         coinTextY = Mid.screenHeight * 80 / 320;
      }

      starFullAnim = 1;
      starEmptyAnim = 2;
      selectionSize = Mid.screenWidth * 12 / 240;
      selectionOffset = Mid.screenHeight * 60 / 320;
      selectionWidth = Mid.screenHeight * 163 / 320;
      selectionGap = Mid.screenWidth * 8 / 100;
      progressWidth = Mid.screenHeight * 24 / 320;
      progressHeight = Mid.screenHeight * 57 / 320;
      // Frame 0 gets no title offset; every other frame gets -3.
      titleOffset = Game.orientation == 0 ? 0 : -3;
      titleSize = 29;
      titleShift = 2;
      barSegments = 1;
      barSpacing = 2;
      barWidth = 5;
      // barHeight is the band drawn behind titles and selected list rows (Game.drawStatusBar), so
      // it is one large-font row tall (the "bigfont" TextFont is the large device font).
      barHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight() + 2;
      barGap = 2;
      barTopMargin = 5;
      barSize = 8;
      barInset = 2;
      // Derived from the two fields set just above: 8 - (2 << 1) = 4.
      barInnerSize = barSize - (barInset << 1);
      listCapacity = 10;
      // Halves listCapacity by a shift, giving 5 for the capacity of 10.
      listHalfCapacity = listCapacity >> 1;
      backgroundColor = 16777215;
      bannerMaxHeight = Mid.screenHeight * 25 / 320;
      if (Game.orientation == 0) {
         bannerWidth = Mid.screenHeight * 96 / 320;
         bannerScale = Mid.screenHeight * 210 / 320;
      } else {
         bannerWidth = Mid.screenHeight * 100 / 320;
         bannerScale = Mid.screenHeight * 60 / 100;
      }

      // Computed after the branch so it uses that mode's bannerWidth. At screenHeight 320 in frame
      // 0, 96*14/10 = 134.
      bannerHeight = bannerWidth * 14 / 10;
      bannerOffsetY = Mid.screenHeight * 192 / 320;
      accentIndex = 4;
      accentSize = 2;
      loadingBarWidth = Mid.screenWidth - 10;
      loadingBarHeight = Mid.screenHeight / 30;
      loadingBarY = Mid.screenHeight - 5 - loadingBarHeight;
      textColor = 16777215;
      // fieldX is 0 in both modes; only fieldY differs, 0 or 4.
      if (Game.orientation == 0) {
         fieldX = 0;
         fieldY = 0;
      } else {
         fieldX = 0;
         fieldY = 4;
      }

      fieldWidth = 240;
      fieldHeight = 232;
      // The frame-0 branch writes the same hudOffsets values as the static block, so switching back
      // to frame 0 restores the load-time contents. Four entries follow screenWidth in that
      // branch, but only two in the other.
      if (Game.orientation == 0) {
         hudX = 0;
         hudY = 232;
         hudOffsets[0] = 20;
         hudOffsets[1] = 15;
         hudOffsets[2] = 37;
         hudOffsets[3] = 30;
         hudOffsets[4] = Mid.screenWidth >> 1;
         hudOffsets[5] = 64;
         hudOffsets[6] = Mid.screenWidth >> 1;
         hudOffsets[7] = 27;
         hudOffsets[8] = Mid.screenWidth >> 1;
         hudOffsets[9] = 38;
         hudOffsets[10] = 232;
         hudOffsets[11] = 30;
         hudOffsets[12] = 18;
         hudOffsets[13] = 64;
         hudOffsets[14] = 7;
         hudOffsets[15] = 17;
         hudOffsets[16] = 7;
         hudOffsets[17] = 46;
      } else {
         // Depends on fieldX and fieldWidth being assigned earlier in this method; with the
         // values above it is 0 + 240 = 240.
         hudX = fieldX + fieldWidth;
         hudY = 0;
         hudOffsets[0] = 20;
         hudOffsets[1] = 55;
         hudOffsets[2] = 36;
         hudOffsets[3] = 70;
         hudOffsets[4] = 37;
         hudOffsets[5] = 160;
         hudOffsets[6] = Mid.screenWidth >> 1;
         hudOffsets[7] = 47;
         hudOffsets[8] = Mid.screenWidth >> 1;
         hudOffsets[9] = 58;
         hudOffsets[10] = 67;
         hudOffsets[11] = 90;
         hudOffsets[12] = 22;
         hudOffsets[13] = 115;
         hudOffsets[14] = 3;
         hudOffsets[15] = 68;
         // The only negative entry in either branch.
         hudOffsets[16] = -1;
         hudOffsets[17] = 190;
      }

      hudBarInset = 4;

      // 240x320 gives the first value, 320x240 the second (after the "|").
      titleY = Mid.screenHeight * 6 / 320; // 6 | 4
      helpTitleY = titleY + (barHeight >> 1);
      // Kind-3 dialog: the icon and its pips level with the coin counter (y 64..72 | 60..70),
      // then the box 92..240 | 69..180, above the status line at 80 % of the height.
      WIDE_PANEL_Y = Mid.screenHeight * 92 / 320;
      WIDE_PANEL_HEIGHT = Mid.screenHeight * 148 / 320;
      PADDING = Mid.screenHeight * 8 / 320; // 8 | 6
      INNER_PAD = Mid.screenWidth * 4 / 240; // 4 | 5
      SCROLL_STEP = Mid.screenHeight / 80; // 4 | 3
      STATUS_X = Mid.screenWidth * 30 / 240;
      STATUS_Y = Mid.screenHeight * 80 / 320;
      STAR_Y = STATUS_Y - Mid.screenHeight * 10 / 320;
      infoImageY = Mid.screenHeight * 30 / 100; // 96 | 72
      infoTextY = Mid.screenHeight * 50 / 100; // 160 | 120
      infoTextHeight = Mid.screenHeight * 36 / 100; // 115 | 86
      infoBoxHeight = Mid.screenHeight * 76 / 100; // centred at 52 %: 45..288 | 33..215
      arrowInset = Mid.screenWidth * 12 / 240; // 12 | 16, at least arrowHeight
      arrowY = Mid.screenHeight >> 1;
      arrowColor = 0xFFFFFF;
      arrowHeight = Mid.screenWidth * 8 / 240; // 8 | 10
      // The help picture is centred at a third of the height; the text box sits below it.
      helpTextX = Mid.screenWidth * 5 / 100;
      helpTextY = Mid.screenHeight * 180 / 320; // 180 | 135
      helpTextHeight = Mid.screenHeight * 100 / 320; // up to 280 | 210
      // Lists run from below the title band to above the soft keys (portrait: y >= screenHeight -
      // hudMarginY; landscape: the keys sit at the right edge).
      listY = Mid.screenHeight * 44 / 320; // 44 | 33
      listHeight = Mid.screenHeight * 232 / 320; // up to 276 | 207
      // Layout 7 rows are a small-font row tall; the gap makes room for the rest of the row: a
      // ball icon (28 px) over a text box rowTextHeight tall.
      fontRowSpacing = rowTextHeight + 20;
      itemRowSpacing = Mid.screenHeight * 10 / 320;
      buttonRowHeight = Mid.screenHeight * 20 / 320;
      // A creature (up to 34 px) over a text box rowTextHeight tall.
      panelRowHeight = rowTextHeight + 36;
      resultRowHeight = Mid.screenHeight * 40 / 320;
      // The stage map draws only its selected row. Two rows are taller than its list box
      // (creditsTop + creditsBottom + two small-font rows), so the list overflows, pages one row at
      // a time and shows its paging arrows.
      levelRowHeight = Mid.screenHeight * 60 / 320;
      creditsTop = Mid.screenHeight * 20 / 320;
      creditsBottom = Mid.screenHeight * 20 / 320;
      boxMargin = Mid.screenWidth * 5 / 100;
      boxY = listY;
      boxHeight = Mid.screenHeight * 166 / 320; // up to 210 | 157
      hintX = Mid.screenWidth * 5 / 100;
      hintY = boxY + boxHeight;
      hintOffset = Mid.screenHeight * 6 / 320;
      hintHeight = Mid.screenHeight * 60 / 320; // up to 276 | 206
      chainRightDownOverlap = 0;
      chainRightDownStart = 0;
      chainRightUpShift = 0;
      chainRightUpOverlap = 0;
      chainLeftDownShift = 0;
      chainLeftUpShift = 0;
      chainLeftUpOverlap = 0;
   }

   static {
      // Creates hudOffsets with the frame-0 values before applyLayout first runs. Its screenWidth
      // entries are taken from the size at class load.
      hudOffsets = new int[]{20, 15, 37, 30, Mid.screenWidth >> 1, 64, Mid.screenWidth >> 1, 27, Mid.screenWidth >> 1, 38, 232, 30, 18, 64, 7, 17, 7, 46};
      baseCounts = new int[]{3, 1};
      creatureSizes = new int[][]{{1984, 1728}, {1920, 1664}, {1984, 1728}, {1984, 2176}, {1088, 1088}};
      bodyHeights = new int[]{2048, 1792};
      footWidths = new int[]{1408, 1280};
      footHeights = new int[]{1536, 1280};
      hitHeights = new int[]{1024, 768};
      sensorHeights = new int[]{768, 640};
      maxSpeeds = new int[]{320, 320};
      climbSteps = new int[]{192, 192};
      hookSpeeds = new int[]{384, 384};
      spreadSpeedsX = new int[]{64, 64};
      spreadSpeedsY = new int[]{768, 768};
      diagonalSpeeds = new int[]{384, 384};
      shotSpeeds = new int[]{384, 384};
      // Descends across its five entries, from 1792 down to 256.
      ballDiameters = new int[]{1792, 1024, 768, 512, 256};
      ballSpeedsX = new int[]{128, 128, 128, 96, 80};
      ballSpeedsY = new int[]{-384, -384, -320, -256, -256};
      hexagonSpeedsX = new int[]{112, 128, 160, 192, 208};
      hexagonSpeedsY = new int[]{-112, -128, -160, -192, -208};
      // Falls by a constant 640 per entry, from 5120 to 2560.
      bombRadii = new int[]{5120, 4480, 3840, 3200, 2560};
      // Steps down by 64 and repeats 352 at the end, whereas bounceSpeedsAlt continues the step to
      // 288.
      bounceSpeeds = new int[]{544, 480, 416, 352, 352};
      bounceSpeedsAlt = new int[]{544, 480, 416, 352, 288};
      ballGravity = new int[]{16, 16, 16, 16, 16};
      itemSizes = new int[][]{{1280, 1280}, {1280, 1280}, {1280, 1280}, {1280, 1280}, {1280, 1280}, {1280, 1280}, {1280, 1280}, {1280, 1280}, {1280, 1280}, {1280, 1280}, {1280, 1280}, {1280, 1280}, {1280, 1280}, {1280, 1280}, {1280, 1280}, {1280, 1280}, {1280, 1280}, {1280, 1280}, {1280, 1280}};
      // The first fifteen entries are 5000 and the last four are 0.
      priceTable = new int[]{5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 0, 0, 0, 0};
      rewardTable = new int[]{4000, 0, 0, 0, 0, 0, 0, 400, 4000, 4000, 30000, 1, 0, 0, 0, 3000, 3000, 1, 200};
      bonusTable = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 300, 500, 0, 0, 0, 0};
      // The last entry is far larger than the other four.
      creaturePoints = new int[]{400, 300, 400, 500, 500000};
      // Eight entries, unlike the five-entry tables above.
      ballPoints = new int[]{800, 800, 100, 100, 100, 100, 100, 100};
      // A type-1 shot is spawned with a 6000 ms deadline; sticking to a ceiling sets the same.
      stickDurations = new int[]{6000};
   }
}
