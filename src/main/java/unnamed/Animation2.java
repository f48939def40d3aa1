package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Animation data loaded from a "/sprite/<name>.ani" resource: frame groups keyed by Short id,
 * parts keyed by Integer id, and animations keyed by Integer id.
 */
public final class Animation2 {
    private String name = null;
    private Hashtable frames;
    private Hashtable parts;
    private Hashtable animations;

    private Animation2(String name) {
        this.name = name;
        frames = new Hashtable();
        parts = new Hashtable();
        animations = new Hashtable();
    }

    public final Part getPart(int id) {
        return (Part)parts.get(new Integer(id));
    }

    public final Frame getFrame(short id) {
        Object obj = frames.get(new Short(id));
        if (obj == null)
            return null;
        else
            return (Frame)obj;
    }

    /**
     * The stored animation is mirrored in place before copying, so the flag also stays set on the
     * shared cached instance until the next call changes it.
     */
    public final Animation getAnimation(int id, boolean mirrored) {
        Animation animation = (Animation)animations.get(new Integer(id));
        if (animation != null) {
            animation.setMirrored(mirrored);
            return animation.copy();
        } else {
            return null;
        }
    }

    /**
     * The animation count is one unsigned byte, so at most 255 animations; an animation that reuses
     * an id replaces the earlier one.
     */
    private void readAnimations(DataInputStream is) throws IOException {
        int len = GameUtil.toUnsignedByte(is.readByte());
        if (len <= 0) {
            return;
        } else {
            Animation animation = null;
            for (int i = 0; i < len; i++) {
                animation = new Animation();
                animation.load(is, this);
                animations.put(new Integer(animation.getId()), animation);
            }
            return;
        }
    }

    private void readParts(DataInputStream is) throws IOException {
        // The part count is one unsigned byte even though it is held in a short. Each part is
        // preceded by its own one-byte id, read before Part.readSprites.
        short len = GameUtil.toUnsignedShort(is.readByte());
        if (len <= 0) {
            return;
        } else {
            Part part = null;
            int id = 0;
            for (int i = 0; i < len; i++) {
                part = new Part();
                id = GameUtil.toUnsignedByte(is.readByte());
                part.readSprites(is, this);
                parts.put(new Integer(id), part);
            }
            return;
        }
    }

    /**
     * Linear scan over all frames by name. A null or blank name returns null without scanning;
     * with duplicate names, whichever Hashtable yields first wins.
     */
    public final Frame findFrame(String frameName) {
        if (frameName == null || frameName.trim().length() == 0) {
            return null;
        }
        Enumeration enumeration = frames.elements();
        Frame frame = null;

        while (enumeration.hasMoreElements()) {
            frame = (Frame)enumeration.nextElement();
            if (frame.name.equals(frameName))
                return frame;
        }
        return null;
    }

    /**
     * A cached entry from Resources is returned as is; only on a miss is the resource file parsed.
     */
    public static Animation2 load(String name) {
        Animation2 animation = Resources.findEntry(name);
        if (animation != null) {
            return animation;
        } else {
            return loadFromResource(name);
        }
    }

    //Caution:
    //This method will call to;
    //Resources.findGroup(String name)
    private static Animation2 loadFromResource(String spriteName) {
        if (spriteName == null || spriteName.trim().length() == 0)
            return null; 
        String resourcePath = "/sprite/" + spriteName + ".ani";
        InputStream in = null;
        DataInputStream dis = null;
        // A missing resource gives null rather than an exception.
        if ((in = "".getClass().getResourceAsStream(resourcePath)) == null)
            return null;
        try {
            dis = new DataInputStream(in);
            Animation2 animation = new Animation2(spriteName);
            // File order is: group count, groups, parts, animations. readParts and readAnimations
            // must run in this order because they read the same stream in sequence.
            short groupCount = GameUtil.toUnsignedShort(dis.readByte());
            if (groupCount > 0) {//has sprite groups
                int id = 0;
                String groupName = null;
                Frame group = null;
                Frame tmpGroup = null;
                for (int i = 0; i < groupCount; i++) {
                    // Group ids are single unsigned bytes, 0 to 255, stored as Short keys so
                    // getFrame(short) can find them.
                    id = GameUtil.toUnsignedShort(dis.readByte());
                    groupName = dis.readUTF();
                    // A group already held by Resources is reused; otherwise it is loaded from
                    // "/sprite/<name>.fra". If that file is missing, the id is skipped and
                    // getFrame returns null for it.
                    if ((tmpGroup = Resources.findGroup(groupName)) != null) {
                        group = tmpGroup;
                    } else {
                        resourcePath = "/sprite/" + groupName + ".fra";
                        InputStream frameIn = null;
                        if ((frameIn = "".getClass().getResourceAsStream(resourcePath)) == null) {
                            group = null;
                        } else {
                            DataInputStream frameData = new DataInputStream(frameIn);
                            group = new Frame(groupName);
                            group.readFrames(frameData);
                            GameUtil.closeInput(frameIn);
                            GameUtil.closeInput(frameData);
                        }
                    }
                    if (group != null)
                        animation.frames.put(new Short((short)id), group);
                }
            }
            animation.readParts(dis);
            animation.readAnimations(dis);
            return animation;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        } finally {
            GameUtil.closeInput(in);
            GameUtil.closeInput(dis);
        }
    }

    public final String getName() {
        return name;
    }
}
