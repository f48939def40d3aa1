/*
 * Loads a packed archive resource. The resource holds a short entry count, then a name and size
 * for each entry, then each entry's bytes in the same order; every byte is unmasked by XOR with 1
 * after reading. Callers go through get, which checks the static cache first and otherwise builds
 * a new instance, and then ask it for an entry's raw bytes or an image decoded from them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class PackedResources {
  private String[] names = null;
  private int[] sizes = null;
  private byte[][] data = null;
  private static Hashtable cache = new Hashtable();

  public static final PackedResources get(String path) {
    if (path == null) {
      return null;
    } else {
      PackedResources cached;
      if ((cached = (PackedResources)cache.get(path)) != null) {
        return cached;
      } else {
        PackedResources loaded;
        // A missing resource, a non-positive count or a read error each leave at least one array
        // null, so get returns null instead of a half-built archive.
        if ((loaded = new PackedResources(path)).names != null && loaded.sizes != null && loaded.data != null) {
          return loaded;
        } else {
          return null;
        }
      }
    }
  }

  private PackedResources(String path) {
    this.load(path);
  }

  private void load(String path) {
    if (path == null) {
      return;
    } else {
      InputStream input = null;
      DataInputStream stream = null;

      try {
        short count;
        if ((input = this.getClass().getResourceAsStream(path)) == null) {
          return;
        }

        if ((count = (stream = new DataInputStream(input)).readShort()) <= 0) {
          return;
        }

        this.names = new String[count];
        this.sizes = new int[count];

        for (int i = 0; i < count; ++i) {
          this.names[i] = stream.readUTF();
          this.sizes[i] = stream.readInt();
        }

        this.data = new byte[count][];

        for (int i = 0; i < count; ++i) {
          // Entries are read back to back in header order. If the stream ends before sizes[i]
          // bytes arrive, readFully throws and the catch below runs.
          this.data[i] = new byte[this.sizes[i]];
          stream.readFully(this.data[i]);
        }

        // stored bytes are masked with XOR 1
        for (int i = 0; i < this.data.length; ++i) {
          for (int j = 0; j < this.data[i].length; ++j) {
            this.data[i][j] = (byte)(this.data[i][j] ^ 1);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        // a half-loaded archive is not handed out
        this.names = null;
      } finally {
        GameUtil.closeInput(input);
        GameUtil.closeInput(stream);
      }

    }
  }

  public final byte[] getBytes(String name) {
    if (this.names != null && this.data != null && name != null && this.sizes != null) {
      // A leading slash is dropped before comparing, so "/a.png" matches an entry named "a.png".
      if (name.startsWith("/")) {
        name = name.substring(1);
      }

      // This is a linear scan, so when two entries share a name the first one wins.
      for(int i = 0; i < this.names.length; ++i) {
        if (this.names[i].equals(name)) {
          return this.data[i];
        }
      }

      return null;
    } else {
      return null;
    }
  }

  public final Image getImage(String name) {
    byte[] bytes;
    if ((bytes = this.getBytes(name)) == null) {
      return null;
    } else {
      return Image.createImage(bytes, 0, bytes.length);
    }
  }

  public final String toString() {
    String text = null;
    if (this.names != null) {
      for(int i = 0; i < this.names.length; ++i) {
        text = text + this.names[i] + "\n";
      }
    }

    return text;
  }
}
