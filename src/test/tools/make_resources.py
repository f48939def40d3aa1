#!/usr/bin/env python3
"""Writes the placeholder game resources under src/main/resources.

Run by hand from the repository root:

    python3 src/test/tools/make_resources.py

Python 3, standard library only. It writes the data tables (i.dat, ps.dat, c.dat,
m.dat, d.dat, mai.dat), the text files, the two world maps (map/6.m2, map/7.m2 with
their objects and scripts), the sprite sheets (sprite/*.ani + *.fra), silent MIDI
tracks and plain single-colour PNGs. The three .pak archives (c.pak, i.pak,
battle.pak) are committed binaries and are not made here.

All numbers are big-endian as java.io.DataInputStream reads them; strings are
readUTF strings (2-byte length + UTF-8; BMP text only, no NUL).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'main', 'resources')


# ---------------------------------------------------------------- primitives

def utf(text):
    assert '\0' not in text and all(ord(c) < 0x10000 for c in text)
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def P(fmt, *vals):
    """Packs vals by fmt letters: b B h i ? (struct codes) and U (readUTF string)."""
    assert len(fmt) == len(vals), (fmt, vals)
    return b''.join(utf(v) if f == 'U' else struct.pack('>' + f, v) for f, v in zip(fmt, vals))


def Pz(fmt, vals):
    """Like P, missing trailing values are 0."""
    return P(fmt, *(list(vals) + [0] * (len(fmt) - len(vals))))


def put(path, data):
    full = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def png(w, h, colors=(0x808080,)):
    """Palette PNG split into len(colors) equal vertical cells of one colour each."""
    n, cw = len(colors), w // len(colors)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    row = b'\0' + bytes(min(x // cw, n - 1) for x in range(w))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in colors))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def strings(lines):
    """String table: short count, then readUTF strings (tips/help/text)."""
    return P('h', len(lines)) + b''.join(utf(t) for t in lines)


def indexed(count_fmt, records):
    """id index used by i.dat (int count) and m.dat (short count): count, {short id, int offset},
    int length, records."""
    records = sorted(records)
    index, blob = b'', b''
    for rid, rec in records:
        index += P('hi', rid, len(blob))
        blob += rec
    return P(count_fmt, len(records)) + index + P('i', len(blob)) + blob


# ---------------------------------------------------------------- items (i.dat, ps.dat)

FMT = {  # fields after Item.readBase, as each class's readFrom reads them
       1: 'bbhhhhhhbbbbbbb',        # Weapon: levelReq, hero tag, attack, power..fortune, combo..assistChance
       2: 'bhhhbbbhhhhh',           # Armor: reqLevel, defense, maxHp, maxMp, dodge, skillType, skillChance, str..luck
       5: 'hhbbb',                  # Weapon2: skill needed, attack %, status, chance, duration
       6: '?bhbhb?hbbbbbb',         # SkillEffect: endsTurn, state, hp, hp%, mp, mp%, single, potential, 6 gains
       7: 'bhhhh',                  # Talent: owner (127 any), prereq skill, its level, skill taught, potential
       8: 'bbhbhbbbbhhhhhbb',       # ItemTemplate: side(1 own), target, dmg%, growth, heal, growth, status,
       9: '', 10: ''}               #   rate, turns, baseCost, costGrowth, anim(cooldown), baseMp, mpGrowth, divisor, ammo
FMT[3] = FMT[4] = FMT[2]

ITEMS = [  # type, id, name, description, price, fields
    (1, 1, '木剑', '少侠用的练习木剑', 50, (1, 0, 10)),
    (1, 2, '铁棍', '阿秀用的铁棍', 60, (1, 1, 8, 1)),
    (6, 3, '金创药', '恢复一人50点生命', 10, (1, 0, 50, 0, 0, 0, 1)),
    (6, 4, '回春散', '恢复全队30点生命', 25, (1, 0, 30, 0, 0, 0, 0)),
    (6, 5, '还魂丹', '复活一人并恢复一半生命', 80, (1, -5, 0, 50, 0, 0, 1)),
    (2, 10, '布衣', '普通的布衣', 40, (1, 5, 20)),
    (3, 11, '护腕', '皮制护腕', 30, (3, 2, 0, 10)),  # level 3: above the heroes' (EquipTest)
    (4, 12, '布鞋', '轻便的布鞋', 20, (1, 1, 0, 0, 2)),
    (5, 20, '飞镖', '暗器，需习得飞镖术', 5, (102, 120)),
    (7, 30, '破风剑谱', '记载破风剑的秘笈', 100, (127, 100, 1, 101, 50)),
    (7, 31, '回气心法', '记载回气法门的秘笈', 80, (127, 103, 2, 805, 0)),  # 调息 level 2: neither hero has it
    (10, 40, '信物', '老者给的信物', 0, ()),
    (8, 100, '剑气', '以剑气伤敌', 0, (0, 1, 150, 10, 0, 0, 0, 0, 0, 10, 20, 0, 5, 10, 1)),
    (8, 101, '破风剑', '攻击全部敌人', 0, (0, 127, 120, 10, 0, 0, 0, 0, 0, 20, 20, 0, 8, 10, 1)),
    (8, 102, '飞镖术', '掷出飞镖伤敌', 0, (0, 1, 130, 10, 0, 0, 0, 0, 0, 10, 20, 0, 3, 10, 1, 1)),
    (8, 103, '调息', '为自己恢复生命', 0, (1, 0, 0, 0, 40, 5, 0, 0, 0, 10, 20, 0, 6, 10, 1)),
    (8, 104, '撕咬', '野兽的撕咬，可能中毒', 0, (0, 1, 130, 0, 0, 0, 1, 30, 3, 10, 20, 0, 0, 0, 1)),
]
# Traits (ps.dat, type 9, base record only): every id the code looks up, plus 810 (a meridian reward).
TRAITS = [(800, '背水'), (805, '回气'), (806, '狂暴'), (807, '暗器精通'), (810, '强身'), (813, '身法'),
          (815, '百毒不侵'), (816, '暗器心得'), (817, '暗器专精'), (818, '漫天花雨'), (819, '双飞')]


def item(t, iid, name, desc, price, fields=()):
    return P('bhUUh', t, iid, name, desc, price) + Pz(FMT[t], fields)


# ---------------------------------------------------------------- roster, monsters, drops, meridians

def hero(tag, name, anim, in_party, equip, stats, growth, skills):
    """c.dat record (Player2.load). stats = str, con, wis, agi, for, baseHp, baseMp, expToNext."""
    return (P('hUUb?', tag, name, anim, 1, in_party) + P('hhhhh', *equip) + P('h' * 8, *stats)
            + P('hhhhh', *growth) + P('bbbbb', 0, 0, 0, 0, 0) + Pz('hhhhh', skills))


def monster(mid, name, anim, level, hp, attack, exp, gold, potential, drop, table, skill_rate=0, skills=()):
    """m.dat record (Monster.load); skills are (skill id, level, uses)."""
    return (mid, P('hUhhhbbbbbhbbihhhhhbb', mid, name, 32, 32, anim, 0, 5, 5, skill_rate, 0, 0, 0, level, hp,
                   attack, exp, gold, potential, drop, table, len(skills))
            + b''.join(P('hbb', *sk) for sk in skills))


def meridians():
    """mai.dat: kind 0..4 x grade 1..10 {skill/trait id, potential cost, bonus A, bonus B}."""
    rows = [P('bbhhhh', k, g, 810 if (k, g) == (2, 3) else 0, 10 * g, 5, 1) for k in range(5) for g in range(1, 11)]
    return P('b', len(rows)) + b''.join(rows)


# ---------------------------------------------------------------- script steps (ScriptStep.read)

OPS = {  # op: field letters in read order; K = short count + steps, I = int count + steps,
    2: 'C', 3: 'UK', 4: 'I', 5: 'hbhbh', 6: 'bb', 7: 'bbiihb', 8: 'b', 10: 'hhbh??K', 12: 'Bbb',
    14: 'hbhhbbU', 15: 'hbhb', 17: 'K', 18: 'K', 19: 'K', 20: 'K', 24: '', 26: 'Ub', 31: 'hhhhbbbbK',
    32: 'hhhbb', 34: 'bb', 35: 'bb', 36: 'hbh', 37: 'b', 38: 'hhb', 39: 'Ubbhhb', 40: 'L', 42: '?',
    43: 'hhK', 46: '', 51: '', 52: '', 53: 'h', 54: 'bbbb', 55: 'bbi', 56: '', 57: 'bbb', 58: '',
    60: 'bbb', 62: 'UUb', 64: 'bbbbbbb', 65: 'Bb', 66: 'K', 69: 'hhhh', 70: '', 72: 'bK', 73: 'hbb', 75: ''}
# C = byte count + steps, L = short count + shorts


def op(code, *args):
    out = P('B', code)
    for f, v in zip(OPS[code], args):
        if f in 'KIC':
            out += P({'K': 'h', 'I': 'i', 'C': 'b'}[f], len(v)) + b''.join(v)
        elif f == 'L':
            out += P('h', len(v)) + b''.join(P('h', x) for x in v)
        else:
            out += P(f, v)
    assert len(args) == len(OPS[code]), (code, args)
    return out


def block(*steps):
    return op(4, list(steps))


def say(speaker, text, name=None, portrait=None, flags=0):
    """Op 1 dialog; name/portrait override the speaker sprite's own (bits 1 and 2)."""
    bits = (name is not None) | (portrait is not None) << 1
    return (P('BUBb', 1, text, speaker, bits) + (utf(name) if name is not None else b'')
            + (P('b', portrait) if portrait is not None else b'') + P('bb', flags, 0))


def msg(text, kind=0):
    return op(26, text, kind)


def if_flag(index, cmp, value, *steps):
    return P('BbBbh', 16, 0, index, cmp, value) + P('h', len(steps)) + b''.join(steps)


def if_stat(tag, stat, cmp, value, *steps):
    return P('BbhBbh', 16, 1, tag, stat, cmp, value) + P('h', len(steps)) + b''.join(steps)


def goto(map_id, x, y):
    return P('Bhbhh', 9, map_id, 0, x, y)


def branch(op_code, head, yes, no):
    """Ops 31/43/72: head fields, then exactly two children: 19 (yes) and 20 (no)."""
    return op(op_code, *head, [op(19, list(yes)), op(20, list(no))])


def once(flag, *steps):
    """Scripts keep no state: run steps only while flag == 0, and set it."""
    return if_flag(flag, 1, 0, op(12, flag, 1, 1), *steps)


EQ, GT = 1, 0
LEFT = 4                 # Dialog flag: portrait on the left, text beside it
F_INTRO, F_MERIDIAN, F_JOINED, F_CHEST, F_TAUGHT, F_GIFT = 1, 20, 21, 22, 23, 24
PASSER = 20
HIDE, SHOW = 2, 5        # op 14 bits: 1 visible, 2 fixed (walkable), 4 active

INTRO = block(once(
    F_INTRO,
    op(42, True), op(34, 1, -1),
    op(51), op(53, 15), op(52),
    msg('多年以后，少侠回到了出生的小村……', 1),
    op(7, 0x20, 4, 13, 6, 0, 0),
    op(14, PASSER, SHOW, 6, 6, 4, 2, ''),
    op(32, PASSER, 13, 6, 2, 2),
    op(6, PASSER, 2),
    op(65, PASSER, 0),
    say(PASSER, '咦，那边是谁？'),
    op(17, [op(5, PASSER, 2, 2, 2, 2), op(7, 0x22, 4, 0, 0, 0, 1)]),
    op(10, PASSER, 4, 1, 2, True, False, []),
    op(54, PASSER, 1, 1, 3),
    op(60, PASSER, 6, 3),
    op(39, 'hit', 0, 0, 13 * 16 + 8, 8 * 16, 0),
    op(57, 2, 2, 3), op(53, 20), op(58),
    op(55, 4, 2, 0xFFFFFF), op(53, 20), op(56),
    msg('地面震动了一下！'),
    say(0, '……发生什么事了？', flags=LEFT),
    op(64, PASSER, 0, 0, 2, 1, 1, 0),
    say(PASSER, '是你啊！村里的人都在北边，去和他们谈谈吧。'),
    op(32, PASSER, 6, 6, 2, 2),
    op(14, PASSER, HIDE, -1, -1, 4, 2, ''),
    op(37, 30),
    op(8, 0)))

ELDER = block(
    say(10, '年轻人，有什么需要？', flags=LEFT),
    op(2, [
        op(3, '买卖', [op(40, [1, 2, 3, 4, 5, 10, 11, 12, 20, 30, 31])]),
        op(3, '交换', [branch(43, (3, -2), [op(69, 3, 2, 40, 1), msg('用两瓶金创药换到了信物')],
                               [msg('要两瓶金创药才能换信物')])]),
        op(3, '学艺', [if_flag(F_TAUGHT, EQ, 1, msg('飞镖术已经教给你了')),
                       once(F_TAUGHT, op(73, 102, 1, 0), msg('学会了飞镖术，可以装备飞镖了'))]),
        op(3, '任务', [op(66, [say(10, '去南边的出口，到试炼之地见师父。', name='老者')]),
                       msg('任务已记录（菜单-系统-任务）')]),
        op(3, '离开', [])]))

COMPANION = block(once(
    F_JOINED,
    say(11, '我也想出去闯荡，带上我吧！', flags=LEFT),
    op(35, 1, 0),
    op(14, 11, HIDE, -1, -1, 4, 2, ''),
    msg('阿秀加入了队伍')))

CHEST = block(if_flag(F_CHEST, EQ, 1, msg('箱子是空的')), once(F_CHEST, op(38, 20, 5, 0)))

GIFT = block(
    if_flag(F_GIFT, EQ, 1, say(13, '好好修炼经脉吧。')),
    once(F_GIFT,
         say(13, '这些东西你拿着。我再教你打通经脉的法门。'),
         op(36, 3, 0, 3), op(36, 4, 0, 1), op(36, 5, 0, 1), op(36, -1, 0, 200),
         op(15, 0, 1, 100, 0), op(15, 0, 6, 100, 0),
         op(12, F_MERIDIAN, 1, 1),
         msg('得到金创药3、回春散1、还魂丹1、金钱200、潜能100，经脉已开启'),
         if_stat(0, 0, GT, 1, msg('等级提升了！'))))

DUEL = block(
    say(14, '想和我过两招吗？'),
    branch(72, (50,), [msg('武师：让我的两个徒弟陪你练练！')], [msg('武师：手下留情了！')]),
    branch(31, (201, 200, -1, -1, 0, 0, 3, 2),
           [say(14, '好身手！这些银两拿去。'), op(36, -1, 0, 50), msg('得到金钱50')],
           [say(14, '胜败乃兵家常事，再练练吧。')]))

MAP6_SCRIPTS = [
    (-2, block(if_flag(F_JOINED, EQ, 1, op(14, 11, HIDE, -1, -1, 4, 2, '')))),
    (-1, INTRO),
    (10, ELDER), (11, COMPANION), (12, CHEST), (13, GIFT), (14, DUEL),
    (15, block(say(15, '石碑上写着：在此可以记录进度。'), op(70))),
    (17, block(msg('前往试炼之地'), goto(7, 12, 21))),
    (30, msg('按5键与人交谈，左软键打开菜单。')),
]

MAP7_SCRIPTS = [
    (-1, msg('试炼之地（此地不能存档）')),
    (10, block(
        say(10, '你终于来了。修行之路到此告一段落。'),
        if_flag(F_JOINED, EQ, 1, say(1, '我该回家了，后会有期！', name='阿秀', portrait=1, flags=LEFT),
                op(35, 1, 1), msg('阿秀离开了队伍')),
        op(62, '剧终\n\n感谢游玩', 'logo/last', 0),
        op(75), op(24))),
    (11, block(msg('你跌入了深渊……'), op(46))),
    (12, goto(6, 14, 21)),
]


# ---------------------------------------------------------------- maps (TileMap.load)

def obj(tag, name, anim, x, y, group=1, card=-1, vis=1, fixed=0, act=1, locked=0, face=2, box=None):
    """Companion.load record; box = (boxId, [4 monster ids]) makes an encounter box (boxType 2)."""
    rec = P('hUUbhhbbbbbhhb?b', tag, name, anim, card, x, y, group, vis, fixed, act, 0, 0, 0, face, locked,
            2 if box else 1)
    return rec + (P('ihhhh', box[0], *box[1]) if box else b'')


def world_map(name, can_save, scripts, objects, size=24, path_x=None):
    floor = [[1 if x in (0, size - 1) or y in (0, size - 1) else 2 if x == path_x and y > 9 else 0
              for x in range(size)] for y in range(size)]
    cells = bytes(c for row in floor for c in row)
    blocked = [c == 1 for c in cells]
    bits = bytes(sum(1 << k for k in range(8) if j * 8 + k < len(blocked) and blocked[j * 8 + k])
                 for j in range((len(blocked) + 7) // 8))
    table = b''.join(P('bi', sid, len(body)) for sid, body in scripts)
    sblock = P('B', len(scripts)) + table + b''.join(body for _, body in scripts)
    return (P('Ubii', name, 1 if can_save else 0, len(sblock), 0) + sblock
            + P('bBBB', 2, size, size, 1) + P('UBhhbUB', 't0', 3, 16, 16, 0, '', 0)
            + cells + b'\xff' * len(cells) + bits + P('h', len(objects)) + b''.join(objects))


MAP6 = [obj(15, '石碑', 'stone', 8, 9, locked=1), obj(12, '宝箱', 'chest', 10, 9, locked=1),
        obj(11, '阿秀', 'p1', 12, 9, card=1), obj(10, '老者', 'npc', 14, 9, card=2),
        obj(13, '村长', 'npc', 16, 9), obj(14, '武师', 'npc2', 18, 9),
        obj(PASSER, '路人', 'npc2', 6, 6, group=0, vis=0, fixed=1, act=0),
        obj(16, '草丛', 'box', 20, 14, group=3, fixed=1, locked=1,
            box=((3 << 16) | (1 << 24) | (1 << 25), [200, 200, -1, -1])),
        obj(17, '出口', 'door', 14, 22, group=2, fixed=1, locked=1)]
MAP7 = [obj(10, '师父', 'npc2', 12, 15), obj(11, '深渊', 'hole', 6, 21, group=2, fixed=1, locked=1),
        obj(12, '出口', 'door', 12, 22, group=2, fixed=1, locked=1)]


# ---------------------------------------------------------------- sprites (Animation2 / Frame / Part / Animation)

WALK = [(e, [0], 0) for e in (0, 1, 2)] + [(e, [0, 1], 3) for e in (3, 4, 5)]
BATTLE = [(e, [0, 1], 2) for e in range(12)]
MONSTER = [e for e in BATTLE if e[0] != 3]  # no death anim 3: a beaten monster then vanishes (die.ani)
FX = [(0, [0, 1, 2], 2)]
MARK = [(e, [0], 0) for e in (0, 1, 2)]
SHEETS = {  # name: (frame w, h, frame colours, part dx, dy, effects [(id, parts, speed)])
    'p0': (16, 24, (0x3050C0, 0x5070E0), -8, -24, WALK),
    'p1': (16, 24, (0xC04080, 0xE060A0), -8, -24, WALK),
    'npc': (16, 24, (0x806040, 0xA08060), -8, -24, WALK),
    'npc2': (16, 24, (0x408040, 0x60A060), -8, -24, WALK),
    'chest': (16, 16, (0x804000, 0xE0C040), -8, -16, [(0, [0], 0), (1, [1], 0)]),
    'stone': (16, 16, (0x909090,), -8, -16, MARK),
    'box': (16, 16, (0x40A040,), -8, -16, MARK),
    'door': (16, 16, (0x402010,), -8, -16, MARK),
    'hole': (16, 16, (0x101010,), -8, -16, MARK),
    'r0s': (24, 32, (0x3050C0, 0x5070E0), -12, -32, BATTLE),
    'r1s': (24, 32, (0xC04080, 0xE060A0), -12, -32, BATTLE),
    'r200': (32, 32, (0x806020, 0xA08040), -16, -32, MONSTER),
    'r201': (32, 32, (0x606060, 0x808080), -16, -32, MONSTER),
    'hit': (16, 16, (0xFFFFFF, 0xFFFF00, 0xFF8000), -8, -8, FX),
    'die': (16, 16, (0x800000, 0x400000, 0x200000), -8, -16, FX),
    'counter': (16, 16, (0x00FFFF, 0x0080FF, 0x0000FF), -8, -16, FX),
    'return': (16, 16, (0x00FF00, 0x00C000, 0x008000), -8, -16, FX),
    'r101': (16, 16, (0xC0C0C0, 0xFFFFFF, 0x808080), -8, -16, FX),
    'r121': (16, 16, (0x00FF80, 0x80FFC0, 0x00C060), -8, -16, FX),
    'r0': (16, 16, (0xFF40FF, 0xFFA0FF, 0xC000C0), -8, -16, FX),  # skill animation 0 (ItemTemplate cooldown field)
    'rb': (8, 8, (0xFFFF00, 0xFF8000), -4, -8, [(0, [0, 1], 4), (1, [0, 1], 4)]),
    'm_face': (16, 16, (0xFFFFFF, 0xFF4040), -8, -16, [(e, [0, 1], 6) for e in range(4)]),
    'h_r0': (48, 48, (0x3050C0, 0x2040A0), -24, -48, [(0, [0, 1], 20)]),
    'h_r1': (48, 48, (0xC04080, 0xA03060), -24, -48, [(0, [0, 1], 20)]),
    'h_r2': (48, 48, (0x806040, 0x604020), -24, -48, [(0, [0, 1], 20)]),
}


def sheet(name, w, h, colors, dx, dy, effects):
    """Returns (.fra, .ani): one frame group '<name>' holding one frame per colour; part i shows frame i."""
    n = len(colors)
    fra = P('B', n) + b''.join(P('bBBBB', k, k * w, 0, w, h) for k in range(n)) + png(w * n, h, colors)
    ani = (P('BBU', 1, 0, name) + P('B', n) + b''.join(P('BBbBbbb', k, 1, k, 0, dx, dy, 0) for k in range(n))
           + P('B', len(effects)) + b''.join(P('Bhb', e, len(parts), 0) + b''.join(P('Bbbb', p, speed, 0, 0)
                                                                                   for p in parts)
                                             for e, parts, speed in effects))
    return fra, ani


def silent_midi():
    """Format 0, one track of one silent bar (delta 1920 ticks, then end of track)."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x8f\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(track)) + track


# ---------------------------------------------------------------- loose images

IMAGES = {  # path: (w, h, colour)
    'title.png': (176, 208, 0x203040), 'ta.png': (16, 16, 0xC0A060), 'dialogbg.png': (48, 32, 0xD0C8B0),
    'bg.png': (176, 208, 0x304050), 'bg0.png': (240, 160, 0x406030), 'k.png': (64, 32, 0x605040),
    'headimg0.png': (20, 20, 0x3050C0), 'headimg1.png': (20, 20, 0xC04080),
    'name0.png': (40, 12, 0x3050C0), 'name1.png': (40, 12, 0xC04080),
    'logo/logo0.png': (120, 60, 0xFFFFFF), 'logo/logo1.png': (120, 60, 0xC0C0C0),
    'logo/logo2.png': (120, 60, 0x808080), 'logo/last.png': (120, 60, 0x404080),
}
for card in ('status', 'skill', 'bag', 'equip', 'book', 'mai', 'system'):
    IMAGES['m_%s.png' % card] = (32, 16, 0x806040)
    IMAGES['m_%s_s.png' % card] = (32, 16, 0xE0C080)

TEXT = {
    'tips.dat': ['#ff0000提示#：按5键与面前的人交谈。', '#ff0000提示#：左软键打开菜单，可以装备、用药和存档。',
                 '#ff0000提示#：村长会教你打通经脉。', '#ff0000提示#：草丛里可能藏着山贼。'],
    'help.dat': ['操作说明', '2/4/6/8：移动', '5：交谈、确认', '左软键：菜单', '右软键：返回'],
    'help2.dat': ['战斗说明', '用2/4/6/8转动战斗菜单，按5选择攻击、技能、物品、暗器或逃跑。',
                  '菜单说明', '状态：查看队伍的能力。', '技能：查看已学会的技能。', '背包：使用、查看或丢弃物品。',
                  '装备：更换武器、防具和暗器。', '秘笈：用潜能学习新技能。', '经脉：用潜能打通经脉。',
                  '系统：任务、存档、读档、音乐和帮助。'],
    'text.dat': ['确定', '返回', '是', '否'],
}


def main():
    put('i.dat', indexed('i', [(it[1], item(*it)) for it in ITEMS]))
    put('ps.dat', P('b', len(TRAITS)) + b''.join(item(9, tid, name, '被动特技', 0) for tid, name in TRAITS))
    put('c.dat', P('b', 2)
        + hero(0, '少侠', 'p0', True, (1, 10, 0, 0, 0), (10, 5, 20, 5, 20, 50, 20, 100), (2, 2, 1, 2, 1), (100, 103))
        + hero(1, '阿秀', 'p1', False, (2, 0, 0, 0, 0), (8, 4, 15, 5, 15, 40, 10, 100), (2, 1, 1, 2, 1), (100,)))
    put('m.dat', indexed('h', [monster(200, '山贼', 200, 1, 30, 8, 30, 15, 20, 150, 1),
                               monster(201, '野狼', 201, 2, 40, 10, 40, 10, 20, 60, 2, 30, [(104, 1, 3)])]))
    put('d.dat', P('h', 2) + P('hbhh', 1, 2, 3, 4) + P('hbhh', 2, 2, 3, 20))
    put('mai.dat', meridians())
    put('map/6.m2', world_map('清水村', True, MAP6_SCRIPTS, MAP6, path_x=14))
    put('map/7.m2', world_map('试炼之地', False, MAP7_SCRIPTS, MAP7, path_x=12))
    put('map/t0.png', png(48, 16, (0x60A040, 0x505050, 0xC0A070)))  # cells: 0 grass, 1 wall, 2 path
    for name, spec in SHEETS.items():
        fra, ani = sheet(name, *spec)
        put('sprite/%s.fra' % name, fra)
        put('sprite/%s.ani' % name, ani)
    for path, (w, h, color) in IMAGES.items():
        put(path, png(w, h, (color,)))
    for path, lines in TEXT.items():
        put(path, strings(lines))
    for music in range(4):  # 0 title, 1 intro (op 34), 2 duel (op 31), 3 encounter box
        put('midi/%d.mid' % music, silent_midi())


if __name__ == '__main__':
    main()
