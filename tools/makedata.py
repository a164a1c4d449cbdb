#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: device.bin, cfg.bin, exdata.bin,
event.bin, property.bin, item.bin, effect.bin, the scenes and maps, blank placeholder images and
short MIDI tunes. Run from the project root: python3 tools/makedata.py (the output is the same
on every run)."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


class Out:
    """Big-endian writer in java.io.DataOutputStream form."""

    def __init__(self):
        self.b = bytearray()

    def byte(self, v):
        self.b += struct.pack('>b' if v < 0 else '>B', v)
        return self

    def bool(self, v):
        return self.byte(1 if v else 0)

    def short(self, v):
        self.b += struct.pack('>h' if v < 0 else '>H', v)
        return self

    def int(self, v):
        self.b += struct.pack('>i', v)
        return self

    def utf(self, s):
        e = s.encode('utf-8')
        self.short(len(e))
        self.b += e
        return self

    def str(self, s):
        """GameStorage.readString: u8 length, 255 then a little-endian u16 length, UTF-8."""
        e = (s or '').encode('utf-8')
        if len(e) < 255:
            self.b.append(len(e))
        else:
            self.b.append(255)
            self.b += struct.pack('<H', len(e))
        self.b += e
        return self

    def shorts(self, values):
        """GameStorage.readShorts: int count (-1 for none), then the shorts."""
        if values is None:
            return self.int(-1)
        self.int(len(values))
        for v in values:
            self.short(v)
        return self


def xor_wrap(payload):
    """cfg.bin and exdata.bin: int length, then the payload XORed with GameConfig's key."""
    key = b'XianLv'
    body = bytes(c ^ key[i % len(key)] for i, c in enumerate(payload))
    return struct.pack('>i', len(body)) + body


# ---------------------------------------------------------------- images

def png(width, height, pixel):
    rows = b''.join(b'\x00' + b''.join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def image(image_id, tile_w, tile_h, across, down, colour, colours=None, clear=False):
    """A blank sheet of across x down tiles: each tile one flat colour with a darker edge. colours
    gives one colour per tile; clear leaves the sheet transparent."""
    def pixel(x, y):
        if clear:
            return (0, 0, 0, 0)
        tile = (y // tile_h) * across + x // tile_w
        c = colours[tile % len(colours)] if colours else colour
        edge = x % tile_w in (0, tile_w - 1) or y % tile_h in (0, tile_h - 1)
        return tuple(v * 3 // 4 for v in c) + (255,) if edge else tuple(c) + (255,)
    write('image/%d.bin' % image_id, bytes([across, down]) + png(tile_w * across, tile_h * down, pixel))


# ---------------------------------------------------------------- MIDI

def midi(notes):
    track = bytearray(b'\x00\xc0\x00')
    for n in notes:
        track += bytes([0, 0x90, n, 80, 96, 0x80, n, 0])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# ---------------------------------------------------------------- device.bin (plain, read by DeviceConfig)

def device():
    o = Out().int(0)
    o.byte(1).byte(0)                       # one key row, the digits '0'-'9'
    for key in (-1, -2, -3, -4, -5, -7, -6):  # up, down, left, right, fire, bandA (back), bandB (OK)
        o.byte(key)
    o.bool(False)                           # portrait
    o.bool(True).bool(False)                # touch areas on, no touch.png
    o.short(0).short(0)
    zones = [(-1, 258, 112, 321, -6), (128, 258, 241, 321, -7)]  # lower left OK, lower right cancel
    o.byte(len(zones))
    for zone in zones:
        for v in zone:
            o.short(v)
    o.bool(False).bool(False)               # no debug viewport, no trial stripes
    for v in (240, 320, 240, 320, 0, 0, 240, 320):  # display, content, left top right bottom
        o.int(v)
    o.byte(2)                               # medium system font
    o.byte(12).byte(12).byte(12).byte(0).byte(0)  # ascii width, font height, CJK width, y offset
    o.bool(True).bool(True).bool(True)      # 18 frames a second, slow GC period, outlined white text
    o.int(0).bool(False).byte(1).bool(False).int(0).short(0).short(0)
    write('device.bin', bytes(o.b))


# ---------------------------------------------------------------- cfg.bin and exdata.bin (GameConfig, FlagStore)

MENU = [  # title menu rows: label, sub-list (-1 none, 1 saves, 2 help, 3 volume, 4 connection, 5 about), action
    ('开始游戏', -1, 1), ('继续游戏', 1, 2), ('声音设置', 3, 3), ('连接方式', 4, 0),
    ('游戏帮助', 2, 9), ('关于', 5, 12), ('更多游戏', -1, 10), ('退出游戏', -1, 11)]

ABOUT = ['青石村传说', '版本 1.0', '一个小小的角色扮演游戏.', '方向键(2468)行走,(5)或左软键确认,',
         '右软键打开菜单,(7)自动战斗,(9)撤退或隐身.']

HELP = ('方向键或(2)(4)(6)(8)行走,走到人物面前即可对话.|(5)键或左软键确认,右软键返回或打开菜单.|'
        '战斗中(7)键自动战斗,(9)键自动撤退.|地图上(9)键使用隐身斗篷,左软键使用快捷功能.|'
        '菜单:|任务:查看任务.|属性:查看人物属性.|装备:穿戴武器,衣物和首饰.|招式:使用疗伤等招式.|'
        '心法:查看学会的心法.|道具:使用道具,学习秘籍.|系统:存档和读档.|音量:调节音量.|退出:回到标题.|'
        '村子里的商店可以买卖物品,树林里会遇到敌人,打败妖蛇就能通关.')

SAY_TEXTS = ['传说青石村北面的山洞里住着一条妖蛇.', '打败妖蛇,村子就能恢复平静.']

PAY_MESSAGES = [  # GameConfig.messageTable, read by the engine's purchase offers
    '全军覆没!开启原地复活,全体复活并获得灵药,继续战斗.',  # 0 revive
    '开启后可以继续升级,本次战斗的经验也会保留.',          # 1 level cap
    '隐身斗篷可以让你在地图上不遇敌人.',                  # 2 cloak
    '',
    '开启后金钱上限提高,本次获得的金钱也会保留.',          # 4 money cap
    '金钱上限已经开启.',                                  # 5 money cap done
    '金钱已达上限,多出的金钱无法获得.',                   # 6 money cap
    '隐身斗篷已经开启,在地图上按(9)键使用.',              # 7 cloak done
    '开启后可以继续升级.']                                # 8 level cap, strict mode

LEVELS = {  # class: (first level, [exp to next, +maxHP, +maxMP, +attack, +magic, +defence, +evade, +speed] per level)
    1: (1, [[30 + 30 * l, 20, 5, 3, 1, 2, 0, 1] for l in range(10)]),
    2: (1, [[30 + 30 * l, 12, 10, 1, 3, 1, 1, 1] for l in range(10)])}

LEARN = {1: [2, 21, 3, 22], 2: [2, 23]}  # class: (level, skill) pairs

FLAGS = [  # group, on, bought, values
    (0, True, False, [3]),    # level cap 3 (purchase kind 0)
    (1, True, False, [300]),  # money cap 300 (kind 1)
    (2, True, False, [0]),    # double gold, bought with the merchant's `cost 2`
    (3, True, False, [0]),    # revive when the party falls (kind 3)
    (4, True, False, [0]),    # invisibility cloak (kind 4)
    (5, False, False, [0]),
    (6, True, False, [0]),    # soft key A runs event 1
    (7, False, False, [0])]   # experience bonus


def cfg():
    o = Out().byte(0)
    o.bool(False).int(0)                    # no payment cap
    o.utf('1').utf('').utf('')
    o.bool(False)                           # plain confirm dialogs
    o.utf('').bool(False).int(0).int(0).int(0)
    o.int(0)                                # the about page is exdata.bin's text
    o.int(len(MENU))
    for label, sub, action in MENU:
        o.utf(label).int(sub).int(action)
    o.utf(HELP).utf('http://localhost:8080/')
    o.int(len(SAY_TEXTS))
    for line in SAY_TEXTS:
        o.utf(line)
    o.int(len(LEARN))
    for c in sorted(LEARN):
        o.shorts(LEARN[c])
    o.int(len(PAY_MESSAGES))
    for line in PAY_MESSAGES:
        o.utf(line)
    o.int(len(LEVELS))
    for c in sorted(LEVELS):
        first, rows = LEVELS[c]
        table = [first] + [v for row in rows for v in row]
        o.int(len(table))
        for v in table:
            o.int(v)
    o.byte(8).byte(len(FLAGS))
    for group, on, bought, values in FLAGS:
        o.byte(group).bool(on).bool(bought).byte(len(values))
        for v in values:
            o.int(v)
    write('cfg.bin', xor_wrap(bytes(o.b)))
    o = Out().utf('|'.join(ABOUT)).byte(len(MENU))
    for code in range(len(MENU)):
        o.byte(code)
    o.byte(0)
    write('exdata.bin', xor_wrap(bytes(o.b)))


# ---------------------------------------------------------------- property.bin (character templates)

# id: name, battle sprite, level field, rows 0..18 (level, exp, max HP, HP, max MP, MP, attack, magic,
# defence, magic defence, speed, critical %, evade %, flee %, four resists, gold), skills, drops
CHARACTERS = {
    1: ('林风', 1, 1, [1, 0, 120, 120, 30, 30, 20, 10, 10, 8, 12, 10, 5, 60, 0, 0, 0, 0, 0], None, None),
    2: ('苏雨', 2, 1, [1, 0, 90, 90, 60, 60, 12, 20, 8, 12, 14, 5, 10, 60, 0, 0, 0, 0, 0], [20], None),
    11: ('野狼', 11, 0, [1, 20, 60, 60, 0, 0, 14, 0, 4, 2, 8, 5, 5, 0, 0, 0, 0, 0, 15], [0], [7, 60, 1, 30]),
    12: ('山贼', 12, 0, [2, 35, 90, 90, 20, 20, 16, 8, 6, 4, 9, 5, 5, 5, 0, 0, 0, 0, 40], [0, -2, 0, 21, -1], [2, 40]),
    13: ('妖蛇', 13, 0, [3, 100, 150, 150, 30, 30, 16, 12, 6, 6, 8, 8, 5, 0, 0, 0, 0, 0, 100], [0, 21], [6, 100])}


def characters():
    o = Out().short(len(CHARACTERS))
    for cid in sorted(CHARACTERS):
        name, sprite, level, rows, skills, drops = CHARACTERS[cid]
        o.short(cid).str(name).shorts([sprite, level] + rows).shorts(skills).shorts(drops)
    write('property.bin', bytes(o.b))


# ---------------------------------------------------------------- item.bin

# id: type, name, description, price, stats, extra. stats[0] is the icon. Consumables (types 0-5):
# effect, HP mode (1 flat, 0 %), HP, MP mode, MP, then (row, amount) pairs; extra groups of 4 (row,
# mode, amount, turns). Book (6): class (0 any), level, skill. Equipment (10-14): category (0 any),
# colour, level, then (row, column, amount). Skills (20-25): effect, MP cost, bonus row, HP mode,
# HP, MP mode, MP; extra groups of 5 (row, mode, amount, turns, chance %). Passive (26): extra
# (row, amount) pairs.
ITEMS = {
    1: (0, '金创药', '恢复50点生命.', 20, [0, 12, 1, 50, 0, 0], None),
    2: (0, '回气丹', '恢复30点内力.', 30, [1, 12, 0, 0, 1, 30], None),
    3: (2, '还魂丹', '复活一人,恢复一半生命.', 100, [2, 12, 0, 50, 0, 0], None),
    4: (1, '金疮散', '全体恢复30点生命.', 80, [3, 12, 1, 30, 0, 0], None),
    5: (3, '回天丹', '全体复活,生命全满.', 300, [4, 12, 0, 100, 0, 0], None),
    6: (6, '剑谱', '记载着横扫千军的秘籍.', 200, [13, 0, 3, 22], None),
    7: (7, '狼皮', '可以卖给商店.', 40, [14], None),
    10: (10, '铁剑', '攻击+8', 150, [15, 0, 0, 1, 6, 1, 8], None),
    11: (11, '布衣', '防御+5', 100, [16, 0, 1, 1, 8, 1, 5], None),
    12: (12, '玉佩', '生命上限+30,需要5级.', 300, [17, 0, 2, 5, 2, 1, 30], None),
    20: (20, '疗伤术', '恢复一人40点生命.', 0, [8, 20, 5, 0, 1, 40, 0, 0], None),
    21: (24, '烈焰斩', '火焰攻击一个敌人.', 0, [9, 21, 5, 0, 0, 150, 0, 0], None),
    22: (25, '横扫千军', '攻击全部敌人.', 0, [10, 22, 8, 0, 0, 120, 0, 0], None),
    23: (21, '回春术', '全体恢复30点生命.', 0, [11, 20, 10, 0, 1, 30, 0, 0], None),
    26: (26, '吐纳法', '攻击和防御各+5.', 0, [12, 0, 0, 0], [6, 5, 8, 5]),
    29: (0, '大还丹', '生命和内力全满.', 200, [5, 12, 0, 100, 0, 100], None),
    30: (30, '村长信物', '村长交给你的信物.', 0, [18], None),
    38: (0, '护心丹', '恢复20生命,三回合防御+10.', 60, [6, 12, 1, 20, 0, 0], [8, 1, 10, 3]),
    101: (0, '驱魔香', '使用后本场景不再遇敌.', 50, [19, 12, 0, 0, 0, 0], None)}


def items():
    o = Out().short(len(ITEMS))
    for iid in sorted(ITEMS):
        kind, name, text, price, stats, extra = ITEMS[iid]
        o.short(iid).byte(kind).str(name).str(text).int(price).shorts(stats).shorts(extra)
    write('item.bin', bytes(o.b))


# ---------------------------------------------------------------- effect.bin

def slash(sheet, hit_step, command, shake=False):
    """Four steps of the four tiles of effect sheet 4000+sheet; the hit plays at hit_step."""
    steps = []
    for step in range(4):
        cmd = command if step == hit_step else (2 if shake and step == 0 else 0)
        steps.append((cmd, [(sheet, step, 0, 0, 1)]))
    return steps


EFFECTS = {  # id: target (0 on the target), kind (0 centred on its sprite), steps (command, records)
    2: (0, 0, slash(1, 2, -2)), 3: (0, 0, slash(1, 2, -2, True)),
    4: (0, 0, slash(1, 2, -2)), 5: (0, 0, slash(1, 2, -2, True)),
    10: (0, 0, slash(1, 2, -2)), 11: (0, 0, slash(1, 2, -2, True)),
    12: (0, 0, slash(2, 3, -1)), 20: (0, 0, slash(2, 3, -1)),
    21: (0, 0, slash(1, 2, -2, True)), 22: (0, 0, [(4, [])] + slash(1, 2, -2, True))}


def effects():
    o = Out().short(len(EFFECTS))
    for eid in sorted(EFFECTS):
        target, kind, steps = EFFECTS[eid]
        o.short(eid).byte(target).byte(kind).byte(len(steps))
        for cmd, records in steps:
            o.byte(cmd).byte(5 * len(records))
            for record in records:
                for v in record:
                    o.byte(v)
    write('effect.bin', bytes(o.b))


# ---------------------------------------------------------------- event.bin (scripts: commands end with ';';
# in conditions '=' binds looser than '&' and '|', hence the brackets)

EVENTS = {
    # new game: the first hero, his map sprite, the map stage, then the village
    0: 'aplayer 1;splayer 0;money 100;item 1 3;stage 4 0;scene 1 10 21 0;',
    # soft key A on the map (FlagStore group 6)
    1: ('if !ftrigger[6];info 这里不能使用快捷功能.;halt;end;'
        'choose -1 0 快捷功能 回村|重来|取消;'
        'if choice=0;scene 1 10 21 0;end;'
        'if choice=1;reset;end;'),
    # the opening, once
    2: ('in;black 50 很久以前 青石村的人们过着平静的日子 直到南边的树林里来了一条妖蛇;'
        'black 2;poem 1 山中妖蛇起 村外无人行 少年提剑去;'
        'movie 1;pcenter 10 7 4;delay 10;scenter 0;movie 0;'
        'say 0 0 今天村长找我,去看看吧.;amission 1 去见村长;smission 1 1;'),
    # the elder: the ending once the snake is dead, else the quest
    10: ('if event[24];say 1 1 你真是村子的英雄!;if part=1;black 40 第一章 完;end;dplayer 2;stage 0 2;end;'
         'if item[30,1]&!event[24];say 1 1 妖蛇就在南边树林的深处,小心!;end;'
         'if !item[30,1];'
         'say 1 1 "年轻人,南边树林里的妖蛇害得村子不得安宁.";choose 1 1 你愿意去除掉它吗? 愿意|不愿意;'
         'if choice=0;say 1 1 好孩子!这是我的信物,还有一点盘缠.;flash 4 255 255 255;item 30 1;money 50;'
         'text 获得村长信物 获得金钱50;delay 30;text;smission 1 2;amission 2 消灭树林深处的妖蛇;smission 2 1;'
         'mark 1 11 9 24;asave;end;'
         'if choice=1;say 1 1 唉,那你再考虑考虑吧.;end;'
         'end;'),
    # the shopkeeper
    11: 'choose 4 2 要买还是要卖? 买|卖;if choice=0;shop 0 1 1 2 3 4 10 11 12 101;end;if choice=1;shop 1;end;',
    # the merchant: a scripted purchase, a level cap offer, a bonus bought once
    12: ('if (verify>0)|(last>0);say 5 3 老主顾,欢迎再来!;end;'
         'choose 5 3 客官要买什么? 大还丹|突破等级|双倍奖励;'
         'if choice=0;trigger 22;end;if choice=1;paycall 0 0;end;if choice=2;trigger 23;end;'),
    22: ('prepay 1 1;say 5 3 "上好的大还丹,只要[$]元一颗.";choose 5 3 要买吗? 买|不买;'
         'if choice=0;payment 1 0 0;'
         'if pay;item 29 1;say 5 3 多谢惠顾!;end;'
         'if !pay;say 5 3 没有付钱,可不能给你.;end;'
         'end;'),
    23: ('if cost[2];say 5 3 双倍奖励已经开启了.;end;'
         'if !cost[2];prepay 2 1;say 5 3 "开启战斗双倍金钱,只要[$]元.";choose 5 3 要开启吗? 开启|算了;'
         'if choice=0;payment 1 0 0;if pay;cost 2;end;if !pay;say 5 3 没有付钱,不能开启.;end;end;'
         'end;'),
    # the snake, and its defeat
    13: ('say 6 0 嘶......谁敢闯进我的洞府!;fight 0 0 3 1 13 妖蛇张开了血盆大口&妖蛇发出最后的嘶叫&;'
         'if result=1;trigger 24;end;'
         'if result=0;say 0 0 妖蛇太厉害了,先回去准备一下吧.;state -1 -1;mask 0;ftrigger 6 1;scene 1 10 21 0;end;'),
    24: ('say 0 0 妖蛇被消灭了!;smission 2 2;dsprite 6;mask 0;nfopen 1;ftrigger 6 1;'
         'if !al&(ml<3);levelup 0 1 1 1;end;magic 1 1 26;item 6 1;'),
    # Su Yu joins
    14: 'say 7 2 我叫苏雨,也想去除妖.;choose 7 2 带上我吧? 好|不了;if choice=0;trigger 25;end;',
    25: 'aplayer 2;dsprite 7;item 11 1;equip 2 11 1;spro 2 6 5 1;say -1 0 苏雨加入了队伍.;',
    # the old boxer
    15: ('choose 8 0 要我帮你做什么? 练功|换人|算了;'
         'if (choice=0)&al;say 8 0 你已经练到顶了.;end;'
         'if (choice=0)&!al&(ml<3);levelup 0 1 1 1;state -1 -1;say 8 0 好,你又进步了!;end;'
         'if (choice=0)&!al&(ml>2);say 8 0 剩下的要靠实战了.;end;'
         'if (choice=1)&(minl>0);fplayer 1;jplayer 1;say 8 0 队伍的次序换好了.;end;'),
    # the child
    16: 'random 2;if random=0;say 2 0 大哥哥,陪我玩嘛!;end;if random=1;say 2 0 妖蛇好可怕!;end;',
    # the forest, first visit: a woodcutter shows the way
    17: ('film 1;cserial 0 ymove,3/wait,8/ymove,-3/wait,8/;caction 1 trigger,19/;'
         'csprite 9 樵夫 12 3 2 0 2 2 4*2*3 3 serial 0 0 1 0 0;sserial 9 0;saction 9 1;'
         'say 9 0 "年轻人,妖蛇的洞就在南边,先过右边的缺口,再往左走.";'
         'csprite 20 8 10 4 0 0;show 20 1;'
         'msprite 9 13 3 2;aspeed 9 3;cspeed 9 3;film 0;'),
    # the woodcutter's talk
    19: 'say 9 0 小心妖蛇!;control 9 still;',
    # the path to the cave
    18: ('if !item[30,1];say 0 0 我还是先去见村长吧.;backward;halt;end;'
         'if item[30,1]&!event[20];trigger 20;end;'),
    # the cave: dark, no fights, no cloak
    20: ('nofight;nfopen 0;ftrigger 6 0;mark 1;psound 2.mid 1;csound 60;'
         'image 10 0 -60 0 0;black 40 洞里一片漆黑 隐约听到嘶嘶声;image;'
         'imagemap 4;delay 20;imagemap;mask 3;ssound;'
         'sanimation 4*2*2;cspeed 0 3;delay 10;sanimation 4*2*3;cspeed 0 2;'
         'map 0 11 18 6;map 2 11 18 7;dserial;'),
    # the rock
    21: 'push 10;if (x[10]=7)&(y[10]=9);info 石头卡在树下,推不动了.;end;',
}


def events():
    o = Out().short(len(EVENTS))
    for eid in sorted(EVENTS):
        o.short(eid).str(EVENTS[eid])
    write('event.bin', bytes(o.b))


# ---------------------------------------------------------------- scenes and maps

WALL = 7


def make_map(width, height, walls, ground=1, wall_tile=2, extra=()):
    """Ground everywhere, a border of walls, the listed wall cells; extra sets (x, y, tile, blocked)."""
    base = bytearray([ground] * (width * height))
    block = bytearray(width * height)
    for y in range(height):
        for x in range(width):
            if x in (0, width - 1) or y in (0, height - 1) or (x, y) in walls:
                base[y * width + x] = wall_tile
                block[y * width + x] = WALL
    for x, y, tile, blocked in extra:
        base[y * width + x] = tile
        block[y * width + x] = WALL if blocked else 0
    return width, height, base, block


def write_map(number, m):
    width, height, base, block = m
    o = Out().int(width).int(height).byte(2)
    o.b += base
    o.b += block
    o.byte(0)
    write('mapdata/%d.map' % number, bytes(o.b))


def actor(index, name, x, y, direction, sheet, behaviour, talk, serial='', radius=0, shape='4*2*3'):
    return (index, name, x, y, direction, sheet, behaviour, talk, serial, radius, shape)


def write_scene(number, background, map_number, encounters, can_save, triggers, objects, actors):
    o = Out().byte(background).byte(map_number).str(encounters).bool(can_save).str(triggers).str(objects)
    o.int(len(actors))
    for index, name, x, y, direction, sheet, behaviour, talk, serial, radius, shape in actors:
        o.byte(index).str(name).short(x).short(y).byte(direction).byte(0).byte(2).byte(2)
        o.str(shape).str(str(sheet)).str(behaviour).str(serial).byte(radius).str(talk)
    write('scene/%d.sce' % number, bytes(o.b))


def village():
    houses = {(x, y) for x in range(2, 7) for y in range(2, 5)} | {(x, y) for x in range(13, 18) for y in range(2, 5)}
    gap = [(9, 25, 3, False), (10, 25, 3, False)]
    path = [(x, y, 3, False) for x in (9, 10) for y in range(9, 25)]
    pond = [(x, y, 4, True) for x in range(14, 18) for y in range(18, 22)]
    write_map(1, make_map(20, 26, houses, extra=gap + path + pond))
    write_scene(1, 1, 1, '', True, '9,25/10,25/#fadeout;scene 2 10 1 2;$',
                'splayer 0;nfopen 1;if event[25];dsprite 7;end;if event[2];fadein;end;if !event[2];trigger 2;end;', [
                    actor(1, '村长', 10, 7, 2, 1, 'still', 'trigger 10;'),
                    actor(2, '小孩', 5, 16, 2, 2, 'auto', 'trigger 16;', radius=2),
                    actor(3, '巡逻兵', 6, 19, 3, 3, 'serial', 'say 3 0 我在巡逻,不要打扰我.;',
                          serial='xmove -3;wait 20;xmove 3;wait 20;'),
                    actor(4, '店主', 4, 6, 2, 4, 'still', 'trigger 11;'),
                    actor(5, '商人', 15, 6, 2, 5, 'still', 'trigger 12;'),
                    actor(7, '苏雨', 3, 12, 1, 2, 'still', 'trigger 14;'),
                    actor(8, '老拳师', 17, 12, 3, 1, 'still', 'trigger 15;')])


def forest():
    trees = {(x, 8) for x in range(1, 15)} | {(x, 16) for x in range(5, 19)}
    write_map(2, make_map(20, 26, trees, ground=1, wall_tile=6, extra=[(10, 0, 3, False)]))
    write_scene(2, 1, 2, '2 11 60 40 30 12 40 60 70;', False,
                '10,0/#fadeout;scene 1 10 24 0;$1,17/2,17/3,17/4,17/#trigger 18;$',
                'splayer 0;fadein;if event[24];dsprite 6;end;if item[30,1]&!event[20];mark 1 11 2 17;end;'
                'if !event[17];trigger 17;end;', [
                    actor(6, '妖蛇', 10, 22, 0, 6, 'still', 'trigger 13;'),
                    actor(10, '石头', 7, 12, 2, 4, 'still', 'trigger 21;')])


# ---------------------------------------------------------------- images (blank placeholders)

GREY, DARK, LIGHT, GOLD, RED, BLUE, GREEN = (128, 128, 128), (40, 40, 60), (200, 200, 210), (220, 180, 60), (200, 60, 60), (60, 90, 200), (60, 160, 60)

# id: tile width, height, tiles across, down, colour (ids as in Resources.java)
UI = {
    101: (240, 14, 1, 1, GOLD),    # BAR_FILL
    102: (4, 14, 2, 1, GOLD),    # BAR_ENDS
    104: (32, 16, 2, 1, GREY),    # SOFT_KEYS
    105: (104, 15, 1, 1, DARK),    # PORTRAIT_FRAME
    106: (8, 85, 1, 1, DARK),    # PORTRAIT_LEFT
    107: (8, 85, 1, 1, DARK),    # PORTRAIT_RIGHT
    108: (102, 11, 1, 1, DARK),    # PORTRAIT_BOTTOM
    109: (12, 12, 2, 2, DARK),    # DARK_CORNERS
    110: (8, 8, 2, 2, GOLD),    # BAR_CORNERS
    111: (8, 8, 2, 2, GREY),    # BUTTON_CORNERS
    112: (12, 32, 2, 1, GOLD),    # TITLE_CORNERS
    113: (38, 16, 4, 2, GREY),    # MENU_TILES
    114: (16, 16, 2, 2, DARK),    # zoomMaskId
    115: (16, 16, 4, 1, GOLD),    # CURSOR_IMAGE
    116: (6, 7, 10, 1, LIGHT),   # DIGITS_IMAGE
    117: (64, 8, 1, 2, GREY),    # STATUS_FRAME_IMAGE
    118: (10, 8, 1, 1, GOLD),    # MORE_IMAGE
    119: (16, 16, 4, 1, RED),     # ENEMY_POINTER_IMAGE
    120: (16, 16, 1, 1, BLUE),    # ALLY_POINTER_IMAGE
    121: (400, 80, 1, 1, (30, 50, 90)), # IMG_BACKGROUND
    122: (168, 80, 1, 1, (20, 30, 60)), # IMG_TITLE_BACK
    123: (116, 40, 1, 1, GOLD),    # IMG_TITLE
    124: (120, 16, 1, 1, LIGHT),   # IMG_PRESS_KEY
    125: (20, 20, 1, 1, GREY),    # IMG_MOVING
    126: (16, 24, 4, 1, GREEN),   # IMG_WALKER_A
    127: (16, 24, 4, 1, BLUE),    # IMG_WALKER_B
    128: (18, 72, 2, 8, GOLD),    # IMG_ICONS
    129: (8, 14, 1, 1, GOLD),    # IMAGE_CURSOR
    130: (12, 8, 1, 1, GOLD),    # IMAGE_PROMPT
    131: (28, 12, 2, 1, LIGHT),   # statusMarkSprite
    132: (8, 10, 10, 1, GREEN),   # attackUpDigits
    133: (8, 10, 10, 1, RED),     # attackDownDigits
    134: (8, 10, 10, 1, BLUE),    # defenseUpDigits
    135: (8, 10, 10, 1, GREY),    # defenseDownDigits
    136: (16, 16, 3, 1, GREEN),   # effectLeftSprite
    137: (16, 16, 3, 1, BLUE),    # effectRightSprite
    138: (12, 12, 8, 8, GOLD),    # spriteIcon
    139: (12, 12, 1, 1, GREY),    # defaultHeader
    140: (16, 16, 6, 1, GOLD),    # spriteAttrIcons
    141: (40, 16, 1, 6, LIGHT),   # spriteAttrLabels
    142: (7, 9, 11, 1, LIGHT),   # spriteStatNumbers
    143: (7, 9, 10, 1, LIGHT),   # spriteNumbers
    144: (6, 8, 10, 1, GOLD),    # spriteCoin
    145: (6, 10, 2, 1, GOLD),    # spriteMarker
    146: (12, 8, 1, 2, LIGHT),   # spritePanel
    147: (28, 14, 1, 2, RED),     # spriteBar
    148: (2, 58, 1, 1, RED),     # spriteFlag
    149: (42, 38, 1, 1, DARK),    # spriteFooter
    150: (156, 38, 1, 1, GREY),    # spriteTabBar
    151: (24, 24, 4, 1, GOLD),    # spriteTabIcons
    152: (8, 10, 2, 1, GOLD),    # spriteRows
    153: (32, 14, 9, 2, GOLD),    # spriteMenuIcons
    154: (160, 80, 1, 1, RED),     # LOGO_A
    155: (160, 80, 1, 1, GREEN),   # LOGO_B
    156: (160, 80, 1, 1, BLUE),    # LOGO_C
    157: (16, 16, 1, 1, GOLD),    # iconImageId
}

TILES = [(0, 0, 0), (70, 150, 60), (120, 120, 120), (190, 160, 110), (50, 90, 200), (150, 80, 50),
         (30, 100, 40), (200, 120, 160), (160, 140, 110)]  # 1 grass, 2 stone, 3 path, 4 water, 5 roof, 6 tree


def images():
    for iid, (w, h, across, down, colour) in UI.items():
        image(iid, w, h, across, down, colour)
    # the title menu's rows (one row of the sheet a code: highlighted, normal) and the field menu's
    # tabs and entries: a colour a row, brighter when chosen, so that the choice shows
    hues = [(200, 60, 60), (200, 140, 40), (180, 180, 40), (60, 160, 60), (40, 160, 180), (60, 90, 200), (140, 70, 190), (160, 160, 160)]
    image(128, 18, 72, 2, 8, None, colours=[c for hue in hues for c in (hue, tuple(v // 2 for v in hue))])
    image(113, 38, 16, 4, 2, None, colours=[GREY] * 4 + [GOLD] * 4)
    image(153, 32, 14, 9, 2, None, colours=[(hue) for hue in (hues + hues)[:9]] + [LIGHT] * 9)
    image(2001, 16, 16, 9, 1, None, colours=TILES)                 # tileset: map byte n is tile n
    for n in (2, 3):
        image(2000 + n, 240, 240, 1, 1, (40 + 30 * n, 60, 40))     # battle backgrounds
    image(2004, 240, 320, 1, 1, (90, 70, 50))                      # imagemap picture
    for n, colour in enumerate([(230, 230, 240), GOLD, GREEN, BLUE, (160, 100, 60), RED, (120, 60, 160)]):
        image(1000 + n, 24, 32, 3, 4, colour)                     # map sprites, "4*2*3": 3 frames a facing
    image(1099, 24, 32, 3, 4, (200, 200, 255))                     # the cloaked hero
    image(1010, 160, 120, 1, 1, (230, 200, 150))                   # a cut-in picture
    for n, colour in ((1, GOLD), (2, GREEN), (3, (160, 100, 60))):
        image(3000 + n, 80, 100, 1, 1, colour)                     # dialog portraits
    image(3011, 16, 16, 3, 1, RED)                                 # map marker
    for c, colour in ((1, (230, 230, 240)), (2, GOLD)):
        image(3020 + c, 48, 48, 1, 1, colour)                      # menu faces
        image(5000 + c, 48, 48, 5, 1, colour)                      # battle sprites of the party
    for n, colour in ((11, GREY), (12, (160, 100, 60)), (13, (120, 60, 160))):
        image(5000 + n, 48, 48, 2, 1, colour)                      # enemies
    image(4001, 48, 48, 4, 1, (255, 240, 200))                     # slash
    image(4002, 48, 48, 4, 1, (160, 255, 160))                     # sparkle


def main():
    device()
    cfg()
    characters()
    items()
    effects()
    events()
    village()
    forest()
    images()
    for n, tune in enumerate([[60, 64, 67, 72], [55, 58, 62, 65], [50, 53, 57, 60], [72, 76, 79, 84]]):
        write('audio/%d.mid' % n, midi(tune))


if __name__ == '__main__':
    main()
