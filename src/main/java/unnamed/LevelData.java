package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Flat level record that read() and toBytes() convert to and from one binary layout; the field
 * order in both methods must match exactly.
 */
public final class LevelData {
   public int version = 0;
   public int width = 0;
   public int height = 0;
   public int scale = 2;
   public String title = "";
   public String subtitle = "";
   public int count = 0;
   public byte[][] chunks = null;
   public byte[] data = null;
   public Player2[] items = null;
   public Entry[] slots = null;
   public Vector extras = new Vector();
   public ScriptStep[] animations = null;
   public boolean visible = true;
   public int extraA = 0;
   public int extraB = 0;
   private int extraC = 0;
   public boolean locked = false;
   public short flags = 0;

   /**
    * Returns null on any read failure, including a truncated stream, so callers must check the
    * result.
    */
   public static LevelData read(DataInputStream in) {
      LevelData rec = new LevelData();

      try {
         rec.version = in.readInt();
         rec.title = in.readUTF();
         rec.subtitle = in.readUTF();
         rec.width = in.readInt();
         rec.height = in.readInt();
         rec.scale = in.readByte();
         rec.count = in.readInt();
         // The chunk count is one byte read unsigned, so 0..255 chunks; writeChunks stores it back
         // as a signed byte.
         int chunkCount = GameUtil.toUnsignedByte(in.readByte());
         rec.chunks = new byte[chunkCount][];

         for (int i = 0; i < chunkCount; ++i) {
            int length = in.readInt();
            rec.chunks[i] = new byte[length];
            in.readFully(rec.chunks[i]);
         }

         // Slot count is one unsigned byte; each slot starts with a presence flag, and absent
         // slots stay null.
         int slotCount = GameUtil.toUnsignedByte(in.readByte());
         rec.slots = new Entry[slotCount];

         for (int i = 0; i < rec.slots.length; ++i) {
            if (in.readBoolean()) {
               rec.slots[i] = new Entry();
               rec.slots[i].count = GameUtil.toUnsignedByte(in.readByte());
               short itemId = in.readShort();
               rec.slots[i].item = Resources.getItem(itemId);
            }
         }

         // Unsigned short length, as writeShort stores up to 65535 data bytes.
         int dataLen = in.readUnsignedShort();
         rec.data = new byte[dataLen];

         for (int i = 0; i < dataLen; ++i) {
            rec.data[i] = in.readByte();
         }

         int count;
         // The count is read unsigned, as writeItems stores up to 255; zero leaves items null.
         if ((count = GameUtil.toUnsignedByte(in.readByte())) > 0) {
            rec.items = new Player2[count];

            for (int j = 0; j < count; ++j) {
               rec.items[j] = new Player2();
               rec.items[j].restore(in);
            }
         }

         // Same unsigned byte rule as items; zero leaves animations null, matching
         // writeAnimations.
         if ((count = GameUtil.toUnsignedByte(in.readByte())) > 0) {
            rec.animations = new ScriptStep[count];

            for (int j = 0; j < count; ++j) {
               rec.animations[j] = ScriptStep.read(in, null);
            }
         }

         rec.visible = in.readBoolean();
         rec.extraA = in.readByte();
         rec.extraB = in.readByte();
         rec.extraC = in.readByte();
         rec.locked = in.readBoolean();
         rec.flags = in.readShort();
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
         out.writeInt(this.version);
         out.writeUTF(this.title);
         out.writeUTF(this.subtitle);
         out.writeInt(this.width);
         out.writeInt(this.height);
         out.writeByte(this.scale);
         out.writeInt(this.count);
         this.writeChunks(out);
         this.writeSlots(out);
         this.writeData(out);
         this.writeItems(out);
         this.writeAnimations(out);
         out.writeBoolean(this.visible);
         out.writeByte(this.extraA);
         out.writeByte(this.extraB);
         out.writeByte(this.extraC);
         out.writeBoolean(this.locked);
         out.writeShort(this.flags);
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
   private void writeAnimations(DataOutputStream out) throws IOException {
      if (this.animations != null && this.animations.length != 0) {
         out.writeByte(this.animations.length);

         for (int i = 0; i < this.animations.length; ++i) {
            out.write(this.animations[i].serialize());
         }
      } else {
         out.writeByte(0);
      }

   }

   private void writeItems(DataOutputStream out) throws IOException {
      // read() leaves items null when the stored count is zero
      if (this.items == null) {
         out.writeByte(0);
         return;
      }

      out.writeByte(this.items.length);

      for (int i = 0; i < this.items.length; ++i) {
         out.write(this.items[i].save());
      }

   }

   /**
    * Assumes data is non-null, so a fresh LevelData with no data set cannot be serialized.
    */
   private void writeData(DataOutputStream out) throws IOException {
      out.writeShort(this.data.length);

      for (int i = 0; i < this.data.length; ++i) {
         out.writeByte(this.data[i]);
      }

   }

   /**
    * Chunks and slots must be non-null before toBytes; only items and animations tolerate null.
    */
   private void writeChunks(DataOutputStream out) throws IOException {
      out.writeByte(GameUtil.toSignedByte(this.chunks.length));

      for (int i = 0; i < this.chunks.length; ++i) {
         out.writeInt(this.chunks[i].length);
         out.write(this.chunks[i]);
      }

   }

   private void writeSlots(DataOutputStream out) throws IOException {
      out.writeByte(GameUtil.toSignedByte(this.slots.length));

      Entry entry = null;

      for (int i = 0; i < this.slots.length; ++i) {
         entry = this.slots[i];
         if (this.slots[i] == null) {
            out.writeBoolean(false);
         } else {
            out.writeBoolean(true);
            out.writeByte(GameUtil.toSignedByte(entry.count));
            out.writeShort(entry.item.getId());
         }
      }

   }
}
