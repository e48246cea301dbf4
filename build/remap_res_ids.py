#!/usr/bin/env python3
"""Build step: aapt always puts 'attr' at type 0x01, so it cannot give the type ids that the
app's R.java holds (drawable 0x7f01, id 0x7f02, ...). This rewrites the resource APK that aapt
made so every type, and every reference to it, carries R.java's type id, then fails the build
when any id in aapt's R.java, so mapped, differs from R.java.
Usage: remap_res_ids.py APK AAPT_R_JAVA SRC_R_JAVA"""
import re, struct, sys, zipfile

apk, aapt_r, src_r = sys.argv[1:4]

def r_ids(path):
    out = {}
    text = open(path, encoding='utf-8').read()
    for typ, body in re.findall(r'class (\w+)\s*\{([^{}]*)\}', text):
        for name, val in re.findall(r'int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)', body):
            out[(typ, name)] = int(val, 0)
    return out

def read_pool(data, off):
    hs = struct.unpack_from('<H', data, off + 2)[0]
    size, count, styles, flags, start = struct.unpack_from('<IIIII', data, off + 4)
    utf8 = flags & 0x100
    offs = struct.unpack_from('<%dI' % count, data, off + hs)
    strings = []
    for o in offs:
        p = off + start + o
        if utf8:
            q = p + (2 if data[p] & 0x80 else 1)
            n = ((data[q] & 0x7f) << 8 | data[q + 1]) if data[q] & 0x80 else data[q]
            q += 2 if data[q] & 0x80 else 1
            strings.append(data[p:q + n + 1])
        else:
            n = struct.unpack_from('<H', data, p)[0]
            strings.append(data[p:p + 2 + 2 * n + 2])
    return strings, size, hs, start

def write_pool(data, off, order):
    strings, size, hs, start = read_pool(data, off)
    blob, offs, o = b'', [], 0
    for i in order:
        offs.append(o)
        blob += strings[i]
        o += len(strings[i])
    blob += b'\0' * (size - start - len(blob))
    struct.pack_into('<%dI' % len(offs), data, off + hs, *offs)
    data[off + start:off + size] = blob
    return [s for s in strings]

def remap_value(data, p, tmap):
    """p points at a Res_value; references into this package get the new type id."""
    dtype = data[p + 3]
    if dtype in (0x01, 0x02, 0x07):
        v = struct.unpack_from('<I', data, p + 4)[0]
        struct.pack_into('<I', data, p + 4, remap(v, tmap))

def remap(v, tmap):
    if v >> 24 == 0x7f and (v >> 16) & 0xff in tmap:
        return (v & 0xff00ffff) | (tmap[(v >> 16) & 0xff] << 16)
    return v

def fix_arsc(data, wanted):
    data = bytearray(data)
    pkg = struct.unpack_from('<H', data, 2)[0]
    while struct.unpack_from('<H', data, pkg)[0] != 0x0200:
        pkg += struct.unpack_from('<I', data, pkg + 4)[0]
    phs = struct.unpack_from('<H', data, pkg + 2)[0]
    psize = struct.unpack_from('<I', data, pkg + 4)[0]
    type_strings = struct.unpack_from('<I', data, pkg + 268)[0]
    names = [s.decode('latin-1') for s in read_pool(data, pkg + type_strings)[0]]
    names = [re.sub(r'[^a-z\-]', '', n) for n in names]
    tmap, used = {}, set(wanted.values())
    free = [i for i in range(1, 256) if i not in used]
    for i, n in enumerate(names):
        tmap[i + 1] = wanted[n] if n in wanted else free.pop(0)
    order = sorted(range(len(names)), key=lambda i: tmap[i + 1])
    if len(set(tmap.values())) != len(tmap) or sorted(tmap.values()) != list(range(1, len(names) + 1)):
        sys.exit('type ids in R.java leave gaps: %s' % tmap)
    write_pool(data, pkg + type_strings, order)
    # Walk typeSpec and type chunks: new ids, remapped values, chunks sorted by new id.
    p = pkg + phs
    head, groups = b'', {}
    while p < pkg + psize:
        ctype, chs, csize = struct.unpack_from('<HHI', data, p)
        chunk = bytearray(data[p:p + csize])
        if ctype in (0x0201, 0x0202):
            tid = tmap[chunk[8]]
            chunk[8] = tid
            if ctype == 0x0201:
                count, start = struct.unpack_from('<II', chunk, 12)
                for e in struct.unpack_from('<%dI' % count, chunk, chs):
                    if e == 0xFFFFFFFF:
                        continue
                    q = start + e
                    esize, eflags = struct.unpack_from('<HH', chunk, q)
                    if eflags & 1:
                        parent, n = struct.unpack_from('<II', chunk, q + 8)
                        struct.pack_into('<I', chunk, q + 8, remap(parent, tmap))
                        m = q + esize
                        for _ in range(n):
                            struct.pack_into('<I', chunk, m, remap(struct.unpack_from('<I', chunk, m)[0], tmap))
                            remap_value(chunk, m + 4, tmap)
                            m += 12
                    else:
                        remap_value(chunk, q + esize, tmap)
            groups.setdefault(tid, []).append(bytes(chunk))
        elif not groups:
            head += bytes(chunk)
        else:
            sys.exit('unexpected chunk 0x%x among types' % ctype)
        p += csize
    body = head + b''.join(b''.join(groups[t]) for t in sorted(groups))
    data[pkg + phs:pkg + psize] = body
    return bytes(data), tmap

def fix_xml(data, tmap):
    data = bytearray(data)
    p = struct.unpack_from('<H', data, 2)[0]
    while p < len(data):
        ctype, chs, csize = struct.unpack_from('<HHI', data, p)
        if ctype == 0x0102:
            astart, asize, acount = struct.unpack_from('<HHH', data, p + chs + 8)
            for i in range(acount):
                remap_value(data, p + chs + astart + i * asize + 12, tmap)
        elif ctype == 0x0104:
            remap_value(data, p + chs + 4, tmap)
        p += csize
    return bytes(data)

src = r_ids(src_r)
wanted = {}
for (typ, _), v in src.items():
    wanted[typ] = (v >> 16) & 0xff
with zipfile.ZipFile(apk) as z:
    entries = [(i, z.read(i.filename)) for i in z.infolist()]
arsc = dict((i.filename, d) for i, d in entries)['resources.arsc']
new_arsc, tmap = fix_arsc(arsc, wanted)
with zipfile.ZipFile(apk, 'w') as z:
    for info, d in entries:
        if info.filename == 'resources.arsc':
            d = new_arsc
        elif info.filename.endswith('.xml') and d[:2] == b'\x03\x00':
            d = fix_xml(d, tmap)
        z.writestr(info, d)
got = {k: remap(v, tmap) for k, v in r_ids(aapt_r).items() if not k[0] == 'attr'}
if got != src:
    for k in sorted(set(got) | set(src)):
        if got.get(k) != src.get(k):
            print('R id differs: %s.%s aapt=%s R.java=%s' % (k[0], k[1], hex(got.get(k, 0)), hex(src.get(k, 0))))
    sys.exit("aapt's resource ids differ from R.java")
print('resource ids match R.java; type ids %s' % tmap)
