/*
 * A static toolbox for a MIDP game. It covers character-based text wrapping, colour-tagged rich
 * text drawing and measuring, anchor-aware image drawing, tiled frames, borders and ribbons,
 * bitmap-font numbers, resource and record-store byte I/O, PNG palette swapping, random numbers,
 * integer easing and clamping, a degree sine table, and black-bar screen wipes. The image helpers
 * go through drawImageRegion, which turns any anchor into top-left before calling
 * Graphics.drawRegion. tileImage and drawRibbon save and restore the caller's clip. The frame,
 * border and ribbon routines read images from Resources fields, so those images must be loaded
 * before drawing. The rich-text methods share smallFont and fontHeight, and the sine table is
 * built once in the static block.
 */
package unnamed;

import game.GameScreen;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Has only static members; its shared state is the Random, the small-font metrics and the sine
 * table.
 */
public final class GameUtil
{
    /**
     *      Utility class for random stuff.
     */
    public static final Font smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    /**
     * Cached once; drawRichText moves down by exactly this many pixels for each new line.
     */
    public static final int fontHeight = smallFont.getHeight();    
    /**
     * The single generator behind randomBelow, randomMod and randomInRange.
     */
    private static Random random = new Random();

    /** Splits text to lines by breaking words and width **/
    public static String[] wrapText( String text, Font font, int width )
    {
        // A null text or font gives a one-line array holding a marker string instead of throwing.
        if ( text == null || font == null )
            return new String[] { "BUG split: " + text };
        // Breaks are inserted into newText while chars keeps the original indices; strip counts
        // the inserted breaks so that i + strip maps an original index into newText.
        final StringBuffer newText = new StringBuffer( text );
        final char[] chars = text.toCharArray();
        int strip = 0;
        int linecount = 0;
        int curwidth = 0;
        for ( int i = 0, n = chars.length; i < n; i++ )
        {
            // An existing newline starts a new line without inserting anything, so it only resets
            // the running width.
            if ( chars[i] == '\n' )
            {
                linecount++;
                curwidth = 0;
                continue;
            }
            // Each character costs its font width plus one pixel of spacing.
            curwidth += font.charWidth( chars[i] ) + 1;

            // Wrapping is per character, not at spaces: the overflowing character moves to the new
            // line and its width starts the count. With width 10 and 4-pixel glyphs, "abc" runs 5,
            // 10, 15, so a break goes before 'c' to give "ab" and "c".
            if ( curwidth > width )
            {
                newText.insert( i + strip, '\n' );
                linecount++;
                strip++;
                curwidth = 0;
                curwidth += font.charWidth( chars[i] ) + 1;
            }
        }
        // The line count is the number of breaks plus the last line. The appended newline lets
        // splitLines cut the final piece at a separator like every other piece.
        linecount++;
        newText.append( '\n' );
        // Passing the count spares splitLines a counting pass.
        return splitLines( newText.toString(), '\n', linecount );
    }

    /** Splits a text into num lines at '\n', counting them when num <= 0 **/
    private static String[] splitLines( String text, char separator, int num )
    {
        // Only when no count is given are the newlines counted, one line more than there are
        // separators.
        if ( num <= 0 )
        {
            num = 1;
            for ( int i = -1; ( i = text.indexOf( '\n', i + 1 ) ) >= 0; )
                num++;
            if ( num < 0 )
                return new String[] { text };
        }
        String[] result = new String[num];
        // Each pass takes the text up to the next newline and keeps the rest. Once no newline is
        // left, every remaining slot gets the leftover text. For example, "ab\nc\n" with num 3
        // gives "ab", "c", "".
        for ( int i = 0; i < num; i++ )
        {
            int j = text.indexOf( '\n' );
            if ( j == -1 )
            {
                result[i] = text;
            }
            else
            {
                result[i] = text.substring( 0, j );
                text = text.substring( j + 1 );
            }
        }
        return result;
    }

    /** Sleeps for a period of time **/
    public static void sleep( long millis )
    {
        // A zero or negative delay returns at once, which keeps Thread.sleep from seeing a
        // negative value.
        if ( millis <= 0 )
            return;
        try
        {
            Thread.sleep( millis );
        }
        catch ( Exception e )
        {
            // An interruption is printed and swallowed, so the caller simply resumes early.
            e.printStackTrace();
        }
    }

    /** Closes an input stream without the try-catch headache **/
    public static void closeInput( InputStream in )
    {
        // A null stream is allowed so callers can close in finally blocks unconditionally.
        if ( in == null )
            return;
        try
        {
            in.close();
        }
        catch ( Exception e )
        {
        }
    }

    /** Closes an output stream without the try-catch headache **/
    public static void closeOutput( OutputStream out )
    {
        // Any exception from close is discarded.
        try
        {
            out.close();
        }
        catch ( Exception e )
        {
        }
    }

    /** Reads a resource to a byte array **/
    public static byte[] readResource( String path )
    {
        if ( path == null )
            return null;
        // Class.getResourceAsStream resolves a name without a leading '/' against the package of
        // String, so a root resource needs the slash.
        InputStream is = "".getClass().getResourceAsStream( path );
        if ( is == null )
            return null;
        // Copies in 1000-byte chunks into a growing buffer until read reports end of stream with
        // -1.
        byte[] buffer = new byte[1000];
        int buflen = 0;
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        try
        {
            while ( ( buflen = is.read( buffer ) ) != -1 )
                bao.write( buffer, 0, buflen );

            // The finally block still runs after this return, closing both streams.
            return bao.toByteArray();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            closeInput( is );
            closeOutput( bao );
            bao = null;
        }
        // Reached only when reading threw.
        return null;
    }

    /** An ugly convenience method to not have to think about anchors **/
    public static void drawImage( Graphics g, Image img, int transform, int x, int y, int anchor )
    {
        // A null image draws nothing, so callers may pass images that failed to load.
        if ( img == null )
            return;
        drawImageRegion( g, img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor );
    }

    /** Another ugly convenience method to not have to think about anchors **/
    public static void drawImageRegion( Graphics g, Image img, int x, int y, int w, int h, int transform, int dx, int dy, int anchor )
    {
        if ( img == null )
            return;
        // Turns the anchor into a top-left position using the region's w and h as given: RIGHT
        // moves left by the full width and HCENTER by half, and BOTTOM and VCENTER do the same
        // vertically. For example, w 20, dx 100 and RIGHT draw from 80.
        if ( ( anchor & Graphics.RIGHT ) != 0 )
            dx -= w;
        else if ( ( anchor & Graphics.HCENTER ) != 0 )
            dx -= w >> 1;

        if ( ( anchor & Graphics.BOTTOM ) != 0 )
            dy -= h;
        else if ( ( anchor & Graphics.VCENTER ) != 0 )
            dy -= h >> 1;
        // After the adjustment the draw is always top-left anchored.
        g.drawRegion( img, x, y, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT );
    }

    /** Util method to find Manhattan distance **/
    public static int manhattanDistance( int x0, int y0, int x1, int y1 )
    {
        // For example, (1,2) and (4,0) give 3 + 2 = 5.
        return Math.abs( x0 - x1 ) + Math.abs( y0 - y1 );
    }

    /** Util method to return absolute unsigned difference **/
    public static int absDiff( int a, int b )
    {
        return Math.abs( a - b );
    }

    /** Sets the clipping rectangle given params as [x,y,width,height] **/
    public static void setClipRect( Graphics g, int[] r )
    {
        // The array must hold at least four ints in the order x, y, width, height.
        g.setClip( r[0], r[1], r[2], r[3] );
    }

    /** Tiles the given image (part of/whole) **/
    public static void tileImage( Graphics g, Image img, int transform, int x, int y, int width, int height )
    {
        // The caller's clip is saved because clipRect below only narrows it.
        int oldx = g.getClipX();
        int oldy = g.getClipY();
        int oldw = g.getClipWidth();
        int oldh = g.getClipHeight();

        // clipRect intersects with the current clip, so tiles that reach past the right or bottom
        // edge are cut off at the area.
        g.clipRect( x, y, width, height );
        int w = 0, h = 0;
        // The four quarter-turn transforms swap the on-screen width and height of a tile, so the
        // stepping sizes swap too.
        if ( transform == Sprite.TRANS_ROT90 || transform == Sprite.TRANS_ROT270 || transform == Sprite.TRANS_MIRROR_ROT90 ||
                transform == Sprite.TRANS_MIRROR_ROT270 )
        {
            h = img.getWidth();
            w = img.getHeight();
        }
        else
        {
            h = img.getHeight();
            w = img.getWidth();
        }
        // Rounds up so a partial tile still gets drawn and then clipped. For example, width 50
        // with 16-pixel tiles gives 3 + 1 = 4 columns, and the clip trims the last 14 pixels.
        int columns = width / w;
        int rows = height / h;
        if ( width % w != 0 )
            columns++;
        if ( height % h != 0 )
            rows++;

        for ( int i = 0; i < columns; i++ )
            for ( int j = 0; j < rows; j++ )
                drawImageRegion( g, img, 0, 0, img.getWidth(), img.getHeight(), transform, x + w * i, y + h * j, Graphics.TOP | Graphics.LEFT );

        // Restores the caller's clip so later drawing is not confined to this area.
        g.setClip( oldx, oldy, oldw, oldh );
    }

    /** Draws a nifty window border of given size at (x,y) **/
    public static void drawFrame( Graphics g, int xStart, int yStart, int frameWidth, int frameHeight )
    {
        // Draw corners first
        int xEnd = xStart + frameWidth, yEnd = yStart + frameHeight;
        // One corner image, rotated in quarter turns, is anchored to each of the four corners,
        // with TRANS_NONE at the top right.
        drawImageRegion( g, Resources.imageFrameCorner, 0, 0, Resources.imageFrameCorner.getWidth(), Resources.imageFrameCorner.getHeight(), Sprite.TRANS_NONE, xEnd, yStart,
                Graphics.RIGHT | Graphics.TOP );
        drawImageRegion( g, Resources.imageFrameCorner, 0, 0, Resources.imageFrameCorner.getWidth(), Resources.imageFrameCorner.getHeight(), Sprite.TRANS_ROT90, xEnd, yEnd,
                Graphics.RIGHT | Graphics.BOTTOM );
        drawImageRegion( g, Resources.imageFrameCorner, 0, 0, Resources.imageFrameCorner.getWidth(), Resources.imageFrameCorner.getHeight(), Sprite.TRANS_ROT180, xStart, yEnd,
                Graphics.LEFT | Graphics.BOTTOM );
        drawImageRegion( g, Resources.imageFrameCorner, 0, 0, Resources.imageFrameCorner.getWidth(), Resources.imageFrameCorner.getHeight(), Sprite.TRANS_ROT270, xStart, yStart,
                Graphics.LEFT | Graphics.TOP );

        // Then tile the frame
        tileImage( g, Resources.imageFrameEdge, Sprite.TRANS_NONE, xStart + Resources.imageFrameCorner.getWidth(), yStart, frameWidth - ( Resources.imageFrameCorner.getWidth() << 1 ),
                Resources.imageFrameEdge.getHeight() );
        // The top and bottom edges span between the corners, the bottom one turned half a turn.
        // The side edges are rotated a quarter turn and use the corner height both as their inset
        // and as their strip width.
        tileImage( g, Resources.imageFrameEdge, Sprite.TRANS_ROT180, xStart + Resources.imageFrameCorner.getWidth(), yStart + frameHeight - Resources.imageFrameEdge.getHeight(), frameWidth
                - ( Resources.imageFrameCorner.getWidth() << 1 ), Resources.imageFrameEdge.getHeight() );
        tileImage( g, Resources.imageFrameEdge, Sprite.TRANS_ROT90, xStart + frameWidth - Resources.imageFrameCorner.getHeight(), yStart + Resources.imageFrameCorner.getHeight(), Resources.imageFrameCorner
                .getHeight(), frameHeight - ( Resources.imageFrameCorner.getHeight() << 1 ) );
        tileImage( g, Resources.imageFrameEdge, Sprite.TRANS_ROT270, xStart, yStart + Resources.imageFrameCorner.getHeight(), Resources.imageFrameCorner.getHeight(), frameHeight
                - ( Resources.imageFrameCorner.getHeight() << 1 ) );
        // The fill is inset on each side by its own width and height rather than by the corner
        // size.
        tileImage( g, Resources.imageFrameFill, Sprite.TRANS_NONE, xStart + Resources.imageFrameFill.getWidth(), yStart + Resources.imageFrameFill.getHeight(), frameWidth
                - ( Resources.imageFrameFill.getWidth() << 1 ), frameHeight - ( Resources.imageFrameFill.getHeight() << 1 ) );
    }

    /** Draws a nifty border of given size at (x,y) **/
    public static void drawBorder( Graphics g, int xStart, int yStart, int width, int height )
    {
        // The corners are mirrored or rotated to face each corner. The side strips and the fill
        // below use fixed pixel offsets rather than sizes taken from the images.
        drawImage( g, Resources.imageBorderCorner, Sprite.TRANS_NONE, xStart, yStart, Graphics.TOP | Graphics.LEFT );
        drawImage( g, Resources.imageBorderCorner, Sprite.TRANS_MIRROR, xStart + width, yStart, Graphics.TOP | Graphics.RIGHT );
        drawImage( g, Resources.imageBorderCorner, Sprite.TRANS_MIRROR_ROT180, xStart, yStart + height, Graphics.BOTTOM | Graphics.LEFT );
        drawImage( g, Resources.imageBorderCorner, Sprite.TRANS_ROT180, xStart + width, yStart + height, Graphics.BOTTOM | Graphics.RIGHT );
        tileImage( g, Resources.imageBorderEdge, Sprite.TRANS_NONE, xStart + Resources.imageBorderCorner.getWidth(), yStart, width - ( Resources.imageBorderCorner.getWidth() << 1 ),
                Resources.imageBorderEdge.getHeight() );
        tileImage( g, Resources.imageBorderEdge, Sprite.TRANS_ROT180, xStart + Resources.imageBorderCorner.getWidth(), yStart + height - Resources.imageBorderEdge.getHeight(), width
                - ( Resources.imageBorderCorner.getWidth() << 1 ), Resources.imageBorderEdge.getHeight() );
        tileImage( g, Resources.imageBorderLeft, Sprite.TRANS_NONE, xStart + 5, yStart + Resources.imageBorderCorner.getHeight(), Resources.imageBorderLeft.getWidth(), height
                - ( Resources.imageBorderCorner.getHeight() << 1 ) );
        tileImage( g, Resources.imageBorderRight, Sprite.TRANS_NONE, xStart + width - 8, yStart + Resources.imageBorderCorner.getHeight(), Resources.imageBorderRight.getWidth(), height
                - ( Resources.imageBorderCorner.getHeight() << 1 ) );
        tileImage( g, Resources.imageBorderFill, Sprite.TRANS_NONE, xStart + 9, yStart + Resources.imageBorderEdge.getHeight(), width - 17, height
                - ( Resources.imageBorderCorner.getHeight() << 1 ) );
    }

    /** Draws a nifty progress bar at (x,y) **/
    public static void drawProgressBar( Graphics g, int max, int progress, int downloaded, int xPos, int yPos, int height )
    {
        // Draws a vertical bar 4 pixels wide: the dark background, then a light segment, then a
        // black outline on top.
        g.setColor( 0xB86840 );
        g.fillRect( xPos + 1, yPos + 1, 4, height - 2 );

        // The light segment starts at progress/max of the inner height and is downloaded/max of it
        // long. For example, height 102, max 100, progress 20 and downloaded 50 give offset 20 and
        // size 50.
        int offset = ( height - 2 ) * progress / max, size = ( height - 2 ) * downloaded / max;

        g.setColor( 0xF8F8B8 );
        g.fillRect( xPos + 1, yPos + 1 + offset, 4, size );

        g.setColor( 0x0 );
        g.drawRect( xPos, yPos, 5, height - 2 );
    }

    /** Draws a number, anchored at given point, using the given bitmap font **/
    public static int drawNumber( Graphics g, Image numbers, int number, int x_pos, int y_pos, int anchor )
    {
        if ( numbers == null )
            return 0;

        // The font image is a strip of 13 equal-width glyphs: indexes 0 to 9 are the digits, index
        // 10 is drawn before negative numbers, and index 12 is used by drawSymbol.
        int width = numbers.getWidth() / 13;
        int height = numbers.getHeight();
        // Counts digits by dividing by ten until zero, so 0 still counts as one figure. For
        // example, -305 goes 30, 3, 0, giving three figures.
        int temp = number, figures = 1;
        while ( ( temp /= 10 ) != 0 )
            figures++;

        // The reported width is the digit width plus one pixel for a negative number.
        int sum = width * figures + ( ( number < 0 ) ? 1 : 0 );

        // Vertical anchors are turned into a top position.
        if ( ( anchor & Graphics.BOTTOM ) != 0 )
            y_pos -= height;
        else if ( ( anchor & Graphics.VCENTER ) != 0 )
            y_pos -= height / 2;
        // Digits are drawn right to left, so a left anchor starts at the right end
        if ( ( anchor & Graphics.LEFT ) != 0 )
            x_pos += sum;
        else if ( ( anchor & Graphics.HCENTER ) != 0 )
            x_pos += sum / 2;

        int original = number;
        number = Math.abs( number );
        // Each pass draws the lowest remaining digit, k % 10, right-anchored, then steps one glyph
        // left. 305 draws 5, 0 and then 3.
        for ( int ik = 0, k = number; ik < figures; k /= 10, ++ik )
        {
            drawImageRegion( g, numbers, width * ( k % 10 ), 0, width, height, Sprite.TRANS_NONE, x_pos, y_pos, Graphics.RIGHT | Graphics.TOP );
            x_pos -= width;
        }
        if ( original < 0 )
            drawImageRegion( g, numbers, width * 10, 0, width, height, Sprite.TRANS_NONE, x_pos, y_pos, Graphics.RIGHT | Graphics.TOP );

        // Returns the width so that callers can place the next item.
        return sum;
    }

    /** Draws a symbol bearing in mind the bitmap font **/
    public static int drawSymbol( Graphics g, Image numbers, int x_pos, int y_pos, int i )
    {
        if ( numbers == null )
            return 0;

        int width = numbers.getWidth() / 13;
        // Draws glyph 12 centred horizontally on x_pos and returns one glyph width.
        drawImageRegion( g, numbers, width * 12, 0, width, numbers.getHeight(), Sprite.TRANS_NONE, x_pos, y_pos, Graphics.TOP | Graphics.HCENTER );

        return width;
    }

    /** Generates a random number between 0 and (mod-1) **/
    public static int randomBelow( int mod )
    {
        // A zero modulus returns 0 rather than dividing by zero. Math.abs of the remainder gives 0
        // to |mod|-1 for either sign of mod.
        if ( mod == 0 )
            return 0;
        else
            return Math.abs( random.nextInt() % mod );
    }

    /** Generates a random number up to +-mod **/
    public static int randomMod( int mod )
    {
        // The remainder keeps the sign of nextInt, so results lie from -(|mod|-1) to |mod|-1.
        if ( mod == 0 )
            return 0;
        else
            return random.nextInt() % mod;
    }

    /** Generates a random number within the fixed range (95,105); the arguments are ignored **/
    public static int randomInRange( int a, int b )
    {
        // min 95 and max 105 give randomBelow(11), which is 0 to 10, so the result is 95 to 105
        // inclusive.
        int min = Math.min( 95, 105 ), max = Math.max( 95, 105 );
        return min + randomBelow( max - min + 1 );
    }

    /** Executes a binary search on a sorted short-array (1D) **/
    public static int binarySearch( short[] array, int key )
    {
        // A null array reports -1, the same as a missing key. The array must be sorted ascending;
        // with duplicates, any matching index may be returned.
        if ( array == null )
            return -1;
        int low = 0, high = array.length - 1;
        int mid = 0;
        while ( low <= high )
        {
            mid = ( low + high ) / 2;
            if ( array[mid] == key )
                return mid; // key found
            else if ( array[mid] < key )
                low = mid + 1; // search high
            else
                high = mid - 1; // search low
        }
        return -1; // not found
    }

    /** Reads string-array from resource. Returns null on error **/
    public static String[] readStringArray( String path )
    {
        // Expects a big-endian short count followed by that many DataInputStream UTF strings, each
        // with its own two-byte length.
        InputStream is = null;
        DataInputStream dis = null;
        try
        {
            is = "".getClass().getResourceAsStream( path );
            if ( is == null )
                return null;
            dis = new DataInputStream( is );

            short size = dis.readShort();
            // A zero or negative count gives null, not an empty array.
            if ( size <= 0 )
                return null;

            String[] array = new String[size];
            for ( int i = 0; i < size; i++ )
                array[i] = dis.readUTF();

            return array;
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        finally
        {
            // Closing both the wrapper and the wrapped stream is harmless here because closeInput
            // swallows any error.
            closeInput( is );
            closeInput( dis );
            is = null;
            dis = null;
        }
        return null;
    }

    /** Returns a resource as a single string, lines joined by '\n' **/
    public static String readJoinedText( String path )
    {
        InputStream is = null;
        DataInputStream dis = null;
        try
        {
            is = "".getClass().getResourceAsStream( path );
            if ( is == null )
                return null;
            dis = new DataInputStream( is );

            // Same layout as readStringArray, but the strings are joined with newlines and no
            // newline is added after the last one.
            short size = dis.readShort();
            if ( size <= 0 )
                return null;

            StringBuffer s = new StringBuffer();
            for ( int i = 0; i < size; i++ )
            {
                s.append( dis.readUTF() );
                if ( i != size - 1 )
                    s.append( "\n" );
            }
            return s.toString();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        finally
        {
            closeInput( is );
            closeInput( dis );
            is = null;
            dis = null;
        }
        return null;
    }

    /** Saves the byte-array as the first record of the recordstore **/
    public static void saveRecord( String recordStoreName, byte[] src )
    {
        // Null data saves nothing and opens no store.
        if ( src == null )
            return;

        RecordStore store = null;
        try
        {
            // The store is created if it is missing. The first save adds a record, which RMS
            // numbers 1; later saves overwrite record 1.
            store = RecordStore.openRecordStore( recordStoreName, true );
            if ( store.getNumRecords() == 0 )
                store.addRecord( src, 0, src.length );
            else
                store.setRecord( 1, src, 0, src.length );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
        finally
        {
            // Runs on failure too, keeping each open balanced by a close as RMS requires.
            closeStore( store );
        }
    }

    /** Closes the recordstore **/
    private static void closeStore( RecordStore store )
    {
        if ( store == null )
            return;

        try
        {
            store.closeRecordStore();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    /** Loads a byte-array from the recordstore **/
    public static byte[] loadRecord( String recordStoreName )
    {
        // Opens without creating. A missing store or record throws, the exception is swallowed,
        // and null is returned.
        RecordStore store = null;
        byte[] src = null;
        try
        {
            store = RecordStore.openRecordStore( recordStoreName, false );
            src = store.getRecord( 1 );
        }
        catch ( Exception ex )
        {
        }
        finally
        {
            closeStore( store );
        }
        return src;
    }

    /** Interpolates speed (a la linear) till we hit target from top or bottom **/
    public static int moveToward( int i, int target, int speed )
    {
        // The absolute value lets a negative speed still move toward the target, and each side
        // clamps so the target is never overshot. For example, 10 toward 3 at speed 4 gives 6,
        // then 2, which is clamped to 3.
        speed = Math.abs( speed );
        if ( i > target )
        {
            i -= speed;
            if ( i < target )
                i = target;
        }
        else if ( i < target )
        {
            i += speed;
            if ( i > target )
                i = target;
        }
        return i;
    }

    /** Smooth easing to target position **/
    public static int easeToward( int i, int target )
    {
        // Each call halves the remaining distance and snaps once it is within 2. From 0 toward 20
        // the steps are 10, 15, 17, 18 and 20; integer division truncates toward zero, so negative
        // distances shrink the same way.
        int ret = target;
        if ( i != target )
        {
            int diff = target - i;
            if ( Math.abs( diff ) <= 2 )
            {
                ret = target;
            }
            else
            {
                ret = i + ( diff ) / 2;
            }
        }
        return ret;
    }

    /** Smooth easing to a target for a point **/
    public static int[] easePoint( int x, int y, int tx, int ty )
    {
        // A new array is returned on every call.
        x = easeToward( x, tx );
        y = easeToward( y, ty );
        return new int[] { x, y };
    }

    /** Adds delta to value and limits the sum to max, then to min **/
    public static int addClamped( int value, int delta, int max, int min )
    {
        // max is applied before min, so when min is above max the result is min.
        int sum = value + delta;
        if ( sum > max )
            sum = max;
        if ( sum < min )
            sum = min;
        return sum;
    }

    /** Limits value to the range 0..max **/
    public static int clamp( int value, int max )
    {
        // For example, clamp(-5, 10) is 0 and clamp(15, 10) is 10.
        return addClamped( 0, value, max, 0 );
    }

    /** Draws a gauge-line of a given length **/
    public static void drawHorizontalGauge( Graphics g, int w, int x, int y, int percentage, int[] colors )
    {
        // A percentage of zero or less draws nothing, and anything above 100 is capped.
        if ( colors == null )
            return;
        if ( percentage <= 0 )
            return;
        if ( percentage > 100 )
            percentage = 100;
        // The subtraction of one makes the end offset inclusive, because drawLine covers both
        // endpoints. For example, w 50 at 40 percent ends at x+19, a 20-pixel line; each colour
        // then draws one row further down.
        w = w * percentage / 100 - 1;
        for ( int i = 0; i < colors.length; i++ )
        {
            g.setColor( colors[i] );
            g.drawLine( x, y + i, x + w, y + i );
        }
    }

    /** Draws nested rectangles (for eg. fading effect) **/
    public static final void drawNestedRects( Graphics g, int[] colors, int x, int y, int width, int height )
    {
        if ( colors == null )
            return;
        for ( int i = 0; i < colors.length; i++ )
        {
            g.setColor( colors[i] );
            // drawRect covers width+1 pixels, so width-1 gives exactly width. Each step insets by
            // one pixel per side: width 10 draws 10, then 8, then 6 pixels wide.
            g.drawRect( x + i, y + i, width - 1 - ( i << 1 ), height - 1 - ( i << 1 ) );
        }
    }

    /** Draws the LOGO ribbon with edges **/
    public static void drawRibbon( Graphics g, int x, int y, int width, int height )
    {
        // Saves the clip so it can be restored after the ribbon is confined to its rectangle.
        int oldx = g.getClipX();
        int oldy = g.getClipY();
        int oldw = g.getClipWidth();
        int oldh = g.getClipHeight();

        g.setClip( oldx, oldy, oldw, oldh );
        g.clipRect( x, y, width, height );
        // The left end is centred vertically, and whole tiles fill the space between the two ends.
        drawImage( g, Resources.imageRibbonEnd, Sprite.TRANS_NONE, x, y + height / 2, Graphics.LEFT | Graphics.VCENTER );
        int left = x + Resources.imageRibbonEnd.getWidth();
        int count = ( width - ( Resources.imageRibbonEnd.getWidth() << 1 ) ) / Resources.imageRibbonTile.getWidth();
        for ( int i = 0; i < count; i++ )
        {
            g.drawImage( Resources.imageRibbonTile, left, y, Graphics.LEFT | Graphics.TOP );
            // When the ribbon is taller than a tile, a second copy without its top two rows is
            // anchored at the bottom to extend it downward.
            if ( height > Resources.imageRibbonTile.getHeight() )
                drawImageRegion( g, Resources.imageRibbonTile, 0, 2, Resources.imageRibbonTile.getWidth(), Resources.imageRibbonTile.getHeight() - 2, Sprite.TRANS_NONE, left, y + height,
                    Graphics.BOTTOM | Graphics.LEFT );
            left += Resources.imageRibbonTile.getWidth();
        }
        // A leftover width is covered by one more tile right-aligned against the right end,
        // overlapping the last tile. For example, width 90 with 10-pixel ends and 16-pixel tiles
        // fits 4 tiles (64 of 70 pixels), and the extra tile covers x+64 to x+80.
        if ( ( width - ( Resources.imageRibbonEnd.getWidth() << 1 ) ) % Resources.imageRibbonTile.getWidth() != 0 )
        {
            drawImage( g, Resources.imageRibbonTile, Sprite.TRANS_NONE, x + width - Resources.imageRibbonEnd.getWidth(), y, Graphics.RIGHT | Graphics.TOP );
            if ( height > Resources.imageRibbonTile.getHeight() )
                drawImageRegion( g, Resources.imageRibbonTile, 0, 2, Resources.imageRibbonTile.getWidth(), Resources.imageRibbonTile.getHeight() - 2, Sprite.TRANS_NONE, x + width
                        - Resources.imageRibbonEnd.getWidth(), y + height, Graphics.RIGHT | Graphics.BOTTOM );
        }
        // The right end is the left end image mirrored.
        drawImageRegion( g, Resources.imageRibbonEnd, 0, 0, Resources.imageRibbonEnd.getWidth(), Resources.imageRibbonEnd.getHeight(), Sprite.TRANS_MIRROR, x + width, y + ( height / 2 ),
            Graphics.RIGHT | Graphics.VCENTER );

        g.setClip( oldx, oldy, oldw, oldh );
    }

    public static Image loadImage( String path_ )
    {
        if ( path_ == null )
            return null;
        // Image.createImage(String) takes an absolute resource name, so a missing slash is added.
        // An unreadable image gives null.
        if ( !path_.startsWith( "/" ) )
            path_ = "/" + path_;
        try
        {
            return Image.createImage( path_ );
        }
        catch ( IOException ex )
        {
        }
        return null;
    }

    public static Image loadRecoloredImage( String path_, String palette )
    {
        // A blank or unreadable palette falls back to the plain image; a missing image gives null.
        if ( palette == null || palette.trim().length() == 0 )
            return loadImage( path_ );
        byte[] paletteData = readResource( palette );
        if ( paletteData == null )
            return loadImage( path_ );
        byte[] source = readResource( path_ );
        if ( source == null )
            return null;
        return createRecoloredImage( source, paletteData );
    }

    public static Image createRecoloredImage( byte[] source_, byte[] palette_ )
    {
        // Works in place, so the caller's source array is modified.
        if ( source_ == null || palette_ == null )
            return null;
        byte[] imageData = source_;
        byte[] paletteData = palette_;
        if ( imageData != null && paletteData != null )
        {
            byte[] bytes = imageData;
            int[] plte_data = null;
            if ( bytes != null )
            {
                // Finds the first PLTE tag; the chunk data starts right after the 4-byte tag, at i
                // + 4.
                for ( int i = 0; i < bytes.length; i++ )
                {
                    if ( bytes[i] == 'P' && bytes[i + 1] == 'L' && bytes[i + 2] == 'T' && bytes[i + 3] == 'E' )
                    {
                        // The four bytes just before the tag are the big-endian chunk length, each
                        // read unsigned.
                        int len = ( ( bytes[i - 4] & 0xff ) << 24 ) | ( ( bytes[i - 3] & 0xff ) << 16 ) | ( ( bytes[i - 2] & 0xff ) << 8 ) | ( bytes[i - 1] & 0xff );
                        // Holds the data start and the data length of the palette chunk.
                        plte_data = new int[] { i + 4, len };
                        break;
                    }
                }
            }
            if ( plte_data != null )
            {
                // Overwrites the chunk data with the palette bytes. Compute runs over the tag and
                // the data, which is where PNG puts a chunk's CRC, and the result is stored
                // big-endian right after the data.
                System.arraycopy( paletteData, 0, imageData, plte_data[0], paletteData.length );
                int crc = Crc32.compute( imageData, plte_data[0] - 4, plte_data[1] + 4 );
                int at = plte_data[0] + plte_data[1];
                imageData[at] = (byte) ( crc >> 24 );
                imageData[at + 1] = (byte) ( crc >> 16 );
                imageData[at + 2] = (byte) ( crc >> 8 );
                imageData[at + 3] = (byte) ( crc );
            }
        }
        // Decodes the modified bytes.
        return Image.createImage( source_, 0, source_.length );
    }

    public static int toUnsignedByte( int b )
    {
        // Maps -128 to -1 onto 128 to 255; other values pass through unmasked.
        if ( b < 0 )
            return b + 256;
        else
            return b;
    }

    public static short toUnsignedShort( byte b )
    {
        return (short) ( b < 0 ? ( b + 256 ) : b );
    }

    public static byte toSignedByte( int b )
    {
        // Keeps the low 8 bits and maps 128 to 255 onto -128 to -1, so 200 becomes -56.
        b &= 0xff;
        return (byte) ( b > 127 ? ( -( 256 - b ) ) : b );
    }

    /**
     * Counts lines with the same wrapping as drawRichText. A '#' followed by six characters in the
     * range '0' to 'f' in character order takes no width. That range includes the digits, both
     * cases of a to f, and the characters between them.
     */
    public static int countRichTextLines( final String src, final int area_width )
    {
        if ( src == null )
            return 0;
        int w = 0;
        int h = 1;
        StringBuffer token = new StringBuffer();
        char c;
        outer: for ( int i = 0; i < src.length(); i++ )
        {
            if ( ( c = src.charAt( i ) ) == '#' )
            {
                for ( int q = 1; q < 7; q++ )
                {
                    // A '#' without six valid characters after it is skipped by the continue, and
                    // the characters that follow are then measured as plain text.
                    if ( i + q >= src.length() )
                    {
                        continue outer;
                    }
                    c = src.charAt( i + q );
                    if ( c >= '0' && c <= 'f' )
                    {
                        // Token characters from a broken tag are not cleared here; the count
                        // never reads the token.
                        token.append( c );
                    }
                    else
                    {
                        continue outer;
                    }
                }
                // Jumps over the six tag characters; the loop's i++ then moves past the last one.
                i += 6;
                token.delete( 0, token.length() );
                continue;
            }
            else
            {
                int cw = smallFont.charWidth( c );
                if ( c == '\n' )
                {
                    w = 0;
                    ++h;
                }
                else
                {
                    if ( w + cw > area_width )
                    {
                        w = 0;
                        ++h;
                    }
                    w += cw;
                }
            }
        }
        return h;
    }

    /**
     * Draws the text inside the given area, switching colours at #rrggbb tags
     * (an incomplete tag resets to orgColor) and wrapping lines that overflow
     * the area width. Drawing stops once a line would pass the bottom of the area.
     * 
     * @return true if the text was completely drawn (no more text left)
     */
    public static final boolean drawRichText( Graphics g, final String src, final int orgColor, int y, int x, int orgy, int area_width, int area_height )
    {
        if ( src == null )
            return true;
        // Saves the caller's clip and then confines drawing to the text area.
        int ox = g.getClipX();
        int oy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();
        g.clipRect( x, orgy, area_width, area_height );
        int w = 0;
        g.setColor( orgColor );
        StringBuffer token = new StringBuffer();
        char c;
        int i = 0;
        outer: for ( i = 0; i < src.length(); i++ )
        {
            if ( ( c = src.charAt( i ) ) == '#' )
            {
                // Cleared first so characters from an earlier broken tag do not leak into this
                // one.
                token.delete( 0, token.length() );
                for ( int q = 1; q < 7; q++ )
                {
                    if ( i + q >= src.length() )
                    {
                        // A tag cut off by the end of the text, or containing an invalid
                        // character, resets the colour, and its '#' is not drawn.
                        g.setColor( orgColor );
                        continue outer;
                    }
                    c = src.charAt( i + q );
                    if ( c >= '0' && c <= 'f' )
                    {
                        token.append( c );
                    }
                    else
                    {
                        g.setColor( orgColor );
                        continue outer;
                    }
                }
                i += 6;
                // Characters in the accepted range that are not hex digits make parsing fail,
                // which falls back to orgColor.
                g.setColor( parseHexColor( token.toString(), orgColor ) );
                token.delete( 0, token.length() );
                continue;
            }
            else
            {
                int cw = smallFont.charWidth( c );
                if ( c == '\n' )
                {
                    w = 0;
                    y += fontHeight;
                }
                else
                {
                    if ( w + cw > area_width )
                    {
                        w = 0;
                        y += fontHeight;
                    }
                    // Lines lying wholly above the area still consume their characters, but they
                    // are not drawn, which lets y start above orgy for scrolling. With fontHeight
                    // 12 and orgy 100, a line at 88 is skipped and one at 89 is drawn clipped.
                    if ( y > orgy - fontHeight )
                    {
                        // Stops at the first line that would pass the bottom edge, so the return
                        // value tells whether more text remains.
                        if ( y + fontHeight > orgy + area_height )
                        {
                            break;
                        }
                        g.drawChar( c, w + x, y, Graphics.LEFT | Graphics.TOP );
                    }
                    w += cw;
                }
            }
        }
        g.setClip( ox, oy, ow, oh );
        // i reaches the length only when the loop ran out of text; a break leaves i at the first
        // character that did not fit.
        if ( i >= src.length() )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Adds the widths of all characters except valid tags. A newline adds its own glyph width and
     * does not reset, so this measures the text as a single line.
     */
    public static final int measureRichTextWidth( String src )
    {
        if ( src == null )
            return 0;
        int w = 0;
        char c;
        outer: for ( int i = 0; i < src.length(); i++ )
        {
            if ( ( c = src.charAt( i ) ) == '#' )
            {
                for ( int q = 1; q < 7; q++ )
                {
                    if ( i + q >= src.length() )
                    {
                        continue outer;
                    }
                    c = src.charAt( i + q );
                    if ( c < '0' || c > 'f' )
                    {
                        continue outer;
                    }
                }
                i += 6;
                continue;
            }
            else
            {
                int cw = smallFont.charWidth( c );
                w += cw;
            }
        }
        return w;
    }

    private static int parseHexColor( String hex_, final int orgColor )
    {
        if ( hex_ == null )
            return orgColor;
        int ret = orgColor;
        try
        {
            // Radix 16 accepts both cases, and six digits give 0xRRGGBB. Anything unparsable is
            // printed and replaced by orgColor.
            ret = Integer.parseInt( hex_, 16 );
            return ret;
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
            ret = orgColor;
        }
        return ret;
    }

    public static String currentTimeText()
    {
        StringBuffer b = new StringBuffer();
        Calendar c = Calendar.getInstance();
        c.setTime( new Date() );
        // Calendar months start at zero, so 1 is added. Month and day are not padded, while hour
        // and minute are padded to two digits, so hour 9 and minute 7 print as 09:07.
        b.append( c.get( Calendar.MONTH ) + 1 );
        b.append( '/' );
        b.append( c.get( Calendar.DATE ) );
        b.append( ' ' );
        int i = 0;
        i = c.get( Calendar.HOUR_OF_DAY );
        b.append( i < 10 ? "0" : "" );
        b.append( i );
        i = c.get( Calendar.MINUTE );
        b.append( ':' );
        b.append( i < 10 ? "0" : "" );
        b.append( i );
        return b.toString();
    }

    /** The Sprite transform that draws the same as the given one, mirrored **/
    public static int mirroredTransform( int transform )
    {
        // Transforms pair with their mirror image: 0 and 2 (none, mirror), 1 and 3, 4 and 5, 6
        // and 7; any other value gives 0.
        switch ( transform )
        {
            case 0:
                return 2;
            case 1:
                return 3;
            case 2:
                return 0;
            case 3:
                return 1;
            case 4:
                return 5;
            case 5:
                return 4;
            case 6:
                return 7;
            case 7:
                return 6;
            default:
                return 0;
        }
    }

    // Sine table indexed by degrees, values scaled by 1024.
    private final static int fullCircle = 360;

    /**
     * 360 shifted right twice is 90, the offset used by cos.
     */
    private final static int quarterTurn = fullCircle >> 1 >> 1;

    private static short[] sinTable = null;
    static
    {
        sinTable = new short[fullCircle];
        int nm = 0;
        int i = 0;
        int j = 0;
        // The integer arithmetic gives nm = 57, and k starts at 57 << 10 = 58368.
        nm = 10000 * fullCircle / 2 / 31415;
        int k = nm << 10;
        // An incremental recurrence: each step reads f = j / nm, takes f from k and adds k / nm to
        // j. Step 0 gives 0 and j becomes 1024; step 1 gives 17.
        for ( i = 0; i < fullCircle; i++ )
        {
            short f = (short) ( j / nm );
            sinTable[i] = f;
            k -= f;
            j += k / nm;
        }
        // Sets the entries for 180 and 270 degrees to exactly 0 and -1024, replacing the
        // recurrence's values.
        sinTable[quarterTurn << 1] = (short) ( 0 );
        sinTable[270] = (short) ( -1 << 10 );
    }

    public static short sin( int f )
    {
        // Negative angles are raised by full turns and large ones wrap with % 360, so -30 reads
        // entry 330.
        while ( f < 0 )
            f += 360;
        return sinTable[f % 360];
    }

    public static short cos( int f )
    {
        while ( f < 0 )
            f += 360;
        // Uses cos f = sin(f + 90), so cos(0) reads entry 90.
        return sinTable[( f + quarterTurn ) % 360];
    }

    public static void wipeInScreen( Graphics g, GameScreen parent_ )
    {
        // Covers the whole screen using the GameScreen screen sizes.
        wipeInRegion( g, parent_, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
    }

    public static void wipeInRegion( Graphics g, GameScreen parent_, int x, int y, int width, int height )
    {
        // Sixteen steps: each draws black bars i pixels wide every 15 pixels across the region,
        // from 0 up to 15 until no gap is left, calling parent_.flushGraphics after each step.
        for ( int i = 0; i <= 15; i++ )
        {
            g.setColor( 0 );
            for ( int j = 0; j < width; j += 15 )
                g.fillRect( x + j, y, i, height );
            parent_.flushGraphics();
        }
    }

    public static void wipeOutScene( Graphics g, Screen scene, GameScreen parent_ )
    {
        wipeOutSceneRegion( g, scene, parent_, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
    }

    public static void wipeOutSceneRegion( Graphics g, Screen scene, GameScreen parent_, int x, int y, int width, int height )
    {
        // The reverse wipe repaints the scene every step beneath bars that shrink from 15 pixels
        // to 0, so the last flush shows the scene with no bars drawn.
        for ( int i = 15; i >= 0; i-- )
        {
            scene.paint( g, scene.x, scene.y );
            g.setColor( 0 );
            for ( int j = 0; j < width; j += 15 )
                g.fillRect( x + j, y, i, height );
            parent_.flushGraphics();
        }
    }
}
