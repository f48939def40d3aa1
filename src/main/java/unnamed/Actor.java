/*
 * Positions an actor in pixels on a 16-pixel tile grid and keeps a facing of 0 to 3, with 4
 * meaning none. It also links actors into a doubly linked list kept in ascending y. The facing
 * codes match the direction codes of shift, and they feed getAdjacentTile and the static opposite
 * and rotate helpers. insertSorted relinks one actor through prev and next and returns the list's
 * head, so callers must keep that result. Subclasses supply draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
    public short tag = -1;
    private static byte CLOCKWISE = 1;
    private static byte COUNTER_CLOCKWISE = 2;
    /**
     * Facings in turning order: -y, +x, +y, -x. rotate steps one slot forward for CLOCKWISE and
     * one slot back for COUNTER_CLOCKWISE, wrapping at the ends.
     */
    private static byte[] ROTATION_RING = new byte[]{ 3, 0, 2, 1 };
    public byte kind = -1;
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
    /**
     * Starts at 4, which opposite and rotate treat as no facing; setFacing can never set 4 again.
     */
    protected int facing = 4;
    public boolean visible = true;
    public int lastStep = 4;
    /**
     * Neighbours in the y-ordered list maintained by insertSorted.
     */
    public Actor prev = null;
    public Actor next = null;

    public Actor(byte kind) {
        this.kind = kind;
    }

    public final void setFacing(int facing) {
        // Values outside 0..3 are ignored, so the old facing stays.
        if (facing >= 0 && facing <= 3) {
            this.facing = facing;
        }
    }

    public final int getFacing() {
        return this.facing;
    }
    //  0 = +x, 1 = -x, 2 = +y, 3 = -y
    public final void shift(int direction, int amount) {
        switch(direction) {
            case 0:
                this.x += amount;
            break;
            case 1:
                this.x -= amount;
            break;
            case 2:
                this.y += amount;
            break;
            case 3:
                this.y -= amount;
            break;
        }
    }

    public final int[] getAdjacentTile() {
        // Takes the tile under the actor's own position, then steps one tile toward the facing;
        // with facing 4 the own tile is returned. Example: x 40, y 20, facing 0 gives tile (3, 1).
        int tileX = this.x / 16;
        int tileY = this.y / 16;
        switch(this.facing) {
            case 0:
                ++tileX;
            break;
            case 1:
                --tileX;
            break;
            case 2:
                ++tileY;
            break;
            case 3:
                --tileY;
        }

        return new int[]{tileX, tileY};
    }

    public final int getTileX() {
        return this.x / 16;
    }

    public final int getTileY() {
        return this.y / 16;
    }

    public abstract void draw(Graphics g, int width, int height);

    public static byte opposite(int facing) {
        // Swaps 0 with 1 and 2 with 3, the axis pairs used by shift; any other value gives 4.
        switch(facing) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            default:
                return 4;
        }
    }

    public static int rotate(int facing, int direction) {
        int index;
        // Finds the facing's slot in the ring; index ends at 4 when the facing is not there.
        for(index = 0; index < ROTATION_RING.length && facing != ROTATION_RING[index]; ++index) {
            ;
        }

        if (index >= ROTATION_RING.length) {
            return 4;
        } else {
            if (direction == CLOCKWISE) {
                // Example: facing 0 sits at slot 1, so clockwise gives slot 2 (facing 2), while
                // counter-clockwise gives slot 0 (facing 3).
                index = (index + 1) % ROTATION_RING.length;
                return ROTATION_RING[index];
            } else if (direction == COUNTER_CLOCKWISE) {
                index = (index - 1 + ROTATION_RING.length) % ROTATION_RING.length;
                return ROTATION_RING[index];
            } else {
                return 4;
            }
        }
    }

    public static int distance(Actor first, Actor second) {
        // Uses GameUtil.manhattanDistance on the two pixel positions; a null actor gives 0.
        return first != null && second != null ? GameUtil.manhattanDistance(first.x, first.y, second.x, second.y) : 0;
    }

    public static Actor insertSorted(Actor list, Actor item) {
        // The item is already the head. If its successor has a smaller y, the head is re-inserted
        // into the rest of the list, whose new head is returned; otherwise the list is returned
        // unchanged.
        if (list != null && item != null && list == item) {
            if (list.next != null && list.next.y < list.y) {
                return insertSorted(list.next, list);
            } else {
                return list;
            }
        } else if (item == null) {
            return list;
        } else {
            // Detaches the item from its current neighbours first, so moving an actor already in
            // the list does not leave it linked twice.
            Actor node = item;
            if (node.prev != null) {
                node.prev.next = node.next;
            }

            if (node.next != null) {
                node.next.prev = node.prev;
            }

            node.next = null;
            node.prev = null;
            if (list == null) {
                return item;
            } else if (item.y <= list.y && item != list) {
                list.prev = item;
                item.next = list;
                return item;
            } else {
                Actor cursor;
                // Inserts before the first later node whose y is at least item.y. Example: ys 10,
                // 20, 30 with an item at y 20 give 10, 20 (item), 20, 30.
                for(cursor = list; cursor.next != null; cursor = cursor.next) {
                    if (item.y <= cursor.next.y) {
                        item.next = cursor.next;
                        cursor.next.prev = item;
                        cursor.next = item;
                        item.prev = cursor;
                        return list;
                    }
                }

                // The item's y is larger than every node's, so it is appended at the tail.
                item.prev = cursor;
                cursor.next = item;
                return list;
            }
        }
    }
}
