/*
 * Draws and runs the text, list and menu screens of a MIDP game, keeping all state in static
 * fields. startGame must run first: it stores the canvas used for resource lookups and frame
 * waits, and loads two bitmap fonts whose per-glyph metric tables drive every measure and draw
 * call. Three blocking loops (editText, runLoop, runMenu) poll pendingKey, which key callbacks
 * such as setKey, handleKey and setPendingKey fill, and paintEditor, paintList and paintMenu draw
 * the state those loops change. A byte buffer works as a stack for saved values: appendBytes
 * pushes, the read methods pop from the end, and loadRecord and saveRecord move the buffer to and
 * from a record store.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUi
{
  /**
   * Blink counter for drawCursor, cycling through 0..12; the cursor is drawn only while it is
   * 0..5, so on six of every thirteen calls.
   */
  static byte drawTick = (byte)0;
  /**
   * Cycles 0..7 in paintMenu; the up arrow shows above 3 and the down arrow below 4, so the two
   * arrows alternate.
   */
  static int blinkTick;
  /**
   * One row per laid-out line from parseText, each of lineCapacity ints: height, first and last
   * char index into textChars, alignment (0 left, 1 centre, 2 right), pixel width, a slot every
   * call sets to -1, and y offset. Row 0 is the heading line, and its height slot is later
   * overwritten with the total text height.
   */
  static int[][] lineTable;
  /**
   * Per level, the first and last line index into lineTable; parseText fills only level 0.
   */
  static int[][] lineRanges;
  /**
   * 0 draws with font A and 1 with font B; the metric methods switch to the other font when the
   * chosen one has no metrics.
   */
  public static int fontMode;
  /**
   * Six metric rows of 101 columns indexed by normalizeChar: rows 0 and 1 hold the glyph's
   * unsigned source x and y in the font image, row 2 its width, row 3 its height, rows 4 and 5 its
   * x and y drawing offsets.
   */
  private static byte[][] fontWidthsA;
  private static byte[][] fontWidthsB;
  private static Image fontImageB;
  private static Image fontImageA;
  /**
   * Extra pixels after every glyph; measureText removes the trailing one.
   */
  public static int charSpacing = 1;
  /**
   * Vertical gap between text lines; setupLayout may raise it to 7, and clearCaches and resetMenu
   * set it back to 3.
   */
  public static int padding = 5;
  static GameCanvas canvas = null;
  static int canvasHeight;
  static int fieldHeight;
  static byte[] charIndices;
  static byte[] charRows;
  static int bgColor;
  static int fgColor = 16777215;
  static byte cellCount;
  static int cellWidth;
  static byte cursorPos;
  /**
   * Multi-tap rows for keys 0 to 9, each ending in a space. The last entry of row 0 serves as the
   * blank cell; in digitsOnly mode editText picks each row's second-to-last entry, which is the
   * digit for rows 2 to 9 and '_' for rows 0 and 1.
   */
  static final char[][] charTable = { { '0', '_', ' ' }, { '.', '!', '?', '@', '1', '_', ' ' }, { 'A', 'B', 'C', '2', ' ' }, { 'D', 'E', 'F', '3', ' ' }, { 'G', 'H', 'I', '4', ' ' }, { 'J', 'K', 'L', '5', ' ' }, { 'M', 'N', 'O', '6', ' ' }, { 'P', 'Q', 'R', 'S', '7', ' ' }, { 'T', 'U', 'V', '8', ' ' }, { 'W', 'X', 'Y', 'Z', '9', ' ' } };
  static Image headerIcon;
  static String bottomText;
  static String topText;
  static long lastKeyTime;
  static long nowTime;
  static int textX;
  static int textY;
  /**
   * Computed once from charSpacing's starting value of 1, so it is 3; it insets the cursor box
   * left of the glyph and widens every editor cell.
   */
  static int cursorXOffset = 2 + charSpacing;
  static int fieldWidth;
  static int fieldX;
  static int fieldY;
  static int pendingKey;
  /**
   * keyConsumed is set once a loop has acted on pendingKey, so a later release clears the key at
   * once; keyReleasedFlag records a release that came first, so the loop clears the key after one
   * use.
   */
  static boolean keyConsumed;
  static boolean keyReleasedFlag;
  static byte currentRow;
  static char[] textChars;
  static boolean autoScrolling;
  /**
   * 0 when idle, 1 after '#', 10..13 after the second chord key; see handleKey.
   */
  static byte multiKeyState;
  static boolean[] unlockFlags;
  static int listBgColor;
  static int scrollColor;
  static int titleFillColor;
  static int scrollStep;
  /**
   * Divisor for the list scroll step and the auto-scroll frame time in runLoop.
   */
  static int scaleFactor = 1;
  static long idleStart;
  static int listHeight;
  static int selectedIndex;
  static int firstVisible;
  static int visibleCount;
  static int lastVisible;
  static boolean atEnd;
  static long keyTimeStamp;
  static int maxLines = 100;
  static int maxLevels = 4;
  static boolean hideScrollBar;
  static boolean hasTitle;
  static int currentLevel;
  static int lineCapacity = 7;
  static boolean scrolling;
  static int scrollRange;
  static int thumbSize;
  static Image listIcon;
  static int scrollOffset;
  static int contentHeight;
  static int textAreaWidth;
  static int halfWidth;
  static int textLeft;
  static int textTop;
  static int panelWidth;
  static int panelHalfWidth;
  static int panelX;
  static int panelY;
  static int bottomMargin;
  static int topMargin;
  static int leftPad;
  static int rightPad;
  static int topPad;
  static int maxLineWidth = -1;
  /**
   * Save buffer used as a stack: bufferPos counts the bytes in use, appendBytes writes at
   * bufferPos and the read methods take from just below it, so values come back in the reverse
   * order of writing.
   */
  static byte[] buffer;
  static int bufferPos = 0;
  static long frameStart;
  static long frameEnd;
  /**
   * Rows indexed by item number. A menu row keeps a header label index in byte 1 (negative for
   * none), its item count in byte 2, the remembered selection in byte 3 and item numbers from byte
   * 4. An item row keeps its kind in byte 0: kind 1 has a label in byte 1 and returns from runMenu
   * when byte 2 is nonzero; kind 2 cycles byte 2 through byte 1 values while byte 3 is nonzero,
   * with one label per value from byte 4; kind 3 has a label in byte 1 and opens menu row byte 2.
   */
  static byte[][] menuData;
  static Image menuFooterIcon;
  static int highlightColor;
  static int menuX;
  static int menuY;
  static boolean compact;
  static int scrollDelta;
  /**
   * During a menu slide animCount counts the frames left and animOffset moves by scrollDelta each
   * frame.
   */
  static int animOffset;
  static int animSteps;
  static int animCount;
  /**
   * Index of the first menu item shown.
   */
  static byte scrollIndex;
  static boolean needsRedrawBg;
  static int menuHeight;
  /**
   * Two frames that paintMenu alternates over the background image.
   */
  static Image[] menuFrames = null;
  static byte frameIndex = 0;
  static byte menuLevel;
  static byte menuSelect;
  static byte visibleItems;
  static byte visibleCountMenu;
  static int rowGap;
  static int rowHeight;
  static boolean animating;
  static int iconWidth = 0;
  static boolean redraw;
  static boolean hasDetail;
  static Image bgImage;
  static Image titleImage;
  static String[] labels;
  static int labelHeight;
  static int labelWidth;
  static int padX = 3;
  static int padY = 4;
  static byte headerIndex;
  static int menuWidth;
  static int menuCenterX;
  static int menuX0;
  static int menuY0;
  /**
   * y of the selected row from the last full menu draw, reused when only that item is redrawn.
   */
  static int detailY;
  static int baseY;
  static int screenWidth;

  /**
   * Integer.MIN_VALUE comes back unchanged, because negating it overflows.
   */
  private static int abs(int i)
  {
    if (i < 0)
      return -i;
    return i;
  }

  public static boolean appendBytes(byte[] bytes) {
    // Returns false and writes nothing when the bytes don't fit; e.g. a 10-byte buffer at position
    // 8 rejects a 3-byte array. buffer must have been set by allocBuffer or loadRecord.
    if (buffer.length - bufferPos < bytes.length) return false;
    int i = bufferPos + bytes.length;
    int k = bufferPos;

    for (int j = 0; k < i; )
    {
      buffer[k] = bytes[j];
      k++; j++;
    }
    bufferPos = i;
    return true;
  }

  private static int unsignedByte(byte value)
  {
    // Maps -128..-1 to 128..255; e.g. (byte)-119 becomes 137.
    return value & 0xFF;
  }

  /**
   * Returns glyph width plus charSpacing. At least one font's metrics must have loaded, since the
   * lookup goes to whichever table is present.
   */
  private static int charAdvance(char ch)
  {
    if (fontWidthsA == null) fontMode = 1;
    if (fontWidthsB == null) fontMode = 0;
    if (fontMode == 0) {
      return charSpacing + fontWidthsA[2][normalizeChar(ch)];
    }
    return charSpacing + fontWidthsB[2][normalizeChar(ch)];
  }

  /**
   * Reads 600 metric bytes per font stored glyph by glyph: six consecutive bytes fill rows 0..5 of
   * one column, for 100 glyphs, so column 100, the fallback for unknown chars, stays all zero. A
   * failure in either the metric bytes or the matching image nulls that font's metrics, so the
   * font counts as missing.
   */
  private static void loadFontImages() {
    if (fontWidthsA == null) {
      try {
        int i = 0;
        byte[] data = readResource("/cf.png", 0, 600);
        int k = 0;

        fontWidthsA = new byte[6][101];
        for (int j = 0;  j < 100; j++)
          for (k = 0; k < 6; k++) {
            fontWidthsA[k][j] = data[i];
            i++;
          }
      } catch (Exception ex) {
        fontWidthsA = null;
      }
    }

    if (fontWidthsB == null) {
      try {
        // fontMode is left at 1 whenever font B's metrics are read.
        fontMode = 1;
        int i = 0;
        byte[] data = readResource("/cf2.png", 0, 600);
        int k = 0;

        fontWidthsB = new byte[6][101];
        for (int j = 0;  j < 100; j++) {
          for (k = 0; k < 6; k++) {
            fontWidthsB[k][j] = data[i];
            i++;
          }
        }
      }
      catch (Exception ex) {
        fontWidthsB = null;
      }
    }

    if (fontImageA == null) {
      try {
        fontImageA = Image.createImage("/fw.png");
      } catch (Exception ex) {
        fontWidthsA = null;
        fontImageA = null;
      }

    }

    if (fontImageB == null)
      try {
        fontImageB = Image.createImage("/fw2.png");
      } catch (Exception ex) {
        fontWidthsB = null;
        fontImageB = null;
      }
  }

  static final Image loadPngImage(String path)
    throws Exception
  {
    int k = 0;

    // Returns null when the resource is missing; where the FullCanvas class exists the stream is
    // wrapped in a DataInputStream before reading.
    InputStream resourceStream = canvas.getClass().getResourceAsStream(path);
    InputStream stream = resourceStream;
    if (resourceStream == null) return null;

    try
    {
      Class.forName("com.nokia.mid.ui.FullCanvas");
      stream = new DataInputStream(resourceStream);
    }
    catch (Exception ex)
    {
    }

    byte[] header = new byte[16];
    for (int i = 0; i < 16; i++) {
      // A file shorter than 16 bytes is passed to Image.createImage unchanged.
      if ((k = stream.read()) == -1)
      {
        stream.close();
        return Image.createImage(path);
      }
      header[i] = (byte)k;
    }
    // a plain PNG, or a file whose first chunk is not IHDR, is loaded as it is
    if (((header[0] == -119) && (header[1] == 80) && (header[2] == 78) && (header[3] == 71) && (header[4] == 13) && (header[5] == 10) && (header[6] == 26) && (header[7] == 10)) || (header[12] != 73) || (header[13] != 72) || (header[14] != 68) || (header[15] != 82))
    {
      stream.close();
      return Image.createImage(path);
    }

    // the scrambled header keeps the total file length in bytes 8..11
    int length = (unsignedByte(header[8]) << 24) + (unsignedByte(header[9]) << 16) + (unsignedByte(header[10]) << 8) + unsignedByte(header[11]);

    // The array is sized from the stored length, which must therefore count the whole file
    // including these first 16 bytes.
    byte[] data = new byte[length];
    int j = 0;
    System.arraycopy(header, 0, data, 0, 16);
    j = 16;
    while ((k = stream.read()) >= 0) {
      data[j] = (byte)k;
      j++;
    }

    // bytes 2..7 carry the IHDR size fields under a rolling key
    byte key = data[0];
    byte step = data[1];
    data[18] = (byte)(data[2] ^ key);
    key = (byte)(key + step);
    data[19] = (byte)(data[3] ^ key);
    key = (byte)(key + step);
    data[22] = (byte)(data[4] ^ key);
    key = (byte)(key + step);
    data[23] = (byte)(data[5] ^ key);
    key = (byte)(key + step);
    data[24] = (byte)(data[6] ^ key);
    data[25] = (byte)(data[7] ^ (byte)(key + step));

    // restore the PNG signature and the IHDR chunk length
    data[0] = -119; data[1] = 80; data[2] = 78; data[3] = 71; data[4] = 13; data[5] = 10; data[6] = 26; data[7] = 10; data[8] = 0; data[9] = 0; data[10] = 0; data[11] = 13;
    try
    {
      resourceStream.close();
    }
    catch (Exception ex)
    {
    }

    try
    {
      stream.close();
    }
    catch (Exception ex)
    {
    }

    return Image.createImage(data, 0, length);
  }

  public static void setFieldBounds(int x, int y, int width, int height, int textColor, int backColor, Image icon, String top, String bottom)
  {
    // Font A is forced so the cell width below is measured with the font paintEditor draws.
    fontMode = 0;
    fgColor = textColor;
    bgColor = backColor;
    headerIcon = icon;
    topText = top;
    bottomText = bottom;
    fieldX = x;
    fieldY = y;
    fieldWidth = width;
    fieldHeight = height;

    // Each cell is the width of 'w' plus cursorXOffset, rounded up to even so its half is exact;
    // e.g. 'w' of width 7 with spacing 1 gives 8 + 3 = 11, raised to 12.
    cellWidth = (charAdvance('w') + cursorXOffset);
    if (cellWidth % 2 == 1) cellWidth += 1;
  }

  /**
   * Prepares a text panel for runLoop and paintList: sets margins, lays out the panel, parses the
   * text into lines, then centres the lines vertically. It measures fonts, so startGame must have
   * run.
   */
  public static void setupLayout(String text, int textLength, int x, int y, int width, int height, boolean fromResource, boolean noScrollBar, boolean titled, Image icon, int barColor, int backColor, int titleColor)
  {
    fontMode = 0;
    maxLineWidth = -1;
    listIcon = icon;

    leftPad = 10;
    rightPad = 10;
    // A titled panel reserves no header or footer strip; otherwise each strip is one font height
    // plus 1 plus padding, e.g. 8 + 1 + 5 = 14.
    if (titled)
    {
      topPad = 0;
      bottomMargin = 0;
    }
    else {
      // Tall panels with fonts above 6 px get wider spacing; padding stays 7 until clearCaches or
      // resetMenu resets it.
      if ((height > 200) && (fontHeight() > 6))
      {
        padding = 7;
        topMargin = 4;
      }

      topPad = (fontHeight() + 1 + padding);

      bottomMargin = (fontHeight() + 1 + padding);
    }

    if (width < 127) {
      leftPad = 5;
      rightPad = 8;
    }

    panelX = x;
    panelY = y;
    panelWidth = width;
    listHeight = height;

    // Must come before parseText, which wraps lines against the textAreaWidth computed here.
    layoutPanel(width, height);

    scrollColor = barColor;
    listBgColor = backColor;
    titleFillColor = titleColor;

    scrolling = false;
    atEnd = false;

    hideScrollBar = noScrollBar;
    // hasTitle has to be set before parseText, which prepends a line break for titled text.
    hasTitle = titled;

    parseText(text, textLength, fromResource);

    // A fresh flag for each of the four key chords handleKey recognises.
    unlockFlags = new boolean[] { false, false, false, false };

    lastVisible = lineRanges[currentLevel][1];

    if (scrollStep == 0) scrollStep = 1;

    // Leftover pixels once whole lines fit, plus padding, half of which becomes topMargin so the
    // lines sit centred; e.g. contentHeight 100 with a 13 px pitch leaves 9, plus 5 gives 14, so
    // topMargin is at least 7.
    int i = contentHeight % (padding + fontHeight()) + padding;

    if (topMargin < i >> 1) {
      topMargin = (i >> 1);
    }

    if (hasTitle)
      listHeight = (visibleCount * (padding + fontHeight()) + padding + 2 * topMargin + 2);
  }

  public static boolean allocBuffer(int size)
  {
    try
    {
      // The old buffer is dropped before allocating so its memory can be reclaimed first; any
      // Throwable, including OutOfMemoryError, returns false with buffer left null.
      buffer = null;
      buffer = new byte[size];
      bufferPos = 0;
    }
    catch (Throwable ex) {
      return false;
    }
    return true;
  }

  /**
   * Loads the two animation frames, stores the layout, restores the remembered selection of menu
   * row 0 and works out how many rows fit. menuFrames becomes null only when loading throws; a
   * missing file leaves a null entry.
   */
  public static void setupMenu(byte[][] items, String[] texts, int x, int y, int width, int height, int itemHeight, int itemGap, int arrowColor, int posY, int posX, Image background, Image title, Image image, Image footerIcon, boolean isCompact)
  {
    fontMode = 0;
    try {
      frameIndex = 0;
      menuFrames = new Image[2];
      menuFrames[0] = loadPngImage("/m0.png");
      menuFrames[1] = loadPngImage("/m1.png");
    } catch (Exception ex) {
      menuFrames = null;
    }

    menuData = items;
    labels = texts;
    bgImage = background;
    titleImage = title;
    menuFooterIcon = footerIcon;

    menuX0 = x;
    menuY0 = y;
    baseY = y;
    menuWidth = width;
    menuCenterX = (width >> 1);
    menuHeight = height;

    rowHeight = itemHeight;

    // Compact menus get 2 extra pixels between rows.
    rowGap = (itemGap + (isCompact ? 2 : 0));

    labelWidth = (menuWidth - 2 * padX);
    labelHeight = fontHeight();
    // Vertical inset that centres a label in its row; e.g. row 20 and font 8 give 6.
    padY = (itemHeight - labelHeight >> 1);

    menuLevel = 0;
    menuSelect = menuData[menuLevel][3];

    compact = isCompact;

    if (footerIcon != null) iconWidth = footerIcon.getWidth(); else {
      iconWidth = 30;
    }

    // Compact menus reserve no icon column.
    if (isCompact) iconWidth = 0;

    computeScroll();

    redraw = true;
    needsRedrawBg = true;

    menuY = posY;
    menuX = posX;
    highlightColor = arrowColor;

    // One row pitch is covered in animSteps frames; when the pitch is smaller than the step count,
    // the slide moves 1 px per frame over pitch frames. E.g. pitch 22 with 3 steps moves 7 px a
    // frame, and paintMenu snaps the offset to 0 at the end.
    int i = itemHeight + itemGap;

    animSteps = (isCompact ? 1 : 3);
    animOffset = (animCount = 0);
    animating = false;
    scrollDelta = (i / animSteps);
    if (scrollDelta == 0) {
      scrollDelta = 1;
      animSteps = i;
    }
  }

  /**
   * XORs each byte with a key that grows by one per byte and wraps within a byte; running it twice
   * with the same start key restores the data.
   */
  private static void xorBytes(byte[] data, byte key)
  {
    int length = data.length;
    for (int i = 0; i < length; i++) {
      data[i] = (byte)(data[i] ^ key);
      key = (byte)(key + 1);
    }
  }

  /**
   * Clears the editor after editText ends, so paintEditor draws nothing, and restores the default
   * cell width and colours.
   */
  private static void resetTextState()
  {
    charIndices = (charRows = null);
    bottomText = (topText = null);
    headerIcon = null;
    cellCount = (cursorPos = 0);
    textX = 0;
    textY = 0;

    cellWidth = (charAdvance('w') + cursorXOffset);
    if (cellWidth % 2 == 1) cellWidth += 1;
    fgColor = 16777215;
    bgColor = 0;
  }

  /**
   * Frees the parsed text of a list panel.
   */
  public static void clearCaches()
  {
    lineRanges = lineTable = null;
    textChars = null;
    listIcon = null;
    unlockFlags = null;
    padding = 3;
  }

  public static void clearBuffer()
  {
    buffer = null;
    bufferPos = 0;
  }

  /**
   * Frees the menu's data and images; setupMenu must run again before paintMenu draws anything.
   */
  public static void resetMenu()
  {
    padding = 3;
    menuWidth = (menuHeight = 0);

    bgImage = titleImage = null;
    labels = null;
    menuData = null;
    menuFooterIcon = null;

    menuFrames = null;
  }

  /**
   * Draws one glyph by clipping to its box and drawing the whole font image at an offset that puts
   * the glyph's source rectangle inside that box (anchor 20 is TOP|LEFT). y is the line that glyph
   * bottoms rest on, shifted by row 5. The caller's clip is restored, and the return value equals
   * charAdvance.
   */
  private static int drawChar(Graphics graphics, char ch, int x, int y) {
    if (fontWidthsA == null) fontMode = 1;
    if (fontWidthsB == null) fontMode = 0;

    int j = normalizeChar(ch);
    int i = (fontMode == 0) ? fontWidthsA[3][j] : fontWidthsB[3][j];

    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    if (fontMode == 0)
      graphics.setClip(x + fontWidthsA[4][j], y - fontWidthsA[5][j] - i, fontWidthsA[2][j], fontWidthsA[3][j]);
    else {
      graphics.setClip(x + fontWidthsB[4][j], y - fontWidthsB[5][j] - i, fontWidthsB[2][j], fontWidthsB[3][j]);
    }
    if (fontMode == 0)
      graphics.drawImage(fontImageA, x - unsignedByte(fontWidthsA[0][j]) + fontWidthsA[4][j], y - unsignedByte(fontWidthsA[1][j]) - fontWidthsA[5][j] - i, 20);
    else
      graphics.drawImage(fontImageB, x - unsignedByte(fontWidthsB[0][j]) + fontWidthsB[4][j], y - unsignedByte(fontWidthsB[1][j]) - fontWidthsB[5][j] - i, 20);
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    if (fontMode == 0)
      return charSpacing + fontWidthsA[2][j];
    return charSpacing + fontWidthsB[2][j];
  }

  /**
   * Draws chars[from..to] inclusive. With MIDP anchor bits, BOTTOM (0x20) uses y as the baseline,
   * VCENTER (0x2) puts it half a font height below y and otherwise y is the top; HCENTER (0x1)
   * centres the run on x and RIGHT (0x8) ends it at x.
   */
  private static void drawChars(Graphics graphics, char[] chars, int from, int to, int x, int y, int anchor)
  {
    int baselineY = y + fontHeight();
    int left = x;
    if ((anchor & 0x20) == 32) {
      baselineY = y;
    }
    else if ((anchor & 0x2) == 2) {
      baselineY = y + (fontHeight() >> 1);
    }
    if ((anchor & 0x1) == 1)
    {
      int width = 0;
      for (int n = from; n <= to; )
      {
        width += charAdvance(chars[n]);
        n++;
      }
      left = x - (width >> 1);
    }

    int k;
    if ((anchor & 0x8) == 8) {
      // Right-aligned runs are drawn backwards from the last char, stepping left by each previous
      // glyph's advance.
      int charX = x - charAdvance(chars[to]);
      for (k = to; k > from; ) {
        drawChar(graphics, chars[k], charX, baselineY);
        charX -= charAdvance(chars[(k - 1)]);
        k--;
      }
      drawChar(graphics, chars[from], charX, baselineY);
      return;
    }

    for (k = from; k <= to; ) {
      left += drawChar(graphics, chars[k], left, baselineY);
      k++;
    }
  }

  /**
   * Draws a downward triangle five rows tall, 9 px wide at the top narrowing to 1, centred on x.
   */
  public static void drawCursor(Graphics graphics, int x, int y)
  {
    drawTick = (byte)(drawTick + 1);
    if (drawTick > 12) drawTick = 0;
    if (drawTick >= 6) return;
    graphics.drawLine(x - 4, y - 2, x + 4, y - 2);
    graphics.drawLine(x - 3, y - 1, x + 3, y - 1);
    graphics.drawLine(x - 2, y, x + 2, y);
    graphics.drawLine(x - 1, y + 1, x + 1, y + 1);
    graphics.drawLine(x, y + 2, x, y + 2);
  }

  /**
   * Uses the same anchor bits as drawChars; centring uses measureText, which leaves out the
   * trailing spacing.
   */
  public static void drawText(Graphics graphics, String text, int x, int y, int anchor)
  {
    int textLength = text.length();
    int baselineY = y + fontHeight();
    int left = x;
    if ((anchor & 0x20) == 32) {
      baselineY = y;
    }
    else if ((anchor & 0x2) == 2) {
      baselineY = y + (fontHeight() >> 1);
    }
    if ((anchor & 0x1) == 1)
    {
      left = x - (measureText(text) >> 1);
    }

    int n;
    if ((anchor & 0x8) == 8) {
      // Adding the spacing back means charX = x minus the glyph width, so the last glyph's right
      // edge lands on x; e.g. width 6 and spacing 1 give x - 6.
      int charX = x - charAdvance(text.charAt(textLength - 1)) + charSpacing;
      for (n = textLength - 1; n > 0; ) {
        drawChar(graphics, text.charAt(n), charX, baselineY);
        charX -= charAdvance(text.charAt(n - 1));
        n--;
      }
      drawChar(graphics, text.charAt(0), charX, baselineY);
      return;
    }

    for (n = 0; n < textLength; ) {
      left += drawChar(graphics, text.charAt(n), left, baselineY);
      n++;
    }
  }

  /**
   * Fills a triangle row by row, each row 2 px narrower and 1 px further right and moving by step
   * (1 down, -1 up) until width goes negative, then outlines it in colour 0. Width 9 gives rows of
   * 9, 7, 5, 3 and 1; after the loop the width and position are stepped back to that last 1 px
   * row, the tip.
   */
  private static void drawTriangle(Graphics graphics, int x, int y, int width, int step, int color)
  {
    int i = width;
    int j = y;
    int k = x;
    graphics.setColor(color);
    while (width >= 0) {
      graphics.drawLine(x, y, x + width - 1, y);
      y += step;
      x++;
      width -= 2;
    }
    width += 2;
    x--;
    y -= step;
    graphics.setColor(0);
    graphics.drawLine(k, j, k + i - 1, j);
    graphics.drawLine(k, j, x + width - 1, y);
    graphics.drawLine(x + width - 1, y, k + i - 1, j);
  }

  /**
   * Wraps one byte for appendBytes.
   */
  public static byte[] byteToArray(byte value)
  {
    byte[] bytes = new byte[1];
    bytes[0] = value;
    return bytes;
  }

  /**
   * Maps a char to a glyph column 0..100. Chars above 848 drop by 848, undoing the Cyrillic shift
   * applied when text is read; lowercase ASCII folds onto capitals; 192..223 and 224..255 both
   * fold onto 64..95 after the final minus 32. E.g. 'a' (97) becomes 65 and then 33, the same
   * column as 'A'; anything outside 0..100 uses column 100.
   */
  private static int normalizeChar(int ch) {
    if (ch > 848) ch -= 848;
    if ((ch >= 97) & (ch <= 122))
      ch -= 32;
    else if ((ch >= 192) & (ch <= 223))
      ch -= 96;
    else if ((ch >= 224) & (ch <= 255)) {
      ch -= 128;
    }
    ch -= 32;
    if ((ch < 0) || (ch > 100)) ch = 100;
    return ch;
  }

  /**
   * Each value takes two bytes in the same low-then-high order as shortToBytes, so readShorts can
   * pop them back.
   */
  public static byte[] shortsToBytes(int[] values)
  {
    byte[] bytes = new byte[values.length * 2];
    for (int i = 0; i < values.length; ) {
      byte[] pair = shortToBytes(values[i]);
      bytes[(i * 2)] = pair[0];
      bytes[(i * 2 + 1)] = pair[1];
      i++;
    }
    return bytes;
  }

  /**
   * Low byte first. Negative values are taken as their 16-bit pattern, e.g. -2 becomes 65534 and
   * gives bytes 254 and 255; values outside -32768..65535 lose their high bits.
   */
  public static byte[] shortToBytes(int value)
  {
    long l = value >= 0 ? value : value + 65536;

    int i = (int)(l / 256L);
    byte[] bytes = new byte[2];
    bytes[0] = ((byte)(l - i * 256));
    bytes[1] = ((byte)i);
    return bytes;
  }

  /**
   * Counts bytes by reading one at a time; i starts at -1 because the loop also counts the final
   * -1 read. Returns -1 when the resource is missing or reading fails.
   */
  private static int resourceLength(String path) {
    int i = -1;
    int j = 0;

    try
    {
      InputStream stream;
      if ((stream = canvas.getClass().getResourceAsStream(path)) == null) return -1;
      while (j != -1) {
        j = stream.read();
        i++;
      }
      stream.close();
      return i;
    } catch (Exception ex) {
      i = -1;
    }
    return i;
  }

  /**
   * Returns null when fewer than 2 * count bytes remain. The stack yields the last value first, so
   * filling from the end restores the order shortsToBytes wrote.
   */
  public static int[] readShorts(int count) {
    if (count * 2 > bufferPos) return null;

    int[] values = new int[count];
    for (int i = count - 1; i >= 0; i--) {
      values[i] = readShort(0);
    }

    return values;
  }

  /**
   * Takes a block written by one appendBytes call and returns it in its original order; null when
   * too few bytes remain.
   */
  public static byte[] readBytes(int count)
  {
    if (count > bufferPos) return null;

    byte[] bytes = new byte[count];
    bufferPos -= count;
    int i = bufferPos;
    for (int j = 0; j < count; j++) {
      bytes[j] = buffer[i];
      i++;
    }

    return bytes;
  }

  /**
   * Takes a little-endian 16-bit value from the top of the stack and sign-extends it; e.g. bytes
   * 254 and 255 give 65534, then -2. Returns fallback when fewer than 2 bytes remain.
   */
  public static int readShort(int fallback) {
    if (bufferPos < 2) return fallback;
    bufferPos -= 2;

    int i = unsignedByte(buffer[bufferPos]) + 256 * unsignedByte(buffer[(bufferPos + 1)]);
    if (i > 32767) i -= 65536;

    return i;
  }

  public static byte readByte(byte fallback)
  {
    if (bufferPos == 0) return fallback;
    bufferPos -= 1;

    return buffer[bufferPos];
  }

  /**
   * The height of '?' in the active font serves as the line height everywhere.
   */
  public static int fontHeight()
  {
    if (fontWidthsA == null) fontMode = 1;
    if (fontWidthsB == null) fontMode = 0;
    if (fontMode == 0) return fontWidthsA[3][normalizeChar('?')];
    return fontWidthsB[3][normalizeChar('?')];
  }

  /**
   * Must run before any other method that measures, draws or reads resources.
   */
  public static void startGame(GameCanvas gameCanvas, int width, int height) {
    canvas = gameCanvas;
    screenWidth = width;
    canvasHeight = height;

    loadFontImages();
  }

  public static void setKey(int key)
  {
    pendingKey = key;
    keyConsumed = false;
  }

  /**
   * If a loop already acted on the key it is cleared now; otherwise keyReleasedFlag lets the loop
   * clear it after one use.
   */
  public static void releaseKey()
  {
    if (keyConsumed) {
      pendingKey = 0;
      return;
    }
    keyReleasedFlag = true;
  }

  /**
   * Blocking multi-tap entry of length characters: fills charRows and charIndices from text, then
   * handles pendingKey each frame until a confirm or cancel key. Returns the edited string, or
   * null on cancel, and resets the editor state either way.
   */
  public static String editText(String text, int centerX, int y, int length, boolean digitsOnly)
  {
    fontMode = 0;

    // Centres length cells on centerX; e.g. centerX 88, length 6 and cell width 12 put the first
    // cell at 88 - 36 + 6 = 58.
    textX = (centerX - (length >> 1) * cellWidth + (cellWidth >> 1));

    textY = y;
    lastKeyTime = -1L;
    boolean found = false;

    char[] chars = null;

    charRows = new byte[length];
    charIndices = new byte[length];
    chars = new char[length];
    cellCount = (byte)length;
    int k;
    // Every cell starts blank, since row 0's last entry is a space.
    if (text == null)
      for (k = 0; k < length; )
      {
        charRows[k] = 0;
        charIndices[k] = ((byte)(charTable[0].length - 1));
        k++;
      }
    else {
      // Uppercased because charTable holds only capitals; characters found in no row stay blank.
      text = text.toUpperCase();
      for (k = 0; k < length; ) {
        charRows[k] = 0;
        charIndices[k] = ((byte)(charTable[0].length - 1));
        if (k < text.length()) {
          char c = text.charAt(k);
          found = false;
          for (int m = 0; m <= 9; ) {
            for (int n = 0; n < charTable[m].length; ) {
              if (charTable[m][n] == c) {
                charRows[k] = (byte)m;
                charIndices[k] = (byte)n;
                found = true;
                break;
              }
              n++;
            }
            if (found) break;
            m++;
          }
        }
        k++;
      }

    }

    k = 0;
    while (true)
    {
      fontMode = 0;
      // KEY_STAR and codes 20 and 21 end editing and keep the text.
      if ((pendingKey == Canvas.KEY_STAR) || (pendingKey == 21) || (pendingKey == 20)) break;
      int n = -1;
      switch (pendingKey) {
      case Canvas.KEY_NUM9:
        n = 9; break;
      case Canvas.KEY_NUM3:
        n = 3; break;
      case Canvas.KEY_NUM2:
        n = 2; break;
      case Canvas.KEY_NUM7:
        n = 7; break;
      case Canvas.KEY_NUM5:
        n = 5; break;
      case Canvas.UP:
        // Up and Down step through the characters and roll over into the next or previous row,
        // wrapping between rows 9 and 0.
        currentRow = charRows[cursorPos];
        if (charIndices[cursorPos] < charTable[currentRow].length - 1) {
          charIndices[cursorPos] = (byte)(charIndices[cursorPos] + 1);
        }
        else {
          if (currentRow < 9) {
            currentRow = (byte)(currentRow + 1);
          }
          else currentRow = 0;
          charIndices[cursorPos] = 0;
          charRows[cursorPos] = currentRow;
        }
        break;
      case Canvas.KEY_NUM0:
        n = 0; break;
      case Canvas.KEY_NUM1:
        n = 1; break;
      case Canvas.KEY_NUM4:
        n = 4; break;
      case Canvas.KEY_NUM6:
        n = 6; break;
      case Canvas.KEY_NUM8:
        n = 8; break;
      case Canvas.DOWN:
        currentRow = charRows[cursorPos];
        if (charIndices[cursorPos] > 0) {
          charIndices[cursorPos] = (byte)(charIndices[cursorPos] - 1);
        }
        else {
          if (currentRow > 0) {
            currentRow = (byte)(currentRow - 1);
          }
          else {
            currentRow = 9;
          }
          charIndices[cursorPos] = (byte)(charTable[currentRow].length - 1);
          charRows[cursorPos] = currentRow;
        }
        break;
      case Canvas.RIGHT:
        if (cursorPos < cellCount - 1) cursorPos = (byte)(cursorPos + 1); else
          cursorPos = 0;
        lastKeyTime = -1L;
        break;
      case Canvas.LEFT:
        if (cursorPos > 0) cursorPos = (byte)(cursorPos - 1); else
          cursorPos = (byte)(length - 1);
        lastKeyTime = -1L;
        break;
      // Code 22 and KEY_POUND cancel editing.
      case 22:
      case Canvas.KEY_POUND:
        resetTextState();
        return null;
      }

      if (pendingKey > 0) lastKeyTime = System.currentTimeMillis();
      // after half a second without a key the cursor moves on
      if (lastKeyTime > 0L) {
        nowTime = System.currentTimeMillis();
        if (nowTime - lastKeyTime >= 500L) {
          lastKeyTime = -1L;
          // Auto-advance stops at the last cell instead of wrapping.
          if (cursorPos < cellCount - 1) cursorPos = (byte)(cursorPos + 1);
        }

      }

      pendingKey = 0;
      // A digit key picks its row: a new key starts at the row's first entry, or at the
      // second-to-last in digitsOnly mode, while the same key again steps to the next entry and
      // wraps to 0. E.g. pressing 2 three times in one cell gives A, B, then C; in digitsOnly mode
      // repeats change nothing.
      if ((n >= 0) && (n <= 9)) {
        if (charRows[cursorPos] != n) {
          charRows[cursorPos] = (byte)n;

          if (digitsOnly) charIndices[cursorPos] = (byte)(charTable[n].length - 2); else
            charIndices[cursorPos] = 0;
        } else if (!digitsOnly) {
          charIndices[cursorPos] = (byte)(charIndices[cursorPos] + 1);
          if (charIndices[cursorPos] >= charTable[n].length) {
            if (digitsOnly) charIndices[cursorPos] = (byte)(charTable[n].length - 2); else
              charIndices[cursorPos] = 0;
          }

        }

        currentRow = (byte)n;
      }

      canvas.waitFrame(0L);
    }

    // The string always has length chars; blank cells become spaces.
    for (k = 0; k < length; ) {
      chars[k] = charTable[charRows[k]][charIndices[k]];
      k++;
    }
    resetTextState();
    return new String(chars);
  }

  /**
   * Keys are swallowed while the text scrolls by itself. A key chord must be entered within 2
   * seconds per step.
   */
  public static void handleKey(int key)
  {
    if (autoScrolling) return;
    pendingKey = key;
    keyConsumed = false;
    long l = System.currentTimeMillis();
    if (l - keyTimeStamp > 2000L) multiKeyState = 0;

    // '#', then 1, 2, 7 or 8, then 5 sets one of the unlock flags
    if ((multiKeyState == 0) && (key == Canvas.KEY_POUND)) {
      keyTimeStamp = l;
      multiKeyState = 1;
      pendingKey = 0;
      return;
    }
    // Codes 10..13 remember which flag the final 5 sets: 2 gives flag 0, 7 flag 1, 8 flag 2 and 1
    // flag 3. Each accepted step clears pendingKey, so loops never see it.
    if (multiKeyState == 1) {
      keyTimeStamp = l;
      switch (key)
      {
      case Canvas.KEY_NUM8:
        multiKeyState = 12;
        pendingKey = 0;
        break;
      case Canvas.KEY_NUM7:
        multiKeyState = 11;
        pendingKey = 0;
        break;
      case Canvas.KEY_NUM1:
        multiKeyState = 13;
        pendingKey = 0;
        break;
      case Canvas.KEY_NUM2:
        multiKeyState = 10;
        pendingKey = 0;
        break;
      default:
        multiKeyState = 0;
      }
    }
    else if ((multiKeyState >= 10) && (key == Canvas.KEY_NUM5)) {
      // unlockFlags must exist, as created by setupLayout. The final 5 is not cleared, so it still
      // reaches the waiting loop as a key.
      unlockFlags[(multiKeyState - 10)] = true;
      multiKeyState = 0;
    }
  }

  public static void markKeyUp()
  {
    // Same as releaseKey, but ignored while text scrolls by itself.
    if (autoScrolling) return;
    if (keyConsumed) {
      pendingKey = 0;
      return;
    }
    keyReleasedFlag = true;
  }

  /**
   * Derives the text area from the panel and pads; e.g. width 176 with pads 10 and 10 gives a 156
   * px area and halfWidth 78. Also resets the scroll state.
   */
  private static void layoutPanel(int width, int height) {
    panelHalfWidth = ((panelWidth = width) >> 1);
    textLeft = panelX + leftPad;
    textTop = (panelY + topPad + padding);
    textAreaWidth = panelWidth - leftPad - rightPad;
    contentHeight = (listHeight = height) - topPad - bottomMargin;

    halfWidth = (textAreaWidth >> 1);

    scrollOffset = (scrollStep = 0);

    // The scroll bar track is the content height less 4.
    scrollRange = (contentHeight - 4);

    if (lineRanges != null) {
      // On a relayout of already parsed text the last line becomes visible again.
      lastVisible = lineRanges[currentLevel][1];
      scrollOffset = 0;
      if (scrollStep == 0) scrollStep = 1;
    }
  }

  /**
   * Blocking loop over the parsed panel. Manual mode moves selectedIndex with up and down and
   * leaves on a confirm key; auto mode rolls the text up from below, one line per slide, and
   * leaves once selectedIndex reaches lastVisible.
   */
  public static void runLoop(boolean autoScroll)
  {
    long l = 0L;

    boolean looping = true;
    autoScrolling = autoScroll;

    lastVisible = lineRanges[currentLevel][1];
    pendingKey = 0;
    scrollOffset = 0;
    // A slide covers one line pitch in steps of pitch divided by scaleFactor, so it takes about
    // scaleFactor paints.
    scrollStep = ((fontHeight() + padding) / scaleFactor);
    if (scrollStep == 0) { scrollStep = 1; }
    if (autoScroll) {
      scrolling = true;
      // Auto mode spends 500 / scaleFactor ms per frame, manual mode 30 ms.
      l = 500 / scaleFactor;
      lastVisible = (selectedIndex = firstVisible + 1);
      scrollStep = (-scrollStep);
      // The text starts displaced below the area and the negative step moves it up into view.
      scrollOffset = (contentHeight - topMargin - scrollStep);
    }
    else {
      l = 30L;
    }
    canvas.waitFrame(0L);
    while (looping) {
      markTime();

      if (!autoScroll) {
        // A move is accepted only with no slide running and over 10 ms since a paint found the
        // list at rest.
        boolean ready = (!scrolling) && (frameStart - idleStart > 10L);
        switch (pendingKey) {
        case Canvas.UP:
        case Canvas.KEY_NUM2:
          if ((selectedIndex > firstVisible + 1) && ready) {
            selectedIndex -= 1;
            scrolling = true;
            // Moving up puts the lines one pitch above and slides them down to rest; a positive
            // step counts the offset up to 0.
            scrollOffset = (-(fontHeight() + padding));
            scrollStep = abs(scrollStep);
          }

          break;
        case Canvas.DOWN:
        case Canvas.KEY_NUM8:
          if ((selectedIndex - firstVisible < visibleCount) && (!atEnd) && ready) {
            selectedIndex += 1;
            scrolling = true;
            scrollOffset = (fontHeight() + padding);
            scrollStep = (-abs(scrollStep));
          }

          break;
        case 20:
        case 21:
        case 22:
        case Canvas.KEY_NUM5:
          pendingKey = 0;
          looping = false;
          break;
        }
        // A key released before the loop saw it is cleared here, after acting on it once.
        keyConsumed = true;

        if (keyReleasedFlag) {
          pendingKey = 0;
          keyReleasedFlag = false;
        }
      }

      canvas.waitFrame(0L);

      // In auto mode each finished slide starts the next line, and reaching lastVisible ends the
      // loop.
      if ((autoScroll) && (!scrolling)) {
        selectedIndex += 1;
        scrolling = true;
        scrollOffset = (fontHeight() + padding);
        if (selectedIndex == lastVisible) looping = false;
      }

      sleepFrame(l);
    }
  }

  private static void setLine(int index, int height, int start, int end, int align, int width, int extra, int y)
  {
    // Rows are allocated on first use and reused by later parses; maxLineWidth tracks the widest
    // line.
    if (lineTable[index] == null) lineTable[index] = new int[lineCapacity];
    lineTable[index][0] = height;
    lineTable[index][1] = start;
    lineTable[index][2] = end;
    lineTable[index][3] = align;
    lineTable[index][4] = width;
    lineTable[index][5] = extra;
    lineTable[index][6] = y;
    if (width > maxLineWidth) {
      maxLineWidth = width;
    }
  }

  // '{' and '\r' break the line, '[', '|' and ']' set left, centre and right
  // alignment, '}' ends the text
  private static void parseText(String text, int length, boolean fromResource)
  {
    // Wraps textChars into lineTable rows no wider than textAreaWidth, breaking after the last
    // space, comma or full stop when a char would overflow, or before the char if the line has no
    // break. Each row's y is its top offset within the text.
    int align = 0;
    int start = -1;
    int end = -1;
    int width = 0;
    int height = 0;
    int line = 0;
    int y = 0;
    int breakWidth = -1;

    // Lines are measured with font B, the font paintList uses for body text.
    fontMode = 1;
    if (fromResource)
    {
      byte[] data = readResource(text, 0, length);
      int count;
      // Only bytes before the first '}' are kept.
      for (count = 0; (count < data.length) && (unsignedByte(data[count]) != '}'); count++) {}
      textChars = new char[count + 2];

      // '\r' goes first only for titled text, starting a new line at once; the '\r' case also
      // skips the '\n' after it.
      if (hasTitle) textChars[0] = '\r';
      textChars[1] = '\n';
      for (int i = 0; i < count; i++) {
        int ch = unsignedByte(data[i]);
        // Windows-1251 letters 192..255 become Unicode Cyrillic by adding 848, which normalizeChar
        // takes off again.
        textChars[(i + 2)] = (char)((ch >= 192) && (ch <= 255) ? ch + 848 : ch);
      }
    }
    else
    {
      if (hasTitle)
        textChars = new StringBuffer().append("{").append(text).toString().toCharArray();
      else {
        textChars = text.toCharArray();
      }
    }

    lineTable = new int[maxLines][];
    lineRanges = new int[maxLevels][];
    lineRanges[0] = new int[2];

    // Row 0 starts empty.
    setLine(0, 0, -1, -1, 0, 0, -1, 0);
    int breakPos = 0;
    for (int i = 0; i < textChars.length; i++) {
      switch (textChars[i])
      {
      case '\r':
        setLine(line, height, start, end, align, width, -1, y);
        // Breaks out of row 0 advance y only for titled text, so untitled body text starts at 0.
        if ((line != 0) || (hasTitle)) y += height + padding;
        line++;
        height = fontHeight();
        start = -1;
        end = -1;
        width = 0;
        breakPos = -1;
        setLine(line, height, -1, -1, align, 0, -1, y);
        i++;
        break;

      // Break chars fall through to the default case, so they are measured and kept on the line
      // too.
      case ' ':
      case ',':
      case '.':
        breakPos = i;
        breakWidth = width;
      default:
        if (width + charAdvance(textChars[i]) > textAreaWidth) {
          // Rewinds to just after the last break so the rest of the word moves down; e.g. with a
          // space at 5 and overflow at 9, this line ends at 5 with the width measured before the
          // space, and the next line starts at 6.
          if (breakPos > start) {
            i = breakPos + 1;
            width = breakWidth;
            end = i - 1;
          }
          setLine(line, height, start, end, align, width, -1, y);
          y += height + padding;
          line++;
          height = fontHeight();
          start = i;
          end = i;
          width = charAdvance(textChars[i]);
          setLine(line, height, start, end, align, width, -1, y);
        }
        else {
          width += charAdvance(textChars[i]);
          if (start < 0) {
            start = i;
            end = i;
            breakPos = i;
            breakWidth = 0;
          }
          else {
            end++;
          }
        }
        break;

      case '[':
        align = 0;
        break;

      case ']':
        align = 2;
        break;

      case '{':
        if (width > 0) setLine(line, height, start, end, align, width, -1, y);
        y += height + padding;
        line++;
        height = fontHeight();
        start = -1;
        end = -1;
        width = 0;
        breakPos = -1;
        setLine(line, height, -1, -1, align, 0, -1, y);
        break;

      case '|':
        align = 1;
        break;

      case '}':
        if (width > 0) setLine(line, height, start, end, align, width, -1, y);
        i = textChars.length;
        break;
      }
    }

    // Closes the last line; row 0's height slot then takes the total y, which the scroll bar uses
    // as the full text height.
    setLine(line, height, start, end, align, width, -1, y);
    lineRanges[0][0] = 0;
    lineRanges[0][1] = line;
    lineTable[0][0] = y;
    currentLevel = 0;
    firstVisible = 0;
    selectedIndex = 1;
    // Number of lines after the heading row.
    visibleCount = (lineRanges[0][1] - lineRanges[0][0]);

    if (!hideScrollBar) {
      // Thumb length is the track scaled by the visible share of the text, e.g. a 96 px track over
      // 384 px of text gives 24, kept within 2..scrollRange.
      thumbSize = (scrollRange * scrollRange / lineTable[firstVisible][0]);
      if (thumbSize < 2) {
        thumbSize = 2;
        return;
      }
      if (thumbSize > scrollRange) thumbSize = scrollRange;
    }
  }

  /**
   * Reads a store holding exactly one record into a new buffer of size bytes and sets bufferPos to
   * the full size, so size must match the saved length. Any failure, such as a missing store or a
   * record too big for the buffer, clears the buffer and returns false.
   */
  public static boolean loadRecord(String name, int size)
  {
    boolean loaded = false;
    buffer = null;
    RecordStore store = null;

    try
    {
      if ((store = RecordStore.openRecordStore(name, false)).getNumRecords() == 1) {
        allocBuffer(size);
        store.getRecord(1, buffer, 0);

        bufferPos = (buffer == null ? 0 : buffer.length);
        loaded = true;
      }

      store.closeRecordStore();
    } catch (Exception ex) {
      try {
        store.closeRecordStore();
      } catch (Exception ignored) {
      }
      clearBuffer();
    }

    return loaded;
  }

  /**
   * Splits a text resource on "\r\n" into at most 130 lines; if anything throws, the lines found
   * so far are returned. E.g. "A\r\nBC" gives "A", then start moves to 3 and the missing next '\r'
   * makes "BC" the last line.
   */
  static final String[] loadLines(String path)
  {
    String text;

    if ((text = readTextResource(path)) == null) return null;
    int length = text.length();
    int count = 0;
    String[] lines = new String[130];
    int start = 0;
    try {
      for (int pos = 0; pos < length; pos++) {
        int end = text.indexOf('\r', start + 1);
        pos = end;
        if (end < 0) {
          pos = length;
          end = length;
        }

        lines[count] = new String(text.substring(start, end));
        count++;
        // skip the "\r\n" pair
        start = end + 2;
      }
    }
    catch (Exception ex)
    {
    }

    String[] result = new String[count];

    for (int i = 0; i < count; i++) {
      result[i] = lines[i];
      lines[i] = null;
    }

    return result;
  }

  /**
   * Tries the bytes as an image; if decoding throws, XORs them with xorBytes starting at key 3 and
   * tries again.
   */
  public static final Image loadImageFile(String path)
  {
    Image image = null;

    int i = resourceLength(path);
    byte[] data = readResource(path, 0, i);
    try {
      image = Image.createImage(data, 0, i);
    }
    catch (Exception ex) {
      xorBytes(data, (byte)3);
      image = Image.createImage(data, 0, i);
    }
    return image;
  }

  /**
   * Reads length bytes after skipping skip bytes; length 0 or less means the whole resource. A
   * short resource leaves the tail zero, a missing one gives null, and a read error returns the
   * array as far as it was filled.
   */
  public static final byte[] readResource(String path, int skip, int length)
  {
    byte[] data = null;

    try
    {
      InputStream resourceStream;
      InputStream stream = resourceStream = canvas.getClass().getResourceAsStream(path);
      if (resourceStream == null) return null;
      try {
        Class.forName("com.nokia.mid.ui.FullCanvas");
        stream = new DataInputStream(resourceStream);
      }
      catch (Exception ex)
      {
      }

      if (length <= 0) length = resourceLength(path);
      if (length > 0) {
        data = new byte[length];
        for (int i = 0; i < skip; )
        {
          stream.read();
          i++;
        }
        for (int i = 0; i < length; ) {
          int j = stream.read();
          if (j < 0) break;
          data[i] = (byte)j;
          i++;
        }
        stream.close();
      }
      else {
        stream.close();
        return null;
      }
    }
    catch (Exception ex)
    {
    }

    return data;
  }

  /**
   * Turns a resource into a String at one byte per char, stopping at the first zero byte; null if
   * missing, empty if zero-length.
   */
  private static String readTextResource(String path)
  {
    int i = resourceLength(path);
    if (i < 0) return null;
    if (i == 0) return "";

    String str = null;
    byte[] data = readResource(path, 0, i);
    char[] chars = null;

    int j = 0;
    int k = 0;

    // text starting with '_' has two leading bytes to skip
    if (data[0] == '_') j = 2;
    k = j;

    // m becomes the char count up to the first zero byte, and i that byte's position.
    int m = data.length - j;
    for (int n = j; n < m + j; )
    {
      if (data[n] == 0) {
        m = n - j;
        i = n;
        break;
      }
      n++;
    }

    chars = new char[m];
    for (int n = 0; n < m; n++) {
      chars[n] = ((char)data[(n + j)]);
    }

    // Second pass: bytes 1..9 become spaces and 192..255 become Cyrillic, while 128..191 keep the
    // sign-extended char from the first pass.
    for (; k < i; k++) {
      int n = data[k];
      if (n < 0) n = 256 + n;
      if (n == 0)
        break;
      if (n < 10) chars[(k - j)] = ' ';
      // bytes 192..255 are Windows-1251 Cyrillic letters
      if ((n >= 192) && (n <= 255)) chars[(k - j)] = ((char)(n + 848));
    }
    try {
      str = new String(chars);
    }
    catch (Exception ex)
    {
    }
    return str;
  }

  /**
   * Draws the editor: a centred header icon (anchor 3, HCENTER|VCENTER), captions centred 10 px
   * below the frame top and 20 px above the cells, then one glyph per cell with a box around the
   * cursor cell.
   */
  public static void paintEditor(Graphics graphics)
  {
    fontMode = 0;
    if ((charRows == null) || (charIndices == null)) return;

    graphics.setColor(0);
    graphics.fillRect(fieldX, fieldY, fieldWidth, fieldHeight);
    if (headerIcon != null) graphics.drawImage(headerIcon, fieldX + (fieldWidth >> 1), fieldY + (fieldHeight >> 1), 3);
    if (topText != null) {
      graphics.setColor(bgColor);
      graphics.fillRect(fieldX, fieldY + 10, fieldWidth, fontHeight() + 4);
      drawText(graphics, topText, fieldX + (fieldWidth >> 1), fieldY + 10 + 2, 1 | 0x10);
    }
    if (bottomText != null) {
      graphics.setColor(bgColor);
      graphics.fillRect(fieldX, textY - 20, fieldWidth, fontHeight() + 4);
      drawText(graphics, bottomText, fieldX + (fieldWidth >> 1), textY - 20 + 2, 1 | 0x10);
    }

    int i = textX;
    int j = textY;

    graphics.setColor(bgColor);
    graphics.fillRect(fieldX, j - 4, fieldWidth, fontHeight() + 13);
    graphics.setColor(fgColor);
    for (int k = 0; k < cellCount; ) {
      drawChar(graphics, charTable[charRows[k]][charIndices[k]], i, j + fontHeight() + 2);
      if (k == cursorPos) {
        graphics.drawRect(i - cursorXOffset, j - 3, cellWidth, fontHeight() + 10);
      }
      i += cellWidth;
      k++;
    }
  }

  public static void paintList(Graphics graphics)
  {
    fontMode = 0;
    // Each paint moves scrollOffset by scrollStep toward 0; once it is within one step it snaps to
    // 0 and scrolling ends, letting runLoop accept the next move.
    if (scrollOffset == 0)
      scrolling = false;
    else {
      scrollOffset += scrollStep;
      if (abs(scrollOffset) <= abs(scrollStep)) {
        scrollOffset = 0;
        scrolling = false;
      }
    }
    graphics.setClip(panelX - 1, panelY - 1, panelWidth + 2, listHeight + 2);
    graphics.setColor(listBgColor);
    graphics.fillRect(panelX, panelY, panelWidth, listHeight);

    int i = panelX + panelWidth;
    int j = panelY + topPad + 3;

    if (listIcon != null) graphics.drawImage(listIcon, panelX + panelHalfWidth, panelY + (listHeight >> 1), 3);
    if (!hasTitle) {
      graphics.setColor(12332071);
      graphics.fillRect(panelX - 1, j - fontHeight() - 3, panelWidth + 2, fontHeight() + 6);
      drawChars(graphics, textChars, lineTable[firstVisible][1], lineTable[firstVisible][2], panelX + panelHalfWidth, j, 0x1 | 0x20);
    } else {
      graphics.setColor(titleFillColor);
      graphics.fillRect(panelX, panelY + 5, panelWidth, listHeight);
    }
    fontMode = 1;

    graphics.setClip(textLeft, textTop, textAreaWidth, contentHeight);

    // k is the top of selectedIndex's line. While the offset is positive the text sits lower, so
    // the line above is drawn too, one more line below when any remain, and the bottom limit grows
    // by the offset.
    int k = textTop + scrollOffset + topMargin + 4;
    int m = selectedIndex;
    int n = lastVisible;
    int bottom = textTop + contentHeight - topMargin;
    if (scrollOffset > 0) {
      m--;
      if (lastVisible < lineRanges[currentLevel][1]) n++;
      k -= lineTable[m][0] + padding;
      bottom += scrollOffset;
    }
    else if ((scrollOffset < 0) && (autoScrolling))
      bottom += lineTable[n][0];
    int line;
    // Draws until line n or until the next line would pass the bottom limit; rows without
    // characters only advance k.
    for (line = m; (line <= n) &&
      (k + lineTable[line][0] <= bottom); line++)
    {
      if ((lineTable[line][1] >= 0) & (lineTable[line][2] >= 0)) {
        int x = textLeft;
        int anchor = 4;

        // Alignment maps to anchors LEFT (4), HCENTER (1) or RIGHT (8), with x at the left, middle
        // or last pixel of the area.
        switch (lineTable[line][3]) {
        case 1:
          anchor = 1;
          x += halfWidth;
          break;
        case 2:
          anchor = 8;
          x += textAreaWidth - 1;
          break;
        default:
          break;
        }
        drawChars(graphics, textChars, lineTable[line][1], lineTable[line][2], x, k, anchor | 0x10);
      }

      k += lineTable[line][0] + padding;
    }

    // Records where drawing stopped; passing the level's last line sets atEnd, which stops runLoop
    // moving down.
    if (line > lineRanges[currentLevel][1]) {
      atEnd = true;
      lastVisible = (line - 1);
    } else {
      atEnd = false;
      lastVisible = line;
    }

    if (!hideScrollBar) {
      int barX = i - 8;

      graphics.setClip(panelX, panelY, panelWidth, listHeight);
      graphics.setColor(scrollColor);
      graphics.setClip(barX, textTop + 2, 5, scrollRange);
      // The thumb offset is the selected line's y scaled over the scrollable height (total minus
      // visible plus one line), then clamped so the thumb stays in the track.
      int thumbY = (scrollRange - thumbSize) * lineTable[selectedIndex][6] / (lineTable[firstVisible][0] - contentHeight + fontHeight());

      if (thumbY + thumbSize > scrollRange) thumbY = scrollRange - thumbSize;

      graphics.setColor(0);
      graphics.fillRect(barX + 1, textTop + 1, 3, contentHeight - 2);
      graphics.setColor(14042500);
      graphics.drawRect(barX + 1, textTop + 1, 2, contentHeight - 3);
      graphics.setColor(0);
      graphics.drawRect(barX, textTop + thumbY + 2, 4, thumbSize - 1);
      graphics.setColor(14042500);
      graphics.fillRect(barX + 1, textTop + thumbY + 3, 3, thumbSize - 2);
    }

    fontMode = 1;
    graphics.setClip(0, 0, screenWidth, canvasHeight);
    graphics.setColor(16711680);
    // The hint comes from GameCanvas.textTable and sits beside the blinking cursor at the panel's
    // bottom-left, anchored BOTTOM|LEFT.
    String str = GameCanvas.textTable[13];
    int hintY = panelY + listHeight - 3;
    drawCursor(graphics, 6, hintY - 3);
    drawText(graphics, str, 14, hintY, 4 | 0x20);

    // Marks when the list was last seen at rest, which runLoop checks before accepting a move.
    if (!scrolling) idleStart = System.currentTimeMillis();
  }

  public static void paintMenu(Graphics graphics)
  {
    fontMode = 0;
    if (menuData == null) {
      return;
    }

    // The background is repainted on a full redraw or when flagged; needsRedrawBg is cleared here.
    if ((needsRedrawBg) || (redraw)) {
      graphics.setClip(0, 0, screenWidth, canvasHeight);
      graphics.setColor(0);

      if (!compact)
        graphics.fillRect(0, 0, screenWidth, canvasHeight);
      if (bgImage != null) {
        graphics.drawImage(bgImage, screenWidth >> 1, canvasHeight >> 1, 3);
        // frameIndex cycles 0..9, showing menuFrames[0] on 0..4 and menuFrames[1] on 5..9; this
        // path needs both frames whenever bgImage is set.
        if (frameIndex < 5) graphics.drawImage(menuFrames[0], screenWidth >> 1, 0, 17); else
          if (frameIndex < 10) {
            graphics.drawImage(menuFrames[1], screenWidth >> 1, 0, 17);
          }
        frameIndex = (byte)(frameIndex + 1);
        if (frameIndex == 10) frameIndex = 0;
      }
      if (titleImage != null) graphics.drawImage(titleImage, screenWidth >> 1, 2, 17);
      if (!compact) {
        graphics.setColor(12332071);
        graphics.fillRect(menuX0 + menuWidth - iconWidth, 0, iconWidth - 10, menuHeight);
      }
      needsRedrawBg = false;
    }

    // When nothing changed, only the selected item is drawn again at detailY from the last full
    // pass.
    if (!redraw) {
      if (hasDetail) drawItem(graphics, menuX0, detailY, menuSelect, true);
      return;
    }

    int centerX = menuX0 + menuCenterX;

    if (blinkTick < 7)
      blinkTick += 1;
    else {
      blinkTick = 0;
    }
    if (!compact) {
      // The up arrow shows when items are hidden above and the down arrow when more remain below.
      if ((scrollIndex > 0) && (blinkTick > 3)) {
        graphics.setColor(highlightColor);
        drawTriangle(graphics, centerX - 2, menuY0 - 2, 9, -1, 14370441);
      }

      if ((scrollIndex + visibleItems < menuData[menuLevel][2]) && (blinkTick < 4)) {
        graphics.setColor(highlightColor);
        drawTriangle(graphics, centerX - 2, menuY0 + menuHeight + 1 - (menuY0 - baseY << 1) + 1, 9, 1, 14370441);
      }

    }

    // Each paint of a slide moves animOffset by scrollDelta; the last step resets it to 0 and
    // clears redraw.
    if (animCount > 0) {
      animCount -= 1;
      animOffset += scrollDelta;
      if (animCount == 0) {
        animOffset = 0;
        redraw = false;
      }
    }
    if (compact) drawBox(graphics, menuX0, menuY0, menuWidth, menuHeight, 0);

    int rowPitch = rowHeight + rowGap;
    int rowY = menuY0 + rowGap + (compact ? 3 : 0);
    byte count = visibleItems;
    byte item = scrollIndex;

    // A header gets a box around the header and rows, with its label centred above the first row.
    if (headerIndex >= 0) {
      drawBox(graphics, menuX0 - 3, menuY0 - fontHeight() - 5, menuWidth + 6, count * rowPitch + fontHeight() + 10, 6405717);
      drawText(graphics, labels[headerIndex], centerX, menuY0 - fontHeight() - 2, 1 | 0x10);
    }

    // While the rows slide one extra row is drawn; moving down also starts one item earlier, so
    // the old first item slides up out of view.
    if ((animCount != 0) && (animating)) {
      count++;
      rowY -= animOffset;
      if (scrollDelta > 0) {
        item--;
        rowY -= rowPitch;
      }
    }

    // Rows are clipped to the menu area so sliding rows don't spill out.
    graphics.setClip(menuX0, menuY0, menuWidth + 1, menuHeight + (baseY - menuY0));

    for (int m = 0; m < count; ) {
      drawItem(graphics, menuX0, rowY, item, item == menuSelect);
      m++; item++; rowY += rowPitch;
    }
  }

  /**
   * Outlines in colour 0, leaving the outer corner pixels open, draws the inner top-left and
   * bottom-right edges in two colours (both 16777215 in compact mode) and fills the inside, 2 px
   * in from each side, with color.
   */
  private static void drawBox(Graphics graphics, int x, int y, int width, int height, int color)
  {
    int i = x + 1;
    int j = x + width - 2;
    int k = y + 1;
    int m = y + height - 2;

    graphics.setColor(0);
    graphics.drawLine(i, y, j, y);
    graphics.drawLine(i, m + 1, j, m + 1);

    graphics.drawLine(x, k, x, m);
    graphics.drawLine(j + 1, k, j + 1, m);
    graphics.drawLine(i, k, i, k);
    graphics.drawLine(i, m, i, m);
    graphics.drawLine(j, k, j, k);
    graphics.drawLine(j, m, j, m);

    if (compact) graphics.setColor(16777215); else {
      graphics.setColor(14042500);
    }
    graphics.drawLine(x + 2, k, j - 1, k);
    graphics.drawLine(i, y + 2, i, m - 1);
    if (compact) graphics.setColor(16777215); else {
      graphics.setColor(10884436);
    }
    graphics.drawLine(x + 2, m, j - 1, m);
    graphics.drawLine(j, y + 2, j, m - 1);

    graphics.setColor(color);
    graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
  }

  private static void drawBevel(Graphics graphics, int x, int y, int width, int height) {
    graphics.setColor(0);
    // This rectangle is one pixel down and right of the fill, so only its right and bottom edges
    // stay visible beside the box.
    graphics.drawRect(x + 1, y + 1, width - 1, height - 1);

    graphics.setColor(0);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(14042500);
    graphics.drawRect(x, y, width - 1, height - 1);
  }

  /**
   * Highlights the selected row: compact mode fills the whole row, otherwise a 3 px strip along
   * its bottom. The footer icon is then centred in the reserved right column with the clip opened
   * to the full screen.
   */
  private static void drawPanel(Graphics graphics, int x, int y, int width, int height)
  {
    if (compact) {
      graphics.setColor(12332071);
      graphics.fillRect(x, y, width, height);
    }
    else {
      graphics.setColor(12332071);
      graphics.fillRect(x, y + height - 2, width, 3);
    }

    if (menuFooterIcon != null) {
      graphics.setClip(0, 0, screenWidth, canvasHeight);
      graphics.drawImage(menuFooterIcon, menuX0 + menuWidth - iconWidth + (iconWidth - 10 >> 1), y + (height >> 1), 3);
    }
  }

  /**
   * Writes the whole buffer, not just bufferPos bytes, as the only record. A store that already
   * has one record is deleted and recreated, so the new record again gets id 1, which loadRecord
   * reads.
   */
  public static boolean saveRecord(String name)
  {
    if (buffer == null) return false;

    boolean saved = false;
    RecordStore store = null;
    try
    {
      if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 1) {
        store.closeRecordStore();
        if (RecordStore.listRecordStores() != null) RecordStore.deleteRecordStore(name);
        store = RecordStore.openRecordStore(name, true);
      }
      store.addRecord(buffer, 0, buffer.length);
      store.closeRecordStore();
      saved = true;
    } catch (Exception ex) {
      System.out.println(ex);
      try {
        store.closeRecordStore();
      } catch (Exception ignored) {
      }
    }

    return saved;
  }

  /**
   * Sum of advances minus one trailing charSpacing; e.g. two glyphs of width 5 with spacing 1 give
   * 11. Null gives 0 and an empty string gives -charSpacing.
   */
  public static int measureText(String text) {
    if (text == null) return 0;
    int i = 0;

    int j = text.length();
    for (int k = 0; k < j; ) {
      i += charAdvance(text.charAt(k));
      k++;
    }
    return i - charSpacing;
  }

  private static void markTime()
  {
    frameStart = System.currentTimeMillis();
  }

  /**
   * Sleeps the rest of duration since markTime; e.g. started at 1000, now 1012, duration 30 sleeps
   * 18 ms. frameStart becomes the time measured before sleeping.
   */
  private static void sleepFrame(long duration) {
    frameEnd = System.currentTimeMillis();
    if (frameEnd - frameStart < duration) {
      try {
        Thread.sleep(duration - frameEnd + frameStart);
      } catch (Exception ex) {
      }
    }
    frameStart = frameEnd;
  }

  /**
   * Only ever sets hasDetail to true, when the selected item has a label.
   */
  private static void checkSelection() {
    if (itemLabel(menuSelect) >= 0)
      hasDetail = true;
  }

  /**
   * Counts the rows of pitch rowHeight + rowGap that fit, starting from one gap, within the menu
   * height less any header strip and up to the item count, then centres the block and scrolls so
   * the remembered selection shows. E.g. height 100, row 20, gap 2 and no header fit 4 rows using
   * 90 px, so menuY0 is baseY + 5.
   */
  private static void computeScroll()
  {
    headerIndex = menuData[menuLevel][1];
    visibleCountMenu = 0;
    scrollIndex = 0;

    int i = rowGap;
    int j = rowHeight + rowGap;
    int k = menuData[menuLevel][2];
    int m = headerIndex >= 0 ? menuHeight - fontHeight() - 6 : menuHeight;

    int n = 0;
    while ((i + j <= m) && (n < k)) {
      n++;
      i += j;
      visibleCountMenu = (byte)(visibleCountMenu + 1);
    }
    visibleItems = visibleCountMenu;

    menuY0 = (baseY + (m - i >> 1));
    if (headerIndex >= 0) menuY0 += fontHeight() + 6;

    if (menuSelect >= visibleItems) {
      scrollIndex = (byte)(menuSelect - visibleItems + 1);
    }
  }

  public static void setPendingKey(int key) {
    // Ignored while a menu slide runs.
    if (animCount != 0) return;
    pendingKey = key;
    keyConsumed = false;
  }

  /**
   * Same as releaseKey, for the menu loop.
   */
  public static void flagKeyPending()
  {
    if (keyConsumed) {
      pendingKey = 0;
      return;
    }
    keyReleasedFlag = true;
  }

  /**
   * Byte 2 of a row: an option's current value or a menu's item count.
   */
  public static byte getMenuValue(byte index)
  {
    return menuData[index][2];
  }

  /**
   * Draws the label of one item if it has one, with the highlight panel first when selected.
   * Labels are right-aligned against the icon column (anchor 24, TOP|RIGHT) or centred in compact
   * mode (17, TOP|HCENTER), clipped to the label box.
   */
  private static void drawItem(Graphics graphics, int x, int y, byte index, boolean selected)
  {
    byte label;
    if ((label = itemLabel(index)) >= 0) {
      if (selected) {
        detailY = y;
      }
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int left = x + padX;
      int top = y + padY;
      if (selected) {
        if (compact) {
          drawPanel(graphics, menuX0 + 2, y, menuWidth - 4, rowHeight);
        } else {
          // The panel is the label width plus 4 and ends 2 px past the label's right edge.
          drawPanel(graphics, menuX0 + menuWidth - measureText(labels[label]) - 17 - iconWidth, y, measureText(labels[label]) + 4, rowHeight);
        }
      } else if (selected && !compact) {
        drawBevel(graphics, menuX0, y, menuWidth, rowHeight);
      }
      graphics.setClip(left, top, labelWidth, labelHeight);
      if (compact) {
        drawText(graphics, labels[label], menuX0 + menuCenterX, top, 17);
      } else {
        drawText(graphics, labels[label], menuX0 + menuWidth - 15 - iconWidth, top, 24);
      }
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }

  /**
   * Blocking menu loop: arrow keys move the selection with a slide and wrap at both ends, confirm
   * keys act on the chosen item and back keys return to menu 0. Returns the item number of an
   * enabled kind-1 item, or -1 on back from menu 0 or from a compact menu.
   */
  public static byte runMenu() {
    detailY = 0;
    animCount = 1;
    redraw = true;
    checkSelection();
    while (true)
    {
      markTime();
      switch (pendingKey) {
      case Canvas.UP:
      case Canvas.LEFT:
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM4:
        menuSelect = (byte)(menuSelect - 1);
        // Wrapping to the last item jumps the view to the end without a slide.
        if (menuSelect < 0) {
          menuSelect = (byte)(menuData[menuLevel][2] - 1);
          scrollIndex = (byte)(menuSelect - visibleItems + 1);

          if (scrollIndex < 0) scrollIndex = 0;
          animCount = 1;
        } else {
          animCount = animSteps;
          scrollDelta = (-abs(scrollDelta));
          animOffset = (rowHeight + rowGap);
          // animating is set only when the selection leaves the visible rows, so the rows
          // themselves slide; otherwise only the highlight moves.
          if (menuSelect < scrollIndex) {
            animating = true;
            scrollIndex = (byte)(scrollIndex - 1);
          }
          else {
            animating = false;
          }
        }
        checkSelection();
        redraw = true;
        pendingKey = 0;
        break;
      case Canvas.RIGHT:
      case Canvas.DOWN:
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM8:
        menuSelect = (byte)(menuSelect + 1);
        if (menuSelect >= menuData[menuLevel][2]) {
          menuSelect = (scrollIndex = 0);
          animCount = 1;
        } else {
          animCount = animSteps;
          scrollDelta = Math.abs(scrollDelta);
          animOffset = (-(rowHeight + rowGap));
          if (menuSelect - scrollIndex >= visibleItems) {
            animating = true;
            scrollIndex = (byte)(scrollIndex + 1);
          }
          else {
            animating = false;
          }
        }
        checkSelection();
        redraw = true;
        pendingKey = 0;
        break;
      case 20:
      case 21:
      case Canvas.KEY_STAR:
      case Canvas.KEY_NUM5:
      {
        pendingKey = 0;
        menuData[menuLevel][3] = menuSelect;
        // A menu row's items start at byte 4.
        byte item = menuData[menuLevel][(menuSelect + 4)];
        boolean levelChanged = false;
        switch (menuData[item][0]) {
        case 1:
          if (menuData[item][2] != 0) return item;
          break;
        case 2:
          // Disabled options (byte 3 zero) ignore the key; enabled ones advance and wrap to 0
          // after their last value.
          if (menuData[item][3] == 0) break;
          if (menuData[item][2] < menuData[item][1] - 1) menuData[item][2] = (byte)(menuData[item][2] + 1); else
            menuData[item][2] = 0;
          // For item 10, and item 4 in compact mode, value 0 turns sound on and any other value
          // turns it off.
          if ((item != 10) && ((item != 4) || (!compact))) break;
          if (menuData[item][2] == 0) {
            GameCanvas.soundOn = true;
            if (!compact) GameCanvas.playSound(GameCanvas.defaultSound, true);
            break;
          }
          GameCanvas.soundOn = false;
          GameCanvas.stopSound();
          break;
        case 3:
          if (menuData[item][3] == 0) break;
          // Leaving a sub-menu forgets its selection; entering one with no remembered selection
          // starts at item 0.
          if (menuLevel > 0) menuData[menuLevel][3] = 0;
          menuLevel = menuData[item][2];
          if ((menuLevel != 0) && (menuData[menuLevel][3] <= 0)) {
            menuData[menuLevel][3] = 0;
            menuSelect = 0;
          } else {
            menuSelect = menuData[menuLevel][3];
          }
          levelChanged = true;
          break;
        default:
          break;
        }
        // Rows are recounted only when the menu changed.
        if (levelChanged) computeScroll();
        checkSelection();
        animCount = 1;
        redraw = true;
        break;
      }
      case 22:
      case Canvas.KEY_POUND:
      case Canvas.KEY_NUM0:
        pendingKey = 0;
        // Back from menu 0 or a compact menu leaves the loop; from a sub-menu it saves the
        // selection and returns to menu 0.
        if ((compact) || (menuLevel == 0)) {
          return -1;
        }
        menuData[menuLevel][3] = menuSelect;

        menuLevel = 0;
        menuSelect = menuData[menuLevel][3];
        computeScroll();
        checkSelection();
        animCount = 1;
        redraw = true;
        break;
      default:
        break;
      }
      redraw = true;
      canvas.waitFrame(50L);
      // With a duration of 0 this never sleeps; it only updates frameStart.
      sleepFrame(0L);
    }
  }

  /**
   * Label index of the item at position index in the current menu: the fixed label for kinds 1 and
   * 3, the label of the current value for kind 2, and -1 for any other kind, which drawItem skips.
   */
  private static byte itemLabel(byte index)
  {
    byte item = menuData[menuLevel][(index + 4)];
    byte value = -1;
    switch (menuData[item][0]) {
    case 1:
      value = menuData[item][1];
      break;
    case 2:
      value = menuData[item][(menuData[item][2] + 4)];
      break;
    case 3:
      value = menuData[item][1];
    }

    return value;
  }

  /**
   * Input holds two big-endian length bytes, a start key, then the payload XORed with a key that
   * grows by one per byte, as in xorBytes. E.g. length bytes 0 and 5 give 5 output bytes read from
   * offsets 3..7.
   */
  protected static byte[] decodeData(byte[] data) {
    if (data == null) return null;

    int i = unsignedByte(data[0]) * 256 + unsignedByte(data[1]);
    byte[] result = new byte[i];

    byte key = data[2];
    for (int j = 0; j < i; ) {
      result[j] = ((byte)(data[(j + 3)] ^ key));
      key = (byte)(key + 1);
      j++;
    }

    return result;
  }
}
