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
                      'WORDS_BEGIN_Y': 10, 'WORDS_SHOW_MAX_LENGTH': 13, 'WORDS_SHOW_MAX_LINE': 3,
                      'X_SPEED': 100, 'Y_SPEED': 100, 'WAIT_SPRITE': '/jiantou.sprite', 'WAIT_PNG': '/jiantou.png',
                      'WAIT_BEGIN_X': 220, 'WAIT_BEGIN_Y': 60, 'SELECT_BEGIN_X': 150, 'SELECT_BEGIN_Y': 150,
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

for path in ('/music/title.mid', '/music/town.mid', '/music/zhandou.mid', '/music/boss.mid', '/music/win.mid'):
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

script('/sm/MenuBackGround.s', {'main': [
    ('ev', 'main_setBgSound', '/music/title.mid'),
    ('ev', 'main_toState', 14),
    RET]})
