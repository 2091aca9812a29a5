#!/usr/bin/env python3
"""Makes the game's data files in src/main/resources, in their plainest working form.

Run by hand from the project's root: python3 tools/make_data.py
Images are blank single-colour PNGs of the size the code cuts from them, music is a minimal MIDI
file, and the compiled scripts (.s) are written here as readable instruction lists.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(path, data):
    full = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data.encode('utf-8') if isinstance(data, str) else data)


# ---------------------------------------------------------------- images, sprites, music

def png(path, w, h, rgb=(96, 96, 160)):
    """An indexed single-colour PNG (the NPC recolouring edits its PLTE chunk)."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    raw = b''.join(b'\0' + b'\0' * w for _ in range(h))
    write(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
          + chunk(b'PLTE', bytes(rgb)) + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def sprite(path, anims, w, h, frames=2, ox=None, oy=None):
    """anims animations of frames frames, each a w x h cell of one row of the PNG."""
    ox = -(w // 2) if ox is None else ox
    oy = -h if oy is None else oy
    lines = [';'.join('%d,%d,%d,%d,%d,%d' % (f * w, 0, w, h, ox, oy) for f in range(frames)) for _ in range(anims)]
    write(path, '\n'.join(lines) + '\n')
    png(path[:-len('.sprite')] + '.png', w * frames, h)


def midi(path):
    track = bytes([0, 0x90, 60, 64, 96, 0x80, 60, 0, 0, 0xff, 0x2f, 0])
    write(path, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


def table(path, rows):
    write(path, ''.join('\t'.join(str(c) for c in row) + '\n' for row in rows))


def ini(path, values):
    write(path, ''.join('%s=%s\n' % kv for kv in values.items()))


# ---------------------------------------------------------------- scripts

C = ('const',)          # operand 17: the value the host returned


def G(i):               # operand 4: an absolute stack slot (below the start top: a runner global)
    return ('slot', i)


OPS = {'mov': 0, 'add': 1, 'sub': 2, 'jmp': 19, 'jeq': 20, 'jne': 21, 'jgt': 22, 'jlt': 23,
       'jge': 24, 'jle': 25, 'push': 26, 'pop': 27, 'ret': 29, 'event': 30, 'sleep': 31}


def script(path, funcs):
    """funcs: {name: [instruction, ...]}. An instruction is ('op', operand...), or
    ('label', name), or ('ev', 'prefix_event', arg...) for pushes plus the event."""
    pool = []

    def ref(s):
        if s not in pool:
            pool.append(s)
        return pool.index(s)

    def operand(v, labels):
        if isinstance(v, bool):
            v = int(v)
        if isinstance(v, int):
            return b'\x01' + struct.pack('>i', v)
        if isinstance(v, str):
            return b'\x03' + struct.pack('>i', ref(v))
        if v == C:
            return b'\x11'
        if v[0] == 'slot':
            return b'\x04' + struct.pack('>i', v[1])
        if v[0] == 'label':
            return b'\x13' + struct.pack('>i', labels[v[1]])
        raise ValueError(v)

    body = b''
    for name, code in funcs.items():
        flat = []
        for ins in code:
            if ins[0] == 'ev':
                flat += [('push', a) for a in ins[2:]] + [('event', ins[1])]
            else:
                flat.append(ins)
        labels, n = {}, 0
        for ins in flat:
            if ins[0] == 'label':
                labels[ins[1]] = n
            else:
                n += 1
        out = []
        for ins in flat:
            op = ins[0]
            if op == 'label':
                continue
            b = bytes([OPS[op]])
            if op == 'event':
                b += b'\x12' + struct.pack('>i', ref(ins[1]))
            elif op == 'jmp':
                b += b'\x13' + struct.pack('>i', labels[ins[1]])
            elif op.startswith('j'):
                b += operand(ins[1], labels) + operand(ins[2], labels) + b'\x13' + struct.pack('>i', labels[ins[3]])
            else:
                b += b''.join(operand(a, labels) for a in ins[1:])
            out.append(b)
        body += utf(name) + struct.pack('>ii', 0, len(out)) + b''.join(struct.pack('>i', len(b)) + b for b in out)
    head = struct.pack('>iiii', 0, 0, 3, 0) + struct.pack('>i', len(pool)) + b''.join(utf(s) for s in pool)
    write(path, head + struct.pack('>i', len(funcs)) + body)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


RET = ('ret',)


# ---------------------------------------------------------------- settings, skins, dialogue

ini('/config.ini', {'WIDTH': 240, 'HEIGHT': 320})

SKIN = {'Image': '/menu/kuang.png', 'ISGROUND': 1, 'COLOR_R': 24, 'COLOR_G': 40, 'COLOR_B': 88,
        'COLOR_R2': 48, 'COLOR_G2': 48, 'COLOR_B2': 48}
for corner, (x, y) in {'LEFT_TOP': (0, 0), 'RIGHT_TOP': (16, 0), 'LEFT_DOWN': (0, 16), 'RIGHT_DOWN': (16, 16)}.items():
    SKIN.update({corner + '_ANGLE_X': x, corner + '_ANGLE_Y': y, corner + '_ANGLE_WIDTH': 8, corner + '_ANGLE_HEIGHT': 8})
for side, (x, y) in {'LEFT': (0, 8), 'TOP': (8, 0), 'DOWN': (8, 16), 'RIGHT': (16, 8)}.items():
    SKIN.update({side + '_BORDER_X': x, side + '_BORDER_Y': y, side + '_BORDER_WIDTH': 8, side + '_BORDER_HEIGHT': 8})
for path in ('/menu/xuanxiang.ini', '/menu/waikuang.ini', '/menu/neikuang.ini', '/menu/jianshao.ini', '/fightUI/kuang.ini'):
    ini(path, SKIN)
png('/menu/kuang.png', 24, 24)

ini('/Dialogue.ini', {'SKIN': '/fightUI/kuang.ini', 'UP_X': 0, 'UP_Y': 0, 'MIDDLE_X': 0, 'MIDDLE_Y': 110,
                      'DOWN_X': 0, 'DOWN_Y': 240, 'WORDS_COLOR': 16777215, 'WORDS_BEGIN_X': 12,
                      'WORDS_BEGIN_Y': 10, 'WORDS_SHOW_MAX_LENGTH': 200, 'WORDS_SHOW_MAX_LINE': 3,
                      'X_SPEED': 100, 'Y_SPEED': 100, 'WAIT_SPRITE': '/jiantou.sprite', 'WAIT_PNG': '/jiantou.png',
                      'WAIT_BEGIN_X': 220, 'WAIT_BEGIN_Y': 60, 'SELECT_BEGIN_X': 150, 'SELECT_BEGIN_Y': -20,
                      'SELECT_WIDTH': 80, 'SELECT_HEIGHT': 18, 'PROTRAIT_X': 40, 'PROTRAIT_Y': 0})

# ---------------------------------------------------------------- images of the fixed size the code cuts

for path in ('/menu/num.png', '/menu/num1.png', '/fightUI/num.png'):
    png(path, 72, 7, (255, 255, 255))          # 12 glyphs of 6x7: 0-9, '/' or '+', '-'
png('/dashu.png', 144, 14, (255, 255, 255))     # 12 glyphs of 12x14
png('/diushi.png', 130, 13)                     # drop icons of 13x13
for path, w in (('/menu/zi1.png', 25), ('/menu/zi2.png', 25), ('/menu/zi3.png', 49), ('/menu/zi6.png', 25),
                ('/menu/zi7.png', 25), ('/menu/zi9.png', 25)):
    png(path, w, 13 * 20, (255, 255, 255))      # label strips: rows of 13 px
png('/menu/logo.png', 150, 60, (200, 160, 40))
png('/menu/button.png', 60, 20 * 12, (200, 200, 200))   # title buttons: rows of 20 px
png('/jindutiao.png', 160, 10, (80, 80, 80))
png('/jindutiao2.png', 160, 10, (40, 200, 40))
for path, (w, h) in {'/menu/biaotiL.png': (52, 38), '/menu/biaotiM.png': (11, 38), '/menu/biaotiR.png': (52, 38),
                     '/menu/menuL.png': (20, 39), '/menu/menuM.png': (11, 39), '/menu/menuR.png': (20, 39),
                     '/menu/hp.png': (42, 4), '/menu/mp.png': (42, 4), '/fightUI/xuelan.png': (42, 4),
                     '/fightUI/jindu.png': (40, 4), '/fightUI/jindukuang.png': (42, 6), '/menu/hmkuang.png': (50, 20),
                     '/menu/sound.png': (5, 8), '/menu/soundBar.png': (100, 8), '/fightUI/dihua.png': (240, 86),
                     '/fightUI/shandong.png': (240, 234), '/fightUI/shandongtiao.png': (240, 13),
                     '/fightUI/xuanxiang.png': (120, 120), '/menu/diwen.png': (100, 50), '/menu/diwen2.png': (100, 50),
                     '/oldWoman.png': (32, 24)}.items():
    png(path, w, h)
for path in ('/menu/xiawen.png', '/menu/queding.png', '/menu/quxiao.png', '/menu/wudiL.png', '/menu/wudiR.png',
             '/menu/up.png', '/menu/down.png', '/menu/yuanbao.png', '/menu/weidaostate.png', '/menu/hualeistate.png',
             '/menu/yuanlaistate.png', '/menu/kuang1.png', '/menu/left1.png', '/menu/left2.png', '/menu/right1.png',
             '/menu/right2.png', '/menu/shuxing.png', '/fightUI/zhandoujiantou.png', '/fightUI/frenzy.png',
             '/fightUI/56.png', '/fightUI/57.png', '/fightUI/58.png'):
    png(path, 16, 16)

# ---------------------------------------------------------------- sprites

sprite('/menu/zuobiao.sprite', 1, 8, 8)
sprite('/menu/youbiao.sprite', 1, 8, 8)
sprite('/jiantou.sprite', 1, 8, 8)
sprite('/logo.sprite', 1, 60, 30)
sprite('/jineng.sprite', 30, 32, 32)              # skill effects, picked 1-based by magic.db column 6
sprite('/fightUI/jiu.sprite', 1, 16, 16)
sprite('/xiaoshi.sprite', 1, 32, 32)
sprite('/renwubiaoqing.sprite', 10, 40, 40, 1)    # emote portraits: one animation per expression
png('/tianfuspx.png', 40, 40, (220, 180, 140))
png('/qiaowanerspx.png', 40, 40, (230, 170, 170))
png('/chulongerspx.png', 40, 40, (170, 170, 230))
sprite('/npcface.sprite', 4, 16, 16)
sprite('/d.sprite', 1, 16, 16)
sprite('/zhujue1.sprite', 8, 16, 24)              # map walkers: 0-3 face down/left/up/right, 4-7 walk
sprite('/fly.sprite', 8, 24, 24)
sprite('/1632A.sprite', 8, 16, 24)
sprite('/npc.sprite', 8, 16, 24)
sprite('/monster.sprite', 8, 16, 24)
for role in (56, 57, 58):
    sprite('/role%d.sprite' % role, 9, 32, 40, 2, 0, -40)   # battle heroes: drawn from the top-left
sprite('/slime.sprite', 9, 32, 32, 2, 0, -32)

# ---------------------------------------------------------------- music

for path in ('/music/title.mid', '/music/town.mid', '/music/field.mid', '/music/zhandou.mid', '/music/boss.mid', '/music/win.mid'):
    midi(path)

# ---------------------------------------------------------------- boot scripts

script('/sm/logo.s', {'main': [
    ('ev', 'main_addSpriteLogo', '/logo.sprite', '/logo.png', 1),
    ('ev', 'main_addImageLogo', '/menu/logo.png', 300),
    ('ev', 'main_toLogo'),
    RET]})

BUTTONS = ['/sm/newgame.s', '', '/sm/send.s', '/sm/about.s', '/sm/moregames.s', '/sm/quit.s']
script('/sm/mainmenu.s', {'main': [
    ('ev', 'main_setMenuSkin', '/menu/kuang1.png', '/menu/kuang1.png', 4, 4)]
    + [('ev', 'main_addMenuButton', '/menu/button.png', i + 6, 0, 60, 20, i, 150 + 22 * i, label)
       for i, label in enumerate(BUTTONS)]
    + [('ev', 'main_toBeginMenu'), RET]})

script('/sm/MenuBackGround.s', {'main': [       # the town, without its hero, behind the title
    ('ev', 'main_clearScript'),
    ('ev', 'main_loadMap', '/maps/town.ini'),
    ('ev', 'map_setState', 2),
    ('ev', 'main_setBgSound', '/music/title.mid'),
    ('ev', 'main_toState', 14),
    RET]})

# ---------------------------------------------------------------- tables (column 0 is the key)

def role(rid, name, level, exp, gold, hp, mp, atk, df, matk, mdef, eva, speed, crit, spr, img, foe=(0,) * 9):
    return [rid, name, level, exp, gold, hp, mp, atk, df, matk, mdef, eva, speed, crit, spr, img] + list(foe)


table('/role.db', [
    role(56, '卫道', 1, 0, 0, 120, 40, 20, 10, 15, 8, 5, 30, 5, '/role56.sprite', '/role56.png'),
    role(57, '巧婉儿', 1, 0, 0, 100, 60, 15, 8, 22, 12, 10, 35, 5, '/role57.sprite', '/role57.png'),
    role(58, '楚龙儿', 1, 0, 0, 140, 30, 24, 14, 8, 6, 5, 25, 10, '/role58.sprite', '/role58.png'),
    #     phys%, three skill lists, passive, rescue, AI, item drop (id*100+%), equip drop
    role(1, '史莱姆', 1, 30, 20, 40, 20, 12, 4, 6, 3, 0, 20, 0, '/slime.sprite', '/slime.png',
         (100, 828282, 828282, 828282, 0, 0, 0, 150, 0)),
    role(60, '山大王', 3, 120, 100, 200, 50, 25, 10, 15, 8, 0, 25, 5, '/slime.sprite', '/slime.png',
         (60, 828282, 828282, 828282, 0, 0, 1, 150, 100)),
])

# id name 2-4 unused, 5 effect type, 6 animations, 7 kind, 8 side*100+range, 9 status, 10 chance,
# 11 power, 12 MP cost, 13 description, 14 group*10
table('/magic.db', [
    [0, '用药', 0, 0, 0, 1, 1, 1, 101, 0, 100, 0, 0, '使用物品的动画', 0],
    [1, '回春术', 0, 0, 0, 1, 1, 1, 101, 0, 100, 30, 5, '恢复一人三成生命', 0],
    [2, '火球术', 0, 0, 0, 2, 2, 2, 201, 0, 100, 120, 8, '火焰伤害一个敌人', 0],
    [3, '毒雾', 0, 0, 0, 3, 3, 4, 203, 3, 100, 0, 6, '使敌人中毒', 0],
    [4, '铁壁', 0, 0, 0, 1, 4, 6, 100, 15, 100, 10, 0, '防御提升一成', 40],
    [5, '遁术', 0, 0, 0, 1, 5, 7, 100, 0, 100, 0, 0, '逃离战斗', 0],
    [77, '龙吟', 0, 0, 0, 6, 6, 2, 203, 0, 100, 300, 0, '酒力大招', 0],
    [78, '天香', 0, 0, 0, 6, 6, 2, 203, 0, 100, 300, 0, '酒力大招', 0],
    [79, '醉剑', 0, 0, 0, 6, 6, 2, 203, 0, 100, 300, 0, '酒力大招', 0],
    [82, '反击', 0, 0, 0, 7, 7, 2, 201, 0, 100, 100, 0, '敌人技能', 0],
    [83, '搂草', 0, 0, 0, 7, 7, 1, 101, 0, 100, 30, 0, '敌人救援同伴', 0],
    [86, '还击', 0, 0, 0, 7, 7, 2, 201, 0, 100, 100, 0, '敌人技能', 0],
    [87, '合击', 0, 0, 0, 7, 7, 2, 201, 0, 100, 100, 0, '敌人技能', 0],
    [88, '连击', 0, 0, 0, 7, 7, 2, 202, 0, 100, 100, 0, '敌人技能', 0],
    [89, '破招', 0, 0, 0, 7, 7, 2, 201, 0, 100, 100, 0, '敌人技能', 0],
    [91, '狂击', 0, 0, 0, 7, 7, 2, 203, 0, 100, 100, 0, '敌人技能', 0],
    [92, '破势', 0, 0, 0, 7, 7, 2, 201, 0, 100, 100, 0, '敌人技能', 0],
])

# id name kind description percent flat price 7: 2 = the menu reopens after use
table('/physic.db', [
    [1, '金创药', 0, '恢复五十生命', 0, 50, 20, 0],
    [2, '回气丹', 2, '恢复三十法力', 0, 30, 30, 0],
    [3, '还魂丹', 3, '复活并恢复三成', 30, 0, 100, 0],
    [5, '止血散', 5, '治疗撕裂', 0, 0, 15, 0],
    [6, '解毒丹', 6, '治疗中毒', 0, 0, 15, 0],
    [9, '大还丹', 9, '全体恢复百点生命', 0, 100, 80, 0],
    [10, '女儿红', 10, '酒力加一', 0, 0, 50, 0],
    [11, '小菜', 0, '恢复二十生命', 0, 20, 10, 2],
    [12, '清茶', 2, '恢复十点法力', 0, 10, 10, 2],
    [13, '烧饼', 4, '恢复生命法力', 0, 20, 15, 0],
])

# id name slot unused price wearer*100+level maxHP maxMP ATK DEF MATK MDEF evasion speed crit skill(-1: none) unused description
table('/equip.db', [
    [1, '铁剑', 0, 1, 1, 501, 0, 0, 8, 0, 0, 0, 0, 0, 2, -1, 0, '普通的铁剑'],
    [2, '布衣', 1, 1, 1, 501, 20, 0, 0, 5, 0, 2, 0, 0, 0, -1, 0, '粗布衣服'],
    [3, '铁盔', 2, 2, 1, 501, 10, 0, 0, 3, 0, 1, 0, 0, 0, -1, 0, '铁制头盔'],
    [4, '草鞋', 3, 1, 1, 501, 0, 0, 0, 1, 0, 0, 2, 5, 0, -1, 0, '轻便的草鞋'],
    [5, '玉佩', 4, 3, 2, 501, 0, 20, 0, 0, 5, 5, 0, 0, 0, -1, 0, '温润的玉佩'],
    [6, '宝剑', 0, 5, 3, 5610, 0, 0, 30, 0, 0, 0, 0, 0, 10, -1, 0, '需要十级的宝剑'],
])

table('/task.db', [[1, '寻找药材', '为村民寻找药材'], [2, '击败山大王', '山大王占据了山路']])
table('/person.db', [[1, '卫道', '/zhujue1.sprite', '/zhujue1.png']])

# ---------------------------------------------------------------- maps

def le16(v):
    return struct.pack('<H', v)


def bstr(s):                       # u8 length, then UTF-16LE units
    return bytes([len(s)]) + b''.join(le16(ord(c)) for c in s)


# Tileset frames: (walkable, height over sprites); frame i shows tile image i of the PNG row.
FRAMES = [(1, 0), (0, 0), (1, 1), (1, 0)]      # grass, wall, tree top (covers), road
write('/tilesets/town', struct.pack('>I', 0x42534554) + b'\x01' + le16(16) + le16(16) + le16(len(FRAMES)) + le16(1)
      + struct.pack('<i', len(FRAMES))
      + b''.join(bytes([walk, height, 0, 0, 16, 1]) + struct.pack('<i', i << 16) for i, (walk, height) in enumerate(FRAMES)))
png('/tilesets/town.png', 16 * len(FRAMES), 16, (60, 140, 60))


def cell(frame):                  # tileset 1, no transform, frame index + 1
    return 0 if frame is None else (1 << 12) | (frame + 1)


def game_map(name, title, w, h, ground, top, events, objects):
    """ground/top: functions (x, y) -> frame or None; events: (x, y, script); objects: (type, x, y, script)."""
    def layer(f):
        return (struct.pack('>I', 0x424C4159) + b'\x03' + le16(16) + le16(16) + le16(w) + le16(h)
                + b''.join(le16(cell(f(x, y))) for y in range(h) for x in range(w)))
    write('/maps/%s0.lay' % name, layer(ground))
    write('/maps/%s1.lay' % name, layer(top))
    write('/maps/%s.eve' % name, struct.pack('>I', 0x42455645) + b'\x01' + le16(len(events))
          + b''.join(le16(i) + le16(x) + le16(y) + bstr(s) for i, (x, y, s) in enumerate(events)))
    write('/maps/%s.obj' % name, struct.pack('>I', 0x424F424A) + b'\x01' + le16(len(objects))
          + b''.join(bytes([t, 0]) + le16(x * 16) + le16(y * 16) + bstr(s) + struct.pack('<i', i)
                     for i, (t, x, y, s) in enumerate(objects)))
    ini('/maps/%s.ini' % name, {'NAME': title, 'SIZE': '%d,%d' % (w, h), 'TILESET': '/town',
                                'LAYER': '/%s0.lay,/%s1.lay' % (name, name), 'EVENT': '/%s.eve' % name,
                                'OBJECT': '/%s.obj' % name})


def border(w, h, inner=None):
    return lambda x, y: 1 if x in (0, w - 1) or y in (0, h - 1) else (inner(x, y) if inner else None)


game_map('town', '小镇', 20, 20, lambda x, y: 3 if y == 10 else 0,
         border(20, 20, lambda x, y: 2 if (x, y) == (8, 2) else None),
         [(18, 10, '/door.s')],
         [(0, 4, 4, '/maps/villager.s'), (0, 8, 4, '/maps/shop.s'), (44, 12, 16, '/maps/slime.s'),
          (33, 3, 12, '/maps/walker.s'), (55, 6, 15, '/maps/bubble.s'), (77, 15, 17, '/maps/trigger.s')])
game_map('field', '山路', 12, 12, lambda x, y: 0, border(12, 12), [(1, 6, '/back.s')],
         [(44, 6, 3, '/maps/boss.s')])

# ---------------------------------------------------------------- game scripts

def npc(name, spr, png_path, touch, init=()):
    """An actor's script; init: events its init runs after the sprite is set up and the actor is alive."""
    return {'init': [('ev', 'setName', name), ('ev', 'initSprite', spr, png_path), ('ev', 'setAlive', 1)] + list(init)
            + [RET],
            'touchScript': touch + [('ev', 'map_setState', 3), RET]}


def enter(ini, x, y, name, music):
    """Loads a map, puts the hero on its tile, shows the map's name and plays its music."""
    return [('ev', 'main_loadMap', ini), ('ev', 'map_setFocusPlayerSite', x, y), ('ev', 'main_setMapName', name, 40),
            ('ev', 'main_setBgSound', music)]


script('/sm/newgame.s', {'main': [
    ('ev', 'main_addActor', '卫道'),
    ('ev', 'main_roleAddMagic', 56, 1),
    ('ev', 'main_roleAddMagic', 56, 2),
    ('ev', 'main_NpcPropObtain', 0, 1, 3, 0),
    ('ev', 'main_NpcPropObtain', 1, 1, 1, 0),
    ('ev', 'main_NpcPropObtain', 1, 6, 1, 0)]
    + enter('/maps/town.ini', 5, 5, '小镇', '/music/town.mid') + [
    ('ev', 'main_setCanFly', 1),
    ('ev', 'main_toState', 2),
    ('ev', 'map_setState', 3),
    RET]})
script('/sm/about.s', {'main': [('ev', 'menu_setAboutShow', 0, 0, 40, '', 255, 255, 255,
                                 '小镇的故事/n第二行/n第三行/n第四行/n第五行/n第六行/n第七行/n第八行/n第九行/n第十行/n'
                                 '第十一行/n第十二行/n第十三行/n第十四行/n第十五行/n第十六行/n第十七行/n全文到此结束，谢谢观看'), RET]})
script('/sm/moregames.s', {'main': [('ev', 'menu_setMoreMenu', 'http://localhost/games', 1), RET]})
script('/sm/quit.s', {'main': [('ev', 'main_toExit', '是否退出游戏', 1), RET]})
script('/sm/send.s', {'main': [('ev', 'main_toMoneyNote'), ('ev', 'note_setIsAtMap', 0), RET]})   # from the title

script('/maps/villager.s', npc('村民', '/npc.sprite', '/npc.png', [
    ('ev', 'toDialogue', '你好，旅行者。', 0, 11),
    ('ev', 'main_toSelectDialogue', '要休息一下吗？', '休息\x07存档\x07读档\x07离开', 0, 21),
    ('ev', 'main_getSelect'),
    ('jeq', C, 1, 'save'),
    ('jeq', C, 2, 'load'),
    ('jne', C, 0, 'done'),
    ('ev', 'main_fullPlayerState'),
    ('ev', 'main_setTask', 0, '为村民寻找药材', '寻找药材', 0),
    ('ev', 'main_setTask', 2, '山大王占据了山路', '击败山大王', 1),
    ('ev', 'main_toCueRim', '体力已恢复', 3),
    ('label', 'done'),
    ('ev', 'main_toCue', '村民向你挥手', 40), ('ev', 'map_setState', 3), RET,
    ('label', 'save'), ('ev', 'main_toDepositFilesMenu', 0), ('ev', 'map_setState', 3), RET,
    ('label', 'load'), ('ev', 'main_toReadFilesMenu')]))
script('/maps/shop.s', npc('掌柜', '/npc.sprite', '/npc.png', [
    ('ev', 'main_toBuyMenu', 0, 1, 2, 11, 3)]))
script('/maps/walker.s', npc('路人', '/npc.sprite', '/npc.png', [('ev', 'toDialogue', '天气真好。', 0, 0)],
                             [('ev', 'setCycleRoute', 3, 12, 6, 12, 2), ('ev', 'beginCycleRoute')]))
script('/maps/bubble.s', npc('说书人', '/npc.sprite', '/npc.png', [('ev', 'toDialogue', '从前有座山。', 0, 0)]))
script('/maps/trigger.s', npc('小狗', '/npc.sprite', '/npc.png', [('ev', 'toDialogue', '汪！', 0, 0)],
                              [('ev', 'colorGray')]))
script('/maps/slime.s', npc('史莱姆', '/monster.sprite', '/monster.png', [
    ('ev', 'main_toFight', 1, 1, 1),
    ('ev', 'main_getFightIsWin')]))
script('/maps/boss.s', npc('山大王', '/monster.sprite', '/monster.png', [
    ('ev', 'main_goFight', 60, 0, 1, 0)], [('ev', 'setPngHSL', -240, 0, 0)]))
script('/maps/door.s', {'main': [
    ('ev', 'main_clearScript'),
    ('ev', 'main_toPlayEffect', 1, 0)]
    + enter('/maps/field.ini', 2, 6, '山路', '/music/field.mid') + [
    ('ev', 'map_addNpc', 99, '/maps/guard.s', 4, 10),
    ('ev', 'map_addScriptTile', '/maps/spring.s', 2, 8),
    ('ev', 'main_toState', 2),
    ('ev', 'main_toDepositFilesMenu', 3),
    ('ev', 'map_setState', 3),
    RET]})
script('/maps/guard.s', npc('守卫', '/npc.sprite', '/npc.png', [('ev', 'toDialogue', '站住！前方是山大王的地盘。', 0, 0)],
                            [('ev', 'setFeelScope', 1, 1)]))
script('/maps/spring.s', {'main': [('ev', 'main_fullPlayerState'), ('ev', 'main_toCueRim', '泉水恢复了体力', 3),
                                   ('ev', 'map_setState', 3), RET]})
script('/maps/back.s', {'main': [
    ('ev', 'main_clearScript')]
    + enter('/maps/town.ini', 17, 10, '小镇', '/music/town.mid') + [
    ('ev', 'main_toState', 2),
    ('ev', 'map_setState', 3),
    RET]})

# ---------------------------------------------------------------- SMS note screens (/sm/smsmenu.s, host NoteScreen)

def offer(state, text):
    return [('ev', 'setNoteString', text, 2, 0), ('ev', 'setHintState', 14), ('ev', 'main_toState', 11),
            ('ev', 'setNoteState', state), RET]


def cue(text, after):
    return [('ev', 'toNoteCue', text), ('ev', 'setHintState', after), ('ev', 'setNoteState', 5), RET]


script('/sm/smsmenu.s', {
    'ini': [('ev', 'main_intNoteMenuSd', '/menu/button.png', 12),
            ('ev', 'main_addNoteButton', 100, 1, 60), ('ev', 'main_addNoteButton', 130, 6, 61),
            ('ev', 'main_toNote'), ('ev', 'note_setIsAtMap', 1), RET],   # opened from the map
    'main': [('ev', 'getSelect'),
             ('jeq', C, 1, 'money'), ('jeq', C, 60, 'money'), ('jeq', C, 6, 'fly'), ('jeq', C, 61, 'fly'),
             ('jeq', C, 7, 'key'), ('jeq', C, 10, 'key'), ('jeq', C, 15, 'jiu'), ('jeq', C, 9, 'revive'),
             ('ev', 'returnMap'), RET,
             ('label', 'money')] + offer(3, '发送短信购买五百金币，信息费二元。')
            + [('label', 'fly')] + offer(4, '发送短信开通飞行，信息费二元。')
            + [('label', 'key')] + offer(7, '发送短信提升等级上限，信息费二元。')
            + [('label', 'jiu'), ('ev', 'setNoteString', '发送短信购买三次酒力大招，信息费二元。', 2, 0),
               ('ev', 'setNoteState', 13), RET,
               ('label', 'revive'), ('ev', 'setIsRevival', 0), ('ev', 'setNoteString', '发送短信原地复活，信息费二元。', 2, 0),
               ('ev', 'setNoteState', 9), RET],
    'send': [('ev', 'getSelect'), ('jeq', C, 101, 'cancel'),
             ('ev', 'getNoteState'), ('mov', G(0), C),
             ('ev', 'sendSMS', '购买', '10660000'),
             ('ev', 'getSendResult'), ('jeq', C, 0, 'unpaid'),
             ('jeq', G(0), 3, 'money'), ('jeq', G(0), 4, 'fly'), ('jeq', G(0), 7, 'key'), ('jeq', G(0), 13, 'jiu'),
             ('ev', 'setIsRevival', 1), ('ev', 'toNoteCue', '复活成功'), ('ev', 'setNoteState', 12), RET,
             ('label', 'money'), ('ev', 'main_NpcPropObtain', 4, 0, 500, 0)] + cue('购买成功', 14)
            + [('label', 'fly'), ('ev', 'main_setCanFly', 1)] + cue('开通成功', 14)
            + [('label', 'key'), ('ev', 'main_getLevelRestrict'), ('add', C, 10), ('ev', 'main_setLevelRestrict', C)]
            + cue('开通成功', 14)
            + [('label', 'jiu'), ('ev', 'getFightRoleId'), ('ev', 'main_roleAddJiu', C, 3),
               ('ev', 'toNoteCue', '购买成功'), ('ev', 'setNoteState', 12), RET,
               ('label', 'unpaid'), ('jeq', G(0), 9, 'lost'), ('jeq', G(0), 13, 'nojiu')] + cue('发送失败', 14)
            + [('label', 'nojiu'), ('ev', 'toNoteCue', '发送失败'), ('ev', 'setNoteState', 12), RET,
               ('label', 'lost'), ('ev', 'toNoteCue', '发送失败'), ('ev', 'setNoteState', 12), RET,
               ('label', 'cancel'), ('ev', 'getNoteState'), ('jeq', C, 9, 'stay'), ('jeq', C, 13, 'stay'),
               ('ev', 'returnMap'), ('label', 'stay'), RET],
})
