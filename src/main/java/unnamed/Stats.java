package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Plain record of kind, grade, damage range, defense and speed, read in that fixed stream order.
 */
public final class Stats {
    private byte kind;
    private byte grade;
    private short minDamage;
    private short maxDamage;
    private short defense;
    private short speed;
    
    public Stats() {
        kind = 0;
        grade = 0;
        minDamage = 0;
        maxDamage = 0;
        defense = 0;
        speed = 0;
    }

    public final void read(DataInputStream is) throws IOException {
        kind = is.readByte();
        grade = is.readByte();
        minDamage = is.readShort();
        maxDamage = is.readShort();
        defense = is.readShort();
        speed = is.readShort();
    }
    
    /**
     * Produces semicolon-separated fields in read order, with a trailing separator after speed.
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(kind).append(" ; ")
            .append(grade).append(" ; ")
            .append(minDamage).append(" ; ")
            .append(maxDamage).append(" ; ")
            .append(defense).append(" ; ")
            .append(speed).append(" ; ");
        return sb.toString();
    }

    public final byte getKind() {
        return kind;
    }

    public final byte getGrade() {
        return grade;
    }

    public final short getMinDamage() {
        return minDamage;
    }

    public final short getMaxDamage() {
        return maxDamage;
    }

    public final short getDefense() {
        return defense;
    }

    public final short getSpeed() {
        return speed;
    }
}
