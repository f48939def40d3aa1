package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One meridian level: kind (the meridian), grade (its level), the id of an item granted at that
 * level, the potential it costs, and its two stat gains, read in that fixed stream order.
 */
public final class Stats {
    private byte kind;
    private byte grade;
    private short itemId;
    private short cost;
    private short firstGain;
    private short secondGain;
    
    public Stats() {
        kind = 0;
        grade = 0;
        itemId = 0;
        cost = 0;
        firstGain = 0;
        secondGain = 0;
    }

    public final void read(DataInputStream is) throws IOException {
        kind = is.readByte();
        grade = is.readByte();
        itemId = is.readShort();
        cost = is.readShort();
        firstGain = is.readShort();
        secondGain = is.readShort();
    }
    
    /**
     * Produces semicolon-separated fields in read order, with a trailing separator after secondGain.
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(kind).append(" ; ")
            .append(grade).append(" ; ")
            .append(itemId).append(" ; ")
            .append(cost).append(" ; ")
            .append(firstGain).append(" ; ")
            .append(secondGain).append(" ; ");
        return sb.toString();
    }

    public final byte getMeridian() {
        return kind;
    }

    public final byte getLevel() {
        return grade;
    }

    public final short getItemId() {
        return itemId;
    }

    public final short getCost() {
        return cost;
    }

    public final short getFirstGain() {
        return firstGain;
    }

    public final short getSecondGain() {
        return secondGain;
    }
}
