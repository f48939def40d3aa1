/*
 * Reads a kind-1 map unit from a data stream, lets it roam one step at a time inside a box around
 * the tile it was loaded on, and packs its current position, flags and animation into a byte
 * array. load must run first, because it sets the home tile and the mode and ranges that wander
 * checks. wander is meant to be called repeatedly. Between calls, cooldown carries the step in
 * progress and nextActionTime carries the pause before the next try.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Companion extends Player2
{
   /**
    * Only mode 1 lets wander move the unit.
    */
   public int mode = 0;
   /**
    * rangeX and rangeY are the allowed tile distances from home on each axis. With both at 0,
    * wander does nothing; with one at 0, the unit keeps to its home row or column.
    */
   public short rangeX = 0;
   public short rangeY = 0;
   public int homeX = 0;
   public int homeY = 0;
   public int groupId = -1;
   /**
    * A value of 2 read from the stream means a box id and four monster ids follow.
    */
   public byte boxType = 1;
   public int boxId = 0;
   public int[] monsterIds = new int[4];

   public boolean fixed = false;
   public boolean active = false;
   public boolean hidden = false;
   /**
    * Movement left in the current step: set to 16 when a step starts and drained by 2 per call.
    */
   private int cooldown = 0;
   private long nextActionTime = 0L;

   public Companion()
   {
      this.kind = 1;
   }

   public final void wander()
   {
      if ((this.mode != 1) || ((this.rangeX == 0) && (this.rangeY == 0)))
         return;
      // While a step runs, each call passes 2 to shift along the facing, so a cooldown of 16 lasts
      // 8 calls. The call that drains it resets the stand animation.
      if (this.cooldown > 0)
      {
         shift(this.facing, 2);
         this.cooldown -= 2;
         if (this.cooldown <= 0)
            setStandAnim(false);
         return;
      }
      // The next try is pushed out before any direction is tested, so a unit that finds no open
      // tile also waits.
      if ((this.cooldown <= 0) && (this.nextActionTime < System.currentTimeMillis()))
      {
         this.nextActionTime = (System.currentTimeMillis() + 3000L + GameUtil.randomBelow(-2000));
         TileMap map = WorldScreen.instance.map;
         // Facings are tried from a random start up to 3, so a start of 2 tests only 2 and 3. The
         // first adjacent tile that is passable and within range of home starts a step. If none
         // qualifies, the unit keeps the last facing tried and stays put.
         for (int i = GameUtil.randomBelow(4); i <= 3; i++)
         {
            setFacing(i);
            int[] tile = getAdjacentTile();
            if (map.isPassable(tile[0], tile[1]) && 
               (Math.abs(tile[0] - this.homeX) <= this.rangeX) && (Math.abs(tile[1] - this.homeY) <= this.rangeY))
            {
               setStandAnim(true);
               this.cooldown = 16;
               return;
            }
         }
      }
   }

   public final void load(DataInputStream in)
      throws IOException
   {
      this.tag = in.readShort();
      this.name = in.readUTF();
      this.setAnimName(in.readUTF());
      this.cardId = ((short)in.readByte());
      // Positions are read in tile units and scaled by 16, e.g. tile 3 becomes 48.
      this.x = (in.readShort() << 4);
      this.y = (in.readShort() << 4);
      this.groupId = ((int)in.readByte());
      this.visible = (in.readByte() == 1);
      this.fixed = (in.readByte() == 1);
      this.active = (in.readByte() == 1);
      this.mode = in.readByte();
      this.rangeX = in.readShort();
      this.rangeY = in.readShort();
      // Home is taken after x and y are set, so wander measures its range from the loaded
      // position.
      this.homeX = this.getTileX();
      this.homeY = this.getTileY();
      this.setFacing(in.readByte());
      this.locked = in.readBoolean();
      // A locked unit gets savedAnimId 0. Otherwise savedAnimId is taken from its facing minus 3,
      // so it ranges from 0 to 2, and only facing 0 starts savedMirrored.
      if (this.locked)
         this.savedAnimId = 0;
      else
      {
         byte anim = 0;
         switch (this.facing)
         {
            case 0:
            case 1:
               anim = 4;
               break;
            case 2:
               anim = 5;
               break;
            case 3:
               anim = 3;
               break;
         }
         anim = (byte)(anim - 3);
         this.savedAnimId = anim;
         this.savedMirrored = (this.facing == 0);
      }
      // Only box type 2 carries an id and four monster ids, and any other type leaves these fields at
      // their old values.
      if ((this.boxType = in.readByte()) == 2)
      {
         this.boxId = in.readInt();
         this.monsterIds[0] = in.readShort();
         this.monsterIds[1] = in.readShort();
         this.monsterIds[2] = in.readShort();
         this.monsterIds[3] = in.readShort();
      }
   }

   /**
    * Writes position, flags packed into bits 2..0 (visible, fixed, active), facing, animation
    * state and cardId. It returns null if writing fails.
    */
   public final byte[] saveState()
   {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bos);
      try
      {
         out.writeShort(getTileX());
         out.writeShort(getTileY());
         // For example, visible and active but not fixed gives 1<<2 | 1 = 5.
         out.writeByte((byte)((this.visible ? 1 : 0) << 2 | (this.fixed ? 1 : 0) << 1 | (this.active ? 1 : 0)));
         out.writeByte(this.facing);
         // -1 marks a unit with no current frame, and the frame index and mirror flag below use
         // the same test.
         out.writeByte(this.frame == null ? -1 : this.animId);
         out.writeByte(this.groupId);
         String animName;
         out.writeUTF((animName = getAnimName()) == null ? "" : animName);
         out.writeByte(this.frame == null ? -1 : this.frame.getFrameIndex());
         out.writeBoolean(this.frame == null ? false : this.frame.isMirrored());
         out.writeByte(this.cardId);
         return bos.toByteArray();
      }
      catch (IOException e)
      {
         e.printStackTrace();
         return null;
      }
      finally
      {
         GameUtil.closeOutput(bos);
         GameUtil.closeOutput(out);
      }
   }
}
