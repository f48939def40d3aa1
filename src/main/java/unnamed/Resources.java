/*
 * Holds game-wide static state and loads the packed data files: passive skills, the character
 * roster, a skill table, an item index decoded lazily into a sorted cache, and monsters picked by
 * id. getItem checks the passive skills first, then the cache, then decodes from the index bytes
 * and caches the result, so loadPassiveSkills and loadItemIndex must run before lookups can find
 * anything. It also drives a single MIDI player, tracking the current track and a volume setting
 * that indexes volumeLevels. It saves and restores world state under the record name "wqj", and
 * finds animation sheets and frames among the party and map objects.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Resources {
  public static int cameraMode = 2;
  public static Actor cameraTarget = null;
  public static boolean mapHidden = false;
  public static Image imageNumbers = null;
  public static Image imageBigNumbers = null;
  public static Image imageArrows = null;
  public static Image imageReturnKey = null;
  public static Image imageMenuKey = null;
  public static Image imageOkKey = null;
  public static Image imageFrameEdge = null;
  public static Image imageFrameFill = null;
  public static Image imageFrameCorner = null;
  public static Image imageRibbonEnd = null;
  public static Image imageRibbonTile = null;
  public static Image imageBorderLeft = null;
  public static Image imageBorderRight = null;
  public static Image imageBorderFill = null;
  public static Image imageBorderCorner = null;
  public static Image imageBorderEdge = null;
  public static Unit speakerMarker = null;

  private static Trait[] passiveSkills = null;

  /**
   * Items already decoded from indexData, kept in ascending id order by appendItem so that getItem
   * can binary-search them.
   */
  private static Item[] itemCache = null;

  /**
   * indexIds and indexOffsets are parallel arrays: the record for indexIds[i] starts at byte
   * indexOffsets[i] of indexData.
   */
  private static short[] indexIds = null;

  private static int[] indexOffsets = null;
  private static byte[] indexData = null;

  private static Player musicPlayer = null;

  public static int currentMusic = -1;

  /**
   * Parallel monster tables filled by loadMonsters and cleared again before it returns.
   */
  private static short[] monsterIds = null;

  private static int[] monsterOffsets = null;
  private static byte[] monsterData = null;

  /**
   * Volume percentages chosen by volumeIndex or a volumeSetting argument. Index 0 means silent,
   * and any index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
   */
  public static final int[] volumeLevels = {0, 30, 60, 100};
  public static int volumeIndex = 0;

  /**
   * Reads the passive skill table from /ps.dat: a count byte, then for each entry a type byte followed
   * by that type's own data. A missing resource or a count of zero or less leaves passiveSkills
   * unchanged. Any read error sets it back to null.
   */
  public static final void loadPassiveSkills() {
    InputStream input = null;
    DataInputStream data = null;

    try {
      if ((input = "".getClass().getResourceAsStream("/ps.dat")) == null) {
        return;
      }

      data = new DataInputStream(input);
      byte count;
      // readByte is signed, so the table holds at most 127 entries; a stored value of 128 or more
      // reads as negative and returns here.
      if ((count = data.readByte()) <= 0) {
        return;
      }

      passiveSkills = new Trait[count];

      for (int i = 0; i < count; ++i) {
        // Each Trait is built from its type byte and then reads the rest of its own record, so the
        // entries must be read in file order.
        passiveSkills[i] = new Trait(data.readByte());
        passiveSkills[i].readFrom(data);
      }
    } catch (Exception e) {
      e.printStackTrace();
      passiveSkills = null;
    } finally {
      GameUtil.closeInput(data);
      GameUtil.closeInput(input);
    }

  }

  /**
   * Searches the world screen's party first, then the map's objects. The first match wins, so a
   * party member's frame takes priority over a map object's frame with the same name.
   */
  public static final Frame findGroup(String name) {
    if (name != null && name.trim().length() != 0) {
      if (WorldScreen.instance == null) {
        return null;
      } else {
        Frame found;
        if ((found = findGroupIn(name, WorldScreen.instance.party)) != null) {
          return found;
        } else {
          Frame ownerFound;
          if (WorldScreen.instance.map != null && (ownerFound = findGroupIn(name, WorldScreen.instance.map.objects)) != null) {
            return ownerFound;
          } else {
            return null;
          }
        }
      }
    } else {
      return null;
    }
  }

  private static final Frame findGroupIn(String name, Unit[] units) {
    if (units != null && name != null && name.trim().length() != 0) {
      Animation2 sheet;
      Frame frame;
      // Units are scanned from the last index down, so when two units have a frame of the same
      // name, the later one wins. Units without a sheet are skipped.
      for (int i = units.length - 1; i >= 0; --i) {
        if ((sheet = units[i].getSheet()) != null && (frame = sheet.findFrame(name)) != null) {
          return frame;
        }
      }

      return null;
    } else {
      return null;
    }
  }

  /**
   * Searches in the same party-then-map order as findGroup, but matches a unit's whole sheet by
   * its name rather than a frame inside it.
   */
  public static final Animation2 findEntry(String name) {
    if (name != null && name.trim().length() != 0) {
      if (WorldScreen.instance == null) {
        return null;
      } else {
        Animation2 found;
        if ((found = findEntryIn(name, WorldScreen.instance.party)) != null) {
          return found;
        } else {
          Animation2 ownerFound;
          if (WorldScreen.instance.map != null && (ownerFound = findEntryIn(name, WorldScreen.instance.map.objects)) != null) {
            return ownerFound;
          } else {
            return null;
          }
        }
      }
    } else {
      return null;
    }
  }

  private static final Animation2 findEntryIn(String name, Unit[] units) {
    if (name != null && name.trim().length() != 0 && units != null) {
      // Uses the same reverse scan as findGroupIn, so the highest-indexed matching unit wins.
      for (int i = units.length - 1; i >= 0; --i) {
        Animation2 sheet;
        if ((sheet = units[i].getSheet()) != null && sheet.getName().equals(name)) {
          return sheet;
        }
      }

      return null;
    } else {
      return null;
    }
  }

  /**
   * Reads /c.dat: a count byte, then that many Player2 records. Returns null if the resource is
   * missing or any read fails.
   */
  public static final Player2[] loadRoster() {
    InputStream input = null;
    DataInputStream data = null;

    try {
      byte count;
      if ((input = "".getClass().getResourceAsStream("/c.dat")) == null) {
        return null;
      }

      data = new DataInputStream(input);
      // The count is a signed byte, so a stored value above 127 makes the array size negative in
      // readCatalog; the catch then turns that into a null result.
      count = data.readByte();
      return readCatalog(data, count);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      GameUtil.closeInput(data);
      GameUtil.closeInput(input);
    }

    return null;
  }

  private static final Player2[] readCatalog(DataInputStream data, int count) throws IOException {
    Player2[] players = new Player2[count];
    for (int i = 0; i < count; ++i) {
      Player2 player;
      (player = new Player2()).load(data);
      players[i] = player;
    }

    Player2.growthTable = null;
    return players;
  }

  /**
   * Works in two passes: the first counts the players in the party, and the second copies them
   * into an array of exactly that size in their original order. Example: if only the second and
   * third players of three are in the party, the result holds those two.
   */
  public static final Player2[] filterParty(Player2[] players) {
    if (players == null) {
      return null;
    } else {
      int count = 0;

      for (int i = 0; i < players.length; ++i) {
        if (players[i].isInParty()) {
          ++count;
        }
      }

      Player2[] visible = new Player2[count];
      int index = 0;

      for (int i = 0; i < players.length; ++i) {
        if (players[i].isInParty()) {
          visible[index] = players[i];
          if (++index >= count) {
            break;
          }
        }
      }

      return visible;
    }
  }

  /**
   * Returns the item only when its type is 8. The cast to ItemTemplate depends on readItem
   * building an ItemTemplate for type 8.
   */
  public static final ItemTemplate getSkill(int id) {
    Item item;
    Item skill = (item = getItem(id)) != null && item.type == 8 ? item : null;
    if (skill == null) {
      return null;
    } else {
      return (ItemTemplate) skill;
    }
  }

  /**
   * Linear search that skips null slots; the first Trait with a matching id is returned.
   */
  public static final Trait getPassiveSkill(int id) {
    if (passiveSkills == null) {
      return null;
    } else {
      Trait type;
      for (int i = 0; i < passiveSkills.length; ++i) {
        if ((type = passiveSkills[i]) != null && type.getId() == id) {
          return type;
        }
      }

      return null;
    }
  }

  public static final Item getItem(int id) {
    Trait type;
    // Passive skills shadow items, so an id present in both tables returns the Trait.
    if ((type = getPassiveSkill(id)) != null) {
      return type;
    } else {
      Item[] cached = itemCache;
      int key = id;
      Item[] sorted = cached;
      Item result = null;
      Item found;
      // binary search of the cache, which is kept sorted by id
      search:
      {
        if (cached != null) {
          int low = 0;
          int high = sorted.length - 1;

          while (low <= high) {
            // Example: with cached ids 3, 7, 9, 12 and key 9, mid=1 gives 7<9 so low=2; then mid=2
            // finds 9.
            int mid = (low + high) / 2;
            if (sorted[mid].getId() == key) {
              found = sorted[mid];
              break search;
            }

            if (sorted[mid].getId() < key) {
              low = mid + 1;
            } else {
              high = mid - 1;
            }
          }
        }

        // Reached only when the loop ends without a match, because a match leaves the labeled
        // block through break.
        found = null;
      }

      if ((result = found) == null) {
        int index;
        // A negative result is treated as the id not being in the index, and getItem returns null.
        if ((index = GameUtil.binarySearch(indexIds, id)) < 0) {
          result = null;
        } else {
          int offset = indexOffsets[index];
          // The stream runs from the record's offset to the end of indexData; readItem reads only
          // the one record it needs.
          ByteArrayInputStream bytes = new ByteArrayInputStream(indexData, offset, indexData.length - offset);
          DataInputStream data;
          Item item = readItem(data = new DataInputStream(bytes));
          GameUtil.closeInput(bytes);
          GameUtil.closeInput(data);
          // If decoding fails, item is null and appendItem leaves the cache unchanged, so the next
          // call tries to decode it again.
          itemCache = appendItem(itemCache, item);
          result = item;
        }
      }

      return result;
    }
  }

  /**
   * Returns null when /skills.dat is missing or the file ends before the table is full.
   */
  public static final short[][] loadSkillTable() {
    byte[] content;
    if ((content = GameUtil.readResource("/skills.dat")) == null) {
      return null;
    } else {
      ByteArrayInputStream bytes = new ByteArrayInputStream(content);
      DataInputStream data = new DataInputStream(bytes);

      try {
        // The row count comes from the first byte. Each row has a fixed Config.skillSlots shorts,
        // so the file must hold rows × skillSlots × 2 bytes after that byte.
        short[][] table = new short[data.readByte()][Config.skillSlots];

        for (int row = 0; row < table.length; ++row) {
          for (int column = 0; column < table[row].length; ++column) {
            table[row][column] = data.readShort();
          }
        }

        return table;
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        GameUtil.closeInput(bytes);
        GameUtil.closeInput(data);
      }

      return null;
    }
  }

  /**
   * Returns a new array one element longer, with item placed before the first element whose id is
   * not smaller. Equal ids therefore go ahead of existing ones. Example: ids 2, 5, 8 plus a new 5
   * give 2, new 5, old 5, 8.
   */
  private static final Item[] appendItem(Item[] items, Item item) {
    if (item == null) {
      return items;
    } else {
      Item[] result;
      if (items == null) {
        (result = new Item[1])[0] = item;
      } else {
        result = new Item[items.length + 1];

        // insert keeping the array sorted by id
        int i;
        for (i = 0; i < items.length && items[i].getId() < item.getId(); ++i) {
          result[i] = items[i];
        }

        result[i] = item;

        // After the new slot, each remaining old element moves up by one position, which is why
        // items[i - 1] is used.
        for (i++; i < result.length; ++i) {
          result[i] = items[i - 1];
        }
      }

      return result;
    }
  }

  /**
   * The player is stopped, deallocated and closed in that order, and only then is the field
   * cleared. If any step throws, musicPlayer keeps the old player.
   */
  public static final void stopMusic() {
    if (musicPlayer == null) {
      return;
    }

    try {
      musicPlayer.stop();
      musicPlayer.deallocate();
      musicPlayer.close();
      musicPlayer = null;
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Plays currentMusic again, looping without end (-1) at the stored volume. Nothing is restarted
   * if that track's player still exists.
   */
  public static final void replayMusic() {
    playMusic(currentMusic, -1, volumeIndex);
  }

  public static final void playMusic(int musicId, int loopCount, int volumeSetting) {
    InputStream input = null;

    try {
      // The volume is looked up first, so an out-of-range setting throws into the catch even for a
      // stop request.
      int level = volumeLevels[volumeSetting];
      // Any negative id stops playback and returns before currentMusic is updated.
      if (musicId < 0) {
        stopMusic();
        return;
      }

      if (level > 0) {
        // If the same track is requested while its player exists, nothing is recreated, and the
        // new loop count and volume are not applied.
        if (musicId != currentMusic || musicPlayer == null) {
          if (musicPlayer != null) {
            stopMusic();
          }

          // A missing file returns without updating currentMusic, although any earlier player has
          // already been stopped.
          if ((input = "".getClass().getResourceAsStream("/midi/" + musicId + ".mid")) == null) {
            return;
          }

          (musicPlayer = Manager.createPlayer(input, "audio/midi")).prefetch();
          // The loop count and volume are set between prefetch and start, because
          // Player.setLoopCount may not be called on a started player.
          musicPlayer.setLoopCount(loopCount);
          VolumeControl control = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
          control.setLevel(level);
          musicPlayer.start();
        }
      } else {
        // A level of zero stops the player but still records musicId below, so a later volume
        // change can resume that track.
        stopMusic();
      }

      currentMusic = musicId;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      GameUtil.closeInput(input);
    }

  }

  /**
   * With a player running, this changes its volume, or stops it at level 0. Without a player, it
   * tries to start currentMusic at the new setting; if currentMusic is negative, playMusic only
   * calls stopMusic, which does nothing.
   */
  public static final void setMusicVolume(int volumeSetting) {
    int level = volumeLevels[volumeSetting];
    if (musicPlayer != null) {
      if (level <= 0) {
        stopMusic();
        return;
      }

      VolumeControl control = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
      control.setLevel(level);
    } else {
      if (musicPlayer == null) {
        playMusic(currentMusic, -1, volumeSetting);
      }

    }
  }

  /**
   * Reads /i.dat: an int count, then count pairs of a short id and an int offset, then an int body
   * length and the body bytes. The offsets are measured from the start of the body, and getItem
   * passes indexIds to GameUtil.binarySearch.
   */
  public static final void loadItemIndex() {
    InputStream input = null;
    DataInputStream data = null;

    try {
      int count;
      if ((input = "".getClass().getResourceAsStream("/i.dat")) == null) {
        return;
      }

      data = new DataInputStream(input);
      if ((count = data.readInt()) <= 0) {
        return;
      }

      indexIds = new short[count];
      indexOffsets = new int[count];

      for (int i = 0; i < count; ++i) {
        indexIds[i] = data.readShort();
        indexOffsets[i] = data.readInt();
      }

      indexData = new byte[data.readInt()];
      data.readFully(indexData);
    } catch (IOException e) {
      e.printStackTrace();
      return;
    } finally {
      GameUtil.closeInput(input);
      GameUtil.closeInput(data);
    }

  }

  /**
   * Reads /m.dat again on every call, decodes each requested id, and drops the parsed tables
   * before returning. Results follow the order of ids: an id listed twice yields two Monster
   * objects, and an id not in the file is skipped. Returns null if nothing was decoded.
   */
  public static final Monster[] loadMonsters(int[] ids) {
    if (ids != null && ids.length > 0) {
      {
        InputStream input = null;

        DataInputStream data = null;

        short count;
        try {
          if ((input = "".getClass().getResourceAsStream("/m.dat")) != null) {
            data = new DataInputStream(input);
            // The header has the same layout as i.dat, except that the count is a short.
            count = data.readShort();
            monsterIds = new short[count];
            monsterOffsets = new int[count];

            for (int i = 0; i < count; ++i) {
              monsterIds[i] = data.readShort();
              monsterOffsets[i] = data.readInt();
            }

            monsterData = new byte[data.readInt()];
            data.readFully(monsterData);
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          GameUtil.closeInput(input);
          GameUtil.closeInput(data);
        }
      }

      Vector loaded = new Vector();

      // If /m.dat was missing or its header failed, monsterData is still null and none are loaded.
      for (int i = 0; monsterData != null && i < ids.length; ++i) {
        for (int j = 0; j < monsterIds.length; ++j) {
          // The inner loop does not stop at the first match, so every table entry with this id is
          // decoded.
          if (monsterIds[j] == ids[i]) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(monsterData, monsterOffsets[j], monsterData.length - monsterOffsets[j]);
            DataInputStream data = new DataInputStream(bytes);
            Monster monster = new Monster();

            try {
              monster.load(data);
              loaded.addElement(monster);
            } catch (Exception e) {
              e.printStackTrace();
            } finally {
              GameUtil.closeInput(bytes);
              GameUtil.closeInput(data);
            }
          }
        }
      }

      // These are cleared even when nothing matched, so the next call reads the file again.
      monsterData = null;
      monsterIds = null;
      monsterOffsets = null;
      if (loaded.size() == 0) {
        return null;
      } else {
        Monster[] monsters = new Monster[loaded.size()];

        for (int i = 0; i < monsters.length; ++i) {
          monsters[i] = (Monster) loaded.elementAt(i);
        }

        return monsters;
      }
    } else {
      return null;
    }
  }

  /**
   * Nothing is saved while skipFlag is set. storeCurrentMap runs before the snapshot so the saved
   * bytes include pending changes.
   */
  public static final void saveState(WorldScreen screen) {
    if (screen == null) {
      return;
    } else if (screen.skipFlag) {
      return;
    } else {
      screen.storeCurrentMap();
      GameUtil.saveRecord("wqj", screen.toLevelData().toBytes());
    }
  }

  /**
   * Returns null when no record exists. Otherwise LevelData.read decodes the bytes that saveState
   * wrote with toBytes.
   */
  public static final LevelData loadState() {
    byte[] record;
    if ((record = GameUtil.loadRecord("wqj")) == null) {
      return null;
    } else {
      ByteArrayInputStream bytes = new ByteArrayInputStream(record);
      DataInputStream data;
      LevelData state = LevelData.read(data = new DataInputStream(bytes));
      GameUtil.closeInput(bytes);
      GameUtil.closeInput(data);
      return state;
    }
  }

  /**
   * Levels 0 to 3 each map to a localized label; any other value returns "error:" followed by the
   * number, for example "error:5".
   */
  public static final String getLevelName(int level) {
    switch (level) {
      case 0:
        return TextLoader.localize("关");
      case 1:
        return TextLoader.localize("小");
      case 2:
        return TextLoader.localize("中");
      case 3:
        return TextLoader.localize("大");
      default:
        return "error:" + level;
    }
  }

  /**
   * The first byte picks the subclass: 2, 3 and 4 all share Armor, and 9 is not handled. Any
   * exception ends in null.
   */
  private static final Item readItem(DataInputStream data) {
    Item item = null;

    try {
      byte type;
      switch (type = data.readByte()) {
        case 1:
          item = new Weapon(type);
          break;
        case 2:
        case 3:
        case 4:
          item = new Armor(type);
          break;
        case 5:
          item = new Weapon2(type);
          break;
        case 6:
          item = new SkillEffect(type);
          break;
        case 7:
          item = new Talent(type);
          break;
        case 8:
          item = new ItemTemplate(type);
          break;
        case 10:
          item = new Trait2(type);
          break;
        default:
          // For an unknown type, item stays null, so the readFrom call below throws and the catch
          // returns null.
          new StringBuffer().append("未知物品类型:").append(type).toString();
          break;
      }

      item.readFrom(data);
      return item;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Gives the same result as getItem, including its lazy decoding and caching.
   */
  public static final Item findItem(int id) {
    Item item;
    if ((item = getItem(id)) == null) {
      return null;
    } else {
      return item;
    }
  }
}
