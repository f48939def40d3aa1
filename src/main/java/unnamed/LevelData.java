package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Flat save record that read() and toBytes() convert to and from one binary layout; the field
 * order in both methods must match exactly.
 */
public final class LevelData {
   public int mapId = 0;
   public int tileX = 0;
   public int tileY = 0;
   public int facing = 2;
   public String mapName = "";
   public String saveTime = "";
   public int gold = 0;
   public byte[][] savedMaps = null;
   public byte[] flagBytes = null;
   public Player2[] roster = null;
   public Entry[] bag = null;
   public Vector extras = new Vector();
   public ScriptStep[] scripts = null;
   public boolean followParty = true;
   public int startRateA = 0;
   public int startRateB = 0;
   private int extraC = 0;
   public boolean locked = false;
   public short stateFlags = 0;

   /**
    * Returns null on any read failure, including a truncated stream, so callers must check the
    * result.
    */
   public static LevelData read(DataInputStream in) {
      LevelData rec = new LevelData();

      try {
         rec.mapId = in.readInt();
         rec.mapName = in.readUTF();
         rec.saveTime = in.readUTF();
         rec.tileX = in.readInt();
         rec.tileY = in.readInt();
         rec.facing = in.readByte();
         rec.gold = in.readInt();
         // The saved map count is one byte read unsigned, so 0..255 maps; writeSavedMaps stores it back
         // as a signed byte.
         int chunkCount = GameUtil.toUnsignedByte(in.readByte());
         rec.savedMaps = new byte[chunkCount][];

         for (int i = 0; i < chunkCount; ++i) {
            int length = in.readInt();
            rec.savedMaps[i] = new byte[length];
            in.readFully(rec.savedMaps[i]);
         }

         // Slot count is one unsigned byte; each slot starts with a presence flag, and absent
         // entries stay null.
         int slotCount = GameUtil.toUnsignedByte(in.readByte());
         rec.bag = new Entry[slotCount];

         for (int i = 0; i < rec.bag.length; ++i) {
            if (in.readBoolean()) {
               rec.bag[i] = new Entry();
               rec.bag[i].count = GameUtil.toUnsignedByte(in.readByte());
               short itemId = in.readShort();
               rec.bag[i].item = Resources.getItem(itemId);
            }
         }

         // Unsigned short length, as writeShort stores up to 65535 data bytes.
         int dataLen = in.readUnsignedShort();
         rec.flagBytes = new byte[dataLen];

         for (int i = 0; i < dataLen; ++i) {
            rec.flagBytes[i] = in.readByte();
         }

         int count;
         // The count is read unsigned, as writeRoster stores up to 255; zero leaves roster null.
         if ((count = GameUtil.toUnsignedByte(in.readByte())) > 0) {
            rec.roster = new Player2[count];

            for (int j = 0; j < count; ++j) {
               rec.roster[j] = new Player2();
               rec.roster[j].restore(in);
            }
         }

         // Same unsigned byte rule as roster; zero leaves scripts null, matching
         // writeScripts.
         if ((count = GameUtil.toUnsignedByte(in.readByte())) > 0) {
            rec.scripts = new ScriptStep[count];

            for (int j = 0; j < count; ++j) {
               rec.scripts[j] = ScriptStep.read(in, null);
            }
         }

         rec.followParty = in.readBoolean();
         rec.startRateA = in.readByte();
         rec.startRateB = in.readByte();
         rec.extraC = in.readByte();
         rec.locked = in.readBoolean();
         rec.stateFlags = in.readShort();
         return rec;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Writes fields in the same order read() consumes them, and returns null if any write fails.
    */
   public final byte[] toBytes() {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(baos);

      try {
         out.writeInt(this.mapId);
         out.writeUTF(this.mapName);
         out.writeUTF(this.saveTime);
         out.writeInt(this.tileX);
         out.writeInt(this.tileY);
         out.writeByte(this.facing);
         out.writeInt(this.gold);
         this.writeSavedMaps(out);
         this.writeBag(out);
         this.writeFlagBytes(out);
         this.writeRoster(out);
         this.writeScripts(out);
         out.writeBoolean(this.followParty);
         out.writeByte(this.startRateA);
         out.writeByte(this.startRateB);
         out.writeByte(this.extraC);
         out.writeBoolean(this.locked);
         out.writeShort(this.stateFlags);
         return baos.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      } finally {
         GameUtil.closeOutput(baos);
         GameUtil.closeOutput(out);
      }
   }

   /**
    * Each step's serialize() output must be exactly what ScriptStep.read consumes, because no
    * length prefix is written.
    */
   private void writeScripts(DataOutputStream out) throws IOException {
      if (this.scripts != null && this.scripts.length != 0) {
         out.writeByte(this.scripts.length);

         for (int i = 0; i < this.scripts.length; ++i) {
            out.write(this.scripts[i].serialize());
         }
      } else {
         out.writeByte(0);
      }

   }

   private void writeRoster(DataOutputStream out) throws IOException {
      // read() leaves roster null when the stored count is zero
      if (this.roster == null) {
         out.writeByte(0);
         return;
      }

      out.writeByte(this.roster.length);

      for (int i = 0; i < this.roster.length; ++i) {
         out.write(this.roster[i].save());
      }

   }

   /**
    * Assumes flagBytes is non-null, so a fresh LevelData with none set cannot be serialized.
    */
   private void writeFlagBytes(DataOutputStream out) throws IOException {
      out.writeShort(this.flagBytes.length);

      for (int i = 0; i < this.flagBytes.length; ++i) {
         out.writeByte(this.flagBytes[i]);
      }

   }

   /**
    * savedMaps and bag must be non-null before toBytes; only roster and scripts tolerate null.
    */
   private void writeSavedMaps(DataOutputStream out) throws IOException {
      out.writeByte(GameUtil.toSignedByte(this.savedMaps.length));

      for (int i = 0; i < this.savedMaps.length; ++i) {
         out.writeInt(this.savedMaps[i].length);
         out.write(this.savedMaps[i]);
      }

   }

   private void writeBag(DataOutputStream out) throws IOException {
      out.writeByte(GameUtil.toSignedByte(this.bag.length));

      Entry entry = null;

      for (int i = 0; i < this.bag.length; ++i) {
         entry = this.bag[i];
         if (this.bag[i] == null) {
            out.writeBoolean(false);
         } else {
            out.writeBoolean(true);
            out.writeByte(GameUtil.toSignedByte(entry.count));
            out.writeShort(entry.item.getId());
         }
      }

   }
}
